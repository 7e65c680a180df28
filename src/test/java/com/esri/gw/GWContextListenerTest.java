package com.esri.gw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import org.junit.jupiter.api.Test;

class GWContextListenerTest
{
    @Test
    void startPublishesEnvironmentFromSettingsAndLicenceRefuses() throws Exception
    {
        try(WebAppServer app = WebAppServer.start(Map.of("hostname", "gw.test", "localHTTPPort", "9090")))
        {
            final GWEnvironment environment = app.part(GWEnvironment.class);
            assertEquals("gw.test", environment.getHostname());
            assertEquals(9090, environment.getLocalHTTPPort());
            assertFalse(app.part(GWLicenseManager.class).isLicenseValid());
        }
    }
}
