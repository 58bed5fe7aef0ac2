package stubs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The song catalogue (stubs/catalogue) that every stand-in answers from: the music library behind the
 * backend and the platforms. Per song: catalogue.json entry, audio/ID.wav, covers/ID.png, lyrics/ID.lrc
 * and, for some, lyrics/ID.tlrc (translation).
 */
final class Catalogue {
    /** Quality keys from lowest to highest. */
    static final List<String> QUALITIES = List.of("128k", "320k", "flac", "hires", "master");

    static final class Song {
        String id, title, artist, album;
        int duration; // seconds
        List<String> qualities, sources;
        Map<String, String> ids; // platform key -> the song's id on that platform

        String idOn(String platform) {
            return ids.getOrDefault(platform, id);
        }
    }

    static final class Source {
        String id, name;
    }

    private static final class Data {
        List<Source> sources;
        List<Song> songs;
    }

    final Path dir;
    final List<Source> sources;
    final List<Song> songs;

    Catalogue(Path dir) {
        this.dir = dir;
        try {
            Data d = Http.GSON.fromJson(Files.readString(dir.resolve("catalogue.json")), Data.class);
            sources = d.sources;
            songs = d.songs;
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read the catalogue in " + dir.toAbsolutePath(), e);
        }
    }

    /** "kw", "酷我音乐", "kuwo" ... -> "kuwo"; null when the name is no platform of the catalogue. */
    static String platformKey(String name) {
        if (name == null) return null;
        switch (name.trim().toLowerCase(Locale.ROOT)) {
            case "qq": case "tx": case "qq音乐": return "qq";
            case "netease": case "wy": case "163": case "网易云": case "网易云音乐": return "netease";
            case "kuwo": case "kw": case "酷我": case "酷我音乐": return "kuwo";
            case "kugou": case "kg": case "酷狗": case "酷狗音乐": return "kugou";
            default: return null;
        }
    }

    /**
     * Songs whose title, artist or album contain every whitespace-separated word of the keyword (case-insensitive),
     * in catalogue order; with a platform key, only the songs that platform carries.
     */
    List<Song> search(String keyword, String platform) {
        List<Song> out = new ArrayList<>();
        String[] words = keyword == null ? new String[0] : keyword.trim().toLowerCase(Locale.ROOT).split("\\s+");
        if (words.length == 0 || words[0].isEmpty()) return out;
        for (Song s : songs) {
            if (platform != null && !s.sources.contains(platform)) continue;
            String text = (s.title + " " + s.artist + " " + s.album).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) all &= text.contains(w);
            if (all) out.add(s);
        }
        return out;
    }

    /** The song with this id on the platform and carried there (null platform: the catalogue id or any platform id). */
    Song find(String platform, String id) {
        if (id == null) return null;
        String bare = id.trim().replaceFirst("^MUSIC_", "");
        for (Song s : songs) {
            if (platform != null ? s.sources.contains(platform) && s.idOn(platform).equalsIgnoreCase(bare)
                    : s.id.equals(bare) || s.ids.values().stream().anyMatch(bare::equalsIgnoreCase)) return s;
        }
        return null;
    }

    /** The best quality the song has that is not above the requested one; null for an unknown quality key. */
    static String bestQuality(Song s, String requested) {
        int want = QUALITIES.indexOf(requested == null ? "" : requested.trim().toLowerCase(Locale.ROOT));
        if (want < 0) return null;
        String best = s.qualities.get(0);
        for (String q : s.qualities) if (QUALITIES.indexOf(q) <= want && QUALITIES.indexOf(q) > QUALITIES.indexOf(best)) best = q;
        return best;
    }

    static int bitrate(String quality) {
        switch (quality) {
            case "128k": return 128;
            case "320k": return 320;
            case "flac": return 1411;
            default: return 2304;
        }
    }

    byte[] audio(Song s) throws IOException {
        return Files.readAllBytes(dir.resolve("audio/" + s.id + ".wav"));
    }

    byte[] cover(Song s) throws IOException {
        return Files.readAllBytes(dir.resolve("covers/" + s.id + ".png"));
    }

    String lyric(Song s) throws IOException {
        return Files.readString(dir.resolve("lyrics/" + s.id + ".lrc"), StandardCharsets.UTF_8);
    }

    /** The translated lyric, or "" when the song has none. */
    String translation(Song s) throws IOException {
        Path p = dir.resolve("lyrics/" + s.id + ".tlrc");
        return Files.exists(p) ? Files.readString(p, StandardCharsets.UTF_8) : "";
    }
}
