package com.esri.gw;

import com.esri.gw.security.AccessToken;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

/**
 * The <code>GWRequest</code> represents the portions of an HTTP Request required for this
 * application.
 */
public class GWRequest implements Serializable {
	
    private static final long serialVersionUID = 1L;
    public static final String ATTRIBUTE_NAME="";
    public static final String REQUEST_URL_REWRITTEN="";

    GWFormat format;
    @SuppressWarnings("hiding")
    List<String> uriTokens;
    Map<String,String> breadcrumbs;
    GWRequestType type = GWRequestType.unknown;
    String typeToken = null;    
    AccessToken admin;
    List<FileItem> multipartRequestItems;
    String username;
    boolean userImpersonated;
    String clientId;
    String deviceId;
    boolean weakToken=false;
    String serverId;
    String authTier;
    AccessToken token;
    
    public AccessToken getAdmin(){
        return admin;
    }
    
    public GWRequest setAdmin(AccessToken admin){
        this.admin=admin;
        return this;
    }
    
    /**
	 * Gets the username.
	 */
    public String getUsername(){
        return this.username;
    }
    
    public GWRequest setUsername(String username){
        this.username=username;
        return this;
    }
    
    public boolean isUserImpersonated(){
        return this.userImpersonated;
    }
    
    public String getClientId(){
        return this.clientId;
    }
    
    public void setClientId(String clientId){
        this.clientId=clientId;
    }
    
    public String getDeviceId(){
        return this.deviceId;
    }
    
    public void setDeviceId(String deviceId){
        this.deviceId=deviceId;
    }
    
    public boolean isWeakToken(){
        return this.weakToken;
    }
    
    public void setWeakToken(boolean isWeakToken){
        this.weakToken=isWeakToken;
    }
    
    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    /**
     * Gets the actual token.
	 */
    public AccessToken getToken(){
        return this.token;
    }
    
    /**
     * Sets the actual token.
	 */
    public void setToken(AccessToken token){
        this.token=token;
    }

    /**
	 * Gets the format.
	 */
	public GWFormat getFormat() {
		return format;
	}

	/**
	 * Gets the URI tokens.
	 */
	public List<String> getUriTokens() {
		return uriTokens;
	}

	/**
	 * Gets the multipartRequestItems.
	 */
	public List<FileItem> getMultipartRequestItems() {
		return multipartRequestItems;
	}
    
    /**
     * Gets the request breadcrumbs.
     */
    public Map<String, String> getBreadcrumbs()
    {
    	return breadcrumbs;
    }
    
    /**
     * @see #addBreadcrumb(String, String)
     */
    public void addBreadcrumb(String breadcrumb)
    { addBreadcrumb(breadcrumb, null); }
    
    /**
     * Adds an entry and value to the map of request breadcrumbs.
     */
    public void addBreadcrumb(String breadcrumb, String value)
    {
    	if(breadcrumbs==null) breadcrumbs = new HashMap<String,String>();
    	if(breadcrumb!=null) breadcrumbs.put(breadcrumb, value);
    }
    
    /**
     * Returns true if the breadcrumbs map has the entry specified, false otherwise.
     */
    public boolean containsBreadcrumb(String breadcrumb)
    {
    	return breadcrumbs!=null && breadcrumbs.containsKey(breadcrumb);
    }
    
    /**
     * Gets the breadcrumb entry with the specified name, or null if no such entry exists
     * in the breadcrumbs map.
     */
    public String getBreadcrumb(String breadcrumb)
    {
    	return (breadcrumbs!=null && breadcrumb!=null)?breadcrumbs.get(breadcrumb):null;
    }
    
	/**
	 * Gets the type.
	 */
	public GWRequestType getType() {
		return type;
	}
	
	/**
	 * Gets the typeToken.
	 */
	public String getTypeToken(){
	    return typeToken;
	}
	
	public boolean isAuthenticatedRequest(){
	    return (username!=null||clientId!=null||deviceId!=null);
	}
	
	public boolean isAuthTierWebAuthentication(){
	    if(GWUtil.isEmpty(authTier)||!authTier.equals(STRINGS[0])) return false;
	    return true;
	}
	
	public String getAuthTier(){
	    return authTier;
	}

    /**
     * Parses the request URI into its component parts: the request type token
     * and the remaining URI tokens.
     */
    public void parseRequestUri(HttpServletRequest req) {
        String ctxPath=req.getContextPath();
        String requestURI=req.getRequestURI();
        int requestPathStart=requestURI.indexOf(ctxPath);
        String requestPath=requestPathStart<0?requestURI:requestURI.substring(requestPathStart+ctxPath.length());
        requestPath=GWUtil.decodeUrl(requestPath);
        
        String[] sa = requestPath.split(STRINGS[3]);
    	List<String> tokens = new ArrayList<String>(Arrays.asList(sa));
    	
    	// empty path elements must be removed
    	for (String token : new ArrayList<String>(tokens)) {
    	    if (token.length() <= 0)
    	        tokens.remove(token);
    	    if (GWException.stopFlag)
                break;
    	}
    	
    	// Capture API version
		if (!tokens.isEmpty() && tokens.get(0).equalsIgnoreCase(STRINGS[1])) {
			tokens.remove(0);
			req.setAttribute(STRINGS[5], GWApiVersion.V1);
			req.setAttribute(STRINGS[2], STRINGS[4]);
		}

    	// after removing the tokens above, the 0th one is the request type token
    	if (!tokens.isEmpty()) {
    	    typeToken = tokens.remove(0);
    	    try {
    	        type = GWRequestType.valueOf(StringUtil.normalize(typeToken));
    	    }
    	    catch (Exception e) {
    	        // do nothing if there is no such request type
    	    }
    	}
    	else {
    	    type = GWRequestType.root;
    	}
    	
        this.uriTokens = tokens;
    }
    
    public boolean isServerToken() {
        return !GWUtil.isEmpty(serverId);
    }
    
    /**
     * Creates a brand new <code>GWRequest</code> instance based on the server implementation provided by
     * this Java application's Servlet configuration.
     */
    @Deprecated
    public static GWRequest getGWRequest(HttpServletRequest req, HttpServletResponse res, ServletContext ctx) {
        return GWUtil.getRequestFactory(req).getGWRequest(req, res);
    }
    
    /**
     * Decodes a string constant stored in encoded form.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 78;
                    break;
                case 1:
                    mask = 27;
                    break;
                case 2:
                    mask = 80;
                    break;
                case 3:
                    mask = 3;
                    break;
                default:
                    mask = 4;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
    
    private static final String[] STRINGS=new String[6];
    static{
        STRINGS[0]=decode("");
        STRINGS[1]=decode("");
    	STRINGS[2]=decode("");
    	STRINGS[3]=decode("");
    	STRINGS[4]=decode("");
    	STRINGS[5]=decode("");
    }
}
