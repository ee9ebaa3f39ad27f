/*
 * Base class for tests that talk to the panel. Before each test it starts a new PanelServer and
 * points the bradetix.remoteConfig property at that server's config document, and after each test
 * it clears the property and stops the server. register requests a code and signs up with it, and
 * signIn also logs the new account in with secret1.
 */
package com.bradetix;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Runs each test against a new panel stand-in, with the remote configuration pointed at it. */
abstract class PanelTestCase {
    PanelServer panel;
    Context context;

    @Before
    public void startPanel() throws Exception {
        panel = new PanelServer();
        System.setProperty("bradetix.remoteConfig", panel.origin() + "/config.json");
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopPanel() {
        System.clearProperty("bradetix.remoteConfig");
        panel.close();
    }

    ApiClient register(String email, String password, String inviteCode) throws Exception {
        ApiClient client = new ApiClient(context);
        client.sendEmailVerify(email);
        client.registerAccount(email, password, panel.mailedCode(email), inviteCode);
        return client;
    }

    ApiClient signIn(String email) throws Exception {
        ApiClient client = register(email, "secret1", "");
        client.login(email, "secret1");
        return client;
    }
}
