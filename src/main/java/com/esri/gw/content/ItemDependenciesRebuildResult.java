/*
 * Holds the outcome of rebuilding dependencies for one partition and turns it into a single line
 * of text. The static block fills a three-entry string table once, when the class loads. toString
 * then places those entries between the field values.
 */
package com.esri.gw.content;

public class ItemDependenciesRebuildResult {

    /**
     * The partition this result describes; it stays 0 until assigned.
     */
    int partitionNumber;
    /**
     * Boxed, so an unset outcome stays null, and string concatenation in toString then prints
     * "null".
     */
    Boolean success;
    /**
     * Also boxed; it stays null until assigned and prints as "null" when unset.
     */
    Long durationMillis;
    private static final String[] strings;

    // Decodes the XOR-masked string table.
    static {
        // Three slots are filled in the order 0, 1, 2 as the state moves from -1 through 0 to 1.
        String decoded[] = new String[3];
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
            // Each character is XORed exactly once. A one-character buffer transforms first, while
            // a longer buffer runs the bound check first. An empty buffer exits at once.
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
                        // The key depends on the position modulo 5. For example, position 7 takes
                        // the case-2 key, and position 4 falls to the default.
                        switch(pos % 5)
                        {
                        default:
                            key = 68;
                            break;

                        case 0: // '\0'
                            key = 91;
                            break;

                        case 1: // '\001'
                            key = 90;
                            break;

                        case 2: // '\002'
                            key = 18;
                            break;

                        case 3: // '\003'
                            key = 122;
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
                strings = decoded;
                break decode;
            }
        } while(true);
    }

    public ItemDependenciesRebuildResult()
    {
    }

    @Override
    public String toString()
    {
        // The table entries appear in the order 0, 2, 1 between success, durationMillis and
        // partitionNumber.
        return strings[0] + success + strings[2] + durationMillis + strings[1] + partitionNumber;
    }

}
