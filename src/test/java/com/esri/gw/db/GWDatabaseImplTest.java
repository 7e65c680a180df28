package com.esri.gw.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.GWException;
import com.esri.gw.WebAppServer;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserAccess;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.data.GWUserType;

import java.sql.SQLException;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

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

    /** The call reached MariaDB, which refused the statement; the code threw it on as a GWException. */
    private static void refusedByDatabase(final Executable call)
    {
        Throwable cause = assertThrows(GWException.class, call);
        while(cause != null && !(cause instanceof SQLException))
            cause = cause.getCause();
        assertTrue(cause instanceof SQLException, "no SQL error in the cause chain");
    }

    @Test
    void users()
    {
        final GWUser user = new GWUser();
        user.setUsername("alice").setEmail("alice@example.org").setPassword("Secret1");
        user.setAccess(GWUserAccess.Private);
        user.setRole(GWUserRole.account_user);
        user.setUserType(GWUserType.arcgisonly);
        refusedByDatabase(() -> db.createUser(user));
        refusedByDatabase(() -> db.getUser("alice"));
        refusedByDatabase(() -> db.updateUser(user));
        refusedByDatabase(() -> db.deleteUser("alice"));
        // validateUser logs the failures of its salted, then legacy, lookups and answers false
        assertFalse(db.validateUser("alice", "Secret1"));
        // a cached user with a favorites group is answered from the cache
        user.setFavGroupId("fav1");
        db.getCache().set(GWDatabaseImpl.USR_CACHE_PREFIX + "alice", user);
        assertEquals("alice", db.getUser("Alice", false).getUsername());
    }
}
