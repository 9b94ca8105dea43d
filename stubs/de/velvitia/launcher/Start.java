// The start: Haupt under Robolectric on the stand-ins, printing the home screen and saving a picture of it.
package de.velvitia.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs Haupt under Robolectric on the device stand-in (Geraet), as a TV with weather from WetterServer, prints what the home
 * screen shows (header, row names and their tiles) and saves a picture of the screen to target/start.png.
 * Run with: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class Start {

    @Test
    public void starten() throws Exception {
        Geraet.appsInstallieren(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.UiModeManager.class))
                .setCurrentModeType(android.content.res.Configuration.UI_MODE_TYPE_TELEVISION);
        Bilder.einrichten(RuntimeEnvironment.getApplication());
        Eingaenge.einrichten().hinzufuegen("org.example.tv", "HDMI 1", android.media.tv.TvInputInfo.TYPE_HDMI);
        // Weather from the stand-in server for a place already chosen, over the device's LAN
        WetterServer wetter = new WetterServer();
        Wetter.geoAdresse = Wetter.wetterAdresse = wetter.adresse();
        RuntimeEnvironment.getApplication().getSharedPreferences("einstellungen", 0).edit()
                .putString("wetterOrt", "Hamburg").commit();
        shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_ETHERNET, 0, true, android.net.NetworkInfo.State.CONNECTED));
        Haupt h = Robolectric.buildActivity(Haupt.class).setup().get();
        for (int i = 0; i < 100 && (h.apps.isEmpty() || !h.wetterText.getText().toString().contains("°")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder s = new StringBuilder("Startseite:\n");
        zeigen(h.kopfZeile, s);
        zeigen(h.reihenBox, s);
        System.out.println(s);
        View v = h.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream aus = new FileOutputStream(new File("target", "start.png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, aus);
        }
        System.out.println("Bild: target/start.png");
        wetter.stop();
    }

    static void zeigen(View v, StringBuilder s) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof Kachel) s.append("    [").append(((Kachel) v).titel).append("]\n");
        else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            s.append("  ").append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) zeigen(((ViewGroup) v).getChildAt(i), s);
    }
}
