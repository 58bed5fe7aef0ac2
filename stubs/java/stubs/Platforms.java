/*
 * Answers the music platforms' search, play-URL and lyric routes, plus their image and audio
 * hosts, from the shared catalogue. handle() dispatches on host plus path. The search routes each
 * turn their own paging scheme (Kuwo's 0-based pn, QQ and Kugou 1-based pages, Netease offset)
 * into a start index for page(). Play URLs point back at the audio hosts served here, so a search,
 * a play-URL request and an audio fetch by id resolve against the same catalogue. The QQ vkey is a
 * hash of the song mid, so audio() can recheck it without stored state. Netease covers also
 * require a path key derived from the picId.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the public music platforms the app calls by host name (data/remote: KuwoSearch,
 * LocalMusicSearchService* searches incl. Kugou, BuiltinUrlResolver): Kuwo, Netease, QQ Music and Kugou search,
 * play-URL and lyric endpoints, plus their image and audio CDN hosts, all answered from the catalogue in the
 * shapes the app parses. Reached through stubs/hosts (-Djdk.net.hosts.file) on ports 80 and 443.
 */
final class Platforms {
    /** Every host name served here; stubs/hosts maps each to 127.0.0.1 and stubs/tls/stub-cert.pem names them all. */
    static final Set<String> HOSTS = Set.of(
            "search.kuwo.cn", "img1.kuwo.cn", "antiserver.kuwo.cn", "m.kuwo.cn", "er.sycdn.kuwo.cn",
            "music.163.com", "p1.music.126.net", "m701.music.126.net",
            "u.y.qq.com", "y.qq.com", "c.y.qq.com", "ws.stream.qqmusic.qq.com",
            "mobilecdn.kugou.com", "m.kugou.com", "imge.kugou.com", "fs.open.kugou.com");

    private static final Pattern LRC_LINE = Pattern.compile("^\\[(\\d{2}):(\\d{2})[.:](\\d{2,3})](.*)$");

    private final Catalogue cat;

    Platforms(Catalogue cat) {
        this.cat = cat;
    }

    /** Which catalogue platform a host belongs to. */
    static String platformOf(String host) {
        if (host.endsWith("kuwo.cn")) return "kuwo";
        if (host.endsWith("163.com") || host.endsWith("126.net")) return "netease";
        if (host.endsWith("qq.com")) return "qq";
        return "kugou";
    }

    void handle(HttpExchange ex, String host) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = Http.query(ex);
        String platform = platformOf(host);
        switch (host + path) {
            case "search.kuwo.cn/r.s" -> kuwoSearch(ex, q);
            case "antiserver.kuwo.cn/anti.s" -> {
                Catalogue.Song s = cat.find("kuwo", q.get("rid"));
                if (s == null || !"convert_url".equals(q.get("type"))) Http.text(ex, 404, "text/plain", "res not found");
                else Http.text(ex, 200, "text/plain", "http://er.sycdn.kuwo.cn/stub/" + s.idOn("kuwo") + ".wav");
            }
            case "m.kuwo.cn/newh5/singles/songinfoandlrc" -> kuwoLyric(ex, cat.find("kuwo", q.get("musicId")));
            case "music.163.com/api/search/get/web" -> neteaseSearch(ex, Http.params(Http.body(ex)));
            case "music.163.com/song/media/outer/url" -> {
                Catalogue.Song s = cat.find("netease", q.getOrDefault("id", "").replaceFirst("\\.mp3$", ""));
                if (s == null) Http.error(ex, 404, "not found");
                else {
                    ex.getResponseHeaders().set("Location", "https://m701.music.126.net/stub/" + s.idOn("netease") + ".wav");
                    Http.bytes(ex, 302, "text/plain", new byte[0]);
                }
            }
            case "music.163.com/api/song/lyric" -> {
                Catalogue.Song s = cat.find("netease", q.get("id"));
                if (s == null) Http.json(ex, 404, Http.obj("code", 404, "msg", "no such song"));
                else Http.json(ex, 200, Http.obj("lrc", Http.obj("version", 1, "lyric", cat.lyric(s)),
                        "tlyric", Http.obj("version", 1, "lyric", cat.translation(s)), "code", 200));
            }
            case "u.y.qq.com/cgi-bin/musicu.fcg" -> qqMusicu(ex, Http.jsonBody(ex));
            case "c.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg" -> {
                Catalogue.Song s = cat.find("qq", q.get("songmid"));
                String referer = ex.getRequestHeaders().getFirst("Referer");
                if (referer == null || !referer.contains("y.qq.com")) Http.json(ex, 200, Http.obj("retcode", -1310, "code", -1310));
                else if (s == null) Http.json(ex, 200, Http.obj("retcode", -1901, "code", -1901));
                else Http.json(ex, 200, Http.obj("retcode", 0, "code", 0, "lyric", b64(cat.lyric(s)), "trans", b64(cat.translation(s))));
            }
            case "mobilecdn.kugou.com/api/v3/search/song" -> kugouSearch(ex, q);
            case "m.kugou.com/app/i/getSongInfo.php" -> {
                Catalogue.Song s = cat.find("kugou", q.get("hash"));
                if (s == null || !"playInfo".equals(q.get("cmd"))) Http.json(ex, 200, Http.obj("status", 0, "error", "歌曲不存在", "url", ""));
                else Http.json(ex, 200, Http.obj("status", 1, "error", "", "url", "http://fs.open.kugou.com/stub/" + s.idOn("kugou") + ".wav",
                        "bitRate", 128, "extName", "wav", "fileSize", cat.audio(s).length, "timeLength", s.duration,
                        "songName", s.title, "singerName", s.artist));
            }
            default -> {
                if (path.endsWith(".wav")) audio(ex, platform, path, q);
                else if (path.endsWith(".jpg")) cover(ex, platform, path);
                else Http.error(ex, 404, "no route " + host + path);
            }
        }
    }

    /** Kuwo: all (keyword), pn (0-based page), rn (page size). */
    private void kuwoSearch(HttpExchange ex, Map<String, String> q) throws IOException {
        List<Catalogue.Song> hits = cat.search(q.getOrDefault("all", ""), "kuwo");
        int rn = Math.max(1, Http.intParam(q, "rn", 30));
        int pn = Math.max(0, Http.intParam(q, "pn", 0));
        JsonArray list = new JsonArray();
        for (Catalogue.Song s : page(hits, pn * rn, rn)) {
            String rid = s.idOn("kuwo");
            list.add(Http.obj("MUSICRID", "MUSIC_" + rid, "SONGNAME", s.title, "ARTIST", s.artist, "ALBUM", s.album,
                    "DURATION", String.valueOf(s.duration), "web_albumpic_short", "120/" + rid + ".jpg", "FORMATS", "MP3128|MP3H"));
        }
        Http.json(ex, 200, Http.obj("TOTAL", String.valueOf(hits.size()), "PN", String.valueOf(pn), "RN", String.valueOf(rn),
                "abslist", list));
    }

    private void kuwoLyric(HttpExchange ex, Catalogue.Song s) throws IOException {
        if (s == null) {
            Http.json(ex, 200, Http.obj("status", 404, "msg", "歌曲不存在", "data", null));
            return;
        }
        JsonArray lines = new JsonArray();
        for (String line : cat.lyric(s).split("\\R")) {
            Matcher m = LRC_LINE.matcher(line.trim());
            if (!m.matches()) continue;
            double frac = Integer.parseInt(m.group(3)) / (m.group(3).length() == 2 ? 100.0 : 1000.0);
            double t = Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2)) + frac;
            lines.add(Http.obj("time", String.format(Locale.ROOT, "%.2f", t), "lineLyric", m.group(4)));
        }
        Http.json(ex, 200, Http.obj("status", 200, "msg", "成功", "data", Http.obj("lrclist", lines,
                "songinfo", Http.obj("songName", s.title, "artist", s.artist, "album", s.album, "duration", String.valueOf(s.duration)))));
    }

    /** Netease (form body): s (keyword), type (1 = songs), limit, offset. */
    private void neteaseSearch(HttpExchange ex, Map<String, String> form) throws IOException {
        List<Catalogue.Song> hits = "1".equals(form.getOrDefault("type", "1")) ? cat.search(form.getOrDefault("s", ""), "netease") : List.of();
        JsonArray songs = new JsonArray();
        for (Catalogue.Song s : page(hits, Math.max(0, Http.intParam(form, "offset", 0)), Math.max(1, Http.intParam(form, "limit", 30)))) {
            long id = Long.parseLong(s.idOn("netease"));
            songs.add(Http.obj("id", id, "name", s.title, "artists", List.of(Http.obj("id", 0, "name", s.artist)),
                    "album", Http.obj("id", id, "name", s.album, "picId", id), "duration", s.duration * 1000L, "fee", 0));
        }
        Http.json(ex, 200, Http.obj("result", Http.obj("songs", songs, "songCount", hits.size()), "code", 200));
    }

    /** QQ's batch endpoint: every request key names a module; search and vkey (play URL) are served. */
    private void qqMusicu(HttpExchange ex, JsonObject body) throws IOException {
        JsonObject out = Http.obj("code", 0);
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            JsonObject req = e.getValue().getAsJsonObject();
            JsonObject param = req.has("param") && req.get("param").isJsonObject() ? req.getAsJsonObject("param") : new JsonObject();
            switch (Http.str(req, "module")) {
                case "music.search.SearchCgiService" -> {
                    List<Catalogue.Song> hits = cat.search(Http.str(param, "query"), "qq");
                    int num = param.has("num_per_page") ? Math.max(1, param.get("num_per_page").getAsInt()) : 20;
                    int pageId = param.has("page_id") ? Math.max(1, param.get("page_id").getAsInt()) : 1;
                    JsonArray list = new JsonArray();
                    for (Catalogue.Song s : page(hits, (pageId - 1) * num, num)) {
                        String mid = s.idOn("qq");
                        list.add(Http.obj("mid", mid, "title", s.title, "name", s.title,
                                "singer", List.of(Http.obj("mid", "SINGER" + Integer.toHexString(s.artist.hashCode()), "name", s.artist)),
                                "album", Http.obj("mid", mid, "name", s.album), "interval", s.duration));
                    }
                    out.add(e.getKey(), Http.obj("code", 0, "data", Http.obj("body", Http.obj("song", Http.obj("list", list)),
                            "meta", Http.obj("sum", hits.size(), "curpage", pageId, "perpage", num))));
                }
                case "vkey.GetVkeyServer" -> {
                    JsonArray infos = new JsonArray();
                    for (JsonElement m : param.has("songmid") ? param.getAsJsonArray("songmid") : new JsonArray()) {
                        Catalogue.Song s = cat.find("qq", m.getAsString());
                        infos.add(Http.obj("songmid", m.getAsString(), "purl", s == null ? ""
                                : "C400" + s.idOn("qq") + ".wav?guid=0&vkey=" + vkey(s.idOn("qq")) + "&uin=0&fromtag=66"));
                    }
                    out.add(e.getKey(), Http.obj("code", 0, "data", Http.obj("sip", List.of("https://ws.stream.qqmusic.qq.com/"),
                            "midurlinfo", infos)));
                }
                default -> out.add(e.getKey(), Http.obj("code", 500001));
            }
        }
        Http.json(ex, 200, out);
    }

    /** Kugou: keyword, page (1-based), pagesize. */
    private void kugouSearch(HttpExchange ex, Map<String, String> q) throws IOException {
        List<Catalogue.Song> hits = cat.search(q.getOrDefault("keyword", ""), "kugou");
        int size = Math.max(1, Http.intParam(q, "pagesize", 30));
        JsonArray info = new JsonArray();
        for (Catalogue.Song s : page(hits, (Math.max(1, Http.intParam(q, "page", 1)) - 1) * size, size)) {
            String hash = s.idOn("kugou");
            info.add(Http.obj("hash", hash, "songname", s.title, "singername", s.artist, "album_name", s.album,
                    "duration", s.duration, "filename", s.artist + " - " + s.title,
                    "trans_param", Http.obj("union_cover", "http://imge.kugou.com/stdmusic/{size}/" + hash + ".jpg")));
        }
        Http.json(ex, 200, Http.obj("status", 1, "errcode", 0, "error", "", "data", Http.obj("total", hits.size(), "info", info)));
    }

    /** Audio CDN hosts: .../ID.wav (QQ: C400MID.wav with the vkey the vkey module handed out). */
    private void audio(HttpExchange ex, String platform, String path, Map<String, String> q) throws IOException {
        String id = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
        if (platform.equals("qq")) id = id.replaceFirst("^C400", "");
        Catalogue.Song s = cat.find(platform, id);
        if (s == null) Http.error(ex, 404, "not found");
        else if (platform.equals("qq") && !vkey(s.idOn("qq")).equals(q.get("vkey"))) Http.error(ex, 403, "bad vkey");
        else Http.file(ex, "audio/wav", cat.audio(s));
    }

    /** Image hosts: the last path segment names the picture (Kuwo rid, Netease picId, QQ album mid, Kugou hash). */
    private void cover(HttpExchange ex, String platform, String path) throws IOException {
        String[] parts = path.split("/");
        String id = parts[parts.length - 1].replaceFirst("\\.jpg$", "").replaceFirst("^T002R300x300M000", "");
        Catalogue.Song s = cat.find(platform, id);
        // Netease checks the path key derived from the picId, as its CDN does.
        boolean keyOk = !platform.equals("netease") || parts.length == 3 && parts[1].equals(neteaseKey(id));
        if (s == null || !keyOk) Http.error(ex, 404, "not found");
        else Http.file(ex, "image/png", cat.cover(s));
    }

    private static List<Catalogue.Song> page(List<Catalogue.Song> hits, int from, int size) {
        return from >= hits.size() ? List.of() : hits.subList(from, Math.min(hits.size(), from + size));
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String vkey(String mid) {
        return HexFormat.of().formatHex(digest("SHA-256", ("stub-vkey:" + mid).getBytes(StandardCharsets.UTF_8))).substring(0, 32).toUpperCase();
    }

    /** MD5 of the picId's digits XOR-ed with Netease's fixed key, URL-safe Base64: the first path segment of a cover URL. */
    private static String neteaseKey(String picId) {
        String key = "3go8&$8*3*3h0k(2)2";
        byte[] b = new byte[picId.length()];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (picId.charAt(i) ^ key.charAt(i % key.length()));
        return Base64.getEncoder().encodeToString(digest("MD5", b)).replace('/', '_').replace('+', '-');
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
