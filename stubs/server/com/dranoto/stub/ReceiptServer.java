/**
 * Stand-in for the game's receipt server, where GamePlatformSdk.sendProduct posts purchases. It
 * listens on 127.0.0.1 and takes the form fields query_result, ac, is_debug and package_name.
 * query_result is {"key":..,"data":..}: data is the Base64 of a JSON payload, key the Base64
 * HMAC-SHA256 of the payload keyed with the api key. When the key checks out, every order in the
 * payload's "receipt" (a list of orders, or one order as JSON text) is granted:
 * {"result":"0","data":{orderId: productId, ...}}. Otherwise result "1" (bad signature) or "2"
 * (no readable order), with a message.
 */
package com.dranoto.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReceiptServer {

    private final String apiKey;
    private final String url;
    private final HttpServer server;
    private final List<Map<String, String>> posts = new ArrayList<>();

    /** Starts on 127.0.0.1:port; receipts must be signed with apiKey. */
    public ReceiptServer(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        this.url = "http://127.0.0.1:" + port + "/receipt";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give the game as its receipt URL. */
    public String getUrl() {
        return url;
    }

    public void stop() {
        server.stop(0);
    }

    /** The forms received, in order. */
    public synchronized List<Map<String, String>> getPosts() {
        return new ArrayList<>(posts);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        synchronized (this) {
            posts.add(form);
        }
        byte[] bytes = answer(form.get("query_result")).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private String answer(String queryResult) {
        if (queryResult == null) {
            return refusal("1", "no signed receipt");
        }
        byte[] payload;
        try {
            JSONObject signed = new JSONObject(queryResult);
            payload = Base64.getMimeDecoder().decode(signed.getString("data"));
            byte[] key = Base64.getMimeDecoder().decode(signed.getString("key"));
            if (!MessageDigest.isEqual(key, hmac(payload))) {
                return refusal("1", "signature does not match");
            }
        } catch (JSONException | IllegalArgumentException e) {
            return refusal("1", "no signed receipt");
        }
        try {
            JSONObject data = new JSONObject();
            Object receipt = new JSONObject(new String(payload, StandardCharsets.UTF_8)).get("receipt");
            JSONArray orders = receipt instanceof JSONArray
                    ? (JSONArray) receipt : new JSONArray().put(new JSONObject(receipt.toString()));
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                data.put(order.getString("orderId"), order.getString("productId"));
            }
            if (data.length() == 0) {
                return refusal("2", "no order in the receipt");
            }
            return new JSONObject().put("result", "0").put("data", data).toString();
        } catch (JSONException e) {
            return refusal("2", e.getMessage());
        }
    }

    private byte[] hmac(byte[] payload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(apiKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(payload);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String refusal(String result, String message) {
        return "{\"result\":" + JSONObject.quote(result) + ",\"message\":" + JSONObject.quote(message)
                + ",\"data\":{}}";
    }
}
