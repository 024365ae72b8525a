package de.melrator.tv;

import static de.melrator.tv.Hilfe.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Gerät, Anzeige, Aktivierung am Heimserver-Stand-in, Tastatur und Fernbedienung. */
@RunWith(RobolectricTestRunner.class)
public class GeraetTest {
    private static final String SERVER = "http://localhost:8090";
    private static Process server;

    @BeforeClass
    public static void serverStarten() throws Exception {
        Path quellen = Files.createTempFile("quellen", ".json");
        Files.writeString(quellen, "[{\"name\":\"Wohnzimmer\",\"type\":\"m3u\",\"url\":\"http://localhost:8095/liste.m3u\"}]");
        server = standIn("Heimserver", "8090", "", quellen.toString());
    }

    @AfterClass
    public static void serverBeenden() throws Exception { beende(server); }

    @Test
    public void geraeteDatenUndName() throws Exception {
        MainActivity a = starte().get();
        JSONObject info = new JSONObject(bruecke(a).deviceInfo());
        assertTrue(info.getString("id").startsWith("LUME-"));
        assertEquals(info.getString("id"), new JSONObject(bruecke(a).deviceInfo()).getString("id"));
        assertEquals("Fernseher", info.getString("name"));
        assertEquals("2.9", info.getString("version"));
        assertTrue(info.getString("mac").matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));

        assertTrue(bruecke(a).saveDeviceName("  Wohnzimmer "));
        assertEquals("Wohnzimmer", new JSONObject(bruecke(a).deviceInfo()).getString("name"));
        assertFalse(bruecke(a).saveDeviceName(" "));
        assertFalse(bruecke(a).saveDeviceName("x".repeat(41)));
    }

    @Test
    public void anzeigeOptionen() {
        MainActivity a = starte().get();
        assertTrue(bruecke(a).saveDisplayPreferences("{\"artwork\":false,\"calm\":true,\"fit\":\"fill\",\"farbe\":1}"));
        assertEquals("{\"artwork\":false,\"calm\":true,\"fit\":\"contain\"}", bruecke(a).displayPreferences());
        assertTrue(bruecke(a).saveDisplayPreferences("{\"fit\":\"cover\"}"));
        assertEquals("{\"artwork\":true,\"calm\":false,\"fit\":\"cover\"}", bruecke(a).displayPreferences());
        assertFalse(bruecke(a).saveDisplayPreferences("kein json"));
    }

    @Test
    public void aktivierungsZustand() {
        MainActivity a = starte().get();
        assertEquals(SERVER, bruecke(a).activationServer());
        assertFalse(bruecke(a).saveActivationState("kein json"));
        assertTrue(bruecke(a).saveActivationState("{\"server\":\"https://tv.heim.example\",\"code\":\"42\"}"));
        assertEquals("https://tv.heim.example", bruecke(a).activationServer());
        assertEquals("{\"server\":\"https://tv.heim.example\",\"code\":\"42\"}", bruecke(a).activationState());
    }

    /** Schickt eine Aktivierungsanfrage und gibt die Antwort an die Seite zurück. */
    private static JSONObject anfrage(MainActivity a, String id, String server, String aktion, String koerper) throws Exception {
        bruecke(a).activationRequest(id, server, aktion, koerper);
        String aufruf = warteJs(a, "window.lumeActivationReply(\"" + id + "\",");
        String antwort = aufruf.substring(aufruf.indexOf(',') + 1, aufruf.length() - 1);
        return new JSONObject(new JSONObject("{\"a\":" + antwort + "}").getString("a"));
    }

    @Test
    public void aktivierungAmHeimserver() throws Exception {
        MainActivity a = starte().get();
        String geraet = bruecke(a).deviceInfo();
        String code = anfrage(a, "r1", SERVER, "start", "{\"device\":" + geraet + "}").getString("code");
        String mitCode = "{\"code\":\"" + code + "\"}";
        assertEquals("wartet", anfrage(a, "r2", SERVER, "status", mitCode).getString("state"));
        assertTrue(anfrage(a, "r3", SERVER, "list", mitCode).has("error"));

        HttpURLConnection freigabe = (HttpURLConnection) new URL(SERVER + "/api/activation/freigeben?code=" + code).openConnection();
        assertEquals(200, freigabe.getResponseCode());
        assertEquals("aktiv", anfrage(a, "r4", SERVER, "status", mitCode).getString("state"));
        JSONObject quelle = anfrage(a, "r5", SERVER, "list", mitCode).getJSONArray("sources").getJSONObject(0);
        assertEquals("Wohnzimmer", quelle.getString("name"));
        assertEquals("http://localhost:8095/liste.m3u", quelle.getString("url"));
    }

    @Test
    public void aktivierungVerweigertFremdeAktionUndKlartextNachAussen() throws Exception {
        MainActivity a = starte().get();
        assertTrue(anfrage(a, "r1", SERVER, "loeschen", "{}").has("error"));
        // tunnel-info.example zeigt in den Tests auf diesen Rechner, wo der Stand-in antworten würde.
        assertTrue(anfrage(a, "r2", "http://tunnel-info.example:8090", "start", "{}").has("error"));
    }

    @Test
    public void serverModusSuchtErneut() throws Exception {
        MainActivity a = starte().get();
        assertTrue(bruecke(a).serverAllowed());
        warte(() -> geladen(a) != null);
        prefs().edit().remove("modus").commit();
        web(a).loadUrl("about:blank");
        bruecke(a).useServerMode();
        assertEquals("server", prefs().getString("modus", ""));
        warte(() -> geladen(a).startsWith(SERVER + "/tv.html"));
    }

    @Test
    public void tastaturEinUndAus() {
        MainActivity a = starte().get();
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        bruecke(a).showKeyboard();
        vergeht(0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        bruecke(a).hideKeyboard();
        vergeht(0);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void zurueckFragtDieSeite() {
        MainActivity a = starte().get();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("window.lumeZurueck?window.lumeZurueck():false", js(a));
        shadowOf(web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(a.isFinishing());
        shadowOf(web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(a.isFinishing());
    }

    @Test
    public void menueUndRotLadenNeuOderSuchen() throws Exception {
        MainActivity a = starte().get();
        warte(() -> geladen(a) != null);
        web(a).loadUrl("file:///android_asset/standalone.html");
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(1, shadowOf(web(a)).getReloadInvocations());
        web(a).loadUrl("about:blank");
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED));
        warte(() -> geladen(a).startsWith(SERVER + "/tv.html"));
    }
}
