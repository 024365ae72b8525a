package de.melrator.tv;

import static de.melrator.tv.Hilfe.*;
import static org.junit.Assert.*;

import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
            x.sendResponseHeaders(200, -1);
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
