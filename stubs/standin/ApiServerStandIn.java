/*
 * Stand-in for the tracking SDK's API server (not available here): HTTP on 127.0.0.1, started by
 * the tests and the example, with the SDK pointed at getBaseUrl() through the setting
 * OMOTENASHI_SDK_SERVER_URL. It answers each endpoint from what it receives: Install hands out a
 * new INSTALL_ID, Ad returns the ads of the asked type from ads.json, MeasurementAd returns the
 * redirect of the asked ad, the other endpoints acknowledge. It also serves the images under
 * /images/. An endpoint can be told to stall (answer after the SDK's read timeout) or to fail (a bare
 * error status, with no body).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServerStandIn implements AutoCloseable {

    public static final String API_PATH = "/api/v1/";
    private static final String IMAGE_PATH = "/images/";
    private static final List<String> ENDPOINTS = Arrays.asList("Install", "Session", "Ltv", "Event", "Ad",
            "MeasurementAd", "PushEnable", "PushLaunch", "PushToken");
    /** Longer than the SDK's normal read timeout (1000 ms). */
    private static final long STALL_MSEC = 1500;

    /** One request as the server received it. */
    public static final class Request {
        public final String endpoint;
        public final Map<String, String> query;
        /** Header names are matched ignoring case. */
        public final Map<String, String> headers;
        public final Map<String, String> params;
        /** The answer's body, once sent. */
        public volatile String response;

        Request(String endpoint, Map<String, String> query, Map<String, String> headers, Map<String, String> params) {
            this.endpoint = endpoint;
            this.query = query;
            this.headers = headers;
            this.params = params;
        }

        @Override
        public String toString() {
            return endpoint + " " + params;
        }
    }

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final List<Request> mRequests = Collections.synchronizedList(new ArrayList<Request>());
    private final Map<String, Boolean> mStalled = new ConcurrentHashMap<>();
    private final Map<String, Integer> mFailures = new ConcurrentHashMap<>();
    private final JSONObject mAds;

    private ApiServerStandIn() throws IOException {
        try {
            mAds = new JSONObject(new String(readResource("ads.json"), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("ads.json is not valid JSON", e);
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext(API_PATH, this::handleApi);
        mServer.createContext(IMAGE_PATH, this::handleImage);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static ApiServerStandIn start() throws IOException {
        return new ApiServerStandIn();
    }

    /** The value for OMOTENASHI_SDK_SERVER_URL. */
    public String getBaseUrl() {
        return getOrigin() + API_PATH.substring(0, API_PATH.length() - 1);
    }

    /** URL of an image this server serves. */
    public String getImageUrl(String name) {
        return getOrigin() + IMAGE_PATH + name;
    }

    private String getOrigin() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Requests to this endpoint are answered only after the SDK's read timeout. */
    public void stall(String endpoint, boolean stalled) {
        mStalled.put(endpoint, stalled);
    }

    /** Requests to this endpoint are answered with this error status and no body (0: answer normally). */
    public void failWith(String endpoint, int status) {
        mFailures.put(endpoint, status);
    }

    public List<Request> requests(String endpoint) {
        final List<Request> result = new ArrayList<>();
        synchronized (mRequests) {
            for (Request request : mRequests) {
                if (request.endpoint.equals(endpoint)) {
                    result.add(request);
                }
            }
        }
        return result;
    }

    public List<Request> requests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    @Override
    public void close() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        final String endpoint = exchange.getRequestURI().getPath().substring(API_PATH.length());
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            headers.put(header.getKey(), header.getValue().get(0));
        }
        final Request request = new Request(endpoint, parseForm(exchange.getRequestURI().getRawQuery()), headers,
                parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        mRequests.add(request);
        System.out.println("API server received: " + exchange.getRequestMethod() + " " + request);

        if (Boolean.TRUE.equals(mStalled.get(endpoint))) {
            try {
                Thread.sleep(STALL_MSEC);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        try {
            request.response = respond(exchange, request);
        } catch (IOException e) {
            // The SDK gave up waiting (a stalled answer) and closed the connection.
            request.response = error("not delivered: " + e.getMessage());
        }
    }

    private String respond(HttpExchange exchange, Request request) throws IOException {
        final String endpoint = request.endpoint;
        final Integer failure = mFailures.get(endpoint);
        if (!"POST".equals(exchange.getRequestMethod()) || !ENDPOINTS.contains(endpoint)) {
            return send(exchange, 404, error("no such endpoint: " + endpoint));
        } else if (failure != null && failure != 0) {
            exchange.sendResponseHeaders(failure, -1);
            exchange.close();
            return "";
        }
        try {
            return answer(exchange, request);
        } catch (JSONException e) {
            return send(exchange, 500, error(e.getMessage()));
        }
    }

    private String answer(HttpExchange exchange, Request request) throws IOException, JSONException {
        switch (request.endpoint) {
            case "Install":
                return send(exchange, 200, new JSONObject().put("INSTALL_ID", UUID.randomUUID().toString()).toString());
            case "Ad": {
                final JSONArray ads = mAds.optJSONArray(request.params.get("AD_TYPE"));
                final JSONArray answer = new JSONArray();
                for (int i = 0; ads != null && i < ads.length(); i++) {
                    final JSONObject ad = ads.getJSONObject(i);
                    answer.put(new JSONObject().put("id", ad.getInt("id"))
                            .put("image_url", getImageUrl(ad.getString("image")))
                            .put("priority", ad.opt("priority")));
                }
                return send(exchange, 200, answer.toString());
            }
            case "MeasurementAd": {
                final JSONObject ad = findAd(request.params.get("AD_ID"));
                if (ad == null) {
                    return send(exchange, 404, error("no such ad: " + request.params.get("AD_ID")));
                }
                return send(exchange, 200, new JSONObject().put("redirect", ad.getString("redirect")).toString());
            }
            default:
                return send(exchange, 200, new JSONObject().put("result", "OK").toString());
        }
    }

    private JSONObject findAd(String id) throws JSONException {
        for (java.util.Iterator<String> types = mAds.keys(); types.hasNext(); ) {
            final JSONArray ads = mAds.getJSONArray(types.next());
            for (int i = 0; i < ads.length(); i++) {
                if (String.valueOf(ads.getJSONObject(i).getInt("id")).equals(id)) {
                    return ads.getJSONObject(i);
                }
            }
        }
        return null;
    }

    private void handleImage(HttpExchange exchange) throws IOException {
        final String name = exchange.getRequestURI().getPath().substring(IMAGE_PATH.length());
        System.out.println("API server received: GET image " + name);
        final byte[] image = name.matches("[A-Za-z0-9_]+\\.png") ? readResourceOrNull(name) : null;
        if (image == null) {
            send(exchange, 404, error("no such image: " + name));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, image.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(image);
        }
    }

    private static String error(String message) {
        return "{\"error\":" + JSONObject.quote(message) + "}";
    }

    private static String send(HttpExchange exchange, int status, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        return body;
    }

    private static Map<String, String> parseForm(String form) {
        final Map<String, String> params = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            final int eq = pair.indexOf('=');
            final String key = eq < 0 ? pair : pair.substring(0, eq);
            final String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static byte[] readResource(String name) throws IOException {
        final byte[] bytes = readResourceOrNull(name);
        if (bytes == null) {
            throw new IOException("missing resource standin/" + name);
        }
        return bytes;
    }

    private static byte[] readResourceOrNull(String name) throws IOException {
        try (InputStream in = ApiServerStandIn.class.getResourceAsStream(name)) {
            return in == null ? null : readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
