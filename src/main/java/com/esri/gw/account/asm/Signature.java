/*
 * Computes and checks keyed request signatures. The request method, the URI and the sorted,
 * encoded parameters are joined into one string, signed with the Mac for the request's access key
 * or the default key, Base64-encoded and then passed through canonicalEncode. The constructor
 * builds every Mac once; each generateSignature call picks one and locks it while signing.
 * checkSignature rebuilds the signature from the request and compares it with the one sent.
 * Literal texts, such as algorithm and parameter names, come from the STRINGS table, filled at
 * class load by decode.
 */
package com.esri.gw.account.asm;

import com.esri.gw.util.GWUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Signature {
	private Log log = LogFactory.getLog(Signature.class);

	private static final String RESERVED_STRING_1 = decode("");
	private static final String RESERVED_STRING_2 = decode("");

	/**
	 * Entries are looked up by position below, so reordering them changes which text each call
	 * site gets.
	 */
	private static final String[] STRINGS = {
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode("")
	};
	
	private boolean checkSignatureEnabled;
	private String defaultSecretKeyStr;
	private SecurityEntries securityEntries;
    /**
     * Null when no default secret was given; requests whose access key has no Mac of its own then
     * get a null signature.
     */
    Mac defaultMac;
	
    //per access key
    HashMap<String, Mac> macsByAccessKey = new HashMap<String, Mac>();
    
    public Signature (String defaultSecretKey, SecurityEntries securityEntries) 
    	throws NoSuchAlgorithmException, InvalidKeyException {
    	// Checking starts disabled, so checkSignature accepts every request until
    	// setCheckSignature turns it on.
    	this(false, defaultSecretKey, securityEntries);
    }
    
    public Signature (boolean checkSignatureEnabled, String defaultSecretKey, SecurityEntries securityEntries) throws NoSuchAlgorithmException, InvalidKeyException {
    	this.checkSignatureEnabled = checkSignatureEnabled;
    	    	
        // An empty default key leaves defaultMac null instead of failing.
        if (!GWUtil.isEmpty(defaultSecretKey)) {
        	this.defaultSecretKeyStr = defaultSecretKey;
        	SecretKeySpec signingKeyForDefault = new SecretKeySpec(defaultSecretKey.getBytes(),  STRINGS[9]);
            defaultMac = Mac.getInstance(STRINGS[10]);
            defaultMac.init(signingKeyForDefault);
        }

    	this.securityEntries = securityEntries;
        // Each entry gets one initialized Mac here. Entries added to securityEntries afterwards
        // get none, because nothing later rebuilds this map.
        for (String id : securityEntries.getSecurityEntriesMap().keySet()){
        	String secretKey = securityEntries.getSecretKey(id);
        	SecretKeySpec signingKeyForEntries = new SecretKeySpec(secretKey.getBytes(),  STRINGS[11]);
            Mac mac = Mac.getInstance(STRINGS[8]);
            mac.init(signingKeyForEntries);
            
            macsByAccessKey.put(id, mac);
        }
    }

    public String generateSignature (HttpServletRequest request) throws SignatureException{
    	
    	String requestMethod = request.getMethod();
        String requestPath = request.getRequestURI();
        String accessKey = request.getParameter(STRINGS[7]);

        // Collect the request parameters
        Map<String, String> parameters = new HashMap<String,String>();
        // getParameter returns only the first value of a repeated name, so only that value is
        // signed.
        Enumeration paramset = request.getParameterNames();
        while (paramset.hasMoreElements()) {
            String param = (String)paramset.nextElement();
            String value = request.getParameter (param);
            parameters.put (param, value);
        }
        String signVal = generateSignature(requestMethod, requestPath, accessKey, parameters);
        return signVal;
    }

	public String generateSignature (String requestMethod, String requestPath, String accessKey, Map<String, String> parameters) throws SignatureException{
		Mac theMac = defaultMac;
		// A key with its own Mac wins, and an empty or unknown key falls back to the default. For
		// example, key k1 in macsByAccessKey uses its Mac, while key zz uses defaultMac.
		if (StringUtils.isNotEmpty(accessKey) && macsByAccessKey.get(accessKey) != null)
			theMac = macsByAccessKey.get(accessKey);
		//in case that defaultMac is null
		if (theMac == null)
			return null;
		
        // Sort the query string parameters
        SortedMap<String, String> sortedParams = new TreeMap<String,String>();
        for (String param : parameters.keySet()) {
            String value = parameters.get (param);
            // The parameter named by STRINGS[1], matched ignoring case, is left out of the signed
            // text. The TreeMap orders the rest by name, so arrival order in the request does not
            // matter.
            if (param.compareToIgnoreCase(STRINGS[1]) != 0)
            	sortedParams.put (param, value);
        }

        // Construct the string to be signed
        String signatureBufferStr = requestMethod + "\n" + requestPath + "\n" + getParametersInCanonicalForm(sortedParams);
        log.info (STRINGS[2] + signatureBufferStr.replace("\n", STRINGS[3]));
        try {
			String signedStr = computeMac (signatureBufferStr, theMac);
			// checkSignature compares the sent value against this encoded form, not the raw Base64
			// text.
			String encodedSignature = canonicalEncode(signedStr);
			return encodedSignature;
		} catch (NoSuchAlgorithmException e) {
			log.error(STRINGS[4] + e);
			throw new SignatureException(STRINGS[0], e);
		}
    }

	
	public boolean checkSignature(HttpServletRequest request) throws SignatureException{
		// While checking is disabled, every request passes, even one with no signature.
		if (this.checkSignatureEnabled == false)
			return true;
		
		//a request without signature is rejected
		String signVal = request.getParameter(STRINGS[18]);
		if (signVal == null || signVal.compareTo("") == 0)
			return false;
		
		//check if signature is ok
		String generatedSignVal = generateSignature(request);
		log.info(STRINGS[16] + signVal);
		return secureCompare(generatedSignVal, signVal);
	}
	
    /**
     * Returns parameters in the canonical form: for every parameter of the
     * sorted map, the encoded parameter name followed by the encoded value.
     */
    public static String getParametersInCanonicalForm(SortedMap<String, String> map) {
    	// An empty map yields an empty string, so the signed text ends with the path and a
    	// newline.
    	if (map.isEmpty())
            return StringUtils.EMPTY;
        StringBuilder out = new StringBuilder();
        Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> p = iter.next();
            out.append(canonicalEncode(p.getKey())).append("");
            out.append(canonicalEncode(p.getValue()));
            if (iter.hasNext())
                out.append("");
        }
        return out.toString();
    }

    /**
     * Encodes with the charset named by STRINGS[12], then applies fixed replacements. If that
     * charset is unsupported, the input is returned unchanged.
     */
    private static String canonicalEncode(String key) {
    	String enEncodedKey = "";
		try {
			enEncodedKey = URLEncoder.encode(key, STRINGS[12]).replace("", STRINGS[14]).replace("", STRINGS[15]).replace(STRINGS[13], "");
		} catch (UnsupportedEncodingException e) {
			enEncodedKey = key;
		}
        return enEncodedKey;
    }
    
	private String computeMac (String SignatureBuffer, Mac theMAC) throws NoSuchAlgorithmException{
        try {
        	
        	// Compute MAC to generate signature
            // a key's MAC is shared by the request threads: one signature at a time
            byte[] signature;
            synchronized (theMAC) {
                signature = theMAC.doFinal(SignatureBuffer.getBytes(STRINGS[6]));
            }
            Base64 base64 = new Base64();

            // Base64 output is ASCII, so decoding it with the platform charset gives the same text
            // everywhere.
            return new String(base64.encode(signature));
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset surfaces as an unchecked exception rather than
            // SignatureException.
            throw new RuntimeException(STRINGS[5], e);
        }
	}

    /**
     * Visits every character even after a mismatch, so the time taken depends on length, not on
     * where the strings differ. For example, "abc" against "abd" ORs in 'c'^'d' = 7 and returns
     * false.
     */
    public static boolean secureCompare(String x,  String y) {
        if (x == null || y == null)
            return false;
        int length = x.length();
        if (length != y.length()) {
            return false;
        }
        int result = 0;
        for (int i = 0; i < length; i++) {
            result |= (x.charAt(i) ^ y.charAt(i)); // Bit XOR
        }
        return result == 0; // returns true if every character matches
    }
    
	public boolean isCheckSignature() {
		return checkSignatureEnabled;
	}

	public void setCheckSignature(boolean checkSignature) {
		// Affects only checkSignature; the Macs built by the constructor stay as they are.
		this.checkSignatureEnabled = checkSignature;
	}

	public String getDefaultSecretKeyStr() {
		return defaultSecretKeyStr;
	}

	public void setDefaultSecretKeyStr(String defaultSecretKeyStr) {
		// Changes only the stored string; defaultMac keeps the key it was built with.
		this.defaultSecretKeyStr = defaultSecretKeyStr;
	}

	public SecurityEntries getSecurityEntries() {
		return securityEntries;
	}

	public void setSecurityEntries(SecurityEntries securityEntries) {
		// Does not rebuild macsByAccessKey, so signing still uses the secrets the constructor saw.
		this.securityEntries = securityEntries;
	}

	// Strings are stored XOR-masked with a repeating five-value key
	private static String decode(String encoded) {
		// Position modulo 5 picks the mask; for example, index 7 gives 7 % 5 = 2 and uses 125.
		// XORing again with the same mask restores the input, and the result is interned.
		char[] chars = encoded.toCharArray();
		for (int idx = 0; idx < chars.length; idx++) {
			int mask;
			switch (idx % 5) {
				case 0:
					mask = 78;
					break;
				case 1:
					mask = 3;
					break;
				case 2:
					mask = 125;
					break;
				case 3:
					mask = 24;
					break;
				default:
					mask = 124;
					break;
			}
			chars[idx] = (char) (chars[idx] ^ mask);
		}
		return new String(chars).intern();
	}

}
