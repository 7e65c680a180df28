package com.esri.gw.tools.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.gw.WebAppServer;

import java.util.Map;

import org.junit.jupiter.api.Test;

class BridgeServletTest
{
    @Test
    void withoutItsCryptographerTheBridgeRefusesEveryRequest() throws Exception
    {
        // the bridge makes its cryptographer only as a filter, from an init-param whose name is hidden (empty); as the
        // servlet of web.xml it has none. Its parameters all have the same hidden (empty) name: a value is taken for
        // the sealed cookie data, whose decryption fails (400); without it, nothing names a target (400).
        try(WebAppServer app = WebAppServer.start(Map.of()))
        {
            assertEquals(400, app.get("/bridge?=http://127.0.0.1:1/x").status);
            assertEquals(400, app.get("/bridge").status);
        }
    }
}
