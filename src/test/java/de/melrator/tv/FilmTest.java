package de.melrator.tv;

import static de.melrator.tv.Hilfe.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** Filmwiedergabe aus der Brücke; der Test spielt die Rolle des Medien-Frameworks. */
@RunWith(RobolectricTestRunner.class)
public class FilmTest {
    private static final String FILM = "http://localhost:8095/live/erstes.m3u8";
    private ActivityController<MainActivity> steuerung;
    private MainActivity a;
    private FilmPlayer player;
    private VideoView video;

    /** Startet den Film über playVideo und meldet ihn bereit (10 Minuten lang). */
    private void spiele(double positionMs) {
        steuerung = starte();
        a = steuerung.get();
        bruecke(a).playVideo("Tagesschau", FILM, "http://localhost:8095/poster.png", positionMs);
        vergeht(0);
        player = ReflectionHelpers.getField(a, "filmPlayer");
        video = ReflectionHelpers.getField(player, "video");
        shadowOf(video).setDuration(600_000);
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
    }

    private void taste(int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private boolean leisteSichtbar() {
        return ReflectionHelpers.<View>getField(player, "leiste").getVisibility() == View.VISIBLE;
    }

    @Test
    public void playVideoZeigtDenTitelUndSpielt() {
        spiele(0);
        assertTrue(player.aktiv());
        assertEquals("Tagesschau", ReflectionHelpers.<TextView>getField(player, "titel").getText().toString());
        assertTrue(video.isPlaying());
        assertEquals(0, video.getCurrentPosition());
    }

    @Test
    public void nurHttpAdressenWerdenGespielt() {
        a = starte().get();
        bruecke(a).playVideo("Datei", "file:///sdcard/film.mp4", null, 0);
        vergeht(0);
        FilmPlayer p = ReflectionHelpers.getField(a, "filmPlayer");
        assertFalse(p.aktiv());
    }

    @Test
    public void gespeichertePositionAbDreissigSekunden() {
        spiele(45_000);
        assertEquals(45_000, video.getCurrentPosition());
        spiele(30_000);
        assertEquals(0, video.getCurrentPosition());
    }

    @Test
    public void okSchaltetPauseUndWiedergabe() {
        spiele(0);
        taste(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(video.isPlaying());
        taste(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(video.isPlaying());
    }

    @Test
    public void dreiSpruengeWerdenEinSuchlauf() {
        spiele(0);
        taste(KeyEvent.KEYCODE_DPAD_DOWN);          // Leiste weg: rechts springt
        assertFalse(leisteSichtbar());
        taste(KeyEvent.KEYCODE_DPAD_RIGHT);         // zeigt die Leiste wieder
        taste(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        taste(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        vergeht(500);
        assertEquals(0, video.getCurrentPosition());
        vergeht(200);
        assertEquals(30_000, video.getCurrentPosition());
    }

    @Test
    public void stoppSpringtAufAnfangUndBleibtOffen() {
        spiele(45_000);
        taste(KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals(0, video.getCurrentPosition());
        assertFalse(video.isPlaying());
        assertTrue(player.aktiv());
    }

    @Test
    public void zurueckVersteckt_dannSchliesst_undDieSeiteBekommtDieTastenWieder() throws Exception {
        spiele(45_000);
        taste(KeyEvent.KEYCODE_BACK);
        assertFalse(leisteSichtbar());
        assertTrue(player.aktiv());
        taste(KeyEvent.KEYCODE_BACK);
        assertFalse(player.aktiv());
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        assertEquals("window.lumeFilmEnde&&window.lumeFilmEnde(\"Tagesschau\",45000,600000,null)", js(a));
        taste(KeyEvent.KEYCODE_BACK);
        assertEquals("window.lumeZurueck?window.lumeZurueck():false", js(a));
    }

    @Test
    public void playerFehlerSchliesst() {
        spiele(0);
        shadowOf(video).getOnErrorListener().onError(new MediaPlayer(), 1, -1004);
        assertFalse(player.aktiv());
        assertEquals("window.lumeFilmEnde&&window.lumeFilmEnde(\"Tagesschau\",0,600000,\"Fehler 1\\/-1004\")", js(a));
    }

    @Test
    public void pauseDerAppHaeltDenFilmAn() {
        spiele(0);
        steuerung.pause();
        assertFalse(video.isPlaying());
    }
}
