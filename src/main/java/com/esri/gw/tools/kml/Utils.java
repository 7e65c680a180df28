/*
 * Helper routines for reading KML: a per-instance id counter, ring orientation by signed area,
 * lenient number, date and unit parsing, and text substitution. The substitution fills
 * placeholders from ExtendedData, Data nodes or an attribute map, and it rewrites embedded URLs to
 * cached servlet URLs. The image helper writes href values through a JSONWriter, using the
 * KmlService's document URL, image library URL and cache. Patterns, date formats and URL fragments
 * are read by index from a private string table that the static initializer builds once, before
 * any method can run.
 */
package com.esri.gw.tools.kml;

import com.esri.gw.tools.kml.enums.StyleStateEnum;
import com.esri.gw.tools.kml.enums.UnitsEnum;
import com.esri.gw.tools.kml.node.DataNode;
import com.esri.gw.tools.kml.node.ExtendedDataNode;
import com.esri.gw.tools.kml.node.PointNode;
import com.esri.gw.tools.kml.node.SchemaDataNode;
import com.esri.gw.tools.kml.node.SchemaNode;
import com.esri.gw.tools.kml.object.Icon;
import com.esri.gw.tools.kml.object.KmlService;
import com.esri.gw.tools.kml.object.Line;
import com.esri.gw.tools.kml.object.Pair;
import com.esri.gw.tools.kml.object.StyleMap;
import com.esri.gw.tools.kml.object.XY;
import com.esri.gw.util.json.JSONWriter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class Utils {
    /**
     * Holds the next id to hand out; it is per instance, so two Utils objects produce overlapping
     * ids.
     */
    private long idCounter = 1;

    /**
     * Resets the id that the next generateId call returns, for example after ids have been read
     * from a loaded document.
     */
    public void setIdCount(int count) {
        idCounter = count;
    }

    public String generateId() {
        // Post-increment returns the current value and then advances it, so a fresh instance
        // yields "1", then "2", and so on.
        return String.valueOf(idCounter++);
    }

    /**
     * Uses the shoelace formula. The sum of cross products over consecutive points (wrapping the
     * last back to the first through the modulo) is twice the signed area. Counterclockwise
     * (0,0),(1,0),(1,1),(0,1) sums 0+1+1+0=2, giving area 1, so the result is false. A null ring
     * or a null point list leaves the sum at 0 and counts as clockwise.
     */
    public boolean isClockwise(Line ring) {
        double addition = 0;
        if (ring != null) {
            List<PointNode> nodes = ring.getPoints();
            if (nodes != null) {
                int size = nodes.size();
                for (int i = 0; i < size; ++i) {
                    PointNode cur = nodes.get(i);
                    PointNode next = nodes.get((i + 1) % size);
                    addition += (cur.getX() * next.getY()) - (next.getX() * cur.getY());
                }
            }
        }
        return (addition / 2.0) <= 0;
    }

    public boolean isInList(final String folders, final int folder_id) {
        // An empty filter accepts every folder id.
        if (folders.isEmpty()) {
            return true;
        }

        // Each piece must parse as an int, or NumberFormatException propagates to the caller.
        String ids[] = folders.split("");
        for (String id : ids) {
            if (Integer.parseInt(id) == folder_id) {
                return true;
            }
        }

        return false;
    }

    public boolean isValidKmlFile(byte[] content) {
        if (content == null) {
            return false;
        }
        // Fewer than 12 bytes is rejected outright, before any scan.
        if (content.length < 12) {
            return false;
        }

        // The scan looks for the bytes '<','k','m','l' starting at indexes 0 through length-5, so
        // i+3 stays inside the array.
        for (int i = 0; i < (content.length - 4); i++) {
            if (content[i] == '<') {
                if (content[i + 1] == 'k') {
                    if (content[i + 2] == 'm') {
                        if (content[i + 3] == 'l') {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public double parseDouble(String str) {
        double res = 0.0;

        // Unparsable text yields 0.0 instead of an exception, so callers cannot tell a bad value
        // from a real zero.
        try {
            res = Double.parseDouble(str.trim());
        } catch (NumberFormatException e) {
        }
        return res;
    }

    public String replaceExtendedData(List<SchemaNode> mySchemas, ExtendedDataNode extendedData, Map<String, String> attributes, String str) {
        if (str == null) {
            return null;
        }
        try {
            // Each match of the table pattern is one placeholder. The text from index 2 up to the
            // separator is the name (hrel_url), and the text after the separator, up to but not
            // including the last character, is the attribute. Without a separator, the whole inner
            // text is the name.
            Pattern p = Pattern.compile(strings[2]);
            Matcher m = p.matcher(str);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String res = m.group();
                int first_index = res.indexOf("");
                int last_index = res.length() - 1;
                String hrel_url = "";
                String attr = "";
                if (first_index != -1) {
                    hrel_url = res.substring(2, first_index);
                    attr = res.substring(first_index + 1, last_index);
                } else {
                    hrel_url = res.substring(2, last_index);
                }

                // Tracks whether this match has been replaced, so the attribute-map fallback and
                // the final removal only run for unresolved placeholders.
                boolean done = false;
                if (mySchemas != null && extendedData != null) {
                    for (SchemaNode schema_node : mySchemas) {
                        // Only the first schema whose name equals the placeholder name is
                        // searched. Its id is matched against each SchemaData's schemaUrl, and a
                        // missing SimpleData value becomes empty text.
                        if (schema_node.getSchemaName().equals(hrel_url)) {
                            // find ExtendedData node with this SchemaUrl
                            String schema_id = schema_node.getId();
                            List<SchemaDataNode> schemaDatas = extendedData.getSchemaDatas();
                            if (schema_id != null && schemaDatas != null) {
                                for (SchemaDataNode snode : schemaDatas) {
                                    if (schema_id.equals(snode.getSchemaUrl())) {
                                        String text = snode.getSimpleDataValueByName(attr);
                                        if (text == null) {
                                            text = "";
                                        }
                                        // Appending an empty replacement and then the text keeps
                                        // any '$' or '\' in the value from being read as group
                                        // references.
                                        m.appendReplacement(sb, "");
                                        sb.append(text);
                                        done = true;
                                    }
                                }
                            }

                            break;
                        }
                    }
                }
                if (extendedData != null) {
                    List<DataNode> datas = extendedData.getDatas();
                    if (datas != null) {
                        for (DataNode node : datas) {
                            if (hrel_url.equals(node.getName())) {
                                // For a Data node with the same name, an attribute equal (ignoring
                                // case) to the table entry gives the display name, falling back to
                                // the node name. An empty attribute gives the node value.
                                if (attr.equalsIgnoreCase(strings[3])) {
                                    String text = node.getDisplayName();
                                    if (text == null || text.isEmpty()) {
                                        text = node.getName();
                                    }
                                    if (text == null) {
                                        text = "";
                                    }
                                    m.appendReplacement(sb, "");
                                    sb.append(text);
                                    done = true;
                                } else if (attr.equals("")) {
                                    String text = node.getValue();
                                    if (text == null) {
                                        text = "";
                                    }
                                    m.appendReplacement(sb, "");
                                    sb.append(text);
                                    done = true;
                                }
                            }
                        }
                    }
                }
                // Falls back to the attribute map with a case-insensitive key comparison; the keys
                // are copied to an array before iterating.
                if (!done && attributes != null) {
                    for (Object keyObj : attributes.keySet().toArray()) {
                        String key = (String) keyObj;
                        if (key.equalsIgnoreCase(hrel_url)) {
                            String text = attributes.get(key);
                            if (text == null) {
                                text = "";
                            }
                            m.appendReplacement(sb, "");
                            sb.append(text);
                            done = true;
                        }
                    }
                }
                if (!done) {
                    // Placeholders that resolve nowhere are deleted from the output.
                    m.appendReplacement(sb, "");
                }
            }
            m.appendTail(sb);
            return sb.toString();
        } catch (IndexOutOfBoundsException e) {
            return "";
        }
    }

    /**
     * The coordinates use Double.parseDouble directly, so a malformed number throws, while missing
     * attributes leave the XY defaults untouched.
     */
    public XY createXY(Attributes atts) {
        XY xy = new XY();

        String strX = atts.getValue("");
        if (strX != null) {
            xy.setX(Double.parseDouble(strX));
        }
        String strXUnits = atts.getValue(strings[0]);
        if (strXUnits != null) {
            try {
                // A unit name that is not a UnitsEnum constant falls back to pixels rather than
                // failing.
                xy.setXUnits(UnitsEnum.valueOf(strXUnits));
            } catch (IllegalArgumentException e) {
                xy.setXUnits(UnitsEnum.pixels);
            }
        }
        String strY = atts.getValue("");
        if (strY != null) {
            xy.setY(Double.parseDouble(strY));
        }
        String strYUnits = atts.getValue(strings[1]);
        if (strYUnits != null) {
            try {
                xy.setYUnits(UnitsEnum.valueOf(strYUnits));
            } catch (IllegalArgumentException e) {
                xy.setYUnits(UnitsEnum.pixels);
            }
        }
        return xy;
    }

    public Date parseDate(String str_date) {
        // The formats are created on every call, so no SimpleDateFormat instance is shared between
        // threads.
        SimpleDateFormat sdf = null;
        SimpleDateFormat sdf_1 = new SimpleDateFormat(strings[12]);
        SimpleDateFormat sdf_2 = new SimpleDateFormat(strings[8]);
        SimpleDateFormat sdf_3 = new SimpleDateFormat(strings[11]);
        SimpleDateFormat sdf_4 = new SimpleDateFormat(strings[10]);
        SimpleDateFormat sdf_5 = new SimpleDateFormat(strings[13]);
        SimpleDateFormat sdf_6 = new SimpleDateFormat(strings[6]);
        SimpleDateFormat sdf_7 = new SimpleDateFormat(strings[14]);
        Date result = null;

        // The format is chosen by input length: 4, 7, 10 and 19 characters each have their own
        // pattern, and 21 to 23 share one. Anything unlisted uses the sdf_5 pattern.
        switch (str_date.length()) {
            case 4:
                sdf = sdf_1;
                break;
            case 7:
                sdf = sdf_2;
                break;
            case 10:
                sdf = sdf_3;
                break;
            case 19:
                sdf = sdf_4;
                break;
            case 20:
                sdf = sdf_5;
                String tmp = "";
                // A 20-character input is rewritten with replaceFirst, using the table text as the
                // replacement, before it is parsed with sdf_5.
                str_date = str_date.replaceFirst(tmp, strings[7]);
                break;
            case 21:
            case 22:
            case 23:
                sdf = sdf_6;
                break;
            case 25:
            case 29:
                sdf = sdf_5;
                if (str_date.length() == 25) {
                    // A 25-character input gets table text inserted after its first 19 characters.
                    // A 29-character input instead gets text inserted after 23 characters and is
                    // parsed with sdf_7.
                    str_date = str_date.substring(0, 19) + strings[9] + str_date.substring(19);
                } else {
                    sdf = sdf_7;
                    str_date = str_date.substring(0, 23) + strings[15] + str_date.substring(23);
                }
                break;
            default:
                sdf = sdf_5;
        }
        try {
            // An input that does not fit the chosen pattern leaves result null.
            result = sdf.parse(str_date);
        } catch (ParseException e) {
        }
        return result;
    }

    public String guessUrl(String prefix, String url) {
        // A URL that already contains the marker is returned unchanged. Otherwise the prefix, up
        // to and including its last marker, is prepended to resolve the URL against it.
        if (prefix == null || url.indexOf("") != -1) {
            return url;
        }
        int ind = prefix.lastIndexOf("");
        if (ind != -1) {
            return prefix.substring(0, ind + 1) + url;
        }
        return url;
    }

    public String getStyleNameFromStyleMap(StyleMap map, StyleStateEnum state) {
        if (map != null) {
            List<Pair> pairs = map.getPairs();
            if (pairs != null) {
                for (Pair p : pairs) {
                    StyleStateEnum key = p.getKey();
                    // The first pair whose key is the requested state and whose styleUrl is not
                    // null wins; a null state never matches. A URL starting with the marker loses
                    // its first character.
                    if (key != null && key == state) {
                        String url = p.getStyleUrl();
                        if (url != null) {
                            if (!url.startsWith("")) {
                                return url;
                            } else {
                                return url.substring(1);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    public int[] printHrefAndImageData(JSONWriter writer, KmlService kmlService, String strUrl, String href, boolean onlyUrl, byte[] defaultImage, Icon icon) {
        // Every path returns a 32 by 32 size, whatever image is referenced.
        int iw = 32;
        int ih = 32;
        int resultSize[] = new int[2];
        if (strUrl == null || strUrl.isEmpty()) {
            // With no URL, the href key is still written, so the JSON stays a complete key and
            // value pair.
            writer.key(href);
            writer.value("");
            resultSize[0] = iw;
            resultSize[1] = ih;
            return resultSize;
        }
        String docUrl = kmlService.getDocUrl();
        String url = docUrl + strUrl;
        String key = kmlService.getCache().createKey(url);
        // The key is written once here, and each branch below writes exactly one value for it.
        writer.key(href);

        // URLs starting with the table prefix are remapped to the image library URL plus the text
        // after the last marker, when a library URL is set. Otherwise they are written as they
        // are.
        if (strUrl.startsWith(strings[4])) {
            String imageLibraryUrl = kmlService.getImageLibraryUrl();
            if (imageLibraryUrl != null && !imageLibraryUrl.isEmpty()) {
                int ind = strUrl.lastIndexOf("");
                if (ind != -1) {
                    strUrl = imageLibraryUrl + strUrl.substring(ind + 1);
                }
            }
            writer.value(strUrl);
            resultSize[0] = iw;
            resultSize[1] = ih;
            return resultSize;
        }

        String srcUrl = null;

        if (key != null) {
            // The cache key comes from the document URL joined to strUrl; a null key writes a null
            // value.
            srcUrl = kmlService.getCache().getServletUrl() + strings[5] + key;
        }
        writer.value(srcUrl);
        resultSize[0] = iw;
        resultSize[1] = ih;
        return resultSize;
    }

    public String substUrlsToCachedUrls(KmlService kmlService, String str) {
        if (str == null) {
            return null;
        }
        String base_url = strings[17];
        // Matches are case-insensitive. In each match, the character at index 4 is the quote
        // character, and the URL is the text between index 5 and the closing character.
        Pattern p = Pattern.compile(base_url, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(str);
        StringBuffer sb = new StringBuffer();

        while (m.find()) {
            String res = m.group();
            String attr = res.substring(5, res.length() - 1);
            String key = kmlService.getCache().createKey(kmlService.getDocUrl() + attr);
            char c = res.charAt(4);
            // A URL whose key is already cached is rewritten as table text, the quote, the servlet
            // URL, a table fragment and the key, then the quote. Otherwise it is rebuilt with a
            // different table prefix around the original URL.
            if (kmlService.getCache().getObject(key) != null) {
                StringBuilder sbRes = new StringBuilder();
                sbRes.append(strings[16]).append(c);
                sbRes.append(kmlService.getCache().getServletUrl()).append(strings[19]).append(key);
                sbRes.append(c);
                res = sbRes.toString();
            } else {
                StringBuilder sbRes = new StringBuilder();
                sbRes.append(strings[18]).append(c).append(attr).append(c);
                res = sbRes.toString();
            }
            // quoteReplacement keeps '$' and '\' in the rebuilt text literal.
            m.appendReplacement(sb, Matcher.quoteReplacement(res));
        }

        m.appendTail(sb);
        return sb.toString();
    }
    public static int breakFlag;
    /**
     * Holds 20 text constants (indexes 0 to 19) used as patterns, date formats and URL fragments;
     * it is filled once at class load.
     */
    private static final String[] strings;
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        // each stored string is XOR-scrambled with a repeating five-value sequence
        for (int n = 0; n < encoded.length; n++) {
            char[] value = encoded[n].toCharArray();
            for (int i = 0; i < value.length; i++) {
                int mask;
                // The mask depends on the character position modulo 5; for example, index 7 uses
                // the mask for remainder 2, which is 30.
                switch (i % 5) {
                    case 0:
                        mask = 17;
                        break;
                    case 1:
                        mask = 24;
                        break;
                    case 2:
                        mask = 30;
                        break;
                    case 3:
                        mask = 96;
                        break;
                    default:
                        mask = 107;
                        break;
                }
                value[i] = (char) (value[i] ^ mask);
            }
            // Interning means equal decoded strings share a single instance.
            strings[n] = new String(value).intern();
        }
    }
}
