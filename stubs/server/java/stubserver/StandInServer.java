/*
 * Stand-in server for the app's API (stubs/server). The app's own server can't be had, so this
 * one does the work of the endpoints the app calls (ShopperApi), of the push library's gateway and
 * of the support stand-in (PushAndSupport), on this machine's loopback only, with its state in
 * memory, starting from seed.json.
 *
 * Alone:  mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubserver.StandInServer
 *         (port: -Dshopper.server.port=8089; then run the app with -Dshopper.server=<printed URL>).
 * Tests:  StandInServer.start() starts one server per class loader on a free port, sets the system
 *         property shopper.server to its base URL and returns it; instance() gives the object
 *         whose methods read and change the state.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.Request.ApiError;

public final class StandInServer {

    /** The setting that points the app's clients at a server: its scheme, host and port. */
    public static final String PROPERTY = "shopper.server";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static StandInServer shared;
    private static volatile boolean verbose;

    interface Handler {
        JsonElement handle(Request q, Matcher m);
    }

    /** Method + path template ("/api/v2/banners/{id}/click") to handler. */
    static final class Router {
        private final List<Object[]> routes = new ArrayList<>();

        void on(String method, String template, Handler handler) {
            StringBuilder regex = new StringBuilder();
            for (String piece : template.split("(?=\\{)|(?<=\\})")) {
                regex.append(piece.startsWith("{") ? "([^/]+)" : Pattern.quote(piece));
            }
            routes.add(new Object[]{method, Pattern.compile(regex.toString()), handler});
        }
    }

    private final HttpServer http;
    private final String baseUrl;
    private ShopperApi api;
    private PushAndSupport push;
    private Router router;
    /** Path to the HTTP status its next request answers (see failNext). */
    private final Map<String, Integer> failing = new HashMap<>();

    private StandInServer(int port) throws IOException {
        reset();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
        String host = loopback instanceof Inet6Address ? "[" + loopback.getHostAddress() + "]" : loopback.getHostAddress();
        baseUrl = "http://" + host + ":" + http.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        verbose = true;
        StandInServer server = new StandInServer(Integer.getInteger("shopper.server.port", 8089));
        log("Stand-in server for the app's API at " + server.baseUrl()
                + " (app API " + server.baseUrl() + "/api/v2/); run the app with -D" + PROPERTY + "=" + server.baseUrl());
        new CountDownLatch(1).await();
    }

    /**
     * Starts the shared server on a free port unless it runs already, points the app at it (sets
     * the system property shopper.server) and returns its base URL, e.g. http://127.0.0.1:PORT.
     */
    public static synchronized String start() {
        if (shared == null) {
            try {
                shared = new StandInServer(0);
            } catch (IOException e) {
                throw new IllegalStateException("The stand-in server could not start", e);
            }
        }
        System.setProperty(PROPERTY, shared.baseUrl);
        return shared.baseUrl;
    }

    /** The shared server, started if needed. */
    public static synchronized StandInServer instance() {
        start();
        return shared;
    }

    /** http://127.0.0.1:PORT (no path); the app's API is under /api/v2/. */
    public String baseUrl() {
        return baseUrl;
    }

    /** Back to the seed: users, tokens, carts, codes and everything kept are dropped. */
    public synchronized void reset() {
        JsonObject seed;
        try (InputStream in = StandInServer.class.getResourceAsStream("/stubserver/seed.json")) {
            seed = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("stubserver/seed.json is not on the class path", e);
        }
        failing.clear();
        api = new ShopperApi(seed);
        push = new PushAndSupport(seed);
        router = new Router();
        api.routes(router);
        push.routes(router);
    }

    static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status;
        JsonElement body;
        String path = exchange.getRequestURI().getRawPath();
        Request q = null;
        try {
            q = new Request(exchange);
            synchronized (this) {
                body = null;
                boolean pathKnown = false;
                Integer fault = failing.remove(q.path);
                if (fault != null) {
                    throw new ApiError(fault, "server_error", "Сервер временно недоступен");
                }
                for (Object[] route : router.routes) {
                    Matcher m = ((Pattern) route[1]).matcher(q.path);
                    if (m.matches()) {
                        pathKnown = true;
                        if (route[0].equals(q.method)) {
                            body = ((Handler) route[2]).handle(q, m);
                            break;
                        }
                    }
                }
                if (body == null) {
                    throw pathKnown ? new ApiError(405, "method_not_allowed", "Метод не поддерживается")
                            : new ApiError(404, "not_found", "Нет такого адреса");
                }
                status = q.status;
            }
        } catch (ApiError e) {
            status = e.status;
            body = e.toJson();
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            body = new ApiError(500, "server_error", String.valueOf(e)).toJson();
        }
        if (verbose) {
            log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        }
        byte[] bytes = q != null && q.png != null ? q.png : GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", q != null && q.png != null ? "image/png" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- what tests read and set ---------------------------------------------------------------

    /** The last code sent by SMS to this phone (11 digits, e.g. 79161234567), or null. */
    public synchronized String lastSmsCode(String phone) {
        for (int i = api.sms.size() - 1; i >= 0; i--) {
            if (api.sms.get(i)[0].equals(phone)) {
                return api.sms.get(i)[1];
            }
        }
        return null;
    }

    /** Every SMS sent, as "phone: code", oldest first. */
    public synchronized List<String> sms() {
        List<String> lines = new ArrayList<>();
        api.sms.forEach(s -> lines.add(s[0] + ": " + s[1]));
        return lines;
    }

    /** Every e-mail sent (confirmation, password recovery), as "address: text", oldest first. */
    public synchronized List<String> mails() {
        List<String> lines = new ArrayList<>();
        api.mails.forEach(s -> lines.add(s[0] + ": " + s[1]));
        return lines;
    }

    /** POST devices and DELETE session bodies, with "action" (register|logout) and "user_id". */
    public synchronized List<JsonObject> devices() {
        return copy(api.devices);
    }

    /** POST click_trackings "click" objects, with "user_id" (null when anonymous). */
    public synchronized List<JsonObject> clickTrackings() {
        return copy(api.clickTrackings);
    }

    /** Ids of the banners clicked (GET banners/{id}/click). */
    public synchronized List<String> bannerClicks() {
        return new ArrayList<>(api.bannerClicks);
    }

    /** Receipts accepted by POST checks: the form fields, "check_id" and "user_id". */
    public synchronized List<JsonObject> checks() {
        return copy(api.checks);
    }

    /** Withdrawals made: "type" (mobile_phone|vk_pay), "amount", "requisites", "user_id", ... */
    public synchronized List<JsonObject> cashOuts() {
        return copy(api.cashOuts);
    }

    /** Push library PUT instance/<id> calls: {"instance_id", "body"}. */
    public synchronized List<JsonObject> pushInstances() {
        return copy(push.instances);
    }

    /** Push library POST instance/<id>/events calls (body un-gzipped): {"instance_id", "body"}. */
    public synchronized List<JsonObject> pushEvents() {
        return copy(push.events);
    }

    /** Push library POST instance/<id>/pushstatus calls: {"instance_id", "body"}. */
    public synchronized List<JsonObject> pushStatuses() {
        return copy(push.pushStatuses);
    }

    /**
     * Support requests: "id", "subject", "comment", "custom_fields" ({"<field id>": value}), and
     * "jwt" when sent with an Authorization header.
     */
    public synchronized List<JsonObject> supportRequests() {
        return copy(push.supportRequests);
    }

    /** The profile JSON (as GET profile sends it) of the user with this phone, e-mail or id. */
    public synchronized JsonObject profile(String user) {
        return api.profile(user(user));
    }

    /** The user's history (GET profile/notifications), newest first. */
    public synchronized List<JsonObject> notifications(String user) {
        return copy(user(user).notifications);
    }

    /** The user's cart: promotion id to involvement {"id","reward","state"}, in the order added. */
    public synchronized JsonObject cart(String user) {
        JsonObject cart = new JsonObject();
        user(user).cart.forEach((id, involvement) -> cart.add(id, involvement.deepCopy()));
        return cart;
    }

    /** A new token of the user, as a sign-in would give it. */
    public synchronized String signIn(String user) {
        return api.issueToken(user(user));
    }

    /** The next request to this path (e.g. "/api/v2/profile") fails with this status, as a server fault. */
    public synchronized void failNext(String path, int status) {
        failing.put(path, status);
    }

    /** Sets the user's state: "active", "blocked" (errors user_blocked) or "deleted" (user_deleted). */
    public synchronized void setUserState(String user, String state) {
        user(user).state = state;
    }

    /** What GET status answers: 1 = working, otherwise the app shows the text. */
    public synchronized void setStatus(int status, String text) {
        api.status = new JsonObject();
        api.status.addProperty("status", status);
        api.status.addProperty("text", text);
    }

    /** What GET mobile_app/info/android answers (the app's own version is 2.2.6). */
    public synchronized void setAppVersion(String version, String description) {
        api.appInfo = new JsonObject();
        api.appInfo.addProperty("version", version);
        api.appInfo.addProperty("description", description);
    }

    private ShopperApi.User user(String key) {
        ShopperApi.User u = api.users.get(key);
        if (u == null) {
            u = api.findBy("phone", key.replaceAll("^\\+", ""));
        }
        if (u == null) {
            u = api.findBy("email", key);
        }
        if (u == null) {
            throw new IllegalArgumentException("No user " + key);
        }
        return u;
    }

    private static List<JsonObject> copy(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>();
        list.forEach(o -> out.add(o.deepCopy()));
        return out;
    }
}
