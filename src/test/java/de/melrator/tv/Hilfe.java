package de.melrator.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Startet die Stand-ins aus stubs/ und die App, wie ihr Host sie startet. */
final class Hilfe {
    private Hilfe() {}

    /** java stubs/NAME.java ARGS…; wartet, bis der Stand-in seine Adresse meldet. */
    static Process standIn(String name, String... args) throws Exception {
        List<String> befehl = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "stubs/" + name + ".java"));
        befehl.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(befehl).redirectErrorStream(true).start();
        String zeile = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        if (zeile == null || !zeile.contains("Stand-in")) throw new IllegalStateException(name + ": " + zeile);
        return p;
    }

    static void beende(Process p) throws Exception {
        if (p != null) { p.destroy(); p.waitFor(); }
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("lume_tv", Context.MODE_PRIVATE);
    }

    static ActivityController<MainActivity> starte() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static WebView web(MainActivity a) { return ReflectionHelpers.getField(a, "web"); }

    static MainActivity.LumeBridge bruecke(MainActivity a) {
        return (MainActivity.LumeBridge) shadowOf(web(a)).getJavascriptInterface("LumeNative");
    }

    static String js(MainActivity a) { return shadowOf(web(a)).getLastEvaluatedJavascript(); }

    static String geladen(MainActivity a) { return shadowOf(web(a)).getLastLoadedUrl(); }

    /** Lässt den Hauptlooper laufen, bis die Bedingung gilt (höchstens 20 s). */
    static void warte(BooleanSupplier bedingung) throws InterruptedException {
        long ende = System.currentTimeMillis() + 20_000;
        while (!bedingung.getAsBoolean()) {
            if (System.currentTimeMillis() > ende) throw new AssertionError("Zeitüberschreitung");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Wartet auf einen Aufruf der Seite, der teil enthält, und gibt ihn zurück (nur einmal). */
    static String warteJs(MainActivity a, String teil) throws InterruptedException {
        warte(() -> js(a) != null && js(a).contains(teil));
        String aufruf = js(a);
        web(a).evaluateJavascript("", null);
        return aufruf;
    }

    static void vergeht(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Eine Anfrage der Hauptseite, wie der WebView sie dem WebViewClient gibt. */
    static WebResourceRequest anfrage(String url, Map<String, String> kopf) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return kopf; }
        };
    }

    static WebResourceResponse abrufen(MainActivity a, String url, Map<String, String> kopf) {
        return shadowOf(web(a)).getWebViewClient().shouldInterceptRequest(web(a), anfrage(url, kopf));
    }
}
