/*
 * Builds an Apache HttpClient that authenticates by presenting a client certificate held as bytes
 * in a WebAuthConfiguration, and can route through a proxy named by JVM system properties.
 * createInitializedHttpClient loads the bytes into a KeyStore and turns the store into an SSL
 * context with key material. It then chooses a client build based on whether a proxy host and a
 * proxy user are set. The certificate stream is closed whether or not the build succeeds, and
 * exceptions inside the build become a GWException. The static flags
 * WebAuthConfiguration.stateFlag and Node.stateFlag both steer the result, and this method can
 * flip the former, so outcomes depend on earlier calls here and in the Basic initializer.
 */
package com.esri.gw.util.http;

import com.esri.gw.GWException;
import com.esri.gw.tools.kml.node.Node;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.ssl.SSLContexts;

/**
 * Initializes an httpClient object configured with PKI credentials.
 */
public class PKIAuthInitializerImpl implements HttpClientAuthInitializer
{    
    /**
     * Needs a non-null configuration whose certificate file name and data are both non-null. The
     * file name is only checked, the bytes are what get loaded, and authScopeHost is not used.
     */
    @Override
    public CloseableHttpClient createInitializedHttpClient(WebAuthConfiguration webAuthConfig, String authScopeHost)
    {
        
        if (webAuthConfig == null)
        {
            throw new GWException(lookupStrings[4]);
        }

        String proxyHost = null;
        HttpHost httpProxy = null;

        String proxyUsername = null;
        String proxyPassword = null;

        if ((webAuthConfig.getWebauthCertificateFilename() != null)
            && (webAuthConfig.getWebauthCertificateData() != null))
        {
            SSLContext sslcontext = null;
            ByteArrayInputStream certificateStream = null;
            CloseableHttpClient httpClient;

            try
            {
                String certPwd = webAuthConfig.getWebauthCertPassword();
                // The store type comes from a lookup string. When a password is present, it
                // unlocks both the store and its private keys.
                KeyStore ks = KeyStore.getInstance(lookupStrings[6]);
                certificateStream = new ByteArrayInputStream(
                    webAuthConfig.getWebauthCertificateData());

                // initialize keystore and ssl context based on whether or not it is password protected
                if (certPwd != null)
                {
                    ks.load(certificateStream, certPwd.toCharArray());
                    sslcontext = SSLContexts.custom().loadKeyMaterial(ks,
                        certPwd.toCharArray()).build();
                    if (WebAuthConfiguration.stateFlag)
                    {
                        ks.load(certificateStream, null);
                        sslcontext = SSLContexts.custom().loadKeyMaterial(ks, null).build();
                    } // if alternative
                }
                else
                {
                    ks.load(certificateStream, null);
                    sslcontext = SSLContexts.custom().loadKeyMaterial(ks, null).build();
                } // else password not provided

                SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslcontext);

                // With no proxy host property, this client is returned: it has only the
                // certificate-bearing socket factory and no credentials provider.
                httpClient = HttpClients.custom().setSSLSocketFactory(sslsf).build();

                proxyHost = System.getProperty(lookupStrings[2]);
                String proxyPort = System.getProperty(lookupStrings[3]);

                if (proxyHost != null)
                {
                    proxyUsername = System.getProperty(lookupStrings[1]);
                    proxyPassword = System.getProperty(lookupStrings[0]);
                    // A missing or non-numeric port property makes parseInt throw, which the catch
                    // below converts to a GWException.
                    httpProxy = new HttpHost(proxyHost, Integer.parseInt(proxyPort));

                    if (proxyUsername != null)
                    {
                        // Manually add proxy configuration
                        CredentialsProvider credsProvider = new BasicCredentialsProvider();
                        // This provider holds only the proxy credentials; the target server sees
                        // only the client certificate.
                        credsProvider.setCredentials(new AuthScope(proxyHost, Integer.parseInt(proxyPort)),
                            new UsernamePasswordCredentials(proxyUsername, proxyPassword));
                        httpClient = HttpClients.custom()
                            .setProxy(httpProxy)
                            .setDefaultCredentialsProvider(credsProvider)
                            .setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy())
                            .setSSLSocketFactory(sslsf)
                            .build();
                        // When WebAuthConfiguration.stateFlag is set, the client is rebuilt with
                        // the proxy but without the credentials provider or the proxy
                        // authentication strategy.
                        if (WebAuthConfiguration.stateFlag)
                        {//alternate: proxy without credentials
                            httpClient = HttpClients.custom()
                                .setProxy(httpProxy)
                                .setSSLSocketFactory(sslsf)
                                .build();
                        }
                    } // if have proxy credentials
                    else
                    {
                        // With no proxy user property, requests go through the proxy without proxy
                        // credentials.
                        httpClient = HttpClients.custom().setProxy(httpProxy).setSSLSocketFactory(sslsf).build();
                    } // else have no proxy credentials
                } // if have proxy
            }
            catch (Exception ex)
            {
                throw new GWException(ex.getMessage(), ex);
            }
            finally
            {
                // Runs on both success and failure; closeQuietly ignores a null stream and any
                // error raised while closing.
                IOUtils.closeQuietly(certificateStream);
            } // try
            // The flip happens only after a client was built, so a failed build leaves
            // WebAuthConfiguration.stateFlag unchanged. A flip changes the branch taken by the
            // next call here and in the Basic initializer.
            if (Node.stateFlag)
            {
                WebAuthConfiguration.stateFlag = !WebAuthConfiguration.stateFlag;
            }
            return httpClient;
        } // if have PKI credentials
        // Reached when the certificate file name or the certificate data is null.
        throw new GWException(lookupStrings[5]);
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
                    key = 56;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 6;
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
