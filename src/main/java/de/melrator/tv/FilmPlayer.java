/*
 * Builds a full-screen video overlay inside the given root layout and runs it from remote-control
 * keys. starten builds the view tree once through bauen, loads the URL into a VideoView, and posts
 * a 500 ms tick on the main-thread handler that refreshes the time labels and progress bar while
 * the overlay is visible. taste either moves a focus index across five self-drawn buttons or acts
 * on playback directly. Jumps are gathered in zielPos and applied after a short pause. schliessen
 * stops playback, hides the overlay and reports the id, position, duration and any error text
 * through Ende.
 */
package de.melrator.tv;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Filmwiedergabe im Vollbild – mit Fernbedienungs-Leiste: eine schlanke
 * untere Leiste mit Titel und Fortschritt, darunter fünf Symbolknöpfe.
 */
public final class FilmPlayer {

    /**
     * Receives the id given to starten, plus position and duration in ms. Both numbers are 0 if
     * the video was never prepared. The last argument is an error text, or null for a normal end
     * or close.
     */
    public interface Ende { void fertig(String id, long positionMs, long dauerMs, String fehler); }

    /**
     * Indexed by the K_ constants. NAMEN[fokus] is shown as the hint under the buttons, and the
     * length of NAMEN sizes knoepfe.
     */
    private static final String[] NAMEN = {"Zurück zum Menü", "10 Sekunden zurück", "Wiedergabe / Pause", "10 Sekunden vor", "Stopp"};
    /**
     * The index order is the left-to-right focus order. Left and right keys clamp fokus to 0..4
     * without wrapping around.
     */
    private static final int K_MENUE = 0, K_ZURUECK10 = 1, K_PLAY = 2, K_VOR10 = 3, K_STOPP = 4;
    private static final int GOLD = 0xFFF5B942; // warmes Gold für den Fortschrittsbalken

    private final Activity akt;
    private final FrameLayout wurzel;
    private final Ende ende;
    private final Handler ui = new Handler(Looper.getMainLooper());

    private FrameLayout box;
    private VideoView video;
    private LinearLayout leiste;
    private TextView titel, zeitLinks, zeitRechts, status, hinweis;
    private Zeitleiste balken;
    /**
     * The slots stay null until bauen fills them, which is why fokusZeichnen and playSymbol check
     * for null.
     */
    private final Knopf[] knoepfe = new Knopf[NAMEN.length];

    private String id;
    private long startMs;
    /**
     * Set true only in the prepared listener and reset in schliessen. Transport methods return
     * early while it is false, so no position or duration is read from an unprepared player.
     */
    private boolean bereit;
    /**
     * Set by stopp so that the delayed hide of the stop message only runs if playback has not been
     * resumed in the meantime.
     */
    private boolean gestoppt;
    private int fokus = K_PLAY;
    private float dichte = 1;
    /**
     * While it is >= 0, it replaces the real position in the display, in further jumps, and in the
     * position reported by schliessen.
     */
    private long zielPos = -1; // gesucht, aber noch nicht angewendet (Fernbedienung)

    public FilmPlayer(Activity akt, FrameLayout wurzel, Ende ende) {
        this.akt = akt; this.wurzel = wurzel; this.ende = ende;
    }

    /**
     * Every public entry point and the tick loop gate on this. Hiding the box in schliessen
     * therefore also ends the tick loop.
     */
    public boolean aktiv() { return box != null && box.getVisibility() == View.VISIBLE; }

    private boolean leisteSichtbar() { return leiste != null && leiste.getVisibility() == View.VISIBLE; }

    /**
     * Rounds to the nearest pixel. With density 1.5, dp(11) = (int)(16.5 + 0.5) = 17. dichte is 1
     * until bauen reads the real density.
     */
    private int dp(float v) { return (int) (v * dichte + 0.5f); }

    private void bauen() {
        // Builds the tree only once. Every later starten reuses the same views and resets only
        // their texts and state.
        if (box != null) return;
        // Must be read before the first dp call below, or all sizes would be computed with density
        // 1.
        dichte = akt.getResources().getDisplayMetrics().density;
        box = new FrameLayout(akt);
        box.setBackgroundColor(Color.BLACK);
        // Lets the box take focus when starten calls requestFocus.
        box.setFocusable(true);
        // Kein Android-Fokuskasten um den gefokusten Knopf – unser eigener Fokus regiert hier.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) box.setDefaultFocusHighlightEnabled(false);

        video = new VideoView(akt);
        // Children added later draw above the video, so the status text overlays it.
        box.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));

        status = new TextView(akt);
        status.setTextColor(Color.WHITE);
        status.setTextSize(20);
        status.setGravity(Gravity.CENTER);
        status.setShadowLayer(12, 0, 0, Color.BLACK);
        box.addView(status, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));

        // Untere Leiste mit Verlauf nach oben.
        leiste = new LinearLayout(akt);
        leiste.setOrientation(LinearLayout.VERTICAL);
        // The large top padding leaves room for the gradient to fade out above the title.
        leiste.setPadding(dp(48), dp(90), dp(48), dp(22));
        // BOTTOM_TOP puts the first colour at the bottom, so the bar is darkest at the screen edge
        // and transparent at its top.
        leiste.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xE6000000, 0x99000000, 0x00000000}));

        titel = new TextView(akt);
        titel.setTextColor(Color.WHITE);
        titel.setTextSize(20);
        titel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titel.setSingleLine(true);
        titel.setEllipsize(TextUtils.TruncateAt.END);
        leiste.addView(titel);

        balken = new Zeitleiste(akt);
        LinearLayout.LayoutParams lb = new LinearLayout.LayoutParams(MATCH_PARENT, dp(16));
        lb.topMargin = dp(12);
        leiste.addView(balken, lb);

        LinearLayout zeile = new LinearLayout(akt);
        zeile.setOrientation(LinearLayout.HORIZONTAL);
        // Both labels get width 0 and weight 1, so each takes half the row. The right label is
        // aligned to the end.
        zeitLinks = zeitText(); zeitRechts = zeitText(); zeitRechts.setGravity(Gravity.END);
        zeile.addView(zeitLinks, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        zeile.addView(zeitRechts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        leiste.addView(zeile);

        // Fünf Knöpfe: Menü ganz links, Transport mittig zusammengerückt.
        FrameLayout knopfzeile = new FrameLayout(akt);
        // The menu button is pinned to the start of a FrameLayout, while the four transport
        // buttons are centred on their own. The transport group therefore stays centred regardless
        // of the menu button's width.
        knoepfe[K_MENUE] = new Knopf(akt, K_MENUE);
        knopfzeile.addView(knoepfe[K_MENUE], new FrameLayout.LayoutParams(dp(104), dp(40), Gravity.START | Gravity.CENTER_VERTICAL));
        LinearLayout mitte = new LinearLayout(akt);
        mitte.setOrientation(LinearLayout.HORIZONTAL);
        mitte.setGravity(Gravity.CENTER_VERTICAL);
        for (int k : new int[]{K_ZURUECK10, K_PLAY, K_VOR10, K_STOPP}) {
            Knopf kn = new Knopf(akt, k);
            knoepfe[k] = kn;
            // The play button is 60 dp square and the others are 46 dp, each with 11 dp margin on
            // both sides.
            int g = dp(k == K_PLAY ? 60 : 46);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(g, g);
            lp.leftMargin = dp(11); lp.rightMargin = dp(11);
            mitte.addView(kn, lp);
        }
        knopfzeile.addView(mitte, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        // Die gefokusten Knöpfe wachsen leicht über ihren Platz – die
        // Leiste zeichnet außen überlappende Kinder ebenso wie innere.
        knopfzeile.setClipChildren(false);
        // With clipping off, the 1.1 scale applied in fokusZeichnen is not cut off at the parent's
        // bounds.
        mitte.setClipChildren(false);
        leiste.setClipChildren(false);
        leiste.setClipToPadding(false);
        for (int k = 0; k < knoepfe.length; k++) {
            final int nr = k;
            // A click first moves focus to that button and then runs the same action as the centre
            // key.
            knoepfe[k].setOnClickListener(v -> { fokus = nr; ausloesen(); });
        }
        LinearLayout.LayoutParams lk = new LinearLayout.LayoutParams(MATCH_PARENT, dp(76));
        lk.topMargin = dp(8);
        leiste.addView(knopfzeile, lk);

        hinweis = new TextView(akt);
        hinweis.setTextColor(0x99FFFFFF);
        hinweis.setTextSize(12);
        hinweis.setGravity(Gravity.CENTER);
        leiste.addView(hinweis, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        box.addView(leiste, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        // Stays hidden until starten and is added on top of the root's existing children.
        box.setVisibility(View.GONE);
        wurzel.addView(box, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Draws the initial focus on play and sets the matching hint text.
        fokusZeichnen();
    }

    private TextView zeitText() {
        TextView t = new TextView(akt);
        t.setTextColor(0xCCFFFFFF);
        t.setTextSize(13);
        t.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        return t;
    }

    /**
     * Marks only the focused button, animates it to 1.1 scale over 120 ms and the others back to
     * 1, and invalidates each button so onDraw picks up the new colours.
     */
    private void fokusZeichnen() {
        for (int k = 0; k < knoepfe.length; k++) {
            if (knoepfe[k] == null) continue;
            knoepfe[k].aktivFokus = (k == fokus);
            knoepfe[k].animate().scaleX(k == fokus ? 1.1f : 1f).scaleY(k == fokus ? 1.1f : 1f).setDuration(120).start();
            knoepfe[k].invalidate();
        }
        if (hinweis != null) hinweis.setText(NAMEN[fokus]);
    }

    /**
     * Invalidates only when the state changes, because this runs on every 500 ms tick.
     */
    private void playSymbol() {
        if (knoepfe[K_PLAY] == null) return;
        // Before preparation this yields false, which draws the play triangle. A Knopf starts with
        // pause bars until this first runs.
        boolean spielt = video != null && bereit && video.isPlaying();
        if (knoepfe[K_PLAY].spielt != spielt) {
            knoepfe[K_PLAY].spielt = spielt;
            knoepfe[K_PLAY].invalidate();
        }
    }

    // ---------------- Start / Takt ----------------------------------------

    public void starten(String id, String url, String titelText, long posMs) {
        bauen();
        this.id = id;
        // Negative resume positions are clamped to 0.
        this.startMs = Math.max(0, posMs);
        // Resets the per-film state, so a pending jump or prepared flag from the previous film
        // cannot affect this one.
        this.bereit = false; this.gestoppt = false; this.zielPos = -1;

        this.titel.setText(titelText == null ? "" : titelText);
        this.zeitLinks.setText("0:00"); this.zeitRechts.setText("");
        balken.anteil = 0; balken.geladen = 0; balken.invalidate();
        this.status.setText("Film wird geladen …");
        this.status.setVisibility(View.VISIBLE);
        this.fokus = K_PLAY;
        fokusZeichnen();
        playSymbol();
        this.leiste.setVisibility(View.VISIBLE);
        this.box.setVisibility(View.VISIBLE);
        this.box.bringToFront();
        this.box.requestFocus();

        Map<String, String> kopf = new HashMap<>();
        // This header map is passed along with the URI in setVideoURI.
        kopf.put("User-Agent", "LUME-TV/2.9");
        // The listeners are set before setVideoURI, so preparation reports to them.
        video.setOnPreparedListener(mp -> {
            bereit = true;
            mp.setOnInfoListener((m, what, extra) -> {
                // Buffering start shows a text. Buffering end or the first rendered frame hides
                // it. Returning false leaves the event unconsumed.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) { status.setText("Buffering …"); status.setVisibility(View.VISIBLE); }
                else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END || what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
                    status.setVisibility(View.GONE);
                return false;
            });
            // Converts the 0..100 percentage to a fraction. For example, 45 fills 45 % of the bar
            // width.
            mp.setOnBufferingUpdateListener((m, pr) -> { balken.geladen = pr / 100f; balken.invalidate(); });
            // The resume position is used only beyond 30 s. posMs 20000 plays from the start,
            // while 45000 seeks to 45 s. The cast is needed because seekTo takes int milliseconds.
            if (startMs > 30000) video.seekTo((int) startMs);
            video.start();
            status.setVisibility(View.GONE);
            leisteZeigen();
        });
        // Any player error closes with the text "Fehler what/extra". Returning true marks the
        // error as handled.
        video.setOnErrorListener((m, what, extra) -> { schliessen("Fehler " + what + "/" + extra); return true; });
        video.setOnCompletionListener(mp -> schliessen(null));
        video.setVideoURI(Uri.parse(url), kopf);
        // Removing before posting keeps a repeated starten from running two tick loops at once.
        ui.removeCallbacks(tick);
        ui.post(tick);
    }

    /**
     * Fades the bar in if it is hidden, refreshes it, and re-arms the 5 s auto-hide. Each call
     * restarts that countdown.
     */
    private void leisteZeigen() {
        if (leiste == null) return;
        if (leiste.getVisibility() != View.VISIBLE) {
            leiste.setAlpha(0f); leiste.setVisibility(View.VISIBLE);
            leiste.animate().alpha(1f).setDuration(160).start();
        }
        playSymbol();
        aktualisiere();
        ui.removeCallbacks(leisteWeg);
        ui.postDelayed(leisteWeg, 5000);
    }

    private void leisteVerstecken() {
        ui.removeCallbacks(leisteWeg);
        // Hides the bar only during playback. When paused or unprepared, it stays visible.
        if (video != null && bereit && video.isPlaying()) leiste.setVisibility(View.GONE);
    }

    private final Runnable leisteWeg = () -> {
        // Because it checks isPlaying, the bar stays up when playback has been paused since the
        // timer was set.
        if (video != null && video.isPlaying()) leiste.setVisibility(View.GONE);
    };

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            aktualisiere();
            // Reschedules only while the overlay is visible, so the loop ends after schliessen.
            if (aktiv()) ui.postDelayed(this, 500);
        }
    };

    private static String hms(long ms) {
        // 3725000 ms gives s = 3725, h = 1, m = 2, ss = 5, so "1:02:05". 65000 ms gives "1:05".
        // Negative input shows as "0:00".
        long s = Math.max(0, ms / 1000), h = s / 3600, m = (s % 3600) / 60, ss = s % 60;
        return h > 0 ? String.format(Locale.GERMANY, "%d:%02d:%02d", h, m, ss)
                : String.format(Locale.GERMANY, "%d:%02d", m, ss);
    }

    private void aktualisiere() {
        if (video == null || !bereit) return;
        // A pending jump target is shown at once, even though the seek itself has not yet been
        // made.
        long pos = zielPos >= 0 ? zielPos : video.getCurrentPosition();
        long dauer = video.getDuration();
        zeitLinks.setText(hms(pos));
        if (dauer > 0) {
            // For example, pos 30000 and dauer 120000 give 0.25, and the right label shows
            // "-1:30". If the duration is not positive, there is no fraction and no remaining
            // time.
            balken.anteil = Math.min(1f, pos / (float) dauer);
            zeitRechts.setText("-" + hms(Math.max(0, dauer - pos)));
        } else zeitRechts.setText("");
        balken.invalidate();
        playSymbol();
    }

    // ---------------- Transport -------------------------------------------

    private void springe(long differenzMs) {
        if (!bereit) return;
        long dauer = video.getDuration();
        // Jumps build on the pending target. At 60 s, three quick +10 s presses give zielPos 90000
        // and a single seek.
        long ziel = (zielPos >= 0 ? zielPos : video.getCurrentPosition()) + differenzMs;
        // Keeps the target at least 2 s before the end. With dauer 100000, a target of 105000
        // becomes 98000. The next line then clamps it to 0 at the bottom.
        if (dauer > 0) ziel = Math.min(dauer - 2000, ziel);
        zielPos = Math.max(0, ziel);
        // Cancelling first restarts the 600 ms wait on each jump, so the seek runs only once the
        // jumps stop.
        ui.removeCallbacks(seekAusfuehren);
        ui.postDelayed(seekAusfuehren, 600); // Sprünge sammeln und erst nach der Pause anfahren
        leisteZeigen();
    }

    private final Runnable seekAusfuehren = () -> {
        // zielPos is cleared after applying it, so the display falls back to the real position.
        if (video != null && zielPos >= 0) { video.seekTo((int) zielPos); zielPos = -1; }
    };

    private void playPause() {
        if (!bereit) return;
        // Pausing cancels the auto-hide and shows the bar, so it stays up during the pause.
        // Resuming clears gestoppt and restarts the hide timer through leisteZeigen.
        if (video.isPlaying()) { video.pause(); ui.removeCallbacks(leisteWeg); leiste.setVisibility(View.VISIBLE); }
        else { gestoppt = false; status.setVisibility(View.GONE); video.start(); leisteZeigen(); }
        playSymbol();
        aktualisiere();
    }

    private void stopp() {
        if (!bereit) return;
        // Stopping pauses, returns to 0 and drops any pending jump. A later play starts from the
        // beginning.
        video.pause(); video.seekTo(0); zielPos = -1; gestoppt = true;
        ui.removeCallbacks(leisteWeg);
        leiste.setVisibility(View.VISIBLE);
        fokus = K_PLAY; fokusZeichnen(); playSymbol(); aktualisiere();
        status.setText("Gestoppt · Wiedergabe startet von vorn");
        status.setVisibility(View.VISIBLE);
        // After 3 s the message is hidden only if playback is still stopped. On resume, playPause
        // has already hidden it.
        ui.postDelayed(() -> { if (gestoppt) status.setVisibility(View.GONE); }, 3000);
    }

    private void ausloesen() {
        switch (fokus) {
            // Returns at once, because schliessen has hidden the box and the redraw below would be
            // pointless.
            case K_MENUE: schliessen(null); return;
            case K_ZURUECK10: springe(-10000); break;
            case K_VOR10: springe(10000); break;
            case K_PLAY: playPause(); break;
            case K_STOPP: stopp(); break;
        }
        // After an action, the focus is redrawn, and during playback the auto-hide timer is
        // restarted.
        if (aktiv()) { fokusZeichnen(); if (video.isPlaying()) leisteZeigen(); }
    }

    // ---------------- Fernbedienung ---------------------------------------

    public boolean taste(KeyEvent k) {
        // Returns false while inactive, so the key stays with the caller.
        if (!aktiv()) return false;
        int code = k.getKeyCode();
        if (k.getAction() != KeyEvent.ACTION_DOWN) return true; // nur das Drücken auswerten, den Rest schlucken
        // Decides whether the arrow keys seek directly or move focus among the buttons.
        boolean eingeblendet = leisteSichtbar();
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP:
                leisteZeigen(); return true;            // Leiste ruft nach oben …
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (eingeblendet) leisteVerstecken(); else leisteZeigen(); return true; // … und schickt wieder weg
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // With the bar hidden, a single press jumps 10 s. Held-key repeats (repeat count >
                // 0) jump 30 s each, and the jumps add up in zielPos.
                if (!eingeblendet) { springe(-10000 - (k.getRepeatCount() > 0 ? 20000 : 0)); return true; }
                // Focus stops at the ends and does not wrap from the menu button to stop.
                fokus = Math.max(0, fokus - 1); fokusZeichnen(); leisteZeigen(); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!eingeblendet) { springe(10000 + (k.getRepeatCount() > 0 ? 20000 : 0)); return true; }
                fokus = Math.min(knoepfe.length - 1, fokus + 1); fokusZeichnen(); leisteZeigen(); return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // With the bar hidden, the first centre press only reveals it with play focused.
                // It does not toggle playback.
                if (!eingeblendet) { fokus = K_PLAY; fokusZeichnen(); leisteZeigen(); return true; }
                // Held-key repeats fire only on the two 10 s buttons, so holding centre keeps
                // jumping. Every other button fires once per press.
                if (k.getRepeatCount() > 0 && fokus != K_ZURUECK10 && fokus != K_VOR10) return true;
                ausloesen(); return true;
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Repeats are ignored, so holding the key does not toggle back and forth.
                if (k.getRepeatCount() == 0) playPause(); return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // Dedicated play and pause keys act only when the state differs, unlike the toggle
                // keys.
                if (bereit && !video.isPlaying()) playPause(); return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (bereit && video.isPlaying()) playPause(); return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                stopp(); return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                springe(-10000 - (k.getRepeatCount() > 0 ? 20000 : 0)); return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                springe(10000 + (k.getRepeatCount() > 0 ? 20000 : 0)); return true;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                if (k.getRepeatCount() > 0) return true; // Langdruck schließt nicht
                // During playback with the bar shown, Back first hides the bar and a second press
                // closes. While paused, the bar never auto-hides, so Back closes directly.
                if (eingeblendet && bereit && video.isPlaying()) { leisteVerstecken(); return true; }
                schliessen(null); return true;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_INFO:
                leisteZeigen(); return true;
            default:
                return false; // Lautstärke & Co. bleiben beim System
        }
    }

    /** Hält eine laufende Wiedergabe an. */
    public void pausieren() {
        // Does nothing unless the overlay is shown and prepared. It does not cancel a pending hide
        // timer, but that timer checks isPlaying and so keeps the bar up.
        if (!aktiv() || !bereit) return;
        if (video.isPlaying()) { video.pause(); leiste.setVisibility(View.VISIBLE); playSymbol(); }
    }

    // ---------------- Ende ------------------------------------------------

    public void schliessen(String fehler) {
        // A second call, for example an error after a close, is ignored, so Ende fires at most
        // once per shown session.
        if (!aktiv()) return;
        long pos = 0, dauer = 0;
        // Position and duration are read before stopPlayback, and a pending jump counts as the
        // position. Any exception leaves both at 0.
        try { if (bereit) { pos = zielPos >= 0 ? zielPos : video.getCurrentPosition(); dauer = video.getDuration(); } } catch (Exception ignoriert) {}
        // All pending runnables are cancelled so that none of them acts on the stopped player.
        ui.removeCallbacks(tick);
        ui.removeCallbacks(leisteWeg);
        ui.removeCallbacks(seekAusfuehren);
        try { video.stopPlayback(); } catch (Exception ignoriert) {}
        box.setVisibility(View.GONE);
        bereit = false;
        // id is cleared before the callback, which receives the previous value.
        String mitgabe = id; id = null;
        ende.fertig(mitgabe, pos, dauer, fehler);
    }

    /** Dünner Fortschrittsbalken mit Puffer-Anzeige und hellem Laufkopf. */
    private final class Zeitleiste extends View {
        /**
         * Fractions from 0 to 1 set by the player and read in onDraw. Progress is capped at 1 in
         * aktualisiere, but the buffer value is not.
         */
        float anteil, geladen;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Zeitleiste(Context c) { super(c); }
        @Override protected void onDraw(Canvas c) {
            // The track is 4 dp thick and vertically centred. A corner radius of s/2 rounds its
            // ends.
            float b = getWidth(), h = getHeight(), s = dp(4), y = h / 2f;
            p.setColor(0x40FFFFFF);
            // Draws in layers: the full track, then the buffered part, then the gold played part,
            // and the playhead last so it sits on top.
            c.drawRoundRect(new RectF(0, y - s / 2f, b, y + s / 2f), s / 2f, s / 2f, p);
            p.setColor(0x55FFFFFF);
            c.drawRoundRect(new RectF(0, y - s / 2f, b * geladen, y + s / 2f), s / 2f, s / 2f, p);
            p.setColor(GOLD);
            c.drawRoundRect(new RectF(0, y - s / 2f, b * anteil, y + s / 2f), s / 2f, s / 2f, p);
            p.setColor(Color.WHITE);
            // The playhead centre is at least 6 dp from the left, so the 6 dp circle is not cut
            // off at zero progress.
            c.drawCircle(Math.max(dp(6), b * anteil), y, dp(6), p);
        }
    }

    /** Fernbedienungsknopf mit gezeichnetem Symbol. */
    private final class Knopf extends View {
        /**
         * Holds one of the K_ indices and selects which symbol onDraw paints.
         */
        final int art;
        /**
         * spielt = true draws pause bars instead of the triangle. aktivFokus is set by
         * fokusZeichnen.
         */
        boolean spielt = true, aktivFokus;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Knopf(Context c, int art) { super(c); this.art = art; }

        @Override protected void onDraw(Canvas c) {
            float b = getWidth(), h = getHeight(), cx = b / 2f, cy = h / 2f;
            // One dp less than half the smaller side, so the 1 dp outline ring fits inside the
            // view.
            float r = Math.min(b, h) / 2f - dp(1);
            // Focused buttons get a dark symbol on a white fill. Unfocused ones get a light symbol
            // on a translucent fill.
            int symbolfarbe = aktivFokus ? 0xFF111418 : 0xF2FFFFFF;

            if (art == K_MENUE) {
                RectF oval = new RectF(dp(1), dp(1), b - dp(1), h - dp(1));
                p.setStyle(Paint.Style.FILL);
                p.setColor(aktivFokus ? Color.WHITE : 0x26FFFFFF);
                // A corner radius of half the height gives a pill shape.
                c.drawRoundRect(oval, cy, cy, p);
                if (!aktivFokus) { p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(1)); p.setColor(0x40FFFFFF); c.drawRoundRect(oval, cy, cy, p); }
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(2.2f)); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
                p.setColor(symbolfarbe);
                // Pfeil nach links + Strich = „zurück zum Menü"
                float x0 = dp(20), pf = dp(6);
                Path pfeil = new Path();
                pfeil.moveTo(x0 + pf, cy - pf); pfeil.lineTo(x0, cy); pfeil.lineTo(x0 + pf, cy + pf);
                c.drawPath(pfeil, p);
                c.drawLine(x0, cy, x0 + dp(13), cy, p);
                p.setStyle(Paint.Style.FILL); p.setTextSize(dp(14)); p.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                c.drawText("Menü", dp(42), cy + dp(5), p);
                return;
            }

            p.setStyle(Paint.Style.FILL);
            p.setColor(aktivFokus ? Color.WHITE : 0x26FFFFFF);
            c.drawCircle(cx, cy, r, p);
            if (!aktivFokus) { p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(1)); p.setColor(0x40FFFFFF); c.drawCircle(cx, cy, r, p); }
            p.setColor(symbolfarbe); p.setStyle(Paint.Style.FILL);
            // The symbol scales with the circle. At density 1, the 60 dp play button gives r = 29
            // and s ≈ 12.2.
            float s = r * 0.42f;
            if (art == K_PLAY) {
                if (spielt) { // Pause-Balken
                    // Two bars, each w wide, with their outer edges at cx ± gap and height 2s.
                    float gap = s * 0.72f, w = s * 0.42f;
                    c.drawRoundRect(new RectF(cx - gap, cy - s, cx - gap + w, cy + s), dp(2), dp(2), p);
                    c.drawRoundRect(new RectF(cx + gap - w, cy - s, cx + gap, cy + s), dp(2), dp(2), p);
                } else { // Dreieck ▶
                    Path d = new Path();
                    // The triangle spans from 0.6 s left of centre to 0.95 s right of it.
                    d.moveTo(cx - s * 0.6f, cy - s); d.lineTo(cx + s * 0.95f, cy); d.lineTo(cx - s * 0.6f, cy + s); d.close();
                    c.drawPath(d, p);
                }
            } else if (art == K_STOPP) {
                float q = s * 0.8f;
                c.drawRoundRect(new RectF(cx - q, cy - q, cx + q, cy + q), dp(2), dp(2), p);
            } else {
                boolean vor = (art == K_VOR10);
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(2)); p.setStrokeCap(Paint.Cap.ROUND);
                float rr = r * 0.55f;
                RectF bogen = new RectF(cx - rr, cy - rr, cx + rr, cy + rr);
                // Forward starts at -60° and sweeps 300° clockwise, ending at -120°. Back starts
                // at -120° and sweeps -300°, ending at -60°. Both leave a 60° gap at the top.
                c.drawArc(bogen, vor ? -60 : -120, vor ? 300 : -300, false, p);
                // Pfeilspitze am Bogenende
                p.setStyle(Paint.Style.FILL);
                // 0.5 and 0.866 are cos and sin of 60°, so the tip sits on the circle at -60° for
                // forward and at -120° for back. It points right for forward and left for back.
                float ax = cx + (vor ? rr * 0.5f : -rr * 0.5f), ay = cy - rr * 0.866f, pf = dp(4.5f);
                Path sp = new Path();
                if (vor) { sp.moveTo(ax + pf, ay); sp.lineTo(ax - pf * 0.6f, ay - pf); sp.lineTo(ax - pf * 0.6f, ay + pf); }
                else { sp.moveTo(ax - pf, ay); sp.lineTo(ax + pf * 0.6f, ay - pf); sp.lineTo(ax + pf * 0.6f, ay + pf); }
                sp.close();
                c.drawPath(sp, p);
                p.setTextSize(dp(11)); p.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
                p.setTextAlign(Paint.Align.CENTER);
                c.drawText("10", cx, cy + dp(4), p);
                // This Paint is kept across draws, so the alignment is set back after the centred
                // "10".
                p.setTextAlign(Paint.Align.LEFT);
            }
        }
    }
}
