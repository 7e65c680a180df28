/*
 * Turns any exception thrown further down the filter chain, or an error left on the request by
 * later code, into an HTTP error response. doFilter runs the chain and passes each caught
 * Throwable to handleError. For requests naming certain clients, handleError writes a JSON body
 * built by generateJsonError. For all other requests it sets the status, stores the exception on
 * the request and forwards to an error page. init must run first so that environment is read from
 * the servlet context.
 */
package com.esri.gw.filters;

import com.esri.gw.GWEnvironment;
import com.esri.gw.GWException;
import com.esri.gw.HttpException;
import com.esri.gw.security.SecurityUtil;
import com.esri.gw.tools.kml.node.Node;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.HttpCacheUtil;
import com.esri.gw.util.JSONUtil;
import com.esri.gw.util.json.JSONObject;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * GW Error Filter
 * <p>
 * If a servlet or filter throws an exception, this filter either writes
 * a JSON error response or forwards to an error page.
 *
 */
public class ErrorFilter implements Filter {

    private static final Log LOG = LogFactory.getLog(ErrorFilter.class.getName());

    private final static String ERROR_MARKER = decode("");

    /**
     * Error code for an invalid token.
     */
    private final static int INVALID_TOKEN_ERROR_CODE = 498;

    /**
     * The servlet context
     */
    transient ServletContext servletContext = null;

    /**
     * Holds Gateway specific information
     */
    private GWEnvironment environment;

    // Encoded string table, decoded once when the class is loaded
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), // 0-9
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), // 10-19
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), // 20-29
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), // 30-39
            decode("")                                                                                                              // 40
    };

    /**
     * Errors arrive by two routes: a Throwable thrown by the chain, or one stored as a request
     * attribute after the chain returns normally.
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        try {
            // A request that carries an Authorization token is flagged with a true attribute
            // before the chain runs, so the flag can be read further down.
            String token = SecurityUtil.getTokenFromAuthorizationHeader(req);
            if (!GWUtil.isEmpty(token)) {
                req.setAttribute(strings[38], true);
            }

            chain.doFilter(req, res);
        } catch (Throwable t) {
            // Returning here keeps the attribute check below from handling the same failure a
            // second time.
            handleError(t, req, res);
            return;
        }

        // When the marker attribute is present, the Throwable stored under a second attribute is
        // handled as if the chain had thrown it.
        if (req.getAttribute(strings[39]) != null) {
            Throwable t = (Throwable) req.getAttribute(strings[37]);

            handleError(t, req, res);
        }

    }

    /**
     * Handle a servlet or filter error
     *
     * @param t
     * @throws IOException
     * @throws ServletException
     */
    public void handleError(Throwable t, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
        int flowFlag = ProxyRequestCaptureFilter.flowFlag;
        HttpException httpException;
        // An HttpException keeps its own code and is logged as a warning together with the
        // request's joined list attribute. Any other Throwable is logged as an error and wrapped
        // as a 500 that keeps its message and cause.
        if (t instanceof HttpException) {
            httpException = (HttpException) t;
            LOG.warn(strings[26] + httpException.getErrorCode() + strings[22] + httpException.getMessage() + strings[21] + GWUtil.join((List<String>) req.getAttribute(strings[25]), ""));
        } else {
            LOG.error(strings[18], t);
            httpException = new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, t.getMessage(), t);
        }
        boolean isGWExceptionOrHttpException = false;
        // This flag later decides whether a 500 gets the generic page and body or the exception's
        // own details.
        if (t instanceof GWException || t instanceof HttpException) {
            isGWExceptionOrHttpException = true;
        }

        String clientName = GWUtil.getParamIgnoreCase("", req);
        boolean isGatewayRequest = Boolean.TRUE.equals(req.getAttribute(strings[19]));
        // Only when the client parameter matches one of two values, ignoring case, is a JSON body
        // written. The HTTP status is then 200 even though the body carries the real error code.
        if (clientName != null) {
            if (strings[32].equalsIgnoreCase(clientName) || strings[28].equalsIgnoreCase(clientName)) {
                // A gateway request with a 498 invalid-token error gets 401 and the header from
                // setUnauthorized, not the 200 used in the other JSON cases.
                if (isGatewayRequest && httpException.getErrorCode() == INVALID_TOKEN_ERROR_CODE) {
                    setUnauthorized(res);
                    if (flowFlag != 0) {
                        Node.flowToggle = !Node.flowToggle;
                        res.setStatus(HttpServletResponse.SC_OK);
                    }
                } else {
                    res.setStatus(HttpServletResponse.SC_OK);
                }

                String contentType = strings[23];
                boolean pjson = JSONUtil.isPJSON(req);
                // Outside portal mode, or for pjson requests, the default content type stays. A
                // non-desktop client in portal mode gets the other type unless the environment
                // allows the legacy type, and a null environment counts as not allowing it.
                if (GWUtil.isPortal() && !pjson) {
                    if (!GWUtil.isDesktopClient(req)
                            && (environment == null || !environment.allowLegacyContentType())) {
                        contentType = strings[30];
                    }
                }

                if (pjson) {
                    res.setHeader(strings[36], strings[34]);
                }

                res.setContentType(contentType);
                // No-cache headers are added only if the response is not already marked cacheable.
                if (!HttpCacheUtil.isCached(res)) {
                    HttpCacheUtil.setNoCache(res);
                }

                // The return ends JSON handling so that the forward to the error page below never
                // runs.
                String error = generateJsonError(req, res, httpException, isGWExceptionOrHttpException);
                res.getWriter().print(error);
                return;
            }
        }

        // Other clients get a page, so the exception is put on the request for the page to read.
        req.setAttribute(strings[31], httpException);
        // As in the JSON path, a gateway invalid-token error becomes 401. Any other error uses its
        // own code, so an HttpException with code 404 gives status 404.
        if (isGatewayRequest && httpException.getErrorCode() == INVALID_TOKEN_ERROR_CODE) {
            setUnauthorized(res);
            if (flowFlag != 0) {
                res.setStatus(httpException.getErrorCode());
            }
        } else {
            res.setStatus(httpException.getErrorCode());
        }

        // Unexpected failures, meaning a 500 that is neither a GWException nor an HttpException,
        // are forwarded to a separate dispatcher path.
        if (httpException.getErrorCode() == HttpServletResponse.SC_INTERNAL_SERVER_ERROR && !isGWExceptionOrHttpException) {
            req.getRequestDispatcher(strings[20]).forward(req, res);
            if (flowFlag == 0) {
                return;
            }
        }

        String errorAttributeName = strings[33];
        String contextPath;
        // When one header is present, the base path given to the error page is another header's
        // value plus a fixed suffix. Otherwise it is the container's context path.
        if (req.getHeader(strings[24]) != null) {
            contextPath = req.getHeader(strings[29]) + strings[35];
        } else {
            contextPath = req.getContextPath();
        }

        req.setAttribute(errorAttributeName, contextPath);
        req.getRequestDispatcher(strings[27]).forward(req, res);
    }

    /**
     * Generate the JSON error text, wrapped for a callback when one is requested.
     *
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     * @param he HttpException
     * @param isGWExceptionOrHttpException boolean
     * @return String
     */
    public static String generateJsonError(HttpServletRequest req, HttpServletResponse res,
                                           HttpException he, boolean isGWExceptionOrHttpException) {
        // The request's warning list, which may be absent, is passed into the JSON built by
        // GWUtil.httpExceptionToJson.
        List<String> requestWarnings = (List<String>) req.getAttribute(strings[14]);
        JSONObject jerror = new JSONObject();
        // For unexpected 500s the body holds the code, a fixed message constant and, if present,
        // the message code, not the exception's own message.
        if (he.getErrorCode() == HttpServletResponse.SC_INTERNAL_SERVER_ERROR && !isGWExceptionOrHttpException) {
            JSONObject jerrorMessage = new JSONObject();
            jerrorMessage.put(strings[7], he.getErrorCode());
            jerrorMessage.put(strings[16], strings[12]);
            if (he.getMessageCode() != null) {
                jerrorMessage.put(strings[10], he.getMessageCode());
            }

            jerror.put(strings[9], jerrorMessage);
            if (ProxyRequestCaptureFilter.flowFlag != 0) {
                jerror = GWUtil.httpExceptionToJson(he, requestWarnings);
            }
        } else {
            jerror = GWUtil.httpExceptionToJson(he, requestWarnings);
        }

        String prettyPrint = GWUtil.getParamIgnoreCase("", req);
        String ret;
        // Either the pretty-print parameter or a second named parameter matching its value,
        // ignoring case, selects indented output through toString(1).
        if (strings[4].equalsIgnoreCase(prettyPrint)
            || strings[3].equalsIgnoreCase(GWUtil.getParamIgnoreCase(strings[5], req))) {
            ret = jerror.toString(1);
        } else {
            ret = jerror.toString();
        }

        // The callback name is HTML-encoded before it wraps the JSON, so markup characters in the
        // parameter are escaped rather than echoed raw.
        String callback = GWUtil.getParamIgnoreCase(strings[8], req);
        if (!GWUtil.isEmpty(callback)) {
            String callbackEncoded = GWUtil.encodeHtml(callback);
            ret = callbackEncoded + "" + ret + strings[6];
        }

        // A second wrapper parameter changes the content type and wraps the output again, with the
        // encoded name placed both before and after it.
        String jsonpWrapper = GWUtil.getParamIgnoreCase(strings[13], req);
        if (!GWUtil.isEmpty(jsonpWrapper)) {
            String jsonpWrapperEncoded = GWUtil.encodeHtml(jsonpWrapper);

            res.setContentType(strings[17]);
            ret = strings[2] + jsonpWrapperEncoded + "" + ret + strings[11] + jsonpWrapperEncoded + strings[15];
        }
        return ret;
    }

    /**
     * Sets a fixed header and status 401. Callers may override the status afterwards.
     */
    private void setUnauthorized(HttpServletResponse res) {
        res.setHeader(strings[1], strings[0]);
        res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    }

    /**
     * The environment read here may be null, and handleError allows for that when it chooses the
     * content type.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.servletContext = filterConfig.getServletContext();
        this.environment = (GWEnvironment) this.servletContext.getAttribute(strings[40]);
    }

    @Override
    public void destroy() {
        // deliberately empty
    }

    /**
     * Each character is XORed with a key that repeats every five positions. For example, index 0
     * uses 6 and index 7 uses 123, since 7 % 5 is 2. Because XOR undoes itself, the same key both
     * encodes and decodes.
     */
    private static String decode(String encoded) {
        char[] ca = encoded.toCharArray();
        for (int j = 0; j < ca.length; ++j) ca[j] = (char)(ca[j] ^ ((j % 5 == 0) ? 6 : (j % 5 == 1) ? 123 : (j % 5 == 2) ? 123 : (j % 5 == 3) ? 100 : 25));
        // Interning makes every decoded constant share one canonical String instance.
        return (new String(ca)).intern();
    }
}
