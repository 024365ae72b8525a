package de.melrator.tv;

import static de.melrator.tv.Hilfe.*;
import static org.junit.Assert.*;

import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** Streaming-Proxy https://lume.local/proxy gegen den Anbieter-Stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProxyTest {
    private static final String LIVE = "http://localhost:8095/live/";
    private static Process anbieter;

    @BeforeClass
    public static void anbieterStarten() throws Exception { anbieter = standIn("Anbieter", "8095", "anna", "geheim"); }

    @AfterClass
    public static void anbieterBeenden() throws Exception { beende(anbieter); }

    private static String kodiert(String url) throws Exception { return URLEncoder.encode(url, "UTF-8"); }

    @Test
    public void rangeWirdWeitergereicht() throws Exception {
        MainActivity a = starte().get();
        String adresse = bruecke(a).proxyUrl(LIVE + "erstes/0.ts");
        assertEquals("https://lume.local/proxy?u=" + kodiert(LIVE + "erstes/0.ts"), adresse);
        WebResourceResponse r = abrufen(a, adresse, Collections.singletonMap("Range", "bytes=100-199"));
        assertEquals(206, r.getStatusCode());
        assertEquals("bytes 100-199/12032", r.getResponseHeaders().get("Content-Range"));
        assertEquals("video/mp2t", r.getMimeType());
        assertEquals(100, r.getData().readAllBytes().length);
    }

    @Test
    public void refererUndFsignGehenZumAnbieter() throws Exception {
        Map<String, String> gesehen = new HashMap<>();
        HttpServer ziel = HttpServer.create(new InetSocketAddress("127.0.0.1", 8096), 0);
        ziel.createContext("/", x -> {
            gesehen.put("Referer", x.getRequestHeaders().getFirst("Referer"));
            gesehen.put("x-fsign", x.getRequestHeaders().getFirst("x-fsign"));
            byte[] manifest = "#EXTM3U\nteil.ts\n".getBytes(StandardCharsets.UTF_8);
            boolean hls = x.getRequestURI().getPath().endsWith(".m3u8");
            x.sendResponseHeaders(200, hls ? manifest.length : -1);
            if (hls) x.getResponseBody().write(manifest);
            x.close();
        });
        ziel.start();
        try {
            MainActivity a = starte().get();
            WebResourceResponse r = abrufen(a, "https://lume.local/proxy?u=" + kodiert("http://localhost:8096/film.mp4")
                    + "&ref=" + kodiert("https://seite.example/") + "&fsign=abc123", null);
            assertEquals(200, r.getStatusCode());
            assertEquals("https://seite.example/", gesehen.get("Referer"));
            assertEquals("abc123", gesehen.get("x-fsign"));

            // Auch die Adressen im Manifest tragen die Header weiter.
            r = abrufen(a, "https://lume.local/proxy?u=" + kodiert("http://localhost:8096/hls/film.m3u8")
                    + "&ref=" + kodiert("https://seite.example/") + "&fsign=abc123", null);
            String teil = new String(r.getData().readAllBytes(), StandardCharsets.UTF_8).split("\n")[1];
            gesehen.clear();
            assertEquals(200, abrufen(a, teil, null).getStatusCode());
            assertEquals("https://seite.example/", gesehen.get("Referer"));
            assertEquals("abc123", gesehen.get("x-fsign"));
        } finally {
            ziel.stop(0);
        }
    }

    @Test
    public void hlsManifestLaeuftGanzUeberDenProxy() throws Exception {
        MainActivity a = starte().get();
        WebResourceResponse r = abrufen(a, bruecke(a).proxyUrl(LIVE + "erstes.m3u8"), null);
        assertEquals(200, r.getStatusCode());
        assertEquals("application/vnd.apple.mpegurl", r.getMimeType());
        String m = new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(m, m.contains("#EXT-X-KEY:METHOD=AES-128,URI=\"https://lume.local/proxy?u="
                + kodiert(LIVE + "erstes.key") + "\"\n"));
        assertTrue(m, m.contains("#EXTINF:4.0,\nhttps://lume.local/proxy?u=" + kodiert(LIVE + "erstes/0.ts") + "\n"));
    }

    /** http leitet auf https um, dort auf einen anderen Ordner; Teile liegen relativ zum Ziel. */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)   // TLS des JDK für Test-Server und App
    public void weiterleitungAufHttps() throws Exception {
        File datei = new File(System.getProperty("java.io.tmpdir"), "proxy-test-" + System.nanoTime() + ".p12");
        char[] kennwort = "geheim123".toCharArray();
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", datei.getPath(), "-storepass", "geheim123", "-keyalg", "RSA", "-alias", "tls",
                "-dname", "CN=localhost", "-ext", "san=dns:localhost").inheritIO().start().waitFor());
        KeyStore schluessel = KeyStore.getInstance("PKCS12", "SUN");
        try (FileInputStream in = new FileInputStream(datei)) { schluessel.load(in, kennwort); }
        datei.delete();
        KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        km.init(schluessel, kennwort);
        TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tm.init(schluessel);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);

        HttpsServer sicher = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8097), 0);
        sicher.setHttpsConfigurator(new HttpsConfigurator(tls));
        sicher.createContext("/", x -> {
            boolean alt = x.getRequestURI().getPath().startsWith("/alt/");
            byte[] manifest = "#EXTM3U\nteil.ts\n".getBytes(StandardCharsets.UTF_8);
            if (alt) x.getResponseHeaders().set("Location", "/neu/film.m3u8");
            x.getResponseHeaders().set("Content-Type", "application/vnd.apple.mpegurl");
            x.sendResponseHeaders(alt ? 302 : 200, alt ? -1 : manifest.length);
            if (!alt) x.getResponseBody().write(manifest);
            x.close();
        });
        HttpServer offen = HttpServer.create(new InetSocketAddress("127.0.0.1", 8096), 0);
        offen.createContext("/", x -> {
            x.getResponseHeaders().set("Location", "https://localhost:8097/alt/film.m3u8");
            x.sendResponseHeaders(302, -1);
            x.close();
        });
        SSLSocketFactory vorher = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        sicher.start();
        offen.start();
        try {
            MainActivity a = starte().get();
            WebResourceResponse r = abrufen(a, bruecke(a).proxyUrl("http://localhost:8096/film.m3u8"), null);
            assertEquals(200, r.getStatusCode());
            String m = new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(m, m.contains("\nhttps://lume.local/proxy?u=" + kodiert("https://localhost:8097/neu/teil.ts") + "\n"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(vorher);
            offen.stop(0);
            sicher.stop(0);
        }
    }

    @Test
    public void falscheUndUnerreichbareZiele() throws Exception {
        MainActivity a = starte().get();
        assertEquals(400, abrufen(a, "https://lume.local/proxy?u=" + kodiert("file:///etc/passwd"), null).getStatusCode());
        assertEquals(400, abrufen(a, "https://lume.local/proxy", null).getStatusCode());
        WebResourceResponse r = abrufen(a, bruecke(a).proxyUrl("http://localhost:1/x.ts"), null);
        assertEquals(502, r.getStatusCode());
        assertTrue(new String(r.getData().readAllBytes(), StandardCharsets.UTF_8).contains("Stream nicht erreichbar"));
    }
}
