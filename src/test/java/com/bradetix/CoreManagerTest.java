/*
 * Checks CoreManager together with NativeCore: installing the default and downloaded profiles,
 * patching and rejecting them, restoring the saved tunnel mode and proxy on a cold start, and
 * reading endpoints from the profile. Helpers read a group's selected proxy and the tunnel mode
 * from the core's JSON, and read or overwrite profile files directly. Before each test
 * CoreManager's statics are reset so that it behaves as in a new process.
 */
package com.bradetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bradetix.core.NativeCore;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreManagerTest {
    /**
     * The first proxy's name carries a [Hy2] prefix while tests select it as HK 01, so the
     * matching of a bare name to the prefixed one is covered. JP 01 is written in flow style, so
     * both item forms are parsed.
     */
    private static final String PROFILE = "mode: rule\n"
        + "proxies:\n"
        + "  - name: \"[Hy2]HK 01\"\n"
        + "    type: hysteria2\n"
        + "    server: hk.example.test\n"
        + "    port: 443\n"
        + "  - {name: JP 01, type: ss, server: jp.example.test, port: 8388}\n"
        + "proxy-groups:\n"
        + "  - name: SELECT\n"
        + "    type: select\n"
        + "    proxies: [\"[Hy2]HK 01\", JP 01]\n"
        + "rules:\n"
        + "  - MATCH,SELECT\n";

    private Context context;

    /** Robolectric keeps CoreManager's statics across tests: each test starts as a new process. */
    @Before
    public void newProcess() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // assetsReady is private, so it is cleared by reflection so that assets get copied again.
        Field assetsReady = CoreManager.class.getDeclaredField("assetsReady");
        assetsReady.setAccessible(true);
        assetsReady.set(null, false);
        CoreManager.markStopped();
    }

    @Test
    public void defaultProfileAndGeoDataAreInstalledOnce() throws Exception {
        CoreManager.ensureDefaultProfile(context);

        // The default profile routes everything through MATCH,DIRECT-OUT, and both geo files are
        // copied next to it.
        assertTrue(read(CoreManager.configFile(context)).contains("MATCH,DIRECT-OUT"));
        assertTrue(CoreManager.hasUsableProfile(context));
        for (String asset : new String[] {"Country.mmdb", "GeoSite.dat"}) {
            assertTrue(read(new File(CoreManager.profileDir(context), asset)).startsWith("Placeholder"));
        }
        // A profile that is already present is left untouched by a second ensureDefaultProfile.
        write(CoreManager.configFile(context), PROFILE);
        CoreManager.ensureDefaultProfile(context);
        assertEquals(PROFILE, read(CoreManager.configFile(context)));
    }

    @Test
    public void startLoadsSavedModeAndProxy() throws Exception {
        CoreManager.installProfile(context, PROFILE.getBytes(StandardCharsets.UTF_8));
        // selectProxy and setTunnelMode save their choice, and the restart below has to replay it
        // from storage.
        assertTrue(CoreManager.selectProxy(context, "JP 01"));
        CoreManager.setTunnelMode(context, "global");
        // The next process starts with an empty core.
        NativeCore.reset();
        NativeCore.writeOverride(1, "");
        CoreManager.markStopped();

        // The core was reset, so the global mode and JP 01 seen here can only come from the saved
        // values.
        CoreManager.ensureInitializedResilient(context);
        assertTrue(CoreManager.isInitialized());
        assertEquals("global", tunnelMode());
        assertEquals("JP 01", now("SELECT"));
        // A reload keeps the selection instead of falling back to the group's first proxy.
        CoreManager.reload(context);
        assertTrue(CoreManager.isInitialized());
        assertEquals("JP 01", now("SELECT"));
    }

    @Test
    public void installProfileLoadsPatchesAndRollsBack() throws Exception {
        // An array of 19 zero bytes is refused with an exception.
        assertThrows(Exception.class, () -> CoreManager.installProfile(context, new byte[19]));
        assertTrue(CoreManager.installProfile(context, PROFILE.getBytes(StandardCharsets.UTF_8)));
        // A profile that has just been installed counts as fresh for a limit of 60000.
        assertTrue(CoreManager.isProfileFresh(context, 60000));
        // With no saved choice, the group's first proxy is selected.
        assertEquals("[Hy2]HK 01", now("SELECT"));
        // Installing identical bytes again returns false.
        assertFalse(CoreManager.installProfile(context, PROFILE.getBytes(StandardCharsets.UTF_8)));

        // Neither proxy with reality-opts has a client-fingerprint. Install adds
        // client-fingerprint: chrome as a new line at the item's key indent in block style, or
        // before the closing brace in flow style, and keeps the CRLF endings.
        String reality = "proxies:\r\n"
            + "  - name: block\r\n    type: vless\r\n    server: a.test\r\n    port: 443\r\n"
            + "    reality-opts:\r\n      public-key: k\r\n"
            + "  - { name: flow, type: vless, server: b.test, port: 443, reality-opts: { public-key: k } }\r\n"
            + "proxy-groups: []\r\n";
        assertTrue(CoreManager.installProfile(context, reality.getBytes(StandardCharsets.UTF_8)));
        assertEquals("proxies:\r\n"
            + "  - name: block\r\n    type: vless\r\n    server: a.test\r\n    port: 443\r\n"
            + "    reality-opts:\r\n      public-key: k\r\n    client-fingerprint: chrome\r\n"
            + "  - { name: flow, type: vless, server: b.test, port: 443, reality-opts: { public-key: k } "
            + ", client-fingerprint: chrome}\r\n"
            + "proxy-groups: []\r\n", read(CoreManager.configFile(context)));
        // Items at column 0, and a one-line flow item ending the file.
        String columnZero = "proxy-groups: []\nproxies:\n"
            + "- name: block\n  type: vless\n  reality-opts: {public-key: k}\n"
            + "- { name: flow, type: vless, reality-opts: { public-key: k } }\n";
        assertTrue(CoreManager.installProfile(context, columnZero.getBytes(StandardCharsets.UTF_8)));
        // Items at column 0 get the added key at two spaces, the indent of their other keys.
        assertEquals("proxy-groups: []\nproxies:\n"
            + "- name: block\n  type: vless\n  reality-opts: {public-key: k}\n  client-fingerprint: chrome\n"
            + "- { name: flow, type: vless, reality-opts: { public-key: k } , client-fingerprint: chrome}\n",
            read(CoreManager.configFile(context)));

        // Replacing the group's members with an unknown name makes the core refuse the whole
        // profile.
        String rejected = PROFILE.replace("[\"[Hy2]HK 01\", JP 01]", "[KR 01]");
        Exception error = assertThrows(Exception.class,
            () -> CoreManager.installProfile(context, rejected.getBytes(StandardCharsets.UTF_8)));
        assertEquals("group SELECT refers to unknown proxy KR 01", error.getMessage());
        // After the refusal, the previous patched file is still on disk and the core still runs
        // it, since GLOBAL lists flow.
        assertTrue(read(CoreManager.configFile(context)).contains("client-fingerprint: chrome"));
        assertTrue(CoreManager.isInitialized());
        assertTrue(NativeCore.queryGroup("GLOBAL", "Default").contains("\"flow\""));
    }

    @Test
    public void selectProxyIsConfirmedAndSaved() throws Exception {
        CoreManager.installProfile(context, PROFILE.getBytes(StandardCharsets.UTF_8));

        // The choice survives a reload, which shows it is saved and applied again.
        assertTrue(CoreManager.selectProxy(context, "JP 01"));
        CoreManager.reload(context);
        assertEquals("JP 01", now("SELECT"));
        // The bare name HK 01 matches the core's [Hy2]HK 01.
        assertTrue(CoreManager.selectProxy(context, "HK 01"));
        assertEquals("[Hy2]HK 01", now("SELECT"));
        // Names absent from the profile are refused and leave the saved choice as it was.
        assertFalse(CoreManager.selectProxy(context, "自动选择"));
        assertFalse(CoreManager.selectProxy(context, "KR 01"));
        // The saved choice keeps the name as it was asked for, HK 01, not the prefixed name the
        // core shows.
        assertEquals("HK 01", CoreManager.getSelectedProxy(context, "none"));
        CoreManager.clearSelectedProxy(context);
        assertEquals("none", CoreManager.getSelectedProxy(context, "none"));
        // With nothing saved, there is nothing to restore and false comes back.
        assertFalse(CoreManager.restoreSelectedProxy(context));
    }

    @Test
    public void tunnelModeIsConfirmedSavedAndRolledBack() throws Exception {
        CoreManager.setTunnelMode(context, "global");
        assertEquals("global", tunnelMode());
        assertEquals("global", CoreManager.getTunnelMode(context));

        // direct is refused before anything is saved or applied.
        assertThrows(IllegalArgumentException.class, () -> CoreManager.setTunnelMode(context, "direct"));
        // This profile has a proxy with no type or server, so switching to rule fails, and both
        // the saved and the active mode stay global.
        write(CoreManager.configFile(context), "proxies:\n  - {name: nameless}\n");
        assertThrows(Exception.class, () -> CoreManager.setTunnelMode(context, "rule"));
        assertEquals("global", CoreManager.getTunnelMode(context));
        assertEquals("global", tunnelMode());
    }

    @Test
    public void findProxyEndpointReadsTheProfile() throws Exception {
        CoreManager.installProfile(context, PROFILE.getBytes(StandardCharsets.UTF_8));

        // Endpoints come back as server:port, read from block and flow items alike. A name not in
        // the profile gives null.
        assertEquals("hk.example.test:443", CoreManager.findProxyEndpoint(context, "HK 01"));
        assertEquals("jp.example.test:8388", CoreManager.findProxyEndpoint(context, "JP 01"));
        assertNull(CoreManager.findProxyEndpoint(context, "KR 01"));
    }

    private static String now(String group) throws Exception {
        // Reads the now field, which is the group's current selection, from the core's JSON.
        return new JSONObject(NativeCore.queryGroup(group, "Default")).getString("now");
    }

    private static String tunnelMode() throws Exception {
        return new JSONObject(NativeCore.queryTunnelState()).getString("mode");
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws Exception {
        // Writes the file directly, so CoreManager is not told about the change.
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
