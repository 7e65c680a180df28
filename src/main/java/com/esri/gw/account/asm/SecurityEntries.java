/*
 * Parses a comma-separated list of space-separated id and secret pairs into a map from access key
 * to secret key, which Signature reads to build one Mac per key. Callers share the map by
 * reference through its getter and setter.
 */
package com.esri.gw.account.asm;

import com.esri.gw.util.GWUtil;

import java.util.HashMap;
import java.util.StringTokenizer;

public class SecurityEntries {

    private HashMap<String, String> entries; //access key -> secret key

    public SecurityEntries() {
    	entries = new HashMap<String, String>();
    }
    
    public SecurityEntries(String secEntriesStr) throws SecurityEntriesException {
        entries = new HashMap<String, String>();
        if (GWUtil.isEmpty(secEntriesStr))
            return;
        StringTokenizer stk = new StringTokenizer(secEntriesStr, ",");
        while (stk.hasMoreTokens())
        {
            String key = stk.nextToken();
            StringTokenizer skt2 = new StringTokenizer (key, " ");
            // Each comma token must split on spaces into exactly two parts. For example, "k1 s1,k2
            // s2" gives {k1=s1, k2=s2}, while "k1" or "k1 s1 x" throws with the whole input. A
            // repeated id keeps its last secret.
            if (skt2.countTokens() != 2)
            	throw new SecurityEntriesException (secEntriesStr);
            String id = skt2.nextToken();
            String secKey = skt2.nextToken();
            entries.put(id, secKey);
        }
    }

	public HashMap<String, String> getSecurityEntriesMap() {
		return entries;
	}

	public void setSecurityEntriesMap(HashMap<String, String> securityEntries) {
		this.entries = securityEntries;
	}
	
	public String getSecretKey(String id) {
		return this.entries.get(id);
	}
}
