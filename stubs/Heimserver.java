// Stand-in für den Heimserver, nicht der Server selbst: Gesundheitsprüfung, eine schlichte
// tv.html, Aktivierung und Update-Abfrage, damit die App auf diesem Rechner laufen kann.
// Start: java stubs/Heimserver.java PORT [update.json] [quellen.json]
//   update.json: {"versionCode":N,"versionName":"…","apk":"…"}, die APK liegt neben der Datei.
//   quellen.json: JSON-Liste der Quellen, die ein freigegebener Code bekommt.
// Freigabe durch den Menschen am Server: GET /api/activation/freigeben?code=…

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Heimserver {
    // Aktivierungscode → freigegeben
    static final Map<String, Boolean> codes = new ConcurrentHashMap<>();
    static final SecureRandom zufall = new SecureRandom();
    static Path updateDatei;
    static String quellen = "[]";

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        if (args.length > 1 && !args[1].isEmpty()) updateDatei = Path.of(args[1]).toAbsolutePath();
        if (args.length > 2) quellen = Files.readString(Path.of(args[2])).trim();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Heimserver::antworte);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Heimserver-Stand-in auf http://localhost:" + port);
    }

    static void antworte(HttpExchange x) throws IOException {
        String pfad = x.getRequestURI().getPath();
        String koerper = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        switch (pfad) {
            case "/api/health":
                sende(x, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
                return;
            case "/tv.html":
                text(x, 200, "text/html; charset=utf-8", "<!doctype html><meta charset=utf-8><title>Heimserver</title>"
                        + "<body style=\"background:#05070C;color:#fff\"><p>Stand-in für die Seite des Heimservers.</p>");
                return;
            case "/api/activation/start": {
                String code;
                do code = String.format("%06d", zufall.nextInt(1_000_000)); while (codes.putIfAbsent(code, false) != null);
                json(x, 200, "{\"code\":\"" + code + "\"}");
                return;
            }
            case "/api/activation/status": {
                Boolean frei = codes.get(feld(koerper, "code"));
                if (frei == null) json(x, 404, "{\"error\":\"Unbekannter Aktivierungscode\"}");
                else json(x, 200, "{\"state\":\"" + (frei ? "aktiv" : "wartet") + "\"}");
                return;
            }
            case "/api/activation/list": {
                Boolean frei = codes.get(feld(koerper, "code"));
                if (frei == null || !frei) json(x, 403, "{\"error\":\"Code ist nicht freigegeben\"}");
                else json(x, 200, "{\"sources\":" + quellen + "}");
                return;
            }
            case "/api/activation/freigeben": {
                String q = x.getRequestURI().getQuery();
                String code = q != null && q.startsWith("code=") ? q.substring(5) : "";
                if (codes.replace(code, true) == null) text(x, 404, "text/plain", "Unbekannter Code");
                else text(x, 200, "text/plain; charset=utf-8", "Gerät freigegeben");
                return;
            }
            default:
        }
        // update.json und die APK, die es nennt, liegen im selben Ordner.
        if (updateDatei != null) {
            Path datei = pfad.equals("/update.json") ? updateDatei
                    : updateDatei.resolveSibling(pfad.substring(1)).normalize();
            if (datei.startsWith(updateDatei.getParent()) && Files.isRegularFile(datei)) {
                sende(x, 200, pfad.endsWith(".json") ? "application/json"
                        : "application/vnd.android.package-archive", Files.readAllBytes(datei));
                return;
            }
        }
        text(x, 404, "text/plain", "Nicht gefunden");
    }

    static String feld(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    static void json(HttpExchange x, int code, String text) throws IOException {
        text(x, code, "application/json; charset=utf-8", text);
    }

    static void text(HttpExchange x, int code, String typ, String text) throws IOException {
        sende(x, code, typ, text.getBytes(StandardCharsets.UTF_8));
    }

    static void sende(HttpExchange x, int code, String typ, byte[] daten) throws IOException {
        x.getResponseHeaders().set("Content-Type", typ);
        x.sendResponseHeaders(code, daten.length);
        try (OutputStream out = x.getResponseBody()) { out.write(daten); }
    }
}
