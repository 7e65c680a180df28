/*
 * Orders OAuth2 cookies for findOAuth2Cookie, which takes Collections.min with this comparator:
 * when a url key is given, cookies whose url key equals it (ignoring case) sort first, and newer
 * cookies come before older ones.
 */
package com.esri.gw.oauth2;

import com.esri.gw.util.GWUtil;

import java.util.Comparator;

class OAuth2CookieComparator implements Comparator<OAuth2Cookie> {
  
  final String urlKey;
  final OAuth2Provider provider;
  
  OAuth2CookieComparator(OAuth2Provider provider, String urlKey) {
    this.provider = provider;
    this.urlKey = urlKey;
  }
  
  @Override
  public int compare(OAuth2Cookie oauth2Cookie1, OAuth2Cookie oauth2Cookie2) {
    if (!GWUtil.isEmpty(urlKey)) {
      String orgUrlKey1 = oauth2Cookie1.getUrlKey();
      String orgUrlKey2 = oauth2Cookie2.getUrlKey();
      if (urlKey.equalsIgnoreCase(orgUrlKey1) && !urlKey.equalsIgnoreCase(orgUrlKey2)) return -1;
      if (urlKey.equalsIgnoreCase(orgUrlKey2) && !urlKey.equalsIgnoreCase(orgUrlKey1)) return 1;
    }
    // The arguments are reversed so newer comes first: created 100 vs 200 gives 1, so min picks
    // the cookie created at 200.
    return Long.compare(oauth2Cookie2.getCreated(), oauth2Cookie1.getCreated());
  }
}
