/*
 * Exposes a native core as static JNI methods; every method is declared native and implemented in
 * the libraries loaded below.
 */
package com.bradetix.core;

import android.net.VpnService;

public final class NativeCore {
    static {
        System.loadLibrary("clash");
        System.loadLibrary("wwwbridge");
    }

    /**
     * Blocks instantiation, since every member is static.
     */
    private NativeCore() {}

    public static native void init(String homeDir, String versionName, int sdkVersion);

    public static native int startTun(VpnService service, int fd, String stack, String address, String dns, String ipv6);

    public static native void stopTun();

    public static native String startHttp(String listenAddress);

    public static native void stopHttp();

    public static native void reset();

    public static native String loadConfig(String path);

    public static native String queryGroupNames(boolean excludeNotSelectable);

    public static native String queryGroup(String name, String sort);

    public static native boolean patchSelector(String group, String name);

    public static native String readOverride(int slot);

    public static native void writeOverride(int slot, String content);

    public static native String queryTunnelState();
}
