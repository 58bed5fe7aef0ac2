/*
 * Serves every request through handle. For /api/ paths other than register and login, handle first
 * turns a Bearer header into a user. An unknown token is answered with 401 at once, while a
 * request with no header goes on with no user. Then the request takes a branch by method and path.
 * Register stores a salted SHA-256 hash, login recomputes it, and both issue a fresh token through
 * authResponse. Catalogue routes look songs up in Catalogue and build media URLs from the
 * request's base address, and plugin files are served with their placeholders filled in.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the app's backend server (ApiConfig's base URL; Retrofit APIs in data/remote/api): accounts and
 * tokens (api/auth/register, login, profile), music search / play URL / lyric / sources over the catalogue
 * (api/music/*), the audio and cover files those replies name (/media/...), the plugin scripts (/plugins/...) and
 * the look-ups the stand-in LX plugin makes (/lx/url, /lx/lyric). Users and tokens live while it runs.
 */
final class Backend {
    private record User(String id, String username, String email, String salt, String hash, String createdAt) {}

    private final Catalogue cat;
    private final Path pluginDir;
    private final String lxBase;
    private final Map<String, User> users = new ConcurrentHashMap<>(); // lower-case username -> user
    private final Map<String, User> tokens = new ConcurrentHashMap<>();
    private final AtomicInteger nextUserId = new AtomicInteger(1);
    private final SecureRandom random = new SecureRandom();

    /** lxBase: the https address of this stand-in that the LX plugin calls back (the LX runtime refuses plain http). */
    Backend(Catalogue cat, Path pluginDir, String lxBase) {
        this.cat = cat;
        this.pluginDir = pluginDir;
        this.lxBase = lxBase;
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Map<String, String> q = Http.query(ex);
        String base = Http.base(ex);

        User user = null;
        if (path.startsWith("/api/") && !path.equals("/api/auth/register") && !path.equals("/api/auth/login")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null) {
                user = tokens.get(auth.replaceFirst("^Bearer\\s+", "").trim());
                if (user == null) {
                    Http.error(ex, 401, "invalid or expired token");
                    return;
                }
            }
        }

        if (method.equals("POST") && path.equals("/api/auth/register")) {
            register(ex, Http.jsonBody(ex));
        } else if (method.equals("POST") && path.equals("/api/auth/login")) {
            login(ex, Http.jsonBody(ex));
        } else if (method.equals("GET") && path.equals("/api/auth/profile")) {
            if (user == null) Http.error(ex, 401, "login required");
            else {
                JsonObject p = userDto(user);
                p.addProperty("createdAt", user.createdAt());
                Http.json(ex, 200, p);
            }
        } else if (method.equals("GET") && path.equals("/api/music/search")) {
            search(ex, q, base);
        } else if (method.equals("GET") && path.equals("/api/music/url")) {
            Catalogue.Song s = cat.find(null, q.get("id"));
            String quality = q.getOrDefault("quality", "320k");
            String best = s == null ? null : Catalogue.bestQuality(s, quality);
            if (s == null) Http.error(ex, 404, "no such song");
            else if (best == null) Http.error(ex, 400, "unknown quality " + quality);
            else Http.json(ex, 200, Http.obj("url", audioUrl(base, s, best), "quality", best, "format", "wav",
                    "size", cat.audio(s).length));
        } else if (method.equals("GET") && path.equals("/api/music/lyric")) {
            Catalogue.Song s = cat.find(null, q.get("id"));
            if (s == null) Http.error(ex, 404, "no such song");
            else Http.json(ex, 200, Http.obj("lyric", cat.lyric(s), "tlyric", cat.translation(s)));
        } else if (method.equals("GET") && path.equals("/api/music/sources")) {
            JsonArray arr = new JsonArray();
            for (Catalogue.Source src : cat.sources) arr.add(Http.obj("id", src.id, "name", src.name, "type", "music"));
            Http.json(ex, 200, arr);
        } else if (method.equals("GET") && path.startsWith("/api/music/detail/")) {
            Catalogue.Song s = cat.find(null, path.substring("/api/music/detail/".length()));
            if (s == null) Http.error(ex, 404, "no such song");
            else Http.json(ex, 200, item(s, s.sources.get(0), base));
        } else if (path.matches("/media/audio/[^/]+/[^/]+\\.wav")) {
            String[] p = path.split("/");
            Catalogue.Song s = cat.find(null, p[3]);
            String quality = p[4].substring(0, p[4].length() - 4);
            if (s == null || !s.qualities.contains(quality)) Http.error(ex, 404, "no such file");
            else Http.file(ex, "audio/wav", cat.audio(s));
        } else if (path.matches("/media/covers/[^/]+\\.png")) {
            Catalogue.Song s = cat.find(null, path.substring(14, path.length() - 4));
            if (s == null) Http.error(ex, 404, "no such file");
            else Http.file(ex, "image/png", cat.cover(s));
        } else if (path.equals("/lx/url") || path.equals("/lx/lyric")) {
            lx(ex, path, q, base);
        } else if (path.matches("/plugins/[A-Za-z0-9._-]+") && Files.isRegularFile(pluginDir.resolve(path.substring(9)))) {
            String name = path.substring(9);
            String text = Files.readString(pluginDir.resolve(name), StandardCharsets.UTF_8)
                    .replace("{{BASE}}", base).replace("{{LX_BASE}}", lxBase);
            Http.text(ex, 200, name.endsWith(".json") ? "application/json; charset=utf-8"
                    : "application/javascript; charset=utf-8", text);
        } else {
            Http.error(ex, 404, "no route " + method + " " + path);
        }
    }

    private void register(HttpExchange ex, JsonObject body) throws IOException {
        String username = Http.str(body, "username");
        String email = Http.str(body, "email");
        String password = Http.str(body, "password");
        if (username.isEmpty() || password.isEmpty()) {
            Http.error(ex, 400, "username and password are required");
            return;
        }
        byte[] saltBytes = new byte[8];
        random.nextBytes(saltBytes);
        String salt = HexFormat.of().formatHex(saltBytes);
        User u = new User("u" + nextUserId.getAndIncrement(), username, email, salt, hash(salt, password),
                Instant.now().toString());
        if (users.putIfAbsent(username.toLowerCase(), u) != null) {
            Http.error(ex, 409, "username already taken");
            return;
        }
        Http.json(ex, 200, authResponse(u));
    }

    private void login(HttpExchange ex, JsonObject body) throws IOException {
        String name = Http.str(body, "username");
        User u = users.get(name.toLowerCase());
        if (u == null) u = users.values().stream().filter(x -> !x.email().isEmpty() && x.email().equalsIgnoreCase(name))
                .findFirst().orElse(null);
        if (u == null || !u.hash().equals(hash(u.salt(), Http.str(body, "password")))) {
            Http.error(ex, 401, "wrong username or password");
            return;
        }
        Http.json(ex, 200, authResponse(u));
    }

    /** A new token for every successful register or login. */
    private JsonObject authResponse(User u) {
        byte[] t = new byte[24];
        random.nextBytes(t);
        String token = HexFormat.of().formatHex(t);
        tokens.put(token, u);
        return Http.obj("token", token, "user", userDto(u));
    }

    private static JsonObject userDto(User u) {
        return Http.obj("id", u.id(), "username", u.username(), "email", u.email());
    }

    private static String hash(String salt, String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** keyword (required), page (1-based; lower counts as 1), limit (default 30), source (a platform id or name). */
    private void search(HttpExchange ex, Map<String, String> q, String base) throws IOException {
        String keyword = q.getOrDefault("keyword", "");
        String source = q.get("source");
        boolean anySource = source == null || source.isBlank() || source.equals("all");
        String platform = anySource ? null : Catalogue.platformKey(source);
        if (keyword.isBlank()) {
            Http.error(ex, 400, "keyword is required");
            return;
        }
        List<Catalogue.Song> hits = !anySource && platform == null ? List.of() : cat.search(keyword, platform);
        int limit = Math.max(1, Http.intParam(q, "limit", 30));
        int from = (Math.max(1, Http.intParam(q, "page", 1)) - 1) * limit;
        JsonArray data = new JsonArray();
        for (int i = from; i < Math.min(hits.size(), from + limit); i++) {
            Catalogue.Song s = hits.get(i);
            data.add(item(s, platform != null ? platform : s.sources.get(0), base));
        }
        Http.json(ex, 200, Http.obj("data", data, "total", hits.size()));
    }

    private JsonObject item(Catalogue.Song s, String source, String base) {
        JsonArray qualities = new JsonArray();
        for (String quality : s.qualities) qualities.add(Http.obj("quality", quality, "bitrate", Catalogue.bitrate(quality)));
        return Http.obj("id", s.id, "title", s.title, "artist", s.artist, "album", s.album, "duration", s.duration * 1000,
                "cover", base + "/media/covers/" + s.id + ".png", "source", source, "qualities", qualities);
    }

    private static String audioUrl(String base, Catalogue.Song s, String quality) {
        return base + "/media/audio/" + s.id + "/" + quality + ".wav";
    }

    /** What the stand-in LX plugin asks: source (kw, wy, tx, kg ...), id on that platform, quality. */
    private void lx(HttpExchange ex, String path, Map<String, String> q, String base) throws IOException {
        Catalogue.Song s = cat.find(Catalogue.platformKey(q.get("source")), q.get("id"));
        if (s == null) s = cat.find(null, q.get("id")); // e.g. a backend song id, which the app sends with the first source
        if (s == null) {
            Http.json(ex, 404, Http.obj("code", 404, "msg", "no such song"));
        } else if (path.equals("/lx/lyric")) {
            Http.json(ex, 200, Http.obj("code", 0, "lyric", cat.lyric(s), "tlyric", cat.translation(s)));
        } else {
            String best = Catalogue.bestQuality(s, q.getOrDefault("quality", "128k"));
            if (best == null) Http.json(ex, 400, Http.obj("code", 400, "msg", "unknown quality"));
            else Http.json(ex, 200, Http.obj("code", 0, "url", audioUrl(base, s, best), "quality", best));
        }
    }
}
