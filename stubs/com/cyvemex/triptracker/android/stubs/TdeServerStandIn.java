/*
 * Stand-in for the TDE server, which can't be had here: an HTTP server on 127.0.0.1 that takes
 * POST /users/<id>/locations with a JSON array of TDE locations, keeps and prints each complete point and answers
 * {"accepted": n}; without an Authorization header it answers 401, and a body that isn't a JSON array 400, each with
 * {"errorText": ...}.
 */
package com.cyvemex.triptracker.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TdeServerStandIn {

    private static final String[] LOCATION_FIELDS = {"unitId", "driverId", "time", "latitude", "longitude", "gpsQuality", "speed", "heading", "ignition"};

    /** Every point kept, in the order received. */
    public final List<JSONObject> points = Collections.synchronizedList(new ArrayList<>());
    /** How many points each accepted request held. */
    public final List<Integer> batches = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    /** Starts the server on 127.0.0.1 at the port, or a free one when 0. */
    public TdeServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/users/", this::handle); // POST /users/<id>/locations
        server.start();
    }

    /** @return The server's URL, ending with a slash */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        JSONObject answer;
        try {
            if (auth == null || auth.isBlank()) {
                status = 401;
                answer = new JSONObject().put("errorText", "Not authorized");
            } else {
                JSONArray array = new JSONArray(body);
                int accepted = 0;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject point = array.optJSONObject(i);
                    if (point != null && hasLocationFields(point)) {
                        points.add(point);
                        System.out.println("TDE received " + point);
                        accepted++;
                    }
                }
                batches.add(accepted);
                answer = new JSONObject().put("accepted", accepted);
            }
        } catch (JSONException e) {
            status = 400;
            answer = new JSONObject(Map.of("errorText", "The body is not a JSON array"));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean hasLocationFields(JSONObject point) {
        for (String field : LOCATION_FIELDS) {
            if (!point.has(field)) {
                return false;
            }
        }
        return true;
    }
}
