package de.velvitia.launcher;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Startfenster des GLX Launchers. */
public class Haupt extends Activity {

  /** Eine installierte App mit Name, Symbol, Banner und Startintent. */
  static final class App { String pkg, name, komp; long installiert; Drawable sym; Drawable banner; Intent start; }

  /** Rückmeldung einer Auswahlliste: Index des gewählten Punktes. */
  interface Auswahl { void gewaehlt(int index); }

  static final String VERSION = "0.3.3";
  Design d;
  Daten daten;
  /** Oberfläche auf Deutsch. */
  boolean deutsch;
  SharedPreferences ep;
  /** Installierte Apps nach Paketname. */
  final Map<String, App> apps = new LinkedHashMap<>();
  View seiteZurueckKnopf;
  boolean touch;
  /** Hintergrundfaden für Netz- und Dateiarbeit. */
  final ExecutorService arbeit = Executors.newSingleThreadExecutor();
  /** Handler für den UI-Thread. */
  final Handler ui = new Handler(Looper.getMainLooper());
  FrameLayout menuePanel;
  View overlay;
  /** Speicher-App nur festlegen, nicht gleich öffnen. */
  boolean nurWaehlen;
  /** Empfänger des Ergebnisses der Spracheingabe. */
  Eingabe sprachRueck;

  /** Öffnet den Speicher mit der gemerkten App oder lässt eine App dafür wählen. */
  void speicherOeffnen(boolean immerFragen) {
    String gemerkt = ep.getString("speicherApp", "");
    // The stored app is used only if it is still installed and the caller does not force the
    // chooser. Otherwise the list is shown.
    if (!immerFragen && gemerkt.length() > 0 && apps.get(gemerkt) != null) {
      speicherStarten(apps.get(gemerkt));
      return;
    }
    final List<App> kandidaten = new ArrayList<>();
    // Hidden apps are left out of the storage chooser.
    for (App a : apps.values()) if (!daten.versteckt.contains(a.pkg)) kandidaten.add(a);
    // hauseigene Explorer zuerst, sonst nach Namen
    Collections.sort(kandidaten, new Comparator<App>() {
      public int compare(App a, App b) {
        // Packages from the in-house explorer family sort before all others. Within each group the
        // order is by display name, ignoring case.
        boolean explorerA = a.pkg.startsWith("de.velvitia.explorer");
        if (explorerA != b.pkg.startsWith("de.velvitia.explorer")) return explorerA ? -1 : 1;
        return name(a).compareToIgnoreCase(name(b));
      }
    });
    List<String> punkte = new ArrayList<>();
    punkte.add("\u2699 " + t("Speicher-Einstellungen des Fernsehers", "TV storage settings"));
    List<Drawable> bilder = new ArrayList<>();
    // The null keeps the images in step with the entries. Entry 0 is the settings item, so chooser
    // index i maps to kandidaten.get(i - 1).
    bilder.add(null);
    for (App a : kandidaten) { punkte.add(name(a)); bilder.add(a.sym); }
    auswahl(t("Welche App öffnet den Speicher?", "Which app opens storage?"), punkte, bilder, -1, new Auswahl() {
      public void gewaehlt(int index) {
        // In choose-only mode the flag is reset and the choice is only stored. Index 0 forgets the
        // stored app.
        if (nurWaehlen) {
          nurWaehlen = false;
          if (index == 0) ep.edit().remove("speicherApp").apply();
          else ep.edit().putString("speicherApp", kandidaten.get(index - 1).pkg).apply();
          if (menuePanel != null) menueNeu();
        } else if (index == 0) {
          // Choosing the TV settings entry also forgets any stored app, so the next call asks
          // again.
          ep.edit().remove("speicherApp").apply();
          systemEinstellung(new String[]{"android.settings.INTERNAL_STORAGE_SETTINGS", "android.settings.SETTINGS"});
        } else {
          App gewaehlt = kandidaten.get(index - 1);
          ep.edit().putString("speicherApp", gewaehlt.pkg).apply();
          speicherStarten(gewaehlt);
        }
      }
    });
  }

  /** Startet eine Speicher-App; der hauseigene Explorer öffnet direkt den internen Speicher,
   *  gesperrte Apps mit PIN laufen über starten(). */
  void speicherStarten(App app) {
    // The explorer is opened directly only when it is not locked or no PIN is set. Locked apps
    // with a PIN always go through starten().
    if (app.pkg.startsWith("de.velvitia.explorer")
        && (!daten.gesperrt.contains(app.pkg) || ep.getString("pin", "").length() <= 0)) {
      try {
        Intent start = getPackageManager().getLeanbackLaunchIntentForPackage(app.pkg);
        // The TV (leanback) launch intent is preferred, with the normal launcher intent as
        // fallback.
        if (start == null) start = getPackageManager().getLaunchIntentForPackage(app.pkg);
        if (start != null) {
          start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
          // This extra asks the explorer to open internal storage.
          start.putExtra("glx.ziel", "intern");
          startActivity(start);
          return;
        }
      } catch (Exception e) { /* dann normal starten */ }
    }
    // This is also reached when no launch intent exists or starting failed.
    starten(app, false);
  }

  /** Vollseite mit allen Apps als Kacheln; OK öffnet das App-Menü. */
  void appsVerwaltung() {
    LinearLayout seite = seiteVoll("seite:appsverwaltung", "Apps", new Runnable() { public void run() { appsVerwaltung(); } });
    Daten.Reihe reihe = daten.finde("alle");
    if (reihe == null) reihe = new Daten.Reihe("alle", "alle");
    List<App> liste = new ArrayList<>(apps.values());
    Collections.sort(liste, new Comparator<App>() {
      public int compare(App a, App b) { return name(a).compareToIgnoreCase(name(b)); }
    });
    TextView info = text(t("OK auf einer App: Menü mit Öffnen, Favoriten, Verstecken, App-Info und Deinstallieren.",
        "OK on an app: menu with open, favourites, hide, app info and uninstall."), 16, d.text2);
    info.setPadding(dp(4), 0, 0, dp(12));
    seite.addView(info);
    int abstand = dp(touch ? 12 : 22);
    int breite = seitenBreite();
    float kachelBreite = kachelGroesse(false)[0];
    // There are at least 3 columns. For example, breite 1600, abstand 22 and a non-touch tile
    // width of 0.8 * 300 = 240 give (1600 + 22) / (240 + 22) = 6 columns.
    int spalten = Math.max(3, (breite + abstand) / ((int) ((touch ? 1.0f : 0.8f) * kachelBreite) + abstand));
    // With those numbers, w = (1600 - 5 * 22) / 6 = 248 and the non-touch h = 248 / 1.72 / 0.8 =
    // 180.
    int w = (breite - (spalten - 1) * abstand) / spalten;
    int h = touch ? (int) (w / 1.08f) : (int) (w / 1.72f / 0.8f);
    View erste = null;
    LinearLayout zeile = null;
    for (int n = 0; n < liste.size(); n++) {
      // A new row starts every spalten tiles. Because n = 0 always creates one, zeile is never
      // null below.
      if (n % spalten == 0) {
        zeile = new LinearLayout(this);
        zeile.setClipChildren(false);
        LinearLayout.LayoutParams zp = new LinearLayout.LayoutParams(-1, -2);
        zp.setMargins(0, 0, 0, abstand);
        seite.addView(zeile, zp);
      }
      final App a = liste.get(n);
      final Kachel k = appKachel(a, reihe);
      // Hidden apps are still listed, only dimmed, so they can be unhidden here.
      if (daten.versteckt.contains(a.pkg)) k.setAlpha(0.5f);
      final Daten.Reihe r = reihe;
      k.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { appMenue(a, r, k); } });
      LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(w, h);
      // Only tiles after the first in a row get a left gap, so a row is exactly breite wide.
      kp.setMargins(n % spalten == 0 ? 0 : abstand, 0, 0, 0);
      zeile.addView(k, kp);
      if (erste == null) erste = k;
    }
    // With no apps, focus goes to the back button.
    fokusAuf(erste == null ? seiteZurueckKnopf : erste);
  }

  /** Fette Überschrift eines Kastens in der Akzentfarbe. */
  TextView kastenTitel(String titel) {
    TextView v = text(titel, 15, d.akzent);
    v.setTypeface(Typeface.DEFAULT_BOLD);
    v.setPadding(0, 0, 0, dp(6));
    return v;
  }

  /** Sucht nach einer neuen Version; still = keine Meldung bei Fehler, ohne Update oder für eine verschobene Version. */
  void updatePruefen(final boolean still) {
    if (!still) hinweis(t("Suche nach Updates \u2026", "Checking for updates \u2026"));
    arbeit.execute(new Runnable() { public void run() {
      final Update.Info info = Update.suchen(VERSION, deutsch);
      ui.post(new Runnable() { public void run() {
        // The check runs in the background, so the activity may already be closing when the result
        // arrives.
        if (isFinishing()) return;
        if (info.fehler != null) {
          if (!still) meldung("Update", "\u26a0 " + info.fehler);
          return;
        }
        // Stores the newest version, or "" when up to date.
        ep.edit().putString("updateNeu", info.version == null ? "" : info.version).apply();
        if (info.version == null) {
          if (!still) meldung("Update", "\u2714 " + t("GLX Launcher ist aktuell (", "GLX Launcher is up to date (") + VERSION + ").");
        } else if (!still || !info.version.equals(ep.getString("updateSpaeter", ""))) {
          frage(t("Update verfügbar", "Update available"),
              "GLX Launcher " + info.version + t(" ist da (installiert: ", " is available (installed: ") + VERSION + ")."
                  + (info.hinweis.length() > 0 ? "\n\n" + info.hinweis : ""),
              "\u2b07 " + t("Jetzt aktualisieren", "Update now"), new Runnable() { public void run() { updateLaden(info); } },
              t("Später", "Later"), new Runnable() { public void run() { ep.edit().putString("updateSpaeter", info.version).apply(); } });
        }
      } });
    } });
  }

  /** Rückfrage mit zwei Knöpfen; der Ja-Knopf bekommt den Fokus. */
  void frage(String titel, String text, String ja, final Runnable jaTun, String nein, final Runnable neinTun) {
    LinearLayout box = dialogBox(titel);
    TextView t = text(text, 17, d.text);
    t.setLineSpacing(0, 1.25f);
    box.addView(t);
    final Dialog dl;
    KnopfZeile knoepfe = new KnopfZeile(this, dp(12)); knoepfe.setPadding(0, dp(16), 0, 0);
    // The dialog must exist before the button actions are built, because they capture the final
    // dl.
    dl = neuerDialog(box);
    // "No" is added first, so "Yes" comes second in the row.
    knoepfe.addView(knopf(nein, new Runnable() { public void run() { dl.dismiss(); if (neinTun != null) neinTun.run(); } }));
    View jaK = knopf(ja, new Runnable() { public void run() { dl.dismiss(); if (jaTun != null) jaTun.run(); } });
    knoepfe.addView(jaK);
    box.addView(knoepfe, new LinearLayout.LayoutParams(-1, -2));
    dl.show();
    // Focus is requested after show() so that it lands in the visible dialog.
    jaK.requestFocus();
  }

  /** Lädt das Update-APK in den Cache und öffnet den Paket-Installer;
   *  ohne Installationsrecht zuerst zur Freigabe in den Einstellungen. */
  void updateLaden(final Update.Info info) {
    // From API 26 the app needs permission to install packages. Without it, the user is sent to
    // grant it and must start the update again, and nothing is downloaded.
    if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
      frage(t("Installieren erlauben", "Allow installing"),
          t("Damit der GLX Launcher sein Update installieren darf, im nächsten Fenster \u201eDiese Quelle zulassen\u201c einschalten und mit Zurück hierher kommen. Danach noch einmal \u201eJetzt aktualisieren\u201c wählen.",
              "To let GLX Launcher install its update, switch on \"Allow from this source\" in the next screen and come back with Back. Then choose \"Update now\" again."),
          t("Weiter", "Continue"), new Runnable() { public void run() {
            try {
              startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
            } catch (Exception e) {
              hinweis(t("Diese Einstellung gibt es auf dem Gerät nicht.", "This setting does not exist on this device."));
            }
          } }, t("Abbrechen", "Cancel"), null);
      return;
    }
    File ordner = new File(getCacheDir(), "update");
    // The cache folder holds only the current download, so older APKs are deleted first.
    ordner.mkdirs();
    File[] alte = ordner.listFiles();
    if (alte != null) for (File f : alte) f.delete();
    final File ziel = new File(ordner, "GLX-Launcher-TV-" + info.version + ".apk");
    LinearLayout box = dialogBox(t("Update wird geladen", "Downloading update"));
    final TextView stand = text(VERSION + " \u2192 " + info.version + "   0 %", 18, d.text);
    box.addView(stand);
    final Dialog dl = neuerDialog(box);
    // The dialog cannot be dismissed while the download runs.
    dl.setCancelable(false);
    dl.show();
    arbeit.execute(new Runnable() { public void run() {
      final String fehler = Update.laden(info.url, ziel, info.sha, deutsch, new Update.Fortschritt() {
        public void prozent(final int p) {
          ui.post(new Runnable() { public void run() {
            // A negative value means the progress is unknown, and an ellipsis is shown instead.
            stand.setText(VERSION + " \u2192 " + info.version + "   " + (p < 0 ? "\u2026" : p + " %"));
          } });
        }
      });
      ui.post(new Runnable() { public void run() {
        // The window may already be gone when the download finishes.
        try { dl.dismiss(); } catch (Exception e) { /* Fenster schon weg */ }
        if (fehler != null) {
          meldung("Update", "\u26a0 " + fehler);
          return;
        }
        try {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setDataAndType(ApkAnbieter.uri(ziel), "application/vnd.android.package-archive");
          // The read grant lets the installer open the file URI of this app.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
          startActivity(intent);
        } catch (Exception e) {
          meldung("Update", "\u26a0 " + t("Der Paket-Installer ließ sich nicht öffnen.", "The package installer could not be opened."));
        }
      } });
    } });
  }

  /** Name des aktuellen Standard-Launchers, oder "nicht festgelegt". */
  String standardName() {
    // If an exception occurs, the method returns null rather than a name.
    String r = null;
    try {
      android.content.pm.ResolveInfo ri = getPackageManager()
          .resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
      // Package "android" is the system chooser, which answers when no default home app is set.
      if (ri != null && ri.activityInfo != null && !"android".equals(ri.activityInfo.packageName)) {
        r = getPackageName().equals(ri.activityInfo.packageName)
            ? "GLX Launcher" : String.valueOf(ri.loadLabel(getPackageManager()));
      } else r = t("nicht festgelegt", "not set");
    } catch (Exception e) { /* ohne Namen */ }
    return r;
  }
  /** Ist dieser Launcher der Standard? */
  boolean istStandard() {
    try {
      android.content.pm.ResolveInfo ri = getPackageManager()
          .resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
      return ri != null && ri.activityInfo != null && getPackageName().equals(ri.activityInfo.packageName);
    } catch (Exception e) { return false; }
  }
  /** Als Standard-Launcher anmelden: über die Home-Rolle, sonst die Home-Einstellungen, sonst der Ersatzweg. */
  void standardWaehlen() {
    if (istStandard()) {
      hinweis(t("GLX Launcher ist schon der Standard.", "GLX Launcher is already the default."));
      return;
    }
    try {
      if (Build.VERSION.SDK_INT >= 29) {
        // From API 29 the home role is requested. The result returns with request code 9.
        android.app.role.RoleManager rm = (android.app.role.RoleManager) getSystemService(ROLE_SERVICE);
        if (rm != null && rm.isRoleAvailable(android.app.role.RoleManager.ROLE_HOME)) {
          startActivityForResult(rm.createRequestRoleIntent(android.app.role.RoleManager.ROLE_HOME), 9);
          return;
        }
      }
      Intent s = new Intent(Settings.ACTION_HOME_SETTINGS);
      // The home settings are opened only if some activity can handle them.
      if (s.resolveActivity(getPackageManager()) != null) { startActivity(s); return; }
    } catch (Exception e) { /* dann Ersatzweg */ }
    standardNichtMoeglich();
  }
  /** Ersatzweg, wenn das System keinen anderen Standard-Launcher zulässt: über den Assistenten die Bedienungshilfe einrichten. */
  void standardNichtMoeglich() {
    frage(t("Standard-Launcher", "Default launcher"),
        t("Google TV lässt keinen anderen Standard-Launcher in den Einstellungen zu. Der GLX Launcher übernimmt die Home-Taste deshalb wie Projectivy über die Bedienungshilfe \"Home-Taste abfangen\". Danach kommst du mit Home und nach dem Einschalten immer zum GLX Launcher.",
            "Google TV does not allow another default launcher in its settings. Like Projectivy, GLX Launcher takes over the Home button via the accessibility service \"Catch Home button\". Then Home and power on always bring you to GLX Launcher."),
        t("Einrichten", "Set up"), new Runnable() { public void run() { menueSchliessen(); assistent(3); } },
        t("Abbrechen", "Cancel"), null);
  }
  /** Ergebnisse von Sicherung, Spracheingabe und Home-Rolle. */
  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Request codes 7401/7402 are backup, 7301 is voice input and 9 is the home role.
    if ((request == 7401 || request == 7402) && result == Activity.RESULT_OK) sicherungErgebnis(request, data);
    if (request == 7301 && result == Activity.RESULT_OK && data != null && sprachRueck != null) {
      // Spracheingabe-App lieferte Ergebnisse
      ArrayList<String> t = data.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS);
      if (t != null && !t.isEmpty()) {
        // Only the first recognition result is used.
        sprachRueck.fertig(t.get(0));
      } else hinweis(t("Die Spracheingabe-App hat keinen Text geliefert. Lange OK auf Sprache: andere wählen.",
          "The voice app returned no text. Long-press OK on Voice to choose another."));
    } else if (request == 7301 && sprachRueck != null) {
      hinweis(t("Die Spracheingabe-App hat keinen Text geliefert. Lange OK auf Sprache: andere wählen.",
          "The voice app returned no text. Long-press OK on Voice to choose another."));
    }
    // If wizard page 3 is still showing, it is rebuilt so it reflects the new state.
    if (request == 9 && overlay != null && String.valueOf(overlay.getTag()).equals("assistent:3")) {
      assistent(3);                                  // Assistent auf derselben Seite weiter
    } else if (request == 9) {
      // If the role was not granted, non-touch devices are offered the accessibility fallback.
      if (!istStandard() && !touch) standardNichtMoeglich();
      if (menuePanel != null) menueNeu();
    }
  }

  /** Ist die Bedienungshilfe "Home-Taste abfangen" dieses Pakets aktiv? */
  boolean waechterAn() {
    try {
      String an = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
      // The setting lists enabled services as component names of the form "package/class", so any
      // service of this package counts.
      return an != null && an.contains(getPackageName() + "/");
    } catch (Exception e) { return false; }
  }
}
