/**
 * Stand-in for the game platform server that the SDK's network.Request talks to. It listens on
 * 127.0.0.1 and computes its answers from what it is sent and from a small data file
 * (stubs/server/game-info.json: terms and privacy pages, notices, Naver auth, cafe id, pgmp page
 * and app data, debug flags; a value starting with "/" is a page of this server).
 * <p>
 * Wire: POST of a JSON body with api_key, package, language, user_token (and fcm_token) plus the
 * request's own fields; answer {"code":0,"message":"","data":...}. Codes: 400 bad request,
 * 401 wrong api key, 403 unknown user token, 404 unknown path / no such account, or the code a
 * test set with setError. GET /onestore/payment?billing_token=.. is the OneStore payment page;
 * any other GET is a tiny page naming its path.
 */
package com.dranoto.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlatformServer {

    public static final String DATA_FILE = "stubs/server/game-info.json";

    private final String apiKey;
    private final String baseUrl;
    private final HttpServer server;
    private final JSONObject gameInfo;

    private final Map<String, JSONObject> lastBodies = new HashMap<>();
    private final Map<String, List<JSONObject>> allBodies = new HashMap<>();
    private final Map<String, Object[]> errors = new HashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<String> paidProducts = new ArrayList<>();
    private int channelInterval = 300;
    private int orderCount;

    private static final class Account {
        String email;
        String status = "normal";
        String memo;
        boolean push = true;
        boolean night;
        String channel;
        JSONObject data = new JSONObject();
    }

    private static final class Order {
        String market;
        String productId;
        JSONObject payload;
        Account owner;
        String orderId;
        boolean consumed;
    }

    /** Starts on 127.0.0.1:port with the game information of DATA_FILE. */
    public PlatformServer(int port, String apiKey) throws IOException, JSONException {
        this(port, apiKey, new File(DATA_FILE));
    }

    public PlatformServer(int port, String apiKey, File dataFile) throws IOException, JSONException {
        this.apiKey = apiKey;
        this.baseUrl = "http://127.0.0.1:" + port;
        this.gameInfo = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    // ---- test-facing calls ----

    /** From now on no answer comes: connections are refused. */
    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return baseUrl;
    }

    /** Sets one field of the game information (null removes it), e.g. "terms_url". */
    public synchronized void setGameInfoField(String key, Object value) throws JSONException {
        gameInfo.put(key, value);
    }

    /** which: "pending_notice" or "exit_notice"; type "url" or text; action "Confirm" or "Exit". */
    public synchronized void setNotice(String which, String type, String title, String content, String action)
            throws JSONException {
        gameInfo.put(which, new JSONObject().put("type", type).put("title", title)
                .put("content", content).put("action", action));
    }

    /** Answers every request to path with this code and message; code 0 clears it. */
    public synchronized void setError(String path, int code, String message) {
        if (code == 0) {
            errors.remove(path);
        } else {
            errors.put(path, new Object[] {code, message});
        }
    }

    /** Sets the status ("normal", "withdraw", "blocked") of the account, made if new; memo is the block reason. */
    public synchronized void setAccountStatus(String provider, String id, String status, String memo) {
        if (accountOf(provider, id) == null) {
            accounts.put(provider + ":" + id, new Account());
        }
        final Account account = accountOf(provider, id);
        account.status = status;
        account.memo = memo;
        if (!"normal".equals(status)) {
            tokens.values().removeIf(a -> a == account);
        }
    }

    /** The account as stored (email, status, memo, push, night, channel, data), or null. */
    public synchronized JSONObject getAccount(String provider, String id) throws JSONException {
        Account account = accountOf(provider, id);
        if (account == null) {
            return null;
        }
        return new JSONObject().put("email", account.email).put("status", account.status)
                .put("memo", account.memo).put("push", account.push).put("night", account.night)
                .put("channel", account.channel).put("data", new JSONObject(account.data.toString()));
    }

    public synchronized void setChannelInterval(int seconds) {
        channelInterval = seconds;
    }

    /** The OneStore payment page confirms the purchases of a paid product; none is paid at first. */
    public synchronized void setPaid(String productId, boolean paid) {
        paidProducts.remove(productId);
        if (paid) {
            paidProducts.add(productId);
        }
    }

    /** Every purchase opened: billing_token, market, productId, payload, orderId (once paid), consumed. */
    public synchronized JSONArray getOrders() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, Order> entry : orders.entrySet()) {
            Order order = entry.getValue();
            array.put(new JSONObject().put("billing_token", entry.getKey()).put("market", order.market)
                    .put("productId", order.productId).put("payload", order.payload)
                    .put("orderId", order.orderId).put("consumed", order.consumed));
        }
        return array;
    }

    /** The last body POSTed to path, e.g. "/login"; null when none came. */
    public synchronized JSONObject lastBody(String path) {
        return lastBodies.get(path);
    }

    // ---- serving ----

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                reply(exchange, "application/json; charset=utf-8", answer(path, body).toString());
            } else if ("/onestore/payment".equals(path)) {
                reply(exchange, "text/html; charset=utf-8", paymentPage(exchange.getRequestURI().getRawQuery()));
            } else {
                reply(exchange, "text/html; charset=utf-8", "<html><body><h1>" + path + "</h1></body></html>");
            }
        } catch (JSONException e) {
            reply(exchange, "application/json; charset=utf-8",
                    "{\"code\":500,\"message\":" + JSONObject.quote(e.getMessage()) + "}");
        }
    }

    private static void reply(HttpExchange exchange, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized JSONObject answer(String path, String text) throws JSONException {
        JSONObject body;
        try {
            body = new JSONObject(text);
        } catch (JSONException e) {
            return error(400, "body is not JSON");
        }
        lastBodies.put(path, body);
        allBodies.computeIfAbsent(path, k -> new ArrayList<>()).add(body);
        if (!apiKey.equals(body.optString("api_key"))) {
            return error(401, "invalid api key");
        }
        if (errors.containsKey(path)) {
            return error((Integer) errors.get(path)[0], (String) errors.get(path)[1]);
        }
        try {
            return answerRequest(path, body, tokens.get(body.optString("user_token")));
        } catch (JSONException e) {
            return error(400, e.getMessage());
        }
    }

    private JSONObject answerRequest(String path, JSONObject body, Account user) throws JSONException {
        switch (path) {
            case "/game/info":
                return ok(resolvedGameInfo());
            case "/login":
                return login(body.getString("provider"), body.getString("id"), body.optString("email"));
            case "/recover":
                return recover(body.optString("email"));
            case "/sdk/log":
                return ok(null);
            case "/channel/leave":
                if (user != null) {
                    user.channel = null;
                }
                return ok(null);
            default:
                break;
        }
        if (user == null) {
            return error(403, "unknown user token");
        }
        switch (path) {
            case "/withdraw":
                tokens.values().removeIf(a -> a == user);
                if (body.optBoolean("immediately")) {
                    accounts.values().removeIf(a -> a == user);
                } else {
                    user.status = "withdraw";
                }
                return ok(null);
            case "/push":
                user.push = body.getBoolean("push");
                user.night = body.getBoolean("night");
                return ok(null);
            case "/channel/in":
                user.channel = body.getString("channel_id");
                return ok(new JSONObject().put("interval", channelInterval));
            case "/user/data":
                JSONObject data = body.getJSONObject("data");
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    user.data.put(key, data.get(key));
                }
                return ok(null);
            case "/billing/payload":
                return openPurchase(body, user);
            case "/onestore/query":
                return ok(unconsumed(user));
            case "/onestore/consume":
                return ok(consume(body.getJSONArray("receipt"), user));
            default:
                return error(404, "unknown path " + path);
        }
    }

    private JSONObject login(String provider, String id, String email) throws JSONException {
        Account account = accountOf(provider, id);
        if (account == null) {
            account = new Account();
            accounts.put(provider + ":" + id, account);
        }
        if (account.email == null || account.email.isEmpty()) {
            account.email = email;
        }
        return ok(accountAnswer(account));
    }

    private JSONObject recover(String email) throws JSONException {
        for (Account account : accounts.values()) {
            if ("withdraw".equals(account.status) && email.equals(account.email)) {
                account.status = "normal";
                return ok(accountAnswer(account));
            }
        }
        return error(404, "no withdrawn account for " + email);
    }

    /**
     * A user token is issued only to a normal account. "linked": a withdrawn account can still be
     * restored (an immediate withdrawal deletes the account instead).
     */
    private JSONObject accountAnswer(Account account) throws JSONException {
        JSONObject answer = new JSONObject().put("status", account.status).put("email", account.email)
                .put("memo", account.memo).put("linked", "withdraw".equals(account.status));
        if ("normal".equals(account.status)) {
            String token = UUID.randomUUID().toString();
            tokens.put(token, account);
            answer.put("user_token", token);
        }
        return answer;
    }

    private JSONObject openPurchase(JSONObject body, Account user) throws JSONException {
        Order order = new Order();
        order.market = body.getString("market");
        order.productId = body.getString("product_id");
        order.payload = body.getJSONObject("payload");
        order.owner = user;
        String billingToken = UUID.randomUUID().toString();
        orders.put(billingToken, order);
        return ok(new JSONObject().put("billing_token", billingToken));
    }

    private JSONArray unconsumed(Account user) throws JSONException {
        JSONArray array = new JSONArray();
        for (Order order : orders.values()) {
            if (order.owner == user && "onestore".equals(order.market) && order.orderId != null && !order.consumed) {
                array.put(new JSONObject().put("productId", order.productId).put("orderId", order.orderId));
            }
        }
        return array;
    }

    private int consume(JSONArray receipt, Account user) throws JSONException {
        int count = 0;
        for (int i = 0; i < receipt.length(); i++) {
            JSONObject item = receipt.getJSONObject(i);
            for (Order order : orders.values()) {
                if (order.owner == user && !order.consumed && item.optString("orderId").equals(order.orderId)
                        && item.optString("productId").equals(order.productId)) {
                    order.consumed = true;
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * The page answers through the IamPort bridge: onResult(true, receipt JSON) once the product
     * is paid (the order then waits to be consumed), else onResult(false, reason). Loading it
     * again, e.g. back through a dranoto_sdk:// link, gives the same answer.
     */
    private synchronized String paymentPage(String query) throws JSONException {
        Order order = orders.get(queryValue(query, "billing_token"));
        boolean success = false;
        String result;
        if (order == null || !"onestore".equals(order.market)) {
            result = "unknown billing token";
        } else {
            if (order.orderId == null && paidProducts.contains(order.productId)) {
                order.orderId = "ONE-" + (++orderCount);
            }
            if (order.orderId == null) {
                result = "payment not completed";
            } else {
                success = true;
                result = new JSONObject().put("market", "onestore")
                        .put("billing_token", queryValue(query, "billing_token"))
                        .put("receipt", new JSONArray().put(new JSONObject()
                                .put("productId", order.productId).put("orderId", order.orderId)))
                        .toString();
            }
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>OneStore payment</title></head>"
                + "<body><p>" + (success ? "Paid" : "Not paid") + "</p>"
                + "<script>IamPort.onResult(" + success + ", " + JSONObject.quote(result) + ");</script>"
                + "</body></html>";
    }

    private static String queryValue(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private Account accountOf(String provider, String id) {
        return accounts.get(provider + ":" + id);
    }

    /** The game information with this server's pages made absolute. */
    private JSONObject resolvedGameInfo() throws JSONException {
        JSONObject info = new JSONObject(gameInfo.toString());
        for (String key : new String[] {"terms_url", "privacy_url", "pgmp_url"}) {
            info.put(key, resolve(info.optString(key, null)));
        }
        for (String key : new String[] {"pending_notice", "exit_notice"}) {
            JSONObject notice = info.optJSONObject(key);
            if (notice != null && "url".equalsIgnoreCase(notice.optString("type"))) {
                notice.put("content", resolve(notice.optString("content", null)));
            }
        }
        return info;
    }

    private String resolve(String value) {
        return value != null && value.startsWith("/") ? baseUrl + value : value;
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("code", 0).put("message", "").put("data", data == null ? JSONObject.NULL : data);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    /** Every body POSTed to path so far, oldest first. */
    public synchronized List<JSONObject> bodies(String path) {
        return new ArrayList<>(allBodies.getOrDefault(path, new ArrayList<>()));
    }
}
