/*
 * Decides whether any address in a delimited list maps to a country on a configured deny list. The
 * constructor checks both inputs, logs through commons-logging and splits the deny list once.
 * isIPsFromDeniedCountry then splits the address string and passes each entry to isDeniedCountry,
 * which compares the result of getCountry against that list, ignoring case. All message texts come
 * from STRINGS, which decodeAll fills when the class loads, before any constructor runs.
 */
package com.esri.gw.tools.ip;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CountryIPLookup {
    /**
     * Denied Countries list
     */
    private List<String> deniedCountries;

    // Message texts, stored encoded and decoded when the class is loaded
    private static final String[] STRINGS = decodeAll(new String[]{"", "", "", "", "", ""});

    private static final Log log = LogFactory.getLog(CountryIPLookup.class);

    /**
     * A missing or empty database path is fatal: it is logged and then thrown. A missing deny list
     * only logs a warning, and if it is null, deniedCountries stays null.
     */
    public CountryIPLookup(String geoIpDatabaseFile, String deniedListStr) throws Exception {
        if (geoIpDatabaseFile == null || geoIpDatabaseFile.length() == 0) {
            log.warn(STRINGS[3]);
            throw new Exception(STRINGS[3]);
        }
        if (deniedListStr == null || deniedListStr.length() == 0) {
            log.warn(STRINGS[2]);
        }
        try {
            if (deniedListStr != null) {
                // The split result is stored once here and read by every later lookup; no other
                // code in this class changes it.
                deniedCountries = Arrays.asList(deniedListStr.split(""));
            }
        } catch (Exception ex) {
            log.error(STRINGS[0] + ex.getMessage());
            throw new Exception(STRINGS[0] + ex.getMessage());
        }
        // Debug output joins the database path and the parsed list between two message texts.
        log.debug(STRINGS[4] + geoIpDatabaseFile + STRINGS[1] + deniedCountries);
    }

    /**
     * Returns true at the first entry whose country is denied. Any exception is caught and
     * reported as false, including the NullPointerException from calling size() on a deny list the
     * constructor left null.
     */
    public boolean isIPsFromDeniedCountry(String ips) {
        try {
            if (ips == null || ips.length() == 0 || deniedCountries.size() == 0) {
                return false;
            }
            String[] separatedIps = ips.split("");
            for (String ip : separatedIps) {
                if (isDeniedCountry(ip))
                    return true;
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * A null country, or one equal to STRINGS[5], is never denied. Otherwise the deny list is
     * scanned in order with equalsIgnoreCase.
     */
    private boolean isDeniedCountry(String ip) {
        String country = getCountry(ip);
        if (country != null && !country.equals(STRINGS[5])) {
            for (String deniedCountry : deniedCountries) {
                if (country.equalsIgnoreCase(deniedCountry)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * No country lookup is performed; this always returns null.
     *
     * @param ipAddressStr The IP address to look up country name for
     * @return null
     */
    public String getCountry(String ipAddressStr) {
        return null;
    }

    // Decodes each text by XOR-ing its characters with a repeating five-value key
    private static String[] decodeAll(String[] encoded) {
        // Rewrites the passed array in place and returns that same array. Each char is XOR-ed with
        // keyAt of its position, so applying the same step twice restores the input. Interning
        // lets equal texts share one instance.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                chars[position] = (char) (chars[position] ^ keyAt(position));
            }
            encoded[index] = new String(chars).intern();
        }
        return encoded;
    }

    /**
     * The key repeats every five positions: position 7 gives 7 % 5 = 2, which selects the third
     * case.
     */
    private static int keyAt(int position) {
        switch (position % 5) {
            case 0:
                return 21;
            case 1:
                return 101;
            case 2:
                return 23;
            case 3:
                return 40;
            default:
                return 67;
        }
    }

}
