/*
 * Wraps Apache HttpClient to send GET, form POST and multipart POST requests and to check JSON
 * replies. The request methods share one path: getNewHttpClient builds a client for the URL,
 * headers and body come from the caller's maps, a non-200 status becomes an exception, and the
 * whole response body is copied into memory before the finally block shuts the client's connection
 * manager down. Keys, charsets and message texts come from the strings table that the static
 * initializer fills once. When CollaborationManager.shortCircuit is set, every map or array loop
 * below stops after its first entry.
 */
package com.esri.gw.collaboration;

import com.esri.gw.HttpException;
import com.esri.gw.util.json.JSONArray;
import com.esri.gw.util.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;

/**
 * Holds only static members, so callers use it without creating an instance; no state is kept
 * between calls apart from the strings table.
 */
public class FeatureServicesSyncHttpClient {
    /**
     * Table of 45 texts, indexed 0 to 44, used as JSON keys, charset and protocol names, and parts
     * of exception messages; it is assigned only once, at the end of the static initializer, after
     * every slot has been written.
     */
    private static final String[] strings;

    static {
        // values is the array being filled, target is the array the next decoded text goes into,
        // and slot is its index; target is reset to values after every store, so all writes land
        // in the same array.
        String[] values = new String[45];
        String[] target = values;
        int slot = 0;
        String encoded = "";
        // nextState starts at -1, which reaches the default branch first, so the first text goes
        // to slot 0 before the numbered states begin.
        int nextState = -1;
        decode:
        while (true) {
            // Each pass of the outer loop handles one encoded text; state records which branch
            // will store the result and pick the next slot.
            int state = nextState;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            char[] buffer = chars;
            int phase;
            // Phase 0 transforms one character and phase 1 checks whether the end is reached; a
            // one-character input starts by transforming, any other length starts with the end
            // check.
            if (length == 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            // The inner loop switches between the two phases until position reaches length, so
            // each character is transformed exactly once, in order.
            while (true) {
                if (phase == 0) {
                    char[] current = buffer;
                    int index = position;
                    while (true) {
                        char c = current[index];
                        int key;
                        // The key depends only on the character's position modulo 5, so the five
                        // keys repeat in a fixed cycle: positions 0, 5 and 10 share one key,
                        // positions 1, 6 and 11 the next, and so on.
                        switch (position % 5) {
                            case 0:
                                key = 123; // '{'
                                break;
                            case 1:
                                key = 41; // ')'
                                break;
                            case 2:
                                key = 56; // '8'
                                break;
                            case 3:
                                key = 46; // '.'
                                break;
                            default:
                                key = 6;
                                break;
                        }
                        // Each character is XORed in place in the buffer; applying the same key
                        // again would give back the input character.
                        current[index] = (char) (c ^ key);
                        position++;
                        // With any non-empty input the loop handles a single character and returns
                        // to phase 1 for the bounds check, so the end is tested before each
                        // further character is read.
                        if (length != 0) {
                            break;
                        }
                        current = buffer;
                        index = length;
                    }
                    phase = 1;
                    continue;
                }
                // Once every character is transformed, the buffer becomes a String; interning it
                // lets equal texts share one instance.
                if (length <= position) {
                    String decoded = new String(buffer).intern();
                    // State k stores its text in slot k+1 and sets up state k+1 with slot k+2, so
                    // the slots are filled strictly in order: state -1 writes slot 0, state 0
                    // writes slot 1, and state 42 writes slot 43.
                    switch (state) {
                        case 0:
                            target[slot] = decoded;
                            target = values;
                            slot = 2;
                            encoded = "";
                            nextState = 1;
                            continue decode;
                        case 1:
                            target[slot] = decoded;
                            target = values;
                            slot = 3;
                            encoded = "";
                            nextState = 2;
                            continue decode;
                        case 2:
                            target[slot] = decoded;
                            target = values;
                            slot = 4;
                            encoded = "";
                            nextState = 3;
                            continue decode;
                        case 3:
                            target[slot] = decoded;
                            target = values;
                            slot = 5;
                            encoded = "";
                            nextState = 4;
                            continue decode;
                        case 4:
                            target[slot] = decoded;
                            target = values;
                            slot = 6;
                            encoded = "";
                            nextState = 5;
                            continue decode;
                        case 5:
                            target[slot] = decoded;
                            target = values;
                            slot = 7;
                            encoded = "";
                            nextState = 6;
                            continue decode;
                        case 6:
                            target[slot] = decoded;
                            target = values;
                            slot = 8;
                            encoded = "";
                            nextState = 7;
                            continue decode;
                        case 7:
                            target[slot] = decoded;
                            target = values;
                            slot = 9;
                            encoded = "";
                            nextState = 8;
                            continue decode;
                        case 8:
                            target[slot] = decoded;
                            target = values;
                            slot = 10;
                            encoded = "";
                            nextState = 9;
                            continue decode;
                        case 9:
                            target[slot] = decoded;
                            target = values;
                            slot = 11;
                            encoded = "";
                            nextState = 10;
                            continue decode;
                        case 10:
                            target[slot] = decoded;
                            target = values;
                            slot = 12;
                            encoded = "";
                            nextState = 11;
                            continue decode;
                        case 11:
                            target[slot] = decoded;
                            target = values;
                            slot = 13;
                            encoded = "";
                            nextState = 12;
                            continue decode;
                        case 12:
                            target[slot] = decoded;
                            target = values;
                            slot = 14;
                            encoded = "";
                            nextState = 13;
                            continue decode;
                        case 13:
                            target[slot] = decoded;
                            target = values;
                            slot = 15;
                            encoded = "";
                            nextState = 14;
                            continue decode;
                        case 14:
                            target[slot] = decoded;
                            target = values;
                            slot = 16;
                            encoded = "";
                            nextState = 15;
                            continue decode;
                        case 15:
                            target[slot] = decoded;
                            target = values;
                            slot = 17;
                            encoded = "";
                            nextState = 16;
                            continue decode;
                        case 16:
                            target[slot] = decoded;
                            target = values;
                            slot = 18;
                            encoded = "";
                            nextState = 17;
                            continue decode;
                        case 17:
                            target[slot] = decoded;
                            target = values;
                            slot = 19;
                            encoded = "";
                            nextState = 18;
                            continue decode;
                        case 18:
                            target[slot] = decoded;
                            target = values;
                            slot = 20;
                            encoded = "";
                            nextState = 19;
                            continue decode;
                        case 19:
                            target[slot] = decoded;
                            target = values;
                            slot = 21;
                            encoded = "";
                            nextState = 20;
                            continue decode;
                        case 20:
                            target[slot] = decoded;
                            target = values;
                            slot = 22;
                            encoded = "";
                            nextState = 21;
                            continue decode;
                        case 21:
                            target[slot] = decoded;
                            target = values;
                            slot = 23;
                            encoded = "";
                            nextState = 22;
                            continue decode;
                        case 22:
                            target[slot] = decoded;
                            target = values;
                            slot = 24;
                            encoded = "";
                            nextState = 23;
                            continue decode;
                        case 23:
                            target[slot] = decoded;
                            target = values;
                            slot = 25;
                            encoded = "";
                            nextState = 24;
                            continue decode;
                        case 24:
                            target[slot] = decoded;
                            target = values;
                            slot = 26;
                            encoded = "";
                            nextState = 25;
                            continue decode;
                        case 25:
                            target[slot] = decoded;
                            target = values;
                            slot = 27;
                            encoded = "";
                            nextState = 26;
                            continue decode;
                        case 26:
                            target[slot] = decoded;
                            target = values;
                            slot = 28;
                            encoded = "";
                            nextState = 27;
                            continue decode;
                        case 27:
                            target[slot] = decoded;
                            target = values;
                            slot = 29;
                            encoded = "";
                            nextState = 28;
                            continue decode;
                        case 28:
                            target[slot] = decoded;
                            target = values;
                            slot = 30;
                            encoded = "";
                            nextState = 29;
                            continue decode;
                        case 29:
                            target[slot] = decoded;
                            target = values;
                            slot = 31;
                            encoded = "";
                            nextState = 30;
                            continue decode;
                        case 30:
                            target[slot] = decoded;
                            target = values;
                            slot = 32;
                            encoded = "";
                            nextState = 31;
                            continue decode;
                        case 31:
                            target[slot] = decoded;
                            target = values;
                            slot = 33;
                            encoded = "";
                            nextState = 32;
                            continue decode;
                        case 32:
                            target[slot] = decoded;
                            target = values;
                            slot = 34;
                            encoded = "";
                            nextState = 33;
                            continue decode;
                        case 33:
                            target[slot] = decoded;
                            target = values;
                            slot = 35;
                            encoded = "";
                            nextState = 34;
                            continue decode;
                        case 34:
                            target[slot] = decoded;
                            target = values;
                            slot = 36;
                            encoded = "";
                            nextState = 35;
                            continue decode;
                        case 35:
                            target[slot] = decoded;
                            target = values;
                            slot = 37;
                            encoded = "";
                            nextState = 36;
                            continue decode;
                        case 36:
                            target[slot] = decoded;
                            target = values;
                            slot = 38;
                            encoded = "";
                            nextState = 37;
                            continue decode;
                        case 37:
                            target[slot] = decoded;
                            target = values;
                            slot = 39;
                            encoded = "";
                            nextState = 38;
                            continue decode;
                        case 38:
                            target[slot] = decoded;
                            target = values;
                            slot = 40;
                            encoded = "";
                            nextState = 39;
                            continue decode;
                        case 39:
                            target[slot] = decoded;
                            target = values;
                            slot = 41;
                            encoded = "";
                            nextState = 40;
                            continue decode;
                        case 40:
                            target[slot] = decoded;
                            target = values;
                            slot = 42;
                            encoded = "";
                            nextState = 41;
                            continue decode;
                        case 41:
                            target[slot] = decoded;
                            target = values;
                            slot = 43;
                            encoded = "";
                            nextState = 42;
                            continue decode;
                        case 42:
                            target[slot] = decoded;
                            target = values;
                            slot = 44;
                            encoded = "";
                            nextState = 43;
                            continue decode;
                        // The last state writes slot 44, publishes the finished array to the
                        // strings field and leaves the labelled loop, ending class initialization.
                        case 43:
                            target[slot] = decoded;
                            strings = values;
                            break decode;
                        // Reached only with the starting value -1; it writes slot 0 and moves on
                        // to state 0 with slot 1.
                        default:
                            target[slot] = decoded;
                            target = values;
                            slot = 1;
                            encoded = "";
                            nextState = 0;
                            continue decode;
                    }
                }
                phase = 0;
            }
        }
    }
    /**
     * Value set as a request parameter on both multipart POSTs, under the parameter names kept in
     * strings[7] and strings[14].
     */
    public static final int CONNECTION_TIMEOUT =5000;
    /**
     * Turns an error object inside a JSON reply into an HttpException, or returns null when the
     * reply has no such key, when the error code is missing or 0, or when any step throws, so
     * callers can test the result against null instead of catching.
     */
    public static HttpException getHttpException(final JSONObject jsonRespObj) {
        try {
            // The presence check and the later read use two different table entries, strings[22]
            // and strings[23]; reading a key that is absent throws, and the catch below then
            // returns null.
            if (!jsonRespObj.has(FeatureServicesSyncHttpClient.strings[22])) {
                return null;
            }
            JSONObject error =jsonRespObj.getJSONObject(FeatureServicesSyncHttpClient.strings[23]);
            final int code =error.optInt(FeatureServicesSyncHttpClient.strings[19]);
            String message =error.optString(FeatureServicesSyncHttpClient.strings[18]);
            final String details =error.optString(FeatureServicesSyncHttpClient.strings[20]);
            if (message ==null) {
                message =FeatureServicesSyncHttpClient.strings[21];
            }
            // A code of 0 is what optInt gives for a missing or non-numeric field, so such an
            // error object yields no exception even when it has a message.
            if (code ==0) {
                return null;
            }
            return new HttpException(code, message, details, null);
        }
        catch (Exception ex) {
            return null;
        }
    }
    /**
     * Sends a GET with the parameters appended to the URL and the given headers, and returns the
     * body as an in-memory stream; any failure, including a non-200 status, is rethrown wrapped in
     * a RuntimeException, so this method declares no checked exceptions.
     */
    public static InputStream get(String url, final Map<String, String> parameters, final Map<String, String> headers) {
        final boolean shortCircuit =CollaborationManager.shortCircuit;
        DefaultHttpClient client =null;
        try {
            client =getNewHttpClient(url);
            // The query text is built by URL-encoding each key with the charset in strings[3] and
            // each value with the charset in strings[0], then appending both in the map's
            // iteration order.
            String query ="";
            if (parameters !=null) {
                final Iterator<String> iterator =parameters.keySet().iterator();
                while (iterator.hasNext()) {
                    final String key =iterator.next();
                    query =query+URLEncoder.encode(key, FeatureServicesSyncHttpClient.strings[3])+""+URLEncoder.encode(parameters.get(key), FeatureServicesSyncHttpClient.strings[0])+"";
                    if (shortCircuit) {
                        break;
                    }
                }
            }
            // The query is appended to the URL as it stands, so the caller's URL must already end
            // where the parameters are meant to start.
            url =url+""+query;
            final HttpGet httpGet =new HttpGet(url);
            if (headers !=null) {
                final Iterator<String> iterator2 =headers.keySet().iterator();
                while (iterator2.hasNext()) {
                    final String name =iterator2.next();
                    httpGet.setHeader(name, headers.get(name));
                    if (shortCircuit) {
                        break;
                    }
                }
            }
            // One request is sent, with no retry, and the status is read before any of the body is
            // consumed.
            final HttpResponse response =client.execute(httpGet);
            final int statusCode =response.getStatusLine().getStatusCode();
            try {
                // Only exactly 200 counts as success; other 2xx codes and redirects reported to
                // this point also throw, with a message built from strings[2], the code,
                // strings[1] and the final URL.
                if (statusCode !=200) {
                    throw new Exception(FeatureServicesSyncHttpClient.strings[2]+statusCode+FeatureServicesSyncHttpClient.strings[1]+url);
                }
            }
            catch (Exception ex2) {
                throw ex2;
            }
            // The body is read fully into a byte array because the finally block shuts down the
            // connection manager, which would close a live response stream before the caller could
            // read it.
            return new ByteArrayInputStream(StreamUtil.readBytesFromStream(response.getEntity().getContent()));
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        finally {
            // The client is null only when getNewHttpClient itself failed; every other exit,
            // normal or not, shuts its connections down here.
            if (client !=null) {
                client.getConnectionManager().shutdown();
            }
        }
    }
    /**
     * Sends a multipart POST in which each map entry becomes a stream part named by its key, plus
     * one text part per entry in props, and returns the reply body in memory.
     */
    public static InputStream postFilesFromInputStreams(String url, final Map<String, InputStream> streamsToPost, Map<String, String> props, final Map<String, String> headers) throws Exception {
        final boolean shortCircuit =CollaborationManager.shortCircuit;
        DefaultHttpClient client =null;
        try {
            // A null props map is replaced so the default entry below can always be added; a
            // non-null map passed by the caller is changed in place by that put.
            if (props ==null) {
                props =new HashMap<String, String>();
            }
            // The default value from strings[10] is added only when the caller has not set that
            // key, so a caller's own value always wins.
            if (!props.containsKey("")) {
                props.put("", FeatureServicesSyncHttpClient.strings[10]);
            }
            client =getNewHttpClient(url);
            final HttpPost httpPost =new HttpPost(url);
            if (headers !=null) {
                final Iterator<String> iterator =headers.keySet().iterator();
                while (iterator.hasNext()) {
                    final String name =iterator.next();
                    httpPost.setHeader(name, headers.get(name));
                    if (shortCircuit) {
                        break;
                    }
                }
            }
            // The timeout is set on this request's parameters, so it applies to this call only and
            // not to the client.
            httpPost.getParams().setParameter(FeatureServicesSyncHttpClient.strings[7], new Integer(CONNECTION_TIMEOUT));
            final MultipartEntity multipartEntity =new MultipartEntity();
            if (streamsToPost !=null) {
                for (final String partName : streamsToPost.keySet()) {
                    // The map key serves both as the part name and as the file name sent with the
                    // part; streams are read while the request is sent, not closed here.
                    multipartEntity.addPart(partName, new InputStreamBody(streamsToPost.get(partName), partName));
                    if (shortCircuit) {
                        break;
                    }
                }
            }
            if (props !=null) {
                final Iterator<String> propIterator =props.keySet().iterator();
                while (propIterator.hasNext()) {
                    final String propName =propIterator.next();
                    // Text parts are always encoded as UTF-8, whatever charset the server expects.
                    multipartEntity.addPart(propName, new StringBody(props.get(propName), StandardCharsets.UTF_8));
                    if (shortCircuit) {
                        break;
                    }
                }
            }
            httpPost.setEntity(multipartEntity);
            final HttpResponse response = client.execute(httpPost);
            final int statusCode = response.getStatusLine().getStatusCode();
            // The catch clause handles only IOException, which the plain Exception thrown here is
            // not, so a non-200 status leaves the method unwrapped through its throws clause.
            try {
                if (statusCode != 200) {
                    throw new Exception(FeatureServicesSyncHttpClient.strings[8] + statusCode + FeatureServicesSyncHttpClient.strings[9] + url);
                }
            } catch (IOException ex2) {
                throw ex2;
            }
            // Copying the body into memory keeps it readable after the finally block has shut the
            // client down.
            return new ByteArrayInputStream(StreamUtil.readBytesFromStream(response.getEntity().getContent()));
        }
        catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
    }
    /**
     * Same as postFilesFromInputStreams except that each map value is a file path sent as a file
     * part, and the default value for props comes from strings[11].
     */
    public static InputStream postFiles(String url, final Map<String, String> filesToPost, Map<String, String> props, final Map<String, String> headers) throws Exception {
        final boolean shortCircuit = CollaborationManager.shortCircuit;
        DefaultHttpClient client = null;
        try {
            if (props == null) {
                props = new HashMap<String, String>();
            }
            if (!props.containsKey("")) {
                props.put("", FeatureServicesSyncHttpClient.strings[11]);
            }
            client = getNewHttpClient(url);
            final HttpPost httpPost = new HttpPost(url);
            if (headers != null) {
                final Iterator<String> iterator = headers.keySet().iterator();
                while (iterator.hasNext()) {
                    final String key = iterator.next();
                    httpPost.setHeader(key, headers.get(key));
                    if (shortCircuit) {
                        break;
                    }
                }
            }
            // The timeout goes under the parameter name in strings[14], which may differ from the
            // one used by postFilesFromInputStreams.
            httpPost.getParams().setParameter(FeatureServicesSyncHttpClient.strings[14], new Integer(CONNECTION_TIMEOUT));
            final MultipartEntity multipartEntity = new MultipartEntity();
            if (filesToPost != null) {
                for (final String partName : filesToPost.keySet()) {
                    // The path is not checked here; a missing file shows up only when the entity
                    // is written during execute.
                    multipartEntity.addPart(partName, new FileBody(new File(filesToPost.get(partName))));
                    if (shortCircuit) {
                        break;
                    }
                }
            }
            if (props != null) {
                final Iterator<String> propIterator = props.keySet().iterator();
                while (propIterator.hasNext()) {
                    final String propName = propIterator.next();
                    multipartEntity.addPart(propName, new StringBody(props.get(propName), StandardCharsets.UTF_8));
                    if (shortCircuit) {
                        break;
                    }
                }
            }
            httpPost.setEntity(multipartEntity);
            final HttpResponse response = client.execute(httpPost);
            final int statusCode = response.getStatusLine().getStatusCode();
            // As in postFilesFromInputStreams, the status exception is not an IOException, so it
            // skips both catch blocks and reaches the caller unwrapped.
            try {
                if (statusCode != 200) {
                    throw new Exception(FeatureServicesSyncHttpClient.strings[13] + statusCode + FeatureServicesSyncHttpClient.strings[12] + url);
                }
            } catch (IOException ex) {
                throw ex;
            }
            return new ByteArrayInputStream(StreamUtil.readBytesFromStream(response.getEntity().getContent()));
        }
        catch (IOException ex2) {
            throw new RuntimeException(ex2);
        }
        finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
    }
    /**
     * Sends a form-encoded POST, or a POST with no body when parameters is null, and returns the
     * reply body in memory; every failure is wrapped in a RuntimeException.
     */
    public static InputStream post(String url, Map<String, String> parameters, final Map<String, String> headers) {
        final boolean shortCircuit = CollaborationManager.shortCircuit;
        DefaultHttpClient client = null;
        try {
            client = getNewHttpClient(url);
            final HttpPost httpPost = new HttpPost(url);
            if (headers != null) {
                final Iterator<String> iterator = headers.keySet().iterator();
                while (iterator.hasNext()) {
                    final String headerName = iterator.next();
                    httpPost.setHeader(headerName, headers.get(headerName));
                    if (shortCircuit) {
                        break;
                    }
                }
            }
            // Parameters are sent in the map's iteration order, as name and value pairs.
            final List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
            if (parameters != null) {
                final Iterator<String> paramIterator = parameters.keySet().iterator();
                while (paramIterator.hasNext()) {
                    final String paramName = paramIterator.next();
                    list.add(new BasicNameValuePair(paramName, parameters.get(paramName)));
                    if (shortCircuit) {
                        break;
                    }
                }
                // The entity is set only for a non-null map; an empty map still sends an empty
                // encoded form, using the charset in strings[15].
                httpPost.setEntity(new UrlEncodedFormEntity(list, FeatureServicesSyncHttpClient.strings[15]));
            }
            final HttpResponse response = client.execute(httpPost);
            final int statusCode = response.getStatusLine().getStatusCode();
            // A status other than 200 throws with strings[17], the code, strings[16] and the URL;
            // the outer catch then wraps it like any other failure.
            try {
                if (statusCode != 200) {
                    throw new Exception(FeatureServicesSyncHttpClient.strings[17] + statusCode + FeatureServicesSyncHttpClient.strings[16] + url);
                }
            }
            catch (Exception ex) {
                throw ex;
            }
            return new ByteArrayInputStream(StreamUtil.readBytesFromStream(response.getEntity().getContent()));
        }
        catch (Exception ex2) {
            throw new RuntimeException(ex2);
        }
        finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
    }
    /**
     * Reports whether a URL can be reached: false for null, for a URL that does not parse, or for
     * any exception while connecting; any HTTP status that comes back counts as reachable.
     */
    public static boolean isURLAlive(final String urlStr) {
        if (urlStr == null) {
            return false;
        }
        HttpGet httpGet = null;
        DefaultHttpClient client = null;
        try {
            final URL url = new URL(urlStr);
            // A URL whose lower-cased protocol equals strings[44] is tested with a plain
            // URLConnection connect, without HttpClient.
            if (url.getProtocol().toLowerCase().equals(FeatureServicesSyncHttpClient.strings[44])) {
                url.openConnection().connect();
                return true;
            }
            httpGet = new HttpGet(urlStr);
            client = getNewHttpClient(urlStr);
            // The entity is fetched but never read; the status is not checked, so a 404 or 500
            // reply still returns true.
            client.execute(httpGet).getEntity();
            return true;
        } catch (Exception ex) {
            // Aborting releases the request's connection at once instead of waiting for the
            // shutdown in finally.
            if (httpGet != null) {
                httpGet.abort();
            }
            return false;
        }
        finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
    }
    /**
     * Throws an Exception describing the URL when the JSON reply shows a failure and returns
     * normally otherwise, running up to three checks in order, each on a different key.
     */
    public static void assertResponseSuccess(final JSONObject jsonRespObj, final String url) throws Exception {
        final boolean shortCircuit = CollaborationManager.shortCircuit;
        // First check: the key in strings[40] is present and the value under strings[42] matches
        // strings[41] ignoring case; reading strings[42] throws when that key is absent.
        if (jsonRespObj.has(FeatureServicesSyncHttpClient.strings[40])) {
            if (jsonRespObj.getString(FeatureServicesSyncHttpClient.strings[42]).equalsIgnoreCase(FeatureServicesSyncHttpClient.strings[41])) {
                StringBuilder builder =new StringBuilder();
                builder.append(FeatureServicesSyncHttpClient.strings[34]);
                // When the array under strings[28] exists, the default text from strings[34] is
                // dropped and the array's entries are joined with no separator; for entries a and
                // b the detail becomes "ab".
                final JSONArray array =jsonRespObj.optJSONArray(FeatureServicesSyncHttpClient.strings[28]);
                if (array !=null) {
                    builder =new StringBuilder();
                    int i =0;
                    // The do-while runs its body at least once, and the length check inside it
                    // keeps an empty array from being indexed; with shortCircuit set, only the
                    // first entry is added.
                    do {
                        if (i>= array.length()) {
                            break;
                        }
                        builder.append(array.get(i));
                        ++i;
                    } while (!shortCircuit);
                }
                throw new Exception(FeatureServicesSyncHttpClient.strings[39] + url + FeatureServicesSyncHttpClient.strings[24] + builder.toString());
            }
            // When the first key is present but does not signal failure, the method returns at
            // once and the later checks are skipped, unless shortCircuit is set.
            if (!shortCircuit) {
                return;
            }
        }
        // Second check: the key in strings[25] marks an error object, whose object is then read
        // under strings[29]; its presence always ends in an exception.
        if (jsonRespObj.has(FeatureServicesSyncHttpClient.strings[25])) {
            final JSONObject innerObject =jsonRespObj.getJSONObject(FeatureServicesSyncHttpClient.strings[29]);
            // The two fields are joined with one space; optString gives text for missing fields
            // rather than null, so the null branch below is not taken for them.
            String message =innerObject.optString(FeatureServicesSyncHttpClient.strings[33])+" "+innerObject.optString(FeatureServicesSyncHttpClient.strings[37]);
            if (message ==null) {
                message =FeatureServicesSyncHttpClient.strings[35];
            }
            throw new Exception(FeatureServicesSyncHttpClient.strings[31] + url + FeatureServicesSyncHttpClient.strings[38] + message);
        }
        // Third check: the reply passes when strings[32] is absent or the boolean under
        // strings[30] is true; getBoolean throws when that key is missing or not a boolean.
        if (!jsonRespObj.has(FeatureServicesSyncHttpClient.strings[32]) || jsonRespObj.getBoolean(FeatureServicesSyncHttpClient.strings[30])) {
            return;
        }
        // The failure detail starts as strings[43] and is replaced by the joined entries of the
        // array under strings[36] when that array exists, following the same rules as in the first
        // check.
        StringBuilder builder =new StringBuilder();
        builder.append(FeatureServicesSyncHttpClient.strings[43]);
        final JSONArray array =jsonRespObj.optJSONArray(FeatureServicesSyncHttpClient.strings[36]);
        if (array !=null) {
            builder =new StringBuilder();
            int i =0;
            do {
                if (i>= array.length()) {
                    break;
                }
                builder.append(array.get(i));
                ++i;
            } while (!shortCircuit);
        }
        throw new Exception(FeatureServicesSyncHttpClient.strings[26] + url + FeatureServicesSyncHttpClient.strings[27] + builder.toString());
    }
    /**
     * Builds a new client per call from the URL's protocol; a malformed URL throws
     * MalformedURLException before any client exists, so request methods never need to shut one
     * down in that case.
     */
    public static DefaultHttpClient getNewHttpClient(final String url) throws MalformedURLException, KeyManagementException, NoSuchAlgorithmException {
        final URL parsedUrl = new URL(url);
        // A protocol equal to strings[6] gets a client with the library's default scheme registry.
        if (parsedUrl.getProtocol().equalsIgnoreCase(FeatureServicesSyncHttpClient.strings[6])) {
            return new DefaultHttpClient();
        }
        // Any other protocol gets an SSL context of the kind named in strings[5].
        final SSLContext sslContext = SSLContext.getInstance(FeatureServicesSyncHttpClient.strings[5]);
        // Null key and trust managers make the SSL context use the JVM's default key and trust
        // managers.
        sslContext.init(null, null, new SecureRandom());
        // The browser-compatible verifier checks the server certificate's host names against the
        // requested host using the library's rules for that mode, including how wildcards match.
        final SSLSocketFactory sslSocketFactory = new SSLSocketFactory(sslContext, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        int port;
        // getPort returns -1 when the URL names no port, so the protocol's default port is used
        // instead; for example a URL with no explicit port over the standard secure protocol
        // resolves to 443.
        if (parsedUrl.getPort() != -1) {
            port = parsedUrl.getPort();
        }
        else {
            port = parsedUrl.getDefaultPort();
        }
        // The scheme is registered under the name in strings[4] with the resolved port, and it is
        // the only scheme in the new registry.
        final Scheme scheme = new Scheme(FeatureServicesSyncHttpClient.strings[4], port, sslSocketFactory);
        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(scheme);
        // The thread-safe pool lets one client serve parallel requests; every caller here still
        // shuts it down after a single request.
        return new DefaultHttpClient(new ThreadSafeClientConnManager(schemeRegistry));
    }
}
