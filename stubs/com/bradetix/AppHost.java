/*
 * The start command's host, not part of the app: launches MainActivity in Robolectric as Android
 * would, with the panel stand-in and the native core's stand-in, and prints what the app did.
 * Run it with `mvn test -Dtest=AppHost`; the normal test run leaves it out.
 */
package com.bradetix;

import android.content.Context;

import com.bradetix.core.NativeCore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() throws Exception {
        try (PanelServer panel = new PanelServer()) {
            System.setProperty("bradetix.remoteConfig", panel.origin() + "/config.json");
            ShadowLog.stream = System.out;
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            activity.starter.join();
            Context context = activity.getApplicationContext();
            System.out.println("initialized: " + CoreManager.isInitialized());
            System.out.println("tunnel mode: " + CoreManager.getTunnelMode(context));
            System.out.println("profile: " + CoreManager.configFile(context));
            JSONArray proxies = new JSONObject(NativeCore.queryGroup("GLOBAL", "Default")).getJSONArray("proxies");
            StringBuilder names = new StringBuilder("proxies:");
            for (int i = 0; i < proxies.length(); i++) names.append(' ').append(proxies.getJSONObject(i).getString("name"));
            System.out.println(names);
        }
    }
}
