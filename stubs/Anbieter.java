// Stand-in für einen IPTV-Listenanbieter, kein echter Anbieter: liefert die kleine Liste
// stubs/liste.m3u, dieselbe Liste über das Xtream-Login get.php und die Sender als HLS
// (Playlist, AES-Schlüssel, Segmente), alle Bytes mit Range-Unterstützung.
// Start aus dem Projektordner: java stubs/Anbieter.java PORT BENUTZER PASSWORT

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Anbieter {
    static String benutzer, passwort;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        benutzer = args[1];
        passwort = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Anbieter::antworte);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Anbieter-Stand-in auf http://localhost:" + port);
    }

    static void antworte(HttpExchange x) throws IOException {
        String pfad = x.getRequestURI().getPath();
        Matcher live = Pattern.compile("/live/([A-Za-z0-9_-]+)(\\.m3u8|\\.key|/(\\d+)\\.ts)").matcher(pfad);
        if (pfad.equals("/liste.m3u")) {
            sende(x, 200, "audio/x-mpegurl", liste(x));
        } else if (pfad.equals("/get.php")) {
            Map<String, String> q = parameter(x.getRequestURI().getRawQuery());
            if (benutzer.equals(q.get("username")) && passwort.equals(q.get("password"))) {
                sende(x, 200, "audio/x-mpegurl", liste(x));
            } else {
                sende(x, 512, "text/plain", "Zugang abgelehnt".getBytes(StandardCharsets.UTF_8));
            }
        } else if (live.matches()) {
            String name = live.group(1);
            if (live.group(2).equals(".m3u8")) {
                // The media playlist is built the same way for every channel name: three 4-second
                // segments and an EXT-X-ENDLIST tag. A real live HLS stream leaves out ENDLIST and
                // keeps adding segments, but players here see a finished 12-second stream that
                // never refreshes.
                StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n"
                        + "#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-KEY:METHOD=AES-128,URI=\"" + name + ".key\"\n");
                for (int i = 0; i < 3; i++) m.append("#EXTINF:4.0,\n").append(name).append('/').append(i).append(".ts\n");
                m.append("#EXT-X-ENDLIST\n");
                sende(x, 200, "application/vnd.apple.mpegurl", m.toString().getBytes(StandardCharsets.UTF_8));
            } else if (live.group(2).equals(".key")) {
                sende(x, 200, "application/octet-stream", bytes(name + ".key", 16));
            } else {
                // Each segment is 188 × 64 = 12032 bytes of filler. The bytes come from the
                // SHA-256 of the name plus the segment number, not from video encrypted with the
                // served key. A real provider would send an AES-128-encrypted MPEG-TS, but this
                // one gives a player nothing it can decrypt or decode, only the same bytes on
                // every fetch.
                sende(x, 200, "video/mp2t", bytes(name + "/" + live.group(3), 188 * 64));
            }
        } else {
            sende(x, 404, "text/plain", "Nicht gefunden".getBytes(StandardCharsets.UTF_8));
        }
    }

    // Die Liste mit absoluten Stream-Adressen auf diesem Anbieter.
    static byte[] liste(HttpExchange x) throws IOException {
        String basis = "http://" + x.getRequestHeaders().getFirst("Host") + "/";
        StringBuilder out = new StringBuilder();
        for (String zeile : Files.readAllLines(Path.of("stubs/liste.m3u"), StandardCharsets.UTF_8)) {
            boolean adresse = !zeile.isBlank() && !zeile.startsWith("#") && !zeile.contains("://");
            out.append(adresse ? basis + zeile.trim() : zeile).append('\n');
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    // Feste Bytes je Name: Schlüssel und Segmente sehen bei jedem Abruf gleich aus.
    static byte[] bytes(String name, int laenge) {
        try {
            byte[] daten = new byte[laenge];
            byte[] saat = MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < laenge; i++) daten[i] = (byte) (saat[i % saat.length] + i / saat.length);
            return daten;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> parameter(String query) {
        Map<String, String> q = new HashMap<>();
        if (query == null) return q;
        for (String teil : query.split("&")) {
            int i = teil.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(teil.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(teil.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    // Beantwortet "Range: bytes=a-b" mit 206 und Content-Range.
    static void sende(HttpExchange x, int code, String typ, byte[] daten) throws IOException {
        x.getResponseHeaders().set("Content-Type", typ);
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = x.getRequestHeaders().getFirst("Range");
        Matcher r = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
        if (code == 200 && r.matches()) {
            int von = Integer.parseInt(r.group(1));
            int bis = r.group(2).isEmpty() ? daten.length - 1 : Math.min(daten.length - 1, Integer.parseInt(r.group(2)));
            if (von > bis) {
                x.getResponseHeaders().set("Content-Range", "bytes */" + daten.length);
                x.sendResponseHeaders(416, -1);
                x.close();
                return;
            }
            x.getResponseHeaders().set("Content-Range", "bytes " + von + "-" + bis + "/" + daten.length);
            byte[] teil = new byte[bis - von + 1];
            System.arraycopy(daten, von, teil, 0, teil.length);
            code = 206;
            daten = teil;
        }
        x.sendResponseHeaders(code, daten.length);
        try (OutputStream out = x.getResponseBody()) { out.write(daten); }
    }
}
