package com.esri.gw.util.http;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Makes an HTTP client that signs in with the credentials of a web authentication configuration.
 */
public interface HttpClientAuthInitializer
{
    /**
     * @param webAuthConfig the credentials
     * @param authScopeHost the host the credentials are for
     */
    CloseableHttpClient createInitializedHttpClient(WebAuthConfiguration webAuthConfig, String authScopeHost);
}
