package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the two services the app calls, which can't be reached here: the Dailymotion API
 * (api.dailymotion.com) and the download-link service (www.saveitoffline.com). It serves HTTPS on
 * 127.0.0.1:443 from the catalogue in stubs/server/catalogue.json. The app's URLs stay unchanged:
 * runs point both host names at this machine with stubs/server/hosts (-Djdk.net.hosts.file) and
 * trust the self-signed certificate that keytool makes in target/stub.p12 when it is missing.
 */
public final class StandInServer {
    public static final String KEYSTORE = "target/stub.p12";
    private static final char[] PASSWORD = "stubpass".toCharArray();
    private static final Pattern RELATED = Pattern.compile("/video/([^/]+)/related");
    private static final Pattern VIDEO_PAGE = Pattern.compile("https?://www\\.dailymotion\\.com/video/([^/?]+)");
    private static final Gson GSON = new Gson();
    private static List<JsonObject> catalogue;

    private StandInServer() {
    }

    /**
     * Starts serving, unless this machine's port 443 already has the stand-in.
     */
    public static synchronized void start() throws Exception {
        if (!new File(KEYSTORE).exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", KEYSTORE, "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                    "-alias", "standin", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=api.dailymotion.com",
                    "-ext", "SAN=dns:api.dailymotion.com,dns:www.saveitoffline.com,dns:localhost")
                    .inheritIO().start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        try (InputStreamReader in = new InputStreamReader(new FileInputStream("stubs/server/catalogue.json"),
                StandardCharsets.UTF_8)) {
            catalogue = GSON.fromJson(in, new TypeToken<List<JsonObject>>() {}.getType());
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException alreadyServing) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StandInServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JsonElement answer = null;
        if (host.equals("api.dailymotion.com")) {
            Matcher related = RELATED.matcher(path);
            if (path.equals("/videos")) {
                answer = page(search(query.get("search")), query);
            } else if (related.matches() && find(related.group(1)) != null) {
                answer = page(related(find(related.group(1))), query);
            }
        } else if (host.equals("www.saveitoffline.com") && path.equals("/process/")) {
            Matcher page = VIDEO_PAGE.matcher(String.valueOf(query.get("url")));
            JsonObject video = page.matches() ? find(page.group(1)) : null;
            if (video != null && video.getAsJsonArray("links").size() > 0) {
                JsonObject links = new JsonObject();
                links.add("title", video.get("title"));
                links.add("urls", video.get("links"));
                answer = links;
            }
        }
        int status = answer == null ? 404 : 200;
        if (answer == null) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "Not found: " + exchange.getRequestURI());
            answer = error;
        }
        byte[] body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) throws java.io.UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return params;
    }

    private static JsonObject find(String id) {
        for (JsonObject video : catalogue) {
            if (video.get("id").getAsString().equals(id)) return video;
        }
        return null;
    }

    /** The whole catalogue, or the videos whose titles hold the search text, in any case. */
    private static List<JsonObject> search(String text) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject video : catalogue) {
            String title = video.get("title").getAsString().toLowerCase();
            if (text == null || title.contains(text.toLowerCase())) found.add(video);
        }
        return found;
    }

    /** The other videos that share a tag with this one. */
    private static List<JsonObject> related(JsonObject video) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject other : catalogue) {
            if (other == video) continue;
            List<JsonElement> tags = toList(other.getAsJsonArray("tags"));
            tags.retainAll(toList(video.getAsJsonArray("tags")));
            if (!tags.isEmpty()) found.add(other);
        }
        return found;
    }

    private static List<JsonElement> toList(JsonArray array) {
        List<JsonElement> list = new ArrayList<>();
        array.forEach(list::add);
        return list;
    }

    /** {"list": [...]}, at most "limit" videos (10 by default), each with only the asked "fields". */
    private static JsonObject page(List<JsonObject> videos, Map<String, String> query) {
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 10;
        String[] fields = query.getOrDefault("fields", "id,title").split(",");
        JsonArray list = new JsonArray();
        // This is always the first page. Unlike the Dailymotion API, a "page" parameter is
        // ignored, and the answer has no "page", "has_more" or "total".
        for (JsonObject video : videos.subList(0, Math.min(limit, videos.size()))) {
            JsonObject shown = new JsonObject();
            for (String field : fields) {
                if (video.has(field)) shown.add(field, video.get(field));
            }
            list.add(shown);
        }
        JsonObject page = new JsonObject();
        page.add("list", list);
        return page;
    }
}
