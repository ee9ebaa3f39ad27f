package com.bradetix;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private PanelServer panel;
    private Context context;

    @Before
    public void startPanel() throws Exception {
        panel = new PanelServer();
        System.setProperty("bradetix.remoteConfig", panel.origin() + "/config.json");
        context = RuntimeEnvironment.getApplication();
        CoreManager.markStopped();
    }

    @After
    public void stopPanel() {
        System.clearProperty("bradetix.remoteConfig");
        panel.close();
    }

    private String startedProfile() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup().get().starter.join();
        assertTrue(CoreManager.isInitialized());
        return new String(Files.readAllBytes(CoreManager.configFile(context).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void startInstallsTheSubscribedProfile() throws Exception {
        ApiClient client = new ApiClient(context);
        client.sendEmailVerify("ivy@example.com");
        client.registerAccount("ivy@example.com", "secret1", panel.mailedCode("ivy@example.com"), "");
        client.login("ivy@example.com", "secret1");

        String profile = startedProfile();
        assertTrue(profile.contains("name: \"HK 01\"") && profile.contains("name: \"JP 01\""));
    }

    @Test
    public void startWithoutSessionKeepsTheDefaultProfile() throws Exception {
        assertTrue(startedProfile().contains("MATCH,DIRECT-OUT"));
    }
}
