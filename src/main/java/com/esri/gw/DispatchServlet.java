/*
 * Routes each HTTP request for the gateway to one of several request handlers, after checks on the
 * license, the host and the user. init reads the database, license manager, handlers and settings
 * from servlet context attributes keyed by the string table, so those attributes must be set
 * before the servlet starts. service checks the license and builds a GWRequest through the
 * factory. It may forward HTML requests elsewhere when the service directory is disabled, fills
 * the per-thread logging context, takes an organization name from the host name and validates the
 * user and account, then switches on the request type. Its finally block clears the thread context
 * so a pooled thread carries no values into a later request.
 */
package com.esri.gw;

import com.esri.gw.account.AccountsRequestHandler;
import com.esri.gw.admin.AdminRequestHandler;
import com.esri.gw.community.CommunityRequestHandler;
import com.esri.gw.content.ContentRequestHandler;
import com.esri.gw.data.GWAccount;
import com.esri.gw.data.GWUser;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.files.FilesRequestHandler;
import com.esri.gw.logging.ThreadContext;
import com.esri.gw.logging.UserContext;
import com.esri.gw.oauth2.OAuth2RequestHandler;
import com.esri.gw.resource.Messages;
import com.esri.gw.search.SearchRequestHandler;
import com.esri.gw.security.SecurityUtil;
import com.esri.gw.tools.kml.node.Node;
import com.esri.gw.util.GWMacros;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DispatchServlet extends BaseServlet
{
    private static final long serialVersionUID=1L;
    public static final String NAME="";
    
    private static final Log log=LogFactory.getLog(DispatchServlet.class);
    
    /**
     * Used only in service, to load the user and account when the request arrives on an
     * organization host or over a non-secure connection.
     */
    protected GWDatabase database;
    /**
     * Host name suffix: when the server name ends with it, the rest of the host name becomes the
     * organization name.
     */
    protected String customUrlBase;
    protected GWLicenseManager licenseManager;
    
    protected AccountsRequestHandler accountsRequestHandler;
    protected AdminRequestHandler adminRequestHandler;
    protected CommunityRequestHandler communityRequestHandler;
    protected ContentRequestHandler contentRequestHandler;
    protected SearchRequestHandler searchRequestHandler;
    protected OAuth2RequestHandler oauth2RequestHandler;
    protected LoginLogoutRequestHandler loginLogoutRequestHandler;
    protected GWEnvironment environment;
    protected FilesRequestHandler filesRequestHandler;
    
    /**
     * Matched against the normalized, trimmed request URI; when the service directory is disabled,
     * HTML requests that do not match are forwarded away.
     */
    protected String servicesDisabledRegex;
    protected GWRequestFactory requestFactory;
    
    /**
     * Set once in init. When true, the UserContext user name is set for each request and reset in
     * finally, and the two per-user disable checks are skipped.
     */
    protected boolean portal;
    
    @Override
    public void init() throws ServletException
    {
        final boolean flowFlag=GWException.flowFlag;
        ServletContext context=getServletContext();
        
        // Each attribute is read once here. licenseManager and requestFactory must be present,
        // because service calls them on every request without a null check.
        database=(GWDatabase)context.getAttribute(strings[45]);
        licenseManager=(GWLicenseManager)context.getAttribute(strings[33]);
        customUrlBase=(String)context.getAttribute(strings[35]);
        accountsRequestHandler=(AccountsRequestHandler)context.getAttribute(strings[38]);
        adminRequestHandler=(AdminRequestHandler)context.getAttribute(strings[44]);
        communityRequestHandler=(CommunityRequestHandler)context.getAttribute(strings[36]);
        contentRequestHandler=(ContentRequestHandler)context.getAttribute(strings[37]);
        searchRequestHandler=(SearchRequestHandler)context.getAttribute(strings[43]);
        oauth2RequestHandler=(OAuth2RequestHandler)context.getAttribute(strings[39]);
        loginLogoutRequestHandler=(LoginLogoutRequestHandler)context.getAttribute(strings[34]);
        environment=(GWEnvironment)context.getAttribute(strings[30]);
        filesRequestHandler=(FilesRequestHandler)context.getAttribute(strings[31]);
        servicesDisabledRegex=(String)context.getAttribute(strings[42]);
        requestFactory=(GWRequestFactory)context.getAttribute(strings[32]);
        // The attribute under this key must exist, or init throws NullPointerException from the
        // equals call.
        portal=context.getAttribute(strings[40]).equals(strings[41]);
        
        if(flowFlag)
            Node.flowFlag=!Node.flowFlag;
    }
    
    @Override
    protected void service(HttpServletRequest req,HttpServletResponse res) throws ServletException,IOException
    {
        final boolean flowFlag=GWException.flowFlag;
        try
        {
            // Stores the servlet context on the request so handlers and forwarded views can reach
            // it.
            req.setAttribute(strings[18],getServletContext());
            
            // Both license checks run before any request parsing, and each rejects the request
            // with 503.
            if(licenseManager.isLicenseLevel1Only())
                throw(new HttpException(503,strings[2],Messages.getString(strings[0])));
            
            if(!licenseManager.isLicenseValid())
                throw(new HttpException(503,strings[4],Messages.getString(strings[21])));
            
            final GWRequest gwReq=requestFactory.getGWRequest(req,res);            
            // Boolean.TRUE.equals treats a missing attribute as false, so the URI is parsed again
            // only when the attribute is explicitly TRUE.
            if(Boolean.TRUE.equals(req.getAttribute(strings[26])))
                gwReq.parseRequestUri(req);
                
            final GWRequestType type=gwReq.type;
            if(gwReq.getFormat()==GWFormat.html)
            {
                if(environment!=null)
                {
                    // The forward happens only when every condition holds: HTML format, an
                    // environment present, the directory disabled, no impersonated user, a type
                    // other than files, and a URI that does not match the regex. The return skips
                    // dispatch because the response has already been forwarded.
                    if(environment.isServiceDirectoryDisabled())
                    {
                        if(!gwReq.isUserImpersonated())
                            if(type!=GWRequestType.files)
                                if(!StringUtil.normalize(req.getRequestURI()).trim().matches(servicesDisabledRegex))
                                {
                                    final String ignored=strings[8];
                                    req.getRequestDispatcher(strings[3]).forward(req,res);
                                    return;
                                }
                    }
                }
            }
            
            
            // Records the user name, client IP, a fresh unique id and the URI for logging; finally
            // clears all of them.
            ThreadContext.put(strings[9],gwReq.getUsername());
            ThreadContext.put(strings[16],SecurityUtil.getRequestIP(req));
            ThreadContext.put(strings[11],GWUtil.getUniqueId());
            ThreadContext.put(strings[13],req.getRequestURI());
            // In portal mode an anonymous request also sets the user name, so no name left on the
            // thread is reused.
            if(portal)
                if(gwReq.getUsername()!=null)
                {
                    UserContext.setUserName(gwReq.getUsername());
                    if(flowFlag)
                        UserContext.setUserName("");
                }
                else
                    UserContext.setUserName("");
            
            String orgName=null;
            // Example: with base ".example.com" and server "acme.example.com", orgName becomes
            // "acme". String.replace removes every occurrence of the base, not only the suffix.
            if(!GWUtil.isEmpty(customUrlBase) && req.getServerName().endsWith(customUrlBase))
            {
                orgName=req.getServerName().replace(""+customUrlBase,"");
                log.debug(strings[24]+orgName);
                req.setAttribute(strings[5],orgName);
            }
            
            // With no custom base, orgName is forced empty, and the isEmpty checks below then
            // treat the request as having no organization.
            if(GWUtil.isEmpty(customUrlBase))
                orgName="";
            
            if(gwReq.getClientId()!=null)
                req.setAttribute(strings[15],gwReq.getClientId());
            
            if(gwReq.getUsername()!=null)
            {
                req.setAttribute(strings[22],gwReq.getUsername());
                
                // A secure request on the plain host skips the database lookups, and with them the
                // SSL, urlKey and disable checks below.
                if(!GWUtil.isEmpty(orgName) || !req.isSecure())
                {
                    final GWUser user=database.getUser(gwReq.getUsername());
                    if(user!=null)
                    {
                        req.setAttribute(strings[6],user);
                        final boolean noAccount=GWUtil.isEmpty(user.getAccountId());
                        if(!noAccount)
                        {
                            final GWAccount acct=database.getAccount(user.getAccountId());
                            if(acct!=null)
                            {
                                req.setAttribute(strings[25],acct);
                                // An account that requires SSL rejects plain HTTP with 403.
                                if(acct.isAllSSL())
                                    if(!req.isSecure())
                                        throw(new HttpException(403,strings[23],Messages.getString(strings[19])));
                            }
                            
                            // On an organization host, the account's urlKey must equal the host's
                            // organization name, ignoring case.
                            if(!GWUtil.isEmpty(orgName))
                            {
                                // if using a hostname mapped to the organization, force the organizations urlKey and not allow access otherwise
                                if(!GWUtil.isEmpty(acct.getUrlKey()))
                                {
                                    // check that the subdomain is correct
                                    if(!acct.getUrlKey().equalsIgnoreCase(orgName))
                                        throw(new HttpException(403,strings[17],Messages.getString(strings[10])));
                                }
                            }
                        }
                        // A user with no account is refused on an organization host.
                        if((noAccount || flowFlag) && !GWUtil.isEmpty(orgName))
                            throw(new HttpException(403,strings[14],Messages.getString(strings[28])));
                        
                        // The admin-disabled check runs before the other disable check, so its
                        // message takes precedence.
                        if(!portal)
                        {
                            if(user.isAccountAdminDisabled())
                                throw(new HttpException(403,strings[12],Messages.getString(strings[1])));
                            if(user.isEsriDisabled())
                                throw(new HttpException(403,strings[7],Messages.getString(strings[29])));
                        }
                    }
                }
            }
            
            // Every handler receives the already-parsed GWRequest along with the raw request and
            // response.
            switch(type)
            {
                default:
                {
                    // With no URI tokens, the flag passed is true only for formats other than
                    // HTML; the redirect to the context path is reached only if that call returns.
                    if(gwReq.getUriTokens().isEmpty())
                    {
                        GWMacros.throwInvalidUrlHE(gwReq.format!=GWFormat.html);
                        res.sendRedirect(GWUtil.getContextPath(req));
                    }
                    else
                    {
                        GWMacros.throwInvalidUrlHE(true);
                        if(Node.flowFlag)
                            GWException.flowFlag=!flowFlag;
                    }
                }
                break;
                case root:
                {
                    // Restricts the format to html or json, then forwards to a view path built
                    // from a prefix, the format's name and a suffix.
                    final GWFormat format=gwReq.getFormat();
                    GWMacros.throwInvalidFormatHE(format,GWFormat.html,GWFormat.json);
                    req.getRequestDispatcher(strings[27]+format+strings[20]).forward(req,res);
                }
                break;
                case admin:
                    adminRequestHandler.service(req,res,gwReq);
                break;
                case content:
                    contentRequestHandler.service(req,res,gwReq);
                break;
                case community:
                    communityRequestHandler.service(req,res,gwReq);
                break;
                // The four session and token types share a single handler.
                case login:
                case logout:
                case generatetoken:
                case renewtoken:
                    loginLogoutRequestHandler.service(req,res,gwReq);
                break;
                case accounts:
                case portals:
                    accountsRequestHandler.service(req,res,gwReq);
                break;
                case oauth2:
                    oauth2RequestHandler.service(req,res,gwReq);
                break;
                case search:
                    searchRequestHandler.service(req,res,gwReq);
                break;
                case files:
                    filesRequestHandler.service(req,res,gwReq);
                break;
            }
        } finally {
            // Runs on every exit, including the HttpExceptions thrown above, so thread-local state
            // never leaks across requests.
            ThreadContext.clearMap();
            if(portal)
                UserContext.setUserName("");
        }
    }
    
    private static final String[] strings;
    
    static
    {
        // encoded constants, decoded once when the class is loaded
        String[] encoded=new String[]{
            "","","","","","","","","","",
            "","","","","","","","","","",
            "","","","","","","","","","",
            "","","","","","","","","","",
            "","","","","",""
        };
        // The length 46 matches the number of table entries; index 45 is the highest one read, for
        // the database.
        String[] result=new String[46];
        for(int index=0;index<result.length;index++)
            result[index]=decode(encoded[index]);
        strings=result;
    }
    
    /**
     * XORs each character with a key that cycles with position mod 5. Example: position 7 gives
     * 7%5=2 and key 44, and position 10 gives key 13. The same XOR applied twice restores the
     * input. The result is interned, so equal constants share one instance.
     */
    private static String decode(final String encoded)
    {
        char[] chars=encoded.toCharArray();
        int pos=0;
        while(chars.length>pos)
        {
            int key;
            switch(pos%5)
            {
                case 0:
                    key=13;
                break;
                case 1:
                    key=59;
                break;
                case 2:
                    key=44;
                break;
                case 3:
                    key=98;
                break;
                default:
                    key=114;
                break;
            }
            // Each key is below 128, so only the low seven bits of a character can change; the
            // cast keeps the 16-bit char width.
            chars[pos]=(char)(chars[pos]^key);
            pos++;
        }
        return new String(chars).intern();
    }
    
}
