/*
 * Reacts to a broadcast by setting "frischGestartet" in the "einstellungen" preferences, then
 * launches Haupt in a new task with the "boot" extra; a failed launch is ignored.
 */
package de.velvitia.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Startet die Haupt-Activity mit dem Extra "boot" */
public class StartEmpfaenger extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        // Merker fuer einen frischen Start setzen
        c.getSharedPreferences("einstellungen", Context.MODE_PRIVATE)
            .edit().putBoolean("frischGestartet", true).apply();
        try {
            Intent a = new Intent(c, Haupt.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("boot", true);
            c.startActivity(a);
        } catch (Exception e) {}
    }
}
