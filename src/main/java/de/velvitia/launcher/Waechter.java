/*
 * Accessibility service that, when a listed home screen app brings up a main window, starts the
 * launcher's Haupt activity in its place. Filters run from cheap to costly: event type, package
 * list, class name, the "abfangen" preference (on unless set false), then a 700 ms throttle. The
 * static laeuft and INSTANZ fields tell other code in the process whether the service is
 * connected.
 */
package de.velvitia.launcher;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;

import java.util.Locale;

/**
 * Bedienungshilfe-Dienst: erscheint eine fremde Startseite im
 * Vordergrund, holt er statt ihrer den Launcher zurück, sofern das
 * in den Einstellungen nicht abgeschaltet ist.
 */
public class Waechter extends AccessibilityService {

    /**
     * Set on connect and cleared in onDestroy; volatile so other threads see the change.
     */
    static volatile boolean laeuft;
    static volatile Waechter INSTANZ;

    // Startseiten, von denen zurückgeholt wird.
    static final String[] FREMDE_STARTSEITEN = {
            "com.google.android.tvlauncher",
            "com.google.android.apps.tv.launcherx",
            "com.google.android.leanbacklauncher",
            "com.android.tv.launcher",
            "com.amazon.tv.launcher",
            "com.amazon.firelauncher",
            "com.nes.leanbacklauncher",
            "com.mitv.tvhome",
            "com.droidlogic.launcher",
            "com.tcl.tvlauncher",
            "com.android.launcher3",
            "com.sec.android.app.launcher",
            "com.google.android.apps.nexuslauncher",
            "com.miui.home",
            "com.huawei.android.launcher",
            "com.amlogic.mboxlauncher"
    };

    /**
     * Uptime of the last relaunch; uptimeMillis does not jump when the wall clock is changed.
     */
    long zuletzt;

    @Override
    protected void onServiceConnected() {
        laeuft = true;
        INSTANZ = this;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent ev) {
        if (ev.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        if (ev.getPackageName() == null) return;
        String paket = ev.getPackageName().toString();
        if (!fremd(paket)) return;
        // Einstellungen, Suche, Dialoge und Benachrichtigungen der
        // Startseite werden nicht abgefangen.
        String klasse = ev.getClassName() == null ? "" :
                ev.getClassName().toString().toLowerCase(Locale.ROOT);
        // Substring test on the lowercased class name, so names like "SearchActivity" or
        // "AlertDialog" pass through.
        if (klasse.contains("setting") || klasse.contains("search")
                || klasse.contains("dialog") || klasse.contains("notification")) return;
        SharedPreferences p = getSharedPreferences("einstellungen", MODE_PRIVATE);
        if (!p.getBoolean("abfangen", true)) return;

        // Höchstens ein Zurückholen alle 700 ms.
        long jetzt = SystemClock.uptimeMillis();
        // One app switch can fire several window events; only the first within 700 ms starts
        // Haupt.
        if (jetzt - zuletzt < 700) return;
        zuletzt = jetzt;

        Intent holen = new Intent(this, Haupt.class);
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP with
        // SINGLE_TOP reuses an existing Haupt instead of stacking another.
        holen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Lets Haupt tell this relaunch apart from a normal start.
        holen.putExtra("vonWaechter", true);
        try { startActivity(holen); } catch (Exception e) { }
    }

    /**
     * Exact, case-sensitive match against the list by linear scan.
     */
    static boolean fremd(String paket) {
        for (String s : FREMDE_STARTSEITEN) if (s.equals(paket)) return true;
        return false;
    }

    @Override public void onInterrupt() { }

    @Override
    public void onDestroy() {
        laeuft = false;
        INSTANZ = null;
        super.onDestroy();
    }
}
