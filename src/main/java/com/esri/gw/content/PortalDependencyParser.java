/*
 * Produces dependency edges from a portal item to other items, URLs or servers. parse looks up the
 * item's info through the injected GWContent, walks the item's type keywords and, from the item
 * type and the keyword, hands off to one of four private helpers. Three helpers read the item's
 * data as JSON. The fourth compares the item's URL with the account's servers from the injected
 * GWAccounts. Every edge has the parsed item's id as its source. setContent, and setAccounts for
 * server matching, must be called before parse. A null result means no dependency data, and
 * GWContent.singlePass cuts the loops down to their first iteration.
 */
package com.esri.gw.content;

import com.esri.gw.account.GWAccounts;
import com.esri.gw.data.GWDependency;
import com.esri.gw.data.GWDependencyItem;
import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWItemDependencyList;
import com.esri.gw.data.GWItemInfo;
import com.esri.gw.data.GWItemType;
import com.esri.gw.data.GWServer;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.ReadWriteUtil;
import com.esri.gw.util.json.JSONArray;
import com.esri.gw.util.json.JSONException;
import com.esri.gw.util.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class PortalDependencyParser
    implements GWItemDependencyParser
{

    /**
     * Supplies item info and item data streams. It is read by parse and by the three JSON helpers.
     */
    protected GWContent content;
    /**
     * Read only by matchServerDependency, to list the servers of the item's account.
     */
    protected GWAccounts accounts;
    /**
     * Filled once by the static block at the end of the class. The entries serve as type names,
     * keywords, JSON keys and a prefix.
     */
    private static final String[] strings;

    public PortalDependencyParser()
    {
    }

    @Override
    public GWItemDependencyList parse(GWItem item)
    {
        // When singlePass is true, the do-while runs once, so only the first keyword in the set's
        // iteration order is examined.
        boolean singlePass = GWContent.singlePass;
        GWItemInfo itemInfo = content.getItemInfo(item.getId());
        // parse returns null in three cases: when the item has no info, when it has no keyword
        // set, and when no keyword leads to a helper.
        if(itemInfo == null)
            return null;
        Set typeKeywords = itemInfo.getTypeKeywords();
        if(typeKeywords == null)
            return null;
        Iterator iterator = typeKeywords.iterator();
        String keyword;
        do
        {
            if(!iterator.hasNext())
                break;
            keyword = (String)iterator.next();
            // The type-and-keyword checks run in order, and the first match returns at once. For
            // this type, later checks are reached only when the web map keywords miss and more
            // keywords remain.
            if(itemInfo.getType() != null && itemInfo.getType().equalsIgnoreCase(strings[0]))
            {
                if(keyword.equalsIgnoreCase(strings[4]) || keyword.equalsIgnoreCase(strings[2]))
                    return parseWebMapDependencies(item, itemInfo);
                // This is the fallback for the last keyword. For example, with keywords {a, b} and
                // neither matching, the check at a sees another keyword and moves on, and b then
                // goes to parseWebAppDependencies. Under singlePass with both keywords, the loop
                // ends after a and parse returns null.
                if(!iterator.hasNext())
                    return parseWebAppDependencies(item, itemInfo);
            }
            // Two type and keyword pairs lead to the generic JSON parser.
            if(itemInfo.getType() != null && ((itemInfo.getType().equalsIgnoreCase(strings[6]) && keyword.equalsIgnoreCase(strings[3])) || (itemInfo.getType().equalsIgnoreCase(strings[5]) && keyword.equalsIgnoreCase(strings[1]))))
                return parseJsonDependencies(item, itemInfo);
            // Only url-type items are matched against servers. The item's type enum is checked
            // here, not the info's type string.
            if(item.getItemType() == GWItemType.url && keyword.equalsIgnoreCase(strings[7]))
                return matchServerDependency(item, itemInfo);
        } while(!singlePass);
        return null;
    }

    /**
     * Reads the item's data as text and parses it as a JSON object. It collects edges from a
     * top-level array and from an array inside a nested object. It returns null when there is no
     * stream or the text is empty.
     */
    private GWItemDependencyList parseJsonDependencies(GWItem item, GWItemInfo info)
    {
        boolean singlePass = GWContent.singlePass;
        GWItemDependencyList list = new GWItemDependencyList();
        InputStream stream = null;
        try
        {
            stream = content.getItemDataAsStream(item);
            if(stream == null)
                return null;
            // The stream is read fully into memory and decoded with the platform default charset.
            String s = new String(ReadWriteUtil.readFromStream(stream));
            if(GWUtil.isEmpty(s))
                return null;
            JSONObject object = new JSONObject(s);
            if(object.has(strings[24]))
            {
                JSONArray entries = object.getJSONArray(strings[26]);
                for(int i = 0; i < entries.length(); i++)
                {
                    JSONObject entry = entries.getJSONObject(i);
                    // An entry holding the id key yields an item edge, and the URL key is then
                    // ignored. An entry with neither key adds nothing.
                    if(entry.has(strings[21]))
                        list.addDependency(GWDependency.newDependency(GWDependencyItem.newIdItemType(item.getId()), GWDependencyItem.newIdItemType(entry.getString(strings[27]))));
                    else if(entry.has(strings[22]))
                        list.addDependency(GWDependency.newDependency(GWDependencyItem.newIdItemType(item.getId()), GWDependencyItem.newUrlItemType(entry.getString(strings[28]))));
                    // Under singlePass, only the first entry of each array is considered.
                    if(singlePass)
                        break;
                }

            }
            // The nested array is read only when both the outer object and its inner key are
            // present, so getJSONObject is not called on a missing key.
            if(object.has(strings[18]) && object.getJSONObject(strings[14]).has(strings[25]))
            {
                JSONArray nestedEntries = object.getJSONObject(strings[23]).getJSONArray(strings[17]);
                for(int j = 0; j < nestedEntries.length(); j++)
                {
                    JSONObject entry = nestedEntries.getJSONObject(j);
                    if(entry.has(strings[19]))
                        list.addDependency(GWDependency.newDependency(GWDependencyItem.newIdItemType(item.getId()), GWDependencyItem.newIdItemType(entry.getString(strings[16]))));
                    else if(entry.has(strings[20]))
                        list.addDependency(GWDependency.newDependency(GWDependencyItem.newIdItemType(item.getId()), GWDependencyItem.newUrlItemType(entry.getString(strings[15]))));
                    if(singlePass)
                        break;
                }

            }
        }
        catch(IOException e)
        {
            // I/O failures are rethrown unchecked, so parse does not declare IOException.
            throw new RuntimeException(e);
        }
        finally
        {
            // The finally block runs on every exit, including the early null returns after the
            // stream was opened.
            IOUtils.closeQuietly(stream);
        }
        return list;
    }

    /**
     * Yields at most two edges: a URL edge from a top-level string and an item edge from a string
     * inside a nested object.
     */
    private GWItemDependencyList parseWebMapDependencies(GWItem item, GWItemInfo info)
    {
        GWItemDependencyList list = new GWItemDependencyList();
        InputStream stream = null;
        try
        {
            stream = content.getItemDataAsStream(item);
            if(stream == null)
                return null;
            String s = new String(ReadWriteUtil.readFromStream(stream));
            JSONObject object = new JSONObject(s);
            if(object.has(strings[8]))
                list.addDependency(GWDependency.newDependency(GWDependencyItem.newIdItemType(item.getId()), GWDependencyItem.newUrlItemType(object.getString(strings[10]))));
            if(object.has(strings[11]))
            {
                JSONObject nested = object.getJSONObject(strings[9]);
                if(nested.has(strings[12]))
                    list.addDependency(GWDependency.newDependency(GWDependencyItem.newIdItemType(item.getId()), GWDependencyItem.newIdItemType(nested.getString(strings[13]))));
            }
        }
        catch(JSONException e)
        {
            // Any JSON error drops the edges already collected and returns null, not a partial
            // list.
            return null;
        }
        catch(IOException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            IOUtils.closeQuietly(stream);
        }
        return list;
    }

    /**
     * Yields at most two edges: one from a top-level reference string and one item edge from a
     * nested object.
     */
    private GWItemDependencyList parseWebAppDependencies(GWItem item, GWItemInfo info)
    {
        GWItemDependencyList list = new GWItemDependencyList();
        InputStream stream = null;
        try
        {
            stream = content.getItemDataAsStream(item);
            if(stream == null)
                return null;
            String s = new String(ReadWriteUtil.readFromStream(stream));
            JSONObject object = new JSONObject(s);
            if(object.has(strings[29]))
            {
                String reference = object.getString(strings[33]);
                GWDependency dependency = null;
                // A reference that starts with the table prefix is treated as a URL. Any other
                // reference is treated as an item id.
                if(reference.startsWith(strings[35]))
                    dependency = GWDependency.newDependency(GWDependencyItem.newIdItemType(item.getId()), GWDependencyItem.newUrlItemType(reference));
                else
                    dependency = GWDependency.newDependency(GWDependencyItem.newIdItemType(item.getId()), GWDependencyItem.newIdItemType(reference));
                list.addDependency(dependency);
            }
            if(object.has(strings[30]))
            {
                JSONObject nested = object.getJSONObject(strings[31]);
                if(nested.has(strings[32]))
                    list.addDependency(GWDependency.newDependency(GWDependencyItem.newIdItemType(item.getId()), GWDependencyItem.newIdItemType(nested.getString(strings[34]))));
            }
        }
        catch(JSONException e)
        {
            // As in the web map parser, a JSON error returns null and discards the edges already
            // added.
            return null;
        }
        catch(IOException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            IOUtils.closeQuietly(stream);
        }
        return list;
    }

    /**
     * Links a url item to the first server of its account whose URL equals the item's normalized
     * URL, ignoring case. It returns a one-edge list, or null when no server matches.
     */
    private GWItemDependencyList matchServerDependency(GWItem item, GWItemInfo info)
    {
        String serverId = null;
        // The null second argument is passed to getServers as it stands.
        for(Iterator iterator = accounts.getServers(item.getAccountId(), null).iterator(); iterator.hasNext();)
        {
            GWServer server = (GWServer)iterator.next();
            // The item URL is normalized again for each server. A malformed or null URL raises an
            // unchecked exception from normalizeUrl before any match.
            if(!server.getUrl().equalsIgnoreCase(normalizeUrl(info.getUrl())))
                continue;
            serverId = server.getId();
            break;
        }

        if(serverId != null)
        {
            GWItemDependencyList list = new GWItemDependencyList();
            list.addDependency(GWDependency.newDependency(GWDependencyItem.newIdItemType(item.getId()), GWDependencyItem.newIdItemType(serverId)));
            return list;
        } else
        {
            return null;
        }
    }

    /**
     * Reduces a URL to its host and a reworked path, so the scheme, port, query and fragment never
     * reach the comparison.
     */
    private String normalizeUrl(String s)
    {
        try
        {
            URL url = new URL(s);
            String host = url.getHost();
            String path = url.getPath();
            if(path != null && path.startsWith(""))
                path = path.split("")[1];
            return host + "" + path;
        }
        catch(MalformedURLException e)
        {
            // A malformed URL, or a null one, which java.net.URL also rejects, surfaces as an
            // unchecked exception to matchServerDependency's caller.
            throw new RuntimeException(e);
        }
    }

    /**
     * It must be set before parse, because every path through parse reads this field first.
     */
    public void setContent(GWContent content)
    {
        this.content = content;
    }

    /**
     * Only server matching needs this field, but leaving it unset makes that path fail.
     */
    public void setAccounts(GWAccounts accounts)
    {
        this.accounts = accounts;
    }

    // Decodes the XOR-masked string table.
    static 
    {
        // Thirty-six slots are filled one per pass as the state moves from -1 to 34. Each case
        // stores the current value at index i and then sets up index i + 1.
        String decoded[] = new String[36];
        String target[] = decoded;
        int i = 0;
        String s = "";
        int next = -1;
        decode:
        do
        {
            int state = next;
            char chars[] = s.toCharArray();
            int length = chars.length;
            int pos = 0;
            char buffer[] = chars;
            int limit = length;
            // The XOR step and the bound check alternate, so every character of the buffer is
            // transformed exactly once before the buffer is turned into a string.
            boolean ready = buffer.length != 1;
            do
            {
                if(!ready)
                {
                    int at = pos;
                    char work[] = buffer;
                    do
                    {
                        int key;
                        char c = work[key = at];
                        // Four cases cover remainders 0 to 3, and the default covers remainder 4.
                        // For example, position 9 gives 9 % 5 = 4 and takes the default key.
                        switch(pos % 5)
                        {
                        default:
                            key = 60;
                            break;

                        case 0: // '\0'
                            key = 105;
                            break;

                        case 1: // '\001'
                            key = 47;
                            break;

                        case 2: // '\002'
                            key = 107;
                            break;

                        case 3: // '\003'
                            key = 117;
                            break;
                        }
                        work[at] = (char)(c ^ key);
                        pos++;
                        at = limit;
                    } while(limit == 0);
                    ready = true;
                    continue;
                }
                if(limit <= pos)
                    break;
                ready = false;
            } while(true);
            // Interning makes equal table entries share one instance.
            String value = (new String(buffer)).intern();
            switch(state)
            {
            default:
                target[i] = value;
                target = decoded;
                i = 1;
                s = "";
                next = 0;
                break;

            case 0: // '\0'
                target[i] = value;
                target = decoded;
                i = 2;
                s = "";
                next = 1;
                break;

            case 1: // '\001'
                target[i] = value;
                target = decoded;
                i = 3;
                s = "";
                next = 2;
                break;

            case 2: // '\002'
                target[i] = value;
                target = decoded;
                i = 4;
                s = "";
                next = 3;
                break;

            case 3: // '\003'
                target[i] = value;
                target = decoded;
                i = 5;
                s = "";
                next = 4;
                break;

            case 4: // '\004'
                target[i] = value;
                target = decoded;
                i = 6;
                s = "";
                next = 5;
                break;

            case 5: // '\005'
                target[i] = value;
                target = decoded;
                i = 7;
                s = "";
                next = 6;
                break;

            case 6: // '\006'
                target[i] = value;
                target = decoded;
                i = 8;
                s = "";
                next = 7;
                break;

            case 7: // '\007'
                target[i] = value;
                target = decoded;
                i = 9;
                s = "";
                next = 8;
                break;

            case 8: // '\b'
                target[i] = value;
                target = decoded;
                i = 10;
                s = "";
                next = 9;
                break;

            case 9: // '\t'
                target[i] = value;
                target = decoded;
                i = 11;
                s = "";
                next = 10;
                break;

            case 10: // '\n'
                target[i] = value;
                target = decoded;
                i = 12;
                s = "";
                next = 11;
                break;

            case 11: // '\013'
                target[i] = value;
                target = decoded;
                i = 13;
                s = "";
                next = 12;
                break;

            case 12: // '\f'
                target[i] = value;
                target = decoded;
                i = 14;
                s = "";
                next = 13;
                break;

            case 13: // '\r'
                target[i] = value;
                target = decoded;
                i = 15;
                s = "";
                next = 14;
                break;

            case 14: // '\016'
                target[i] = value;
                target = decoded;
                i = 16;
                s = "";
                next = 15;
                break;

            case 15: // '\017'
                target[i] = value;
                target = decoded;
                i = 17;
                s = "";
                next = 16;
                break;

            case 16: // '\020'
                target[i] = value;
                target = decoded;
                i = 18;
                s = "";
                next = 17;
                break;

            case 17: // '\021'
                target[i] = value;
                target = decoded;
                i = 19;
                s = "";
                next = 18;
                break;

            case 18: // '\022'
                target[i] = value;
                target = decoded;
                i = 20;
                s = "";
                next = 19;
                break;

            case 19: // '\023'
                target[i] = value;
                target = decoded;
                i = 21;
                s = "";
                next = 20;
                break;

            case 20: // '\024'
                target[i] = value;
                target = decoded;
                i = 22;
                s = "";
                next = 21;
                break;

            case 21: // '\025'
                target[i] = value;
                target = decoded;
                i = 23;
                s = "";
                next = 22;
                break;

            case 22: // '\026'
                target[i] = value;
                target = decoded;
                i = 24;
                s = "";
                next = 23;
                break;

            case 23: // '\027'
                target[i] = value;
                target = decoded;
                i = 25;
                s = "";
                next = 24;
                break;

            case 24: // '\030'
                target[i] = value;
                target = decoded;
                i = 26;
                s = "";
                next = 25;
                break;

            case 25: // '\031'
                target[i] = value;
                target = decoded;
                i = 27;
                s = "";
                next = 26;
                break;

            case 26: // '\032'
                target[i] = value;
                target = decoded;
                i = 28;
                s = "";
                next = 27;
                break;

            case 27: // '\033'
                target[i] = value;
                target = decoded;
                i = 29;
                s = "";
                next = 28;
                break;

            case 28: // '\034'
                target[i] = value;
                target = decoded;
                i = 30;
                s = "";
                next = 29;
                break;

            case 29: // '\035'
                target[i] = value;
                target = decoded;
                i = 31;
                s = "";
                next = 30;
                break;

            case 30: // '\036'
                target[i] = value;
                target = decoded;
                i = 32;
                s = "";
                next = 31;
                break;

            case 31: // '\037'
                target[i] = value;
                target = decoded;
                i = 33;
                s = "";
                next = 32;
                break;

            case 32: // ' '
                target[i] = value;
                target = decoded;
                i = 34;
                s = "";
                next = 33;
                break;

            case 33: // '!'
                target[i] = value;
                target = decoded;
                i = 35;
                s = "";
                next = 34;
                break;

            case 34: // '"'
                target[i] = value;
                // The table is published only after slot 35 is written, so every index used by the
                // methods above is set before the class is in use.
                strings = decoded;
                break decode;
            }
        } while(true);
    }
}
