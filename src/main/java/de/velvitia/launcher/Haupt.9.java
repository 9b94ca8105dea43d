package de.velvitia.launcher;
import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class Haupt extends Activity {
    Design d;
    boolean german;
    SharedPreferences ep;
    boolean schmal;
    boolean touch;
    final Handler ui = new Handler(Looper.getMainLooper());
    View overlay;
    final List<Kachel> widgetKacheln = new ArrayList<>();
    int uhrTab;
    String uhrFokus = "";
    long timerEnde;
    long timerRest;
    boolean stoppLaeuft;
    long stoppGesamt;
    final List<Long> stoppRunden = new ArrayList<>();

    interface Eingabe { void fertig(String wert); }

    // Uhr-Seite mit den Reitern Uhr, Timer, Stoppuhr und Wecker
    void uhrSeite(int uhrTab) {
        this.uhrTab = uhrTab;
        // The refresh callback reads the field rather than the parameter, so a refresh keeps
        // whichever tab is current at that time.
        LinearLayout seite = seiteVoll("seite:uhr", t("Uhr, Timer & Stoppuhr", "Clock, timer & stopwatch"),
                () -> uhrSeite(this.uhrTab));
        Map<String, View> fokus = new HashMap<>();
        LinearLayout reiter = new LinearLayout(this);
        reiter.setGravity(Gravity.CENTER_HORIZONTAL);
        seite.addView(reiter, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        String[] reiterNamen = {"\ud83d\udd50 " + t("Uhr", "Clock"), "\u23f2 Timer", "\u23f1 " + t("Stoppuhr", "Stopwatch"),
                "\u23f0 " + t("Wecker", "Alarm")};
        for (int i = 0; i < reiterNamen.length; i++) {
            int tab = i;
            // Inactive tabs are dimmed to 55 % opacity. The key "tab" + i is what the fallback
            // focus looks up.
            uhrKnopf(reiter, reiterNamen[i], "tab" + i, () -> uhrSeite(tab), fokus).setAlpha(i == uhrTab ? 1f : 0.55f);
        }
        LinearLayout anzeige = kasten(false);
        anzeige.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams anzeigeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        anzeigeParams.setMargins(0, dp(6f), 0, 0);
        seite.addView(anzeige, anzeigeParams);
        // The analog face is capped at a third of the screen height, so the digital text and world
        // clocks still fit.
        int groesse = Math.min(dp(touch ? 300f : 260f), getResources().getDisplayMetrics().heightPixels / 3);
        if (uhrTab == 0) {
            LinearLayout uhrReihe = new LinearLayout(this);
            uhrReihe.setOrientation(schmal ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            uhrReihe.setGravity(Gravity.CENTER);
            anzeige.addView(uhrReihe, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            View analog = new View(this) {
                @Override
                protected void onDraw(Canvas canvas) {
                    // Uses the shorter side of the view and keeps the face 4 dp inside it.
                    float radius = Math.min(getWidth(), getHeight()) / 2f - Haupt.this.dp(4f);
                    Haupt.this.analogZeichnen(canvas, getWidth() / 2f, getHeight() / 2f, radius, Calendar.getInstance(), true);
                }
            };
            uhrReihe.addView(analog, new LinearLayout.LayoutParams(groesse, groesse));
            LinearLayout digital = new LinearLayout(this);
            digital.setOrientation(LinearLayout.VERTICAL);
            digital.setGravity(Gravity.CENTER);
            digital.setPadding(schmal ? 0 : dp(30f), schmal ? dp(12f) : 0, 0, 0);
            TextView zeit = text("", schmal ? 56f : 72f, d.text);
            zeit.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
            zeit.setGravity(Gravity.CENTER);
            TextView datum = text("", 20f, d.text2);
            datum.setGravity(Gravity.CENTER);
            digital.addView(zeit);
            digital.addView(datum);
            uhrReihe.addView(digital);
            String[] zonen = weltuhrZonen();
            List<TextView> weltZeiten = new ArrayList<>();
            // With no zones configured, the world-clock row is left out entirely.
            if (zonen.length > 0) {
                LinearLayout welt = new LinearLayout(this);
                welt.setOrientation(LinearLayout.HORIZONTAL);
                welt.setPadding(0, dp(18f), 0, 0);
                for (String zone : zonen) {
                    LinearLayout ort = new LinearLayout(this);
                    ort.setOrientation(LinearLayout.VERTICAL);
                    ort.setGravity(Gravity.CENTER);
                    TextView stadt = text(stadtName(zone), 16f, d.text2);
                    stadt.setGravity(Gravity.CENTER);
                    stadt.setSingleLine(true);
                    TextView ortZeit = text("", 26f, d.text);
                    ortZeit.setGravity(Gravity.CENTER);
                    ortZeit.setSingleLine(true);
                    ort.addView(stadt);
                    ort.addView(ortZeit);
                    weltZeiten.add(ortZeit);
                    welt.addView(ort, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                }
                anzeige.addView(welt, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            // läuft jede volle Sekunde, solange der Uhr-Reiter sichtbar ist
            new Runnable() {
                @Override public void run() {
                    // This check is the loop's only exit. Each rebuild of the page starts a fresh
                    // loop, and the old one ends here once its views are detached or another page
                    // or tab is showing.
                    if (overlay == null || !"seite:uhr".equals(overlay.getTag()) || Haupt.this.uhrTab != 0
                            || !zeit.isAttachedToWindow()) return;
                    Date jetzt = new Date();
                    boolean h24 = ep.getBoolean("h24", true);
                    Locale sprache = german ? Locale.GERMAN : Locale.ENGLISH;
                    zeit.setText(new SimpleDateFormat(h24 ? "HH:mm:ss" : "h:mm:ss a", sprache).format(jetzt));
                    datum.setText(new SimpleDateFormat(german ? "EEEE, d. MMMM yyyy" : "EEEE, MMMM d, yyyy",
                            sprache).format(jetzt));
                    for (int i = 0; i < weltZeiten.size(); i++) {
                        // Formatters are built on every tick, so changes to the 24-hour setting or
                        // the language show up within a second. Index i matches zonen because
                        // weltZeiten was filled in the same order.
                        SimpleDateFormat uhrzeit = new SimpleDateFormat(h24 ? "HH:mm" : "h:mm a", sprache);
                        uhrzeit.setTimeZone(TimeZone.getTimeZone(zonen[i]));
                        SimpleDateFormat wochentag = new SimpleDateFormat("EE", sprache);
                        wochentag.setTimeZone(TimeZone.getTimeZone(zonen[i]));
                        weltZeiten.get(i).setText(uhrzeit.format(jetzt) + "  " + wochentag.format(jetzt));
                    }
                    analog.invalidate();
                    // Waits until the next full second rather than a flat 1000 ms, so the seconds
                    // change on time; at 12 340 ms past the epoch second the delay is 1000 − 340 =
                    // 660 ms.
                    ui.postDelayed(this, 1000L - System.currentTimeMillis() % 1000L);
                }
            }.run();
            LinearLayout knoepfe = uhrZeile(seite);
            knoepfe.setPadding(0, dp(14f), 0, 0);
            uhrKnopf(knoepfe, "\ud83c\udf0d " + t("St\u00e4dte w\u00e4hlen", "Choose cities"), "welt", this::weltuhrWahl, fokus);
            uhrKnopf(knoepfe, "\ud83d\udcc5 " + t("Kalender", "Calendar"), "kal", () -> kalenderSeite(0), fokus);
        } else if (uhrTab == 1) {
            TextView rest = text("", schmal ? 64f : 86f, d.text);
            rest.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
            rest.setGravity(Gravity.CENTER);
            anzeige.addView(rest, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            TextView zustand = text("", 18f, d.text2);
            zustand.setGravity(Gravity.CENTER);
            anzeige.addView(zustand, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            new Runnable() {
                @Override public void run() {
                    if (overlay == null || !"seite:uhr".equals(overlay.getTag()) || Haupt.this.uhrTab != 1
                            || !rest.isAttachedToWindow()) return;
                    rest.setText(dauerText(timerRestJetzt(), false));
                    // "Paused" means time is left but not running; with nothing left, the user is
                    // asked to pick a time.
                    zustand.setText(timerLaeuft() ? t("l\u00e4uft", "running")
                            : timerRest > 0L ? t("angehalten", "paused")
                            : t("Zeit w\u00e4hlen", "Choose a time"));
                    // Updates four times a second, so the shown seconds lag the real count by at
                    // most a quarter second.
                    ui.postDelayed(this, 250L);
                }
            }.run();
            LinearLayout schnellwahl = uhrZeile(seite);
            schnellwahl.setPadding(0, dp(14f), 0, 0);
            for (int minuten : new int[]{1, 3, 5, 10, 15, 30, 60}) {
                uhrKnopf(schnellwahl, minuten + " min", "m" + minuten, () -> {
                    // Reset comes first so that any earlier run is cleared before the new duration
                    // is set. The duration is stored as the last used time, and the page is
                    // rebuilt so the start/pause label matches.
                    timerReset();
                    timerRest = minuten * 60000L;
                    ep.edit().putLong("timerLetzt", timerRest).apply();
                    timerStart();
                    uhrSeite(1);
                }, fokus);
            }
            LinearLayout aendern = uhrZeile(seite);
            uhrKnopf(aendern, "\u2795 1 min", "plus", () -> {
                // A running timer is measured by its end time and a paused one by its remaining
                // time, so each state changes a different field.
                if (timerLaeuft()) timerEnde += 60000L;
                else timerRest += 60000L;
                widgetsNeu();
            }, fokus);
            uhrKnopf(aendern, "\u2796 1 min", "minus", () -> {
                // While running, the end can move back no further than one second from now, so
                // "minus" never ends the timer outright. When paused, the remaining time is
                // floored at zero.
                if (timerLaeuft()) timerEnde = Math.max(System.currentTimeMillis() + 1000L, timerEnde - 60000L);
                else timerRest = Math.max(0L, timerRest - 60000L);
                widgetsNeu();
            }, fokus);
            uhrKnopf(aendern, "\u2328 " + t("Eigene Zeit", "Own time"), "eigen", () ->
                    eingabe(t("Minuten", "Minutes"), "", true, wert -> {
                        try {
                            // A comma counts as a decimal point, so "1,5" gives 90 000 ms.
                            // Unparsable, zero or negative input is dropped without a message.
                            long dauer = Math.round(Double.parseDouble(wert.replace(',', '.')) * 60000.0);
                            if (dauer > 0L) {
                                timerReset();
                                timerRest = dauer;
                                ep.edit().putLong("timerLetzt", dauer).apply();
                                timerStart();
                                uhrSeite(1);
                            }
                        } catch (Exception ignored) {}
                    }), fokus);
            LinearLayout steuerung = uhrZeile(seite);
            uhrKnopf(steuerung, timerLaeuft() ? "\u23f8 " + t("Pause", "Pause") : "\u25b6 " + t("Start", "Start"),
                    "start", () -> {
                        // The page is rebuilt after toggling because the button text is fixed when
                        // the page is built.
                        if (timerLaeuft()) timerPause();
                        else timerStart();
                        uhrSeite(1);
                    }, fokus);
            uhrKnopf(steuerung, "\u23f9 " + t("Zur\u00fccksetzen", "Reset"), "reset", () -> {
                timerReset();
                uhrSeite(1);
            }, fokus);
        } else if (uhrTab == 2) {
            TextView gesamt = text("", schmal ? 60f : 84f, d.text);
            gesamt.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
            gesamt.setGravity(Gravity.CENTER);
            anzeige.addView(gesamt, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            TextView runden = text("", 18f, d.text2);
            runden.setGravity(Gravity.CENTER);
            runden.setLineSpacing(0f, 1.3f);
            anzeige.addView(runden, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // zeigt die letzten fünf Runden, neueste zuerst
            new Runnable() {
                @Override public void run() {
                    if (overlay == null || !"seite:uhr".equals(overlay.getTag()) || Haupt.this.uhrTab != 2
                            || !gesamt.isAttachedToWindow()) return;
                    gesamt.setText(dauerText(stoppZeit(), true));
                    StringBuilder liste = new StringBuilder();
                    // Walks from the newest entry down, stopping after five entries or at index 0,
                    // whichever comes first.
                    for (int i = stoppRunden.size() - 1; i >= 0 && i >= stoppRunden.size() - 5; i--) {
                        // The list holds cumulative times, so a lap's length is the difference
                        // from the previous entry. With entries 30 000 and 75 000, lap 2 shows 45
                        // 000 ms and a total of 75 000 ms.
                        long runde = stoppRunden.get(i).longValue()
                                - (i > 0 ? stoppRunden.get(i - 1).longValue() : 0L);
                        liste.append(t("Runde ", "Lap ")).append(i + 1).append(":  ")
                                .append(dauerText(runde, true)).append("   (")
                                .append(dauerText(stoppRunden.get(i).longValue(), true))
                                .append(")\n");
                    }
                    runden.setText(liste.toString().trim());
                    // Reschedules only while running. When stopped, the loop runs once to show the
                    // frozen value, and a later start rebuilds the page, which starts a new loop.
                    if (stoppLaeuft) ui.postDelayed(this, 50L);
                }
            }.run();
            LinearLayout steuerung = uhrZeile(seite);
            steuerung.setPadding(0, dp(14f), 0, 0);
            uhrKnopf(steuerung, stoppLaeuft ? "\u23f8 " + t("Anhalten", "Stop") : "\u25b6 " + t("Start", "Start"),
                    "start", () -> {
                        stoppStartPause();
                        uhrSeite(2);
                    }, fokus);
            if (stoppLaeuft) {
                // The lap button exists only while the stopwatch runs. It stores the cumulative
                // time, not the lap length.
                uhrKnopf(steuerung, "\ud83c\udfc1 " + t("Runde", "Lap"), "runde", () -> stoppRunden.add(stoppZeit()), fokus);
            }
            uhrKnopf(steuerung, "\u23f9 " + t("Zur\u00fccksetzen", "Reset"), "reset", () -> {
                // Reset clears the running flag, the total and the laps, then refreshes widgets
                // before rebuilding.
                stoppLaeuft = false;
                stoppGesamt = 0L;
                stoppRunden.clear();
                widgetsNeu();
                uhrSeite(2);
            }, fokus);
        } else {
            Intent zeigen = new Intent("android.intent.action.SHOW_ALARMS");
            // Whether any app handles SHOW_ALARMS decides both the info text and whether the alarm
            // buttons appear.
            boolean uhrApp = getPackageManager().resolveActivity(zeigen, 0) != null;
            TextView info = text(uhrApp
                    ? t("Wecker stellt die Uhr-App des Ger\u00e4ts. Sie klingeln auch, wenn der Launcher nicht offen ist.",
                    "Alarms are set in the device's clock app. They ring even when the launcher is not open.")
                    : t("Auf diesem Ger\u00e4t gibt es keine Uhr-App f\u00fcr Wecker. Das ist bei Fernsehern oft so. Timer und Stoppuhr funktionieren trotzdem.",
                    "This device has no clock app for alarms. That is common on TVs. Timer and stopwatch still work."),
                    18f, d.text);
            info.setLineSpacing(0f, 1.25f);
            anzeige.addView(info, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout knoepfe = uhrZeile(seite);
            knoepfe.setPadding(0, dp(14f), 0, 0);
            if (uhrApp) {
                uhrKnopf(knoepfe, "\u2795 " + t("Neuer Wecker", "New alarm"), "neu", () ->
                        eingabe(t("Weckzeit (SS:MM)", "Alarm time (HH:MM)"), "07:00", false, wert -> {
                            int minute = 0;
                            try {
                                // Accepts "7.30" as well as "07:30". A bare hour such as "7" means
                                // minute 0.
                                String[] teile = wert.trim().replace('.', ':').split(":");
                                int stunde = Integer.parseInt(teile[0].trim());
                                if (teile.length > 1) {
                                    minute = Integer.parseInt(teile[1].trim());
                                }
                                // Out-of-range values throw into the same catch as parse errors,
                                // so any bad entry shows the format hint. A failed start of the
                                // clock app shows it too.
                                if (stunde < 0 || stunde > 23 || minute < 0 || minute > 59) {
                                    throw new Exception();
                                }
                                Intent stellen = new Intent("android.intent.action.SET_ALARM");
                                stellen.putExtra("android.intent.extra.alarm.HOUR", stunde);
                                stellen.putExtra("android.intent.extra.alarm.MINUTES", minute);
                                stellen.putExtra("android.intent.extra.alarm.MESSAGE", "GLX Launcher");
                                startActivity(stellen);
                            } catch (Exception e) {
                                hinweis(t("Zeit bitte so eingeben: 07:30", "Please enter the time like this: 07:30"));
                            }
                        }), fokus);
                uhrKnopf(knoepfe, "\u23f0 " + t("Alle Wecker", "All alarms"), "alle", () -> {
                    try {
                        startActivity(zeigen);
                    } catch (Exception e) {
                        hinweis(t("Uhr-App nicht gefunden.", "Clock app not found."));
                    }
                }, fokus);
            }
        }
        View gemerkt = fokus.get(uhrFokus);
        // Focus returns to the button whose key is stored in uhrFokus. If that key is not on this
        // tab, focus goes to the current tab's own button.
        fokusAuf(gemerkt == null ? fokus.get("tab" + uhrTab) : gemerkt);
    }

    void musikSeite() {
        LinearLayout seite = seiteVoll("seite:musik", t("Musik", "Music"), this::musikSeite);
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);

        LinearLayout status = kasten(false);
        status.setGravity(Gravity.CENTER_HORIZONTAL);
        seite.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView laeuft = text("", 22f, d.text);
        laeuft.setGravity(Gravity.CENTER);
        TextView lautstaerke = text("", 17f, d.text2);
        lautstaerke.setGravity(Gravity.CENTER);
        lautstaerke.setPadding(0, dp(6f), 0, 0);
        status.addView(laeuft, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        status.addView(lautstaerke, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        new Runnable() {
            @Override public void run() {
                // Stops once the music page is no longer the overlay or its views are detached. A
                // null AudioManager leaves the volume line empty.
                if (overlay == null || !"seite:musik".equals(overlay.getTag()) || !laeuft.isAttachedToWindow()) return;
                boolean spielt = am != null && am.isMusicActive();
                laeuft.setText(spielt ? "🎶 " + t("Es läuft Musik", "Music is playing") : "🎵 " + t("Gerade keine Wiedergabe", "Nothing playing right now"));
                if (am != null) lautstaerke.setText(t("Lautstärke ", "Volume ") + am.getStreamVolume(AudioManager.STREAM_MUSIC) + " / " + am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                ui.postDelayed(this, 1000);
            }
        }.run();

        Map<String, View> stopp = new HashMap<>();
        LinearLayout tasten = uhrZeile(seite);
        tasten.setPadding(0, dp(14f), 0, 0);
        uhrKnopf(tasten, "⏮ " + t("Zurück", "Previous"), "vor", () -> medienTaste(KeyEvent.KEYCODE_MEDIA_PREVIOUS), stopp);
        View pp = uhrKnopf(tasten, "⏯ " + t("Abspielen/Pause", "Play/pause"), "pp", () -> medienTaste(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), stopp);
        uhrKnopf(tasten, "⏭ " + t("Weiter", "Next"), "nach", () -> medienTaste(KeyEvent.KEYCODE_MEDIA_NEXT), stopp);
        LinearLayout lautstaerkeZeile = uhrZeile(seite);
        uhrKnopf(lautstaerkeZeile, "🔉 " + t("Leiser", "Quieter"), "leiser", () -> { if (am != null) am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI); }, stopp);
        uhrKnopf(lautstaerkeZeile, "🔊 " + t("Lauter", "Louder"), "lauter", () -> { if (am != null) am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI); }, stopp);
        Intent app = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC);
        // The music-app button is offered only when some app answers the music category.
        if (getPackageManager().resolveActivity(app, 0) != null) {
            uhrKnopf(lautstaerkeZeile, "🎵 " + t("Musik-App", "Music app"), "app", () -> {
                // Launch failures are ignored, so the button simply does nothing.
                try { app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(app); } catch (Exception ignored) {}
            }, stopp);
        }
        View merk = stopp.get(uhrFokus);
        // With no remembered focus, play/pause gets focus as the most used control.
        fokusAuf(merk != null ? merk : pp);
    }

    void medienTaste(int taste) {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am != null) {
            // A down event followed by an up event forms one full key press for the active player.
            am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, taste));
            am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, taste));
            // The widget refresh is delayed so the player has time to react before its state is
            // read.
            ui.postDelayed(this::widgetsNeu, 600);
        }
    }

    boolean bilderErlaubt() {
        // From API 33 on, image access has its own permission; older versions use external storage
        // read.
        String recht = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        return checkSelfPermission(recht) == PackageManager.PERMISSION_GRANTED;
    }

    boolean bilderWidgetDa() {
        for (Kachel k : widgetKacheln) {
            // Only tiles currently attached to a window count, so tiles no longer on screen are
            // skipped.
            if ("bilder".equals(k.daten) && k.isAttachedToWindow()) return true;
        }
        return false;
    }
}
