/*
 * Fetches the bytes behind a URL over HTTP(S) or FTP, but only after the URL passes an
 * allowed-host check. urlToByteArray screens the URL and dispatches on its lower-cased prefix.
 * fetchHttp can rewrite portal URLs to a local host and port, follows at most one redirect whose
 * target is checked again, and reads the body with an optional byte cap. fetchFtp logs on with
 * credentials from the URL's user info or from defaults in the string table. The portal flag and
 * environment are per-instance state read by the HTTP path, and the static initializer fills the
 * string table and host set before any instance exists.
 */
package com.esri.gw.tools.kml;

import com.esri.gw.GWEnvironment;
import com.esri.gw.security.GWTrustManager;
import com.esri.gw.util.BytesExceededException;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.ReadWriteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class Downloader {

	
	static {
		        // Fills a 15-entry table: each pass decodes a buffer and stores it in slot
		        // modePrev+1, and the loop ends once slot 14 is written and mode becomes 14, so it
		        // runs exactly 15 passes.
		        String[] table = new String[15];
		        int mode = -1;
		        StringBuffer sb = new StringBuffer();
		        do {
		            // A modePrev of -1 means no slot has been written yet, so the first pass
		            // stores into table[0].
		            int modePrev = mode;
		            String current = sb.toString();
		            sb = new StringBuffer();
		            char[] chars = current.toCharArray();
		            // each entry is XOR-decoded with a repeating five-value key
		            for(int pos = 0, len = chars.length; pos < len; pos++) {
		                int key;
		                switch (pos % 5) {
		                    case 0:
		                        key = 68;
		                        break;
		                    case 1:
		                        key = 8;
		                        break;
		                    case 2:
		                        key = 83;
		                        break;
		                    case 3:
		                        key = 31;
		                        break;
		                    default:
		                        key = 60;
		                        break;
		                }
		                // The key depends on pos % 5; for example, pos 7 gives 7 % 5 = 2, so that
		                // char is XORed with 83.
		                chars[pos] = (char) (chars[pos] ^ key);
		            }
		            // Interning makes equal decoded strings share one instance.
		            String buffer = new String(chars).intern();
		            switch (modePrev) {
		                case -1:
		                    table[0] = buffer;
		                    mode = 0;
		                    sb = new StringBuffer();
		                    break;
		                case 0:
		                    table[1] = buffer;
		                    mode = 1;
		                    sb = new StringBuffer();
		                    break;
		                case 1:
		                    table[2] = buffer;
		                    mode = 2;
		                    sb = new StringBuffer();
		                    break;
		                case 2:
		                    table[3] = buffer;
		                    mode = 3;
		                    sb = new StringBuffer();
		                    break;
		                case 3:
		                    table[4] = buffer;
		                    mode = 4;
		                    sb = new StringBuffer();
		                    break;
		                case 4:
		                    table[5] = buffer;
		                    mode = 5;
		                    sb = new StringBuffer();
		                    break;
		                case 5:
		                    table[6] = buffer;
		                    mode = 6;
		                    sb = new StringBuffer();
		                    break;
		                case 6:
		                    table[7] = buffer;
		                    mode = 7;
		                    sb = new StringBuffer();
		                    break;
		                case 7:
		                    table[8] = buffer;
		                    mode = 8;
		                    sb = new StringBuffer();
		                    break;
		                case 8:
		                    table[9] = buffer;
		                    mode = 9;
		                    sb = new StringBuffer();
		                    break;
		                case 9:
		                    table[10] = buffer;
		                    mode = 10;
		                    sb = new StringBuffer();
		                    break;
		                case 10:
		                    table[11] = buffer;
		                    mode = 11;
		                    sb = new StringBuffer();
		                    break;
		                case 11:
		                    table[12] = buffer;
		                    mode = 12;
		                    sb = new StringBuffer();
		                    break;
		                case 12:
		                    table[13] = buffer;
		                    mode = 13;
		                    sb = new StringBuffer();
		                    break;
		                case 13:
		                    table[14] = buffer;
		                    mode = 14;
		                    break;
		            }
		        } while(mode != 14);
		        // Assigning these final statics before their declarations is legal, and strings is
		        // read below through its class name because a simple-name read before the
		        // declaration would not compile.
		        strings = table;
		        // The allowed hosts are the last three table entries, and any duplicates among
		        // them collapse in the HashSet.
		        allowedHosts = new HashSet<>(Arrays.asList(  Downloader.strings[14], Downloader.strings[13], Downloader.strings[12] ));
		    }

	private static final Set<String> allowedHosts;

	private static final String[] strings;

	/**
	 * When set, this flag turns on portal URL rewriting and the custom SSL setup, and it is also
	 * passed to the host check.
	 */
	private boolean portal = false;

	
	private GWEnvironment environment = null;

	/**
	 * Returns null for a null URL, a disallowed URL, or a URL matching neither prefix. A maxBytes
	 * of zero or less means no size cap. Prefixes are compared against the lower-cased URL, so the
	 * case of the scheme does not matter.
	 */
	public byte[] urlToByteArray(String url, long timeOut, int maxBytes ) throws BytesExceededException {

		// only URLs accepted by the allowed-host check are fetched
		if ( url == null || !GWUtil.isUrlAllowed(url,allowedHosts, portal))
			return null;
		else
			if ( url.toLowerCase().startsWith(strings[10]) )
				return fetchHttp( url, timeOut, maxBytes );
			else
				if ( url.toLowerCase().startsWith(strings[11]) )
					return fetchFtp( url, timeOut, maxBytes );
		return null;
	}
	private byte[] fetchHttp( String url, long timeOut, int maxBytes ) throws BytesExceededException {

		byte[] bytes = null;
		HttpURLConnection connection = null;
		InputStream connectionInputStream = null;
		try {
			try {
				
				// Rewriting happens before unescaping, so the host compared in resolvePortalUrl is
				// the still-escaped one.
				if (isPortal()) {
					url = resolvePortalUrl(url);
				}

				// Turns HTML entities such as &amp; back into plain characters before the URL is
				// parsed.
				url = StringEscapeUtils.unescapeHtml4(url);

				connection = (HttpURLConnection) new URL( url ).openConnection();
				
				configureSsl(connection);

				// Automatic redirects are off so that each hop can be checked against the allowed
				// hosts before it is contacted.
				connection.setInstanceFollowRedirects( false );
				connection.setConnectTimeout( (int) timeOut );
				connection.setReadTimeout( (int) timeOut );
				connection.addRequestProperty( strings[5], strings[3]);
				// getResponseCode sends the request and blocks until the status line arrives or
				// the timeout expires.
				int status = connection.getResponseCode();


				// Follow a single 301/302 redirect manually
				if (status == HttpURLConnection.HTTP_MOVED_TEMP ||
						status == HttpURLConnection.HTTP_MOVED_PERM) {
					String location = connection.getHeaderField( strings[4]);
					if ( location == null || !GWUtil.isUrlAllowed(location, allowedHosts, portal) )
						return null;
					URL nextURL = new URL(location);
					connection.disconnect();
					// The new connection repeats the SSL, timeout and header setup because
					// settings do not carry over from the first one.
					connection = (HttpURLConnection) nextURL.openConnection();
					
					configureSsl(connection);
					
					connection.setInstanceFollowRedirects( false );
					connection.setConnectTimeout( (int) timeOut );
					connection.setReadTimeout( (int) timeOut );
					connection.addRequestProperty( strings[6], strings[2]);
				}

				// For error statuses, HttpURLConnection.getInputStream throws IOException, which
				// the outer catch turns into a null result.
				connectionInputStream = connection.getInputStream();
				if ( maxBytes > 0 )
					bytes = ReadWriteUtil.readMaxBytesFromStream(connectionInputStream, maxBytes);
				else
					bytes = ReadWriteUtil.readFromStream(connectionInputStream);

			} finally {
				// Runs on every exit, including the early null return on a rejected redirect, and
				// closes the stream before disconnecting.
				if ( connectionInputStream != null )
					connectionInputStream.close();
				if ( connection != null )
				{
					connection.getResponseCode();	// Must read the response code before disconnecting as per javadoc of method 
					connection.disconnect();
				}
			}
		} catch ( IOException e ) {
			// Any I/O failure during connect, read or cleanup makes the method return null instead
			// of throwing.
			bytes = null;
		}
		return bytes;
	}
	
	/**
	 * Does nothing unless portal mode is on and the connection is HTTPS. It uses the environment's
	 * trust manager context when one exists, otherwise the JVM default context.
	 */
	private void configureSsl(HttpURLConnection connection) {
		
		if (!isPortal()) {
			return;
		}
		
		if (connection instanceof HttpsURLConnection) {
			HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
			
			GWTrustManager gwTrustManager = environment.getTrustManager();
			
			SSLContext sslContext = null;
			if (gwTrustManager != null) {
				sslContext = gwTrustManager.getSSLContext();
			} else {
				try {
					// A failure to obtain the default context is swallowed here.
					sslContext = SSLContext.getDefault();
				} catch (Exception e) {
				}
			}

			httpsConnection.setSSLSocketFactory( sslContext.getSocketFactory() );
		}
	}

	/**
	 * The defaults strings[0] and strings[1] are used as the logon unless the URL carries user
	 * info. I/O failures are printed and give a null result.
	 */
	private byte[] fetchFtp( String url, long timeOut, int maxBytes ) throws BytesExceededException {

		byte[] bytes = null;
		String ftpServer;
		String userCredentials;
		String user = strings[0];
		String pwd = strings[1];
		String path;
		InputStream ftpInputStream = null;
		FTPClient ftpClient = null;
		int replyCode;
		try {

			// new URL just to get host and filepath 
			URL u = new URL( url );
			ftpServer = u.getHost();
			userCredentials = u.getUserInfo();
			if ( userCredentials != null ) {
				String cred[] = userCredentials.split("");
				if ( cred.length > 0 )
				{
					user = cred[0];
					if ( cred.length > 1 )
						pwd = cred[1];
				}
			}
			// getFile includes any query string, and the whole value is sent as the remote path.
			path = u.getFile();

			// connect, logon
			ftpClient = new FTPClient();
			ftpClient.setDataTimeout((int)timeOut);

			try {
				ftpClient.connect(ftpServer);
				replyCode = ftpClient.getReplyCode();
				// If the server's greeting is not a positive completion, the method disconnects
				// and bytes stays null.
				if (!FTPReply.isPositiveCompletion(replyCode)) {
					ftpClient.disconnect();
				}
				else {
					// A refused login leaves bytes null, and the connection is closed in the
					// finally block.
					if (ftpClient.login(user, pwd)) {
						
						// ASCII transfer type lets the server convert line endings, so the content
						// is treated as text.
						ftpClient.setFileType(FTP.ASCII_FILE_TYPE);
						ftpClient.enterLocalPassiveMode();
						ftpInputStream = ftpClient.retrieveFileStream( path );
						 
						// retrieveFileStream returns null when the server refuses the transfer,
						// which leaves bytes null.
						if ( ftpInputStream != null ) {
						    if ( maxBytes > 0 )
						        bytes = ReadWriteUtil.readMaxBytesFromStream(ftpInputStream, maxBytes);
						    else
						        bytes = ReadWriteUtil.readFromStream(ftpInputStream);
						    
						}
					}	
				}
			} finally {
				if ( ftpInputStream != null )
					ftpInputStream.close();
				// Errors from disconnect are ignored so that they cannot replace the result
				// already read.
				if ( ftpClient.isConnected() )
				{
					try {
						ftpClient.disconnect();
					} catch (IOException e) {
						// ignore exceptions from disconnect
					}
				}
			}
			
		} catch ( IOException e ) {
			e.printStackTrace();
		}
		return bytes;
	}
	public boolean isPortal() {
		return this.portal;
	}
	public void setPortal(boolean portal) {
		this.portal = portal;
	}
	public GWEnvironment getEnvironment() {
		return environment;
	}
	public void setEnvironment(GWEnvironment environment) {
		this.environment = environment;
	}
	
	/**
	 * Only URLs whose host equals the environment's hostname are rewritten. For example, with path
	 * /ctx/rest/x and query f=json, the result is the protocol, strings[7], the local hostname,
	 * the port, strings[8], /rest/x, then f=json.
	 */
	private String resolvePortalUrl(String url) throws IOException {
		
		if (!isPortal() || environment == null) {
			return url;
		}
		
		URL u = new URL(url);
		if (!u.getHost().equalsIgnoreCase(environment.getHostname())) {
			// The URL is not pointing to the local computer (not the Portal) so pass through
			return url;
		}
		
		StringBuilder sb = new StringBuilder(u.getProtocol() + strings[7] + environment.getLocalHostname());
		// The HTTPS or HTTP local port is chosen by comparing the protocol with strings[9],
		// ignoring case.
		if (u.getProtocol().equalsIgnoreCase(strings[9])) {
			sb.append(environment.getLocalHTTPSPort() + "");
		} else {
			sb.append(environment.getLocalHTTPPort() + "");
		}
		
		sb.append(strings[8]);
		String path = u.getPath();
		// For /ctx/rest/x, indexOf('/', 1) is 4, which leaves /rest/x. A path with no second
		// slash, such as /ctx, makes indexOf return -1, and substring then throws
		// StringIndexOutOfBoundsException.
		String pathWithoutContext = path.substring(path.indexOf('/', 1)); // Strip away the first path element (context)
		sb.append(pathWithoutContext);
		// The query is appended only when it is present and non-empty.
		if (u.getQuery() != null && !u.getQuery().isEmpty()) {
			sb.append(u.getQuery() + "");
		}
		
		return sb.toString();
	}
}
