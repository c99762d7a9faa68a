// Local stand-in for every server the app calls over HTTPS: the deals site, the item APIs, the app
// properties, the notification subscriptions and the purchase check. One HTTPS server on
// 127.0.0.1:443 picks a handler by the Host header; answers are computed from stubs/host/data.
package com.drabelix.aussiebargain.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    interface Host {
        Reply handle(String method, String path, Map<String, String> query, String body) throws IOException;
    }

    record Reply(int code, String type, byte[] body) {
        static Reply of(int code, String type, String body) {
            return new Reply(code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int code, String body) {
            return of(code, "text/plain", body);
        }

        static Reply json(Object value) {
            return of(200, "application/json", Json.write(value));
        }
    }

    static final Reply NOT_FOUND = Reply.text(404, "not found");
    private static final String RUNNING = "standin.running";
    private static final char[] PASSWORD = "standin".toCharArray();
    private static final Map<String, Map<String, Object>> subscriptions = new ConcurrentHashMap<>();
    private static final Map<String, Host> HOSTS = Map.of(
            DealSite.HOST, DealSite::handle,
            "api.dealsapp.example", ItemApi::byCategory,
            "api.dealsearch.example", ItemApi::search,
            "app.example", StandInServer::appHost,
            "deals.example", StandInServer::dealsHost,
            "billing.example", StandInServer::billingHost);
    private static HttpsServer server;
    private static ExecutorService workers;

    private StandInServer() {
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stand-in server on 127.0.0.1:443 for " + HOSTS.keySet());
        Thread.currentThread().join();
    }

    /**
     * Starts the server once per JVM; its threads are daemons. A system property marks it as
     * running, since class loaders such as a test sandbox's each see their own copy of this class.
     */
    public static synchronized void start() {
        if (server != null || System.getProperty(RUNNING) != null) return;
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Path.of(System.getProperty("standin.keystore", "stubs/host/standin.p12")))) {
                keys.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
            HttpsServer s = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(tls));
            workers = Executors.newCachedThreadPool(r -> daemon(r, "stand-in worker"));
            s.setExecutor(workers);
            s.createContext("/", StandInServer::dispatch);
            // The server's dispatcher thread takes its daemon flag from the thread that starts it.
            Thread starter = daemon(s::start, "stand-in start");
            starter.start();
            starter.join();
            server = s;
            System.setProperty(RUNNING, "true");
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        workers.shutdownNow();
        server = null;
        subscriptions.clear();
        System.clearProperty(RUNNING);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        try (ex) {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Host handler = HOSTS.get(host);
            Reply reply;
            try {
                reply = handler == null ? NOT_FOUND
                        : handler.handle(ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()), body);
            } catch (IllegalArgumentException e) {
                reply = Reply.text(400, "bad request: " + e.getMessage());
            } catch (Exception e) {
                reply = Reply.text(500, "stand-in error: " + e);
            }
            ex.getResponseHeaders().set("Content-Type", reply.type());
            ex.sendResponseHeaders(reply.code(), reply.body().length == 0 ? -1 : reply.body().length);
            ex.getResponseBody().write(reply.body());
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static Path dataDir() {
        return Path.of(System.getProperty("standin.data", "stubs/host/data"));
    }

    /** Reads a TAB separated data file, skipping blank and # lines; every row must have cols fields. */
    static List<String[]> rows(String file, int cols) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(dataDir().resolve(file), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            if (f.length != cols) throw new IllegalStateException(file + ": expected " + cols + " fields: " + line);
            rows.add(f);
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> jsonObject(String body) {
        if (Json.parse(body) instanceof Map<?, ?> m) return (Map<String, Object>) m;
        throw new IllegalArgumentException("JSON object expected");
    }

    private static Reply appHost(String method, String path, Map<String, String> q, String body) throws IOException {
        if (!path.equals("/android.json")) return NOT_FOUND;
        // The file is looked up on every request, so a test may swap it or point elsewhere.
        String custom = System.getProperty("standin.properties");
        Path file = custom != null ? Path.of(custom) : dataDir().resolve("android.json");
        return Files.isRegularFile(file) ? Reply.of(200, "application/json", Files.readString(file)) : NOT_FOUND;
    }

    private static Reply dealsHost(String method, String path, Map<String, String> q, String body) throws IOException {
        switch (method + " " + path) {
            case "GET /android.json":
                return appHost(method, path, q, body);
            case "GET /subget": {
                Map<String, Object> stored = subscriptions.get(String.valueOf(q.get("t")));
                return stored == null ? Reply.text(200, "N/A") : Reply.json(stored);
            }
            case "POST /subsave": {
                Map<String, Object> sub = jsonObject(body);
                if (!(sub.get("id") instanceof String id)) throw new IllegalArgumentException("no id");
                subscriptions.put(id, sub);
                return Reply.text(200, "saved");
            }
            case "POST /subupdate": {
                Map<String, Object> update = jsonObject(body);
                if (!(update.get("new") instanceof String token)) throw new IllegalArgumentException("no new token");
                Map<String, Object> changed = subscriptions.computeIfPresent(String.valueOf(update.get("id")), (id, old) -> {
                    Map<String, Object> copy = new LinkedHashMap<>(old);
                    copy.put("token", token);
                    return copy;
                });
                return changed == null ? Reply.text(404, "N/A") : Reply.text(200, "updated");
            }
            default:
                return NOT_FOUND;
        }
    }

    /** Stands in for a licence server, so it never vouches for a purchase. */
    private static Reply billingHost(String method, String path, Map<String, String> q, String body) {
        return path.equals("/smallben") ? Reply.text(200, "refused") : NOT_FOUND;
    }
}
