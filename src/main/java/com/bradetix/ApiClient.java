/*
 * Wraps an XBoard-style JSON HTTP API for an Android client: it resolves the API origin from a
 * remote config document, keeps a Bearer token in SecureStore, and offers account, order, ticket,
 * invite and profile calls. Most public methods go through request, which retries GET calls on
 * network failure and then calls requestOnceAt. requestOnceAt builds origin + apiPath + path,
 * posts an optional form body, parses the JSON envelope and throws ApiException for a non-2xx
 * status or a "fail" status. requireData, requireObject and requireArray then unwrap the
 * envelope's "data" field. Every connection is opened on a non-VPN network when one exists.
 */
package com.bradetix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance may be shared across threads: apiOrigin and auth are volatile so one thread sees
 * another's writes, and origin resolution is serialized by the two synchronized methods.
 */
public final class ApiClient {
    /**
     * PREFS names the SecureStore, and KEY_API and KEY_AUTH are the two entries this class reads
     * in the constructor and writes later.
     */
    private static final String PREFS = "www_account";
    private static final String KEY_API = "api_origin";
    private static final String KEY_AUTH = "auth_data";
    private static final String API_PATH = "/api/v1";
    private static final int READ_TIMEOUT_MS = 45000;
    private static final int CONNECT_TIMEOUT_MS = 25000;
    /**
     * The profile download gets twice the normal read timeout because it is a raw file rather than
     * a small JSON reply; the connect timeout stays the same.
     */
    private static final int PROFILE_READ_TIMEOUT_MS = 90000;
    /**
     * Shared by request for GET calls, the profile download and the remote config fetch;
     * waitBeforeRetry also uses it to skip the pause after the last attempt.
     */
    private static final int GET_ATTEMPTS = 3;
    /**
     * Counted per API path, so a login can make up to two tries on /api/v1 and, only after a 404
     * or 405 there, up to two on /api/v2.
     */
    private static final int LOGIN_ATTEMPTS = 2;
    /**
     * remoteConfigAddress turns this table into the default config address by XOR with
     * REMOTE_CONFIG_XOR, one char per byte.
     */
    private static final byte[] REMOTE_CONFIG = {
        50, 46, 46, 42, 41, 96, 117, 117, 57, 52, 107, 105, 99, 116, 53, 41,
        41, 119, 57, 52, 119, 50, 59, 52, 61, 32, 50, 53, 47, 116, 59, 54,
        51, 35, 47, 52, 57, 41, 116, 57, 53, 55, 117, 57, 53, 52, 60, 51,
        61, 116, 48, 41, 53, 52
    };
    private static final int REMOTE_CONFIG_XOR = 0x5a;

    private final SecureStore secureStore;
    private final ConnectivityManager connectivityManager;
    private volatile String apiOrigin;
    /**
     * Complete Authorization header value; saveAuth always stores it with a "Bearer " prefix, and
     * logout sets it to null.
     */
    private volatile String auth;

    /**
     * Loads the saved origin and token so that a restarted app is still logged in and can send
     * requests before any network round trip.
     */
    public ApiClient(Context context) {
        Context appContext = context.getApplicationContext();
        secureStore = new SecureStore(appContext, PREFS);
        // The cast result may be null, and openOutsideVpn then falls back to the default network.
        connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        apiOrigin = secureStore.get(KEY_API);
        auth = secureStore.get(KEY_AUTH);
    }

    public String getAuth() {
        return auth;
    }

    /**
     * Checks only that a token is stored locally; the server is not asked whether it is still
     * valid.
     */
    public boolean isLoggedIn() {
        String value = getAuth();
        return value != null && !value.isEmpty();
    }

    /**
     * Example: "abc" becomes "Bearer abc", and "bearer abc" is kept as it is because the prefix
     * test ignores case. A null value is treated as empty.
     */
    public void saveAuth(String value) {
        String normalized = value == null ? "" : value.trim();
        // Compares the first seven characters without regard to case; a value shorter than seven
        // characters fails the test and gets the prefix.
        if (!normalized.regionMatches(true, 0, "Bearer ", 0, 7)) {
            normalized = "Bearer " + normalized;
        }
        auth = normalized;
        secureStore.put(KEY_AUTH, normalized);
    }

    /**
     * Clears only the local token, with no server call; the cached apiOrigin is left in place.
     */
    public void logout() {
        auth = null;
        secureStore.remove(KEY_AUTH);
    }

    /**
     * On success the token from the reply's data object is saved with saveAuth, so later
     * authorized calls use it. Credential errors come back as ApiException and are never retried.
     */
    public JSONObject login(String email, String password) throws Exception {
        LinkedHashMap<String, String> body = new LinkedHashMap<>();
        body.put("email", email == null ? "" : email.trim());
        body.put("password", password);

        // Fetches the remote config on every login, and uses the saved origin if that fetch fails.
        String api = refreshApiOrigin();
        String[] apiPaths = { API_PATH, "/api/v2" };
        // 先走 /api/v1；该入口返回 404/405 时再尝试 /api/v2。
        for (int pathIndex = 0; pathIndex < apiPaths.length; pathIndex++) {
            String apiPath = apiPaths[pathIndex];
            for (int attempt = 1; attempt <= LOGIN_ATTEMPTS; attempt++) {
                try {
                    JSONObject response = requireObject(
                        requestOnceAt(api, apiPath, "/passport/auth/login", "POST", body, false));
                    // Read from the unwrapped data object that requireObject returns, not from the
                    // top level of the envelope.
                    String value = response.optString("auth_data", "").trim();
                    if (value.isEmpty()) {
                        throw new IOException("XBoard login response is missing auth_data");
                    }
                    saveAuth(value);
                    return response;
                } catch (ApiException exception) {
                    // ApiException has to be caught before IOException because it is a subclass;
                    // otherwise a server rejection would be retried as if it were a network fault.
                    boolean tryNextApiPath = pathIndex == 0
                        && (exception.statusCode == 404 || exception.statusCode == 405);
                    if (!tryNextApiPath) {
                        throw exception;
                    }
                    // Leaves the attempt loop for this path, and the outer loop moves on to
                    // /api/v2.
                    break;
                } catch (IOException transientFailure) {
                    if (attempt >= LOGIN_ATTEMPTS) throw transientFailure;
                    // 网络失败时重新读取远程配置，再用得到的入口重试。
                    api = refreshApiOrigin();
                    waitBeforeLoginRetry(attempt);
                }
            }
        }
        // Needed by the compiler; in the loops above every path either returns or throws.
        throw new IOException("Login service is temporarily unavailable");
    }

    public JSONObject getGuestConfig() throws Exception {
        return requireObject(request("/guest/comm/config", "GET", null, false));
    }

    /**
     * The trimmed token is URL-encoded into the query. The /api/v1 call goes through request and
     * gets the GET retries.
     */
    public JSONObject getAppVersion(String token) throws Exception {
        if (token == null || token.trim().isEmpty()) {
            throw new IOException("Subscription token is unavailable");
        }
        // 先按 /api/v1 读取版本信息；该路径返回 404/405 时改用 /api/v2。
        String endpoint = "/client/app/getVersion?token=" + URLEncoder.encode(token.trim(), "UTF-8");
        try {
            return requireObject(request(endpoint, "GET", null, false));
        } catch (ApiException exception) {
            if (exception.statusCode != 404 && exception.statusCode != 405) {
                throw exception;
            }
        }
        // The /api/v2 fallback is a single attempt with no retry.
        return requireObject(requestOnceAt(ensureApiOrigin(), "/api/v2", endpoint, "GET", null, false));
    }

    public void sendEmailVerify(String email) throws Exception {
        LinkedHashMap<String, String> body = new LinkedHashMap<>();
        body.put("email", email);
        // The field is sent empty on every request.
        body.put("recaptcha_data", "");
        request("/passport/comm/sendEmailVerify", "POST", body, false);
    }

    /**
     * re_password repeats password, and a null invite code is sent as an empty value.
     */
    public void registerAccount(String email, String password, String verifyCode, String inviteCode) throws Exception {
        LinkedHashMap<String, String> body = new LinkedHashMap<>();
        body.put("email", email);
        body.put("password", password);
        body.put("re_password", password);
        body.put("email_code", verifyCode);
        body.put("invite_code", inviteCode == null ? "" : inviteCode);
        body.put("recaptcha_data", "");
        request("/passport/auth/register", "POST", body, false);
    }

    public void resetPassword(String email, String password, String verifyCode) throws Exception {
        LinkedHashMap<String, String> body = new LinkedHashMap<>();
        body.put("email", email);
        body.put("password", password);
        body.put("re_password", password);
        body.put("email_code", verifyCode);
        request("/passport/auth/forget", "POST", body, false);
    }

    public JSONObject getSubscribe() throws Exception {
        return requireObject(request("/user/getSubscribe", "GET", null, true));
    }

    public JSONArray getServers() throws Exception {
        return requireArray(request("/user/server/fetch", "GET", null, true));
    }

    public JSONArray getNotices() throws Exception {
        return requireArray(request("/user/notice/fetch", "GET", null, true));
    }

    public JSONArray getPlans() throws Exception {
        return requireArray(request("/user/plan/fetch", "GET", null, true));
    }

    public JSONArray getOrders() throws Exception {
        return requireArray(request("/user/order/fetch", "GET", null, true));
    }

    public JSONArray getTrafficLogs() throws Exception {
        return requireArray(request("/user/stat/getTrafficLog", "GET", null, true));
    }

    /**
     * POST, so request makes a single attempt. The order number comes back either as a bare string
     * in data or as data.trade_no.
     */
    public String saveOrder(int planId, String period) throws Exception {
        LinkedHashMap<String, String> body = new LinkedHashMap<>();
        body.put("plan_id", String.valueOf(planId));
        body.put("period", period);
        Object data = requireData(request("/user/order/save", "POST", body, true));
        if (data instanceof String) {
            return (String) data;
        }
        if (data instanceof JSONObject) {
            String tradeNo = ((JSONObject) data).optString("trade_no", "");
            if (!tradeNo.isEmpty()) {
                return tradeNo;
            }
        }
        throw new IOException("Order number is unavailable");
    }

    public JSONArray getPaymentMethods() throws Exception {
        return requireArray(request("/user/order/getPaymentMethod", "GET", null, true));
    }

    /**
     * Returns the whole envelope rather than unwrapped data, so the caller reads data itself.
     */
    public JSONObject checkoutOrder(String tradeNo, int methodId) throws Exception {
        LinkedHashMap<String, String> body = new LinkedHashMap<>();
        body.put("trade_no", tradeNo);
        body.put("method", String.valueOf(methodId));
        return request("/user/order/checkout", "POST", body, true);
    }

    public void cancelOrder(String tradeNo) throws Exception {
        LinkedHashMap<String, String> body = new LinkedHashMap<>();
        body.put("trade_no", tradeNo);
        request("/user/order/cancel", "POST", body, true);
    }

    public JSONObject getAccountInfo() throws Exception {
        return requireObject(request("/user/info", "GET", null, true));
    }

    public JSONArray getTickets() throws Exception {
        return requireArray(request("/user/ticket/fetch", "GET", null, true));
    }

    public JSONObject getTicket(long ticketId) throws Exception {
        return requireObject(request("/user/ticket/fetch?id=" + ticketId, "GET", null, true));
    }

    public void saveTicket(String subject, int level, String message) throws Exception {
        LinkedHashMap<String, String> body = new LinkedHashMap<>();
        body.put("subject", subject);
        body.put("level", String.valueOf(level));
        body.put("message", message);
        request("/user/ticket/save", "POST", body, true);
    }

    public void replyTicket(long ticketId, String message) throws Exception {
        LinkedHashMap<String, String> body = new LinkedHashMap<>();
        body.put("id", String.valueOf(ticketId));
        body.put("message", message);
        request("/user/ticket/reply", "POST", body, true);
    }

    public void closeTicket(long ticketId) throws Exception {
        LinkedHashMap<String, String> body = new LinkedHashMap<>();
        body.put("id", String.valueOf(ticketId));
        request("/user/ticket/close", "POST", body, true);
    }

    public JSONObject getInviteInfo() throws Exception {
        return requireObject(request("/user/invite/fetch", "GET", null, true));
    }

    /**
     * Accepts several reply shapes. An array is returned as it is; for an object, data.data is
     * tried and then data.list. An object with neither field becomes a one-element array, and any
     * other non-null value gives an empty array.
     */
    public JSONArray getInviteDetails() throws Exception {
        Object data = requireData(request("/user/invite/details", "GET", null, true));
        if (data instanceof JSONArray) {
            return (JSONArray) data;
        }
        if (data instanceof JSONObject) {
            JSONObject value = (JSONObject) data;
            JSONArray direct = value.optJSONArray("data");
            if (direct == null) {
                direct = value.optJSONArray("list");
            }
            if (direct != null) {
                return direct;
            }
            JSONArray array = new JSONArray();
            array.put(value);
            return array;
        }
        return new JSONArray();
    }

    public void generateInviteCode() throws Exception {
        // Sent as GET, so request may repeat it up to three times after network failures.
        request("/user/invite/save", "GET", null, true);
    }

    /**
     * Both endpoints are POST and are tried once each. The URL comes from a string data value, or
     * from data.url, or else data.data.
     */
    public String getQuickLoginUrl(String redirect) throws Exception {
        LinkedHashMap<String, String> body = new LinkedHashMap<>();
        // /user/getQuickLoginUrl 返回 404/405 时回退到 /passport/auth/getQuickLoginUrl。
        body.put("redirect", redirect);
        JSONObject response;
        try {
            response = request("/user/getQuickLoginUrl", "POST", body, true);
        } catch (ApiException exception) {
            if (exception.statusCode != 404 && exception.statusCode != 405) {
                throw exception;
            }
            response = request("/passport/auth/getQuickLoginUrl", "POST", body, true);
        }
        Object data = requireData(response);
        if (data instanceof String) {
            return (String) data;
        }
        if (data instanceof JSONObject) {
            JSONObject value = (JSONObject) data;
            String url = value.optString("url", value.optString("data", ""));
            if (!url.isEmpty()) {
                return url;
            }
        }
        throw new IOException("Quick login URL is unavailable");
    }

    /**
     * Writes to config.yaml.download first, so a failed write deletes only that file and leaves
     * the existing config.yaml untouched.
     */
    public File downloadProfile(String token, File targetDir) throws Exception {
        byte[] yamlBytes = downloadProfileBytes(token);

        // The result is not checked; if the directory is still missing, FileOutputStream fails and
        // the temp-file cleanup runs.
        targetDir.mkdirs();
        File target = new File(targetDir, "config.yaml");
        File temp = new File(targetDir, "config.yaml.download");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(yamlBytes);
        } catch (IOException exception) {
            temp.delete();
            throw exception;
        }
        // File.renameTo is not guaranteed to overwrite an existing target, so the old file is
        // deleted before the rename.
        if (target.exists() && !target.delete()) {
            throw new IOException("Unable to replace old profile");
        }
        if (!temp.renameTo(target)) {
            throw new IOException("Unable to commit downloaded profile");
        }
        return target;
    }

    /**
     * Always uses /api/v1. A reply that fails the content check raises IOException like a network
     * error, so it is retried up to three times.
     */
    public byte[] downloadProfileBytes(String token) throws Exception {
        String api = ensureApiOrigin();
        String encodedToken = URLEncoder.encode(token, "UTF-8");
        String endpoint = api + API_PATH + "/client/subscribe?token=" + encodedToken + "&flag=meta&types=all";
        for (int attempt = 1; attempt <= GET_ATTEMPTS; attempt++) {
            try {
                HttpURLConnection connection = open(endpoint, CONNECT_TIMEOUT_MS, PROFILE_READ_TIMEOUT_MS);
                connection.setRequestMethod("GET");
                // Replaces the User-Agent that open set, for this request only.
                connection.setRequestProperty("User-Agent", "meta/1.19.28");
                byte[] yamlBytes = executeBytes(connection);

                String yamlText = new String(yamlBytes, StandardCharsets.UTF_8);
                // Example: a 15-character body is rejected by length alone; a long body is
                // accepted only if it contains "proxies:" or "proxy-providers:".
                if (yamlText.length() < 20 || (!yamlText.contains("proxies:") && !yamlText.contains("proxy-providers:"))) {
                    throw new IOException("Downloaded subscription is not a valid Clash profile");
                }
                return yamlBytes;
            } catch (IOException exception) {
                if (attempt >= GET_ATTEMPTS) throw exception;
                waitBeforeRetry(attempt);
            }
        }
        // Needed by the compiler; the loop always returns or throws.
        throw new IOException("Subscription service is temporarily unavailable");
    }

    /**
     * GET gets three attempts, with pauses of 1000 ms and then 2500 ms, and other methods get one,
     * so a POST is never sent twice. An ApiException means the server answered, so it is rethrown
     * without retry.
     */
    private JSONObject request(String path, String method, Map<String, String> formBody, boolean authorized) throws Exception {
        int attempts = "GET".equals(method) ? GET_ATTEMPTS : 1;
        for (int attempt = 1; attempt <= attempts; attempt++) {
            try {
                return requestOnce(path, method, formBody, authorized);
            } catch (ApiException exception) {
                throw exception;
            } catch (IOException exception) {
                if (attempt >= attempts) throw exception;
                waitBeforeRetry(attempt);
            }
        }
        throw new IOException("Service is temporarily unavailable");
    }

    private JSONObject requestOnce(String path, String method, Map<String, String> formBody, boolean authorized) throws Exception {
        return requestOnceAt(ensureApiOrigin(), API_PATH, path, method, formBody, authorized);
    }

    /**
     * The origin and API path are parameters so that login and the v2 fallbacks can target /api/v2
     * or a refreshed origin.
     */
    private JSONObject requestOnceAt(
        String origin, String apiPath, String path, String method, Map<String, String> formBody,
        boolean authorized) throws Exception {
        HttpURLConnection connection = open(origin + apiPath + path);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        if (authorized) {
            String authData = getAuth();
            // A missing token raises a plain IOException before any connection is made, so request
            // treats it like a network failure and retries it.
            if (authData == null || authData.isEmpty()) {
                throw new IOException("Not logged in");
            }
            connection.setRequestProperty("Authorization", authData);
        }

        try {
            if (formBody != null) {
                byte[] body = encodeForm(formBody).getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // A fixed length lets the body be streamed without buffering and sends a
                // Content-Length header.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }

            int status = connection.getResponseCode();
            // getErrorStream can return null; readAll then yields an empty body, which fails JSON
            // parsing and is reported as invalid JSON.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String raw = new String(readAll(stream), StandardCharsets.UTF_8);
            JSONObject json;
            try {
                json = new JSONObject(raw);
            } catch (JSONException exception) {
                throw new IOException("Server returned invalid JSON (HTTP " + status + ")");
            }
            // An HTTP 200 whose JSON has status "fail" still becomes an ApiException carrying code
            // 200.
            if (status < 200 || status >= 300 || "fail".equals(json.optString("status"))) {
                throw new ApiException(status, responseMessage(json, status));
            }
            return json;
        } finally {
            // Runs on every exit path, including the parse and ApiException throws.
            connection.disconnect();
        }
    }

    /**
     * Synchronized together with refreshApiOrigin, so two threads never fetch the remote config at
     * the same time.
     */
    private synchronized String ensureApiOrigin() throws Exception {
        if (apiOrigin != null && !apiOrigin.isEmpty()) {
            return apiOrigin;
        }
        return fetchAndSaveApiOrigin();
    }

    /**
     * Always fetches, unlike ensureApiOrigin; a failure is rethrown only when no origin was cached
     * before.
     */
    private synchronized String refreshApiOrigin() throws Exception {
        // 远程配置读取失败时沿用已保存的入口。
        String previous = apiOrigin;
        try {
            return fetchAndSaveApiOrigin();
        } catch (Exception exception) {
            if (previous != null && !previous.isEmpty()) {
                return previous;
            }
            throw exception;
        }
    }

    /**
     * Called only from the two synchronized methods, which guard the writes to apiOrigin and the
     * store.
     */
    private String fetchAndSaveApiOrigin() throws Exception {
        byte[] raw = null;
        // The loop stops as soon as raw is set. After the third failure waitBeforeRetry returns at
        // once, so the pauses total 3500 ms.
        for (int attempt = 1; attempt <= GET_ATTEMPTS && raw == null; attempt++) {
            try {
                HttpURLConnection connection = open(remoteConfigAddress());
                connection.setRequestMethod("GET");
                raw = executeBytes(connection);
            } catch (IOException exception) {
                waitBeforeRetry(attempt);
            }
        }
        if (raw == null) {
            throw new IOException("Unable to load service configuration");
        }
        // Malformed JSON raises JSONException rather than IOException; refreshApiOrigin still
        // catches it because it catches Exception.
        JSONObject config = new JSONObject(new String(raw, StandardCharsets.UTF_8));
        String remoteOrigin = config.optString("api", "");
        while (remoteOrigin.endsWith("/")) {
            remoteOrigin = remoteOrigin.substring(0, remoteOrigin.length() - 1);
        }
        if (!remoteOrigin.startsWith("http://") && !remoteOrigin.startsWith("https://")) {
            throw new IOException("Remote API configuration is invalid");
        }
        apiOrigin = remoteOrigin;
        secureStore.put(KEY_API, remoteOrigin);
        return remoteOrigin;
    }

    private HttpURLConnection open(String address) throws IOException {
        return open(address, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
    }

    private HttpURLConnection open(String address, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) openOutsideVpn(new URL(address));
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        connection.setUseCaches(false);
        // HttpURLConnection does not follow a redirect that changes the protocol, such as http to
        // https, even with this flag set.
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", "BRADETIX-Android/5.0.2");
        return connection;
    }

    /**
     * Network.openConnection binds the connection to that network, so traffic avoids an active
     * VPN. The first validated match wins, following the order that getAllNetworks returns.
     */
    private URLConnection openOutsideVpn(URL url) throws IOException {
        // 优先使用已验证的非 VPN 互联网网络，其次任一非 VPN 互联网网络，都没有时走默认网络。
        if (connectivityManager == null) {
            return url.openConnection();
        }
        Network fallback = null;
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                continue;
            }
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                return network.openConnection(url);
            }
            // Keeps the first network that has internet access and is not a VPN but has not been
            // validated yet, for use if no validated one turns up.
            if (fallback == null) {
                fallback = network;
            }
        }
        if (fallback != null) {
            return fallback.openConnection(url);
        }
        return url.openConnection();
    }

    /**
     * Any non-null property value wins, even an empty one.
     */
    private static String remoteConfigAddress() {
        // The system property "bradetix.remoteConfig" points the document at another address.
        String configured = System.getProperty("bradetix.remoteConfig");
        if (configured != null) {
            return configured;
        }
        char[] value = new char[REMOTE_CONFIG.length];
        for (int index = 0; index < REMOTE_CONFIG.length; index++) {
            // The & 0xff mask turns the signed byte into 0..255 before the XOR.
            value[index] = (char) ((REMOTE_CONFIG[index] & 0xff) ^ REMOTE_CONFIG_XOR);
        }
        return new String(value);
    }

    /**
     * Reads the body even on an error status, and disconnects in every case. A non-2xx status
     * becomes a plain IOException, not ApiException, so callers retry it.
     */
    private static byte[] executeBytes(HttpURLConnection connection) throws IOException {
        try {
            int status = connection.getResponseCode();
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] data = readAll(stream);
            if (status < 200 || status >= 300) {
                throw new IOException("Service returned HTTP " + status);
            }
            return data;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Attempt 1 waits 1000 ms, attempt 2 waits 2500 ms, and attempt 3 or later returns at once.
     * Interruption restores the interrupt flag and throws IOException; thrown from inside a catch
     * block, that exception leaves the caller's retry loop.
     */
    private static void waitBeforeRetry(int attempt) throws IOException {
        if (attempt >= GET_ATTEMPTS) {
            return;
        }
        long delayMs = attempt == 1 ? 1000L : 2500L;
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("Request interrupted", exception);
        }
    }

    private static void waitBeforeLoginRetry(int attempt) throws IOException {
        // 只在网络链路失败时调用；账号密码错误不会重试。
        long delayMs = attempt == 1 ? 1200L : 2500L;
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("Login interrupted", exception);
        }
    }

    /**
     * Order of preference: message, then a string error, then the first entry of errors, then a
     * generic text. Example: {"errors":{"email":["taken"]}} gives "taken", where the key is the
     * first one returned by names().
     */
    private static String responseMessage(JSONObject json, int status) {
        String message = json.optString("message", "").trim();
        if (!message.isEmpty()) {
            return message;
        }
        Object error = json.opt("error");
        if (error instanceof String && !((String) error).trim().isEmpty()) {
            return ((String) error).trim();
        }
        JSONObject errors = json.optJSONObject("errors");
        if (errors != null) {
            JSONArray names = errors.names();
            if (names != null && names.length() > 0) {
                Object value = errors.opt(names.optString(0));
                if (value instanceof JSONArray && ((JSONArray) value).length() > 0) {
                    String first = ((JSONArray) value).optString(0, "").trim();
                    if (!first.isEmpty()) {
                        return first;
                    }
                } else if (value instanceof String && !((String) value).trim().isEmpty()) {
                    return ((String) value).trim();
                }
            }
        }
        return "XBoard request failed (HTTP " + status + ")";
    }

    /**
     * A null stream gives an empty array. The stream is closed only after a full read.
     */
    private static byte[] readAll(InputStream stream) throws IOException {
        if (stream == null) {
            return new byte[0];
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = stream.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
        stream.close();
        return output.toByteArray();
    }

    /**
     * Entries keep the map's insertion order, and null values are sent as empty. Example:
     * {"email":"a b","password":null} encodes to "email=a+b&password=".
     */
    private static String encodeForm(Map<String, String> body) throws Exception {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : body.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            builder.append('=');
            builder.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return builder.toString();
    }

    /**
     * A missing or JSON-null data field raises IOException with the server's message, or with a
     * default text when there is none.
     */
    private static Object requireData(JSONObject json) throws Exception {
        Object data = json.opt("data");
        if (data == null || data == JSONObject.NULL) {
            throw new IOException(json.optString("message", "Response data is empty"));
        }
        return data;
    }

    private static JSONObject requireObject(JSONObject json) throws Exception {
        Object data = requireData(json);
        if (!(data instanceof JSONObject)) {
            throw new IOException("Expected an object response");
        }
        return (JSONObject) data;
    }

    private static JSONArray requireArray(JSONObject json) throws Exception {
        Object data = requireData(json);
        if (data instanceof JSONArray) {
            return (JSONArray) data;
        }
        // 列表也可能包在对象的下列字段中。
        if (data instanceof JSONObject) {
            JSONObject object = (JSONObject) data;
            // Keys are tried in this order and the first array found wins; for example
            // {"servers":[...]} returns that array.
            String[] keys = {"data", "list", "servers", "plans", "notices", "orders", "details", "tickets"};
            for (String key : keys) {
                JSONArray array = object.optJSONArray(key);
                if (array != null) {
                    return array;
                }
            }
        }
        throw new IOException("Expected an array response");
    }

    /**
     * Because it extends IOException, catch blocks must list it first. statusCode can be a 2xx
     * value when the body reported status "fail".
     */
    public static final class ApiException extends IOException {
        private static final long serialVersionUID = 1L;

        public final int statusCode;

        public ApiException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }
}
