// Stand-in for an icon-pack app installed on the device: a real apk (res/xml/appfilter.xml and drawables) packed with aapt.
package de.velvitia.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import java.io.File;
import java.nio.file.Files;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Writes the icon pack's res/ (appfilter.xml with one item per entry, a coloured shape drawable per drawable
 * name), packs it with Debian's aapt into an apk, installs the package with an activity for the icon-pack
 * action "org.adw.launcher.THEMES", and gives Robolectric's package manager the apk's resources.
 */
public final class IconPaketApp {
    private IconPaketApp() { }

    /** eintraege: {component attribute, drawable name, colour or null for no drawable}. */
    public static void installieren(Context c, String pkg, String name, Object[][] eintraege) throws Exception {
        File dir = Files.createTempDirectory("iconpaket").toFile();
        new File(dir, "res/xml").mkdirs();
        new File(dir, "res/drawable").mkdirs();
        Files.writeString(new File(dir, "AndroidManifest.xml").toPath(),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                        + "\"><application android:label=\"" + name + "\"/></manifest>");
        StringBuilder filter = new StringBuilder("<resources>\n");
        for (Object[] e : eintraege) {
            filter.append("<item component=\"").append(e[0]).append("\" drawable=\"").append(e[1]).append("\"/>\n");
            if (e[2] != null)
                Files.writeString(new File(dir, "res/drawable/" + e[1] + ".xml").toPath(),
                        "<shape xmlns:android=\"http://schemas.android.com/apk/res/android\"><solid android:color=\"#"
                                + Integer.toHexString((Integer) e[2]) + "\"/></shape>");
        }
        Files.writeString(new File(dir, "res/xml/appfilter.xml").toPath(), filter.append("</resources>\n"));
        File apk = new File(dir, "paket.apk");
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", "AndroidManifest.xml", "-S", "res",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getName())
                .directory(dir).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        for (File f : new File[]{dir, new File(dir, "res"), new File(dir, "res/xml"), new File(dir, "res/drawable")})
            f.deleteOnExit();
        try (java.util.stream.Stream<java.nio.file.Path> alle = Files.walk(dir.toPath())) {
            alle.filter(Files::isRegularFile).forEach(f -> f.toFile().deleteOnExit());
        }

        ShadowPackageManager spm = shadowOf(c.getPackageManager());
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = name;
        ai.sourceDir = ai.publicSourceDir = apk.getAbsolutePath();
        ai.flags = ApplicationInfo.FLAG_INSTALLED;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        spm.installPackage(pi);
        ComponentName k = new ComponentName(pkg, pkg + ".Themen");
        ActivityInfo act = spm.addActivityIfNotPresent(k);
        act.nonLocalizedLabel = name;
        act.exported = true;
        spm.addIntentFilterForActivity(k, new IntentFilter("org.adw.launcher.THEMES"));
        AssetManager am = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(am, apk.getAbsolutePath());
        ShadowPackageManager.resources.put(pkg, new Resources(am, c.getResources().getDisplayMetrics(), null));
    }
}
