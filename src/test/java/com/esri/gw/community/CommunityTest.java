package com.esri.gw.community;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.gw.Fakes;
import com.esri.gw.GWException;
import com.esri.gw.GWRequest;
import com.esri.gw.GWRequestFactory;
import com.esri.gw.HttpException;
import com.esri.gw.WebAppServer;
import com.esri.gw.data.GWGroup;
import com.esri.gw.data.GWGroupAccess;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserAccess;
import com.esri.gw.data.GWUserMfa;
import com.esri.gw.data.GWUserType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * GWCommunity and CommunityRequestHandler as the start joins them, on the machine's MariaDB, with the mail
 * stand-in writing to a folder. The statements are hidden (empty): MariaDB refuses each, and each job ends
 * where the code meets that refusal.
 */
class CommunityTest
{
    private static Path mailFolder;
    private static WebAppServer app;
    private static GWCommunity community;

    @BeforeAll
    static void start() throws Exception
    {
        mailFolder = Files.createTempDirectory("ses");
        app = WebAppServer.start(Map.of("sesMailFolder", mailFolder.toString()));
        community = app.part(GWCommunity.class);
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    private static GWUser alice()
    {
        final GWUser user = new GWUser().setUsername("alice").setEmail("alice@example.org");
        user.setAccess(GWUserAccess.Private);
        user.setUserType(GWUserType.arcgisonly);
        return user;
    }

    @Test
    void users() throws Exception
    {
        // create and delete catch the refusal of their first lookup and answer 400
        assertEquals(400, Fakes.refused(HttpException.class, () -> community.createUser(alice())).getErrorCode());
        assertEquals(400, Fakes.refused(HttpException.class, () -> community.deleteUser("alice")).getErrorCode());
        // get and update hand the refusal of the user's lookup on
        Fakes.refused(GWException.class, () -> community.getUser("alice"));
        Fakes.refused(GWException.class, () -> community.updateUser(alice()));
        // an empty username is no user: the database is not asked
        assertNull(community.getUser(""));
        // a preferred view that is none of the settings' values is refused before the database is asked
        final GWUser viewer = alice().setPreferredView("map");
        final HttpException view = assertThrows(HttpException.class, () -> community.updateUser(viewer));
        assertEquals(400, view.getErrorCode());
        assertNull(view.getCause());
        // a user of no organization gets a random password of the default policy, and its update meets the
        // refusal (a default policy without its type made a policy password of no length: NullPointerException)
        Fakes.refused(GWException.class, () -> community.resetPasswordByEmail(alice(), null, null));
        // the usernames of the address are looked up first: the refusal stops it before any mail is made
        Fakes.refused(GWException.class, () -> community.forgotUsername("alice@example.org"));
        try(var files = Files.list(mailFolder))
        {
            assertEquals(0, files.count());
        }
    }

    @Test
    void groups()
    {
        final GWGroup group = new GWGroup().setGroupId("g1").setTitle("Trees").setOwner("alice").setAccess(GWGroupAccess.Private);
        // create looks up its creator, update the group as it was, join the user, delete the group's invitations:
        // each catches the refusal and answers 400
        for(Executable call : List.<Executable>of(() -> community.createGroup(group, "alice"), () -> community.updateGroup(group),
            () -> community.joinGroup(group, "bob"), () -> community.deleteGroup(group)))
            assertEquals(400, Fakes.refused(HttpException.class, call).getErrorCode());
        // leave: the refused removal is only logged, the members' search data asks again and is refused
        assertEquals(400, Fakes.refused(HttpException.class, () -> community.leaveGroup("bob", group)).getErrorCode());
        // an empty username joins nothing, quietly
        community.joinGroup(group, "");
        // the owner is never removed: handed back as not removed, without asking the database
        assertEquals(List.of("alice"), community.removeUsers(group, new ArrayList<String>(List.of("alice"))));
        // users to add are looked up before the try that wraps errors: the refusal comes through as it is
        Fakes.refused(GWException.class, () -> community.addUsers(group, null, new ArrayList<String>(List.of("bob"))));
    }

    @Test
    void groupMembershipRefreshIsNotReached() throws Exception
    {
        // the request attribute keys are hidden (empty): the factory keeps the GWRequest under the key where
        // GWCommunity looks for the request's accessor, so the handler's first step fails on it
        final HttpServletRequest request = Fakes.request("/api/groups/g1/refreshMembership", Map.of());
        final GWRequest gwRequest = app.part(GWRequestFactory.class).getGWRequest(request, null);
        assertThrows(ClassCastException.class, () -> app.part(CommunityRequestHandler.class).service(request, null, gwRequest));
    }

    @Test
    void multifactorAuthentication()
    {
        // enable: a new key is encrypted before it is saved, and the cipher's name is hidden: it stops there
        final GWUserMfa mfa = community.generateMultiFactorAuthKey();
        final GWException enable = assertThrows(GWException.class, () -> community.enableMultiFactorAuth("alice", mfa));
        assertInstanceOf(SecurityException.class, enable.getCause());
        // disable looks the user up first, and meets the refusal
        Fakes.refused(GWException.class, () -> community.disableMultiFactorAuth("alice", true));
        // a user's request to disable it: the refused check of the security answer counts as a wrong answer
        final HttpException request = assertThrows(HttpException.class, () -> community.disableMfaRequest(alice(), "blue"));
        assertEquals(400, request.getErrorCode());
    }
}
