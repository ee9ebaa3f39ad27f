/*
 * Runs MainActivity through Robolectric and waits for its start thread, then reads the installed
 * profile. A signed-in account gets the panel's subscription with both servers, and no session
 * leaves the default profile. CoreManager is marked stopped before each test so that the start
 * really initializes it.
 */
package com.bradetix;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends PanelTestCase {
    @Before
    public void newProcess() {
        CoreManager.markStopped();
    }

    private String startedProfile() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup().get().starter.join();
        assertTrue(CoreManager.isInitialized());
        return new String(Files.readAllBytes(CoreManager.configFile(context).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void startInstallsTheSubscribedProfile() throws Exception {
        signIn("ivy@example.com");

        String profile = startedProfile();
        assertTrue(profile.contains("name: \"HK 01\"") && profile.contains("name: \"JP 01\""));
    }

    @Test
    public void startWithoutSessionKeepsTheDefaultProfile() throws Exception {
        assertTrue(startedProfile().contains("MATCH,DIRECT-OUT"));
    }
}
