/*
 * Robolectric tests of the in-app update through the JS bridge, against one Heimserver process on
 * port 8090 that serves update.json and neu.apk from a temporary folder for the whole class. That
 * server reads update.json on each request, so a test changes the offer just by rewriting the file
 * with angebot or deleting it. Bridge results are awaited with warteJs by a piece of the expected
 * JavaScript. Installer results are fed in as broadcasts built by status.
 */
package de.melrator.tv;

import static de.melrator.tv.Hilfe.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Update über den Heimserver-Stand-in: prüfen, Erlaubnis, herunterladen, installieren. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private static Path ordner;
    private static Process server;

    @BeforeClass
    public static void serverStarten() throws Exception {
        ordner = Files.createTempDirectory("update");
        // The file is 4096 zero bytes; the server hands out any regular file in the folder of
        // update.json.
        Files.write(ordner.resolve("neu.apk"), new byte[4096]);
        server = standIn("Heimserver", "8090", ordner.resolve("update.json").toString());
    }

    @AfterClass
    public static void serverBeenden() throws Exception { beende(server); }

    private static void angebot(int versionCode) throws Exception {
        // versionName is versionCode / 10.0, e.g. 30 gives "3.0" and 29 gives "2.9", so 29 equals
        // the installed version checked below.
        Files.write(ordner.resolve("update.json"), ("{\"versionCode\":" + versionCode
                + ",\"versionName\":\"" + versionCode / 10.0 + "\",\"apk\":\"neu.apk\"}").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * This is the status broadcast the installer result arrives as, limited to this package, so
     * the test can drive each result step itself.
     */
    private static Intent status(int status) {
        return new Intent("de.melrator.tv.UPDATE_STATUS").setPackage("de.melrator.tv")
                .putExtra(PackageInstaller.EXTRA_STATUS, status);
    }

    @Test
    public void versionAusDemManifest() {
        MainActivity a = starte().get();
        assertEquals("2.9", bruecke(a).appVersion());
        assertEquals(29, bruecke(a).appVersionCode());
    }

    @Test
    public void pruefenMeldetNeueGleicheUndKeineVersion() throws Exception {
        MainActivity a = starte().get();
        // 30 is newer than the installed 29; 29 is equal and so not new. With update.json deleted,
        // the server answers 404, which must come back as an error.
        angebot(30);
        bruecke(a).updateCheck();
        warteJs(a, "lumeUpdate({\"neu\":true,\"versionName\":\"3.0\",\"versionCode\":30})");
        angebot(29);
        bruecke(a).updateCheck();
        warteJs(a, "\"neu\":false");
        Files.delete(ordner.resolve("update.json"));
        bruecke(a).updateCheck();
        warteJs(a, "lumeUpdate({\"error\":");
    }

    @Test
    public void installierenOhneNeueVersionIstEinFehler() throws Exception {
        MainActivity a = starte().get();
        // There was no updateCheck before, so no newer version is known to install.
        bruecke(a).updateInstall();
        warteJs(a, "Keine neuere Version");
    }

    @Test
    public void installierenHoltErstDieErlaubnisUndUebergibtDannDemInstaller() throws Exception {
        ActivityController<MainActivity> c = starte();
        MainActivity a = c.get();
        // Without permission, updateInstall only opens the unknown-sources settings for this
        // package. getNextStartedActivity removes that intent from the queue, so the later peek
        // sees only what follows.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(false);
        angebot(30);
        bruecke(a).updateCheck();
        warteJs(a, "\"neu\":true");
        bruecke(a).updateInstall();
        Intent einstellung = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, einstellung.getAction());
        assertEquals("package:de.melrator.tv", einstellung.getDataString());

        PackageInstaller installer = a.getPackageManager().getPackageInstaller();
        List<Integer> fertig = new ArrayList<>();
        // The callback is registered before permission is granted, so the finish of the
        // handed-over session can't be missed.
        installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int id) {}
            @Override public void onBadgingChanged(int id) {}
            @Override public void onActiveChanged(int id, boolean aktiv) {}
            @Override public void onProgressChanged(int id, float anteil) {}
            @Override public void onFinished(int id, boolean erfolg) { fertig.add(id); }
        }, new Handler(Looper.getMainLooper()));
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        // Granting permission and cycling pause/resume is what lets the waiting install go on.
        c.pause().resume();
        warte(() -> !fertig.isEmpty());   // die Sitzung ist übergeben

        // Der Installer will die Bestätigung des Nutzers, dann meldet er Erfolg.
        Intent bestaetigen = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // The app must start the confirmation intent it was given; filterEquals ignores extras.
        a.sendBroadcast(status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, bestaetigen));
        warte(() -> bestaetigen.filterEquals(shadowOf(a).peekNextStartedActivity()));
        a.sendBroadcast(status(PackageInstaller.STATUS_SUCCESS));
        warteJs(a, "Update installiert");
    }
}
