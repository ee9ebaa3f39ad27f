/*
 * Manages the native core for the app process. It prepares a profile directory with geodata assets
 * and a default config, then initializes and loads the core once, tracking that in a static flag
 * shared by the synchronized entry points. Profile installs patch VLESS Reality entries and write
 * the file through a temp file and rename. They then reload the core and roll back to the previous
 * bytes if loading fails. Tunnel mode and the chosen proxy live in private shared preferences and
 * are reapplied after each successful initialization: the mode through a JSON session override
 * slot, the proxy by patching every selector group that lists it.
 */
package com.bradetix;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.bradetix.core.NativeCore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the native core's process-wide lifecycle and the profile install
 * transaction.
 */
public final class CoreManager {
    private static final String TAG = "WWWCore";
    /**
     * Private preferences file that holds the selected proxy, the tunnel mode and the last profile
     * sync time.
     */
    private static final String PREFS = "www_core_state";
    private static final String KEY_SELECTED_PROXY = "selected_proxy";
    private static final String KEY_TUNNEL_MODE = "tunnel_mode";
    /**
     * Wall-clock milliseconds of the last install that succeeded or found the profile unchanged; 0
     * (absent) means never synced, which isProfileFresh treats as stale.
     */
    private static final String KEY_PROFILE_SYNCED_AT = "profile_synced_at";

    /**
     * Set after both geodata files are in place and never cleared by the reset paths, so the copy
     * check runs at most once per process unless a copy throws first.
     */
    private static boolean assetsReady = false;
    /**
     * True only after a config loaded without error; the reset paths and markStopped clear it, and
     * ensureInitialized skips all work while it is set.
     */
    private static boolean initialized = false;

    private CoreManager() {}

    /**
     * Directory handed to the native core as its home and config directory; geodata and
     * config.yaml live here.
     */
    public static File profileDir(Context context) {
        return new File(context.getFilesDir(), "clash");
    }

    public static File configFile(Context context) {
        return new File(profileDir(context), "config.yaml");
    }

    /**
     * Writes a minimal rule-mode profile that sends all traffic through one direct outbound, but
     * only when config.yaml is absent, so an existing profile is never overwritten. Geodata is
     * installed first, which also creates the directory.
     */
    public static synchronized void ensureDefaultProfile(Context context) throws Exception {
        ensureGeoData(context);
        File profile = configFile(context);
        // Existence alone decides, so even an empty leftover file is kept as it is.
        if (profile.exists()) return;

        profileDir(context).mkdirs();
        try (FileOutputStream out = new FileOutputStream(profile)) {
            out.write(("allow-lan: false\n"
                + "mode: rule\n"
                + "log-level: info\n"
                + "dns:\n"
                + "  enable: true\n"
                + "  nameserver:\n"
                + "    - 223.5.5.5\n"
                + "    - 119.29.29.29\n"
                + "proxies:\n"
                + "  - name: DIRECT-OUT\n"
                + "    type: direct\n"
                + "    udp: true\n"
                + "proxy-groups: []\n"
                + "rules:\n"
                + "  - MATCH,DIRECT-OUT\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Only called from synchronized methods, which keeps the assetsReady check and set from
     * racing.
     */
    private static void ensureGeoData(Context context) throws Exception {
        if (assetsReady) return;

        File target = profileDir(context);
        target.mkdirs();
        copyAssetIfMissing(context, "Country.mmdb", new File(target, "Country.mmdb"));
        copyAssetIfMissing(context, "GeoSite.dat", new File(target, "GeoSite.dat"));
        assetsReady = true;
    }

    private static void copyAssetIfMissing(Context context, String name, File output)
            throws Exception {
        // A file larger than 1024 bytes counts as already installed; a missing or smaller one,
        // such as a 0-byte leftover from an interrupted copy, is copied again.
        if (output.exists() && output.length() > 1024) return;

        // Copying to a sibling temp file and renaming means a partial copy never appears under the
        // final name.
        File temp = new File(output.getParentFile(), name + ".installing");
        try (InputStream input = context.getAssets().open(name);
                FileOutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[32768];
            int read;
            while ((read = input.read(buffer)) != -1) out.write(buffer, 0, read);
        }
        // The old file is removed before the rename so the rename has no existing target; failure
        // of either step throws instead of leaving a mixed state.
        if (output.exists() && !output.delete()) {
            throw new Exception("Unable to replace " + name);
        }
        if (!temp.renameTo(output)) throw new Exception("Unable to install " + name);
    }

    /**
     * Order matters: the profile and assets must exist before NativeCore.init, and the stored
     * tunnel mode is written to the override slot before loadConfig so the first load already uses
     * it. A non-empty error from loadConfig becomes an exception and leaves initialized false.
     * Proxy restore runs last and is best-effort, so a stale preference cannot fail startup.
     */
    public static synchronized void ensureInitialized(Context context) throws Exception {
        if (initialized) return;

        long started = SystemClock.elapsedRealtime();
        ensureDefaultProfile(context);
        NativeCore.init(profileDir(context).getAbsolutePath(), "5.0.2-bradetix",
            Build.VERSION.SDK_INT);
        writeTunnelModeOverrideLocked(context, getTunnelMode(context));
        String error = NativeCore.loadConfig(profileDir(context).getAbsolutePath());
        if (error != null && !error.isEmpty()) throw new Exception(error);
        initialized = true;
        restoreSelectedProxyLocked(context);
        Log.i(TAG, "Core ready in "
            + (SystemClock.elapsedRealtime() - started) + "ms");
    }

    /**
     * Default attempt count for the public resilient entry point; installProfile uses 2 for a new
     * file.
     */
    private static final int CORE_INIT_ATTEMPTS = 3;

    /**
     * Retries initialization, resetting the native core to a clean state
     * between attempts.
     */
    public static void ensureInitializedResilient(Context context) throws Exception {
        ensureInitializedResilient(context, CORE_INIT_ATTEMPTS);
    }

    /**
     * Each failure resets the native core before the next try. With 3 attempts the sequence is:
     * try, sleep 400 ms, try, sleep 1200 ms, try, then throw the last error; there is no sleep
     * after the final attempt. An interrupt during a sleep restores the thread's flag and aborts.
     * The method takes no lock of its own, so when called outside a synchronized method other
     * callers can run between attempts.
     */
    private static void ensureInitializedResilient(Context context, int attempts)
            throws Exception {
        Exception last = null;
        for (int attempt = 1; attempt <= attempts; attempt++) {
            try {
                ensureInitialized(context);
                return;
            } catch (Exception error) {
                last = error;
                Log.w(TAG, "Core initialization attempt " + attempt
                    + " failed (" + error.getClass().getSimpleName() + ")");
                resetAfterFailedInitialization();
                if (attempt < attempts) {
                    try {
                        Thread.sleep(attempt == 1 ? 400 : 1200);
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        throw new Exception("Core initialization interrupted", interrupted);
                    }
                }
            }
        }
        // last stays null only when attempts is below 1.
        throw last == null ? new Exception("Core initialization failed") : last;
    }

    /**
     * Atomically installs a subscribed profile. An unchanged profile is not
     * reloaded; if a changed profile cannot load, the previous file is restored.
     */
    public static synchronized boolean installProfile(Context context, byte[] data)
            throws Exception {
        // Anything under 20 bytes, including null, is rejected before touching disk or the core.
        if (data == null || data.length < 20) {
            throw new Exception("Downloaded profile is empty");
        }
        // Patching happens before the comparison, so the stored file holds the patched form; an
        // unchanged subscription that needed patching still compares equal on later downloads.
        byte[] prepared = ensureVlessRealityFingerprints(data);
        ensureGeoData(context);
        File profile = configFile(context);
        // When the profile is unchanged, only the sync time is refreshed and the core is started
        // if it is not running yet; false tells the caller that no reload happened.
        if (sameContents(profile, prepared)) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong(KEY_PROFILE_SYNCED_AT, System.currentTimeMillis()).apply();
            if (!initialized) ensureInitializedResilient(context);
            Log.i(TAG, "Profile unchanged; reload skipped");
            return false;
        }

        // Previous bytes are kept in memory for rollback; null means there was no profile to
        // restore.
        byte[] previous = profile.exists() ? readContents(profile) : null;
        writeAtomically(profile, prepared);
        try {
            // A running core is torn down so initialization loads the new file. Only 2 attempts
            // are used here, so a bad profile reaches the rollback sooner.
            if (initialized) resetAfterFailedInitialization();
            ensureInitializedResilient(context, 2);
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong(KEY_PROFILE_SYNCED_AT, System.currentTimeMillis()).apply();
            Log.i(TAG, "Profile changed and loaded");
            return true;
        } catch (Exception error) {
            Log.e(TAG, "New profile failed to load; restoring previous profile ("
                + error.getClass().getSimpleName() + ")");
            // Rollback resets the core, then either restores the old bytes or deletes the rejected
            // file, then starts again with full retries. Any restore failure is attached as
            // suppressed, and the original load error is what propagates.
            resetAfterFailedInitialization();
            if (previous == null) {
                if (profile.exists() && !profile.delete()) {
                    error.addSuppressed(new Exception("Unable to remove rejected profile"));
                }
            } else {
                writeAtomically(profile, previous);
            }
            try {
                ensureInitializedResilient(context);
            } catch (Exception restoreError) {
                error.addSuppressed(restoreError);
            }
            throw error;
        }
    }

    // Adds "client-fingerprint: chrome" to VLESS Reality proxies under the top-level
    // proxies list that do not declare one, preserving the profile's line endings.
    private static byte[] ensureVlessRealityFingerprints(byte[] data) {
        String text = new String(data, StandardCharsets.UTF_8);
        // If any CRLF is present, the whole rebuilt text uses CRLF.
        String newline = text.contains("\r\n") ? "\r\n" : "\n";
        // Limit -1 keeps trailing empty strings, so a final newline survives the rejoin.
        List<String> lines = new ArrayList<>(Arrays.asList(text.split("\\r?\\n", -1)));
        int patched = 0;
        boolean inProxies = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String trimmed = line.trim();
            // Counts spaces only, so tab indentation reads as column 0.
            int indent = leadingSpaces(line);
            // Only an unindented "proxies:" line opens the section.
            if (indent == 0 && "proxies:".equals(trimmed)) {
                inProxies = true;
                continue;
            }
            if (!inProxies) continue;
            // Any non-blank line at column 0 other than a list item ends the proxies section, e.g.
            // "proxy-groups:" or a column-0 comment line.
            if (!trimmed.isEmpty() && indent == 0 && !trimmed.startsWith("- ")) {
                inProxies = false;
                continue;
            }
            // Inside the section, indented field lines and blank lines are passed over; item
            // blocks are consumed whole below.
            if (!trimmed.startsWith("- ")) continue;

            // An item runs until the next non-blank line indented no deeper than its dash. For "
            // - name: a" at indent 2, lines at indent 4 belong to it, and the next "  - name: b"
            // ends it.
            int blockEnd = i + 1;
            for (; blockEnd < lines.size(); blockEnd++) {
                String next = lines.get(blockEnd);
                if (!next.trim().isEmpty() && leadingSpaces(next) <= indent) break;
            }
            // Blank lines after the item's last line are not part of it.
            while (blockEnd > i + 1 && lines.get(blockEnd - 1).trim().isEmpty()) blockEnd--;
            StringBuilder block = new StringBuilder();
            for (int j = i; j < blockEnd; j++) {
                if (block.length() > 0) block.append('\n');
                block.append(lines.get(j));
            }
            String value = block.toString();
            // All three tests search the whole block, so a key nested inside reality-opts still
            // counts.
            boolean vless = VLESS_TYPE_PATTERN.matcher(value).find();
            boolean reality = value.contains("reality-opts");
            boolean hasFingerprint = value.contains("client-fingerprint");
            if (vless && reality && !hasFingerprint) {
                // A one-line flow map gets the key before its last brace. For example, "- {type:
                // vless, reality-opts: {x: 1}}" becomes "... {x: 1}, client-fingerprint: chrome}".
                if (trimmed.startsWith("- {") && blockEnd == i + 1) {
                    int endBrace = line.lastIndexOf('}');
                    if (endBrace > 0) {
                        String prefix = line.substring(0, endBrace);
                        String suffix = line.substring(endBrace);
                        lines.set(i, prefix + ", client-fingerprint: chrome" + suffix);
                        patched++;
                    }
                } else {
                    // Insert at the proxy item's field indentation, after the whole block,
                    // so the key is not nested under a multi-line reality-opts map.
                    String insertion = spaces(indent + 2) + "client-fingerprint: chrome";
                    lines.add(blockEnd, insertion);
                    patched++;
                    // Moving blockEnd past the inserted line keeps the outer loop from scanning
                    // it.
                    blockEnd++;
                }
            }
            // The loop's increment then lands on the first line after the block.
            i = blockEnd - 1;
        }
        // With no patch, the original array is returned, so line endings and bytes stay exactly as
        // downloaded for the sameContents check.
        if (patched == 0) return data;

        // Lines are rejoined with the detected newline; 32 extra chars per patch is only a
        // capacity hint.
        StringBuilder result = new StringBuilder(text.length() + patched * 32);
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) result.append(newline);
            result.append(lines.get(i));
        }
        Log.i(TAG, "Added client fingerprint to " + patched + " VLESS Reality proxies");
        return result.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static int leadingSpaces(String value) {
        int count = 0;
        while (count < value.length() && value.charAt(count) == ' ') count++;
        return count;
    }

    private static String spaces(int count) {
        StringBuilder builder = new StringBuilder(count);
        for (int i = 0; i < count; i++) builder.append(' ');
        return builder.toString();
    }

    /**
     * Over 64 bytes counts as usable; the built-in default profile is longer than that, so it
     * counts too.
     */
    public static boolean hasUsableProfile(Context context) {
        File profile = configFile(context);
        return profile.exists() && profile.length() > 64;
    }

    /**
     * Null, empty or legacy choices fall back to the caller's value.
     */
    public static String getSelectedProxy(Context context, String fallback) {
        String selected = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_SELECTED_PROXY, fallback);
        return selected == null || selected.isEmpty() || isRemovedProxyChoice(selected)
            ? fallback : selected;
    }

    /** User commands are verified against the active selectors and persisted when applied. */
    public static synchronized boolean selectProxy(Context context, String name)
            throws Exception {
        // Legacy automatic and failover choices are never selected.
        if (isRemovedProxyChoice(name)) return false;
        // Selection needs a loaded core; the preference is stored only when a selector confirmed
        // the change.
        ensureInitializedResilient(context);
        boolean applied = applyProxySelectionLocked(name);
        if (applied) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_SELECTED_PROXY, name)
                .apply();
        }
        return applied;
    }

    public static synchronized boolean restoreSelectedProxy(Context context)
            throws Exception {
        ensureInitializedResilient(context);
        return restoreSelectedProxyLocked(context);
    }

    /**
     * Not synchronized; the removal is applied to preferences asynchronously.
     */
    public static void clearSelectedProxy(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_SELECTED_PROXY)
            .apply();
    }

    public static String getTunnelMode(Context context) {
        String mode = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_TUNNEL_MODE, "rule");
        // Any stored value other than "global", including none, reads as "rule".
        return "global".equals(mode) ? "global" : "rule";
    }

    /**
     * Applies a session override for the tunnel mode and reloads the retained
     * profile. The selected node is restored afterwards; on failure the previous
     * override is put back.
     */
    public static synchronized void setTunnelMode(Context context, String mode)
            throws Exception {
        if (!"rule".equals(mode) && !"global".equals(mode)) {
            throw new IllegalArgumentException("Unsupported tunnel mode");
        }
        ensureInitializedResilient(context);
        // The current override is captured before any change so a failed switch can put it back.
        String previous = NativeCore.readOverride(SESSION_OVERRIDE_SLOT);
        try {
            writeTunnelModeOverrideLocked(context, mode);
            String error = NativeCore.loadConfig(profileDir(context).getAbsolutePath());
            if (error != null && !error.isEmpty()) throw new Exception(error);

            // The mode is verified through the native tunnel state, so a load that kept the old
            // mode is treated as a failure.
            String state = NativeCore.queryTunnelState();
            JSONObject tunnel = state == null ? null : new JSONObject(state);
            if (tunnel == null || !mode.equals(tunnel.optString("mode"))) {
                throw new Exception("Tunnel mode was not applied");
            }
            // The mode preference is saved only after verification succeeds.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_TUNNEL_MODE, mode)
                .apply();
            restoreSelectedProxyLocked(context);
            Log.i(TAG, "Tunnel mode switched to " + mode);
        } catch (Exception error) {
            // Recovery writes back the previous override, or an empty JSON object when there was
            // none, then reloads and reapplies the saved proxy before rethrowing.
            NativeCore.writeOverride(SESSION_OVERRIDE_SLOT,
                previous == null || previous.isEmpty() ? "{}" : previous);
            NativeCore.loadConfig(profileDir(context).getAbsolutePath());
            restoreSelectedProxyLocked(context);
            throw error;
        }
    }

    /**
     * Read-modify-write of the override slot: other keys are kept and only "mode" is replaced.
     * Unparseable content is discarded, leaving just the mode.
     */
    private static void writeTunnelModeOverrideLocked(Context context, String mode)
            throws Exception {
        String existing = NativeCore.readOverride(SESSION_OVERRIDE_SLOT);
        JSONObject override;
        try {
            override = existing == null || existing.isEmpty()
                ? new JSONObject() : new JSONObject(existing);
        } catch (Throwable ignored) {
            override = new JSONObject();
        }
        override.put("mode", mode);
        NativeCore.writeOverride(SESSION_OVERRIDE_SLOT, override.toString());
    }

    /**
     * Automatic starts are best-effort: a stale preference must not fail an
     * otherwise valid reload.
     */
    private static boolean restoreSelectedProxyLocked(Context context) {
        // An empty default means there is nothing to restore.
        String selected = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_SELECTED_PROXY, "");
        // Legacy choices are purged from preferences the first time they are seen here.
        if (isRemovedProxyChoice(selected)) {
            clearSelectedProxy(context);
            Log.i(TAG, "Removed legacy automatic proxy choice");
            return false;
        }
        if (selected.isEmpty()) return false;

        boolean restored = applyProxySelectionLocked(selected);
        Log.i(TAG, "Preferred proxy " + (restored ? "restored" : "unavailable"));
        return restored;
    }

    /**
     * Exact match against two fixed legacy names.
     */
    private static boolean isRemovedProxyChoice(String value) {
        return "自动选择".equals(value) || "故障转移".equals(value);
    }

    /**
     * Groups are tried in order: SELECT and GLOBAL first, then the names the core reports, with
     * duplicates removed. Candidate names are the exact name, each legacy-prefixed form, then
     * canonical names whose display form matches. The first candidate that at least one group
     * confirms as "now" wins, and every group listing that candidate is patched.
     */
    private static boolean applyProxySelectionLocked(String name) {
        Set<String> groups = new LinkedHashSet<>();
        groups.add("SELECT");
        groups.add("GLOBAL");
        try {
            // Failing to enumerate groups is not fatal; only the two fixed groups are then tried.
            String json = NativeCore.queryGroupNames(false);
            JSONArray names = json == null ? null : new JSONArray(json);
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String groupName = names.optString(i, "");
                    if (!groupName.isEmpty()) groups.add(groupName);
                }
            }
        } catch (Throwable error) {
            Log.w(TAG, "Unable to enumerate selector groups ("
                + error.getClass().getSimpleName() + ")");
        }

        Set<String> candidates = new LinkedHashSet<>();
        candidates.add(name);
        // Prefixes are joined with no space, e.g. "Tokyo" also tries "[vless]Tokyo".
        for (String prefix : LEGACY_PROXY_PREFIXES) candidates.add(prefix + name);

        // Collect each group's snapshot and add the canonical names of its
        // non-group proxies that match the requested display name.
        Map<String, JSONObject> selectorGroups = new LinkedHashMap<>();
        for (String group : groups) {
            JSONObject snapshot = queryGroupLocked(group);
            // Groups that cannot be queried are left out and never patched.
            if (snapshot == null) continue;
            selectorGroups.put(group, snapshot);
            JSONArray proxies = snapshot.optJSONArray("proxies");
            if (proxies == null) continue;
            for (int i = 0; i < proxies.length(); i++) {
                JSONObject proxy = proxies.optJSONObject(i);
                // Nested group entries are excluded from display-name matching.
                if (proxy == null || proxy.optBoolean("isGroup", false)) continue;
                String canonical = proxy.optString("name", "");
                if (sameDisplayProxyName(canonical, name)) candidates.add(canonical);
            }
        }

        for (String candidate : candidates) {
            boolean appliedToSelector = false;
            for (Map.Entry<String, JSONObject> selector : selectorGroups.entrySet()) {
                String group = selector.getKey();
                if (!groupContainsProxy(selector.getValue(), candidate)) continue;
                try {
                    NativeCore.patchSelector(group, candidate);
                    JSONObject updated = queryGroupLocked(group);
                    // Each patch is confirmed by re-querying the group; an unconfirmed group does
                    // not count, and the remaining groups are still tried.
                    if (updated == null || !candidate.equals(updated.optString("now", ""))) {
                        Log.w(TAG, "Selector did not confirm requested proxy");
                        continue;
                    }
                    appliedToSelector = true;
                } catch (Throwable error) {
                    Log.w(TAG, "Unable to update selector " + group + " ("
                        + error.getClass().getSimpleName() + ")");
                }
            }
            if (appliedToSelector) {
                Log.i(TAG, "Proxy selection verified in dynamic selector groups");
                return true;
            }
        }
        return false;
    }

    private static JSONObject queryGroupLocked(String group) {
        try {
            String json = NativeCore.queryGroup(group, "Default");
            // Empty output or any error yields null, which callers treat as an absent group.
            return json == null || json.isEmpty() ? null : new JSONObject(json);
        } catch (Throwable error) {
            Log.w(TAG, "Unable to inspect selector " + group + " ("
                + error.getClass().getSimpleName() + ")");
            return null;
        }
    }

    private static boolean groupContainsProxy(JSONObject snapshot, String candidate) {
        JSONArray proxies = snapshot.optJSONArray("proxies");
        if (proxies == null) return false;
        for (int i = 0; i < proxies.length(); i++) {
            JSONObject proxy = proxies.optJSONObject(i);
            // Exact name match; group entries count here as well.
            if (proxy != null && candidate.equals(proxy.optString("name", ""))) return true;
        }
        return false;
    }

    /** Compare only the native canonical node name, ignoring legacy display tags. */
    private static boolean sameDisplayProxyName(String canonical, String requested) {
        // Strips leading bracket tags one at a time, e.g. "[Hy2] [JP] Tokyo" becomes "Tokyo".
        // Stripping stops when no closing bracket exists or it sits beyond index 24. The result is
        // compared trimmed and case-insensitively.
        if (canonical.equals(requested)) return true;
        String stripped = canonical.trim();
        while (stripped.startsWith("[")) {
            int close = stripped.indexOf(']');
            if (close < 1 || close > 24) break;
            stripped = stripped.substring(close + 1).trim();
        }
        return stripped.equals(requested.trim())
            || stripped.equalsIgnoreCase(requested.trim());
    }

    /**
     * Literal tag prefixes tried in front of a requested name when building candidates.
     */
    private static final String[] LEGACY_PROXY_PREFIXES = new String[] {
        "[Hy]", "[Hy2]", "[vless]", "[ss]", "[vmess]", "[trojan]",
        "[tuic]", "[socks]", "[http]", "[anytls]", "[mieru]", "[Mieru]",
    };

    /** Best-effort lookup of a proxy's server:port in the current profile. */
    public static String findProxyEndpoint(Context context, String proxyName) {
        // Line-based text scan, not a YAML parse. The first line that contains both "name:" and
        // the proxy name starts a block of up to 12 more lines, ending early at the next "- name:"
        // item. The first server and port matches in that block are joined as "host:port". Returns
        // null on no match or any error.
        if (proxyName == null || proxyName.isEmpty()) return null;
        try {
            String profile = new String(readContents(configFile(context)), StandardCharsets.UTF_8);
            String[] lines = profile.split("\\r?\\n");
            // A key must follow line start, a comma, whitespace or a brace, so "udp-port:" is not
            // taken as port; surrounding quotes are optional.
            Pattern server = Pattern.compile("(?:^|[,\\s{])server\\s*:\\s*[\\\"']?([^,\\\"'\\s}]+)");
            Pattern port = Pattern.compile("(?:^|[,\\s{])port\\s*:\\s*[\\\"']?(\\d+)");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                if (!line.contains("name:") || !line.contains(proxyName)) continue;
                StringBuilder block = new StringBuilder(line);
                for (int j = i + 1; j < lines.length && j <= i + 12; j++) {
                    if (lines[j].trim().startsWith("- name:")) break;
                    block.append('\n').append(lines[j]);
                }
                Matcher serverMatch = server.matcher(block);
                Matcher portMatch = port.matcher(block);
                if (serverMatch.find() && portMatch.find()) {
                    return serverMatch.group(1) + ":" + portMatch.group(1);
                }
            }
        } catch (Throwable error) {
            Log.w(TAG, "Unable to inspect proxy endpoint ("
                + error.getClass().getSimpleName() + ")");
        }
        return null;
    }

    /**
     * Fresh means usable and synced within the window. For example, synced 10 minutes ago with a
     * one-hour limit gives true. A clock moved back before the sync time gives a negative age and
     * reads as stale.
     */
    public static boolean isProfileFresh(Context context, long maxAgeMillis) {
        if (!hasUsableProfile(context)) return false;
        long synced = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_PROFILE_SYNCED_AT, 0L);
        long age = System.currentTimeMillis() - synced;
        return synced > 0 && age >= 0 && age <= maxAgeMillis;
    }

    public static synchronized void reload(Context context) throws Exception {
        reloadLocked(context);
    }

    /**
     * HTTP and TUN stops are best-effort, but a NativeCore.reset failure propagates here, unlike
     * in the reset helper.
     */
    private static void reloadLocked(Context context) throws Exception {
        try { NativeCore.stopHttp(); } catch (Throwable ignored) {}
        try { NativeCore.stopTun(); } catch (Throwable ignored) {}
        initialized = false;
        NativeCore.reset();
        ensureInitialized(context);
    }

    /**
     * Every step swallows errors so it can run from failure and rollback paths.
     */
    private static synchronized void resetAfterFailedInitialization() {
        try { NativeCore.stopHttp(); } catch (Throwable ignored) {}
        try { NativeCore.stopTun(); } catch (Throwable ignored) {}
        initialized = false;
        try { NativeCore.reset(); } catch (Throwable ignored) {}
    }

    private static boolean sameContents(File file, byte[] data) throws Exception {
        // A length mismatch rejects early, so the byte loop only runs for files of equal size.
        if (!file.exists() || file.length() != data.length) return false;
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            int offset = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                for (int i = 0; i < read; i++) {
                    if (buffer[i] != data[offset + i]) return false;
                }
                offset += read;
            }
            return offset == data.length;
        }
    }

    private static byte[] readContents(File file) throws Exception {
        try (FileInputStream input = new FileInputStream(file)) {
            // The buffer is sized from the file length; a short read throws instead of returning a
            // truncated backup.
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            while (offset < data.length) {
                int read = input.read(data, offset, data.length - offset);
                if (read < 0) break;
                offset += read;
            }
            if (offset != data.length) throw new Exception("Unable to back up config.yaml");
            return data;
        }
    }

    private static void writeAtomically(File file, byte[] data) throws Exception {
        File parent = file.getParentFile();
        parent.mkdirs();
        File temp = new File(parent, "config.yaml.installing");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(data);
            // The temp file is synced to disk before the rename so the swapped-in file is complete
            // on storage.
            output.getFD().sync();
        }
        if (file.exists() && !file.delete()) {
            throw new Exception("Unable to replace config.yaml");
        }
        if (!temp.renameTo(file)) {
            throw new Exception("Unable to install config.yaml");
        }
    }

    public static synchronized boolean isInitialized() { return initialized; }

    /**
     * Clears only the flag; the next ensureInitialized will run NativeCore.init and loadConfig
     * again.
     */
    public static synchronized void markStopped() { initialized = false; }

    /**
     * Override slot used for the tunnel mode; every read and write of the mode goes through this
     * index.
     */
    private static final int SESSION_OVERRIDE_SLOT = 1;

    /**
     * Case-insensitive "type: vless" with optional quotes, bounded on both sides by separators, so
     * a type such as "vlessx" is not matched.
     */
    private static final Pattern VLESS_TYPE_PATTERN = Pattern.compile(
        "(?i)(?:^|[,\\s{])type\\s*:\\s*[\\\"']?vless[\\\"']?(?=$|[,\\s}])");
}
