package de.melrator.tv;

import static de.melrator.tv.Hilfe.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Eigene Senderliste gegen den Anbieter-Stand-in: Adresse, Xtream, Datei, Abruf, Entfernen. */
@RunWith(RobolectricTestRunner.class)
public class EigeneListeTest {
    private static final String LISTE = "http://localhost:8095/liste.m3u";
    private static Process anbieter;

    @BeforeClass
    public static void anbieterStarten() throws Exception { anbieter = standIn("Anbieter", "8095", "anna", "geheim"); }

    @AfterClass
    public static void anbieterBeenden() throws Exception { beende(anbieter); }

    /** Der Name, den die App der Seite mit loadPlaylistUrl gibt. */
    private static String listenName(MainActivity a) throws Exception {
        String aufruf = warteJs(a, "loadPlaylistUrl('https://lume.local/playlist?t=");
        Matcher m = Pattern.compile("','([^']*)'\\)").matcher(aufruf);
        assertTrue(m.find());
        return new String(Base64.decode(m.group(1), Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    private static String fehler(MainActivity a) throws Exception {
        String b64 = warteJs(a, "receiveError('").replaceAll(".*receiveError\\('([^']*)'\\).*", "$1");
        return new String(Base64.decode(b64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    private static String gespeicherteListe(MainActivity a) throws Exception {
        WebResourceResponse r = abrufen(a, "https://lume.local/playlist?t=1", null);
        assertEquals(200, r.getStatusCode());
        return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void m3uAdresseWirdQuelle() throws Exception {
        MainActivity a = starte().get();
        assertEquals(404, abrufen(a, "https://lume.local/playlist", null).getStatusCode());
        bruecke(a).saveM3uUrl("  " + LISTE + " ");
        assertEquals("localhost", listenName(a));
        assertTrue(gespeicherteListe(a).contains("http://localhost:8095/live/erstes.m3u8"));
        assertEquals("m3u", bruecke(a).sourceType());
        assertEquals("localhost", bruecke(a).sourceHost());
        assertEquals("localhost", bruecke(a).sourceLabel());
        assertEquals(LISTE, prefs().getString("m3u_url", ""));
        assertEquals("lokal", prefs().getString("modus", ""));
    }

    @Test
    public void falscheAdressenUndAntwortenAendernDieQuelleNicht() throws Exception {
        MainActivity a = starte().get();
        bruecke(a).saveM3uUrl(LISTE);
        listenName(a);
        bruecke(a).saveM3uUrl("ftp://localhost/liste.m3u");
        assertTrue(fehler(a).contains("http://- oder https://"));
        bruecke(a).saveM3uUrl("http://localhost:8095/live/erstes.key");
        assertTrue(fehler(a).contains("keine gültige M3U"));
        assertEquals(LISTE, prefs().getString("m3u_url", ""));
    }

    @Test
    public void xtreamZugang() throws Exception {
        MainActivity a = starte().get();
        bruecke(a).saveXtream("http://localhost:8095/", "anna", "geheim");
        assertEquals("anna", listenName(a));
        assertEquals("http://localhost:8095/get.php?username=anna&password=geheim&type=m3u_plus&output=ts",
                prefs().getString("m3u_url", ""));
        assertEquals("http://localhost:8095", prefs().getString("xtream_server", ""));
        assertEquals("geheim", prefs().getString("xtream_pass", ""));
        assertEquals("xtream", bruecke(a).sourceType());
        assertEquals("anna", bruecke(a).sourceUsername());

        bruecke(a).saveXtream("http://localhost:8095", "anna", "falsch");
        assertTrue(fehler(a).contains("HTTP 512: Der Anbieter lehnt diese Zugangsdaten ab"));
        bruecke(a).saveXtream("http://localhost:8095", "anna", " ");
        assertTrue(fehler(a).contains("dürfen nicht leer sein"));
        assertEquals("geheim", prefs().getString("xtream_pass", ""));
    }

    @Test
    public void dateiWaehlen() throws Exception {
        MainActivity a = starte().get();
        bruecke(a).pickM3uFile();
        warte(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent wahl = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, wahl.getAction());

        File keine = File.createTempFile("notiz", ".txt");
        Files.write(keine.toPath(), "nur eine Notiz".getBytes(StandardCharsets.UTF_8));
        shadowOf(a).receiveResult(wahl, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(keine)));
        assertTrue(fehler(a).contains("keine gültige M3U"));

        File liste = File.createTempFile("liste", ".m3u");
        Files.write(liste.toPath(), "#EXTM3U\n#EXTINF:-1,Eins\nhttp://localhost:8095/live/eins.m3u8\n".getBytes(StandardCharsets.UTF_8));
        shadowOf(a).receiveResult(wahl, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(liste)));
        assertEquals("Eigene M3U", listenName(a));
        assertEquals("datei", bruecke(a).sourceType());
        assertTrue(gespeicherteListe(a).contains("#EXTINF:-1,Eins"));
    }

    @Test
    public void listeAnfordern() throws Exception {
        MainActivity a = starte().get();
        bruecke(a).requestPlaylist();
        assertTrue(fehler(a).contains("Noch keine M3U-Liste"));

        bruecke(a).saveM3uUrl(LISTE);
        listenName(a);
        bruecke(a).requestPlaylist();
        assertEquals("localhost", listenName(a));

        // Anbieter nicht erreichbar: der gespeicherte Stand bleibt nutzbar.
        prefs().edit().putString("m3u_url", "http://localhost:1/liste.m3u").commit();
        bruecke(a).requestPlaylist();
        assertEquals("localhost · gespeicherter Stand", listenName(a));
    }

    @Test
    public void quelleEntfernen() throws Exception {
        MainActivity a = starte().get();
        bruecke(a).saveXtream("http://localhost:8095", "anna", "geheim");
        listenName(a);
        bruecke(a).clearSource();
        warte(() -> shadowOf(web(a)).getReloadInvocations() == 1);
        assertEquals("", bruecke(a).sourceType());
        assertEquals("", bruecke(a).sourceUsername());
        assertFalse(prefs().contains("xtream_pass"));
        assertEquals(404, abrufen(a, "https://lume.local/playlist", null).getStatusCode());
    }

    @Test
    public void quelleVomHeimserverUebernehmen() throws Exception {
        MainActivity a = starte().get();
        assertFalse(bruecke(a).applyRemoteSource("{\"type\":\"xtream\",\"url\":\"http://localhost:8095/get.php?username=anna\"}"));
        assertFalse(bruecke(a).applyRemoteSource("{\"type\":\"m3u\",\"url\":\"ftp://localhost/x.m3u\"}"));
        assertTrue(bruecke(a).applyRemoteSource("{\"name\":\"Wohnzimmer\",\"type\":\"xtream\","
                + "\"url\":\"http://localhost:8095/get.php?username=anna&password=geheim&type=m3u_plus\"}"));
        assertEquals("Wohnzimmer", listenName(a));
        assertEquals("xtream", bruecke(a).sourceType());
        assertEquals("http://localhost:8095", prefs().getString("xtream_server", ""));
        assertTrue(bruecke(a).applyRemoteSource("{\"name\":\"Liste\",\"url\":\"" + LISTE + "\"}"));
        warte(() -> "m3u".equals(bruecke(a).sourceType()));
        assertFalse(prefs().contains("xtream_user"));
    }
}
