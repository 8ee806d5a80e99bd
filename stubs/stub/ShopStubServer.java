/*
 * ShopStubServer: a small stand-in for the Calneno shop server, which can't be had here.
 * It listens on loopback only and computes every answer from the request, its data file
 * (stubs/stub/shop-data.json, or a path passed in) and what it has stored (stamps, uploaded images).
 * Download files are served from the "files" folder beside the data file.
 */
package stub;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class ShopStubServer {
    private static final String[] SHOP_FIELDS = {"shop_id", "proximity_uuid", "major_uuid", "minor_uuid",
            "proximity_uuid2", "major_uuid2", "minor_uuid2", "near_msg", "middle_msg", "far_msg", "near_image",
            "middle_image", "far_image", "near_interval", "far_interval", "ibeacon_msg", "ibecon_flag",
            "app_store_url", "google_play_url"};
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final HttpServer server;
    private final JsonArray shops;
    private final Path filesDir;
    private final Map<String, Integer> stamps = new ConcurrentHashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private ShopStubServer(int port, Path data) throws IOException {
        shops = JsonParser.parseString(Files.readString(data)).getAsJsonObject().getAsJsonArray("shops");
        filesDir = data.toAbsolutePath().getParent().resolve("files");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ShopStubServer start(int port) { return start(port, "stubs/stub/shop-data.json"); }

    public static ShopStubServer start(int port, String dataPath) {
        try { return new ShopStubServer(port, Paths.get(dataPath)); }
        catch (IOException e) { throw new RuntimeException("stub server did not start: " + e, e); }
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public int stampCount(String shopId, String user) { return stamps.getOrDefault(shopId + "\n" + user, 0); }

    public List<String> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

    public static void main(String[] args) {
        ShopStubServer s = args.length > 1 ? start(Integer.parseInt(args[0]), args[1])
                : start(args.length > 0 ? Integer.parseInt(args[0]) : 18420);
        System.out.println("Shop stub server on http://127.0.0.1:" + s.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
        requests.add(ex.getRequestMethod() + " " + path + (query == null || query.isEmpty() ? "" : "?" + query));
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/download/")) { download(ex, path.substring(10)); return; }
            Map<String, String> q = form(query);
            if (!path.endsWith("/")) path += "/";
            JsonObject out;
            switch (path) {
                case "/api/shop/": out = shopList(); break;
                case "/api/stamp/": out = stamp(form(new String(body, StandardCharsets.UTF_8))); break;
                case "/api/coupon_check/": out = couponCheck(form(new String(body, StandardCharsets.UTF_8))); break;
                case "/api/upload_image/": out = upload(ex.getRequestHeaders().getFirst("Content-Type"), body); break;
                case "/api/badge/": out = obj("badget", badge(q.get("shop_id"))); break;
                case "/api/campaign/": out = campaigns(q.get("shop_id")); break;
                default: send(ex, 404, "application/json; charset=UTF-8", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8)); return;
            }
            send(ex, 200, "application/json; charset=UTF-8",
                    new GsonBuilder().serializeNulls().create().toJson(out).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject shopList() {
        JsonArray list = new JsonArray();
        for (JsonElement e : shops) {
            JsonObject s = new JsonObject();
            for (String f : SHOP_FIELDS) s.add(f, e.getAsJsonObject().get(f));
            list.add(s);
        }
        JsonObject out = new JsonObject();
        out.add("shop", list);
        return out;
    }

    private JsonObject stamp(Map<String, String> f) {
        JsonObject shop = shop(f.get("shop_id"));
        String key = f.get("key");
        if (shop == null || key == null || !strings(shop.getAsJsonArray("stamp_keys")).contains(key)) return obj("result", "0");
        JsonObject out = obj("result", "1");
        out.addProperty("stamp_count", stamps.merge(f.get("shop_id") + "\n" + f.get("user"), 1, Integer::sum));
        return out;
    }

    private JsonObject couponCheck(Map<String, String> f) {
        JsonObject shop = shop(f.get("shop_id")), out = obj("result", "0");
        if (shop == null) { out.addProperty("message", "Unknown shop: " + f.get("shop_id")); return out; }
        for (JsonElement c : shop.getAsJsonArray("coupons")) {
            if (!c.getAsJsonObject().get("coupon_id").getAsString().equals(f.get("coupon_id"))) continue;
            if (c.getAsJsonObject().get("key").getAsString().equals(f.get("key"))) return obj("result", "1");
            out.addProperty("message", "This QR code is not the key of coupon " + f.get("coupon_id") + ".");
            return out;
        }
        out.addProperty("message", "Unknown coupon: " + f.get("coupon_id"));
        return out;
    }

    private JsonObject upload(String type, byte[] body) throws Exception {
        JsonObject out = new JsonObject();
        int b = type == null ? -1 : type.indexOf("boundary=");
        byte[] file = null;
        if (b >= 0) {
            String boundary = "--" + type.substring(b + 9).split(";")[0].replace("\"", "").trim();
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0 || !part.substring(0, h).matches("(?is).*[; ]name=\"image\".*")) continue;
                String content = part.substring(h + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        if (file == null || file.length == 0) { out.addProperty("result", 0); return out; }
        StringBuilder key = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-1").digest(file)) key.append(String.format("%02x", x));
        String photoKey = key.substring(0, 16);
        images.put(photoKey, file);
        out.addProperty("result", 1);
        out.addProperty("photo_key", photoKey);
        return out;
    }

    private int badge(String shopId) {
        JsonObject shop = shop(shopId);
        if (shop == null) return 0;
        int n = 0;
        for (JsonElement c : shop.getAsJsonArray("campaigns"))
            if (!LocalDateTime.parse(c.getAsJsonObject().get("end_date").getAsString(), DATE).isBefore(LocalDateTime.now())) n++;
        return n;
    }

    private JsonObject campaigns(String shopId) {
        JsonObject shop = shop(shopId), out = new JsonObject(), head = obj("shop_id", shopId);
        head.addProperty("name", shop == null ? "" : shop.get("name").getAsString());
        out.add("shop", head);
        out.add("campaign", shop == null ? new JsonArray() : shop.getAsJsonArray("campaigns"));
        return out;
    }

    private void download(HttpExchange ex, String name) throws IOException {
        Path f = filesDir.resolve(name).normalize();
        if (name.isEmpty() || !f.startsWith(filesDir) || !Files.isRegularFile(f))
            send(ex, 404, "application/json; charset=UTF-8", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(f));
    }

    private JsonObject shop(String id) {
        for (JsonElement e : shops) if (e.getAsJsonObject().get("shop_id").getAsString().equals(id)) return e.getAsJsonObject();
        return null;
    }

    private static List<String> strings(JsonArray a) {
        List<String> l = new ArrayList<>();
        for (JsonElement e : a) l.add(e.getAsString());
        return l;
    }

    private static JsonObject obj(String k, Object v) {
        JsonObject o = new JsonObject();
        if (v instanceof Number) o.addProperty(k, (Number) v); else o.addProperty(k, String.valueOf(v));
        return o;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String p : s.split("&")) {
            p = p.replaceFirst("^\\?+", "");
            if (p.isEmpty()) continue;
            int i = p.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
