// Stand-in for the device: the apps installed on it, put into Robolectric's package manager.
package de.velvitia.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the device: the apps installed on it (package, label, launcher and leanback entries, icon
 * and banner), put into Robolectric's package manager. Used by the tests and by the start.
 */
public final class Geraet {
    /** Package, label, whether it has a leanback entry, colour of its icon. */
    static final Object[][] APPS = {
            {"org.videolan.vlc", "VLC", true, 0xFFFF8800},
            {"com.spotify.tv.android", "Spotify", true, 0xFF1DB954},
            {"org.example.notizen", "Notizen", false, 0xFFFFD54F},
            {"org.example.rechner", "Rechner", false, 0xFF607D8B},
            {"org.example.browser", "Browser", true, 0xFF1E88E5},
    };

    private Geraet() { }

    /** Installs APPS on the device of the given context. */
    public static void appsInstallieren(Context c) {
        for (Object[] a : APPS) app(c, (String) a[0], (String) a[1], (Boolean) a[2], (Integer) a[3]);
    }

    /** Installs one app with a launcher entry and, if asked, a leanback entry. */
    public static void app(Context c, String pkg, String name, boolean leanback, int farbe) {
        ShadowPackageManager spm = shadowOf(c.getPackageManager());
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = name;
        ai.icon = 0x7f020001;
        ai.flags = ApplicationInfo.FLAG_INSTALLED;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        pi.firstInstallTime = System.currentTimeMillis();
        spm.installPackage(pi);
        spm.addDrawableResolution(pkg, ai.icon, new ColorDrawable(farbe));
        ComponentName k = new ComponentName(pkg, pkg + ".Start");
        ActivityInfo act = spm.addActivityIfNotPresent(k);
        act.nonLocalizedLabel = name;
        act.icon = ai.icon;
        act.exported = true;
        if (leanback) {
            ai.banner = act.banner = 0x7f020002;
            spm.addDrawableResolution(pkg, ai.banner, new ColorDrawable(farbe));
        }
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        if (leanback) f.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        try {
            spm.addIntentFilterForActivity(k, f);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
