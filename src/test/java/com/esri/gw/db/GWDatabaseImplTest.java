package com.esri.gw.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.esri.gw.Fakes;
import com.esri.gw.GWException;
import com.esri.gw.WebAppServer;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserAccess;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.data.GWUserType;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * GWDatabaseImpl as the start builds it, on the machine's MariaDB. Its statement text is hidden
 * (empty): MariaDB refuses each statement, and each call ends as the code handles that.
 */
class GWDatabaseImplTest
{
    private static WebAppServer app;
    private static GWDatabaseImpl db;

    @BeforeAll
    static void start() throws Exception
    {
        app = WebAppServer.start(Map.of());
        db = app.part(GWDatabaseImpl.class);
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void users()
    {
        final GWUser user = new GWUser();
        user.setUsername("alice").setEmail("alice@example.org").setPassword("Secret1");
        user.setAccess(GWUserAccess.Private);
        user.setRole(GWUserRole.account_user);
        user.setUserType(GWUserType.arcgisonly);
        Fakes.refused(GWException.class, () -> db.createUser(user));
        Fakes.refused(GWException.class, () -> db.getUser("alice"));
        Fakes.refused(GWException.class, () -> db.getUserForIdpUsername("alice", "org1"));
        Fakes.refused(GWException.class, () -> db.updateUser(user));
        Fakes.refused(GWException.class, () -> db.deleteUser("alice"));
        // validateUser logs the failures of its salted, then legacy, lookups and answers false
        assertFalse(db.validateUser("alice", "Secret1"));
        // a cached user with a favorites group is answered from the cache
        user.setFavGroupId("fav1");
        db.getCache().set(GWDatabaseImpl.USR_CACHE_PREFIX + "alice", user);
        assertEquals("alice", db.getUser("Alice", false).getUsername());
    }
}
