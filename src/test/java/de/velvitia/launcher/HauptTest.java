/*
 * Robolectric tests that start the Haupt activity and inspect its views. starten calls
 * Geraet.appsInstallieren, sets up Haupt, and then pumps the main looper until Haupt.apps has
 * entries. kacheln and texte walk a view tree depth-first, collecting Kachel tiles or the text of
 * every TextView. SystemTest reuses all three helpers.
 */
package de.velvitia.launcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HauptTest {

    static Haupt starten() {
        Geraet.appsInstallieren(RuntimeEnvironment.getApplication());
        Haupt h = Robolectric.buildActivity(Haupt.class).setup().get();
        // At most 100 rounds of idle plus a 20 ms real sleep, about 2 s in all; the sleep gives
        // work on other threads time to post results before the next idle. If apps stays empty the
        // loop simply ends, and the asserts fail later.
        for (int i = 0; i < 100 && h.apps.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
        // One last idle runs whatever was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
        return h;
    }

    static void kacheln(View v, List<Kachel> aus) {
        if (v instanceof Kachel) aus.add((Kachel) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) kacheln(((ViewGroup) v).getChildAt(i), aus);
    }

    static String texte(View v) {
        StringBuilder s = new StringBuilder();
        if (v instanceof TextView) s.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texte(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    @Test
    public void ersterStartOeffnetDenAssistenten() {
        Haupt h = starten();
        // Advances looper time by 700 ms so anything Haupt schedules with a delay has run before
        // the overlay is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(h.overlay != null && texte(h.overlay).contains("Welcome! Please choose your language."));
    }

    @Test
    public void startseiteZeigtReihenMitDenInstalliertenApps() {
        Haupt h = starten();
        List<Kachel> ks = new ArrayList<>();
        kacheln(h.reihenBox, ks);
        List<String> namen = new ArrayList<>();
        for (Kachel k : ks) namen.add(String.valueOf(k.getTag()));
        // The tile tags are passed as the failure message, so a failure shows which tiles were
        // built.
        assertTrue(namen.toString(), h.apps.containsKey("org.videolan.vlc"));
        assertTrue(namen.toString(), namen.toString().contains("org.videolan.vlc"));
    }
}
