// Stand-in for the app's backends in local runs and tests: the consent manager's settings, aggregator,
// consents and GraphQL servers (under /consent/), the analytics tracking server (under /tracking/), the kill switch,
// the remote configuration, the server health check, the app API (api_base_url_V2, desired delivery included) and
// the desired-delivery web pages. One in-memory HTTP server on 127.0.0.1; each backend
// is a Module that registers its routes, and tests change state through the /admin/ routes.
package de.dallera.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    /** One backend: registers its routes and can drop its state back to the reference data. */
    public interface Module {
        void register(StubServer server);

        void reset();
    }

    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, Pattern path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final List<Route> routes = new ArrayList<>();
    private final List<Module> modules = new ArrayList<>();
    private volatile boolean down;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::dispatch);
        http.setExecutor(executor);
        route("POST", "/admin/outage", call -> {
            down = call.json().get("down").getAsBoolean();
            return Reply.json(Map.of("down", down));
        });
        route("POST", "/admin/reset", call -> {
            down = false;
            modules.forEach(Module::reset);
            return Reply.status(204);
        });
        route("GET", "/api/v2/health", call -> Reply.json(Map.of("status", "UP")));
        add(new ConsentBackend());
        add(new AppConfigBackend());
        NewsBackend news = new NewsBackend();
        add(news);
        add(new PricingBackend(news));
        add(new DesiredDeliveryPages());
        UserBackend users = new UserBackend();
        add(users);
        ShipmentBackend shipments = new ShipmentBackend(users);
        add(new LabelBackend(shipments)); // before ShipmentBackend, whose shipments/{id} would shadow shipments/label
        add(shipments);
        add(new EdlBackend(shipments));
        add(new SubscriptionBackend());
        add(new ShopBackend());
        add(new AnalyticsBackend());
    }

    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(8787);
        System.out.println("Stub server on http://127.0.0.1:" + server.port() + "/");
    }

    public void add(Module module) {
        modules.add(module);
        module.register(this);
    }

    /** pathRegex must match the whole path; its groups are read with Call.group(n). */
    public void route(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), handler));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = answer(exchange);
        } catch (Exception e) {
            JsonObject error = new JsonObject();
            error.addProperty("error", String.valueOf(e));
            reply = Reply.json(400, error);
        }
        byte[] bytes = reply.bytes != null ? reply.bytes : reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        reply.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        boolean empty = bytes.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, empty ? -1 : bytes.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private Reply answer(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (down && path.startsWith("/api/v2/")) {
            return Reply.json(503, Map.of("error", "Service Unavailable"));
        }
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.path.matcher(path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (route.method.equals(exchange.getRequestMethod())) {
                return route.handler.handle(new Call(exchange, m));
            }
        }
        return pathKnown ? Reply.json(405, Map.of("error", "Method Not Allowed"))
                : Reply.json(404, Map.of("error", "Not Found", "path", path));
    }

    /** One request: method, path groups, query parameters, headers and body. */
    public static final class Call {
        public final HttpExchange exchange;
        private final Matcher path;
        private final Map<String, String> query = new LinkedHashMap<>();
        private String body;

        Call(HttpExchange exchange, Matcher path) {
            this.exchange = exchange;
            this.path = path;
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    query.putIfAbsent(decode(key), decode(value));
                }
            }
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        public String group(int n) {
            return path.group(n);
        }

        public String query(String name) {
            return query.get(name);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String body() throws IOException {
            if (body == null) {
                body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            }
            return body;
        }

        public JsonElement jsonTree() throws IOException {
            return JsonParser.parseString(body());
        }

        public JsonObject json() throws IOException {
            return jsonTree().getAsJsonObject();
        }
    }

    public static final class Reply {
        final int status;
        final String body;
        final String contentType;
        final Map<String, String> headers = new LinkedHashMap<>();
        private byte[] bytes;

        private Reply(int status, String body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        public static Reply json(Object value) {
            return json(200, value);
        }

        public static Reply json(int status, Object value) {
            String text = value instanceof JsonElement ? GSON.toJson((JsonElement) value) : GSON.toJson(value);
            return new Reply(status, text, "application/json; charset=utf-8");
        }

        public static Reply of(int status, String body, String contentType) {
            return new Reply(status, body, contentType);
        }

        public static Reply bytes(int status, byte[] body, String contentType) {
            Reply reply = new Reply(status, "", contentType);
            reply.bytes = body;
            return reply;
        }

        public static Reply status(int status) {
            return new Reply(status, "", "text/plain; charset=utf-8");
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }
}
