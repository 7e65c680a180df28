/*
 * Forwards a servlet request to a target URL and streams the upstream reply back to the client.
 * handleRequest checks the caller's referer against configured patterns and validates the target
 * with isUrlValid. It then builds a commons-httpclient client, adding optional credentials and
 * proxy settings taken from system properties, and copies most request headers. It sends a GET or
 * a buffered POST and returns the status, content type, filtered response headers and body. Static
 * helpers fetch a URL through HttpUtil and return either its body text or a JSON summary of
 * whether the reply signals an authentication error.
 */
package com.esri.gw.proxy;

import com.esri.gw.logging.GWLogCode;
import com.esri.gw.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.HttpUtil;
import com.esri.gw.util.ReadWriteUtil;
import com.esri.gw.util.StringUtil;
import com.esri.gw.util.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;

public class AuthProxy implements Serializable {
  private static final long serialVersionUID = 1L;
  private static final Log log = LogFactory.getLog(AuthProxy.class.getName());
  /**
   * Milliseconds allowed to open the connection (5 s); set per request on the method's parameters.
   */
  public static final int CONNECTION_TIMEOUT = 5000;
  /**
   * Milliseconds allowed between reads from the upstream socket (90 s); a timeout is answered with
   * 504.
   */
  public static final int SOCKET_TIMEOUT = 90000;
  public static final String SERVLET_NAME = "";
  /**
   * Regex patterns for accepted referers; null turns the referer check off, so every request
   * passes it.
   */
  protected String[] referers = null;
  /**
   * When non-null, only hosts matching one of these patterns are accepted, and the blacklist is
   * never consulted.
   */
  protected String[] targetHostWhitelist = null;
  protected String[] targetHostBlacklist = null;
  /**
   * Read only when referers is non-null and the request carries no referer.
   */
  protected boolean allowNullReferer = false;

  // Encoded string table, decoded once at class load
  private static final String[] STRINGS = decodeAll(new String[] {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "" });

  /**
   * Returns a new array of the same length in which every character is XOR-ed with keyAt of its
   * index within its own string; since XOR is its own inverse, applying this twice returns the
   * input, and results are interned so equal strings share one instance.
   */
  private static String[] decodeAll(String[] encoded) {
    String[] decoded = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      char[] chars = encoded[i].toCharArray();
      for (int j = 0; j < chars.length; j++) {
        chars[j] = (char) (chars[j] ^ keyAt(j));
      }
      decoded[i] = new String(chars).intern();
    }
    return decoded;
  }

  // Each character is XOR-ed with a value repeating every five positions
  private static int keyAt(int position) {
    // Only the index modulo 5 matters, so index 7 uses the same key as index 2, which is 11.
    switch (position % 5) {
      case 0:
        return 44;
      case 1:
        return 51;
      case 2:
        return 11;
      case 3:
        return 41;
      default:
        return 22;
    }
  }

  /**
   * The arrays are stored as given, so later changes to the caller's arrays change the results of
   * isUrlValid and the referer check.
   */
  public AuthProxy(String[] referers, boolean allowNullReferer, String[] targetHostWhitelist, String[] targetHostBlacklist) {
    this.referers = referers;
    this.allowNullReferer = allowNullReferer;
    this.targetHostWhitelist = targetHostWhitelist;
    this.targetHostBlacklist = targetHostBlacklist;
  }

  /**
   * Checks run in a fixed order: protocol prefix, then three host patterns that always reject,
   * then the whitelist, which decides outright when present, then the blacklist; a URL that
   * survives all of them is accepted.
   */
  public boolean isUrlValid(URL url) {
    String protocol = StringUtil.normalize(url.getProtocol());
    if (!protocol.startsWith(STRINGS[52])) {
      return false;
    } else {
      if (url.getHost().matches(STRINGS[53]) ||
      url.getHost().matches(STRINGS[54]) ||
      url.getHost().matches(STRINGS[51])) {
        return false;
      }

      if (targetHostWhitelist != null) {
        for (String targetHostRegex : targetHostWhitelist) {
          // String.matches must match the whole host, so each pattern plus the shared suffix has
          // to cover the full host name, not just part of it.
          if (url.getHost().matches("" + targetHostRegex + STRINGS[55])) {
            return true;
          }
        }
        return false;
      }

      if (targetHostBlacklist != null) {
        for (String targetHostRegex: targetHostBlacklist) {
          if (url.getHost().matches("" + targetHostRegex + STRINGS[55])) {
            return false;
          }
        }
      }

      return true;
    }
  }

  public void handleRequest(HttpServletRequest request, HttpServletResponse response, GWProxyParams proxyParams)
      throws ServletException, IOException {
    // The value is passed through GWUtil.removeCRLF before it is echoed into a response header,
    // and a second fixed header is set next to it.
    if (request.getHeader(STRINGS[26]) != null) {
      response.setHeader(STRINGS[31], GWUtil.removeCRLF(request.getHeader(STRINGS[26])));
      response.setHeader(STRINGS[30], STRINGS[9]);
    }

    boolean hasReferer = false;
    String referer = request.getHeader(STRINGS[5]);
    
    // With proxyParams, its referrer replaces the header value and hasReferer starts true, so such
    // calls can never be rejected by the check below.
    if (proxyParams != null) {
      referer = proxyParams.getReferrer();
      hasReferer = true;
    }
    
    // Accepted when no patterns are configured, when the referer fully matches a pattern plus
    // suffix, or when it is null and allowNullReferer is set; otherwise the request ends with 403
    // and no body.
    if (this.referers != null) {
      if (referer != null) {
        for(String refPattern : this.referers) {
          if (referer.matches("" + refPattern + STRINGS[12])) {
            hasReferer = true;
            break;
          }
        }
      } else if(this.allowNullReferer){
    	  hasReferer = true;
      }
    } else{
      hasReferer = true;
    }
    if(!hasReferer){
    	log.info(STRINGS[27] + referer);
    	response.setStatus(HttpServletResponse.SC_FORBIDDEN);
    	return;
    }
   
    String requestUrl = proxyParams != null ? proxyParams.getRequestUrl() : request.getQueryString();
    URL url = null;
    if (requestUrl != null && requestUrl.length() != 0) {
      try {
        url = new URL(requestUrl);
      } catch (MalformedURLException error) { 
        throw new IOException(STRINGS[4] + requestUrl, error);
      }

      // A rejected target gets 400 and a fixed body, and no upstream connection is opened.
      if (!isUrlValid(url)) {  
        log.info(STRINGS[14] + url.toString());
        response.setStatus(400);
        response.getWriter().write(STRINGS[34]);
        return;
      }

      HttpClient client = new HttpClient();
      // Only calls made with proxyParams carry user credentials; plain servlet requests are
      // forwarded without them.
      applyCredentials(client, proxyParams != null ? proxyParams.getUsername() : null,
          proxyParams != null ? proxyParams.getPassword() : null, url);

      // Every method other than GET, compared case-insensitively, is sent upstream as POST.
      boolean isGetRequest = STRINGS[22].equalsIgnoreCase(request.getMethod());
      HttpMethod method = null;
      if (isGetRequest) {
        method = new GetMethod(requestUrl);
      } else {
        method = new PostMethod(requestUrl);
      }

      InputStream clientStream = null;
      ServletOutputStream output = null;

      try {
        Enumeration headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
          // One header is replaced with the target host, and four others are dropped, including
          // the one read as the referer above; every other header is copied.
          String headerName = (String)headerNames.nextElement();
          if(headerName.equalsIgnoreCase(STRINGS[16])){
        	  method.addRequestHeader(headerName, url.getHost());
          }
          else if (!headerName.equalsIgnoreCase(STRINGS[15]) && !headerName.equalsIgnoreCase(STRINGS[2]) && !headerName.equalsIgnoreCase(STRINGS[7])&& !headerName.equalsIgnoreCase(STRINGS[5])){
        	  // HttpServletRequest.getHeader returns only the first value, so extra values of a
        	  // repeated header are lost.
        	  method.addRequestHeader(headerName, request.getHeader(headerName));
          }
          
        }
      


        method.getParams().setParameter(STRINGS[32], new Integer(CONNECTION_TIMEOUT));
        method.getParams().setParameter(STRINGS[33], new Integer(SOCKET_TIMEOUT));
        // applyProxyAuth runs before buildProxyConfiguration, and both set proxy credentials for
        // AuthScope.ANY, so the later call's credentials win.
        applyProxyAuth(client, method);
        if (!isGetRequest) {
          // The entire request body is read into memory here, consuming the servlet input stream
          // before the upstream call.
          RequestEntity requestEntity = new RequestBodyEntity(request);
          ((EntityEnclosingMethod)method).setRequestEntity(requestEntity);
        }

        int code = -1;
        HostConfiguration hostConfig = buildProxyConfiguration(client);
        if (hostConfig != null) {
          code = client.executeMethod(hostConfig, method);
        } else {
          code = client.executeMethod(method);
        }

        // Upstream error statuses are only logged; the response is still relayed with that status
        // and body.
        if (code >= 400) {
          log.warn(STRINGS[17] + requestUrl + STRINGS[0] + code);
        }

        clientStream = openResponseStream(method);
        output = response.getOutputStream();

        String contentType = getResponseHeaderValue(method, STRINGS[20]);
        // A content type containing the configured marker is replaced by a fixed type; an absent
        // one is passed on as null.
        if (contentType != null && contentType.contains(STRINGS[3])) {
          response.setContentType(STRINGS[29]);
        } else {
          response.setContentType(contentType);
        }
        // The status is set before any header or body is written, while the response is not yet
        // committed.
        response.setStatus(code);

        Header[] headers = method.getResponseHeaders();
        if (headers != null && headers.length > 0) {
          for (Header head : headers) {
            String name = head.getName();
            // Headers with null or empty names and four named headers are skipped; all others are
            // added, so repeated upstream headers stay repeated.
            if (name == null || 
            name.equalsIgnoreCase(STRINGS[21]) || 
            name.equalsIgnoreCase(STRINGS[11]) || 
            name.equalsIgnoreCase(STRINGS[35]) || 
            name.equals("") || 
            name.equalsIgnoreCase(STRINGS[1])) {
              continue;
            }
            response.addHeader(name, head.getValue());
          }
        }

        // A reply without a body leaves the client response empty, with only the status and
        // headers set.
        if (clientStream != null) {
          IOUtils.copy(clientStream, output);
        }
      } catch (NoRouteToHostException ec) {
        log.error(STRINGS[25] + requestUrl + STRINGS[10]);
        PortalLogger.log(Level.SEVERE, GWLogCode.URL_NOT_ACCESSIBLE.params(new Object[] { requestUrl, STRINGS[8], ec.getLocalizedMessage() }));
        response.setStatus(400);
      } catch (UnknownHostException e) {
        log.error(STRINGS[25] + requestUrl + STRINGS[28]);
        PortalLogger.log(Level.SEVERE, GWLogCode.URL_NOT_ACCESSIBLE.params(new Object[] { requestUrl, STRINGS[18], e.getLocalizedMessage() }));
        response.setStatus(400);
      } catch (SocketTimeoutException ec) {
        log.error(STRINGS[25] + requestUrl + STRINGS[6]);
        PortalLogger.log(Level.SEVERE, GWLogCode.URL_NOT_ACCESSIBLE.params(new Object[] { requestUrl, STRINGS[24], ec.getLocalizedMessage() }));
        response.setStatus(504);
      } catch (Exception e) {
        log.error(STRINGS[25] + requestUrl + STRINGS[13] + e.getMessage());
        PortalLogger.log(Level.SEVERE, GWLogCode.URL_NOT_ACCESSIBLE.params(new Object[] { requestUrl, STRINGS[19], e.getLocalizedMessage() }));
        PortalLogger.debug(e);
        log.info(e);
        response.setStatus(502);
      } finally {
        // Closing clientStream already releases the connection through the wrapper in
        // openResponseStream, so releaseConnection may run twice here.
        IOUtils.closeQuietly(clientStream);
        IOUtils.closeQuietly(output);
        method.releaseConnection();
      }
    } else {
      // A missing or empty target URL is reported as an IOException rather than as an HTTP status.
      throw new IOException(STRINGS[23]);
    }
  }

  /**
   * Credentials are registered for AuthScope.ANY, so they are offered to any host or realm that
   * challenges; the NT form uses the target host as its workstation value.
   */
  private static void applyCredentials(HttpClient client, String username, String password, URL url) {
    if (username == null || password == null) {
      return;
    }
    Credentials cred = null;
    if (username != null && username.contains("")) {
      cred = new NTCredentials(
          username.substring(username.indexOf("") + 1), 
          password, 
          url != null ? url.getHost() : "", 
              username.substring(0, username.indexOf("")));
    }
    else cred = new UsernamePasswordCredentials(username, password);

    client.getState().setCredentials(AuthScope.ANY, cred);
  }

  /**
   * Wraps the body stream so that closing it always releases the method's pooled connection, even
   * when the underlying close fails.
   */
  private InputStream openResponseStream(final HttpMethod method) throws IOException
  {
    InputStream methodStream = method.getResponseBodyAsStream();

    if (methodStream == null) {
      return null;
    }

    return new FilterInputStream(methodStream)
    {
      public void close()
      throws IOException
      {
        try
        {
          super.close();
        } catch (Exception ec) {
          // The exception is swallowed, and the finally block still releases the connection before
          // the method returns.
          return;
        }
        finally {
          if (method != null) {
            method.releaseConnection();
          }
        }
      }
    };
  }

  /**
   * Returns the trimmed value of the first header with this name, or null when the reply does not
   * carry it.
   */
  private static String getResponseHeaderValue(HttpMethod method, String headerName)
  {
    Header header = method.getResponseHeader(headerName);
    return header == null ? null : header.getValue().trim();
  }

  /**
   * Holds the whole request body in memory from construction, so the entity is repeatable and can
   * be resent when httpclient retries or answers an authentication challenge, and its length is
   * known in advance.
   */
  private static class RequestBodyEntity
  implements RequestEntity
  {
    private byte[] body;

    public RequestBodyEntity(ServletRequest request)
    throws IOException{
      body = readFromStream(request.getInputStream());
    }

    public boolean isRepeatable()
    {
      return true;
    }

    public void writeRequest(OutputStream output) throws IOException {
      try {
        output.write(body);
      } catch (IOException err) {
        throw new IOException(err.getMessage());
      }
    }

    public byte[] readFromStream(InputStream inStream) throws IOException {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      byte[] buffer = new byte[1024];

      int read;
      // read returns -1 at end of stream; with a non-empty buffer it never returns 0, so the loop
      // ends only at end of stream.
      while ((read = inStream.read(buffer)) > 0) {
        baos.write(buffer, 0, read);
      }
      baos.close();
      // The servlet input stream is closed here, so the request body cannot be read a second time.
      inStream.close();

      return baos.toByteArray();
    }

    public long getContentLength() {
      // readFromStream always returns an array, so after construction this is the exact body size
      // in bytes.
      return body == null ? 0L : body.length;
    }
    public String getContentType() {
      return null;
    }
  }

  /**
   * Fetches the URL with an HTTP GET through HttpUtil; a status of 400 or more is only logged, and
   * the body is still decoded with the configured charset and returned.
   */
  public static String getFromURL(String url, String username, String password)
      throws Exception
  {
    HttpResponse response = HttpUtil.executeHttpGETRequest(url, null, 
            null, username, password, -1, true, -1);
    int returnCode = response.getStatusLine().getStatusCode();
    if (returnCode >= 400) {
      log.warn(STRINGS[17] + url + STRINGS[0] + returnCode);
    }
    byte[] bytes = ReadWriteUtil.readFromStream(
    		response.getEntity().getContent());
    return new String(bytes, STRINGS[36]);
  }

  /**
   * Returns indented JSON; a null URL, or one containing the configured marker, yields a failure
   * object without any request being made.
   */
  public static String checkAuthForURL(String url) throws Exception {
  	JSONObject data = new JSONObject();
    int returnCode = -1;

    if ((url == null) || (url.contains(STRINGS[50]))) {
      return GWUtil.successJson(false, STRINGS[40]).toString(2);
    }
    try {
      HttpResponse response = HttpUtil.executeHttpGETRequest(url, null, 
              null, null, null, -1, true, -1);
      returnCode = response.getStatusLine().getStatusCode();
      // 401, 403, 407, 498 and 499 count as authentication errors.
      boolean isAuthError = ((returnCode == 401) || (returnCode == 403) || 
    		  (returnCode == 407) || (returnCode == 499) || (returnCode == 498));

      String returnMsg = response.getStatusLine() != null ? response.getStatusLine().toString() : "";
      byte[] bytes = ReadWriteUtil.readFromStream(
    		  response.getEntity().getContent());
      String respStr = new String(bytes, STRINGS[36]);

      // A 200 reply whose JSON error object has code 499 is reported as 499 with that object's
      // message, for example a body carrying an error with code 499 gives returnCode 499 and
      // isAuthError true; a body that fails to parse leaves the values from the status line.
      if (returnCode == 200) {
        try {
          JSONObject resp = new JSONObject(respStr);
          if (resp.has(STRINGS[38])) {
            JSONObject errors = (JSONObject)resp.opt(STRINGS[38]);
            if (errors != null) {
              int code = errors.optInt(STRINGS[44]);
              if (code == 499) {
                returnCode = errors.optInt(STRINGS[44]);
                returnMsg = errors.optString(STRINGS[47]);
                isAuthError = true;
              }
            }
          }
        } catch (Exception ignored) {
        }
      }
      data.put(STRINGS[46], isAuthError);
      data.put(STRINGS[41], returnCode);
      data.put(STRINGS[43], returnMsg);
      data.put(STRINGS[39], "");
      data.put(STRINGS[49], url);
    } catch (Exception ee) {
      // The failure message includes returnCode, which is still -1 when the request itself threw.
      data = GWUtil.successJson(false, 
    		  STRINGS[37] + returnCode + STRINGS[42] + url);
      log.warn(STRINGS[48] + url + STRINGS[45] + ee.getMessage());
    }

    return data.toString(2);
  }

  /**
   * Acts only when the proxy host property is set; adds a header made of a fixed prefix and the
   * Base64 of the proxy user and password, and also registers the proxy credentials.
   */
  private static void applyProxyAuth(HttpClient client, HttpMethod method)
  {
    if (System.getProperty(STRINGS[60]) != null) {
      String proxyUser = System.getProperty(STRINGS[56]);
      String proxyPassword = System.getProperty(STRINGS[59]);
      if (proxyUser != null) {
        Credentials cred = new UsernamePasswordCredentials(proxyUser, proxyPassword);
        client.getState().setProxyCredentials(AuthScope.ANY, cred);

        String cred_enc = 
          Base64.encodeBase64String((proxyUser + "" + proxyPassword).getBytes());
        method.addRequestHeader(STRINGS[57], STRINGS[58] + cred_enc);
      }
    }
  }

  /**
   * Returns null unless both the proxy host and port properties are non-empty, in which case the
   * caller executes without a host configuration; any exception thrown here is swallowed.
   */
  private HostConfiguration buildProxyConfiguration(HttpClient client)
  {
    HostConfiguration hc = null;
    try
    {
      String host = System.getProperty(STRINGS[60]);
      String port = System.getProperty(STRINGS[61]);
      if ((host != null) && (host.length() != 0) && (port != null) && (port.length() != 0)) {
        hc = new HostConfiguration();
        String proxyUser = System.getProperty(STRINGS[56]);
        String proxyPassword = System.getProperty(STRINGS[59]);

        if ((proxyUser != null) && (proxyUser.length() != 0)) {
          Credentials cred = new UsernamePasswordCredentials(proxyUser, proxyPassword);
          int loc = proxyUser.indexOf("");
          if (loc > 0) {
            String domain = proxyUser.substring(0, loc);
            if (proxyUser.length() > loc + 1) {
              proxyUser = proxyUser.substring(loc + 1);
              cred = new NTCredentials(proxyUser, proxyPassword, host, domain);
            }
          }
          client.getState().setProxyCredentials(AuthScope.ANY, cred);
        }

        // Integer.valueOf throws NumberFormatException for a non-numeric port, and the catch below
        // swallows it.
        hc.setProxy(host, Integer.valueOf(port).intValue());
      }
    }
    catch (Exception ignored) {
    }
    return hc;
  }
}
