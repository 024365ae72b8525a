/*
 * Robolectric tests of how MainActivity picks its start page. Heimserver processes from standIn on
 * ports 8090, 8091 and 8092 act as the LAN, VPN and remembered tunnel servers, and with none
 * running the bundled standalone.html must load. Each test starts only the processes it needs and
 * keeps them in the fields so aufraeumen ends them. It then checks the loaded address, the "modus"
 * preference or the JS bridge.
 */
package de.melrator.tv;

import static de.melrator.tv.Hilfe.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Start und Serversuche: LAN, VPN, Tunnel, lokale Seite. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static final String LOKAL = "file:///android_asset/standalone.html";
    private Process lan, vpn, tunnel;

    @After
    public void aufraeumen() throws Exception {
        // This runs after every test, so the ports are freed even when an assertion failed. JUnit
        // makes a fresh instance per test, so fields a test never set are null here, and beende
        // has to accept null.
        beende(lan); beende(vpn); beende(tunnel);
    }

    @Test
    public void lanServerWirdGeladen() throws Exception {
        lan = standIn("Heimserver", "8090");
        MainActivity a = starte().get();
        warte(() -> geladen(a) != null);
        // The start parameter must be digits only, and a server load also stores the mode
        // "server".
        assertTrue(geladen(a), geladen(a).matches("http://localhost:8090/tv\\.html\\?app=1&start=\\d+"));
        assertEquals("server", prefs().getString("modus", ""));
    }

    @Test
    public void ohneLanDerVpnServer() throws Exception {
        vpn = standIn("Heimserver", "8091");
        MainActivity a = starte().get();
        warte(() -> geladen(a) != null);
        assertTrue(geladen(a), geladen(a).startsWith("http://localhost:8091/tv.html?app=1&start="));
    }

    @Test
    public void ohneLanUndVpnDerGemerkteTunnel() throws Exception {
        tunnel = standIn("Heimserver", "8092");
        // The tunnel is known only from this preference, written before start; without it nothing
        // points the app at 8092.
        prefs().edit().putString("tunnel", "http://localhost:8092/tv.html").commit();
        MainActivity a = starte().get();
        warte(() -> geladen(a) != null);
        assertTrue(geladen(a), geladen(a).startsWith("http://localhost:8092/tv.html?app=1&start="));
    }

    @Test
    public void ohneServerDieLokaleSeite() throws Exception {
        MainActivity a = starte().get();
        warte(() -> geladen(a) != null);
        assertEquals(LOKAL, geladen(a));
        // Die Seite liegt in der App und nimmt jeden Aufruf an, den die App an sie richtet.
        String seite = new String(a.getAssets().open("standalone.html").readAllBytes(), StandardCharsets.UTF_8);
        // These are plain substring checks, so reformatting these JavaScript entry points in the
        // asset, even their spacing, fails the test.
        for (String haken : new String[] {"window.LumeStandalone = {", "loadPlaylistUrl(url, nameB64)",
                "receiveError(b64)", "receiveStatus(b64)", "window.lumeFilmEnde =",
                "window.lumeActivationReply =", "window.lumeUpdate ="}) {
            assertTrue(haken, seite.contains(haken));
        }
    }

    @Test
    public void verlassenWaehrendDerSuche() throws Exception {
        ActivityController<MainActivity> start = starte();
        MainActivity a = start.get();
        start.pause().stop().destroy();
        // Destroying right after start cuts the search short. The private field sucheAktiv is read
        // by reflection, so renaming it breaks this test. Once it falls, no broadcast receiver may
        // be left registered.
        warte(() -> !ReflectionHelpers.<Boolean>getField(a, "sucheAktiv"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void nurLokalLaedtSofortDieLokaleSeiteUndSuchtNie() throws Exception {
        lan = standIn("Heimserver", "8090");
        // The flag is put into the package meta-data before starte, so the activity sees it from
        // the start; the LAN server runs anyway to show it is ignored.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("de.melrator.tv").applicationInfo.metaData
                .putBoolean("de.melrator.tv.STANDALONE_ONLY", true);
        MainActivity a = starte().get();
        // There is no warte here: the local page must already be loaded when starte returns.
        assertEquals(LOKAL, geladen(a));
        assertFalse(bruecke(a).serverAllowed());
        bruecke(a).useServerMode();
        // The real sleep and vergeht(5000) give a late search or mode switch time to act, so the
        // checks below would catch it.
        Thread.sleep(300);
        vergeht(5000);
        assertEquals(LOKAL, geladen(a));
        assertEquals("", prefs().getString("modus", ""));
    }

    @Test
    public void alterAktivierungsserverZiehtUm() throws Exception {
        prefs().edit().putString("activation_state",
                "{\"server\":\"http://192.168.178.158:8090\",\"code\":\"123456\"}").commit();
        MainActivity a = starte().get();
        // An old stored server on port 8090 comes back as localhost on port 8090, and the
        // activation code is kept.
        JSONObject s = new JSONObject(bruecke(a).activationState());
        assertEquals("http://localhost:8090", s.getString("server"));
        assertEquals("123456", s.getString("code"));
    }

    @Test
    public void fehlerDerServerseiteStartetNeueSuche() throws Exception {
        lan = standIn("Heimserver", "8090");
        MainActivity a = starte().get();
        warte(() -> geladen(a) != null);
        beende(lan);
        vpn = standIn("Heimserver", "8091");
        WebView w = web(a);
        // The WebView client is called directly with a request for the loaded address and a null
        // error, so this path must not need the error object.
        shadowOf(w).getWebViewClient().onReceivedError(w, anfrage(geladen(a), null), null);
        warte(() -> geladen(a).startsWith("http://localhost:8091/"));
    }
}
