/*
 * Stand-in for the magazine's API server (http://periodical.example/api/1/...), which cannot be
 * had here. A small HTTP server on a loopback port serves a data set read from a JSON file:
 * {"issues":[...], "articles":[...], "blogs":[...], "extras":{"mark":{...}}}, lists newest first.
 * With useAsProxy() the app's unchanged URLs reach it, as the JVM's HTTP proxy.
 */
package stubs.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    private static final int PAGE_SIZE = 10;
    private static final String[] DETAIL_FIELDS = {"content", "previewURL", "shareURL"};
    private static final Pattern LIST = Pattern.compile("/api/1/(issues|articles|blogs)/(\\d+)");
    private static final Pattern ITEM = Pattern.compile("/api/1/(article|blog)/(\\d+)");
    private static final Pattern EXTRA = Pattern.compile("/api/1/extra/([^/]+)");
    private static final Pattern FILE = Pattern.compile("/files/([^/]+)");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final JsonObject mData;
    private final File mFiles = new File("stubs/data/files");
    private final Map<String, AtomicInteger> mHits = new ConcurrentHashMap<>();
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ApiServer");
        t.setDaemon(true);
        return t;
    });
    private final HttpServer mServer;

    private ApiServer(JsonObject data) throws IOException {
        mData = data;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    /** Serves the data set in the given file. */
    public static ApiServer start(File dataJson) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataJson.toPath(), StandardCharsets.UTF_8)) {
            return new ApiServer(JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    /** Serves the bundled data set, stubs/data/api.json. */
    public static ApiServer start() throws IOException {
        return start(new File("stubs/data/api.json"));
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    /** Makes this server the JVM's HTTP proxy, so http://periodical.example/... reaches it. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    /** Stops the server, and drops the proxy settings if they point at it. */
    public void stop() {
        if (String.valueOf(port()).equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** The number of requests for a path, e.g. "/api/1/articles/1". */
    public int hits(String path) {
        AtomicInteger n = mHits.get(path);
        return n == null ? 0 : n.get();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // a proxy request carries an absolute URI: only its path matters
            String path = ex.getRequestURI().getPath();
            mHits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            Matcher m;
            if ((m = LIST.matcher(path)).matches()) {
                sendJson(ex, page(m.group(1), Integer.parseInt(m.group(2))));
            } else if ((m = ITEM.matcher(path)).matches()) {
                sendJson(ex, item(m.group(1) + "s", Integer.parseInt(m.group(2))));
            } else if ((m = EXTRA.matcher(path)).matches()) {
                JsonObject extras = mData.getAsJsonObject("extras");
                sendJson(ex, extras == null ? null : extras.get(m.group(1)));
            } else if ((m = FILE.matcher(path)).matches()) {
                sendFile(ex, new File(mFiles, m.group(1)));
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } finally {
            ex.close();
        }
    }

    /** A page of a list keyed by the items' global index; articles and blogs without detail. */
    private JsonObject page(String list, int page) {
        JsonObject result = new JsonObject();
        JsonArray items = list(list);
        for (int i = page * PAGE_SIZE; i < Math.min(items.size(), (page + 1) * PAGE_SIZE); i++) {
            JsonObject item = items.get(i).getAsJsonObject().deepCopy();
            if (!list.equals("issues")) {
                for (String field : DETAIL_FIELDS) {
                    item.remove(field);
                }
            }
            result.add(String.valueOf(i), item);
        }
        return result;
    }

    private JsonObject item(String list, int guid) {
        for (JsonElement item : list(list)) {
            if (item.getAsJsonObject().get("guid").getAsInt() == guid) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonArray list(String name) {
        JsonArray items = mData.getAsJsonArray(name);
        return items == null ? new JsonArray() : items;
    }

    private static void sendJson(HttpExchange ex, JsonElement json) throws IOException {
        if (json == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sendFile(HttpExchange ex, File file) throws IOException {
        if (!file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".pdf") ? "application/pdf"
                : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, file.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }
}
