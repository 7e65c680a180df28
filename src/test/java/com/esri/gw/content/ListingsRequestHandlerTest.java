package com.esri.gw.content;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.Fakes;
import com.esri.gw.GWException;
import com.esri.gw.GWRequest;
import com.esri.gw.GWRequestFactory;
import com.esri.gw.WebAppServer;
import com.esri.gw.data.GWAccessor;
import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWItemInfo;
import com.esri.gw.data.GWItemProvision;
import com.esri.gw.data.GWListingResource;
import com.esri.gw.data.GWUser;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Listings: the handler as the start published it, and its content manager. */
class ListingsRequestHandlerTest
{
    private static WebAppServer app;

    @BeforeAll
    static void start() throws Exception
    {
        app = WebAppServer.start(Map.of());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void aListingRequestFindsTheRequestWhereItLooksForItsAccessor()
    {
        final HttpServletRequest request = Fakes.request("/x", Map.of("", "json"));
        final GWRequest gwRequest = app.part(GWRequestFactory.class).getGWRequest(request, null);
        // the factory keeps the GWRequest in the request attribute whose name is hidden (empty); the community
        // looks for the request's accessor under the same name, so the handler stops before any listing is read
        final ClassCastException e = assertThrows(ClassCastException.class,
            () -> app.part(ListingsRequestHandler.class).service(request, Fakes.response(new ByteArrayOutputStream()), gwRequest));
        assertTrue(e.getMessage().contains(GWRequest.class.getName()) && e.getMessage().contains(GWAccessor.class.getName()));
    }

    @Test
    void aPurchaseIsSavedUnpaid()
    {
        // no listing is found here (nothing in the program gives an item info one): the test makes the one it takes
        final GWListingResource listing = new GWListingResource(new GWItem().setId("item1"), new GWItemInfo(), null);
        final GWUser buyer = new GWUser().setUsername("bob").setAccountId("org2");
        final GWItemProvision purchase = new GWItemProvision().setPurchased(true).setTrial(true);
        // no payment is confirmed here: the purchase is marked unpaid before the database refuses to save it (its
        // statement is hidden); a trial takes the same path
        assertThrows(GWException.class, () -> app.part(GWContent.class).provisionPurchase(listing, buyer, purchase));
        assertFalse(purchase.isPurchased() || purchase.isTrial());
    }
}
