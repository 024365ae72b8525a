/*
 * Starts MainActivity under Robolectric, waits until some page has loaded and prints its address;
 * nothing is asserted, so it only shows the start.
 */
package de.melrator.tv;

import static de.melrator.tv.Hilfe.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Der Start: die App wie auf dem Fernseher öffnen und zeigen, welche Seite sie lädt. */
@RunWith(RobolectricTestRunner.class)
public class StartBeispiel {
    @Test
    public void starten() throws Exception {
        MainActivity a = starte().get();
        warte(() -> geladen(a) != null);
        System.out.println("Geladen: " + geladen(a));
    }
}
