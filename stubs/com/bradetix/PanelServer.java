/*
 * Stand-in for the account panel and its remote configuration document, which can't be had here:
 * the panel is a sign-in and billing service, so this is a plain HTTP server on 127.0.0.1 that
 * keeps its users, orders, tickets and invites in memory. Its checkout never takes a payment:
 * every order stays unpaid.
 */
package com.bradetix;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PanelServer implements AutoCloseable {
    private static final String[][] SERVERS = {
        {"HK 01", "ss", "hk01.panel.test", "8388"},
        {"JP 01", "ss", "jp01.panel.test", "8389"},
    };

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> disabled = new HashSet<>();
    private final Map<String, String> mailedCodes = new HashMap<>();
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private int nextId = 1;

    private static final class Failure extends Exception {
        final int status;
        final JSONObject body;

        Failure(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    public PanelServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The code that sendEmailVerify mailed to this address. */
    public synchronized String mailedCode(String email) {
        return mailedCodes.get(email);
    }

    /** Makes a path such as /api/v1/passport/auth/login answer 404. */
    public synchronized void disable(String path) {
        disabled.add(path);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        int status = 200;
        String body;
        try {
            if ("/config.json".equals(path)) {
                body = new JSONObject().put("api", origin()).toString();
            } else if (disabled.contains(path) || !path.matches("/api/v[12]/.+")) {
                throw fail(404, "Not Found");
            } else if (path.endsWith("/client/subscribe")) {
                body = profile(userByToken(query.get("token")));
            } else {
                Object data = route(path.substring(7), exchange.getRequestHeaders().getFirst("Authorization"), query, form);
                body = new JSONObject().put("data", data).toString();
            }
        } catch (Failure failure) {
            status = failure.status;
            body = failure.body.toString();
        } catch (Exception error) {
            status = 500;
            body = "{\"status\":\"fail\",\"message\":\"" + error.getClass().getSimpleName() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private Object route(String route, String authorization, Map<String, String> query, Map<String, String> form)
            throws Exception {
        String email = form.getOrDefault("email", "");
        switch (route) {
            case "/passport/comm/sendEmailVerify":
                mailedCodes.put(email, String.format("%06d", random.nextInt(1000000)));
                return true;
            case "/passport/auth/register": {
                checkCode(email, form.get("email_code"));
                if (users.containsKey(email)) throw fail(400, "Email already exists");
                JSONObject user = new JSONObject().put("email", email).put("password", form.get("password"))
                    .put("token", secret()).put("codes", new JSONArray()).put("invited", new JSONArray())
                    .put("orders", new JSONArray()).put("tickets", new JSONArray());
                String inviteCode = form.getOrDefault("invite_code", "");
                if (!inviteCode.isEmpty()) {
                    inviter(inviteCode).getJSONArray("invited").put(new JSONObject().put("email", email));
                }
                users.put(email, user);
                return true;
            }
            case "/passport/auth/login": {
                JSONObject user = users.get(email);
                if (user == null || !user.getString("password").equals(form.get("password"))) {
                    throw fail(400, "Incorrect email or password");
                }
                String authData = "Bearer " + secret();
                sessions.put(authData, user);
                return new JSONObject().put("token", user.getString("token")).put("auth_data", authData);
            }
            case "/passport/auth/forget":
                checkCode(email, form.get("email_code"));
                if (!users.containsKey(email)) throw fail(400, "This email is not registered");
                users.get(email).put("password", form.get("password"));
                return true;
            case "/guest/comm/config":
                return new JSONObject().put("is_email_verify", 1).put("is_invite_force", 0).put("app_url", origin());
            case "/client/app/getVersion":
                userByToken(query.get("token"));
                return new JSONObject().put("android_version", "5.0.2")
                    .put("android_download_url", origin() + "/downloads/app.apk");
            default:
                return userRoute(route, session(authorization), query, form);
        }
    }

    private Object userRoute(String route, JSONObject user, Map<String, String> query, Map<String, String> form)
            throws Exception {
        switch (route) {
            case "/user/getSubscribe":
                return new JSONObject().put("email", user.getString("email")).put("token", user.getString("token"))
                    .put("subscribe_url", origin() + "/api/v1/client/subscribe?token=" + user.getString("token"));
            case "/user/server/fetch": {
                JSONArray servers = new JSONArray();
                for (int i = 0; i < SERVERS.length; i++) {
                    servers.put(new JSONObject().put("id", i + 1).put("name", SERVERS[i][0]).put("type", SERVERS[i][1])
                        .put("host", SERVERS[i][2]).put("port", Integer.parseInt(SERVERS[i][3])));
                }
                return servers;
            }
            case "/user/notice/fetch":
                return new JSONArray().put(new JSONObject().put("id", 1).put("title", "Welcome")
                    .put("content", "Welcome, " + user.getString("email")));
            case "/user/info":
                return new JSONObject().put("email", user.getString("email")).put("balance", 0);
            case "/user/stat/getTrafficLog":
                return new JSONArray();
            case "/user/plan/fetch":
                return new JSONArray().put(plan(1)).put(plan(2));
            case "/user/order/getPaymentMethod":
                return new JSONArray().put(new JSONObject().put("id", 1).put("name", "Card").put("payment", "stand-in"));
            case "/user/order/save": {
                String planId = form.getOrDefault("plan_id", "");
                if (!planId.matches("[12]")) throw invalid("plan_id", "The selected plan is invalid");
                String period = form.getOrDefault("period", "");
                if (!period.matches("month_price|year_price")) throw invalid("period", "The selected period is invalid");
                String tradeNo = String.valueOf(System.currentTimeMillis()) + nextId++;
                user.getJSONArray("orders").put(new JSONObject().put("trade_no", tradeNo)
                    .put("plan_id", Integer.parseInt(planId)).put("period", period)
                    .put("total_amount", plan(Integer.parseInt(planId)).getInt(period)).put("status", 0));
                return tradeNo;
            }
            case "/user/order/checkout": {
                JSONObject order = order(user, form.get("trade_no"));
                if (order.getInt("status") != 0) throw fail(400, "Order is not pending");
                if (!"1".equals(form.get("method"))) throw fail(400, "Payment method is not available");
                return origin() + "/pay/" + order.getString("trade_no");
            }
            case "/user/order/cancel": {
                JSONObject order = order(user, form.get("trade_no"));
                if (order.getInt("status") != 0) throw fail(400, "Only pending orders can be cancelled");
                order.put("status", 2);
                return true;
            }
            case "/user/order/fetch":
                return user.getJSONArray("orders");
            case "/user/ticket/save": {
                if (form.getOrDefault("subject", "").isEmpty()) throw invalid("subject", "The subject is required");
                user.getJSONArray("tickets").put(new JSONObject().put("id", nextId++).put("subject", form.get("subject"))
                    .put("level", Integer.parseInt(form.get("level"))).put("status", 0)
                    .put("message", new JSONArray().put(message(form.get("message")))));
                return true;
            }
            case "/user/ticket/fetch":
                return query.containsKey("id") ? ticket(user, query.get("id")) : user.getJSONArray("tickets");
            case "/user/ticket/reply": {
                JSONObject ticket = ticket(user, form.get("id"));
                if (ticket.getInt("status") != 0) throw fail(400, "The ticket is closed");
                ticket.getJSONArray("message").put(message(form.get("message")));
                return true;
            }
            case "/user/ticket/close":
                ticket(user, form.get("id")).put("status", 1);
                return true;
            case "/user/invite/fetch":
                return new JSONObject().put("codes", user.getJSONArray("codes"))
                    .put("stat", new JSONArray().put(user.getJSONArray("invited").length()).put(0).put(0));
            case "/user/invite/save":
                user.getJSONArray("codes").put(new JSONObject().put("code", secret().substring(0, 8)).put("status", 0));
                return true;
            case "/user/invite/details":
                return user.getJSONArray("invited");
            case "/user/getQuickLoginUrl":
            case "/passport/auth/getQuickLoginUrl":
                return origin() + "/#/login?verify=" + secret() + "&redirect="
                    + URLEncoder.encode(form.getOrDefault("redirect", ""), "UTF-8");
            default:
                throw fail(404, "Not Found");
        }
    }

    private String profile(JSONObject user) throws Exception {
        StringBuilder yaml = new StringBuilder("mode: rule\nproxies:\n");
        StringBuilder names = new StringBuilder();
        for (String[] node : SERVERS) {
            yaml.append("  - {name: \"").append(node[0]).append("\", type: ").append(node[1])
                .append(", server: ").append(node[2]).append(", port: ").append(node[3])
                .append(", cipher: aes-128-gcm, password: \"").append(user.getString("token")).append("\"}\n");
            names.append(names.length() == 0 ? "" : ", ").append('"').append(node[0]).append('"');
        }
        return yaml.append("proxy-groups:\n  - {name: SELECT, type: select, proxies: [").append(names)
            .append("]}\nrules:\n  - MATCH,SELECT\n").toString();
    }

    private JSONObject session(String authorization) throws Exception {
        JSONObject user = authorization == null ? null : sessions.get(authorization);
        if (user == null) throw new Failure(403, new JSONObject().put("error", "Unauthenticated"));
        return user;
    }

    private JSONObject userByToken(String token) throws Exception {
        for (JSONObject user : users.values()) {
            if (user.getString("token").equals(token)) return user;
        }
        throw fail(403, "Token is invalid");
    }

    private JSONObject inviter(String code) throws Exception {
        for (JSONObject user : users.values()) {
            JSONArray codes = user.getJSONArray("codes");
            for (int i = 0; i < codes.length(); i++) {
                if (codes.getJSONObject(i).getString("code").equals(code)) return user;
            }
        }
        throw invalid("invite_code", "Invalid invite code");
    }

    private JSONObject order(JSONObject user, String tradeNo) throws Exception {
        JSONArray orders = user.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).getString("trade_no").equals(tradeNo)) return orders.getJSONObject(i);
        }
        throw fail(400, "Order does not exist");
    }

    private JSONObject ticket(JSONObject user, String id) throws Exception {
        JSONArray tickets = user.getJSONArray("tickets");
        for (int i = 0; i < tickets.length(); i++) {
            if (String.valueOf(tickets.getJSONObject(i).getInt("id")).equals(id)) return tickets.getJSONObject(i);
        }
        throw fail(400, "Ticket does not exist");
    }

    private void checkCode(String email, String code) throws Exception {
        if (code == null || !code.equals(mailedCodes.get(email))) {
            throw invalid("email_code", "Incorrect email verification code");
        }
    }

    private static JSONObject plan(int id) throws Exception {
        return new JSONObject().put("id", id).put("name", id == 1 ? "Basic" : "Plus").put("month_price", id * 1000)
            .put("year_price", id * 12000);
    }

    private static JSONObject message(String text) throws Exception {
        return new JSONObject().put("message", text).put("is_me", true);
    }

    private String secret() {
        return String.format("%032x", new java.math.BigInteger(128, random));
    }

    private static Failure fail(int status, String message) throws Exception {
        return new Failure(status, new JSONObject().put("status", "fail").put("message", message));
    }

    private static Failure invalid(String field, String message) throws Exception {
        return new Failure(422, new JSONObject().put("errors", new JSONObject().put(field, new JSONArray().put(message))));
    }

    private static Map<String, String> decode(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return values;
        for (String pair : encoded.split("&")) {
            int split = pair.indexOf('=');
            values.put(URLDecoder.decode(split < 0 ? pair : pair.substring(0, split), StandardCharsets.UTF_8),
                split < 0 ? "" : URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
        }
        return values;
    }
}
