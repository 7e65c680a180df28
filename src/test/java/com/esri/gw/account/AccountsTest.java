package com.esri.gw.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.Fakes;
import com.esri.gw.GWException;
import com.esri.gw.GWRequestFactory;
import com.esri.gw.HttpException;
import com.esri.gw.WebAppServer;
import com.esri.gw.content.objectstore.file.FileObjectStore;
import com.esri.gw.data.GWAccount;
import com.esri.gw.data.GWAccountAccess;
import com.esri.gw.data.GWAccountQuota;
import com.esri.gw.data.GWAccountSettings;
import com.esri.gw.data.GWInvitation;
import com.esri.gw.data.GWInvitation.GWInvitationRole;
import com.esri.gw.data.GWInvitation.GWInvitationTargetType;
import com.esri.gw.data.GWPasswordPolicy;
import com.esri.gw.data.GWSecurityPolicy;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.invitations.InvitationManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The accounts manager, its settings files, its request handler and the invitations, as the start joins them on
 * MariaDB, the object store folder and the SES stand-in's mail folder. The statements are hidden (empty): MariaDB
 * refuses each, so most jobs end there, after the rules that come before the database.
 */
class AccountsTest
{
    private static Path mail;
    private static Path store;
    private static WebAppServer app;
    private static GWAccounts accounts;

    @BeforeAll
    static void start() throws Exception
    {
        mail = Files.createTempDirectory("mail");
        store = Files.createTempDirectory("store");
        app = WebAppServer.start(Map.of("sesMailFolder", mail.toString(), "objectStoreDir", store.toString()));
        accounts = app.part(GWAccounts.class);
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    private static GWAccount account(final String id)
    {
        final GWAccount account = new GWAccount();
        account.setId(id);
        return account;
    }

    @Test
    void accountCreateReadUpdateDelete()
    {
        // a new account gets a short unique id; its insert is refused, tried again with a new id and refused again
        final GWAccount account = new GWAccount();
        Fakes.refused(GWException.class, () -> accounts.createAccount(new GWUser().setUsername("alice"), account, new GWAccountQuota()));
        assertEquals(16, account.getId().length());
        Fakes.refused(GWException.class, () -> accounts.getAccount(account.getId()));

        // the URL key's pattern is hidden (empty): only empty text matches it, so any key is refused
        account.setUrlKey("harbour");
        assertEquals(400, assertThrows(HttpException.class, () -> accounts.updateAccount(account)).getErrorCode());
        account.setUrlKey(null);
        account.setCulture("xx-QQ");
        assertEquals(400, assertThrows(HttpException.class, () -> accounts.updateAccount(account)).getErrorCode());
        account.setCulture("pt_br");
        account.setRegion("zz");
        assertEquals(400, assertThrows(HttpException.class, () -> accounts.updateAccount(account)).getErrorCode());
        account.setRegion("br");
        Fakes.refused(GWException.class, () -> accounts.updateAccount(account));
        assertEquals("pt-BR", account.getCulture());
        assertEquals("BR", account.getRegion());

        Fakes.refused(GWException.class, () -> accounts.deleteAccount(account.getId()));
    }

    @Test
    void settingsFileAndItsRequestHandler() throws Exception
    {
        final AccountSettingsHandler settings = app.part(AccountSettingsHandler.class);
        final FileObjectStore objectStore = app.part(FileObjectStore.class);
        // every setting is read from the parameter of the one hidden name, "", and written under the one key ""
        final GWAccountSettings fromRequest = settings.fromRequest(Fakes.request(Map.of("", "7")), false);
        assertEquals(7, fromRequest.getHomePageFeaturedContentCount());
        assertEquals("7", fromRequest.getBingKey());
        assertEquals(Collections.singleton(""), settings.toJSON(fromRequest).keySet());

        // the key of the file is the account id between its hidden prefix and suffix; the file's charset name is
        // hidden too: writing fails on it (only logged), so nothing reaches the object store, and a file already
        // there is not read
        final String key = accounts.getAccountSettingsFileKey("acc1");
        assertEquals("acc1", key);
        settings.updateAccountSettingsFile(key, fromRequest);
        assertFalse(objectStore.exists(key));
        assertNull(accounts.getAccountSettings("acc1"));
        objectStore.put(accounts.getAccountSettingsFileKey("acc2"), new ByteArrayInputStream("{}".getBytes()));
        assertNull(accounts.getAccountSettings("acc2"));

        // an anonymous caller gets only the public view of an account's properties (none of a private account), also
        // when reading the default properties fails (their file is not in the object store)
        assertNull(accounts.getAccountProperties(account("acc3").setAccess(GWAccountAccess.Private), null, null, null, null));

        // the handler's path separator is hidden: the path's tokens are single characters, never its settings segment
        final Map<String, Object> attributes = new HashMap<String, Object>();
        final HttpServletRequest request = (HttpServletRequest)Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                switch(method.getName())
                {
                    case "getMethod": return "POST";
                    case "getContextPath": return "";
                    case "getRequestURI": return "/acc1/settings";
                    case "getParameterNames": return Collections.enumeration(List.of(""));
                    case "getParameter": return "".equals(args[0]) ? "json" : null;
                    case "getAttribute": return attributes.get(args[0]);
                    case "setAttribute": attributes.put((String)args[0], args[1]); return null;
                    default: return null;
                }
            });
        final HttpException invalid = assertThrows(HttpException.class, () -> app.part(AccountsRequestHandler.class)
            .service(request, Fakes.response(new ByteArrayOutputStream()), app.part(GWRequestFactory.class).getGWRequest(request, null)));
        assertEquals(400, invalid.getErrorCode());
    }

    @Test
    void invitationsTheirMailAndAcceptance() throws Exception
    {
        final GWAccount account = account("acc1");
        // administrators are not invited by mail: refused before anything is saved
        assertEquals(400, assertThrows(HttpException.class, () -> accounts.inviteUsersByEmail(account, "alice",
            List.of("bob@example.org"), GWUserRole.account_admin, null, null, null, false, 0)).getErrorCode());
        // an invitation is saved before its mail goes: the insert is refused, so no mail reaches the folder
        Fakes.refused(HttpException.class, () -> accounts.inviteUsersByEmail(account, "alice", List.of("bob@example.org"),
            GWUserRole.account_user, null, null, null, false, 7));
        Fakes.refused(HttpException.class, () -> accounts.inviteUsers(account, "alice", List.of("bob"), GWUserRole.account_user, false, 7));
        try(var mails = Files.list(mail))
        {
            assertEquals(0, mails.count());
        }

        // one that must be approved is only marked accepted by the user (its update refused); any other joins the
        // account, whose read is refused; approving reads the invitation first
        final InvitationManager invitations = app.part(InvitationManager.class);
        final GWInvitation invitation = new GWInvitation().setId("i1").setTargetId("acc1").setTargetType(GWInvitationTargetType.account)
            .setRole(GWInvitationRole.account_user).setMustApprove(true);
        Fakes.refused(GWException.class, () -> invitations.acceptInvitation(new GWUser().setUsername("bob"), invitation));
        assertTrue(invitation.isAccepted());
        assertEquals("bob", invitation.getUsername());
        invitation.setMustApprove(false);
        Fakes.refused(GWException.class, () -> invitations.acceptInvitation(new GWUser().setUsername("bob"), invitation));
        Fakes.refused(GWException.class, () -> invitations.approveInvitation("i1"));
    }

    @Test
    void rolesAndSecurityPolicy()
    {
        final GWAccount account = account("acc1");
        Fakes.refused(GWException.class, () -> accounts.createRole("editors", "they edit", account));
        Fakes.refused(GWException.class, () -> accounts.getRoles(account, 1, 10));
        // a site admin role is never given: nothing is looked up; any other role starts with the user's lookup
        accounts.updateUserRole(account, "bob", GWUserRole.site_admin);
        Fakes.refused(HttpException.class, () -> accounts.updateUserRole(account, "bob", GWUserRole.account_user));

        Fakes.refused(GWException.class, () -> accounts.getSecurityPolicy("acc1"));
        // the update goes first (refused), before the admins are told by mail
        final GWSecurityPolicy policy = new GWSecurityPolicy(new GWPasswordPolicy());
        Fakes.refused(GWException.class, () -> accounts.updateSecurityPolicy(new GWUser().setUsername("alice"), "acc1", policy, policy));
        Fakes.refused(GWException.class, () -> accounts.deleteSecurityPolicy(new GWUser().setUsername("alice"), "acc1"));
    }
}
