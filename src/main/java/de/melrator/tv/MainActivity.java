/*
 * Runs a full-screen WebView as the TV interface and decides at start whether to show a server
 * page or a bundled local page. Server mode probes the configured LAN and VPN addresses, then a
 * published tunnel address, through a health endpoint, and loads the first that answers. The local
 * page gets two answers under a pseudo host: /playlist serves the cached M3U file, and /proxy
 * fetches streams and rewrites HLS manifests so that nested links also pass through the proxy.
 * Through the JavaScript bridge the page picks a source (a chosen file, an M3U URL or Xtream
 * credentials); it is loaded on a worker thread, checked, stored in app files and preferences, and
 * announced back via evaluateJavascript. Worker threads post WebView calls to the main-thread
 * Handler, and every such runnable checks web for null because onDestroy clears it.
 */
package de.melrator.tv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MainActivity extends Activity {
    // Server-Adressen aus den String-Ressourcen (LAN, VPN).
    private String[] adressen;
    /**
     * Never resolved on the network: shouldInterceptRequest answers its /playlist and /proxy paths
     * in-process, so this must match the URLs built in proxyFuer and oeffneGespeichertePlaylist.
     */
    private static final String PROXY_HOST = "lume.local";
    /**
     * Copy of the last list that passed istM3u; served at /playlist and used as the fallback in
     * requestPlaylist when a reload fails.
     */
    private static final String CACHE_DATEI = "playlist_cache.m3u";
    /**
     * Raw copy of a user-picked file; while it exists it outranks m3u_url in sourceType and
     * requestPlaylist.
     */
    private static final String QUELLDATEI = "eigene_liste.m3u";
    private static final String LOKALE_SEITE = "file:///android_asset/standalone.html";
    private static final String PREFS = "lume_tv";
    /**
     * Serves both as the per-address probe timeout and as the pause between the two search rounds
     * in sucheServer.
     */
    private static final int PROBE_MS = 1800;
    /**
     * Request code that onActivityResult matches to recognise the document picker's answer.
     */
    private static final int DATEI_WAEHLEN = 41;
    // Großzügige Timeouts für große Xtream/M3U-Listen.
    private static final int LISTEN_CONNECT_MS = 20_000;
    /**
     * Used for the first read; the longer one below is used only after that attempt ends in a
     * SocketTimeoutException. Worst case is roughly 20 s + 60 s + 20 s + 150 s before an error
     * reaches the page.
     */
    private static final int LISTEN_ERSTER_VERSUCH_MS = 60_000;
    private static final int LISTEN_ZWEITER_VERSUCH_MS = 150_000;
    /**
     * Set to null in onDestroy; posted runnables and bridge callbacks test for that before
     * touching it.
     */
    private WebView web;
    private Updater updater;
    /**
     * Centered overlay text above the WebView; zeige hides it whenever the text is empty.
     */
    private TextView meldung;
    private FilmPlayer filmPlayer;
    /**
     * Bound to the main looper, so everything posted here may touch views and the WebView.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Set on the main thread and cleared inside runnables posted back to it; volatile because the
     * search thread starts after the flag is set. It keeps more than one search thread from
     * running at once.
     */
    private volatile boolean sucheAktiv;
    private SharedPreferences prefs;
    /**
     * Fixed once per activity instance, so every server load from this instance carries the same
     * start value.
     */
    private final String startToken = Long.toString(System.currentTimeMillis());
    // Gesetzt über das Manifest-Flag de.melrator.tv.STANDALONE_ONLY: nur die lokale
    // Seite, keine Serversuche.
    private boolean nurLokal;

    // Gespeicherte alte Aktivierungsserver auf die aktuelle Adresse umstellen.
    // Andere Adressen bleiben unverändert.
    private void umzugAufHeimserver() {
        // If activation_state is not valid JSON, the exception is swallowed and nothing is
        // written.
        try {
            JSONObject s = new JSONObject(prefs.getString("activation_state", "{}"));
            String alt = s.optString("server", "");
            // Matched by substring, so any stored server URL containing either old host string is
            // replaced; all other fields of the state object keep their values.
            if (alt.contains("192.168.178.158") || alt.contains("heimserver.example")) {
                s.put("server", getString(R.string.url_activation));
                // commit writes synchronously, so the migrated value is in place before the bridge
                // can read activation_state.
                prefs.edit().putString("activation_state", s.toString()).commit();
            }
        } catch (Exception ignored) {}
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Keeps the display awake while the app is in front, including during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Runs before the page is loaded, so activationServer and activationState already see the
        // migrated value.
        umzugAufHeimserver();
        try {
            Bundle meta = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            // A missing meta-data bundle or any lookup failure counts as a normal build with
            // server search.
            nurLokal = meta != null && meta.getBoolean("de.melrator.tv.STANDALONE_ONLY", false);
        } catch (Exception ignored) { nurLokal = false; }
        // The order matters: sucheServer tries the LAN address before the VPN address, and the
        // first one that answers wins.
        adressen = new String[] { getString(R.string.url_lan), getString(R.string.url_vpn) };

        FrameLayout container = new FrameLayout(this);
        // Same color as the WebView background, so no light frame shows before the first page
        // paints.
        container.setBackgroundColor(0xFF05070C);

        WebView.setWebContentsDebuggingEnabled(true);
        web = new WebView(this);
        web.setBackgroundColor(0xFF05070C);
        container.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Status overlay; it shares the full-screen area with the WebView and sits above it
        // because it is added second.
        meldung = new TextView(this);
        meldung.setTextColor(0xFF8194AA);
        meldung.setTextSize(19);
        meldung.setGravity(Gravity.CENTER);
        meldung.setVisibility(View.GONE);
        container.addView(meldung, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(container);
        // The Updater gets the WebView; its lifetime follows onResume (weiter) and onDestroy
        // (beenden).
        updater = new Updater(this, web);
        // Called when a film ends or fails. JSONObject.quote turns the title into an escaped
        // JavaScript string literal, and a missing error becomes the JavaScript literal null. The
        // page function is called only if it exists.
        filmPlayer = new FilmPlayer(this, container, (titel, position, dauer, fehler) -> {
            if (web == null) return;
            // Fokus nach Filmende an die Weboberfläche zurückgeben.
            web.requestFocus();
            web.evaluateJavascript("window.lumeFilmEnde&&window.lumeFilmEnde("
                            + JSONObject.quote(titel != null ? titel : "") + "," + position + "," + dauer + ","
                            + (fehler != null ? JSONObject.quote(fehler) : "null") + ")",
                    null);
        });

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Every load goes to the network, so the page never comes from a stale WebView cache.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Registered before the first loadUrl, so window.LumeNative already exists when the page's
        // scripts run.
        web.addJavascriptInterface(new LumeBridge(), "LumeNative");
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;  // die ganze App bleibt im WebView; kein Sprung nach extern
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Only host and path are compared, so cache-busting query parameters such as t= do
                // not affect matching.
                if (PROXY_HOST.equals(uri.getHost()) && "/playlist".equals(uri.getPath())) {
                    return playlistAntwort();
                }
                if (PROXY_HOST.equals(uri.getHost()) && "/proxy".equals(uri.getPath())) {
                    return proxyAntwort(uri, request.getRequestHeaders());
                }
                return null;  // alle anderen Anfragen lädt der WebView selbst
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Any finished page load hides the overlay, whether it is a server page or the
                // local page.
                meldung.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Nur Fehler der Hauptseite außerhalb der lokalen Seite lösen
                // eine neue Serversuche aus.
                if (request != null && !request.isForMainFrame()) return;
                // A failing server page starts a new search; sucheServer's own flag keeps repeated
                // errors from starting parallel searches.
                if (!istLokaleSeite(view.getUrl())) sucheServer();
            }
        });

        vollbild();
        // A standalone build never probes servers and goes straight to the bundled page.
        if (nurLokal) lokaleSeite(); else sucheServer();
    }

    /**
     * Probes run on a worker thread. Each of the two rounds checks every address with a PROBE_MS
     * timeout, then looks up the tunnel (6 s connect and read) and probes it for up to 9 s, then
     * sleeps PROBE_MS. Only after both rounds fail does the local page load.
     */
    private void sucheServer() {
        if (nurLokal) { lokaleSeite(); return; }
        // A search is already running; its result will load a page, so a second one is not
        // started.
        if (sucheAktiv) return;
        sucheAktiv = true;
        // Called with an empty text, so the overlay is hidden rather than shown.
        zeige("");
        new Thread(() -> {
            for (int versuch = 0; versuch < 2; versuch++) {
                for (String a : adressen) {
                    if (erreichbar(a)) {
                        // Each lambda captures the address that answered; modus is saved as server
                        // before the page loads.
                        ui.post(() -> {
                            sucheAktiv = false;
                            if (web == null) return;
                            prefs.edit().putString("modus", "server").apply();
                            web.loadUrl(mitStartToken(a));
                        });
                        return;
                    }
                }
                // Danach die veröffentlichte Tunnel-Adresse desselben Servers prüfen.
                String tunnel = tunnelSeite();
                if (tunnel != null && erreichbar(tunnel, 9_000)) {
                    ui.post(() -> {
                        sucheAktiv = false;
                        if (web == null) return;
                        prefs.edit().putString("modus", "server").apply();
                        web.loadUrl(mitStartToken(tunnel));
                    });
                    return;
                }
                // An interrupt ends the search thread at once, without loading the local page.
                try { Thread.sleep(PROBE_MS); } catch (InterruptedException ignored) { return; }
            }
            // Kein Server - lokale App starten (Senderliste vom Nutzer)
            ui.post(() -> { sucheAktiv = false; lokaleSeite(); });
        }).start();
    }

    private void lokaleSeite() {
        if (web == null) return;
        zeige("");
        web.loadUrl(LOKALE_SEITE);
    }

    private boolean istLokaleSeite(String url) { return url != null && url.startsWith(LOKALE_SEITE); }

    /** Hängt das Token dieses App-Starts an die Adresse an. */
    private String mitStartToken(String url) {
        return url + (url.contains("?") ? "&" : "?")
                + "app=1&start=" + startToken;
    }

    /**
     * Returns the tunnel page URL or null. A non-200 reply returns null at once, while an
     * exception falls back to the last URL saved in prefs, which may also be null.
     */
    private String tunnelSeite() {
        HttpURLConnection c = null;
        try {
            // The millisecond parameter makes every lookup a different URL, so no cached answer is
            // reused.
            c = (HttpURLConnection) new URL("https://tunnel-info.example/server.json?t="
                    + System.currentTimeMillis()).openConnection();
            c.setConnectTimeout(6_000);
            c.setReadTimeout(6_000);
            c.setUseCaches(false);
            if (c.getResponseCode() != 200) return null;
            String body = new String(leseAlles(c.getInputStream()), StandardCharsets.UTF_8);
            String u = new JSONObject(body).optString("url", "");
            // Only a host of that one fixed pattern, with an optional trailing slash, is accepted;
            // any other url value gives null and leaves the saved tunnel unchanged.
            if (!u.matches("https://[a-z0-9-]+\\.trycloudflare\\.com/?")) return null;
            u = u.replaceAll("/+$", "") + "/tv.html";
            prefs.edit().putString("tunnel", u).apply();
            return u;
        } catch (Exception ignored) {
            // Ohne Abruf den zuletzt bekannten Tunnel nutzen.
            return prefs.getString("tunnel", null);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Prüft /api/health des Servers. */
    private boolean erreichbar(String basis) {
        // Used for the LAN and VPN addresses; the tunnel is probed through the two-argument form
        // with a longer timeout.
        return erreichbar(basis, PROBE_MS);
    }

    private boolean erreichbar(String basis, int timeoutMs) {
        HttpURLConnection c = null;
        try {
            URL url = new URL(basisVon(basis) + "/api/health");
            c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setRequestMethod("GET");
            // Only status 200 counts as reachable; any other status, timeout or parse error gives
            // false.
            return c.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private String basisVon(String url) {
        try {
            URL u = new URL(url);
            int port = u.getPort();
            return u.getProtocol() + "://" + u.getHost() + (port > 0 ? ":" + port : "");
        } catch (Exception e) {
            // A string that cannot be parsed is returned unchanged, and the caller's URL
            // constructor then fails, so the probe reports false.
            return url;
        }
    }

    /** Begrenzt Fremdantworten und verhindert OOM bei unbrauchbaren Listen. */
    private static final int MAX_LISTE_BYTES = 96 * 1024 * 1024;

    /**
     * Reads in 16 KiB chunks until end of stream and leaves closing the stream to the caller.
     */
    private byte[] leseAlles(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[16 * 1024];
        int n;
        while ((n = in.read(chunk)) >= 0) {
            // Checked before writing, so the buffer never grows past the limit; a list of exactly
            // 96 MiB is still accepted.
            if (buf.size() + n > MAX_LISTE_BYTES) {
                throw new Exception("Senderliste ist größer als 96 MB");
            }
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }

    /**
     * Returns the provider's DISPLAY_NAME, or "Eigene M3U" when there is no row, no such column,
     * or the query fails.
     */
    private String dateiName(Uri uri) {
        String fallback = "Eigene M3U";
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) fallback = c.getString(idx);
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.close();
        }
        return fallback;
    }

    /**
     * Stores the data as the cache and only then tells the page to fetch it; if the check or the
     * write fails, the page gets an error instead.
     */
    private void sendePlaylist(byte[] data, String name) {
        if (!speicherePlaylist(data)) return;
        oeffneGespeichertePlaylist(name);
    }

    private boolean speicherePlaylist(byte[] data) {
        // Nothing is written unless the data looks like M3U, so a bad download leaves the previous
        // cache in place.
        if (!istM3u(data)) {
            sendeFehler("Die Antwort ist keine gültige M3U-Senderliste.");
            return false;
        }
        // MODE_PRIVATE replaces the whole file, so /playlist always serves one complete list.
        try (FileOutputStream out = openFileOutput(CACHE_DATEI, MODE_PRIVATE)) {
            out.write(data);
            return true;
        } catch (Exception ignored) {
            sendeFehler("Senderliste konnte nicht vorbereitet werden.");
            return false;
        }
    }

    private boolean istM3u(byte[] data) {
        // The minimum length rejects a bare header: "#EXTM3U" alone is 7 bytes and fails.
        if (data == null || data.length < 8) return false;
        // Only the first 64 KiB are decoded, so a large list is checked without turning the whole
        // byte array into a string.
        int len = Math.min(data.length, 64 * 1024);
        String start = new String(data, 0, len, StandardCharsets.UTF_8).replace("\uFEFF", "");
        // The BOM is removed before trimming, so a file that starts with BOM + "#EXTM3U" still
        // passes; "#EXTINF" anywhere in the window passes too.
        return start.contains("#EXTINF") || start.trim().startsWith("#EXTM3U");
    }

    private void oeffneGespeichertePlaylist(String name) {
        // Base64 keeps quotes, backslashes and line breaks in the name from breaking the
        // single-quoted JavaScript literal below.
        String encoded = Base64.encodeToString(name.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // The timestamp makes each playlist URL unique; the page then requests /playlist, which
        // playlistAntwort answers from CACHE_DATEI.
        ui.post(() -> { if (web != null) web.evaluateJavascript(
                "window.LumeStandalone&&window.LumeStandalone.loadPlaylistUrl('https://"
                + PROXY_HOST + "/playlist?t=" + System.currentTimeMillis() + "','" + encoded + "')", null); });
    }

    private void sendeFehler(String text) {
        // Same Base64 escaping as for playlist names; the page decodes it. Safe to call from any
        // thread because the script runs through the ui Handler.
        String encoded = Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        ui.post(() -> { if (web != null) web.evaluateJavascript(
                "window.LumeStandalone&&window.LumeStandalone.receiveError('"
                + encoded + "')", null); });
    }

    private void sendeStatus(String text) {
        String encoded = Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // receiveStatus is checked as well, so a page without status support ignores these
        // messages.
        ui.post(() -> { if (web != null) web.evaluateJavascript(
                "window.LumeStandalone&&window.LumeStandalone.receiveStatus&&"
                + "window.LumeStandalone.receiveStatus('" + encoded + "')", null); });
    }

    /**
     * Any failure is thrown to the caller; the connection is closed in every case by the finally
     * block.
     */
    private byte[] ladeRemoteListe(String url, int readTimeoutMs) throws Exception {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(LISTEN_CONNECT_MS);
            c.setReadTimeout(readTimeoutMs);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", "LUME-TV/2.9");
            c.setRequestProperty("Accept", "audio/x-mpegurl,application/vnd.apple.mpegurl,text/plain,*/*");
            int status = c.getResponseCode();
            // Status 512 gets its own message naming the credentials; every other non-2xx status
            // throws "HTTP <code>".
            if (status == 512) {
                throw new Exception("HTTP 512: Der Anbieter lehnt diese Zugangsdaten ab. Serveradresse, "
                        + "Benutzername und Passwort genau prüfen");
            }
            if (status < 200 || status >= 300) throw new Exception("HTTP " + status);
            return leseAlles(c.getInputStream());
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Only a SocketTimeoutException, which a connect timeout also raises, leads to the second
     * attempt; HTTP errors and the size limit fail at once.
     */
    private byte[] ladeRemoteListeMitWiederholung(String url) throws Exception {
        try {
            sendeStatus("Senderliste wird geladen · das kann bei großen Listen bis zu einer Minute dauern …");
            return ladeRemoteListe(url, LISTEN_ERSTER_VERSUCH_MS);
        } catch (SocketTimeoutException e) {
            // Bei Zeitüberschreitung ein zweiter Versuch mit längerem Lesetimeout.
            sendeStatus("Der Anbieter antwortet langsam · zweiter Versuch mit mehr Zeit …");
            return ladeRemoteListe(url, LISTEN_ZWEITER_VERSUCH_MS);
        }
    }

    /**
     * Runs on its own thread and stores a new source only after download and check succeed, so a
     * failure leaves the earlier source and its prefs untouched.
     */
    private void aktiviereRemoteListe(String url, String art, String name,
            String server, String user, String pass) {
        new Thread(() -> {
            try {
                byte[] data = ladeRemoteListeMitWiederholung(url);
                if (!speicherePlaylist(data)) return;
                // The source settings are written only after speicherePlaylist has saved a list
                // that passed the check.
                SharedPreferences.Editor e = prefs.edit().putString("modus", "lokal")
                        .putString("quellart", art).putString("m3u_url", url).putString("quellname", name);
                if ("xtream".equals(art)) {
                    e.putString("xtream_server", server).putString("xtream_user", user)
                            .putString("xtream_pass", pass);
                } else {
                    // For a plain M3U source any credentials left from an earlier Xtream source
                    // are removed.
                    e.remove("xtream_server").remove("xtream_user").remove("xtream_pass");
                }
                e.apply();
                File f = new File(getFilesDir(), QUELLDATEI);
                // A picked file would otherwise still outrank the new URL in sourceType and
                // requestPlaylist.
                if (f.exists()) f.delete();
                oeffneGespeichertePlaylist(name);
            } catch (Exception e) {
                sendeFehler("Liste konnte nicht geladen werden: " + e.getMessage()
                        + ". Die bisherige Quelle bleibt erhalten.");
            }
        }).start();
    }

    /** Gerätedaten als JSON für die Weboberfläche. */
    private synchronized String deviceInfoJson() {
        try {
            String id = prefs.getString("geraete_id", "");
            // Zeigt an, ob eine neu erzeugte ID dauerhaft gespeichert werden konnte.
            boolean idGespeichert = true;
            if (id.isEmpty()) {
                id = "LUME-" + UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
                // commit returns whether the write reached storage; that result is sent as
                // "persistent".
                idGespeichert = prefs.edit().putString("geraete_id", id).commit();
            }
            String mac = "";
            try {
                // Takes the first interface that is up, not loopback, named wlan* or eth*, and has
                // a 6-byte address.
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (ni.isUp() && !ni.isLoopback()
                            && (ni.getName().startsWith("wlan") || ni.getName().startsWith("eth"))) {
                        byte[] bytes = ni.getHardwareAddress();
                        if (bytes != null && bytes.length == 6) {
                            StringBuilder b = new StringBuilder();
                            for (byte x : bytes) {
                                if (b.length() > 0) b.append(":");
                                b.append(String.format(Locale.ROOT, "%02X", x & 255));
                            }
                            mac = b.toString();
                            // These placeholder values are cleared, so the loop goes on to the
                            // next interface.
                            if (mac.equals("02:00:00:00:00:00") || mac.equals("00:00:00:00:00:00")) mac = "";
                        }
                        if (!mac.isEmpty()) break;
                    }
                }
            } catch (Exception ignored) {}
            // The fallback depends only on the ID, so it stays the same as long as the ID stays
            // stored.
            if (mac.isEmpty()) {
                // Ersatzadresse aus dem Hash der Geräte-ID ableiten.
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8));
                // Starts with 02 and adds bytes 1 to 5 of the SHA-256 digest as hex pairs; byte 0
                // is not used. Example form: "02:A1:B2:C3:D4:E5".
                StringBuilder b = new StringBuilder("02");
                for (int i = 1; i < 6; i++) b.append(":").append(String.format(Locale.ROOT, "%02X", digest[i] & 255));
                mac = b.toString();
            }
            JSONObject j = new JSONObject();
            j.put("id", id);
            j.put("persistent", idGespeichert);
            j.put("name", prefs.getString("geraete_name", "Fernseher"));
            j.put("model", Build.MANUFACTURER + " " + Build.MODEL);
            j.put("version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            j.put("mac", mac);
            return j.toString();
        } catch (Exception e) {
            // Any failure, including a missing package info, makes the page receive an empty
            // object.
            return "{}";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, a cancelled picker and an empty result.
        if (requestCode != DATEI_WAEHLEN || resultCode != RESULT_OK
                || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // The name is read on the main thread before the worker starts; the worker then does the
        // slow read.
        String name = dateiName(uri);
        // Große Listen nicht auf dem UI-Thread lesen und speichern.
        new Thread(() -> {
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                if (in == null) throw new Exception("Datei nicht lesbar");
                byte[] bytes = leseAlles(in);
                if (!istM3u(bytes)) {
                    sendeFehler("Die ausgewählte Datei ist keine gültige M3U-Senderliste. "
                            + "Die bisherige Quelle bleibt erhalten.");
                    return;
                }
                // The raw file is written as QUELLDATEI before the prefs change; sendePlaylist
                // then writes the same bytes as CACHE_DATEI for /playlist.
                try (FileOutputStream out = openFileOutput(QUELLDATEI, MODE_PRIVATE)) {
                    out.write(bytes);
                }
                // m3u_url and Xtream settings are removed, so the picked file is now the only
                // source.
                prefs.edit().putString("modus", "lokal").putString("quellart", "datei")
                        .remove("m3u_url").putString("quellname", name)
                        .remove("xtream_server").remove("xtream_user").remove("xtream_pass").apply();
                sendePlaylist(bytes, name);
            } catch (Exception e) {
                sendeFehler("Datei konnte nicht geöffnet werden: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Streaming-Proxy. M3U8-Manifeste werden umgeschrieben, damit auch die darin
     * verlinkten Playlists und Segmente über den Proxy laufen.
     */
    private WebResourceResponse proxyAntwort(Uri uri, Map<String, String> requestHeaders) {
        // The real target is the u parameter, which getQueryParameter has already decoded from
        // proxyFuer's encoding.
        String target = uri == null ? null : uri.getQueryParameter("u");
        // Optionale Header (Referer, x-fsign) und der Range-Header des WebViews
        // werden an den Upstream weitergereicht.
        String referer = uri == null ? null : uri.getQueryParameter("ref");
        String fsign   = uri == null ? null : uri.getQueryParameter("fsign");
        // Only absolute http and https targets are fetched; anything else gets a 400 text
        // response.
        if (target == null || (!target.startsWith("http://") && !target.startsWith("https://"))) {
            return fehlerAntwort(400, "Ungültige Stream-Adresse");
        }
        HttpURLConnection verbindung = null;
        try {
            // Verschachtelte Proxy-Adressen tragen dieselben Header-Parameter weiter.
            String zusatz = (referer != null ? "&ref=" + URLEncoder.encode(referer, "UTF-8") : "")
                    + (fsign != null ? "&fsign=" + URLEncoder.encode(fsign, "UTF-8") : "");
            HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection();
            // Kept outside the try-local variable so the catch block can close a connection opened
            // before the failure.
            verbindung = c;
            c.setConnectTimeout(12_000);
            c.setReadTimeout(30_000);
            c.setInstanceFollowRedirects(true);
            // Mit Referer ein Browser-UA, sonst der App-UA.
            c.setRequestProperty("User-Agent", referer != null
                    ? "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 "
                      + "(KHTML, like Gecko) Chrome/124.0 Safari/537.36"
                    : "LUME-TV/2.9");
            if (referer != null) c.setRequestProperty("Referer", referer);
            if (fsign   != null) c.setRequestProperty("x-fsign",  fsign);
            // Forwarding Range lets the player seek; the matching Content-Range and Accept-Ranges
            // are copied back below, and the upstream status, such as 206, is kept.
            String range = requestHeaders == null ? null : requestHeaders.get("Range");
            if (range != null) c.setRequestProperty("Range", range);

            int code = c.getResponseCode();
            // Einer Weiterleitung von http auf https folgt HttpURLConnection nicht selbst.
            String weiter = c.getHeaderField("Location");
            // A relative Location is resolved against the target; with no Location the empty
            // string never matches the check below.
            weiter = weiter == null ? "" : absolut(target, weiter);
            if (code >= 300 && code < 400 && target.startsWith("http://") && weiter.startsWith("https://")) {
                c.disconnect();
                return proxyAntwort(Uri.parse(proxyFuer(weiter) + zusatz), requestHeaders);
            }
            String mime = c.getContentType();
            if (mime == null) mime = "application/octet-stream";

            Map<String, String> responseHeaders = new HashMap<>();
            // The local page is loaded from a file URL, so proxy responses need a permissive CORS
            // header to be readable from its scripts.
            responseHeaders.put("Access-Control-Allow-Origin", "*");
            responseHeaders.put("Cache-Control", "no-cache");
            String contentRange = c.getHeaderField("Content-Range");
            if (contentRange != null) responseHeaders.put("Content-Range", contentRange);
            String acceptRanges = c.getHeaderField("Accept-Ranges");
            if (acceptRanges != null) responseHeaders.put("Accept-Ranges", acceptRanges);

            // A manifest is recognised by its MIME type or by .m3u8 in the target URL, either way.
            boolean manifest = mime.toLowerCase().contains("mpegurl") || target.toLowerCase().contains(".m3u8");
            // For 4xx and 5xx the error body is passed on with the upstream status instead of
            // raising an exception.
            InputStream body = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (manifest) {
                // Manifests are read fully into memory, subject to MAX_LISTE_BYTES, because every
                // URI line must be rewritten before anything is returned.
                String text = new String(leseAlles(body), StandardCharsets.UTF_8);
                c.disconnect();
                // The final URL after redirects is the base, so relative segment paths resolve
                // against where the manifest was actually served.
                String rewritten = schreibeManifestUm(text, c.getURL().toString(), zusatz);
                return new WebResourceResponse("application/vnd.apple.mpegurl", "UTF-8", code,
                        grund(code), responseHeaders, new ByteArrayInputStream(rewritten.getBytes(StandardCharsets.UTF_8)));
            }
            // The connection stays open while the WebView reads the body and is closed only when
            // the WebView closes this stream.
            InputStream stream = new FilterInputStream(body) {
                @Override public void close() throws IOException {
                    try { super.close(); } finally { c.disconnect(); }
                }
            };
            // Parameters such as "; charset=..." are cut from the MIME type; the encoding stays
            // null because the body is passed through as raw bytes.
            return new WebResourceResponse(mime.split(";")[0], null, code, grund(code),
                    responseHeaders, stream);
        } catch (Exception e) {
            if (verbindung != null) verbindung.disconnect();
            // Ursache ins Log und in die Fehlerantwort; Adressen werden dabei
            // ausgeblendet, nur der Zielhost bleibt sichtbar.
            String ziel = "";
            try { ziel = new URL(target).getHost(); } catch (Exception ignored) {}
            // Any http or https URL in the message is masked; only the target host is added.
            String diag = e.getClass().getSimpleName() + ": " + String.valueOf(e.getMessage())
                    .replaceAll("https?://\\S+", "<adresse>") + " · Ziel " + ziel;
            Log.w("LUME-Proxy", diag);
            return fehlerAntwort(502, "Stream nicht erreichbar (" + diag + ")");
        }
    }

    /**
     * Streams the cache file directly; the WebView closes the FileInputStream when it is done.
     */
    private WebResourceResponse playlistAntwort() {
        try {
            File cache = new File(getFilesDir(), CACHE_DATEI);
            // 404 when no list has been stored yet, for example after clearSource.
            if (!cache.isFile()) return fehlerAntwort(404, "Keine Senderliste");
            Map<String, String> headers = new HashMap<>();
            headers.put("Access-Control-Allow-Origin", "*");
            headers.put("Cache-Control", "no-store");
            return new WebResourceResponse("application/vnd.apple.mpegurl", "UTF-8", 200, "OK",
                    headers, new FileInputStream(cache));
        } catch (Exception e) {
            return fehlerAntwort(500, "Senderliste nicht lesbar");
        }
    }

    private String schreibeManifestUm(String manifest, String base, String zusatz) {
        StringBuilder out = new StringBuilder();
        // Splits on LF or CRLF and writes every line with LF.
        for (String line : manifest.split("\\r?\\n")) {
            String value = line.trim();
            if (!value.isEmpty() && !value.startsWith("#")) {
                line = proxyFuer(absolut(base, value)) + zusatz;
            } else if (value.startsWith("#")) {
                // Tag lines can carry URI="..." attributes (keys, media playlists, maps); each one
                // is rewritten in place and the rest of the tag is kept.
                Matcher m = Pattern.compile("URI=\"([^\"]+)\"").matcher(line);
                StringBuffer sb = new StringBuffer();
                while (m.find()) {
                    // quoteReplacement is needed because $ and backslash in the proxy URL would
                    // otherwise count as group references in appendReplacement.
                    m.appendReplacement(sb, "URI=\"" + Matcher.quoteReplacement(
                            proxyFuer(absolut(base, m.group(1))) + zusatz) + "\"");
                }
                m.appendTail(sb);
                line = sb.toString();
            }
            out.append(line).append('\n');
        }
        return out.toString();
    }

    private String absolut(String base, String value) {
        // Handles absolute and relative values alike; if either part cannot be parsed, the raw
        // value is kept.
        try { return new URL(new URL(base), value).toString(); } catch (Exception e) { return value; }
    }

    private String proxyFuer(String url) {
        try {
            // The whole target URL is form-encoded into u, so its own query and fragment do not
            // mix with the proxy URL's parameters.
            return "https://" + PROXY_HOST + "/proxy?u=" + URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) {
            return url;
        }
    }

    private String grund(int code) {
        // WebResourceResponse rejects an empty reason phrase, so every status code gets one: 206,
        // other 2xx, or everything else.
        return code == 206 ? "Partial Content" : (code >= 200 && code < 300 ? "OK" : "Upstream Error");
    }

    /**
     * Plain-text error body with the same CORS header, so the page can read the message.
     */
    private WebResourceResponse fehlerAntwort(int code, String text) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Access-Control-Allow-Origin", "*");
        return new WebResourceResponse("text/plain", "UTF-8", code, "Error", headers,
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    private void zeige(String text) {
        meldung.setText(text == null ? "" : text);
        // Null or empty hides the overlay; any other text shows it.
        meldung.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Immersive sticky mode hides the status and navigation bars; onWindowFocusChanged applies it
     * again because the flags may be reset.
     */
    private void vollbild() {
        web.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (focus) vollbild();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent evt) {
        // Ein aktiver Film-Player bekommt die Tasten zuerst.
        if (filmPlayer != null && filmPlayer.aktiv() && filmPlayer.taste(evt)) return true;
        return super.dispatchKeyEvent(evt);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent evt) {
        // ZURÜCK: zuerst die Weboberfläche fragen.
        if (keyCode == KeyEvent.KEYCODE_BACK && web != null) {
            // The answer comes back later, so true is returned at once below and the default back
            // action, which would close the activity, does not run now.
            web.evaluateJavascript("window.lumeZurueck?window.lumeZurueck():false", value -> {
                // "false" means the page did not handle back, and "null" means the function is
                // missing; in both cases WebView history is used, and without history the activity
                // ends.
                if ("false".equals(value) || "null".equals(value)) {
                    if (web.canGoBack()) web.goBack();
                    else finish();
                }
            });
            return true;
        }
        // MENÜ/Rot: lokale Seite neu laden bzw. Server erneut suchen
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_PROG_RED) {
            // On the local page this only reloads it; on a server page, or with none loaded yet,
            // it starts a new server search.
            if (istLokaleSeite(web.getUrl())) web.reload(); else sucheServer();
            return true;
        }
        return super.onKeyDown(keyCode, evt);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The film is paused before the WebView pauses, so playback does not continue in the
        // background.
        if (filmPlayer != null) filmPlayer.pausieren();
        web.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
        // The Updater resumes only after the WebView is active again.
        if (updater != null) updater.weiter();
    }

    @Override
    protected void onDestroy() {
        if (updater != null) updater.beenden();
        // web is set to null after destroy, so runnables still queued on ui and late bridge
        // callbacks return early.
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }

    /** Native Schnittstelle der Weboberfläche (window.LumeNative). */
    public final class LumeBridge {
        @JavascriptInterface public boolean canPlayNative() { return true; }
        @JavascriptInterface public boolean canUpdate() { return true; }
        @JavascriptInterface public String appVersion() { return updater.versionName(); }
        @JavascriptInterface public int appVersionCode() { return updater.versionCode(); }
        @JavascriptInterface public void updateCheck() { updater.pruefen(); }
        @JavascriptInterface public void updateInstall() { updater.installieren(); }
        @JavascriptInterface
        public void playVideo(final String titel, final String url, final String bild,
                              final double fortschrittMs) {
            // Only http and https addresses start the player; anything else is dropped without an
            // answer.
            if (url == null || (!url.startsWith("http://") && !url.startsWith("https://"))) return;
            // The JavaScript number arrives as double and is cut to whole milliseconds.
            runOnUiThread(() -> filmPlayer.starten(titel, url, titel, (long) fortschrittMs));
        }

        @JavascriptInterface
        public void hideKeyboard() {
            runOnUiThread(() -> {
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && web != null) imm.hideSoftInputFromWindow(web.getWindowToken(), 0);
            });
        }

        @JavascriptInterface
        public void showKeyboard() {
            runOnUiThread(() -> {
                if (web == null) return;
                // Fokus sicherstellen, bevor die Tastatur angefordert wird.
                if (!web.hasFocus()) web.requestFocus();
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm == null) return;
                boolean geoeffnet = imm.showSoftInput(web, InputMethodManager.SHOW_FORCED);
                // Kurz danach erneut versuchen, falls noch keine Eingabe angenommen wird.
                ui.postDelayed(() -> {
                    if (web == null) return;
                    InputMethodManager i = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (i != null && !i.isAcceptingText())
                        i.showSoftInput(web, InputMethodManager.SHOW_FORCED);
                }, 200);
                // A second retry after 450 ms toggles the keyboard, but only when the first
                // request reported failure.
                if (!geoeffnet) {
                    ui.postDelayed(() -> {
                        if (web == null) return;
                        InputMethodManager i = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (i != null) i.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }, 450);
                }
            });
        }

        @JavascriptInterface
        public String deviceInfo() { return deviceInfoJson(); }

        @JavascriptInterface
        public String displayPreferences() {
            // Returns the JSON stored by saveDisplayPreferences, or "{}" if nothing was saved.
            return prefs.getString("anzeige_optionen", "{}");
        }

        @JavascriptInterface
        public boolean saveDeviceName(String value) {
            // The length limit of 40 is checked before trimming; the trimmed name is stored and
            // the commit result returned.
            if (value == null || value.trim().isEmpty() || value.length() > 40) return false;
            return prefs.edit().putString("geraete_name", value.trim()).commit();
        }

        @JavascriptInterface
        public boolean saveDisplayPreferences(String value) {
            if (value == null || value.length() > 512) return false;
            try {
                JSONObject in = new JSONObject(value);
                JSONObject out = new JSONObject();
                // Only three keys are kept, with defaults; any other input keys are dropped.
                // Example: {"fit":"fill"} is stored as fit "contain".
                out.put("artwork", in.optBoolean("artwork", true));
                out.put("calm", in.optBoolean("calm", false));
                out.put("fit", "cover".equals(in.optString("fit")) ? "cover" : "contain");
                return prefs.edit().putString("anzeige_optionen", out.toString()).commit();
            } catch (Exception e) { return false; }
        }

        @JavascriptInterface
        public String activationState() {
            return prefs.getString("activation_state", "{}");
        }

        @JavascriptInterface
        public String activationServer() {
            try {
                // Falls back to the resource address when the saved state has no server, an empty
                // one, or is not valid JSON.
                String s = new JSONObject(prefs.getString("activation_state", "{}"))
                        .optString("server", "").trim();
                if (!s.isEmpty()) return s;
            } catch (Exception ignored) {}
            return getString(R.string.url_activation);
        }

        @JavascriptInterface
        public boolean saveActivationState(String value) {
            try {
                if (value == null || value.length() > 4096) return false;
                // Parsed only to reject invalid JSON; the original string is stored unchanged.
                new JSONObject(value);
                return prefs.edit().putString("activation_state", value).commit();
            } catch (Exception e) { return false; }
        }

        /**
         * true means the download thread was started, not that the list loaded; success or failure
         * reaches the page later through oeffneGespeichertePlaylist or sendeFehler.
         */
        @JavascriptInterface
        public boolean applyRemoteSource(String value) {
            try {
                if (value == null || value.length() > 4096) return false;
                JSONObject in = new JSONObject(value);
                String url = in.optString("url", "").trim();
                String type = in.optString("type", "m3u");
                String name = in.optString("name", "Eigene Liste");
                if (!url.startsWith("http://") && !url.startsWith("https://")) return false;
                if ("xtream".equals(type)) {
                    Uri u = Uri.parse(url);
                    String user = u.getQueryParameter("username");
                    String pass = u.getQueryParameter("password");
                    URL parsed = new URL(url);
                    String server = parsed.getProtocol() + "://" + parsed.getAuthority();
                    if (user == null || pass == null || user.isEmpty() || pass.isEmpty()) return false;
                    aktiviereRemoteListe(url, "xtream", name, server, user, pass);
                } else {
                    aktiviereRemoteListe(url, "m3u", name, "", "", "");
                }
                return true;
            } catch (Exception e) { return false; }
        }

        @JavascriptInterface
        public void activationRequest(final String requestId, final String server,
                                      final String action, final String body) {
            new Thread(() -> {
                String result;
                HttpURLConnection c = null;
                try {
                    // Only these three actions are sent; anything else goes straight to the
                    // generic error reply.
                    if (!"start".equals(action) && !"status".equals(action)
                            && !"list".equals(action))
                        throw new Exception("Unbekannte Aktivierungsaktion");
                    URL server_url = new URL(server);
                    String host = server_url.getHost();
                    // Klartext-HTTP nur für lokale bzw. private Adressen.
                    boolean local = host.equals("localhost") || host.equals("127.0.0.1")
                            || host.matches("(?:10\\.[0-9]{1,3}|192\\.168|172\\.(?:1[6-9]|2[0-9]|3[01])|"
                            + "100\\.(?:6[4-9]|[7-9][0-9]|1[01][0-9]|12[0-7]))\\.[0-9]{1,3}\\.[0-9]{1,3}");
                    if (!"https".equals(server_url.getProtocol()) && (!"http".equals(server_url.getProtocol()) || !local))
                        throw new Exception("HTTPS oder lokale Serveradresse erforderlich");
                    // A server URL with user info, a missing body or a body longer than 4096
                    // characters is rejected.
                    if (server_url.getUserInfo() != null || body == null || body.length() > 4096)
                        throw new Exception("Ungültige Anfrage");
                    c = (HttpURLConnection) new URL(server + "/api/activation/"
                            + action).openConnection();
                    // Redirects are not followed, and any 3xx reply becomes the generic error.
                    c.setInstanceFollowRedirects(false);
                    c.setConnectTimeout(6_000);
                    c.setReadTimeout(8_000);
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    int code = c.getResponseCode();
                    if (code >= 300 && code < 400)
                        throw new Exception("Weiterleitung nicht erlaubt");
                    // For 4xx and 5xx the error body is passed on, as long as it parses as JSON
                    // below.
                    InputStream input = code < 400 ? c.getInputStream() : c.getErrorStream();
                    if (input == null) throw new Exception("Server nicht erreichbar");
                    result = new String(leseAlles(input), StandardCharsets.UTF_8);
                    c.disconnect();
                    // Parsed only as a check; a non-JSON reply is replaced by the fixed error
                    // object.
                    new JSONObject(result);
                } catch (Exception e) {
                    if (c != null) c.disconnect();
                    result = "{\"error\":\"Aktivierungsserver nicht erreichbar. "
                            + "Adresse und Verbindung prüfen.\"}";
                }
                final String reply = result;
                // The request ID is echoed back, so the page can match each reply to its request;
                // both values are quoted as JavaScript string literals.
                ui.post(() -> { if (web != null) web.evaluateJavascript("window.lumeActivationReply&&"
                        + "window.lumeActivationReply(" + JSONObject.quote(requestId)
                        + "," + JSONObject.quote(reply) + ")", null); });
            }).start();
        }

        /** Art der aktiven Quelle: datei, m3u, xtream oder leer. */
        @JavascriptInterface
        public String sourceType() {
            // A stored picked file always wins. Without one, an empty m3u_url means no source, and
            // otherwise quellart is returned.
            if (new File(getFilesDir(), QUELLDATEI).isFile()) return "datei";
            return prefs.getString("m3u_url", "").isEmpty() ? "" : prefs.getString("quellart", "m3u");
        }

        /** Host der Quelle – die vollständige Adresse bleibt auf dem Gerät. */
        @JavascriptInterface
        public String sourceHost() {
            // An empty or invalid URL makes the URL constructor throw, which gives the empty
            // string.
            try { return new URL(prefs.getString("m3u_url", "")).getHost(); }
            catch (Exception e) { return ""; }
        }

        /** Anzeigename der aktiven Quelle (Dateiname, M3U-Host oder Xtream-User). */
        @JavascriptInterface
        public String sourceLabel() {
            return prefs.getString("quellname", "Eigene Senderliste");
        }

        /** Xtream-Benutzername für den Status – niemals das Passwort. */
        @JavascriptInterface
        public String sourceUsername() {
            return prefs.getString("xtream_user", "");
        }

        /** Ob dieser Build den LUME-Server-Weg erlaubt. */
        @JavascriptInterface
        public boolean serverAllowed() { return !nurLokal; }

        @JavascriptInterface
        public void saveM3uUrl(String raw) {
            // Null counts as empty and is rejected with the same message as a URL without a
            // scheme.
            String url = raw == null ? "" : raw.trim();
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                sendeFehler("Bitte eine vollständige http://- oder https://-Adresse eingeben.");
                return;
            }
            String name = "Eigene M3U-Liste";
            try {
                URL u = new URL(url);
                String q = u.getQuery();
                // A URL with a username parameter is labelled with that username, otherwise with
                // its host; if parsing fails, the default label stays.
                if (q != null && q.contains("username="))
                    name = Uri.parse(url).getQueryParameter("username");
                else name = u.getHost();
            } catch (Exception ignored) {}
            // Always stored as type m3u, even when the URL carries Xtream-style credentials.
            aktiviereRemoteListe(url, "m3u", name, "", "", "");
        }

        @JavascriptInterface
        public void saveXtream(String server, String user, String pass) {
            String srv = server == null ? "" : server.trim();
            String usr = user == null ? "" : user.trim();
            String pwd = pass == null ? "" : pass.trim();
            if (!srv.startsWith("http://") && !srv.startsWith("https://")) {
                sendeFehler("Bitte eine vollständige Xtream-Serveradresse mit http:// oder https:// eingeben.");
                return;
            }
            if (usr.isEmpty() || pwd.isEmpty()) {
                sendeFehler("Benutzername und Passwort dürfen nicht leer sein.");
                return;
            }
            try {
                URL base = new URL(srv);
                if (base.getHost().isEmpty()) throw new Exception("Host fehlt");
                while (srv.endsWith("/")) srv = srv.substring(0, srv.length() - 1);
                String url = srv + "/get.php?username=" + URLEncoder.encode(usr, "UTF-8")
                        + "&password=" + URLEncoder.encode(pwd, "UTF-8") + "&type=m3u_plus&output=ts";
                aktiviereRemoteListe(url, "xtream", usr, srv, usr, pwd);
            } catch (Exception e) {
                sendeFehler("Die Xtream-Serveradresse ist ungültig.");
            }
        }

        @JavascriptInterface
        public void pickM3uFile() {
            ui.post(() -> {
                // The picker accepts any type; the content is checked later by istM3u in
                // onActivityResult.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, DATEI_WAEHLEN);
            });
        }

        @JavascriptInterface
        public void requestPlaylist() {
            // File reads and downloads run here, so this bridge call returns at once.
            new Thread(() -> {
                File src = new File(getFilesDir(), QUELLDATEI);
                try {
                    // A picked file is reloaded from its stored copy, with no network access, and
                    // also rewrites the cache.
                    if (src.isFile()) {
                        try (InputStream in = new FileInputStream(src)) {
                            sendePlaylist(leseAlles(in), prefs.getString("quellname", "Eigene M3U"));
                        }
                        return;
                    }
                    String url = prefs.getString("m3u_url", "");
                    if (url.isEmpty()) {
                        sendeFehler("Noch keine M3U-Liste hinterlegt.");
                        return;
                    }
                    // The saved URL is downloaded again on every request, including the slow-reply
                    // retry.
                    sendePlaylist(ladeRemoteListeMitWiederholung(url), prefs.getString("quellname", "Eigene M3U-URL"));
                } catch (Exception e) {
                    // Bei Fehlern auf die zuletzt gespeicherte Liste zurückfallen.
                    File cache = new File(getFilesDir(), CACHE_DATEI);
                    // Any failure, including a list that fails the check, falls back to a cache
                    // larger than 8 bytes, and the label is marked as a saved copy.
                    if (cache.isFile() && cache.length() > 8) {
                        oeffneGespeichertePlaylist(prefs.getString("quellname", "Eigene Senderliste")
                                + " · gespeicherter Stand");
                    } else {
                        sendeFehler("Liste konnte nicht geladen werden: " + e.getMessage());
                    }
                }
            }).start();
        }

        @JavascriptInterface
        public String proxyUrl(String url) { return proxyFuer(url); }

        @JavascriptInterface
        public void clearSource() {
            // Removes every source key and both files, so sourceType then returns an empty value
            // and /playlist answers 404.
            prefs.edit().remove("modus").remove("m3u_url").remove("quellname")
                    .remove("quellart").remove("xtream_server").remove("xtream_user")
                    .remove("xtream_pass").apply();
            File src = new File(getFilesDir(), QUELLDATEI);
            if (src.exists()) src.delete();
            File cache = new File(getFilesDir(), CACHE_DATEI);
            if (cache.exists()) cache.delete();
            // The reload is posted to the main thread because this method is called off it.
            ui.post(() -> { if (web != null) web.reload(); });
        }

        @JavascriptInterface
        public void useServerMode() {
            if (nurLokal) return;   // Standalone-Build: keine Serversuche
            // modus is saved before the search starts; the search itself runs on the main thread
            // through ui.
            prefs.edit().putString("modus", "server").apply();
            ui.post(() -> sucheServer());
        }
    }
}
