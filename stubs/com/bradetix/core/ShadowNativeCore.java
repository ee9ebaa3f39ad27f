/*
 * Stand-in for the native proxy core (libclash and libwwwbridge), which can't be had here: a
 * Robolectric shadow of NativeCore, registered in robolectric.properties. It loads config.yaml with
 * SnakeYAML and keeps the groups, their selections and the overrides in memory; it starts no
 * tunnel and no HTTP proxy.
 */
package com.bradetix.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.yaml.snakeyaml.Yaml;

@Implements(NativeCore.class)
public class ShadowNativeCore {
    private static final Map<Integer, String> overrides = new TreeMap<>();
    private static final Map<String, Group> groups = new LinkedHashMap<>();
    private static final Map<String, String> types = new LinkedHashMap<>();
    private static String mode;

    private static final class Group {
        final String type;
        final List<String> members;
        String now;

        Group(String type, List<String> members) {
            this.type = type;
            this.members = members;
            now = members.isEmpty() ? "" : members.get(0);
        }
    }

    /**
     * The empty body takes the place of NativeCore's static initializer under Robolectric, so none
     * of that class's static setup runs in tests.
     */
    @Implementation
    protected static void __staticInitializer__() {}

    /**
     * The home directory, version name and SDK version are all ignored here; this stub sets up
     * nothing.
     */
    @Implementation
    protected static void init(String homeDir, String versionName, int sdkVersion) {}

    @Implementation
    protected static void stopTun() {}

    @Implementation
    protected static void stopHttp() {}

    @Implementation
    protected static void reset() {
        groups.clear();
        types.clear();
        mode = null;
    }

    /** Loads the config.yaml in the given profile directory; "" when it loads, else the error. */
    @Implementation
    protected static String loadConfig(String path) throws Exception {
        Map<?, ?> profile;
        try (InputStream input = new FileInputStream(new File(path, "config.yaml"))) {
            Object document = new Yaml().load(input);
            if (!(document instanceof Map)) return "profile is not a YAML map";
            profile = (Map<?, ?>) document;
        } catch (Exception error) {
            return "unable to parse profile: " + error.getMessage();
        }
        Map<String, String> kinds = new LinkedHashMap<>();
        kinds.put("DIRECT", "Direct");
        kinds.put("REJECT", "Reject");
        for (Map<?, ?> proxy : maps(profile.get("proxies"))) {
            if (proxy.get("name") == null || proxy.get("type") == null) {
                return "proxy is missing its name or type";
            }
            kinds.put(String.valueOf(proxy.get("name")), String.valueOf(proxy.get("type")));
        }
        Map<String, Group> loaded = new LinkedHashMap<>();
        for (Map<?, ?> group : maps(profile.get("proxy-groups"))) {
            List<String> members = new ArrayList<>();
            if (group.get("proxies") instanceof List) {
                for (Object member : (List<?>) group.get("proxies")) members.add(String.valueOf(member));
            }
            String name = String.valueOf(group.get("name"));
            loaded.put(name, new Group(String.valueOf(group.get("type")), members));
            kinds.put(name, String.valueOf(group.get("type")));
        }
        for (Map.Entry<String, Group> group : loaded.entrySet()) {
            for (String member : group.getValue().members) {
                if (!kinds.containsKey(member)) {
                    return "group " + group.getKey() + " refers to unknown proxy " + member;
                }
            }
        }
        String loadedMode = profile.get("mode") == null ? "rule" : String.valueOf(profile.get("mode"));
        for (String override : overrides.values()) {
            if (!override.isEmpty()) loadedMode = new JSONObject(override).optString("mode", loadedMode);
        }
        reset();
        types.putAll(kinds);
        groups.put("GLOBAL", new Group("select", new ArrayList<>(kinds.keySet())));
        groups.putAll(loaded);
        mode = loadedMode;
        return "";
    }

    @Implementation
    protected static String queryGroupNames(boolean excludeNotSelectable) {
        JSONArray names = new JSONArray();
        for (Map.Entry<String, Group> group : groups.entrySet()) {
            if ("GLOBAL".equals(group.getKey())) continue;
            if (!excludeNotSelectable || "select".equals(group.getValue().type)) names.put(group.getKey());
        }
        return names.toString();
    }

    @Implementation
    protected static String queryGroup(String name, String sort) throws Exception {
        Group group = groups.get(name);
        if (group == null) return "";
        JSONArray proxies = new JSONArray();
        for (String member : group.members) {
            proxies.put(new JSONObject().put("name", member).put("type", types.get(member))
                .put("isGroup", groups.containsKey(member)));
        }
        return new JSONObject().put("name", name).put("type", group.type).put("now", group.now)
            .put("proxies", proxies).toString();
    }

    @Implementation
    protected static boolean patchSelector(String group, String name) {
        Group selector = groups.get(group);
        if (selector == null || !"select".equals(selector.type) || !selector.members.contains(name)) {
            return false;
        }
        selector.now = name;
        return true;
    }

    @Implementation
    protected static String readOverride(int slot) {
        return overrides.getOrDefault(slot, "");
    }

    @Implementation
    protected static void writeOverride(int slot, String content) {
        overrides.put(slot, content);
    }

    @Implementation
    protected static String queryTunnelState() throws Exception {
        return new JSONObject().put("mode", mode).toString();
    }

    @Resetter
    public static void clearState() {
        overrides.clear();
        reset();
    }

    private static List<Map<?, ?>> maps(Object value) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (value instanceof List) {
            for (Object item : (List<?>) value) if (item instanceof Map) result.add((Map<?, ?>) item);
        }
        return result;
    }
}
