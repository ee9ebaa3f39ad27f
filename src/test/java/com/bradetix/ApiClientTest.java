/*
 * Exercises ApiClient against the in-memory panel that PanelTestCase starts: sessions, sign-up and
 * password reset by mailed code, account data, orders, tickets, invites, quick-login links and
 * profile downloads. Server refusals arrive as ApiException carrying the panel's message and HTTP
 * status, whatever shape the panel's error body takes. Each test signs in its own address.
 */
package com.bradetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bradetix.ApiClient.ApiException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest extends PanelTestCase {
    @Test
    public void sessionOutlivesTheClient() {
        // The session is saved by one client and read by a fresh one, so it has to outlive the
        // client instance.
        new ApiClient(context).saveAuth("abc");
        ApiClient later = new ApiClient(context);
        // The bare token given to saveAuth comes back from getAuth with the Bearer prefix.
        assertEquals("Bearer abc", later.getAuth());
        later.logout();
        assertFalse(new ApiClient(context).isLoggedIn());
    }

    @Test
    public void loginSavesOriginAndSession() throws Exception {
        register("ann@example.com", "secret1", "").login("ann@example.com", "secret1");
        ApiClient later = new ApiClient(context);
        assertTrue(later.getAuth().startsWith("Bearer "));
        assertEquals("ann@example.com", later.getAccountInfo().getString("email"));

        // A wrong password gets the panel's 400 body, and its message field becomes the exception
        // message.
        ApiException wrong = assertThrows(ApiException.class, () -> later.login("ann@example.com", "nope"));
        assertEquals("Incorrect email or password", wrong.getMessage());
        assertEquals(400, wrong.statusCode);
        // Without the document the saved origin serves, and a missing /api/v1 login falls back to /api/v2.
        System.setProperty("bradetix.remoteConfig", panel.origin() + "/missing.json");
        panel.disable("/api/v1/passport/auth/login");
        // Logging out first means the next login has to create a new session rather than keep the
        // old one.
        later.logout();
        later.login("ann@example.com", "secret1");
        assertTrue(later.isLoggedIn());
    }

    @Test
    public void signUpWithCodeAndResetPassword() throws Exception {
        ApiClient client = new ApiClient(context);
        client.sendEmailVerify("bob@example.com");
        // This 422 body has no message field, only errors keyed by field name, so the message must
        // be taken from the email_code entry.
        ApiException wrongCode = assertThrows(ApiException.class,
            () -> client.registerAccount("bob@example.com", "secret1", "wrong", null));
        assertEquals("Incorrect email verification code", wrongCode.getMessage());
        assertEquals(422, wrongCode.statusCode);
        // mailedCode gives the six-digit code the panel stored for this address when
        // sendEmailVerify was called.
        client.registerAccount("bob@example.com", "secret1", panel.mailedCode("bob@example.com"), null);

        // A second sendEmailVerify replaces the stored code, so the reset must use the newer one.
        client.sendEmailVerify("bob@example.com");
        client.resetPassword("bob@example.com", "secret2", panel.mailedCode("bob@example.com"));
        // After the reset the old password is refused.
        assertThrows(ApiException.class, () -> client.login("bob@example.com", "secret1"));
        client.login("bob@example.com", "secret2");
        assertTrue(client.isLoggedIn());
    }

    @Test
    public void accountDataComesFromThePanel() throws Exception {
        ApiClient client = signIn("cat@example.com");

        assertEquals(panel.origin(), client.getGuestConfig().getString("app_url"));
        String token = client.getSubscribe().getString("token");
        // With getVersion disabled on v1, the 5.0.2 answer shows the client reaching the same
        // route on /api/v2.
        panel.disable("/api/v1/client/app/getVersion");
        assertEquals("5.0.2", client.getAppVersion(token).getString("android_version"));
        // A token of one space matches no user. The panel answers 403, and the call throws
        // IOException or a subclass of it.
        assertThrows(IOException.class, () -> client.getAppVersion(" "));
        // Index 1 is the second server in the panel's list, JP 01.
        assertEquals("JP 01", client.getServers().getJSONObject(1).getString("name"));
        assertEquals("Welcome, cat@example.com", client.getNotices().getJSONObject(0).getString("content"));
        assertEquals(0, client.getTrafficLogs().length());
    }

    @Test
    public void ordersStayUnpaid() throws Exception {
        ApiClient client = signIn("dan@example.com");

        // The plan at index 1 has id 2, so its year_price is 2 × 12000 = 24000, and the order's
        // total must equal that.
        JSONObject plan = client.getPlans().getJSONObject(1);
        String tradeNo = client.saveOrder(plan.getInt("id"), "year_price");
        // Method id 1 is the only one the panel's checkout accepts.
        int method = client.getPaymentMethods().getJSONObject(0).getInt("id");
        // The pay link is read from the data field of the object checkoutOrder returns.
        assertEquals(panel.origin() + "/pay/" + tradeNo, client.checkoutOrder(tradeNo, method).getString("data"));
        JSONObject order = client.getOrders().getJSONObject(0);
        assertEquals(plan.getInt("year_price"), order.getInt("total_amount"));
        assertEquals(0, order.getInt("status"));
        client.cancelOrder(tradeNo);
        // Cancelling turns status 0 into 2. A second cancel is refused because the order is no
        // longer pending.
        assertEquals(2, client.getOrders().getJSONObject(0).getInt("status"));
        ApiException again = assertThrows(ApiException.class, () -> client.cancelOrder(tradeNo));
        assertEquals("Only pending orders can be cancelled", again.getMessage());
    }

    @Test
    public void ticketsAndInvites() throws Exception {
        ApiClient client = signIn("eve@example.com");

        client.saveTicket("Slow node", 1, "HK 01 is slow");
        // The panel assigns ticket ids, so the id is read back from the list before replying.
        long id = client.getTickets().getJSONObject(0).getLong("id");
        client.replyTicket(id, "Still slow");
        // Message 0 is the text the ticket was opened with, so the reply lands at index 1.
        assertEquals("Still slow", client.getTicket(id).getJSONArray("message").getJSONObject(1).getString("message"));
        client.closeTicket(id);
        assertEquals(1, client.getTicket(id).getInt("status"));

        client.generateInviteCode();
        String code = client.getInviteInfo().getJSONArray("codes").getJSONObject(0).getString("code");
        // Every client on this context reads the same saved session, so this logout also signs out
        // the inviter, who logs in again below.
        new ApiClient(context).logout();
        register("fay@example.com", "secret1", code);
        client.login("eve@example.com", "secret1");
        JSONArray details = client.getInviteDetails();
        assertEquals("fay@example.com", details.getJSONObject(0).getString("email"));
    }

    @Test
    public void quickLoginLinkAndProfileDownload() throws Exception {
        ApiClient client = signIn("gus@example.com");

        // With the user route disabled, the link must come from another route the panel serves.
        // The redirect /plan arrives URL-encoded as %2Fplan.
        panel.disable("/api/v1/user/getQuickLoginUrl");
        assertTrue(client.getQuickLoginUrl("/plan").endsWith("&redirect=%2Fplan"));
        String token = client.getSubscribe().getString("token");
        assertTrue(new String(client.downloadProfileBytes(token), StandardCharsets.UTF_8).contains("name: \"HK 01\""));
        // downloadProfile writes the bytes into the given directory as config.yaml.
        File profile = client.downloadProfile(token, new File(context.getFilesDir(), "clash"));
        assertEquals("config.yaml", profile.getName());
        assertTrue(new String(Files.readAllBytes(profile.toPath()), StandardCharsets.UTF_8).contains("proxies:"));
        assertThrows(IOException.class, () -> client.downloadProfileBytes("unknown"));
    }

    @Test
    public void serverErrorsReachTheCaller() throws Exception {
        ApiClient client = signIn("hal@example.com");

        // week_price fails the panel's period check with a 422 field error.
        ApiException form = assertThrows(ApiException.class, () -> client.saveOrder(1, "week_price"));
        assertEquals("The selected period is invalid", form.getMessage());
        // A forged token gets a 403 whose body holds an error field rather than message, and that
        // text still reaches the exception.
        client.saveAuth("forged");
        ApiException forged = assertThrows(ApiException.class, client::getAccountInfo);
        assertEquals("Unauthenticated", forged.getMessage());
        assertEquals(403, forged.statusCode);
        client.logout();
        // With no session left, the call fails before any order is looked up.
        assertThrows(IOException.class, () -> client.cancelOrder("1"));
    }
}
