/*
 * Sends signed HTTP requests to a management endpoint and a publishing endpoint on behalf of a
 * tenant, to create, check, upgrade or delete its server and to publish, export, analyze, query or
 * delete its services. Each operation joins a base URL taken from the AzureHiveInfo argument with
 * one of the configured URL templates, after putting the tenant id, service name and service type
 * label in place of their placeholders. It then calls signRequest, which adds entries to the props
 * map, and posts the map through HttpUtil. Boolean operations read one field of the JSON reply,
 * and String operations return the raw reply or, on failure, a JSON error string. The templates
 * and the Signature are shared instance state, so they must be set through the setters before any
 * request is made.
 */
package com.esri.gw.publish;

import com.esri.gw.GWException;
import com.esri.gw.account.asm.Signature;
import com.esri.gw.cache.MemoryCache;
import com.esri.gw.data.hive.AzureHiveInfo;
import com.esri.gw.util.HttpUtil;
import com.esri.gw.util.StringUtil;
import com.esri.gw.util.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AzureServicePublisher {

	/** Log instance */
	private static final Log log = LogFactory.getLog(AzureServicePublisher.class);
	
	/**
	 * URL templates, each joined to a base URL taken from AzureHiveInfo; most contain placeholders
	 * that the request methods replace with tenant, service or job values.
	 */
	protected String publishURL = null;
	protected String exportURL = null;
	protected String createServiceURL = null;	
	protected String analyzeURL = null;	
	protected String createServerURL = null;	
	protected String checkServerURL = null;	
	protected String deleteServerURL = null;
	protected String serviceBaseURL = null;
	protected String generateFeaturesURL = null;
	protected String deleteServiceURL = null;
	protected String jobStatusURL = null;
	protected String dbInfoURL = null;
	protected String updateServicePermissionsURL = null;
	protected String reportsURL = null;
	protected String tenantIdURL = null;
	protected String serviceAdminURL = null;	
	protected String checkServiceURL = null;		
	protected String tokenURL = null;		
	protected String upgradeAccountURL=null;	
	/**
	 * Must be set before any request, because signRequest uses it to compute every signature; if
	 * it is null the failure becomes a GWException.
	 */
	protected Signature signature;
	
	protected static final String AZURE_CACHE_PREFIX;
	protected MemoryCache cache = null;
	protected static final int DEFAULT_CACHE_DURATION = 600;//seconds	

	/** Decoded string table used for urls, keys and messages. */
	private static final String[] STRINGS;

	static {
		// Uses the same decode routine as the table below, so it is ready once class
		// initialisation ends.
		AZURE_CACHE_PREFIX = decode("");
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", ""
		};
		// Decodes into a fresh array and assigns it to the final field only after every entry is
		// done, so no instance can see a partly filled table.
		String[] strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			strings[i] = decode(encoded[i]);
		}
		STRINGS = strings;
	}

	/** Reverses the XOR masking applied to the stored strings. */
	private static String decode(String encoded) {
		// Works on a copy of the characters and changes each one in place; an empty input gives an
		// empty result.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			// The key cycles through five constants chosen by position modulo 5; for example,
			// index 7 gives 7 % 5 = 2, so that character is combined with 33.
			switch (index % 5) {
				case 0:
					key = 118;
					break;
				case 1:
					key = 10;
					break;
				case 2:
					key = 33;
					break;
				case 3:
					key = 81;
					break;
				default:
					key = 49;
					break;
			}
			// XOR with the same key is its own inverse, so applying this step again to the output
			// returns the input.
			chars[index] = (char) (chars[index] ^ key);
		}
		// Interning makes equal decoded strings share one instance; the code still compares them
		// with equals.
		return new String(chars).intern();
	}
		
    /**
     * Creates the object with every URL template and the signature null; the setters must fill
     * them before use.
     */
    public AzureServicePublisher() {
    }
        
    /**
     * Reports whether the tenant's server exists. The call returns false when the JSON reply
     * contains the field at index 76, and also when any exception occurs, including a reply that
     * cannot be parsed or an unset template.
     */
    public boolean isServerPresent(String tenantId, Map<String, String> props, AzureHiveInfo azureHiveInfo ) {
    	String url = null;
		try {  
			 url = azureHiveInfo.getCsmUrl() + checkServerURL.replace(STRINGS[2], tenantId);
			 log.info(STRINGS[77] + url);
			 if (props == null) {
				 // Uses a fresh map when none is given, so signRequest has somewhere to put the
				 // signature that is then posted.
				 props = new HashMap<String, String>();
			 }
			 signRequest(url, props);
			 
			 log.info(STRINGS[73] + (props == null? STRINGS[72] : props.toString()));
			 
			 String response = HttpUtil.postPropsToURL(url, props, null);
			 
			 log.info(STRINGS[75] + response );
			 
			 JSONObject jo = new JSONObject( response );
			 if (jo == null ||  jo.opt(STRINGS[76]) != null ) {
				 return false;
			 }
			 return true;
		} catch (Exception e) {
			log.info( STRINGS[74] + url + STRINGS[5] + e.getMessage() );
			return false;
		}
	}
    
    /**
     * Returns true only when the reply's status field (index 22) equals the success value (index
     * 20); any exception is logged and gives false.
     */
    public boolean createServer(Map<String, String> props, AzureHiveInfo azureHiveInfo ) {		
		try {  
			String url = azureHiveInfo.getCsmUrl() + createServerURL;
			signRequest(url, props);

			String response = HttpUtil.postPropsToURL(url, props, null); 
			
			log.info(STRINGS[71] + azureHiveInfo.getCsmUrl() + createServerURL + STRINGS[28] + response);
			JSONObject jo = new JSONObject( response );
			String stat = jo.optString(STRINGS[22]);
			if (stat.equals(STRINGS[20])) {
				return true;
			}
		} catch (Exception e) {
			log.info( STRINGS[71] + azureHiveInfo.getCsmUrl() + createServerURL + STRINGS[5] + e.getMessage() );
		}
		
		return false;
	}
    
    /**
     * Sends only the signed entries, because the map is built here. The call succeeds when the
     * reply carries a non-empty value under the field at index 31.
     */
    public boolean upgradeAccount(String tenantId, AzureHiveInfo azureHiveInfo ) {	
    	String url = null;
		try {  
			url = azureHiveInfo.getCsmUrl() + upgradeAccountURL.replace(STRINGS[2], tenantId);
			Map<String, String> props = new HashMap<String, String>();
			signRequest(url, props);
			
			String response = HttpUtil.postPropsToURL(url, props, null); 
			
			log.info(STRINGS[30] + url + STRINGS[28] + response);
			JSONObject jo = new JSONObject( response );
			String tid = jo.optString(STRINGS[31]);
			if (tid!=null && tid.length()>0) {
				return true;
			}
		} catch (Exception e) {
			log.info( STRINGS[30] + url + STRINGS[29] + e.getMessage() );
		}
		
		return false;
	}

	/**
	 * Uses the same status test as createServer, but an exception is logged at fatal level; any
	 * failure, including a reply the test cannot read, returns false.
	 */
	public boolean deleteServer(String tenantId, Map<String, String> props, AzureHiveInfo azureHiveInfo ) {	
    	String url = null;
		try {  
			 url = azureHiveInfo.getCsmUrl() + deleteServerURL.replace(STRINGS[2], tenantId);
			 
			 signRequest(url, props);
			 
			 String response = HttpUtil.postPropsToURL(url, props, null);	
			 log.info(STRINGS[32] + url + STRINGS[28] + response);
			 JSONObject jo = new JSONObject( response );
			 
			 if (jo == null || ! jo.opt(STRINGS[22]).equals(STRINGS[20])) {
				 return false;
			 }
			 
			 return true;

		} catch (Exception e) {
			log.fatal( STRINGS[32] + url + STRINGS[5] + e.getMessage() );
		}
		
		return false;
	}
    
    
    /**
     * Adds a default value for the key at index 61 only when the caller passed a map that does not
     * already have it. A value the caller supplied is kept.
     */
    public String publishService(String tenantId, Map<String, String> props, AzureHiveInfo azureHiveInfo  ) {
    	
    	String url = null;
		try {
			if (props != null && ! props.containsKey(STRINGS[61]) ) {
				props.put(STRINGS[61], STRINGS[63]);
			} 
			
			url = azureHiveInfo.getPubUrl() + publishURL.replace(STRINGS[2], tenantId);			
			signRequest( url, props );
        	String response = HttpUtil.postPropsToURL(url, props, null);
			log.info(STRINGS[62] + url + STRINGS[28] + response );
			return response;
			
		} catch (Exception e) {
			log.info( STRINGS[65] + url + STRINGS[5] + e.getMessage() );
			// On failure the caller still gets a String, but it is a JSON error built by
			// CloudServiceManager, not a service reply.
			return CloudServiceManager.getJsonErrorString(STRINGS[64] + e.getMessage()).toString();			
		}
	}
    
    /**
     * Fills three placeholders: tenant id, service name and the type's label. The publishing base
     * URL is used, not the management one.
     */
    public String export(String tenantId, String serviceName, ServerType serviceType, 
    		String serviceUrl, Map<String, String> props, AzureHiveInfo azureHiveInfo  ) {    	
    	String url = null;
		try {  
			 
			 url = azureHiveInfo.getPubUrl() + exportURL.replace(STRINGS[2], tenantId)
					 .replace(STRINGS[14], serviceName).replace(STRINGS[15], serviceType.getLabel());
			 
			 signRequest(url, props);
			 
			 String response = HttpUtil.postPropsToURL(url, props, null);		
			 log.info(STRINGS[56] + url + STRINGS[28] + response );
			 return response;
			 
		} catch (Exception e) {
			log.info( STRINGS[57] + url + STRINGS[5] + e.getMessage() );
			return CloudServiceManager.getJsonErrorString(STRINGS[58] + e.getMessage()).toString();
		}
	}
     
    public String createService(String tenantId, Map<String, String> props, AzureHiveInfo azureHiveInfo  ) {    	
    	String url = null;
		try {  
			 url = azureHiveInfo.getPubUrl() + createServiceURL.replace(STRINGS[2], tenantId);
			 signRequest(url, props);
			 String response = HttpUtil.postPropsToURL(url, props, null);		
			 log.info( STRINGS[54] + url + STRINGS[28] + response );
			 return response;
			 
		} catch (Exception e) {
			log.info( STRINGS[54] + url + STRINGS[5] + e.getMessage() );  
			return CloudServiceManager.getJsonErrorString(STRINGS[53] + e.getMessage()).toString();
		}
	}
    
    /**
     * Signs only the props, then sends the uploaded file as well when one is given; with no file
     * the same endpoint gets a plain props post.
     */
    public String analyzeService( FileItem item, Map<String, String> props, AzureHiveInfo azureHiveInfo  ) {
		try {
			
			String url = azureHiveInfo.getPubUrl() + analyzeURL;			
			signRequest(url, props);
        	String response = null;
        	if (item != null) {
				response = HttpUtil.postFilesToURL(url, item, props, null);
			} else {
				response = HttpUtil.postPropsToURL(url, props, null);
			}
			return response;
			
		} catch (Exception e) {
			log.info( STRINGS[51] + azureHiveInfo.getPubUrl() + analyzeURL + STRINGS[5] + e.getMessage() );  
			return CloudServiceManager.getJsonErrorString(STRINGS[52] + e.getMessage()).toString();
		}
	}
    
    /**
     * Follows the same file-or-props choice as analyzeService, but posts to the feature-generation
     * template.
     */
    public String generateFeatures( FileItem item, Map<String, String> props, AzureHiveInfo azureHiveInfo  ) {		
		try {
			
			String url = azureHiveInfo.getPubUrl() + generateFeaturesURL;			
			signRequest(url, props);
        	String response = null;
        	if (item != null) {
				response = HttpUtil.postFilesToURL(url, item, props, null);
			} else {
				response = HttpUtil.postPropsToURL(url, props, null);
			}
			
			return response;			 
		} catch (Exception e) {
			log.info( STRINGS[17] + azureHiveInfo.getPubUrl() + generateFeaturesURL + STRINGS[5] + e.getMessage() );  			
			return CloudServiceManager.getJsonErrorString(STRINGS[16] + e.getMessage()).toString();
		}
	}
    
    /**
     * Puts the service name and type label into props under the keys at indexes 40 and 36 before
     * signing, so both are covered by the signature. This overwrites any values the caller had
     * under those keys.
     */
    public String deleteService(String tenantId, String serviceName, ServerType serviceType, String serviceUrl,
				Map<String, String> props, AzureHiveInfo azureHiveInfo   ) {
    	
    	String url = null;
		try {
			 if (props == null) {
				 props = new HashMap<String, String>();
			 }			
			 props.put(STRINGS[40], serviceName);
			 props.put(STRINGS[36], serviceType.getLabel());

			 url = azureHiveInfo.getPubUrl() + deleteServiceURL.replace(STRINGS[2], tenantId); 
			 log.info(STRINGS[39] + url);
			 signRequest( url, props);
			 	
			 String response = HttpUtil.postPropsToURL(url, props, null);	
			 return response;			
			 
		} catch (Exception e) {
			log.info( STRINGS[38] + url + STRINGS[5] + e.getMessage() );
			return CloudServiceManager.getJsonErrorString(STRINGS[37] + e.getMessage()).toString();
		}
		
	}
    
    /**
     * Fills the tenant and job placeholders first; the job-type placeholder at index 9 is resolved
     * below.
     */
    public String getJobStatus(String tenantId, String jobId, String serviceName, ServerType serviceType,
    		Map<String, String> props, AzureHiveInfo azureHiveInfo   ) {
    	
    	String url = null;
		try {
			url = azureHiveInfo.getPubUrl() +
					jobStatusURL.replace(STRINGS[2], tenantId).replace(STRINGS[3], jobId);
			// the job type decides the path segment of the status url
			if (props != null && props.get(STRINGS[8])!= null) {
				// Matching ignores case. A job type equal to the index 7 value or the index 1
				// value puts that value in the path. Any other value, or no job type at all, falls
				// back to the index 0 value.
				if (props.get(STRINGS[8]).equalsIgnoreCase(STRINGS[7])  ) {
					url = url.replace(STRINGS[9], STRINGS[7]);
				} else if (props.get(STRINGS[8]).equalsIgnoreCase(STRINGS[1]) ) {
					url = url.replace(STRINGS[9], STRINGS[1]);
				} else {
					url = url.replace(STRINGS[9], STRINGS[0]);
				}
				
			} else {
				url = url.replace(STRINGS[9], STRINGS[0]);
			}			
			 
			log.info( STRINGS[4] + url);
			
			 signRequest( url, props);
			 
			 String response = HttpUtil.postPropsToURL(url, props, null);			
			 return response;
			 
		} catch (Exception e) {
			log.info( STRINGS[6] + url + STRINGS[5] + e.getMessage() );
			return CloudServiceManager.getJsonErrorString(STRINGS[6] + e.getMessage()).toString();
		}
		
	}
    
    /**
     * Posts to the management base URL with no query string, since queryString stays null; only
     * the tenant id is logged, not the full URL.
     */
    public String getDatabaseInfo(String tenantId,  Map<String, String> props, AzureHiveInfo azureHiveInfo   ) {  
    	String url = null;
		try {
			 Map<String, String> queryString = null;
			 url = azureHiveInfo.getCsmUrl() + dbInfoURL.replace(STRINGS[2], tenantId);
			 
			 log.info( STRINGS[33] + tenantId);
			    
			 signRequest(url, props);
			 
			 String response = HttpUtil.postPropsToURL(url, props, queryString);		
			 return response;
			 
		} catch (Exception e) {
			log.info( STRINGS[34] + tenantId + STRINGS[5] + e.getMessage() );
			return CloudServiceManager.getJsonErrorString(STRINGS[35] + e.getMessage()).toString();
		} 
	}

	/**
	 * The base URL depends on the service type: MAPSERVER uses the tiles URL and FEATURESERVER the
	 * features URL. Any other type throws inside the try, so the caller gets a JSON error string
	 * instead of an exception.
	 */
	public String updateServicePermissions(String tenantId, String serviceName, ServerType serviceType,
    		String serviceUrl, Map<String, String> props, boolean isAllSSL, AzureHiveInfo azureHiveInfo   ) {
    	
    	String url = null;
		try {
			if (ServerType.MAPSERVER.equals(serviceType)) {
				url = azureHiveInfo.getTilesUrl() + 
						updateServicePermissionsURL.replace(STRINGS[2], tenantId).replace(STRINGS[14], serviceName)
						.replace(STRINGS[15], serviceType.getLabel());
			} else if (ServerType.FEATURESERVER.equals(serviceType)) {
				url = azureHiveInfo.getFeaturesUrl() + 
						updateServicePermissionsURL.replace(STRINGS[2], tenantId).replace(STRINGS[14], serviceName)
						.replace(STRINGS[15], serviceType.getLabel());				
			} else {
				throw new IllegalArgumentException(	STRINGS[43] + serviceType.getLabel() + STRINGS[42]);						
			}
			
			// switch the scheme when all traffic has to use SSL
			if (isAllSSL && !StringUtil.normalize(url).startsWith(STRINGS[13])) {
				// replaceFirst treats its first argument as a regular expression and changes only
				// the first match, which is the scheme at the start of the URL.
				url = url.replaceFirst(STRINGS[10], STRINGS[13]);
			}
			
			log.info( STRINGS[44] + url);
			
			signRequest( url, props);
        	
			 String response = HttpUtil.postPropsToURL(url, props, null);					
			 return response;
			 
		} catch (Exception e) {
			log.info( STRINGS[44] + url + STRINGS[5] + e.getMessage() );
			return CloudServiceManager.getJsonErrorString(STRINGS[41] + e.getMessage()).toString();
		}
		
	}	
    
       
    /**
     * Unlike the other operations, this request is not signed and goes through HttpUtil.getFromURL
     * rather than a post helper.
     */
    public String getReports(String tenantId,  Map<String, String> props, AzureHiveInfo azureHiveInfo   ) {  
    	String url = null;
		try {
			if (tenantId!= null) {
				url = azureHiveInfo.getCsmUrl() + reportsURL.replace(STRINGS[2], tenantId);	
			}
			    
			log.info(STRINGS[18] + url );
			
			return HttpUtil.getFromURL( url, props, null );			
			 
		} catch (Exception e) {
			log.info( STRINGS[18] + url + STRINGS[5] + e.getMessage() );
			return CloudServiceManager.getJsonErrorString(STRINGS[19] + e.getMessage()).toString();
		} 
	}  
    
	/**
	 * Checks first that the server exists; isServerPresent also signs the given props. The
	 * endpoint suffix at index 25 or 26 selects enable or disable.
	 */
	public boolean updateSSLByTenant( boolean enable, String tenantId, Map<String, String> props,
			AzureHiveInfo azureHiveInfo ) {
		if (!isServerPresent(tenantId, props, azureHiveInfo)) {
			return false;
		}
		
		String tenantIdBaseUrl = null;		
		if (enable) {
			tenantIdBaseUrl = azureHiveInfo.getCsmUrl() + tenantIdURL.replace(STRINGS[2], tenantId) + STRINGS[25];
		} else {
			tenantIdBaseUrl = azureHiveInfo.getCsmUrl() + tenantIdURL.replace(STRINGS[2], tenantId) + STRINGS[26];
		}
    	short count=0;
    	boolean done = false;
    	boolean success = false;
    	Map<String, String> queryString = null;
    	// retry until the request succeeds or the retry limit is reached
    	while (!done) {
    		// Each attempt signs the props again before posting. When no attempt succeeds, the
    		// loop ends after exactly HTTP_RESOURCE_MAX_RETRY attempts; with a limit of 3, three
    		// failed tries set done at count 3 and false is returned.
    		count++;
    		try {
    			signRequest( tenantIdBaseUrl, props);
    			String response = HttpUtil.postPropsToURL(tenantIdBaseUrl, props, queryString);	
    			JSONObject jo = new JSONObject( response );
    			log.info(STRINGS[24]+tenantIdBaseUrl+STRINGS[23]+count+STRINGS[27]+response);
    	
    			// An attempt counts as successful only when the status field equals the success
    			// value; an exception marks that attempt as failed and the loop continues.
    			success = jo.optString(STRINGS[22]).equals(STRINGS[20]);    			
    		} catch (Exception e2) {
    			log.info(STRINGS[24]+tenantIdBaseUrl+STRINGS[23]+count+STRINGS[21],e2);
    			success = false;
    		}
    		done = success;
    		if (count == CloudServiceManager.HTTP_RESOURCE_MAX_RETRY.shortValue()) {
    			done = true;
    		}
    	
    	}
    	
		return success;
	}
    
    /**
     * Posts a flag under the key at index 70 to the endpoint with suffix index 69, using the index
     * 67 value to enable and the index 66 value to disable. It uses the same server check and
     * retry loop as updateSSLByTenant. props must not be null here, because the flag is put into
     * it directly.
     */
    public boolean updateUseStandardizedQueryByTenant( boolean enable, String tenantId, Map<String, String> props,
    		AzureHiveInfo azureHiveInfo) {
		if (!isServerPresent(tenantId, props, azureHiveInfo)) {
			return false;
		}
		
		String tenantIdBaseUrl = azureHiveInfo.getCsmUrl() + tenantIdURL.replace(STRINGS[2], tenantId)
				+ STRINGS[69];
		if (enable) {
			props.put(STRINGS[70],STRINGS[67]);
		} else {
			props.put(STRINGS[70],STRINGS[66]);
	
		}
		short count=0;
    	boolean done = false;
    	boolean success = false;
    	// retry until the request succeeds or the retry limit is reached
    	while (!done) {
    		count++;
    		try {
    			signRequest( tenantIdBaseUrl, props);
    			String response = HttpUtil.postPropsToURL(tenantIdBaseUrl, props,null );	
    			JSONObject jo = new JSONObject( response );
    			log.info(STRINGS[68]+tenantIdBaseUrl+STRINGS[23]+count+STRINGS[27]+response);
    	
    			success = jo.optString(STRINGS[22]).equals(STRINGS[20]);    			
    		} catch (Exception e2) {
    			log.info(STRINGS[68]+tenantIdBaseUrl+STRINGS[23]+count+STRINGS[21],e2);
    			success = false;
    		}
    		done = success;
    		if (count == CloudServiceManager.HTTP_RESOURCE_MAX_RETRY.shortValue()) {
    			done = true;
    		}
    	
    	}

		return success;
	}
	
	
	/**
	 * Always builds the URL on the features base URL forced to the secure scheme. It posts through
	 * the two-argument HttpUtil call without calling signRequest.
	 */
	public String getServiceInfo(String tenantId, String serviceName, ServerType serviceType, String serviceUrl,
				Map<String, String> props, AzureHiveInfo azureHiveInfo) {
		 
		String url = null;
		try {			
			// the service info is always requested over SSL
			String baseUrl = azureHiveInfo.getFeaturesUrl();
			if (!StringUtil.normalize(baseUrl).startsWith(STRINGS[13])) {
				baseUrl = baseUrl.replaceFirst(STRINGS[10], STRINGS[13]);
			}

			url = baseUrl + 
					serviceAdminURL.replace(STRINGS[2], tenantId).replace(STRINGS[14], serviceName)
					.replace(STRINGS[15], serviceType.getLabel());						
			
			log.info(STRINGS[12] + url);			
			
			return HttpUtil.postPropsToURL(url, props);			
			 
		} catch (Exception e) {
			log.info( STRINGS[11] + url + STRINGS[5] + e.getMessage() );
			return CloudServiceManager.getJsonErrorString(STRINGS[11] + e.getMessage()).toString();
		}
	}
    
      
    /**
     * serviceType must not be null, because its label is read before the try block, so a failure
     * there propagates to the caller.
     */
    public String checkServicePresent(String tenantId, String serviceName, ServerType serviceType,
			Map<String, String> props, AzureHiveInfo azureHiveInfo  ) {
    	if (props == null) {
			 props = new HashMap<String, String>();
		}
		props.put(STRINGS[40], serviceName);
		props.put(STRINGS[36], serviceType.getLabel());
		
		String url = null;

		try {
			 // Posts the service name and type in the props to the publishing endpoint; the raw
			 // reply is returned for the caller to read.
			 url = azureHiveInfo.getPubUrl() + checkServiceURL.replace(STRINGS[2], tenantId);
			
			log.info(STRINGS[59] + url);
			
			signRequest( url, props);
        	
			String response = HttpUtil.postPropsToURL(url, props, null);	
			
			return response;
			  
		} catch (Exception e) {
			log.info( STRINGS[60] + url + STRINGS[5] + e.getMessage() );
			return CloudServiceManager.getJsonErrorString(STRINGS[60] + e.getMessage()).toString();
		}
	}
    
	/**
	 * Signs with the default HTTP method from index 55; every post-based operation above uses this
	 * form.
	 */
	public void signRequest( String url, Map<String, String> props ) {
		
    	signRequest(STRINGS[55], url, props);		
	}
	
	/**
	 * Callers must pass a non-null map for the signature to travel with the request: a null map is
	 * swapped for a local one that the caller never sees.
	 */
	public void signRequest(String httpMethod, String url, Map<String, String> props ) {
		
		String signatureStr = null;
		try {
			if (props == null) {
				props = new HashMap<String, String>();
			}
			// Adds a fixed entry before signing, so that entry is part of the signed content.
			props.put("", STRINGS[46]);
			
			//remove the null values in props
			removeNullValues(props);
			
			// The signature covers the HTTP method, only the path part of the URL (no host or
			// query), the default secret key, and props after null values are removed. A malformed
			// URL fails here.
			signatureStr = signature.generateSignature(httpMethod, new URL(url).getPath(), 
					signature.getDefaultSecretKeyStr(), props);
			log.info(STRINGS[47] + signatureStr);
		} catch (Exception e) {		
			log.error(STRINGS[45] + url + STRINGS[49] + e.getMessage());
			// Any failure while signing becomes a GWException; since the method declares no
			// checked exceptions, this one is unchecked and is caught by the callers' catch
			// blocks.
			throw new GWException(STRINGS[50]);
		}		
		// Stored after the signature is computed, so this entry is not part of the content it
		// signs during this call.
		props.put(STRINGS[48], signatureStr);

	}
	
	private void removeNullValues(Map<String, String> props) {
	 
		if (props == null) {
			return;
		}
		// Gathers the keys first and removes them afterwards, because removing entries while
		// iterating keySet would throw ConcurrentModificationException.
		List<String> nullkeys = new ArrayList<String>();
		for (String key: props.keySet()) {
			if (props.get(key) == null) {
				nullkeys.add(key);
			}
		}
		
		for (String key : nullkeys) {
			props.remove(key);
		}
	}
	
    /**
     * Plain accessors for the URL templates; any placeholders in a template must match the table
     * entries the request methods replace.
     */
    public String getPublishURL() {
		return publishURL;
	}
    public void setPublishURL(String publishURL) {
		this.publishURL = publishURL;
	}

    public String  getAnalyzeURL() {
		return analyzeURL;
	}
    public void setAnalyzeURL(String analyzeURL) {
		this.analyzeURL = analyzeURL;
	}

    public String getCreateServerURL() {
		return createServerURL;
	}
    public void setCreateServerURL(String createServerURL) {
		this.createServerURL = createServerURL;
	}

    public String  getGenerateFeaturesURL() {
		return generateFeaturesURL;
	}
    public void setGenerateFeaturesURL(String generateFeaturesURL) {
		this.generateFeaturesURL = generateFeaturesURL;
	}

    public String  getDeleteServiceURL() {
		return deleteServiceURL;
	}
    public void setDeleteServiceURL(String deleteServiceURL) {
		this.deleteServiceURL = deleteServiceURL;
	}

    public String  getJobStatusURL() {
		return jobStatusURL;
	}
    public void setJobStatusURL(String jobStatusURL) {
		this.jobStatusURL = jobStatusURL;
	}

    public String  getTokenURL() {
		return tokenURL;
	}
    public void setTokenURL(String tokenURL) {
		this.tokenURL = tokenURL;
	}

	public void setDeleteServerURL(String deleteServerURL) {
		this.deleteServerURL = deleteServerURL;
	}
	public String getCheckServerURL() {
		return checkServerURL;
	}
	public void setCheckServerURL(String checkServerURL) {
		this.checkServerURL = checkServerURL;
	}
	
	public String getDbInfoURL() {
		return dbInfoURL;
	}
	public void setDbInfoURL(String dbInfoURL) {
		this.dbInfoURL = dbInfoURL;
	}
	public String getUpdateServicePermissionsURL() {
		return updateServicePermissionsURL;
	}
	public void setUpdateServicePermissionsURL(String updateServicePermissionsURL) {
		this.updateServicePermissionsURL = updateServicePermissionsURL;
	}
	public String getReportsURL() {
		return reportsURL;
	}
    public void setReportsURL(String reportsURL) {
		this.reportsURL = reportsURL;
	}
   /**
    * The cache is only stored and returned here; no request method in this class reads it.
    */
   public MemoryCache getCache() {
		return cache;
	}
	public void setCache(MemoryCache cache) {
		this.cache = cache;
	}
	
public String getTenantIdURL() {
		return tenantIdURL;
	}
	public void setTenantIdURL(String tenantIdURL) {
		this.tenantIdURL = tenantIdURL;
	}
	
public String getServiceAdminURL() {
		return serviceAdminURL;
	}
	public void setServiceAdminURL(String serviceAdminURL) {
		this.serviceAdminURL = serviceAdminURL;
	}

public String getExportURL() {
	return exportURL;
}
public void setExportURL(String exportURL) {
	this.exportURL = exportURL;
}

public String getCheckServiceURL() {
	return checkServiceURL;
}
public void setCheckServiceURL(String checkServiceURL) {
	this.checkServiceURL = checkServiceURL;
}

public String getCreateServiceURL() {
	return createServiceURL;
}
public void setCreateServiceURL(String createServiceURL) {
	this.createServiceURL = createServiceURL;
}
public String getUpgradeAccountURL() {
	return upgradeAccountURL;
}
public void setUpgradeAccountURL(String upgradeAccountURL) {
	this.upgradeAccountURL = upgradeAccountURL;
}
/**
 * Shared by every signRequest call, so replacing it changes the signatures of all later requests.
 */
public Signature getSignature() {
	return signature;
}
public void setSignature(Signature signature) {
	this.signature = signature;
}
	
}
