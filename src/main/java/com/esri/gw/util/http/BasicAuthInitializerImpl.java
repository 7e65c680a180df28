/*
 * Builds an Apache HttpClient that presents a user name and password from a WebAuthConfiguration
 * to one target host, and can route through a proxy named by JVM system properties.
 * createInitializedHttpClient checks the configuration and builds a TLS socket factory and a
 * credentials provider. It then picks one of several client builds, depending on whether a proxy
 * host and a proxy user are set. Failures inside the build, including a missing or non-numeric
 * proxy port, surface as a GWException. The method reads the static WebAuthConfiguration.stateFlag
 * and may flip Node.stateFlag, so its result depends on earlier calls in classes that share those
 * flags.
 */
package com.esri.gw.util.http;

import com.esri.gw.GWException;
import com.esri.gw.tools.kml.node.Node;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.impl.client.TargetAuthenticationStrategy;

/**
 * Initializes an httpClient object configured with Basic auth credentials.
 */
public class BasicAuthInitializerImpl implements HttpClientAuthInitializer
{

    /**
     * Needs a non-null configuration whose user name and password are both non-null; the domain
     * may be null and is passed into the NTCredentials as it is.
     */
    @Override
    public CloseableHttpClient createInitializedHttpClient(final WebAuthConfiguration webAuthConfig, final String authScopeHost)
    {
        if (webAuthConfig == null)
        {
            throw new GWException(lookupStrings[1]);
        }

        String proxyHost = null;
        HttpHost httpProxy = null;

        String webauthUsername = null;
        String webauthPassword = null;
        String proxyUsername = null;
        String proxyPassword = null;

        if ((webAuthConfig.getWebauthUsername() != null)
            && (webAuthConfig.getWebauthPassword() != null))
        {
            webauthUsername = webAuthConfig.getWebauthUsername();
            webauthPassword = webAuthConfig.getWebauthPassword();
            String webauthDomain = webAuthConfig.getWebauthDomain();

            SSLConnectionSocketFactory sslSocketFactory;
            try
            {
                // Calling init with null key and trust managers makes the context use the default
                // managers of the installed providers; the protocol name comes from a lookup
                // string.
                SSLContext sc = SSLContext.getInstance(lookupStrings[0]);
                sc.init(null, null, new SecureRandom());
                sslSocketFactory = new SSLConnectionSocketFactory(sc);

                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                // Credentials are offered only to authScopeHost, on any port; a null authScopeHost
                // gives a scope that matches any host. The workstation is passed as an empty
                // string.
                credsProvider.setCredentials(new AuthScope(authScopeHost,
                    AuthScope.ANY_PORT), new NTCredentials(webauthUsername,
                        webauthPassword, "", webauthDomain));

                // This client is the result when the proxy host property is not set.
                CloseableHttpClient httpClient = HttpClients.custom()
                    .setSSLSocketFactory(sslSocketFactory)
                    .setDefaultCredentialsProvider(credsProvider).build();

                proxyHost = System.getProperty(lookupStrings[6]);
                String proxyPort = System.getProperty(lookupStrings[2]);

                if (proxyHost != null)
                {
                    // The port property is parsed only when a host is set; if it is absent or not
                    // a number, for example host set and port "abc", parseInt throws and the catch
                    // below wraps the error in a GWException.
                    httpProxy = new HttpHost(proxyHost, Integer.parseInt(proxyPort));
                    proxyUsername = System.getProperty(lookupStrings[3]);
                    proxyPassword = System.getProperty(lookupStrings[4]);
                    if (proxyUsername != null)
                    {
                        // Manually add proxy configuration
                        credsProvider.setCredentials(new AuthScope(proxyHost, Integer.parseInt(proxyPort)),
                            new UsernamePasswordCredentials(proxyUsername,
                                proxyPassword));
                        // Proxy credentials go into the same provider as the target credentials,
                        // so one client answers both target and proxy challenges.
                        httpClient = HttpClients.custom()
                            .setSSLSocketFactory(sslSocketFactory)
                            .setDefaultCredentialsProvider(credsProvider)
                            .setTargetAuthenticationStrategy(new TargetAuthenticationStrategy())
                            .setProxy(httpProxy)
                            .setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy())
                            .build();
                        // With WebAuthConfiguration.stateFlag false, this client with its explicit
                        // proxy authentication strategy is returned. Otherwise Node.stateFlag is
                        // toggled and control falls through to the build below, which drops the
                        // proxy strategy but keeps the proxy credentials in the provider.
                        if (!WebAuthConfiguration.stateFlag)
                        {
                            return httpClient;
                        }
                        Node.stateFlag = !Node.stateFlag;
                    } // if have proxy credentials

                    // Reached when no proxy user property is set, or when the flag branch above
                    // falls through.
                    httpClient = HttpClients.custom()
                            .setSSLSocketFactory(sslSocketFactory)
                            .setDefaultCredentialsProvider(credsProvider)
                            .setTargetAuthenticationStrategy(new TargetAuthenticationStrategy())
                            .setProxy(httpProxy)
                            .build();
                } // if have proxy
                return httpClient;
            }
            catch (Exception ex)
            {
                // The caught exception is kept as the cause, so the underlying SSL or parsing
                // error stays visible.
                throw new GWException(ex.getMessage(), ex);
            } // try
        } // if have webauth credentials
        else
        {
            // Raised when either the user name or the password is null; the certificate fields are
            // never consulted by this initializer.
            throw new GWException(lookupStrings[5]);
        } // else have no webauth credentials
    } // createInitializedHttpClient

    // Strings are stored XOR-encoded and decoded when the class is loaded.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 115;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 2;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    private static final String[] lookupStrings = {decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
} // class
