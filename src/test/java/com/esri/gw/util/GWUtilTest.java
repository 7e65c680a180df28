package com.esri.gw.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.Fakes;
import com.esri.gw.GWApiVersion;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class GWUtilTest
{
    @Test
    void requestParametersAreFoundWhateverTheirCase()
    {
        final HttpServletRequest req = Fakes.request(Map.of("Callback", "cb", "f", "json"));
        assertEquals("cb", GWUtil.getParamIgnoreCase("callback", req));
        assertEquals("json", GWUtil.getParamIgnoreCase("F", req));
        assertNull(GWUtil.getParamIgnoreCase("token", req));
    }

    @Test
    void apiVersionIsWhatTheRequestHoldsElseV0()
    {
        final HttpServletRequest req = Fakes.request(Map.of());
        assertEquals(GWApiVersion.V0, GWUtil.getApiVersion(req));
        req.setAttribute("version", GWApiVersion.V1);
        assertEquals(GWApiVersion.V1, GWUtil.getApiVersion(req));
    }

    @Test
    void textIsEncodedForUrlsAndHtml()
    {
        assertTrue(GWUtil.isEmpty(" \t"));
        assertFalse(GWUtil.isEmpty(" a "));
        assertEquals("a+b%26c%3D%C3%A9", GWUtil.encode("a b&c=é"));
        assertEquals("a b&c=é", GWUtil.decodeUrl(GWUtil.encode("a b&c=é")));
        assertEquals("&lt;b&gt;&amp;&quot;", GWUtil.encodeHtml("<b>&\""));
    }

    @Test
    void normalizeFoldsCompatibleCharactersAndCase()
    {
        assertEquals("fiA1", StringUtil.normalize("\uFB01\uFF21\u2460"));
        assertEquals("fia1", StringUtil.normalize("\uFB01\uFF21\u2460", StringUtil.LOWER));
        assertEquals("FIA1", StringUtil.normalize("\uFB01\uFF21\u2460", StringUtil.UPPER));
        assertNull(StringUtil.normalize(null));
    }
}
