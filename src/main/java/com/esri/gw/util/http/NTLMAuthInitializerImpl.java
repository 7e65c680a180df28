/*
 * Builds an Apache HttpClient that answers NTLM-style challenges from any host, using credentials
 * taken from a WebAuthConfiguration. createInitializedHttpClient requires a non-null configuration
 * with both a user name and a password. It splits a domain prefix off the user name and registers
 * the resulting credentials for every host and port. TLS uses the system default SSL context, no
 * proxy is configured, and missing input raises a GWException.
 */
package com.esri.gw.util.http;

import com.esri.gw.GWException;

import javax.net.ssl.SSLContext;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;

/**
 * Initializes an httpClient object configured with NTLM credentials.
 */
public class NTLMAuthInitializerImpl implements HttpClientAuthInitializer
{
    @Override
    public CloseableHttpClient createInitializedHttpClient(WebAuthConfiguration webAuthConfig, String authScopeHost) 
    {
        if (webAuthConfig == null)
        {
            throw new GWException(lookupStrings[1]);
        }
          
        String webauthUsername = null;
        String webauthPassword = null;
           
        String webauthDomain = null;

        if (webAuthConfig.getWebauthUsername() != null && webAuthConfig.getWebauthPassword() != null)
        {
            //parse username by splitting it into username and domain with respect to \ character
            int delimiter = webAuthConfig.getWebauthUsername().indexOf('\\');  
            // A backslash at any index above zero splits the name: "DOM\svc" gives domain "DOM"
            // and user "svc". With no backslash, or one at index 0 as in "\svc", the whole string
            // is the user name and the domain stays null; getWebauthDomain is never read here.
            if( delimiter > 0 ){
                webauthDomain = webAuthConfig.getWebauthUsername().substring(0, delimiter);
                webauthUsername = webAuthConfig.getWebauthUsername().substring(delimiter+1);
            }
            else
            {
                webauthUsername = webAuthConfig.getWebauthUsername();
            } 
            
            webauthPassword = webAuthConfig.getWebauthPassword();
            
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            // AuthScope.ANY means authScopeHost is ignored and the credentials are offered to
            // whichever host challenges.
            credsProvider.setCredentials( 
                AuthScope.ANY, 
                new NTCredentials( 
                        webauthUsername, 
                        webauthPassword, 
                        lookupStrings[0],                       // workstation 
                        webauthDomain));                        // domain
            // The system default context supplies the trust and key managers; this method has no
            // try block, so any exception from building the context or the client propagates as
            // is.
            SSLContext sslcontext = SSLContexts.createSystemDefault();
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslcontext);
            CloseableHttpClient httpclient = HttpClients.custom().setSSLSocketFactory(sslsf).setDefaultCredentialsProvider(credsProvider).build();
            
            return httpclient;
        }
        else
        {
            // Raised when the user name or the password is null.
            throw new GWException(lookupStrings[2]);
        }            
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
                    key = 29;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 59;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
   
    private static final String[] lookupStrings = {decode(""), decode(""), decode("")};
} // class
