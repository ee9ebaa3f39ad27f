/*
 * Starts the app by running a background thread that brings up the core and, when a session is
 * saved, reads the subscription token, downloads that profile and installs it. Any failure on that
 * thread is only logged.
 */
package com.bradetix;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * The launcher: starts the native core off the main thread and, for a saved session, installs the
 * subscribed profile.
 */
public final class MainActivity extends Activity {
    private static final String TAG = "MainActivity";

    /**
     * This is package-visible so tests can join the thread and know the start has finished.
     */
    Thread starter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApiClient apiClient = new ApiClient(this);
        Context appContext = getApplicationContext();
        starter = new Thread(() -> {
            try {
                CoreManager.ensureInitializedResilient(appContext);
                if (apiClient.isLoggedIn()) {
                    String token = apiClient.getSubscribe().getString("token");
                    CoreManager.installProfile(appContext, apiClient.downloadProfileBytes(token));
                }
            } catch (Exception error) {
                Log.e(TAG, "Start failed", error);
            }
        }, "core-start");
        starter.start();
    }
}
