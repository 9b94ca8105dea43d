package de.velvitia.launcher;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.provider.Settings;
import android.text.TextUtils;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import java.util.Collections;
import java.util.Comparator;
import android.os.Build;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import java.util.Calendar;
import java.util.TimeZone;
import android.media.RingtoneManager;
import android.Manifest;
import android.view.KeyEvent;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import android.view.FocusFinder;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableString;
import java.io.File;
import android.content.pm.ApplicationInfo;
import android.accessibilityservice.AccessibilityService;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import java.io.FileOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.net.URL;
import android.app.ActivityManager;
import android.os.SystemClock;
import android.text.style.ReplacementSpan;

/** Der Launcher: aufgebaut aus Reihen voller Kacheln, überlagert von Menüs und Assistenten. */
public class Haupt extends Activity {
    static final String VERSION = "0.3.3";
    static final int ART_APPS = 0;
    static final int ART_WIDGETS = 1;
    static final int ART_BILDER = 2;
    static Haupt INSTANZ;
    static final int TASTE_SPRACHE = 1;
    static final int TASTE_SYSTEM = 2;
    static final int TASTE_LINKS = 3;
    static final int TASTE_RECHTS = 4;
    static final int TASTE_LOESCHEN = 5;
    static final int TASTE_FERTIG = 6;
    static final int TASTE_UMSCHALT = 7;
    static final int TASTE_ZEICHEN = 8;
    static final int TASTE_ABBRUCH = 9;
    static final int TASTE_AUGE = 10;
    static final int TASTE_LEER = 11;
    static final int TASTE_ALLES = 12;
    static final int TASTE_UNDO = 13;
    static final int TASTE_REDO = 14;
    static final int TASTE_EINFUEGEN = 15;
    static final int TASTE_VORSCHLAG = 16;
    /** Sechs Stunden zwischen zwei automatischen Update-Prüfungen. */
    static final long UPDATE_ABSTAND = 21600000L;

    static final String[] WELT_ZONEN = {"Europe/Berlin", "Europe/London", "Europe/Lisbon", "Europe/Madrid",
            "Europe/Athens", "Europe/Istanbul", "Europe/Moscow", "Asia/Dubai", "Asia/Kolkata", "Asia/Bangkok",
            "Asia/Shanghai", "Asia/Tokyo", "Australia/Sydney", "Pacific/Auckland", "America/New_York",
            "America/Chicago", "America/Denver", "America/Los_Angeles", "America/Sao_Paulo", "America/Mexico_City",
            "Africa/Cairo", "Africa/Johannesburg", "Pacific/Honolulu"};

    static final String[] MEDIEN_PKG = {"youtube", "netflix", "disney", "amazon.avod", "amazon.amazonvideo",
            "primevideo", "joyn", "daserste", ".ard.", "ardmediathek", "zdf", "rtlplus", "rtl.", "tvnow", "waipu",
            "magentatv", "zattoo", "plexapp", "jellyfin", "emby", "kodi", "mediathek", "arte", "3sat", "dazn", "wowtv",
            "sky.", "paramount", "apple.atve", "mubi", "crunchyroll", "twitch", "spotify", "tidal", "deezer", "pluto",
            "rakuten", "vimeo", "prosieben", "sat1", "7tv", "hbo", "dailymotion", "smarttube", "velvitia.media",
            "videolan", "mxtech", "funk."};
    SharedPreferences ep;
    Daten daten;
    IconPaket iconPaket;

    /** Skaliert Abstände, Breiten und kleine Schrift für die gewählte Gerätegröße. */
    float faktor = 1f;
    /** 0 Fernseher, 1 Tablet, 2 Handy. */
    int geraet;
    /** Bildschirm schmaler als 700 dp. */
    boolean schmal;

    final Wetter wetter = new Wetter();
    boolean appsGeaendert, termineGeaendert;
    SpeechRecognizer erkenner;
    String fokusZiel;
    ImageView hgApp;
    Bitmap hgGrund;
    boolean kalSeiteFokusRaster;
    View kalSeiteRaster;
    KalSync.Konto kontoEntwurf;
    TextView leisteTipp;
    TextView linksPille;
    View linksVon;
    long linksZeit;
    boolean mehrGeladen;
    boolean mehrLaedt;
    List<Ebene> menueMerk;
    Runnable offeneSeite;
    long programmeStand;
    boolean rahmenLaedt;
    long rahmenZuletzt;
    View randAnsicht;
    int randWert;
    boolean rechtVorher;
    LinearLayout reihenBox;
    ScrollView reihenScroll;
    boolean seiteOffen;
    Kachel seiteVon;
    View seiteZurueckKnopf;
    Eingabe sprachTeil;
    Eingabe sprachZiel;
    boolean termineLaedt;
    long timerEnde;
    long timerRest;
    Ringtone timerTon;
    int uhrTab;
    Kachel verschieben;
    Daten.Reihe verschiebenReihe;
    Vorschlaege vorschlag;
    boolean wetterVersucht;
    Kachel wiederFokus;
    FrameLayout wurzel;
    ImageView zugBild;
    Daten.Reihe zugReihe;
    Kachel zugVon;

    /** Termine im eingestellten Minutentakt neu laden. */
    final Runnable kalTakt = new Runnable() { @Override public void run() {
        // Dropping pending runs first keeps a single reload chain even if this is posted again
        // from elsewhere.
        ui.removeCallbacks(this);
        if (!kalLeer()) termineLaden();
        // At least one minute between reloads, even if kalTakt is stored as 0 or below.
        ui.postDelayed(this, Math.max(1, ep.getInt("kalTakt", 1)) * 60000L);
    }};
    final Runnable programmeSpaet = new Runnable() { @Override public void run() { programmeNeu(); } };
    final Runnable takt = new Runnable() {
        long letzteWetter;
        @Override public void run() {
            uhrAktualisieren();
            long jetzt = System.currentTimeMillis();
            // Wetter höchstens alle 30 Minuten nachladen, und nur wo schon einmal Wetter da war.
            if(jetzt - letzteWetter > 30*60000L) {
                letzteWetter = jetzt;
                if(letzteWetter > 0 && wetter.stand > 0) wetterLaden(false);
            }
            ui.postDelayed(this, 5000);
        }
    };
    /** Die Kachel vergrößert sich und leuchtet. */
    final View.OnFocusChangeListener knopfFokus = new View.OnFocusChangeListener() {
        @Override public void onFocusChange(View v, boolean fokus) {
            // Breite Knöpfe (über 200 dp) bleiben gleich groß, kleine wachsen leicht.
            float z = v.getWidth() > dp(200) ? 1f : 1.05f;
            // Beim Vergrößern darf der Rand nicht abgeschnitten werden: Eltern-Gruppen freigeben.
            if(fokus && z > 1f) {
                ViewParent parent = v.getParent();
                // At most three parents up, stopping at a scroll view so the scrolling container
                // still clips its content.
                for(int i = 0; i < 3 && parent instanceof ViewGroup
                        && !(parent instanceof ScrollView) && !(parent instanceof HorizontalScrollView); i++) {
                    ((ViewGroup) parent).setClipChildren(false);
                    parent = parent.getParent();
                }
            }
            v.animate().scaleX(fokus ? z : 1f).scaleY(fokus ? z : 1f)
                 .setDuration(140).start();
            if(fokus && ep.getBoolean("glueh", true)) lichtStreifen(v, 0);
        }
    };

    List<Programme.Prog> weiterCache = new ArrayList<>();
    List<Programme.Kanal> kanaeleCache = new ArrayList<>();
    final Set<String> bildLaedt = new HashSet<>();

    long stoppStart, stoppGesamt;
 boolean stoppLaeuft;
 final List<Long> stoppRunden = new ArrayList<>();
    final Runnable sekundenTakt = new Runnable() { @Override public void run() {
        ui.removeCallbacks(this);
        if(timerEnde > 0 && System.currentTimeMillis() >= timerEnde) timerFertig();
        widgetsNeu();
        // Stops rescheduling itself once neither the timer nor the stopwatch is running; it must
        // be posted again to restart.
        if(timerLaeuft() || stoppLaeuft) ui.postDelayed(this, 250);
    }};

    String uhrFokus = "";

    String hgAppPkg = "";
    final Runnable hgTakt = new Runnable() { @Override public void run() {
        String art = hgArt();
        if(art.equals("wechsel") || art.startsWith("ordner:")) {
            // Neues Bild als Hintergrund: verblassen, wechseln, einblenden.
            int n=ep.getInt("weich",0);
            arbeit.execute(new Runnable(){public void run(){
                Bitmap bild=art.equals("wechsel")?glxBild(new Random().nextInt(glxAnzahl()),getResources().getDisplayMetrics().widthPixels):ordnerBild(art.substring(7));
                if(bild!=null){DisplayMetrics dm=getResources().getDisplayMetrics();
                    final Bitmap fertig=Hintergrund.einpassen(Hintergrund.weich(bild,n),dm.widthPixels,dm.heightPixels,
                        ep.getInt("hgPassen",0),ep.getInt("hgLage",0),ep.getInt("hgZoom",100));
                    ui.post(new Runnable(){public void run(){
                        // The new bitmap is only swapped in while the old one is faded to 0.2,
                        // then faded back in.
                        hgBild.animate().alpha(0.2f).setDuration(500).withEndAction(new Runnable(){public void run(){
                            hgGrund=fertig; hgBild.setImageBitmap(fertig);
                            hgBild.animate().alpha(1f).setDuration(700).start();
                        }}).start();
                    }});
                }
            }});
            // Only the slide-show and folder modes reschedule; any other background mode ends this
            // chain. At least one minute apart.
            ui.postDelayed(this, Math.max(1,ep.getInt("hgMinuten",5))*60000L);
        }
    }};
    App hgWechselApp;
    final Runnable hgWechsel = new Runnable() { @Override public void run() {
        if(hgWechselApp==null) hgApp.animate().alpha(0).setDuration(350).start();
        else {
            Drawable img=hgWechselApp.banner!=null?hgWechselApp.banner:hgWechselApp.sym;
            if(img!=null) {
                final int w=320,h=180, m=2;
                Bitmap b=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888); Canvas c=new Canvas(b);
                c.drawColor(d.hg);
                // Einpassen ohne Abschneiden, mittig in der Fläche.
                int bw=img.getIntrinsicWidth()>0?img.getIntrinsicWidth():w, bh=img.getIntrinsicHeight()>0?img.getIntrinsicHeight():h;
                float f=Math.min((float)w/bw,(float)h/bh);
                int ww=Math.round(bw*f), hh=Math.round(bh*f);
                img.setBounds((w-ww)/2,(h-hh)/2,(w+ww)/2,(h+hh)/2); img.draw(c);
                b=Hintergrund.weich(b,m);
                hgApp.setImageBitmap(b);
                hgApp.animate().alpha(0.85f).setDuration(420).start();
            }
        }
    }};
    final List<Integer> stapelFokus = new ArrayList<>();
    int menueMerkFokus = -1;
    Kachel menueKachel;
    View menueVorher;
    final List<Wetter> mehrWetter = new ArrayList<>();

    /** Prüft im Ruhezustand alle sechs Stunden auf Updates, sonst wird nach einer Minute erneut geschaut. */
    final Runnable updateZeit = new Runnable() { @Override public void run() {
        ui.removeCallbacks(this);
        // Only checks while no overlay, menu or page is open and the window has focus.
        boolean ruhig = overlay == null && menuePanel == null && !seiteOffen && hasWindowFocus();
        if(ruhig && ep.getBoolean("updateAuto", true)
                && System.currentTimeMillis() - ep.getLong("updateGeprueft", 0L) > UPDATE_ABSTAND) {
            // The check time is stored before checking, so the next automatic check waits six
            // hours whatever the outcome, also across restarts.
            ep.edit().putLong("updateGeprueft", System.currentTimeMillis()).apply();
            updatePruefen(true);
        }
        ui.postDelayed(this, ruhig ? UPDATE_ABSTAND : 60000L);
    }};

    String t(String de, String en){ return german?de:en; }

    SchonerAnsicht vorschau;
    void schonerVorschau() {
        menueSchliessen();
        vorschau = new SchonerAnsicht(this);
        vorschau.setClickable(true);
        vorschau.setOnClickListener(v -> vorschauEnde());
        wurzel.addView(vorschau, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        vorschau.starten();
    }
    void vorschauEnde() {
        // Guards against a second click after the preview has already been removed.
        if(vorschau == null) return;
        vorschau.stoppen();
        wurzel.removeView(vorschau);
        vorschau = null;
        menue(schonerMenue());
    }

    /** Pixel aus dp, gestreckt mit der gewählten Größe der Kacheln. */
    int dp(float dp) {
        // Example: faktor 0.9, SKALA 1, density 2 makes dp(200) = 0.9*200*2 = 360 px.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, faktor*dp*Kachel.SKALA,
                getResources().getDisplayMetrics());
    }

    /** Faktor für Schrift am Fernseher, abhängig von der Bildschirmgröße; Geräte mit Berührung bleiben bei 1. */
    float tvSkala() {
        if(touch) return 1f;
        DisplayMetrics dm=getResources().getDisplayMetrics();
        int lang=Math.max(dm.widthPixels,dm.heightPixels), kurz=Math.min(dm.widthPixels,dm.heightPixels);
        // Lange Seite, höchstens 16:9 der kurzen, in dp; 960 dp ergeben Faktor 1.
        float dp=Math.min(lang, kurz*16f/9f)/dm.density;
        return Math.max(0.6f, Math.min(2.5f, dp/960f));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ep = getSharedPreferences("einstellungen", Context.MODE_PRIVATE);
        prefsReparieren(ep);
        geraetErkennen();
        if (geraet == 0) {
            // Full screen only on TV.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        INSTANZ = this;
        daten = new Daten(this);
        umstellen015();
        // This also sets v020, so on a fresh migration umstellen020 below does nothing; only
        // installs that already had v017 but not v020 run it.
        umstellen017();
        umstellen020();
        einstellungenUebernehmen();
        // Settings must be loaded, migrated and applied in this order before any view is built,
        // because building reads the design, scale and device kind set here.
        aufbauen();
        appsLaden();
        wetterLaden(false);
        ui.postDelayed(takt, 1000L);
        // The setup assistant starts once, until eingerichtet is stored; the delay lets the rows
        // finish building first.
        if (!ep.getBoolean("eingerichtet", false)) {
            ui.postDelayed(() -> assistent(0), 600L);
        }
        // The first update check runs 20 seconds after start.
        ui.postDelayed(updateZeit, 20000L);
    }

    void umstellen017() {
        if (!ep.getBoolean("v017", false)) {
            ep.edit().putInt("symbolSet", 13).putBoolean("v017", true).putBoolean("v020", true).apply();
        }
    }

    void umstellen020() {
        if (!ep.getBoolean("v020", false)) {
            ep.edit().putInt("symbolSet", 13).putBoolean("v020", true).apply();
        }
    }

    void umstellen015() {
        if (!ep.getBoolean("v015", false)) {
            Daten.Reihe widgets = daten.finde("widgets");
            if (widgets != null) {
                daten.reihen.remove(widgets);
                // The widgets row is moved to the top.
                daten.reihen.add(0, widgets);
                if (ep.getBoolean("widgetsInReihe", false)) {
                    // With widgets shown in a row, only the first three entries are kept.
                    while (widgets.apps.size() > 3) {
                        widgets.apps.remove(widgets.apps.size() - 1);
                    }
                } else {
                    ep.edit().putString("widgets", "uhr,wetter,kalender").apply();
                }
            }
            Daten.Reihe eingaenge = daten.finde("eingaenge");
            if (eingaenge != null) {
                eingaenge.sichtbar = false;
            }
            if (!daten.leer()) daten.speichern();
            String hg = ep.getString("hintergrund", "");
            SharedPreferences.Editor editor = ep.edit().putBoolean("v015", true);
            // An empty background or a former template background becomes the first built-in
            // image.
            if (hg.length() == 0 || hg.startsWith("vorlage:")) {
                editor.putString("hintergrund", "glx:0");
            }
            editor.apply();
        }
    }

    void einstellungenUebernehmen() {
        String sprache = ep.getString("sprache", "auto");
        // "auto" follows the system language; any other value than "de" means English.
        german = sprache.equals("de") || sprache.equals("auto") && Locale.getDefault().getLanguage().equals("de");
        d = Design.finde(ep.getString("design", "glx"));
        // Detection runs again because the device choice may have changed since onCreate.
        geraetErkennen();
        // The size key depends on geraet, so detection must run first. Defaults are 100 % on TV,
        // 90 % on tablet and 75 % on phone.
        faktor = ep.getInt(groesseKey(), geraet == 0 ? 100 : geraet == 1 ? 90 : 75) / 100.0F;
        Kachel.SKALA = tvSkala();
        Kachel.D = d;
        Kachel.RAHMEN = ep.getInt("rahmen", 0);
        Kachel.GLUEH = ep.getBoolean("glueh", true);
        Kachel.GLUEH_W = ep.getBoolean("gluehWidgets", true);
        Kachel.GLUEH_A = ep.getBoolean("gluehApps", true);
        Kachel.ZOOM = ep.getBoolean("zoom", true);
        Kachel.hgDunkel = !d.hell || !hgArt().equals("vorlage:0");
        Kachel.BOX = !touch;
        Symbol.AM = getAssets();
        // A stored style outside the range of STIL_DE is clamped to its first or last entry.
        Symbol.STIL = Math.max(0, Math.min(Symbol.STIL_DE.length - 1, ep.getInt("symbolSet", 13)));
        Symbol.GRUND = d.flaeche;
        Symbol.AKZENT = d.akzent;
        // The symbol cache is cleared under its own lock so symbols are redrawn with the style and
        // colours just set.
        synchronized (Symbol.CACHE) {
            Symbol.CACHE.clear();
        }
        String paketName = ep.getString("iconPaket", "");
        // Stays null when no pack is chosen or loading fails, so the default symbols are used.
        iconPaket = null;
        if (paketName.length() > 0) {
            IconPaket paket = new IconPaket(paketName);
            if (paket.laden(this)) {
                iconPaket = paket;
            }
        }
    }

    void geraetErkennen() {
        String wahl = ep.getString("geraet", "auto");
        if (wahl.equals("tv")) {
            geraet = 0;
        } else if (wahl.equals("tablet")) {
            geraet = 1;
        } else if (wahl.equals("handy")) {
            geraet = 2;
        } else {
            UiModeManager uiModus = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
            // && binds tighter than ||: TV ui mode alone counts as a TV, or leanback together with
            // no touchscreen.
            boolean fernseher = uiModus != null
                    && uiModus.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
                    || getPackageManager().hasSystemFeature("android.software.leanback")
                    && !getPackageManager().hasSystemFeature("android.hardware.touchscreen");
            geraet = fernseher ? 0 : getResources().getConfiguration().smallestScreenWidthDp >= 600 ? 1 : 2;
        }
        // Every device not detected as a TV is treated as touch-operated.
        touch = geraet != 0;
        schmal = getResources().getConfiguration().screenWidthDp < 700;
        int ausrichtung = geraet == 0 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
        // The orientation is only requested when it differs from the current request.
        if (getRequestedOrientation() != ausrichtung) {
            setRequestedOrientation(ausrichtung);
        }
    }

    String groesseKey() {
        return geraet == 0 ? "groesse" : geraet == 1 ? "groesseTablet" : "groesseHandy";
    }

    String geraetName() {
        return (new String[]{t("Fernseher", "TV"), "Tablet", t("Handy", "Phone")})[geraet];
    }

    /** Text je nach Bedienung: Fernbedienung oder Berührung, jeweils deutsch oder englisch. */
    String tb(String tvDe, String tvEn, String touchDe, String touchEn) {
        // Example: tb("OK drücken", "Press OK", "Tippen", "Tap") gives "Tap" on an English touch
        // device.
        return touch ? t(touchDe, touchEn) : t(tvDe, tvEn);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The tag is read before allesNeu replaces the overlay. An assistant tag such as
        // "assistent:3" is not rebuilt by allesNeu; the step after the 10-character prefix, here
        // 3, is reopened instead.
        String tag = overlay == null ? "" : String.valueOf(overlay.getTag());
        boolean overlayNeu = overlay != null && !tag.startsWith("assistent:");
        // The page callback is captured before the rebuild, since allesNeu may reset offeneSeite.
        Runnable seiteWieder = tag.startsWith("seite:") ? this.offeneSeite : null;
        allesNeu(overlayNeu);
        if (tag.startsWith("assistent:")) {
            assistent(Integer.parseInt(tag.substring(10)));
        } else if (seiteWieder != null) {
            seiteWieder.run();
        }
    }
    View sucheKnopf, kopfZeile;
    View dunkel, seiteSchleier;
    /**
     * Insertion order is kept. The key is what the "autostart" preference stores.
     */
    final Map<String, App> apps = new LinkedHashMap<>();

    @Override
    protected void onResume() {
        super.onResume();
        // Nach einem Neustart: das Lieblings-Programm von selbst öffnen.
        autostartPruefen();
        widgetsNeu();
        // nur neu bauen, wenn sich die Berechtigung wirklich geändert hat
        boolean erlaubt = Programme.erlaubt(this);
        // The rows are rebuilt only when the permission differs from the last resume, and only
        // once the views exist. rechtVorher starts false, so a permission already granted at the
        // first resume also triggers a rebuild.
        if (erlaubt != rechtVorher && reihenScroll != null) reihenBauen();
        rechtVorher = erlaubt;
        // die "Weiterschauen"-Reihe des Fernsehgeräts nachziehen
        programmeNeu();
        // Removing first keeps at most one pending programmeSpaet. The list is then read again 8 s
        // later.
        ui.removeCallbacks(programmeSpaet);
        ui.postDelayed(programmeSpaet, 8000);
        // bei jeder Veränderung der "Weiterschauen"-Reihe nachziehen
        if (Programme.erlaubt(this) && !weiterBeobachtet) {
            try {
                getContentResolver().registerContentObserver(
                        Uri.parse("content://android.media.tv/watch_next_program"),
                        true, weiterBeobachter);
                weiterBeobachtet = true;
            } catch (Throwable ignore) {}
        }
        ui.removeCallbacks(kalTakt);
        ui.postDelayed(kalTakt, 3000);
        // erst fragen, wenn die Einrichtung fertig ist
        if (!erlaubt && Programme.moeglich(this)
                && !ep.getBoolean("tvRechtGefragt", false)
                && ep.getBoolean("eingerichtet", false)) {
            // The flag is stored before asking, so the question comes at most once, whatever the
            // answer.
            ep.edit().putBoolean("tvRechtGefragt", true).apply();
            ui.postDelayed(this::weiterRecht, 1500);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ui.removeCallbacks(kalTakt);
        // die Beobachter abnehmen
        ui.removeCallbacks(programmeSpaet);
        if (weiterBeobachtet) {
            try { getContentResolver().unregisterContentObserver(weiterBeobachter); }
            catch (Throwable ignore) {}
            // Resetting the flag lets the next onResume register the observer again.
            weiterBeobachtet = false;
        }
    }

    /** Ob weder Gerät noch eine Verbindung als Kalender eingerichtet ist. */
    boolean kalLeer() {
        return Termine.leer(ep.getString("icsLinks", ""), ep.getString("kalKonten", ""),
                ep.getBoolean("kalGeraet", false));
    }

    /** Nach einem frischen Start die eingestellte Autostart-App öffnen, mit kurzer Verzögerung. */
    void autostartPruefen() {
        // With no apps loaded yet, the flag is kept for a later resume. Otherwise it is cleared
        // before the lookup, so there is only one attempt per fresh start, even when the stored
        // app is missing.
        if (!ep.getBoolean("frischGestartet", false) || apps.isEmpty()) return;
        ep.edit().putBoolean("frischGestartet", false).apply();
        App app = apps.get(ep.getString("autostart", ""));
        if (app == null) return;
        ui.postDelayed(() -> starten(app, true), 1500);
    }
    // Ob der Beobachter der "Weiterschauen"-Reihe angemeldet ist. Veränderungen werden
    // gesammelt und erst nach kurzer Ruhe nachgezogen.
    boolean weiterBeobachtet;
    /**
     * The observer delivers onChange on the main thread, the same thread as ui.
     */
    final ContentObserver weiterBeobachter = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selbst) {
            // Each change pushes the refresh back by 1.5 s, so a burst of changes causes one
            // programmeNeu after the last of them.
            ui.removeCallbacks(programmeSpaet);
            ui.postDelayed(programmeSpaet, 1500);
        }
    };

    @Override
    protected void onNewIntent(Intent neu) {
        super.onNewIntent(neu);
        // Home-Taste: zurück auf den Anfang
        if (neu != null && (Intent.ACTION_MAIN.equals(neu.getAction())
                || neu.getBooleanExtra("vonWaechter", false))) {
            // While an overlay is open or a tile is being moved, the Home intent leaves the view
            // alone.
            if (overlay == null && verschieben == null) {
                // This relies on aufbauen having already created reihenScroll.
                reihenScroll.smoothScrollTo(0, 0);
                ersteKachelFokus();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // INSTANZ is cleared only if it still points to this activity, so a newer instance that
        // has already replaced it keeps its reference.
        if (INSTANZ == this) INSTANZ = null;
        // This drops every pending runnable, including autostart, delayed refreshes and further
        // light stripe rounds.
        ui.removeCallbacksAndMessages(null);
        arbeit.shutdownNow();
        kalPool.shutdown();
        super.onDestroy();
    }

    // --- Grundgerüst ---------------------------------------------------------

    View kopfLeiste() {
        if (schmal) return kopfLeisteSchmal();
        BalkenZeile zeile = new BalkenZeile(this);
        zeile.balken = ep.getBoolean("balken", true);
        // DECK is static, so each build of the header sets it for every BalkenZeile.
        BalkenZeile.DECK = ep.getInt("balkenDeck", 100);
        zeile.glueh = ep.getBoolean("gluehBalken", true);
        zeile.setOrientation(LinearLayout.HORIZONTAL);
        zeile.setGravity(Gravity.CENTER_VERTICAL);
        if (zeile.balken) {
            zeile.setPadding(dp(touch ? 28 : 12), dp(touch ? 16 : 9), dp(touch ? 28 : 12), dp(9));
        } else {
            zeile.setPadding(dp(touch ? 28 : 6), dp(touch ? 16 : 6), dp(touch ? 28 : 6), dp(6));
        }

        // Datum und Wetter: antippen führt zu genaueren Angaben
        datumText = text("", 22, vText());
        datumText.setTypeface(Typeface.DEFAULT_BOLD);
        datumText.setShadowLayer(dp(4), 0, dp(1), schatten());
        datumText.setPadding(dp(12), dp(6), dp(12), dp(6));
        datumText.setFocusable(true); datumText.setClickable(true);
        datumText.setBackground(knopfHg(true));
        datumText.setOnFocusChangeListener(knopfFokus);
        datumText.setOnClickListener(v -> kalenderSeite(0));
        zeile.addView(datumText, new LinearLayout.LayoutParams(-2, -2));
        wetterText = text("", 20, vText());
        wetterText.setShadowLayer(dp(4), 0, dp(1), schatten());
        wetterText.setSingleLine(true);
        wetterText.setPadding(dp(12), dp(6), dp(12), dp(6));
        wetterText.setFocusable(true); wetterText.setClickable(true);
        wetterText.setBackground(knopfHg(true));
        wetterText.setOnFocusChangeListener(knopfFokus);
        wetterText.setOnClickListener(v -> {
            // Ohne Ort gibt es noch keine Seite: fragen wir erst nach dem Ort
            if (ep.getString("wetterOrt", "").isEmpty()) wetterOrtFragen(); else wetterSeite();
        });
        // The weather text takes the remaining width and is cut with an ellipsis, so the buttons
        // and the clock after it keep their full width at the end of the row.
        wetterText.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(0, -2, 1f);
        wp.setMargins(dp(10), 0, 0, 0);
        zeile.addView(wetterText, wp);

        // Netz-Anzeige, zunächst verborgen
        netzText = text("", 15, vText2());
        netzText.setVisibility(View.GONE);
        zeile.addView(netzText);

        // zeigt den Namen des fokussierten Leisten-Knopfs
        leisteTipp = text("", 16, vText());
        leisteTipp.setShadowLayer(dp(4), 0, dp(1), schatten());
        leisteTipp.setSingleLine(true);
        leisteTipp.setPadding(0, 0, dp(8), 0);
        zeile.addView(leisteTipp);

        if (touch) {
            // Touch-Gerät: nur Suche und Menü
            zeile.addView(rundKnopf("🔍", t("Suche","Search"), () -> suchen()));
            zeile.addView(rundKnopf("⚙", t("Menü","Menu"), () -> seiteOeffnen(null, null)));
        } else {
            sucheKnopf = rundKnopf("🔍", t("Suche","Search"), () -> suchen());
            // sucheKnopf and kopfZeile are only set on non-touch devices and stay null on touch.
            kopfZeile = zeile;
            zeile.addView(sucheKnopf);
            zeile.addView(rundKnopf("▦", t("Alle Apps","All apps"), () -> alleAppsSeite()));
            zeile.addView(rundKnopf("📶", t("Gerät & Netzwerk","Device & network"), () -> geraetSeite()));
            zeile.addView(rundKnopf("⏰", t("Uhr, Timer & Wecker","Clock, timer & alarm"), () -> uhrSeite(0)));
            zeile.addView(rundKnopf("⚙", t("GLX Launcher Einstellungen","GLX Launcher settings"), () -> einstellungenOeffnen()));
        }

        uhrText = text("", 36, vText());
        uhrText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        uhrText.setShadowLayer(dp(4), 0, dp(1), schatten());
        LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(-2, -2);
        up.setMargins(dp(14), 0, dp(8), 0);
        zeile.addView(uhrText, up);
        return zeile;
    }

    void aufbauen() {
        wurzel = new FrameLayout(this);
        wurzel.setBackgroundColor(d.hg);

        // der feste Hintergrund
        hgBild = new ImageView(this);
        hgBild.setScaleType(ImageView.ScaleType.FIT_XY);
        wurzel.addView(hgBild, new FrameLayout.LayoutParams(-1, -1));
        // darüber ein zweites Bild, zunächst unsichtbar
        hgApp = new ImageView(this);
        hgApp.setScaleType(ImageView.ScaleType.FIT_XY);
        hgApp.setAlpha(0f);
        wurzel.addView(hgApp, new FrameLayout.LayoutParams(-1, -1));
        // das "Dunkel" legt sich über diese Ebene
        dunkel = new View(this);
        wurzel.addView(dunkel, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout haupt = new LinearLayout(this);
        haupt.setOrientation(LinearLayout.VERTICAL);
        // Rand nach Einstellung
        haupt.setPadding(randX(), randY(), randX(), 0);
        wurzel.addView(haupt, new FrameLayout.LayoutParams(-1, -1));

        haupt.addView(kopfLeiste(), new LinearLayout.LayoutParams(-1, -2));

        // die Reihen scrollen senkrecht, mit Rand um die fokussierte Kachel
        reihenScroll = new RandScroll(this, getResources().getDisplayMetrics().heightPixels / 12);
        reihenScroll.setVerticalScrollBarEnabled(false);
        reihenScroll.setSmoothScrollingEnabled(true);
        // Clipping is off so that enlarged or glowing tiles can draw past their parents.
        reihenScroll.setClipChildren(false);
        reihenBox = new LinearLayout(this);
        reihenBox.setOrientation(LinearLayout.VERTICAL);
        reihenBox.setClipChildren(false);
        // The extra bottom padding lets the last row scroll clear of the screen edge.
        reihenBox.setPadding(0, dp(4), 0, dp(80) + randY());
        reihenScroll.addView(reihenBox, new ViewGroup.LayoutParams(-1, -2));
        // Height 0 with weight 1 gives the rows all the height left under the header.
        haupt.addView(reihenScroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // Die Seite liegt am Anfangsrand über allem
        seite = new LinearLayout(this);
        seite.setOrientation(LinearLayout.VERTICAL);
        seite.setPadding(dp(16) + randX(), dp(24) + randY(), dp(16), dp(16) + randY());
        ScrollView seitenScroll = new ScrollView(this);
        seitenScroll.setVerticalScrollBarEnabled(false);
        seitenScroll.setFillViewport(true);
        seitenScroll.addView(seite, new ViewGroup.LayoutParams(-1, -2));
        // Antippen außerhalb schließt die Seite
        seiteSchleier = new View(this);
        seiteSchleier.setBackgroundColor(0x66000000);
        seiteSchleier.setClickable(true);
        seiteSchleier.setVisibility(View.GONE);
        seiteSchleier.setOnClickListener(v -> seiteSchliessen(true));
        wurzel.addView(seiteSchleier, new FrameLayout.LayoutParams(-1, -1));

        seitenScroll.setBackground(seitenHg());
        seitenScroll.setVisibility(View.GONE);
        seitenScroll.setElevation(dp(16));
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(
                Math.min(dp(380) + randX(), getResources().getDisplayMetrics().widthPixels - dp(40)),
                -1, Gravity.START);
        wurzel.addView(seitenScroll, sp);

        seiteOffen = false;
        setContentView(wurzel);

        // Fokuswechsel verfolgen
        wurzel.getViewTreeObserver().addOnGlobalFocusChangeListener((alt, neu) -> fokusGeaendert(neu));

        hintergrundSetzen();
        uhrAktualisieren();
    }

    Drawable seitenHg() {
        int flaeche = d.flaeche;
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{(flaeche & 0xffffff) | 0xFA000000, (flaeche & 0xffffff) | 0xF0000000});
        return g;
    }

    /** Hintergrund für Tafeln: sanfter Verlauf mit Rand */
    Drawable panelHg(boolean gleichFarbe) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{mix(d.flaeche, d.akzent, d.hell ? 0.04f : 0.08f), d.flaeche});
        g.setStroke(dp(1), d.hell ? d.linie : 0xFF8A96A6);
        return g;
    }

    // --- Helfer --------------------------------------------------------------

    int schatten() { return Kachel.hgDunkel ? 0xCC000000 : 0; }

    int vText() { return Kachel.hgDunkel ? 0xFFFFFFFF : d.text; }

    int vText2() { return Kachel.hgDunkel ? 0xFFDDE3EA : d.text2; }

    String hgArt() { return ep.getString("hintergrund", "glx:0"); }

    int randX() {
        // The margin is a percentage of the screen, and 0 on touch devices. With the default of 4,
        // 1920 px gives 76 px because integer division truncates.
        return touch ? 0 : getResources().getDisplayMetrics().widthPixels * ep.getInt("rand", 4) / 100;
    }

    int randY() {
        return touch ? 0 : getResources().getDisplayMetrics().heightPixels * ep.getInt("rand", 4) / 100;
    }

    int randYdp() {
        // This is the same percentage in dp instead of pixels.
        return touch ? 0 : getResources().getConfiguration().screenHeightDp * ep.getInt("rand", 4) / 100;
    }

    TextView text(String s, float groesse, int farbe) {
        TextView v = new TextView(this);
        v.setText(s);
        // The size in sp is scaled by both faktor and Kachel.SKALA.
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, faktor * groesse * Kachel.SKALA);
        v.setTextColor(farbe);
        return v;
    }

    int mix(int a, int b, float f) { return Symbol.mischen(a, b, f); }

    StateListDrawable knopfHg(boolean flach) {
        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadius(dp(12));
        if (flach) normal.setColor(0x00000000);
        else {
            // Klar gegen die umgebende Fläche setzen: zweifarbiger Verlauf mit Rand
            int halb = mix(d.flaeche2, d.hell ? 0xFFFFFFFF : d.akzent, d.hell ? 0.50f : 0.08f);
            normal.setColors(new int[]{halb, d.flaeche2});
            normal.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
            normal.setStroke(dp(1), d.id.equals("silbermuschel") ? 0xFFC4A24F : mix(d.akzent, d.flaeche, 0.55f));
        }
        GradientDrawable fokus = new GradientDrawable();
        fokus.setCornerRadius(dp(12));
        // die Hausfarbe als Verlauf
        fokus.setColors(new int[]{mix(d.auswahl, d.akzent, 0.25f), d.auswahl});
        fokus.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        fokus.setStroke(dp(3), d.akzent);
        StateListDrawable s = new StateListDrawable();
        // A StateListDrawable uses the first matching state, so the empty state must stay last as
        // the fallback.
        s.addState(new int[]{android.R.attr.state_focused}, fokus);
        s.addState(new int[]{android.R.attr.state_pressed}, fokus);
        s.addState(new int[]{}, normal);
        return s;
    }

    /**
     * Ein Licht, das über die fokussierte Fläche fährt und sich wiederholt,
     * solange sie den Fokus behält.
     */
    void lichtStreifen(View ziel, int runde) {
        int breit = ziel.getWidth(), hoch = ziel.getHeight();
        // The stripe is skipped until the view has a size. Losing focus also ends the chain of
        // repeats.
        if (breit <= 0 || hoch <= 0 || !ziel.isFocused()) return;
        // Clipping to the outline keeps the stripe inside the view's rounded background.
        ziel.setClipToOutline(true);
        // The stripe is a third of the width, clamped to 28..90 dp. For example, a 240 px wide
        // view gives an 80 px stripe if that lies inside the clamp.
        int streifen = Math.max(dp(28), Math.min(dp(90), breit / 3));
        int farbe = d.hell ? 0x88FFFFFF : ((d.akzent & 0xffffff) | 0x66000000);
        GradientDrawable licht = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0x00FFFFFF, farbe, 0xAAFFFFFF, farbe, 0x00FFFFFF});
        licht.setBounds(-streifen, 0, 0, hoch);
        ziel.getOverlay().add(licht);
        // sanft an- und abschwellend
        ValueAnimator fahrt = ValueAnimator.ofFloat(0f, 1f);
        // The duration grows with the width up to 900 ms. A 300 px view takes 680 ms.
        fahrt.setDuration(Math.min(900, breit + 380));
        fahrt.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            // x runs from -streifen to breit, so the stripe enters and leaves fully outside the
            // view.
            int x = (int) (-streifen + t * (breit + streifen));
            licht.setBounds(x, 0, x + streifen, hoch);
            // The alpha follows sin(πt): 0 at both ends and 255 halfway.
            licht.setAlpha((int) (255 * Math.sin(Math.PI * t)));
            ziel.invalidate();
        });
        fahrt.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) {
                ziel.getOverlay().remove(licht);
                // höchstens 30 Runden
                if (runde < 30) ui.postDelayed(() -> {
                    if (ziel.isFocused() && ziel.isAttachedToWindow())
                        lichtStreifen(ziel, runde + 1);
                }, 3200);
            }
        });
        fahrt.start();
    }

    /** Ein Symbol, ohne eigene Farben in der Akzentfarbe. */
    Symbol sym(String glyph, int farbe) {
        // The given colour is used only when Symbol.eigeneFarben() is true. Otherwise the accent
        // colour is used.
        return new Symbol(glyph, Symbol.eigeneFarben() ? farbe : d.akzent, null);
    }

    TextView knopf(String beschriftung, final Runnable aktion) {
        TextView k = text("", 16, d.text);
        // Beginnt die Beschriftung mit einem Zeichen und einem Leerzeichen, wird es zum Symbol
        String symbol = null;
        // A label becomes an icon only when its first space sits at index 1..3 and its first code
        // point is not a letter or digit. "⚙ Menü" gives the icon "⚙" and the text "Menü".
        if (beschriftung.indexOf(' ') > 0 && beschriftung.indexOf(' ') <= 3
                && !Character.isLetterOrDigit(beschriftung.codePointAt(0))) {
            symbol = beschriftung.substring(0, beschriftung.indexOf(' '));
        }
        if (symbol != null) {
            Symbol s = sym(symbol, d.akzent);
            s.setBounds(0, 0, dp(24), dp(24));
            k.setCompoundDrawables(s, null, null, null);
            k.setCompoundDrawablePadding(dp(8));
            beschriftung = beschriftung.substring(beschriftung.indexOf(' ') + 1);
        }
        k.setText(beschriftung);
        k.setGravity(Gravity.CENTER_VERTICAL);
        k.setPadding(dp(16), dp(9), dp(16), dp(9));
        k.setFocusable(true); k.setClickable(true);
        k.setSingleLine(true);
        k.setBackground(knopfHg(false));
        k.setOnFocusChangeListener(knopfFokus);
        // A null action gives a button that does nothing.
        k.setOnClickListener(v -> { if (aktion != null) aktion.run(); });
        return k;
    }

    /** Runder Symbol-Knopf der Kopfleiste; sein Name erscheint als Tipp, solange er den Fokus hat. */
    View rundKnopf(String glyph, String name, Runnable aktion) {
        ImageView k = new ImageView(this);
        k.setImageDrawable(sym(glyph, Kachel.hgDunkel ? 0xFFFFFFFF : d.akzent));
        // The size is a percentage per device type, stored under "leiste" plus geraet. With the
        // default of 60 on a non-touch device it is 64 × 0.6 = 38.4 dp.
        int groesse = dp((touch ? 50 : 64) * ep.getInt("leiste" + geraet, 60) / 100f);
        k.setPadding(dp(4), dp(4), dp(4), dp(4));
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(0x00000000);
        GradientDrawable fokus = new GradientDrawable();
        fokus.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        fokus.setGradientRadius(groesse * 0.62f);
        // The glow fades from the accent colour at alpha 0x99 to fully transparent at 0.62 of the
        // button size.
        fokus.setColors(new int[]{(d.akzent & 0xffffff) | 0x99000000, d.akzent & 0xffffff});
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_focused}, fokus);
        s.addState(new int[]{android.R.attr.state_pressed}, fokus);
        s.addState(new int[]{}, normal);
        k.setBackground(s);
        k.setFocusable(true); k.setClickable(true);
        k.setContentDescription(name);
        k.setOnFocusChangeListener((v, fokussiert) -> {
            v.animate().scaleX(fokussiert ? 1.12f : 1f).scaleY(fokussiert ? 1.12f : 1f).setDuration(140).start();
            if (leisteTipp != null) {
                if (fokussiert) {
                    leisteTipp.setText(name);
                    leisteTipp.setAlpha(0f);
                    leisteTipp.animate().alpha(1f).setDuration(160).start();
                } else if (name.equals(leisteTipp.getText().toString())) {
                    leisteTipp.setText("");
                }
            }
        });
        // Unlike knopf, aktion must not be null here.
        k.setOnClickListener(v -> aktion.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(groesse, groesse);
        lp.setMargins(dp(8), dp(4), dp(8), dp(4));
        k.setLayoutParams(lp);
        return k;
    }
    /** Zustand der Seitenleiste/des Menues. */
    LinearLayout seite;
    /** Welche Reihe bearbeitet die Seitenleiste (null = allgemeines Menue). */
    Daten.Reihe seiteReihe;
    /** Uhr/Datum/Wetter/Netz in der Kopfleiste. */
    TextView uhrText, datumText, wetterText, netzText;
    /**
     * A single worker runs weather loads one after another, so two loads never write the shared
     * wetter fields at the same time. Results reach the views only through ui.
     */
    final ExecutorService arbeit = Executors.newSingleThreadExecutor();
    /** Alle sichtbaren Widget-Kacheln (werden bei Uhr- und Wetteraenderung neu gezeichnet). */
    final List<Kachel> widgetKacheln = new ArrayList<>();
    boolean german, touch;
    /** Aktives Menue-Overlay (null = keines offen). */
    View overlay;


    /** Schmale Kopfleiste: Uhr, Datum, Wetter, Netz und Menü-Knopf. */
    View kopfLeisteSchmal() {
        LinearLayout kopf = new LinearLayout(this);
        kopf.setOrientation(LinearLayout.VERTICAL);
        kopf.setPadding(dp(16), dp(10), dp(12), dp(4));

        LinearLayout zeileOben = new LinearLayout(this);
        zeileOben.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout uhrSpalte = new LinearLayout(this);
        uhrSpalte.setOrientation(LinearLayout.VERTICAL);
        uhrText = text("", 30, vText());
        uhrText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        uhrText.setShadowLayer(dp(4), 0, dp(1), schatten());
        datumText = text("", 13, vText2());
        datumText.setShadowLayer(dp(3), 0, dp(1), schatten());
        uhrSpalte.addView(uhrText);
        uhrSpalte.addView(datumText);
        // Weight 1 lets the clock column take the free width and pushes the menu button to the
        // right.
        zeileOben.addView(uhrSpalte, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The button is built in any case but only added for touch input; remote users open the
        // menu another way.
        TextView menuKnopf = knopf("\u2699 " + t("Menü", "Menu"), new Runnable() { public void run() { seiteOeffnen(null, null); } });
        menuKnopf.setPadding(dp(12), dp(7), dp(12), dp(7));
        if (touch) zeileOben.addView(menuKnopf);
        kopf.addView(zeileOben);

        // Zeile unten: Wetter links, Netz rechts (eine Zeile).
        LinearLayout zeileUnten = new LinearLayout(this);
        zeileUnten.setGravity(Gravity.CENTER_VERTICAL);
        zeileUnten.setPadding(0, dp(4), 0, 0);
        wetterText = text("", 15, vText());
        wetterText.setShadowLayer(dp(3), 0, dp(1), schatten());
        wetterText.setSingleLine(true);
        // The weather text takes the remaining width and is cut with an ellipsis, so the network
        // label keeps its full width.
        wetterText.setEllipsize(TextUtils.TruncateAt.END);
        zeileUnten.addView(wetterText, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        netzText = text("", 13, vText2());
        netzText.setShadowLayer(dp(3), 0, dp(1), schatten());
        zeileUnten.addView(netzText);
        kopf.addView(zeileUnten);
        return kopf;
    }

    /**
     * Refreshes clock, date, network and visibility from the preferences and redraws the widget
     * tiles.
     */
    void uhrAktualisieren() {
        // The header views do not exist until kopfLeisteSchmal has run; datumText and netzText are
        // built together with uhrText.
        if (uhrText == null) return;
        boolean kopfUhr = ep.getBoolean("kopfUhr", true);
        boolean kopfDatum = ep.getBoolean("kopfDatum", true);
        Date jetzt = new Date();
        // Defaults to 24-hour time when the key is missing.
        String muster = ep.getBoolean("h24", true) ? "HH:mm" : "h:mm a";
        // The locale follows the german flag, not the system locale.
        uhrText.setText(new SimpleDateFormat(muster, german ? Locale.GERMAN : Locale.ENGLISH).format(jetzt));
        uhrText.setVisibility(kopfUhr ? View.VISIBLE : View.GONE);
        datumText.setText(new SimpleDateFormat(german ? "EEEE, d. MMMM" : "EEEE, MMMM d", german ? Locale.GERMAN : Locale.ENGLISH).format(jetzt));
        // On non-touch devices with no place set, the weather line shows a setup hint.
        if (wetterText != null && !touch && ep.getString("wetterOrt", "").length() == 0)
            wetterText.setText("\uD83C\uDF24 " + t("Wetter einrichten", "Set up weather"));
        datumText.setVisibility(kopfDatum ? View.VISIBLE : View.GONE);
        netzText.setText(ep.getBoolean("kopfNetz", true) ? netzKurz() : "");
        netzText.setVisibility(ep.getBoolean("kopfNetz", true) ? View.VISIBLE : View.GONE);
        wetterText.setVisibility(ep.getBoolean("kopfWetter", true) ? View.VISIBLE : View.GONE);
        // Widget tiles may show the time, so they are redrawn on every clock update.
        for (Kachel kachel : widgetKacheln) kachel.invalidate();
    }

    /**
     * Short network label for the header: "LAN" for Ethernet, "WLAN" for Wi-Fi, otherwise the
     * system type name. Any failure gives an empty label instead of a crash.
     */
    String netzKurz() {
        try {
            android.net.ConnectivityManager mgr = (android.net.ConnectivityManager)
                    getSystemService(CONNECTIVITY_SERVICE);
            android.net.NetworkInfo info = mgr.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                String typ = info.getType() == android.net.ConnectivityManager.TYPE_ETHERNET ? "LAN"
                        : info.getType() == android.net.ConnectivityManager.TYPE_WIFI ? "WLAN"
                        : info.getTypeName();
                return (info.getType() == android.net.ConnectivityManager.TYPE_WIFI ? "\uD83D\uDCF6 " : "\uD83D\uDD17 ") + typ;
            }
            return t("\u26A0 Kein Netz", "\u26A0 Offline");
        } catch (Exception e) { return ""; }
    }

    /** Erste IPv4-Adresse des Geräts (für die Infoseite). */
    static String ipAdresse() {
        try {
            java.util.Enumeration<java.net.NetworkInterface> nics =
                    java.net.NetworkInterface.getNetworkInterfaces();
            while (nics.hasMoreElements()) {
                java.util.Enumeration<java.net.InetAddress> adressen = nics.nextElement().getInetAddresses();
                while (adressen.hasMoreElements()) {
                    java.net.InetAddress a = adressen.nextElement();
                    // Returns the first non-loopback IPv4 address in interface order and skips
                    // IPv6. Gives "-" when none exists or on any exception.
                    if (!a.isLoopbackAddress() && a instanceof java.net.Inet4Address)
                        return a.getHostAddress();
                }
            }
        } catch (Exception e) {}
        return "-";
    }

    /** Wetter im Hintergrund laden (Ort einmal suchen, dann Koordinaten merken). */
    void wetterLaden(final boolean neuerOrt) {
        final String ort = ep.getString("wetterOrt", "");
        if (ort.length() == 0) { wetterAnzeigen(); return; }
        arbeit.execute(new Runnable() { @Override public void run() {
            boolean ok = true;
            // Runs a fresh lookup when a new place is requested, when no coordinates are known yet
            // (lat is NaN), or when the place last found differs from the one now set.
            if (neuerOrt || Double.isNaN(wetter.lat)
                    || !ort.equals(ep.getString("wetterOrtGefunden", "-"))) {
                String latGespeichert = ep.getString("wetterLat", "");
                // Reuses the stored coordinates only if no new place was requested and they belong
                // to the current place, so a normal start needs no search.
                if (!neuerOrt && latGespeichert.length() > 0
                        && ort.equals(ep.getString("wetterOrtGefunden", "-"))) {
                    wetter.lat = Double.parseDouble(latGespeichert);
                    wetter.lon = Double.parseDouble(ep.getString("wetterLon", "0"));
                    wetter.ort = ep.getString("wetterName", ort);
                } else {
                    ok = wetter.ortSuchen(ort, german);
                    // Stores the coordinates only after a successful search. A failed search keeps
                    // the old keys, so the next call searches again.
                    if (ok) ep.edit().putString("wetterOrtGefunden", ort)
                            .putString("wetterLat", "" + wetter.lat)
                            .putString("wetterLon", "" + wetter.lon)
                            .putString("wetterName", wetter.ort).apply();
                }
            }
            // After a failed search no update runs, so the temperature stays as it was and
            // wetterAnzeigen may show only the place name.
            if (ok) wetter.aktualisieren();
            final boolean gefunden = ok;
            ui.post(new Runnable() { @Override public void run() {
                // Only a search the user asked for reports "not found"; background refreshes stay
                // silent.
                if (neuerOrt && !gefunden)
                    hinweis(t("Ort nicht gefunden: ", "Place not found: ") + ort);
                wetterAnzeigen();
            }});
        }});
    }

    /**
     * Three states: no place set gives a setup prompt; a place with temp NaN (no data yet) gives
     * only the name; otherwise symbol, rounded temperature, name and description.
     */
    void wetterAnzeigen() {
        if (ep.getString("wetterOrt", "").length() == 0)
            wetterText.setText(t("\uD83C\uDF24 Wetter: Ort in den Einstellungen wählen",
                    "\uD83C\uDF24 Weather: choose place in settings"));
        else if (Double.isNaN(wetter.temp))
            wetterText.setText("\uD83C\uDF24 " + wetter.ort);
        else
            wetterText.setText(Wetter.zeichen(wetter.code) + " " + Math.round(wetter.temp)
                    + "°  " + wetter.ort + "  ·  " + Wetter.text(wetter.code, german));
        for (Kachel kachel : widgetKacheln) kachel.invalidate();
        // A weather page that is open is recognised by its tag and rebuilt with the new data.
        if (overlay != null && "seite:wetter".equals(overlay.getTag())) wetterSeite();
    }

    // ---------- Seitenleiste / Menue ----------

    /**
     * Öffnet die Seitenleiste. reihe = null: allgemeines Menue. reihe = Daten.Reihe:
     * Menue für diese eine Reihe (Apps, Größe, Anzahl, Ausblenden, Verschieben).
     * von = welche Kachel die Seitenleiste geöffnet hat, für den Fokus zurück.
     */
    void seiteOeffnen(Daten.Reihe reihe, Kachel von) {
        seiteReihe = reihe;
        seiteVon = von;
        // Every seitenPunkt call appends to seite, so the previous menu must be cleared first. The
        // order of the calls below is the menu order.
        seite.removeAllViews();
        // Kopfzeile mit Titel.
        LinearLayout kopf = new LinearLayout(this);
        kopf.setGravity(Gravity.CENTER_VERTICAL);
        kopf.setPadding(0, 0, 0, dp(12));
        TextView titel = text(reihe != null ? reiheName(reihe) : "GLX Launcher", 15, d.text2);
        titel.setPadding(dp(8), 0, 0, 0);
        titel.setSingleLine(true);
        kopf.addView(titel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The close button is offered only for touch input.
        if (touch) kopf.addView(knopf("\u2716", new Runnable() { public void run() { seiteSchliessen(true); } }));
        seite.addView(kopf);

        View erster = null;
        if (reihe != null) {
            // Menue für diese eine Reihe.
            if (reihe.typ.equals("widgets")) {
                erster = seitenPunkt("\u2795", 0xFF7CB342, t("Widgets wählen", "Choose widgets"), new Runnable() { public void run() { seiteSchliessen(false); widgetsWahl(); } });
                // The widget size key includes geraet, so each geraet value keeps its own size.
                // Choices run from 50 to 120 % in steps of 10.
                seitenPunkt("\uD83D\uDCD0", 0xFF3D8BFD, t("Größe der Widgets", "Widget size") + "  " + ep.getInt("widgetGroesse" + geraet, 100) + " %",
                    new Runnable() { public void run() { seiteSchliessen(false); prozentWahl(t("Größe der Widgets", "Widget size"), "widgetGroesse" + geraet, 100, new int[]{50,60,70,80,90,100,110,120}); } });
            } else if (!reihe.typ.equals("weiter") && !reihe.typ.equals("kanaele")) {
                if (!reihe.typ.equals("zuletzt")) {
                    erster = seitenPunkt("\u2611", 0xFF7CB342, t("Apps dieser Reihe wählen", "Choose apps of this row"), new Runnable() { public void run() { seiteSchliessen(false); reiheAppsWahl(reihe); } });
                }
                View groesse = seitenPunkt("\uD83D\uDCD0", 0xFF3D8BFD, t("Größe dieser Reihe", "Size of this row") + "  " + ep.getInt("rg_" + reihe.id, 100) + " %",
                    new Runnable() { public void run() { seiteSchliessen(false); reiheGroesseWahl(reihe); } });
                // For "zuletzt" there is no app chooser, so the size point gets the first focus.
                if (erster == null) erster = groesse;
                // Rows with their own list get no count option. A stored ra_ value of 0 means
                // "all".
                if (!reihe.eigeneListe()) {
                    seitenPunkt("\uD83D\uDD22", 0xFFFFB300, t("Anzahl der Apps", "Number of apps") + "  " + (ep.getInt("ra_" + reihe.id, 0) == 0 ? t("alle", "all") : String.valueOf(ep.getInt("ra_" + reihe.id, 0))),
                        new Runnable() { public void run() { seiteSchliessen(false); reiheAnzahlWahl(reihe); } });
                }
            } else {
                if (reihe.typ.equals("weiter")) {
                    erster = seitenPunkt("\u2611", 0xFF7CB342, t("Apps wählen (je App eine Reihe)", "Choose apps (one row each)"), new Runnable() { public void run() { seiteSchliessen(false); menue(reiheMenue(reihe)); } });
                }
                View groesse = seitenPunkt("\uD83D\uDCD0", 0xFF3D8BFD, t("Größe dieser Reihe", "Size of this row") + "  " + ep.getInt("rg_" + reihe.id, 100) + " %",
                    new Runnable() { public void run() { seiteSchliessen(false); reiheGroesseWahl(reihe); } });
                if (erster == null) erster = groesse;
            }
            // Reihe ausblenden: bleibt erhalten und kommt unter "Reihen verwalten" zurück.
            View aus = seitenPunkt("\uD83D\uDE48", 0xFF8D6E63, t("Reihe ausblenden (nicht löschen)", "Hide row (keep it)"), new Runnable() { public void run() {
                // The row is only marked invisible and saved, so it can be shown again later.
                reihe.sichtbar = false;
                daten.speichern();
                seiteSchliessen(false);
                allesNeu(true);
                hinweis(t("Ausgeblendet. Wieder einblenden: Einstellungen > Reihen verwalten.",
                        "Hidden. Show again: Settings > Manage rows."));
            }});
            if (erster == null) erster = aus;
            View mehr = seitenPunkt("\u2699", d.akzent, t("Name, Anzeigen, Löschen", "Name, show, delete"), new Runnable() { public void run() { seiteSchliessen(false); menue(reiheMenue(reihe)); } });
            if (erster == null) erster = mehr;
            // Reihe verschieben: nach oben/unten in der Reihenfolge.
            seitenPunkt("\u2B06", 0xFF26A69A, t("Reihe nach oben", "Move row up"), new Runnable() { public void run() {
                java.util.List<Daten.Reihe> l = daten.reihen;
                int p = l.indexOf(reihe);
                // The top row stays put. indexOf gives -1 for a row that is not in the list, and
                // that also skips the swap.
                if (p > 0) { java.util.Collections.swap(l, p, p - 1); daten.speichern(); }
                seiteSchliessen(false);
                reihenBauen();
            }});
            seitenPunkt("\u2B07", 0xFF26A69A, t("Reihe nach unten", "Move row down"), new Runnable() { public void run() {
                java.util.List<Daten.Reihe> l = daten.reihen;
                int p = l.indexOf(reihe);
                // p >= 0 skips rows not in the list; the last row cannot move down.
                if (p >= 0 && p < l.size() - 1) { java.util.Collections.swap(l, p, p + 1); daten.speichern(); }
                seiteSchliessen(false);
                reihenBauen();
            }});
        }
        // Allgemeine Punkte: Reihe hinzufügen, dann die Seiten des Launchers.
        View hinzu = seitenPunkt("\u2795", 0xFF26A69A, t("Reihe hinzufügen / einblenden", "Add / show row"), new Runnable() { public void run() { seiteSchliessen(false); reiheHinzufuegen(); } });
        if (erster == null) erster = hinzu;
        // Im Reihenmenue nur bei Touch-Bedienung, im allgemeinen Menue immer.
        if (reihe == null || touch) {
        seitenPunkt("\uD83D\uDD0D", 0xFF3D8BFD, t("Suche", "Search"), new Runnable() { public void run() { seiteSchliessen(true); suchen(); } });
        seitenPunkt("\u25A6", 0xFF7CB342, t("Alle Apps", "All apps"), new Runnable() { public void run() { seiteSchliessen(false); alleAppsSeite(); } });
        seitenPunkt("\uD83C\uDF24", 0xFFFFB300, t("Wetter", "Weather"), new Runnable() { public void run() { seiteSchliessen(false); wetterSeite(); } });
        seitenPunkt("\uD83D\uDCC5", 0xFFE53935, t("Kalender", "Calendar"), new Runnable() { public void run() { seiteSchliessen(false); kalenderSeite(0); } });
        seitenPunkt("\u23F0", 0xFF8E24AA, t("Uhr, Timer & Stoppuhr", "Clock, timer & stopwatch"), new Runnable() { public void run() { seiteSchliessen(false); uhrSeite(0); } });
        seitenPunkt("\uD83D\uDCF6", 0xFF1E88E5, t("Gerät & Netzwerk", "Device & network"), new Runnable() { public void run() { seiteSchliessen(false); geraetSeite(); } });
        }
        seitenPunkt("\u2699", 0xFF78909C, t("GLX Launcher Einstellungen", "GLX Launcher settings"), new Runnable() { public void run() { seiteSchliessen(false); einstellungenOeffnen(); } });

        // Animiert einblenden.
        View rand = (View) seite.getParent();
        rand.setVisibility(View.VISIBLE);
        // Slides in from 60 dp to the left while fading in over 180 ms. Closing reverses this in
        // 140 ms and sets GONE only at the end.
        rand.setTranslationX(-dp(60));
        rand.setAlpha(0f);
        rand.animate().translationX(0f).alpha(1f).setDuration(180).start();
        if (seiteSchleier != null) seiteSchleier.setVisibility(View.VISIBLE);
        seiteOffen = true;
        // erster is set at the latest by "Add row", so this is the first point built. Focus is
        // posted so it lands after the new views are laid out.
        final View startFokus = erster != null ? erster : hinzu;
        startFokus.post(new Runnable() { public void run() { startFokus.requestFocus(); } });
    }

    /** Einen Seitenleisten-Punkt mit Icon bauen und anhängen. */
    View seitenPunkt(String icon, int farbe, String label, final Runnable aktion) {
        LinearLayout zeile = new LinearLayout(this);
        zeile.setOrientation(LinearLayout.HORIZONTAL);
        zeile.setGravity(Gravity.CENTER_VERTICAL);
        zeile.setPadding(dp(10), dp(8), dp(14), dp(8));
        zeile.setFocusable(true);
        zeile.setClickable(true);
        zeile.setBackground(knopfHg(true));
        zeile.setOnFocusChangeListener(knopfFokus);
        zeile.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { aktion.run(); } });

        ImageView bild = new ImageView(this);
        bild.setImageDrawable(sym(icon, farbe));
        zeile.addView(bild, new LinearLayout.LayoutParams(dp(56), dp(56)));

        TextView beschriftung = text(label, 19, d.text);
        beschriftung.setSingleLine(true);
        beschriftung.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams btxt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btxt.setMargins(dp(16), 0, 0, 0);
        zeile.addView(beschriftung, btxt);

        LinearLayout.LayoutParams zp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        zp.setMargins(0, dp(3), 0, dp(3));
        seite.addView(zeile, zp);
        return zeile;
    }

    /** Seitenleiste schließen. zurueckfokus: Fokus zurück auf die auslösende Kachel (sonst keiner). */
    void seiteSchliessen(boolean zurueckfokus) {
        // Repeated calls do nothing, so a close triggered by a focus change does not restart the
        // animation.
        if (!seiteOffen) return;
        seiteOffen = false;
        if (seiteSchleier != null) seiteSchleier.setVisibility(View.GONE);
        final View rand = (View) seite.getParent();
        rand.animate().translationX(-dp(60)).alpha(0f).setDuration(140)
            .withEndAction(new Runnable() { public void run() { rand.setVisibility(View.GONE); } })
            .start();
        if (zurueckfokus) {
            // After a rebuild the opening tile is detached from the window, so focus falls back to
            // the first tile.
            if (seiteVon != null && seiteVon.isAttachedToWindow()) seiteVon.requestFocus();
            else ersteKachelFokus();
        }
    }

    /** Android-Einstellungen öffnen (erste Aktion, die das Gerät kennt). */
    void systemEinstellung(String[] aktionen) {
        for (String a : aktionen) {
            // An action no activity handles throws, and the loop then tries the next one.
            try { startActivity(new Intent(a).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return; } catch (Exception e) { /* nächste */ }
        }
        // Final fallback is the general settings screen; only if that fails too is a hint shown.
        try { startActivity(new Intent(Settings.ACTION_SETTINGS)); }
        catch (Exception e) { hinweis(t("Diese Einstellung gibt es auf diesem Gerät nicht.", "This setting is not available on this device.")); }
    }

    /** Systemsuche öffnen: die erste Suchaktion, die das Gerät kennt. */
    void suchen() {
        // Tried in this order; the first one that starts wins.
        String[] kandidaten = { "android.search.action.GLOBAL_SEARCH", Intent.ACTION_ASSIST,
                "android.intent.action.WEB_SEARCH" };
        for (String a : kandidaten) {
            try { startActivity(new Intent(a).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return; } catch (Exception e) { /* nächste */ }
        }
        hinweis(t("Keine Suche auf diesem Gerät gefunden.", "No search found on this device."));
    }

    /** Fokuswechsel auf eine Kachel: Seitenleiste schließen, Hintergrund der App folgen
     *  lassen und die Reihe der Kachel ins Bild scrollen. */
    void fokusGeaendert(View fokus) {
        if (fokus != null && fokus instanceof Kachel) {
            Kachel kachel = (Kachel) fokus;
            // Focus reaching a tile closes the side bar without sending focus back, since the tile
            // already has it.
            if (seiteOffen) seiteSchliessen(false);
            if (kachel.daten instanceof App) hgFolgt((App) kachel.daten);
            else hgFolgt(null);
            // Die Reihe der fokussierten Kachel senkrecht ins Bild scrollen.
            if (!touch && kachel.getParent() != null && kachel.getParent().getParent() instanceof HorizontalScrollView) {
                HorizontalScrollView spur = (HorizontalScrollView) kachel.getParent().getParent();
                View leiste = (View) spur.getParent();
                int ziel = Math.max(0, leiste.getTop() - dp(10));
                reihenScroll.smoothScrollTo(0, ziel);
            }
        }
    }

    /** Welche Reihe besitzt diese Kachel? (ID steckt im Tag.) */
    Daten.Reihe reiheVon(View kachel) {
        Object tag = kachel.getTag();
        if (tag == null) return null;
        String schluessel = String.valueOf(tag);
        int pipe = schluessel.indexOf('|');
        return pipe > 0 ? daten.finde(schluessel.substring(0, pipe)) : null;
    }
    /**
     * An empty string means no tile is remembered; the exact tag comparisons check for this before
     * matching.
     */
    String fokusMerk = "";

    void appsLaden() {
        arbeit.execute(new Runnable() {
            @Override public void run() {
                final Map<String, App> neu = new LinkedHashMap<>();
                PackageManager pm = getPackageManager();
                // Leanback is queried first, and only the first activity per package is kept, so a
                // package with both entries starts through its leanback activity.
                for (String kategorie : new String[]{Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER}) {
                    List<ResolveInfo> treffer;
                    try {
                        treffer = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(kategorie), 0);
                    } catch (Exception e) { continue; }
                    for (ResolveInfo ri : treffer) {
                        String pkg = ri.activityInfo.packageName;
                        if (neu.containsKey(pkg)) continue;
                        App a = new App();
                        a.pkg = pkg;
                        a.komp = pkg + "/" + ri.activityInfo.name;
                        a.name = String.valueOf(ri.loadLabel(pm));
                        a.start = new Intent(Intent.ACTION_MAIN).addCategory(kategorie)
                                .setComponent(new ComponentName(pkg, ri.activityInfo.name))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        if (iconPaket != null) a.sym = iconPaket.symbol(a.komp, pkg);
                        // The icon pack symbol takes precedence; the package icon is only a
                        // fallback.
                        if (a.sym == null) try { a.sym = ri.loadIcon(pm); } catch (Exception ignored) {}
                        try { a.banner = ri.activityInfo.loadBanner(pm); } catch (Exception ignored) {}
                        if (a.banner == null) try { a.banner = ri.activityInfo.applicationInfo.loadBanner(pm); } catch (Exception ignored) {}
                        // If the lookup fails, installiert stays 0, so the app sorts last under
                        // date order.
                        try { a.installiert = pm.getPackageInfo(pkg, 0).firstInstallTime; } catch (Exception ignored) {}
                        neu.put(pkg, a);
                    }
                }
                ui.post(new Runnable() {
                    @Override public void run() {
                        // The map is replaced in one step on the main thread, so the rows never
                        // see a half-filled list; favourites are suggested before the rows are
                        // built.
                        apps.clear();
                        apps.putAll(neu);
                        if (daten.leer()) favoritenVorschlagen();
                        reihenBauen();
                        autostartPruefen();
                        programmeNeu();
                    }
                });
            }
        });
    }

    void favoritenVorschlagen() {
        Daten.Reihe fav = daten.finde("fav");
        String[] wunsch = {"de.velvitia", "com.google.android.youtube.tv", "com.netflix.ninja",
            "com.amazon.amazonvideo.livingroom", "com.disney.disneyplus", "de.ard.ardmediathek",
            "com.zdf.android.mediathek", "com.plexapp.android", "tv.emby.embyatv", "org.jellyfin.androidtv",
            "org.videolan.vlc", "com.spotify.tv.android"};
        // The wish list is the outer loop, so its order decides the favourite order; a prefix can
        // add several packages, up to 8 in total.
        for (String w : wunsch) for (App a : apps.values()) {
            if (a.pkg.startsWith(w) && !fav.apps.contains(a.pkg) && fav.apps.size() < 8) fav.apps.add(a.pkg);
        }
        // Tops up to 5 favourites with apps that have a banner, in scan order; nothing is added if
        // the wish list already gave 5 or more.
        for (App a : apps.values()) if (fav.apps.size() < 5 && !fav.apps.contains(a.pkg) && a.banner != null) fav.apps.add(a.pkg);
        daten.speichern();
    }

    String name(App a) {
        String eigen = daten.namen.get(a.pkg);
        return eigen != null ? eigen : a.name;
    }

    List<App> appsFuer(Daten.Reihe r) {
        List<App> liste = new ArrayList<>();
        if (r.typ.equals("alle")) {
            for (App a : apps.values()) if (!daten.versteckt.contains(a.pkg)) liste.add(a);
            // sortierung 0 sorts by name, 1 puts the newest install first, 2 uses the row's own
            // order, with unlisted apps after it, sorted by name.
            final boolean nachDatum = ep.getInt("sortierung", 0) == 1;
            final List<String> folge = ep.getInt("sortierung", 0) == 2 ? r.apps : null;
            Collections.sort(liste, new Comparator<App>() {
                @Override public int compare(App x, App y) {
                    if (folge != null) {
                        int fx = folge.indexOf(x.pkg), fy = folge.indexOf(y.pkg);
                        // Listed apps come before unlisted ones; if both are unlisted, the name
                        // comparison decides.
                        if (fx >= 0 || fy >= 0) return fx < 0 ? 1 : fy < 0 ? -1 : fx - fy;
                    }
                    return nachDatum ? Long.compare(y.installiert, x.installiert)
                        : name(x).compareToIgnoreCase(name(y));
                }
            });
            return liste;
        }
        // Other rows keep their stored order and drop hidden or uninstalled packages.
        for (String pkg : (r.typ.equals("zuletzt") ? daten.zuletzt : r.apps)) {
            App a = apps.get(pkg);
            if (a != null && !daten.versteckt.contains(pkg)) liste.add(a);
        }
        return liste;
    }

    void starten(final App x, boolean pinErledigt) {
        if (x == null) return;
        if (x.pkg.equals(getPackageName())) { einstellungenOeffnen(); return; }
        // The PIN is asked only for locked packages when a non-empty PIN is stored; the retry
        // passes true so it is not asked twice.
        if (!pinErledigt && daten.gesperrt.contains(x.pkg) && ep.getString("pin", "").length() > 0) {
            pinFragen(new Runnable() { @Override public void run() { starten(x, true); } });
            return;
        }
        try {
            startActivity(x.start);
            daten.benutzt(x.pkg);
            ui.postDelayed(new Runnable() {
                @Override public void run() { reihenBauen(); }
            }, 800);
        } catch (Exception e) {
            // Fallback: Start-Intent des Pakets (Leanback bevorzugt)
            Intent fb = getPackageManager().getLeanbackLaunchIntentForPackage(x.pkg);
            // If neither launch intent exists, fb is null, the call in the try throws, and the
            // hint is shown.
            if (fb == null) fb = getPackageManager().getLaunchIntentForPackage(x.pkg);
            try { startActivity(fb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); daten.benutzt(x.pkg); }
            catch (Exception e2) { hinweis(t("App lässt sich nicht starten.", "App cannot be started.")); }
        }
    }

    // Kachelgröße aus der Bildschirmbreite (TV) bzw. Bildschirmhöhe (Touch).
    // doppelt: doppelte Breite für Widget-Kacheln (nur Touch)
    int[] kachelGroesse(boolean doppelt) {
        if (touch) {
            int h = getResources().getDisplayMetrics().heightPixels;
            // Kachelhöhe aus der Höhe ableiten, damit etwa drei Zeilen in den
            // sichtbaren Bereich passen; der Größenschieber skaliert (100 % = Standard).
            int basisH = Math.min(dp(104), Math.max(dp(80),
                (h - dp(110)) / 3 - dp(64)));
            // appGroesse is a percentage stored per geraet; 100 keeps the base size.
            int hoehe = (int) (basisH * ep.getInt("appGroesse" + geraet, 100) / 100f);
            int breite = (int) (hoehe * 1.08f);
            return doppelt ? new int[]{breite * 2 + dp(16), hoehe} : new int[]{breite, hoehe};
        }
        int breitePx = getResources().getDisplayMetrics().widthPixels - randX() * 2
            - dp(2 * 10);
        int gap = dp(22);
        // Divides by 4.6 so about four and a half tiles fill the width. Example at density 1:
        // (1800-88)/4.6 = 372 wide, 372/1.72/0.8 = 270 high.
        int breite = (int) ((breitePx - 4 * gap) / 4.6f * ep.getInt("appGroesse" + geraet, 100) / 100f);
        return new int[]{breite, (int) (breite / 1.72f / 0.8f)};
    }

    String reiheName(Daten.Reihe r) {
        return r.name.length() > 0 ? r.name
            : r.typ.equals("fav") ? t("Favoriten", "Favourites")
            : r.typ.equals("zuletzt") ? t("Zuletzt benutzt", "Recently used")
            : r.typ.equals("widgets") ? t("Widgets", "Widgets")
            : r.typ.equals("eingaenge") ? t("Eingänge", "Inputs")
            : r.typ.equals("alle") ? t("Alle Apps", "All apps")
            : r.typ.equals("weiter") ? t("Weiterschauen", "Continue watching")
            : r.typ.equals("kanaele") ? t("Kanäle der Apps", "App channels")
            : t("Meine Reihe", "My row");
    }

    // --- Reihen ---

    void reihenBauen() {
        // Fokus merken: Tag der fokussierten Kachel und ihre Position innerhalb der Reihe
        View f = getCurrentFocus();
        // While a menu tile is focused but not current focus, it is remembered instead.
        if (!(f instanceof Kachel) && menueKachel != null && menueKachel.isAttachedToWindow()) f = menueKachel;
        int fokusIndex = -1;
        // A requested target is used once and takes precedence over the current focus.
        if (fokusZiel != null) {
            fokusMerk = fokusZiel;
            fokusZiel = null;
        } else if (f instanceof Kachel && ((Kachel) f).getTag() != null) {
            fokusMerk = String.valueOf(((Kachel) f).getTag());
            // Tags look like "prefix|rest"; the tile's index among tiles with the same prefix lets
            // focus go to a neighbour if the tile disappears.
            int s = fokusMerk.indexOf('|');
            if (s > 0) {
                List<Kachel> gleiche = new ArrayList<>();
                kachelnMit(reihenBox, fokusMerk.substring(0, s + 1), gleiche);
                fokusIndex = gleiche.indexOf(f);
            }
        }
        reihenBox.removeAllViews();
        widgetKacheln.clear();
        // Cleared so that blockBauen can set it again by an exact tag match.
        wiederFokus = null;
        for (Daten.Reihe r : daten.reihen) {
            if (!r.sichtbar) continue;
            if (r.typ.equals("kanaele")) {
                for (Programme.Kanal k : kanaeleCache) {
                    List<Kachel> ks = new ArrayList<>();
                    Set<String> weg = ep.getStringSet("weiterWeg", new HashSet<String>());
                    for (Programme.Prog p : k.progs)
                        if (!weg.contains(progSchluessel(p))) ks.add(progKachel(p, r, "k" + k.id));
                    App ap = apps.get(k.pkg);
                    blockBauen(r, (ap != null ? name(ap) + " · " : "") + k.name, ks, ART_BILDER);
                }
                continue;
            }
            if (r.typ.equals("weiter") && ep.getBoolean("weiterJeApp", true)
                && Programme.moeglich(this) && Programme.erlaubt(this)) {
                // Je App eine eigene Reihe statt einer gemischten
                Map<String, List<Kachel>> je = new LinkedHashMap<>();
                Set<String> aus = ep.getStringSet("weiterAus", new HashSet<String>());
                Set<String> weg = ep.getStringSet("weiterWeg", new HashSet<String>());
                for (Programme.Prog p : weiterCache) {
                    if (aus.contains(p.pkg) || weg.contains(progSchluessel(p))) continue;
                    List<Kachel> liste = je.get(p.pkg);
                    if (liste == null) { liste = new ArrayList<>(); je.put(p.pkg, liste); }
                    liste.add(progKachel(p, r, "w" + p.pkg));
                }
                for (Map.Entry<String, List<Kachel>> e : je.entrySet()) {
                    App ap = apps.get(e.getKey());
                    blockBauen(r, reiheName(r) + (ap != null ? " · " + name(ap) : ""), e.getValue(), ART_BILDER);
                }
                continue;
            }
            List<Kachel> ks; int stil;
            if (r.typ.equals("widgets")) { ks = widgetKacheln(r); stil = ART_WIDGETS; }
            else if (r.typ.equals("eingaenge")) { ks = eingangsKacheln(r); stil = ART_APPS; }
            else if (r.typ.equals("weiter")) { ks = weiterKacheln(r); stil = ART_BILDER; }
            else {
                ks = new ArrayList<>();
                if (r.typ.equals("alle")) {
                    for (Daten.Ordner o : daten.ordner.values())
                        if (daten.ordnerFrei(o)) ks.add(ordnerKachel(o, r));
                }
                // rx_ excludes packages only in rows without their own list; ra_ caps the counted
                // entries, and 0 means no cap. Folder tiles in "alle" are added before this loop
                // and are not counted.
                Set<String> ausgelassen = ep.getStringSet("rx_" + r.id, new HashSet<String>());
                int limit = ep.getInt("ra_" + r.id, 0);
                int gezaehlt = 0;
                for (Object eintrag : eintraegeFuer(r)) {
                    if (limit > 0 && gezaehlt >= limit) break;
                    if (eintrag instanceof App && !r.eigeneListe() && ausgelassen.contains(((App) eintrag).pkg)) continue;
                    gezaehlt++;
                    if (eintrag instanceof App) ks.add(appKachel((App) eintrag, r));
                    else if (eintrag instanceof Daten.Ordner) ks.add(ordnerKachel((Daten.Ordner) eintrag, r));
                }
                if (r.eigeneListe()) ks.add(plusKachel(r));
                stil = ART_APPS;
            }
            blockBauen(r, reiheName(r), ks, stil);
        }
        // Fokus über die gemerkte Position in der Reihe wiederherstellen
        if (wiederFokus == null && fokusIndex >= 0 && fokusMerk.indexOf('|') > 0) {
            List<Kachel> gleiche = new ArrayList<>();
            kachelnMit(reihenBox, fokusMerk.substring(0, fokusMerk.indexOf('|') + 1), gleiche);
            // Exact tag matches win. Otherwise the tile before the old position is chosen, clamped
            // to the row: index 3 becomes 2, and index 0 stays 0.
            if (!gleiche.isEmpty()) wiederFokus = gleiche.get(Math.max(0, Math.min(gleiche.size() - 1, fokusIndex - 1)));
        }
        if (wiederFokus != null) {
            final Kachel ziel = wiederFokus;
            // Posted so focus is requested after layout; skipped while an overlay or menu panel is
            // open.
            ziel.post(new Runnable() { @Override public void run() {
                if (overlay == null && menuePanel == null) ziel.requestFocus();
            }});
        } else if (overlay == null && menuePanel == null) ersteKachelFokus();
    }

    static void kachelnMit(ViewGroup wurzel, String anfang, List<Kachel> ziel) {
        for (int i = 0; i < wurzel.getChildCount(); i++) {
            View c = wurzel.getChildAt(i);
            if (c instanceof Kachel) { if (c.getTag() != null && String.valueOf(c.getTag()).startsWith(anfang)) ziel.add((Kachel) c); }
            else if (c instanceof ViewGroup) kachelnMit((ViewGroup) c, anfang, ziel);
        }
    }

    // Einträge einer Reihe (App oder Ordner)
    List<Object> eintraegeFuer(Daten.Reihe r) {
        List<Object> liste = new ArrayList<>();
        if (r.eigeneListe()) {
            for (String ref : r.apps) {
                // "ordner:" references resolve to folders; unknown folder ids and hidden or
                // uninstalled apps are dropped.
                if (ref.startsWith("ordner:")) {
                    Daten.Ordner o = daten.ordner.get(ref.substring("ordner:".length()));
                    if (o != null) liste.add(o);
                } else {
                    App a = apps.get(ref);
                    if (a != null && !daten.versteckt.contains(ref)) liste.add(a);
                }
            }
        } else {
            for (App a : appsFuer(r)) {
                // Eingeordnete Apps gehören nur in ihre Ordner, nicht zusätzlich in "alle"
                if (r.typ.equals("alle")) { Daten.Ordner o = daten.ordnerVon(a.pkg); if (o != null && daten.ordnerFrei(o)) continue; }
                liste.add(a);
            }
        }
        return liste;
    }

    void blockBauen(final Daten.Reihe r, String titel, List<Kachel> kacheln, int stil) {
        // Empty rows produce nothing, not even a header.
        if (kacheln.isEmpty()) return;

        int breitePx = getResources().getDisplayMetrics().widthPixels;
        LinearLayout block = new LinearLayout(this);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setClipChildren(false);
        block.setClipToPadding(false);

        LinearLayout kopf = new LinearLayout(this);
        kopf.setGravity(Gravity.CENTER_VERTICAL);
        // Indents the header to 4% of the screen width, less the existing margin, and never below
        // 0. Example: 1920 wide with randX 48 gives 76-48=28.
        int kx = touch ? 0 : Math.max(0, breitePx * 4 / 100 - randX());
        kopf.setPadding(kx + dp(touch ? 16 : 14), dp(10), dp(16), dp(2));
        TextView name = text(titel, 19, vText());
        name.setShadowLayer(dp(3), 0, dp(1), schatten());
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        kopf.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (touch) {
            TextView einst = knopf("⚙", new Runnable() {
                @Override public void run() { menue(reiheMenue(r)); }
            });
            einst.setPadding(dp(10), dp(4), dp(10), dp(4));
            kopf.addView(einst);
        }
        if (stil != ART_WIDGETS || touch) block.addView(kopf); // TV-Widgets bekommen ihren Namen nicht als Zusatzzeile

        int[] k = kachelGroesse(stil == ART_WIDGETS);
        if (stil == ART_BILDER) k = new int[]{(int) (k[1] * 1.6f), k[1]}; // Sendungen im Querformat
        if (!touch && stil != ART_WIDGETS) { // Reihen-Größe gilt auch für Sendungen
            // rg_ is a per-row percentage and applies on TV only, not to widgets.
            float f = ep.getInt("rg_" + r.id, 100) / 100f;
            k = new int[]{(int) (k[0] * f), (int) (k[1] * f)};
        }
        if (touch) {
            // Touch: Kacheln in Zeilen umbrechen statt TV-Scrollreihe
            int raender = dp(12), innenBreite = breitePx - 2 * raender;
            int gapT = dp(12);
            // At least 3 columns. Example at density 1: inner width 1056, tile 112 gives
            // 1068/124=8 columns, b=(1056-84)/8=121, h=112.
            int spalten = Math.max(3, (innenBreite + gapT) / (kachelGroesse(false)[0] + gapT));
            int b = (innenBreite - (spalten - 1) * gapT) / spalten;
            int h = (int) (b / 1.08f);
            LinearLayout box = new LinearLayout(this);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setPadding(raender, dp(8), raender, dp(8));
            box.setClipChildren(false);
            LinearLayout zeile = null;
            // Starting full forces a new line for the first tile.
            int belegt = spalten;
            for (Kachel kk : kacheln) {
                int breit = stil != ART_APPS ? Math.min(2, spalten) : 1; // Sendungen/Widgets doppelt breit
                if (belegt + breit > spalten) {
                    zeile = new LinearLayout(this);
                    zeile.setOrientation(LinearLayout.HORIZONTAL);
                    zeile.setClipChildren(false);
                    LinearLayout.LayoutParams zp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    zp.setMargins(0, 0, 0, gapT);
                    box.addView(zeile, zp);
                    belegt = 0;
                }
                LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(
                    b * breit + (breit - 1) * gapT, h);
                kp.setMargins(belegt == 0 ? 0 : gapT, 0, 0, 0);
                zeile.addView(kk, kp);
                belegt += breit;
                // An exact tag match becomes the focus target; the last match wins.
                if (fokusMerk.length() > 0 && fokusMerk.equals(kk.getTag())) wiederFokus = kk;
            }
            block.addView(box);
        } else {
            boolean kompakt = false;
            if (stil == ART_WIDGETS) {
                // Widgets passen komplett ins Bild: maximal 4, Breite skaliert mit
                while (kacheln.size() > 4) kacheln.remove(kacheln.size() - 1);
                int kgap = dp(12);
                // Counts at least 2 widgets, so a single widget takes about half the width.
                int n = Math.max(2, kacheln.size());
                int w = (int) ((breitePx - randX() * 2 - (kgap + kx) * 2 - (n - 1) * dp(22)) / (n + 0.16f));
                float f = ep.getInt("widgetGroesse" + geraet, 100) / 100f;
                // Width is never scaled above the fitted width; height follows the setting freely.
                k = new int[]{(int) (w * Math.min(1f, f)), (int) (k[1] * 0.95f * f)};
                kompakt = true;
            }
            int pad = dp(12);
            // Luft ueber einem nach oben ragenden Fokusrahmen
            int innen = pad + (int) (k[1] * 0.08f);
            int kgap = dp(12);
            // Undoes the widget scale to get the unscaled width; the 0.01 floor avoids dividing by
            // zero. Example: width 400 at 50% gives 800*0.08=64.
            int anr = (int) ((kompakt ? k[0] / Math.min(1f, Math.max(0.01f, ep.getInt("widgetGroesse" + geraet, 100) / 100f))
                : Math.max(k[0], kachelGroesse(false)[0])) * 0.08f);
            int luft = kgap + anr + kx;
            int gap = dp(22);
            RandHScroll scroll = new RandHScroll(this, luft); // Ziel-Kachel nicht genau am Rand
            scroll.setHorizontalScrollBarEnabled(false);
            scroll.setClipChildren(false);
            scroll.setClipToPadding(false);
            LinearLayout zeile = new LinearLayout(this);
            zeile.setOrientation(LinearLayout.HORIZONTAL);
            zeile.setClipChildren(false);
            // The extra 40 dp at the right end is left out for widget rows.
            zeile.setPadding(luft, innen, luft + (kompakt ? 0 : dp(40)), innen);
            for (Kachel kk : kacheln) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(k[0], k[1]);
                lp.setMargins(0, 0, gap, 0);
                zeile.addView(kk, lp);
                if (fokusMerk.length() > 0 && fokusMerk.equals(kk.getTag())) wiederFokus = kk;
            }
            scroll.addView(zeile);
            block.addView(scroll);
        }
        reihenBox.addView(block);
        nichtKappen(block);
    }

	/**
	 * Sized in bytes through getByteCount: 24 * 1024 * 1024 = 25,165,824. Least recently used
	 * bitmaps are evicted beyond that.
	 */
	final LruCache<String, Bitmap> bildCache =
			new LruCache<String, Bitmap>(24 * 1024 * 1024) {
		@Override protected int sizeOf(String k, Bitmap v) { return v.getByteCount(); }
	};

	void programmeNeu() {
		if (!Programme.erlaubt(this)) return;
		// Both queries run on the single worker thread. Results are applied on the main thread, so
		// weiterCache and kanaeleCache are only ever replaced there.
		arbeit.execute(new Runnable() {
			@Override public void run() {
				final List<Programme.Prog> w = Programme.weiterschauen(Haupt.this);
				final List<Programme.Kanal> k = Programme.kanaele(Haupt.this);
				ui.post(new Runnable() {
					@Override public void run() {
						// Rows are rebuilt only when the content key changes, so a background
						// refresh that returns the same data leaves focus and scroll position
						// alone.
						if (!schluessel(w, k).equals(schluessel(weiterCache, kanaeleCache))) {
							weiterCache = w;
							kanaeleCache = k;
							programmeStand = System.currentTimeMillis();
							// The caches are still updated while a tile is being moved, but the
							// rebuild waits so the drag is not torn down under the user.
							if (verschieben == null) reihenBauen();
						}
					}
				});
			}
		});
	}

	/**
	 * Only these fields feed the key: continue-watching titles and image URIs, channel ids and
	 * channel programme titles. A change confined to other fields, such as intentUri, does not
	 * trigger a rebuild.
	 */
	static String schluessel(List<Programme.Prog> w, List<Programme.Kanal> k) {
		StringBuilder b = new StringBuilder();
		for (Programme.Prog p : w) b.append(p.titel).append('|').append(p.bildUri).append(';');
		for (Programme.Kanal c : k) {
			b.append('#').append(c.id);
			for (Programme.Prog p : c.progs) b.append(p.titel).append(';');
		}
		return b.toString();
	}

	List<Kachel> weiterKacheln(Daten.Reihe r) {
		List<Kachel> out = new ArrayList<>();
		if (!Programme.moeglich(this)) return out;
		// Without the permission the row holds exactly one tile that asks for it, instead of
		// staying empty.
		if (!Programme.erlaubt(this)) {
			Kachel k = new Kachel(this);
			k.titel = t("Weiterschauen einschalten", "Turn on continue watching");
			k.symbol = sym("\ud83d\udcfa", d.akzent);
			k.setTag(r.id + "|recht");
			k.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) { weiterRecht(); }
			});
			out.add(k);
			return out;
		}
		Set<String> aus = ep.getStringSet("weiterAus", new HashSet<String>());
		Set<String> weg = ep.getStringSet("weiterWeg", new HashSet<String>());
		for (Programme.Prog p : weiterCache) {
			// weiterAus mutes a whole package; weiterWeg hides single entries by progSchluessel.
			if (aus.contains(p.pkg)) continue;
			if (weg.contains(progSchluessel(p))) continue;
			out.add(progKachel(p, r, "w"));
		}
		return out;
	}

	@Override
	public void onRequestPermissionsResult(int code, String[] rechte, int[] ergebnisse) {
		super.onRequestPermissionsResult(code, rechte, ergebnisse);
		// 7302: Mikrofon, 7/8/9: Bilder, 10: Videos, 11: TV-Programmdaten, 12: Kalender
		if (code == 7302) {
			// One permission was requested, so index 0 is its result; 0 means granted. An empty
			// array, as after a cancelled request, counts as a denial.
			if (ergebnisse.length > 0 && ergebnisse[0] == PackageManager.PERMISSION_GRANTED && sprachZiel != null) {
				sprachEingabe(sprachZiel, sprachTeil);
			} else {
				hinweis(t("Ohne Mikrofon direkt geht es \u00fcber die Spracheingabe-App.",
						"Without microphone access the voice input app is used."));
				sprachApp(null);
			}
		}
		// This checks the current permission state through bilderErlaubt() instead of the result
		// array.
		if (code == 9) {
			if (bilderErlaubt()) hgOrdnerWahl();
			else hinweis(t("Ohne Zugriff auf Bilder geht das leider nicht.", "Without access to pictures this does not work."));
		}
		if (code == 10) {
			if (ergebnisse.length > 0 && ergebnisse[0] == PackageManager.PERMISSION_GRANTED) videoWahl();
			else hinweis(t("Ohne Zugriff auf Videos geht das leider nicht.", "Without access to videos this does not work."));
		}
		if (code == 7 && ergebnisse.length > 0 && ergebnisse[0] == PackageManager.PERMISSION_GRANTED) {
			eigenesBild();
		} else if (code == 7) {
			hinweis(t("Ohne Zugriff auf Bilder geht das leider nicht.", "Without access to pictures this does not work."));
		}
		if (code == REQ_RAHMEN) {
			if (bilderErlaubt()) rahmenNaechstes(true);
			else hinweis(t("Ohne Zugriff auf Bilder geht das leider nicht.", "Without access to pictures this does not work."));
		}
		if (code == 12) {
			if (ergebnisse.length > 0 && ergebnisse[0] == PackageManager.PERMISSION_GRANTED) {
				Termine.stand = 0L;
				termineLaden();
			} else {
				// After a denial the device-calendar option is switched off, so it does not keep
				// asking.
				ep.edit().putBoolean("kalGeraet", false).apply();
				hinweis(t("Ohne Zugriff auf den Kalender geht das leider nicht.", "Without calendar access this does not work."));
			}
			// An open menu is rebuilt so it shows the changed calendar state.
			if (menuePanel != null) menueNeu();
		}
		// Android stops showing the dialog after a permanent denial, and
		// shouldShowRequestPermissionRationale is false both then and before the first request.
		// The stored tvRechtAbgelehnt flag separates the two cases, so only a repeated denial
		// leads to the settings screen.
		if (code == 11) {
			// The rows are rebuilt at once to replace the "turn on" tile, then the data is loaded
			// in the background.
			if (Programme.erlaubt(this)) {
				reihenBauen();
				programmeNeu();
			} else if (Build.VERSION.SDK_INT >= 23
					&& !shouldShowRequestPermissionRationale("android.permission.READ_TV_LISTINGS")
					&& ep.getBoolean("tvRechtAbgelehnt", false)) {
				appRechteOeffnen();
			} else {
				ep.edit().putBoolean("tvRechtAbgelehnt", true).apply();
				hinweis(t("Ohne die Erlaubnis \u201eTV-Programmdaten\u201c kann der Launcher Weiterschauen und Kan\u00e4le nicht anzeigen.",
						"Without the \"TV listings\" permission the launcher cannot show continue watching and channels."));
			}
		}
	}

	/**
	 * Nothing happens where TV listings are unsupported or already allowed.
	 */
	void weiterRecht() {
		if (!Programme.moeglich(this) || Programme.erlaubt(this)) return;
		try {
			// Nach einer endgültigen Ablehnung bleibt nur der Weg über die App-Einstellungen
			if (ep.getBoolean("tvRechtAbgelehnt", false) && Build.VERSION.SDK_INT >= 23
					&& !shouldShowRequestPermissionRationale("android.permission.READ_TV_LISTINGS")) {
				appRechteOeffnen();
			} else {
				requestPermissions(new String[]{"android.permission.READ_TV_LISTINGS"}, 11);
			}
		} catch (Exception e) {
			appRechteOeffnen();
		}
	}

	void appRechteOeffnen() {
		try {
			startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
					Uri.parse("package:" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			hinweis(t("Unter \u201eBerechtigungen\u201c die TV-Programmdaten erlauben und mit Zur\u00fcck hierher kommen.",
					"Under \"Permissions\" allow TV listings and come back with Back."));
		} catch (Exception e) {
			hinweis(t("Auf diesem Ger\u00e4t nicht m\u00f6glich.", "Not possible on this device."));
		}
	}

	/**
	 * Entries with the same package, title and subtitle share one key, so hiding one hides all of
	 * them.
	 */
	static String progSchluessel(Programme.Prog p) {
		return p.pkg + "|" + p.titel + "|" + p.untertitel;
	}

	/**
	 * namen and aktion are filled in step, so the index chosen in auswahl selects the matching
	 * action.
	 */
	void progMenue(final Programme.Prog p, final Kachel k, boolean weiterschauen) {
		menueKachel = k;
		final App a = apps.get(p.pkg);
		List<String> namen = new ArrayList<>();
		final List<Runnable> aktion = new ArrayList<>();
		// Play reuses the tile's click handler and keeps its fallback to the app.
		namen.add("\u25b6 " + t("Abspielen", "Play")); aktion.add(new Runnable() { public void run() { k.performClick(); } });
		namen.add("\ud83d\ude48 " + t("Diesen Eintrag ausblenden", "Hide this entry"));
		aktion.add(new Runnable() { public void run() {
			// Copied because the set returned by getStringSet must not be modified in place.
			Set<String> weg = new HashSet<>(ep.getStringSet("weiterWeg", new HashSet<String>()));
			weg.add(progSchluessel(p));
			ep.edit().putStringSet("weiterWeg", weg).apply();
			reihenBauen();
			hinweis(t("Ausgeblendet. Zur\u00fcckholen: Reihen verwalten > Weiterschauen.", "Hidden. Restore: Manage rows > Continue watching."));
		} });
		// The per-app mute is offered only in continue-watching rows and only for installed apps.
		if (weiterschauen && a != null) {
			namen.add("\ud83d\udeab " + t("Nichts mehr von ", "Nothing more from ") + name(a));
			aktion.add(new Runnable() { public void run() {
				Set<String> aus = new HashSet<>(ep.getStringSet("weiterAus", new HashSet<String>()));
				aus.add(p.pkg);
				ep.edit().putStringSet("weiterAus", aus).apply();
				reihenBauen();
				hinweis(t("Zur\u00fcckholen: Reihen verwalten > Weiterschauen.", "Restore: Manage rows > Continue watching."));
			} });
		}
		if (a != null) {
			namen.add("\ud83d\udcfa " + name(a) + t(" \u00f6ffnen", " open"));
			aktion.add(new Runnable() { public void run() { starten(a, false); } });
		}
		auswahl(k.titel, namen, -1, new Auswahl() {
			public void gewaehlt(int i) { aktion.get(i).run(); }
		});
	}

	Kachel progKachel(final Programme.Prog p, Daten.Reihe r, String art) {
		final Kachel k = new Kachel(this);
		k.bildKachel = true;
		k.titel = p.titel + (p.untertitel.length() > 0 ? " \u00b7 " + p.untertitel : "");
		App app = apps.get(p.pkg);
		k.symbol = app != null ? app.sym : sym("\ud83c\udfac", d.akzent);
		k.setTag(r.id + "|" + art + "|" + p.intentUri.hashCode());
		Bitmap b = bildCache.get(p.bildUri);
		if (b != null) {
			k.bild = b;
		} else if (p.bildUri.length() > 0 && !bildLaedt.contains(p.bildUri)) {
			bildLaedt.add(p.bildUri);
			final int bw = dp(260);
			arbeit.execute(new Runnable() {
				@Override public void run() {
					final Bitmap b = Programme.bild(Haupt.this, p.bildUri, bw);
					ui.post(new Runnable() {
						@Override public void run() {
							// Cleared even when loading fails, so a later row build can try again.
							bildLaedt.remove(p.bildUri);
							if (b == null) return;
							bildCache.put(p.bildUri, b);
							// The requesting tile may have been replaced by a rebuild, so the
							// bitmap is applied to every current tile with that URI.
							bilderEintragen(reihenBox, p.bildUri, b);
						}
					});
				}
			});
		}
		k.daten = p;
		// Kinds starting with "w" mark continue-watching tiles.
		final boolean weiter = art.startsWith("w");
		k.setOnLongClickListener(new View.OnLongClickListener() {
			@Override public boolean onLongClick(View v) { progMenue(p, k, weiter); return true; }
		});
		k.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				try {
					// Failure to parse or start the intent falls through to starting the app, then
					// to a message.
					Intent i = Intent.parseUri(p.intentUri, Intent.URI_INTENT_SCHEME);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					return;
				} catch (Exception e) {
				}
				App a = apps.get(p.pkg);
				if (a != null) starten(a, false);
				else hinweis(t("L\u00e4sst sich nicht \u00f6ffnen.", "Cannot be opened."));
			}
		});
		return k;
	}

	void bilderEintragen(ViewGroup ort, String uri, Bitmap b) {
		for (int i = 0; i < ort.getChildCount(); i++) {
			View c = ort.getChildAt(i);
			if (c instanceof Kachel) {
				Kachel k = (Kachel) c;
				if (k.daten instanceof Programme.Prog && uri.equals(((Programme.Prog) k.daten).bildUri)) {
					k.bild = b;
					k.invalidate();
				}
			} else if (c instanceof ViewGroup) {
				bilderEintragen((ViewGroup) c, uri, b);
			}
		}
	}

	/**
	 * Posted so it runs after layout. It is skipped while an overlay or menu is open so focus is
	 * not taken from them.
	 */
	void ersteKachelFokus() {
		reihenBox.post(new Runnable() { public void run() {
			if (overlay != null || menuePanel != null) return;
			Kachel k = ersteKachel(reihenBox);
			if (k != null) k.requestFocus();
		} });
	}

	Kachel ersteKachel(ViewGroup ort) {
		for (int i = 0; i < ort.getChildCount(); i++) {
			View c = ort.getChildAt(i);
			if (c instanceof Kachel) return (Kachel) c;
			if (c instanceof ViewGroup) {
				Kachel k = ersteKachel((ViewGroup) c);
				if (k != null) return k;
			}
		}
		return null;
	}

	Kachel appKachel(final App a, final Daten.Reihe r) {
		final Kachel k = new Kachel(this);
		k.appBahnen = true;
		k.titel = name(a);
		k.symbol = a.sym;
		// Banners appear only on BOX devices, with no icon pack and the banner preference on
		// (default true).
		if (Kachel.BOX && a.banner != null && iconPaket == null && ep.getBoolean("banner", true)) k.banner = a.banner;
		k.daten = a;
		k.schloss = daten.gesperrt.contains(a.pkg);
		k.setTag(r.id + "|" + a.pkg);
		k.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { if (verschieben == null) starten(a, false); }
		});
		k.setOnLongClickListener(new View.OnLongClickListener() {
			@Override public boolean onLongClick(View v) { appMenue(a, r, k); return true; }
		});
		if (touch) ziehenEinrichten(k, r);
		return k;
	}

	Kachel ordnerKachel(final Daten.Ordner o, final Daten.Reihe r) {
		final Kachel k = new Kachel(this);
		k.titel = o.name.length() > 0 ? o.name : t("Ordner", "Folder");
		k.mini = new ArrayList<>();
		// At most four preview icons; uninstalled and hidden apps are skipped.
		for (String p : o.apps) {
			App a = apps.get(p);
			if (a != null && !daten.versteckt.contains(p)) k.mini.add(a.sym);
			if (k.mini.size() == 4) break;
		}
		k.daten = o;
		k.setTag(r.id + "|ordner:" + o.id);
		k.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (verschieben == null) ordnerOeffnen(o);
			}
		});
		k.setOnLongClickListener(new View.OnLongClickListener() {
			@Override public boolean onLongClick(View v) { ordnerMenue(o, r, k); return true; }
		});
		if (touch) ziehenEinrichten(k, r);
		return k;
	}

	void ordnerOeffnen(final Daten.Ordner o) {
		// Only one overlay exists at a time. offeneSeite records how to reopen this folder.
		if (overlay != null) { wurzel.removeView(overlay); overlay = null; }
		offeneSeite = new Runnable() { public void run() { ordnerOeffnen(o); } };
		FrameLayout panel = new FrameLayout(this);
		panel.setBackgroundColor(0x99000000);
		// The backdrop closes the folder when tapped. The clickable box consumes its own taps so
		// they do not reach the backdrop.
		panel.setClickable(true);
		panel.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { overlaySchliessen(); }
		});
		LinearLayout box = dialogBox(o.name.length() > 0 ? o.name : t("Ordner", "Folder"));
		box.setClickable(true);
		// For example, on a 1080 px screen at density 2 with 200 px tiles: breite = min(1016,
		// 1520) = 1016, innen = 928, gap = 24. That gives (928 + 24) / 224 = 4 columns, breit =
		// (928 - 72) / 4 = 214 and hoch = 198.
		int breite = Math.min(getResources().getDisplayMetrics().widthPixels - dp(32), dp(760));
		panel.addView(box, new FrameLayout.LayoutParams(breite, -2, Gravity.CENTER));
		int innen = breite - dp(44);
		int gap = dp(12);
		// The column count is clamped to 3..5 whatever the tile size.
		int spalten = Math.max(3, Math.min(5, (innen + gap) / (kachelGroesse(false)[0] + gap)));
		int breit = (innen - gap * (spalten - 1)) / spalten;
		int hoch = (int) (breit / 1.08F);
		ScrollView scroll = new ScrollView(this);
		scroll.setVerticalScrollBarEnabled(false);
		scroll.setClipChildren(false);
		LinearLayout gitter = new LinearLayout(this);
		gitter.setOrientation(LinearLayout.VERTICAL);
		gitter.setClipChildren(false);
		gitter.setPadding(0, dp(6), 0, dp(6));
		scroll.addView(gitter);
		Kachel erste = null;
		LinearLayout zeile = null;
		int zaehler = 0;
		for (final String p : o.apps) {
			final App a = apps.get(p);
			if (a == null || daten.versteckt.contains(p)) continue;
			// zaehler counts only shown apps, so hidden or missing apps leave no gaps in the grid.
			if (zaehler % spalten == 0) {
				zeile = new LinearLayout(this);
				zeile.setClipChildren(false);
				LinearLayout.LayoutParams zp = new LinearLayout.LayoutParams(-1, -2);
				zp.setMargins(0, 0, 0, gap);
				gitter.addView(zeile, zp);
			}
			Kachel k = new Kachel(this);
			k.titel = name(a);
			k.symbol = a.sym;
			k.daten = a;
			k.schloss = daten.gesperrt.contains(p);
			k.setTag("ordner|" + p);
			k.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) { overlaySchliessen(); starten(a, false); }
			});
			k.setOnLongClickListener(new View.OnLongClickListener() {
				@Override public boolean onLongClick(View v) { appImOrdnerMenue(a, o); return true; }
			});
			LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(breit, hoch);
			// Every tile but the first in a row gets a left gap.
			kp.setMargins(zaehler % spalten == 0 ? 0 : gap, 0, 0, 0);
			zeile.addView(k, kp);
			erste = erste == null ? k : erste;
			zaehler++;
		}
		box.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
		KnopfZeile leiste = new KnopfZeile(this, dp(12));
		leiste.setPadding(0, dp(8), 0, 0);
		leiste.addView(knopf("\u270f " + t("Umbenennen", "Rename"), new Runnable() {
			public void run() { ordnerUmbenennen(o); }
		}));
		TextView zu = knopf("\u2716 " + t("Schlie\u00dfen", "Close"), new Runnable() {
			public void run() { overlaySchliessen(); }
		});
		leiste.addView(zu);
		box.addView(leiste, new LinearLayout.LayoutParams(-1, -2));
		hintergrundSperren(true);
		wurzel.addView(panel, new FrameLayout.LayoutParams(-1, -1));
		overlay = panel;
		panel.setTag("seite:ordner");
		// Focus goes to the close button when the folder shows no apps.
		fokusAuf(erste != null ? erste : zu);
	}

	void ordnerUmbenennen(final Daten.Ordner o) {
		eingabe(t("Name des Ordners", "Folder name"), o.name, false, new Eingabe() {
			public void fertig(String text) {
				o.name = text.trim();
				daten.speichern();
				reihenBauen();
				// The folder is reopened to show the new name only if it is still the open
				// overlay.
				if (overlay != null && "seite:ordner".equals(overlay.getTag())) ordnerOeffnen(o);
			}
		});
	}

	void ordnerMenue(final Daten.Ordner o, final Daten.Reihe r, final Kachel k) {
		List<String> namen = new ArrayList<>();
		final List<Runnable> aktion = new ArrayList<>();
		namen.add("\ud83d\udcc2 " + t("\u00d6ffnen", "Open")); aktion.add(new Runnable() { public void run() { ordnerOeffnen(o); } });
		namen.add("\u270f " + t("Umbenennen", "Rename")); aktion.add(new Runnable() { public void run() { ordnerUmbenennen(o); } });
		if (r.eigeneListe()) {
			namen.add("\u2194 " + t("Verschieben", "Move"));
			aktion.add(new Runnable() { public void run() {
				// Touch uses drag moving; the other path is for key-driven moving.
				if (touch) verschiebenTouch("ordner:" + o.id, k.titel, r);
				else verschiebenStart(k, r);
			} });
		}
		namen.add("\ud83d\udce4 " + t("Ordner aufl\u00f6sen", "Dissolve folder"));
		aktion.add(new Runnable() { public void run() { ordnerAufloesen(o); } });
		auswahl(k.titel, namen, -1, new Auswahl() {
			public void gewaehlt(int i) { aktion.get(i).run(); }
		});
	}

    /* ---- Ordner zurück in Einzelkacheln auflösen ---- */
    void ordnerAufloesen(final Daten.Ordner or) {
        String ref = "ordner:" + or.id;
        for (Daten.Reihe r : daten.reihen) {
            int i = r.apps.indexOf(ref);
            // The folder's apps are inserted where the folder tile stood, and i++ keeps their
            // folder order. Apps the row already shows are skipped, so no app appears twice in a
            // row.
            if (i < 0) continue; r.apps.remove(i);
            for (String pk : or.apps) if (!r.apps.contains(pk)) r.apps.add(i++, pk);
        }
        daten.ordner.remove(or.id); daten.speichern();
        // If the page of the folder being dissolved is open, it is closed, because its folder no
        // longer exists.
        if (overlay != null && "seite:ordner".equals(overlay.getTag())) overlaySchliessen();
        reihenBauen();
    }

    /** In der Ordnerseite gehalten: Öffnen, aus dem Ordner nehmen, umbenennen, verstecken. */
    void appImOrdnerMenue(final App a, final Daten.Ordner or) {
        final List<String> lab = new ArrayList<>();
        final List<Runnable> aktion = new ArrayList<>();
        lab.add("▶ " + t("Öffnen", "Open"));
        aktion.add(new Runnable() { public void run() { overlaySchliessen(); starten(a, false); } });
        lab.add("📤 " + t("Aus dem Ordner nehmen", "Take out of folder"));
        aktion.add(new Runnable() { public void run() { ausOrdner(a.pkg, or); } });
        lab.add("✏ " + t("Umbenennen", "Rename"));
        aktion.add(new Runnable() { public void run() { umbenennen(a); } });
        lab.add("🙈 " + t("Verstecken", "Hide"));
        aktion.add(new Runnable() { public void run() { daten.versteckt.add(a.pkg);
            daten.speichern(); reihenBauen(); ordnerOeffnen(or); } });
        auswahl(name(a), lab, -1, new Auswahl() { public void gewaehlt(int i) { aktion.get(i).run(); } });
    }

    /** Aus dem Ordner nehmen und in jeder Reihe direkt hinter den Ordner stellen. */
    void ausOrdner(String pkg, Daten.Ordner or) {
        or.apps.remove(pkg);
        String ref = "ordner:" + or.id;
        for (Daten.Reihe r : daten.reihen) { int i = r.apps.indexOf(ref);
            // The app goes directly after the folder in every row that shows the folder, and only
            // if that row does not already hold it.
            if (i >= 0 && !r.apps.contains(pkg)) r.apps.add(i + 1, pkg); }
        // A folder left with one app or none is dissolved, so its last app returns to the rows by
        // itself.
        if (or.apps.size() <= 1) ordnerAufloesen(or);
        else { daten.speichern(); reihenBauen(); ordnerOeffnen(or); }
    }

    /** App in einen (vorhandenen oder neuen) Ordner legen. */
    void inOrdnerLegen(final App a, final Daten.Reihe r) {
        final List<Daten.Ordner> ordnerListe = new ArrayList<>(daten.ordner.values());
        final List<String> lab = new ArrayList<>();
        for (Daten.Ordner o : ordnerListe)
            lab.add("📂 " + (o.name.length() > 0 ? o.name : t("Ordner", "Folder")));
        lab.add("➕ " + t("Neuer Ordner", "New folder"));
        auswahl(t("In welchen Ordner?", "Which folder?"), lab, -1, new Auswahl() { public void gewaehlt(int i) {
            if (i < ordnerListe.size()) inOrdner(a.pkg, ordnerListe.get(i), r);
            else ordnerNeu(a.pkg, null, r, r); }});
    }

    /** App in einen bestehenden Ordner legen; ein dadurch fast leerer alter Ordner wird aufgelöst. */
    void inOrdner(String pkg, Daten.Ordner or, Daten.Reihe r) {
        Daten.Ordner altor = daten.ordnerVon(pkg);
        // The app is first taken out of its previous folder, so it belongs to one folder at most.
        if (altor != null && altor != or) altor.apps.remove(pkg);
        if (!or.apps.contains(pkg)) or.apps.add(pkg);
        // Only rows with their own list hold loose entries to remove.
        if (r != null && r.eigeneListe()) r.apps.remove(pkg);
        // The old folder is dissolved after the move, so the moved app is no longer in it when its
        // rest goes back into the rows.
        if (altor != null && altor != or && altor.apps.size() <= 1) ordnerAufloesen(altor);
        daten.speichern(); reihenBauen();
    }

    /** Neuer Ordner aus einer oder zwei Apps – der Name wird erfragt; a kommt aus der Reihe von. */
    void ordnerNeu(final String a, final String b, final Daten.Reihe r, final Daten.Reihe von) {
        // A blank or whitespace-only name falls back to the default folder name.
        eingabe(t("Name des neuen Ordners", "Name of the new folder"), "", false, new Eingabe() {
            public void fertig(String txt) {
                Daten.Ordner o = new Daten.Ordner("o" + System.currentTimeMillis());
                o.name = txt.trim().length() > 0 ? txt.trim() : t("Ordner", "Folder");
                Daten.Ordner altA = daten.ordnerVon(a); if (altA != null) altA.apps.remove(a);
                if (b != null) {
                    Daten.Ordner altB = daten.ordnerVon(b); if (altB != null) altB.apps.remove(b);
                    // The target app b is added before the dragged app a, so it comes first in the
                    // new folder.
                    o.apps.add(b);
                }
                o.apps.add(a);
                daten.ordner.put(o.id, o);
                if (r != null && r.eigeneListe()) {
                    // The index is taken before the removals and clamped afterwards. For example,
                    // in [x,a,y,b] b is at 3; after removing a and b the row is [x,y], and
                    // min(3,2)=2 puts the folder where b was.
                    String zielPkg = b != null ? b : a; int i = r.apps.indexOf(zielPkg);
                    r.apps.remove(a); if (b != null) r.apps.remove(b);
                    r.apps.add(i < 0 ? r.apps.size() : Math.min(i, r.apps.size()), "ordner:" + o.id);
                }
                if (von != null && von != r && von.eigeneListe()) von.apps.remove(a);
                daten.speichern(); reihenBauen();
            }});
    }

    /* ---- Kachel-Ziehen: lange halten, verschieben, loslassen. ---- */
    void ziehenEinrichten(final Kachel k, final Daten.Reihe r) {
        // These are one-element arrays because the anonymous listener and Runnable need state they
        // can change.
        final float[] startPunkt = new float[2]; final boolean[] ziehtAktiv = new boolean[1]; final boolean[] lang = new boolean[1];
        final Runnable halten = new Runnable() { public void run() {
            lang[0] = true; if (k.getParent() != null) k.getParent().requestDisallowInterceptTouchEvent(true);
            k.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS); k.setPressed(false); }};
        k.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: startPunkt[0]=e.getRawX(); startPunkt[1]=e.getRawY(); lang[0]=false; ziehtAktiv[0]=false;
                        // Returning true on ACTION_DOWN is needed to receive the later MOVE and UP
                        // events. The hold timer fires after the system long-press timeout.
                        k.setPressed(true); ui.postDelayed(halten, ViewConfiguration.getLongPressTimeout()); return true;
                    case MotionEvent.ACTION_MOVE: {
                        float dx=e.getRawX()-startPunkt[0], dy=e.getRawY()-startPunkt[1];
                        boolean bewegt = Math.abs(dx) > dp(10) || Math.abs(dy) > dp(10);
                        // Moving more than 10dp before the hold fires counts as scrolling. The
                        // hold is cancelled and the parent may intercept the gesture again.
                        if (!lang[0] && bewegt) { ui.removeCallbacks(halten); k.setPressed(false); v.getParent().requestDisallowInterceptTouchEvent(false); return false; }
                        // After a hold, the first movement past 10dp starts the drag, and only
                        // once per gesture.
                        if (lang[0] && bewegt && !ziehtAktiv[0]) { ziehtAktiv[0]=true; v.getParent().requestDisallowInterceptTouchEvent(true); zugStart(k, r); }
                        if (ziehtAktiv[0]) zugBewegen(e.getRawX(), e.getRawY());
                        return true; }
                    case MotionEvent.ACTION_UP:
                        ui.removeCallbacks(halten); k.setPressed(false);
                        if (ziehtAktiv[0]) zugEnde(e.getRawX(), e.getRawY());
                        else if (lang[0]) k.performLongClick(); else k.performClick();
                        return true;
                    case MotionEvent.ACTION_CANCEL: ui.removeCallbacks(halten); k.setPressed(false); if (ziehtAktiv[0]) zugAbbruch(); return true;
                }
                return false; }});
    }

    /** Zieh-Geist am Hauptbildschirm erzeugen. */
    void zugStart(Kachel k, Daten.Reihe r) {
        zugVon = k; zugReihe = r;
        // The size is at least 1, because Bitmap.createBitmap rejects a zero width or height
        // before the tile is laid out.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1,k.getWidth()), Math.max(1,k.getHeight()), Bitmap.Config.ARGB_8888);
        k.draw(new Canvas(bmp));
        zugBild = new ImageView(this); zugBild.setImageBitmap(bmp); zugBild.setAlpha(0.85f); zugBild.setScaleX(1.1f); zugBild.setScaleY(1.1f); zugBild.setElevation(dp(24));
        wurzel.addView(zugBild, new FrameLayout.LayoutParams(k.getWidth(), k.getHeight()));
        k.setAlpha(0.3f);
    }
    void zugBewegen(float rx, float ry) {
        if (zugBild == null) return;
        int[] o = new int[2]; wurzel.getLocationOnScreen(o);
        // Raw screen coordinates are turned into coordinates inside wurzel, and the ghost is
        // centred under the finger.
        zugBild.setTranslationX(rx - o[0] - zugBild.getWidth()/2f); zugBild.setTranslationY(ry - o[1] - zugBild.getHeight()/2f);
        /* Kachel unter dem Finger hervorheben, die gezogene selbst nicht */
        Kachel ziel = kachelUnter(reihenBox, (int) rx, (int) ry);
        markierenNur(reihenBox, ziel == zugVon ? null : ziel);
    }
    void markierenNur(ViewGroup wz, Kachel ziel) { for (int i = 0; i < wz.getChildCount(); i++) { View q = wz.getChildAt(i);
        if (q instanceof Kachel) { Kachel kk = (Kachel) q; boolean an = kk == ziel; if (kk.markiert != an) { kk.markiert = an; kk.invalidate(); } }
        else if (q instanceof ViewGroup) markierenNur((ViewGroup) q, ziel); } }
    Kachel kachelUnter(ViewGroup wz, int rx, int ry) {
        for (int i = 0; i < wz.getChildCount(); i++) { View q = wz.getChildAt(i);
            // Only the visible part of a tile counts. The first tile found in depth-first order
            // wins.
            if (q instanceof Kachel) { Rect sichtbar = new Rect(); if (q.getGlobalVisibleRect(sichtbar) && sichtbar.contains(rx, ry)) return (Kachel) q; }
            else if (q instanceof ViewGroup) { Kachel t = kachelUnter((ViewGroup) q, rx, ry); if (t != null) return t; }
        }
        return null;
    }
    void zugAbbruch() { if (zugBild != null) wurzel.removeView(zugBild); zugBild = null; if (zugVon != null) zugVon.setAlpha(1f); markierenNur(reihenBox, null); zugVon = null; }

    void zugEnde(float rx, float ry) {
        // Source and row are copied first, because zugAbbruch clears zugVon.
        Kachel quelle = zugVon; Daten.Reihe qReihe = zugReihe;
        Kachel ziel = kachelUnter(reihenBox, (int) rx, (int) ry);
        // The ghost and highlights are removed before any early return, so a drop on nothing still
        // cleans up.
        zugAbbruch();
        if (quelle == null || ziel == null || ziel == quelle) return;
        // A target outside any known row is treated as lying in the source row.
        Daten.Reihe zielReihe = reiheVon(ziel); if (zielReihe == null) zielReihe = qReihe;
        // App on app makes a new folder, and app on folder moves the app into it. Anything else is
        // reordered only within the same row and only when that row has its own list.
        if (quelle.daten instanceof App && ziel.daten instanceof App)
            ordnerNeu(((App) quelle.daten).pkg, ((App) ziel.daten).pkg, zielReihe, qReihe);
        else if (quelle.daten instanceof App && ziel.daten instanceof Daten.Ordner)
            inOrdner(((App) quelle.daten).pkg, (Daten.Ordner) ziel.daten, qReihe);
        else if (zielReihe == qReihe && qReihe.eigeneListe()) {
            String qk = schluessel(quelle), zk = schluessel(ziel);
            int i1 = qReihe.apps.indexOf(qk), i2 = qReihe.apps.indexOf(zk);
            // Remove-then-insert at the target index puts the tile after the target when moving
            // forward ([a,b,c], a onto c gives [b,c,a]) and before it when moving back (c onto a
            // gives [c,a,b]).
            if (i1 < 0 || i2 < 0) return; qReihe.apps.remove(i1); qReihe.apps.add(i2, qk);
            daten.speichern(); reihenBauen();
        }
    }
    /**
     * These keys match the strings the rows store. Any other kind of tile gives "", which no row
     * holds, so reordering is skipped.
     */
    static String schluessel(Kachel k) { Object d = k.daten; if (d instanceof App) return ((App) d).pkg; if (d instanceof Daten.Ordner) return "ordner:" + ((Daten.Ordner) d).id; if (d instanceof String) return (String) d; return ""; }

    /* ---- Reihe bauen ---- */

    Kachel plusKachel(final Daten.Reihe r) {
        Kachel k = new Kachel(this);
        k.titel = t("Hinzufügen", "Add"); k.symbol = sym("➕", d.akzent);
        k.bahnenAn = true; k.setTag(r.id + "|+");
        k.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { appsHinzufuegen(r); } });
        return k;
    }

    /* ---- TV-Eingänge (Durchleitung, z. B. HDMI) ---- */
    List<Kachel> eingangsKacheln(final Daten.Reihe r) {
        List<Kachel> liste = new ArrayList<>();
        try {
            TvInputManager tm = (TvInputManager) getSystemService(TV_INPUT_SERVICE);
            // Without the TV input service the list stays empty.
            if (tm == null) return liste;
            for (final TvInputInfo ti : tm.getTvInputList()) {
                // Only passthrough inputs such as HDMI get a tile, not tuner inputs.
                if (!ti.isPassthroughInput()) continue;
                Kachel k = new Kachel(this);
                CharSequence beschriftung = ti.loadLabel(this);
                k.titel = beschriftung != null ? beschriftung.toString() : ti.getId();
                Drawable icon = null;
                try { icon = ti.loadIcon(this); } catch (Exception e) { }
                k.symbol = icon != null ? icon : sym("🔌", 0xFF00897B);
                k.setTag(r.id + "|" + ti.getId());
                k.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                TvContract.buildChannelUriForPassthroughInput(ti.getId()))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Exception e) {
                        hinweis(t("Eingang lässt sich nicht öffnen.", "Input cannot be opened."));
                    }
                }});
                liste.add(k);
            }
        } catch (Throwable t) { }
        return liste;
    }

    /** Beim ersten Aufruf die Widget-Liste aus den Einstellungen in die Reihe übernehmen. */
    List<String> widgetListe(Daten.Reihe r) {
        // This runs once. The widget ids from the settings, or the default list, become the row's
        // entries, and the flag stops later calls from overwriting changes made in the row.
        if (!ep.getBoolean("widgetsInReihe", false)) {
            r.apps.clear();
            for (String s : ep.getString("widgets", "uhr,wetter,kalender,speicher,netz").split(",")) {
                if (s.trim().length() > 0) r.apps.add(s.trim());
            }
            ep.edit().putBoolean("widgetsInReihe", true).apply();
            daten.speichern();
        }
        return r.apps;
    }
    List<Kachel> widgetKacheln(final Daten.Reihe r) {
        List<Kachel> liste = new ArrayList<>();
        for (final String rohId : widgetListe(r)) {
            // Ids that widget() does not know give null and are skipped.
            final Kachel k = widget(rohId.trim());
            if (k == null) continue;
            // The untrimmed id is stored, so schluessel matches the entry exactly as r.apps holds
            // it.
            k.daten = rohId;
            k.setTag(r.id + "|" + rohId);
            k.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) { widgetMenue(rohId, r, k); return true; } });
            liste.add(k); widgetKacheln.add(k);
        }
        // An empty row still gets one tile that opens the widget choice.
        if (liste.isEmpty()) {
            Kachel k = new Kachel(this);
            k.titel = t("Widget hinzufügen", "Add widget");
            k.symbol = sym("➕", d.akzent); k.setTag(r.id + "|+");
            k.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { widgetsWahl(); } });
            liste.add(k);
        }
        return liste;
    }
    Daten.Reihe widgetReihe() {
        Daten.Reihe r = daten.finde("widgets");
        // A missing widget row is created and appended at the end, but it is not saved here.
        if (r == null) { r = new Daten.Reihe("widgets", "widgets"); daten.reihen.add(r); }
        return r;
    }
    void widgetMenue(final String rohId, final Daten.Reihe r, final Kachel k) {
        final List<String> lab = new ArrayList<>();
        final List<Runnable> aktion = new ArrayList<>();
        lab.add("▶ " + t("Öffnen", "Open"));
        aktion.add(new Runnable() { public void run() { k.performClick(); } });
        lab.add("↔ " + t("Verschieben", "Move"));
        aktion.add(new Runnable() { public void run() {
            if (touch) verschiebenTouch(rohId, widgetName(rohId), r); else verschiebenStart(k, r);
        }});
        Runnable einstellen = widgetEinstellung(rohId);
        // Only widgets that have settings get the set-up item.
        if (einstellen != null) { lab.add("⚙ " + t("Einstellen", "Set up")); aktion.add(einstellen); }
        lab.add("🙈 " + t("Verbergen", "Hide"));
        aktion.add(new Runnable() { public void run() { r.apps.remove(rohId); daten.speichern();
            reihenBauen(); hinweis(t("Zurückholen: Widget hinzufügen.", "Bring back: add widget.")); }});
        lab.add("➕ " + t("Widget hinzufügen", "Add widget"));
        aktion.add(new Runnable() { public void run() { widgetsWahl(); } });
        auswahl(widgetName(rohId), lab, -1, new Auswahl() { public void gewaehlt(int i) { aktion.get(i).run(); } });
    }
    Runnable widgetEinstellung(String rohId) {
        if (rohId.equals("weltuhr")) return new Runnable() { public void run() { weltuhrWahl(); } };
        if (rohId.equals("countdown")) return new Runnable() { public void run() { countdownEinstellen(); } };
        if (rohId.equals("notiz")) return new Runnable() { public void run() { notizBearbeiten(); } };
        return rohId.equals("wetter") || rohId.equals("wetter7") || rohId.equals("sonne") ? new Runnable() { public void run() { wetterOrtFragen(); } } : null;
    }
    void widgetsNeu() { for (Kachel k : widgetKacheln) k.invalidate(); }
    String widgetName(String s) {
        if      (s.equals("uhr")) return t("Uhr", "Clock");
        else if (s.equals("wetter")) return t("Wetter", "Weather");
        else if (s.equals("kalender")) return t("Kalender", "Calendar");
        else if (s.equals("speicher")) return t("Speicher", "Storage");
        else if (s.equals("netz")) return t("Netzwerk", "Network");
        else if (s.equals("analog")) return t("Analoguhr", "Analogue clock");
        else if (s.equals("weltuhr")) return t("Weltuhr", "World clock");
        else if (s.equals("datum")) return t("Datum", "Date");
        else if (s.equals("wetter7")) return t("Wetter 7 Tage", "Weather 7 days");
        else if (s.equals("sonne")) return t("Sonnenauf- und -untergang", "Sunrise and sunset");
        else if (s.equals("mond")) return t("Mondphase", "Moon phase");
        else if (s.equals("feiertag")) return t("Nächster Feiertag", "Next holiday");
        else if (s.equals("countdown")) return "Countdown";
        else if (s.equals("timer")) return t("Timer & Stoppuhr", "Timer & stopwatch");
        else if (s.equals("musik")) return t("Musik", "Music");
        else if (s.equals("notiz")) return t("Notizzettel", "Note");
        else if (s.equals("bilder")) return t("Bilderrahmen", "Photo frame");
        else if (s.equals("akku")) return t("Akku", "Battery");
        // Unknown ids are shown as they are.
        return s; }

    /**
     * Request code sent with the picture permission request.
     */
    static final int REQ_RAHMEN = 8;

    // --- Kachel-Fabrik: baut eine Kachel nach Name auf, null bei unbekanntem Namen ---
    Kachel widget(String typ) {
        // One Kachel and one TextPaint are made per call. Every drawing callback below reuses this
        // paint on each repaint, so each branch must set its own alignment, size, bold, typeface
        // and alpha before drawing. Typeface and alpha must also be reset afterwards, or the next
        // repaint inherits them.
        final Kachel k = new Kachel(this);
        final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // Light designs use the design's text colour; others use white.
        tp.setColor(d.hell ? d.text : Color.WHITE);
        // leichter Schatten, damit der Text auf jedem Hintergrund lesbar bleibt
        tp.setShadowLayer(dp(2), 0, dp(1), schatten());
        k.titel = widgetName(typ);
        if (typ.equals("uhr")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    Date jetzt = new Date();
                    tp.setTextAlign(Paint.Align.CENTER);
                    tp.setTextSize(r.height() * 0.46f);
                    tp.setFakeBoldText(false);
                    tp.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                    // Locale.ROOT keeps the time format independent of the device language. The
                    // 12-hour pattern here has no AM/PM marker, unlike the world clock.
                    SimpleDateFormat zf = new SimpleDateFormat(ep.getBoolean("h24", true) ? "HH:mm" : "h:mm",
                            Locale.ROOT);
                    c.drawText(zf.format(jetzt), r.centerX(), r.top + r.height() * 0.55f, tp);
                    tp.setTypeface(Typeface.DEFAULT);
                    tp.setTextSize(r.height() * 0.15f);
                    SimpleDateFormat df = new SimpleDateFormat(
                            german ? "EEEE, d. MMM" : "EEEE, MMM d", german ? Locale.GERMAN : Locale.ENGLISH);
                    c.drawText(df.format(jetzt), r.centerX(), r.top + r.height() * 0.85f, tp);
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { uhrSeite(0); }
            });
        } else if (typ.equals("wetter")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    tp.setTextAlign(Paint.Align.LEFT);
                    // A NaN temperature means no weather has been loaded yet, so the tile asks for
                    // a place instead.
                    if (Double.isNaN(wetter.temp)) {
                        tp.setTextSize(r.height() * 0.14f);
                        c.drawText(t("Wetter: OK drücken,", "Weather: press OK"), r.left,
                                r.top + r.height() * 0.40f, tp);
                        c.drawText(t("um den Ort zu wählen", "to choose a place"), r.left,
                                r.top + r.height() * 0.60f, tp);
                    } else {
                        tp.setTextSize(r.height() * 0.34f);
                        c.drawText(Wetter.zeichen(wetter.code) + " " + Math.round(wetter.temp) + "°",
                                r.left, r.top + r.height() * 0.36f, tp);
                        tp.setTextSize(r.height() * 0.13f);
                        c.drawText(wetter.ort + " · " + Wetter.text(wetter.code, german), r.left,
                                r.top + r.height() * 0.54f, tp);
                        float tw = r.width() / 3f;
                        // Indices 1 to 3 skip today, which the large line above shows, and fill
                        // three equal columns. The forecast arrays therefore need at least four
                        // entries once temp is set.
                        for (int i = 1; i < 4; i++) {
                            float tx = r.left + (i - 1) * tw;
                            String tag = "";
                            // A date that fails to parse leaves the weekday label empty, and the
                            // weather symbol is still drawn.
                            try {
                                tag = new SimpleDateFormat("EE", german ? Locale.GERMAN : Locale.ENGLISH)
                                        .format(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
                                                .parse(wetter.tagDatum[i]));
                            } catch (Exception ex) { }
                            tp.setTextSize(r.height() * 0.12f);
                            c.drawText(tag + " " + Wetter.zeichen(wetter.tagCode[i]), tx,
                                    r.top + r.height() * 0.78f, tp);
                            c.drawText(Math.round(wetter.tagMax[i]) + "° / " + Math.round(wetter.tagMin[i]) + "°",
                                    tx, r.top + r.height() * 0.95f, tp);
                        }
                    }
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Without a stored place the tap asks for one; once a place is set it opens
                    // the weather page.
                    if (ep.getString("wetterOrt", "").length() == 0) wetterOrtFragen();
                    else wetterSeite();
                }
            });
        } else if (typ.equals("kalender")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    Calendar heute = Calendar.getInstance();
                    int tag = heute.get(Calendar.DAY_OF_MONTH);
                    tp.setTextAlign(Paint.Align.CENTER);
                    tp.setTextSize(r.height() * 0.13f);
                    tp.setFakeBoldText(true);
                    c.drawText(new SimpleDateFormat("MMMM yyyy",
                            german ? Locale.GERMAN : Locale.ENGLISH).format(heute.getTime()),
                            r.centerX(), r.top + r.height() * 0.13f, tp);
                    tp.setFakeBoldText(false);
                    // heute is cloned so it keeps today's day for the highlight while cal moves to
                    // the 1st.
                    Calendar cal = (Calendar) heute.clone();
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    // Calendar counts Sunday as 1 and Monday as 2, so adding 5 modulo 7 gives a
                    // Monday-based column. Monday is (2+5)%7 = 0 and Sunday is (1+5)%7 = 6.
                    int ersterTag = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7; // Mo=0
                    // This is the month length, e.g. 29 for February in a leap year.
                    int tage = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    // The lower 80 % of the tile is split into seven rows: one weekday header plus
                    // up to six week rows. A 31-day month starting on a Sunday needs all six.
                    float zw = r.width() / 7f, zh = r.height() * 0.8f / 7f;
                    String[] wochentage = german
                            ? new String[]{"Mo", "Di", "Mi", "Do", "Fr", "Sa", "So"}
                            : new String[]{"Mo", "Tu", "We", "Th", "Fr", "Sa", "Su"};
                    tp.setTextSize(zh * 0.62f);
                    for (int i = 0; i < 7; i++) {
                        // Weekday letters are drawn dimmed. Alpha goes back to 255 before the day
                        // numbers because the paint is shared.
                        tp.setAlpha(170);
                        c.drawText(wochentage[i], r.left + (i + 0.5f) * zw,
                                r.top + r.height() * 0.2f + 0.8f * zh, tp);
                    }
                    tp.setAlpha(255);
                    Paint hp = new Paint(Paint.ANTI_ALIAS_FLAG);
                    hp.setColor(d.akzent);
                    for (int t = 1; t <= tage; t++) {
                        // Day t lands in column pos % 7 and row pos / 7. Example: a month starting
                        // on Wednesday has ersterTag 2, so day 6 gets pos 7, which is row 1,
                        // column 0 (Monday).
                        int pos = ersterTag + t - 1;
                        float x = r.left + (pos % 7 + 0.5f) * zw;
                        // Week rows start 1.8 row heights down, one row below the header baseline
                        // at 0.8.
                        float y = r.top + r.height() * 0.2f + (pos / 7 + 1.8f) * zh;
                        // The circle sits 0.22 row heights above the baseline so it is centred
                        // behind the digits.
                        if (t == tag) c.drawCircle(x, y - 0.22f * zh, zh * 0.48f, hp);
                        c.drawText(String.valueOf(t), x, y, tp);
                    }
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { kalenderSeite(0); }
            });
        } else if (typ.equals("speicher")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    // ges starts at 1 so the fraction below never divides by zero when StatFs
                    // throws. frei then stays 0 and the bar reads as full.
                    long frei = 0, ges = 1;
                    try {
                        StatFs st = new StatFs(Environment.getDataDirectory().getPath());
                        frei = st.getAvailableBytes();
                        ges = st.getTotalBytes();
                    } catch (Exception ignore) { }
                    tp.setTextAlign(Paint.Align.LEFT);
                    tp.setTextSize(r.height() * 0.15f);
                    tp.setFakeBoldText(true);
                    c.drawText("💾 " + t("Speicher", "Storage"), r.left, r.top + r.height() * 0.20f, tp);
                    tp.setFakeBoldText(false);
                    tp.setTextSize(r.height() * 0.26f);
                    c.drawText(gb(frei) + " " + t("frei", "free"), r.left,
                            r.top + r.height() * 0.52f, tp);
                    Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG);
                    RectF bar = new RectF(r.left, r.top + r.height() * 0.66f, r.right, r.top + r.height() * 0.78f);
                    bp.setColor(0x55000000);
                    c.drawRoundRect(bar, bar.height() / 2f, bar.height() / 2f, bp);
                    // This is the used share of the data partition; above 0.9 the bar takes the
                    // danger colour. Example: 8 GB free of 64 GB gives 0.875, which stays in the
                    // accent colour.
                    float used = 1f - (float) frei / ges;
                    bp.setColor(used > 0.9f ? d.gefahr : d.akzent);
                    c.drawRoundRect(new RectF(bar.left, bar.top, bar.left + bar.width() * used, bar.bottom),
                            bar.height() / 2f, bar.height() / 2f, bp);
                    tp.setTextSize(r.height() * 0.12f);
                    c.drawText(t("von ", "of ") + gb(ges), r.left, r.top + r.height() * 0.95f, tp);
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { geraetSeite(); }
            });
        } else if (typ.equals("netz")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    tp.setTextAlign(Paint.Align.LEFT);
                    tp.setTextSize(r.height() * 0.15f);
                    tp.setFakeBoldText(true);
                    c.drawText("🌐 " + t("Netzwerk", "Network"), r.left, r.top + r.height() * 0.20f, tp);
                    tp.setFakeBoldText(false);
                    tp.setTextSize(r.height() * 0.22f);
                    c.drawText(netzKurz(), r.left, r.top + r.height() * 0.50f, tp);
                    tp.setTextSize(r.height() * 0.15f);
                    c.drawText("IP " + ipAdresse(), r.left, r.top + r.height() * 0.75f, tp);
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { geraetSeite(); }
            });
        } else if (typ.equals("analog")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    float rad = Math.min(r.width(), r.height()) / 2f;
                    // The radius comes from the shorter side so the dial fits inside the tile.
                    analogZeichnen(c, r.centerX(), r.centerY(), rad, Calendar.getInstance(), false);
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { uhrSeite(0); }
            });
        } else if (typ.equals("weltuhr")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    String[] zonen = weltuhrZonen();
                    tp.setTextAlign(Paint.Align.LEFT);
                    tp.setFakeBoldText(false);
                    // Math.max(1, ...) keeps the row height finite for an empty zone list; the
                    // loop then draws nothing.
                    float zeile = r.height() / Math.max(1, zonen.length);
                    for (int i = 0; i < zonen.length; i++) {
                        // An unknown zone ID yields GMT, so a bad entry shows GMT time instead of
                        // failing.
                        TimeZone tz = TimeZone.getTimeZone(zonen[i]);
                        SimpleDateFormat zf = new SimpleDateFormat(ep.getBoolean("h24", true)
                                ? "HH:mm" : "h:mm a", Locale.ROOT);
                        zf.setTimeZone(tz);
                        float y = r.top + i * zeile + zeile * 0.68f;
                        // Taking the smaller of the row-based and width-based sizes keeps city and
                        // time on one line in narrow tiles.
                        tp.setTextSize(Math.min(zeile * 0.42f, r.width() * 0.09f));
                        tp.setTextAlign(Paint.Align.LEFT);
                        c.drawText(stadtName(zonen[i]), r.left, y, tp);
                        tp.setTextAlign(Paint.Align.RIGHT);
                        c.drawText(zf.format(new Date()), r.right, y, tp);
                    }
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { uhrSeite(0); }
            });
        } else if (typ.equals("datum")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    Date heute = new Date();
                    Locale loc = german ? Locale.GERMAN : Locale.ENGLISH;
                    tp.setTextAlign(Paint.Align.CENTER);
                    tp.setFakeBoldText(true);
                    tp.setTextSize(r.height() * 0.16f);
                    c.drawText(new SimpleDateFormat("EEEE", loc).format(heute), r.centerX(),
                            r.top + r.height() * 0.20f, tp);
                    tp.setTextSize(r.height() * 0.50f);
                    tp.setFakeBoldText(false);
                    tp.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                    c.drawText(new SimpleDateFormat("d", loc).format(heute), r.centerX(),
                            r.top + r.height() * 0.68f, tp);
                    tp.setTypeface(Typeface.DEFAULT);
                    tp.setTextSize(r.height() * 0.15f);
                    c.drawText(new SimpleDateFormat("MMMM yyyy", loc).format(heute), r.centerX(),
                            r.top + r.height() * 0.92f, tp);
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { kalenderSeite(0); }
            });
        } else if (typ.equals("wetter7")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    tp.setTextAlign(Paint.Align.CENTER);
                    tp.setFakeBoldText(false);
                    if (wetter.tage == 0) {
                        tp.setTextSize(r.height() * 0.14f);
                        c.drawText(t("Wetter: Ort wählen", "Weather: choose place"),
                                r.centerX(), r.centerY(), tp);
                        return;
                    }
                    // tage is at least 1 here because of the return above; each day gets an equal
                    // column.
                    float tw = r.width() / wetter.tage;
                    for (int i = 0; i < wetter.tage; i++) {
                        float cx = r.left + (i + 0.5f) * tw;
                        String tag = "";
                        try {
                            tag = new SimpleDateFormat("EE", german ? Locale.GERMAN : Locale.ENGLISH)
                                    .format(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
                                            .parse(wetter.tagDatum[i]));
                        } catch (Exception ex) { }
                        // Each size is capped by the column width so many days still fit side by
                        // side.
                        tp.setTextSize(Math.min(r.height() * 0.15f, tw * 0.36f));
                        c.drawText(tag, cx, r.top + r.height() * 0.20f, tp);
                        tp.setTextSize(Math.min(r.height() * 0.26f, tw * 0.62f));
                        c.drawText(Wetter.zeichen(wetter.tagCode[i]), cx, r.top + r.height() * 0.55f, tp);
                        tp.setTextSize(Math.min(r.height() * 0.14f, tw * 0.34f));
                        c.drawText(Math.round(wetter.tagMax[i]) + "°", cx, r.top + r.height() * 0.77f, tp);
                        tp.setAlpha(170);
                        c.drawText(Math.round(wetter.tagMin[i]) + "°", cx, r.top + r.height() * 0.95f, tp);
                        tp.setAlpha(255);
                    }
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (ep.getString("wetterOrt", "").length() == 0) wetterOrtFragen();
                    else wetterSeite();
                }
            });
        } else if (typ.equals("sonne")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    tp.setTextAlign(Paint.Align.CENTER);
                    tp.setFakeBoldText(false);
                    // tage is tested first so tagAuf[0] is only read when a day exists. An empty
                    // sunrise string also counts as no data.
                    if (wetter.tage == 0 || wetter.tagAuf[0].length() == 0) {
                        tp.setTextSize(r.height() * 0.14f);
                        c.drawText(t("Ort für das Wetter wählen", "Choose a weather place"),
                                r.centerX(), r.centerY(), tp);
                        return;
                    }
                    float cx1 = r.left + r.width() / 4f, cx2 = r.right - r.width() / 4f;
                    tp.setTextSize(r.height() * 0.30f);
                    c.drawText("🌅", cx1, r.top + r.height() * 0.42f, tp);
                    c.drawText("🌇", cx2, r.top + r.height() * 0.42f, tp);
                    tp.setTextSize(r.height() * 0.22f);
                    c.drawText(wetter.tagAuf[0], cx1, r.top + r.height() * 0.75f, tp);
                    c.drawText(wetter.tagUnter[0], cx2, r.top + r.height() * 0.75f, tp);
                    tp.setTextSize(r.height() * 0.12f);
                    c.drawText(wetter.ort, r.centerX(), r.top + r.height() * 0.97f, tp);
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (ep.getString("wetterOrt", "").length() == 0) wetterOrtFragen();
                    else wetterSeite();
                }
            });
        } else if (typ.equals("mond")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    double p = mondPhase(System.currentTimeMillis());
                    // The radius is limited by both height and width. The text starts 1.5 radii
                    // right of the centre, clear of the moon.
                    float rad = Math.min(r.height() * 0.32f, r.width() * 0.20f);
                    float cx = r.left + rad * 1.2f, cy = r.centerY();
                    mondZeichnen(c, cx, cy, rad, p);
                    tp.setTextAlign(Paint.Align.LEFT);
                    tp.setFakeBoldText(true);
                    tp.setTextSize(r.height() * 0.17f);
                    c.drawText(mondName(p), cx + rad * 1.5f, r.top + r.height() * 0.42f, tp);
                    tp.setFakeBoldText(false);
                    tp.setTextSize(r.height() * 0.13f);
                    // Tage bis Vollmond (Phase 0,5)
                    int tageBis = (int) Math.round(((0.5 - p) + 1.0) % 1.0 * 29.53);
                    c.drawText(tageBis == 0 ? t("Heute Vollmond", "Full moon today")
                                    : t("Vollmond in ", "Full moon in ") + tageBis + t(" Tagen", " days"),
                            cx + rad * 1.5f, r.top + r.height() * 0.66f, tp);
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { kalenderSeite(0); }
            });
        } else if (typ.equals("feiertag")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    Object[] fe = naechsterFeiertag();
                    tp.setTextAlign(Paint.Align.LEFT);
                    tp.setFakeBoldText(true);
                    tp.setTextSize(r.height() * 0.14f);
                    c.drawText("🎉 " + t("Nächster Feiertag", "Next holiday"), r.left,
                            r.top + r.height() * 0.20f, tp);
                    tp.setFakeBoldText(false);
                    tp.setTextSize(r.height() * 0.20f);
                    // naechsterFeiertag must return the name, a Date and an Integer day count in
                    // slots 0, 1 and 2, or these casts throw. The name is cut with an ellipsis to
                    // the tile width.
                    c.drawText(TextUtils.ellipsize((String) fe[0], tp, r.width(),
                            TextUtils.TruncateAt.END).toString(), r.left, r.top + r.height() * 0.50f, tp);
                    tp.setTextSize(r.height() * 0.14f);
                    int tage = (Integer) fe[2];
                    c.drawText(new SimpleDateFormat(german ? "EEEE, d. MMMM" : "EEEE, MMMM d",
                            german ? Locale.GERMAN : Locale.ENGLISH).format((Date) fe[1]),
                            r.left, r.top + r.height() * 0.72f, tp);
                    // 0 days shows today and 1 shows tomorrow; larger counts are written out.
                    c.drawText(tage == 0 ? t("Heute!", "Today!") : tage == 1
                            ? t("Morgen", "Tomorrow") : t("in ", "in ") + tage
                            + t(" Tagen", " days"), r.left, r.top + r.height() * 0.93f, tp);
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { kalenderSeite(0); }
            });
        } else if (typ.equals("countdown")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    String name = ep.getString("countdownName", "");
                    String ziel = ep.getString("countdownDatum", "");
                    tp.setTextAlign(Paint.Align.CENTER);
                    // Without a stored target date, only a setup hint is drawn.
                    if (ziel.length() == 0) {
                        tp.setTextSize(r.height() * 0.14f);
                        c.drawText(t("Countdown: zum Einstellen wählen", "Countdown: select to set up"),
                                r.centerX(), r.centerY(), tp);
                        return;
                    }
                    long tage = countdownTage(ziel);
                    tp.setFakeBoldText(true);
                    tp.setTextSize(r.height() * 0.16f);
                    c.drawText(TextUtils.ellipsize(
                            name.length() > 0 ? name : "Countdown", tp, r.width(),
                            TextUtils.TruncateAt.END).toString(), r.centerX(), r.top + r.height() * 0.20f, tp);
                    tp.setFakeBoldText(false);
                    tp.setTextSize(r.height() * 0.42f);
                    // Only the magnitude is shown; the sign picks the label, and negative means
                    // the date has passed.
                    c.drawText(String.valueOf(Math.abs(tage)), r.centerX(), r.top + r.height() * 0.66f, tp);
                    tp.setTextSize(r.height() * 0.14f);
                    c.drawText(tage == 0 ? t("Heute!", "Today!")
                            : tage > 0 ? (tage == 1 ? t("Tag noch", "day to go") : t("Tage noch", "days to go"))
                            : t("Tage vorbei", "days ago"), r.centerX(), r.top + r.height() * 0.90f, tp);
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { countdownEinstellen(); }
            });
        } else if (typ.equals("timer")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    tp.setTextAlign(Paint.Align.CENTER);
                    tp.setFakeBoldText(true);
                    tp.setTextSize(r.height() * 0.15f);
                    boolean lauf = timerLaeuft();
                    // The stopwatch counts as in use while running, and also when it holds elapsed
                    // time, e.g. when paused.
                    boolean stopp = stoppLaeuft || stoppZeit() > 0;
                    c.drawText(lauf ? "⏲ Timer" : (stopp ? t("⏱ Stoppuhr", "⏱ Stopwatch")
                                    : "⏲ " + t("Timer & Stoppuhr", "Timer & stopwatch")),
                            r.centerX(), r.top + r.height() * 0.22f, tp);
                    tp.setFakeBoldText(false);
                    tp.setTextSize(r.height() * 0.40f);
                    tp.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                    // A running timer, or one with time left, takes the display over the
                    // stopwatch.
                    long anzeige = lauf || timerRest > 0 ? timerRestJetzt() : stoppZeit();
                    c.drawText(dauerText(anzeige, false), r.centerX(), r.top + r.height() * 0.70f, tp);
                    tp.setTypeface(Typeface.DEFAULT);
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Page 2 opens only when no timer is running or left over and the stopwatch is
                    // in use; otherwise page 1 opens.
                    uhrSeite(!timerLaeuft() && timerRest <= 0 && (stoppLaeuft || stoppZeit() > 0) ? 2 : 1);
                }
            });
        } else if (typ.equals("musik")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    boolean laeuft = am != null && am.isMusicActive();
                    tp.setTextAlign(Paint.Align.CENTER);
                    tp.setTextSize(r.height() * 0.34f);
                    c.drawText(laeuft ? "🎶" : "🎵", r.centerX(), r.top + r.height() * 0.45f, tp);
                    tp.setTextSize(r.height() * 0.16f);
                    c.drawText(laeuft ? t("Musik läuft", "Music playing") : t("Musik", "Music"),
                            r.centerX(), r.top + r.height() * 0.68f, tp);
                    tp.setTextSize(r.height() * 0.17f);
                    c.drawText("⏮   ⏯   ⏭", r.centerX(), r.top + r.height() * 0.93f, tp);
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { musikSeite(); }
            });
        } else if (typ.equals("notiz")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    String text = ep.getString("notiz", "");
                    tp.setTextAlign(Paint.Align.LEFT);
                    tp.setFakeBoldText(true);
                    tp.setTextSize(r.height() * 0.14f);
                    c.drawText("📝 " + t("Notiz", "Note"), r.left, r.top + r.height() * 0.17f, tp);
                    tp.setFakeBoldText(false);
                    tp.setTextSize(r.height() * 0.15f);
                    if (text.length() == 0) {
                        tp.setAlpha(170);
                        c.drawText(t("Zum Schreiben wählen", "Select to write"),
                                r.left, r.top + r.height() * 0.50f, tp);
                        tp.setAlpha(255);
                        return;
                    }
                    // The note is wrapped to the tile width. The clip cuts lines that run past the
                    // bottom, and the translation puts the first line just under the title.
                    StaticLayout sl = new StaticLayout(text, tp, (int) r.width(),
                            Layout.Alignment.ALIGN_NORMAL, 1.05f, 0, false);
                    // save and restore keep the clip and translation from affecting later drawing
                    // on this canvas.
                    c.save();
                    c.clipRect(r.left, r.top + r.height() * 0.25f, r.right, r.bottom);
                    c.translate(r.left, r.top + r.height() * 0.27f);
                    sl.draw(c);
                    c.restore();
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { notizBearbeiten(); }
            });
        } else if (typ.equals("bilder")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    // The field is read once so the null check and the drawing use the same
                    // bitmap, even if the field is replaced meanwhile.
                    Bitmap b = rahmenBild;
                    if (b == null) {
                        tp.setTextAlign(Paint.Align.CENTER);
                        tp.setTextSize(r.height() * 0.30f);
                        c.drawText("🖼", r.centerX(), r.top + r.height() * 0.50f, tp);
                        tp.setTextSize(r.height() * 0.13f);
                        c.drawText(bilderErlaubt() ? t("Keine Bilder gefunden", "No pictures found")
                                        : t("Zum Einschalten wählen", "Select to switch on"),
                                r.centerX(), r.top + r.height() * 0.80f, tp);
                        // While access is granted but no picture is loaded, every repaint asks for
                        // the next one.
                        if (bilderErlaubt()) rahmenNaechstes(false);
                        return;
                    }
                    // The full view size is used rather than r, inset by 3.5 % and 5 %, so the
                    // picture covers almost the whole tile.
                    RectF zeichenR = new RectF(0, 0, self.getWidth(), self.getHeight());
                    zeichenR.inset(self.getWidth() * 0.035f, self.getHeight() * 0.05f);
                    // Bild formatfüllend, zentriert beschneiden
                    float faktor = Math.max(zeichenR.width() / b.getWidth(),
                            zeichenR.height() / b.getHeight());
                    float bw = b.getWidth() * faktor, bh = b.getHeight() * faktor;
                    c.save();
                    android.graphics.Path rp = new android.graphics.Path();
                    rp.addRoundRect(zeichenR, dp(12), dp(12), android.graphics.Path.Direction.CW);
                    // Clipping to the rounded rectangle trims both the overflow and the corners.
                    c.clipPath(rp);
                    c.drawBitmap(b, null, new RectF(zeichenR.centerX() - bw / 2, zeichenR.centerY() - bh / 2,
                            zeichenR.centerX() + bw / 2, zeichenR.centerY() + bh / 2), null);
                    c.restore();
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!bilderErlaubt()) {
                        try {
                            // API 33 and later need READ_MEDIA_IMAGES instead of
                            // READ_EXTERNAL_STORAGE. REQ_RAHMEN identifies this request when the
                            // result comes back.
                            requestPermissions(new String[]{Build.VERSION.SDK_INT >= 33
                                    ? "android.permission.READ_MEDIA_IMAGES"
                                    : "android.permission.READ_EXTERNAL_STORAGE"}, REQ_RAHMEN);
                        } catch (Exception ignore) { }
                    } else {
                        rahmenNaechstes(true);
                    }
                }
            });
        } else if (typ.equals("akku")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    // With a null receiver this only returns the last sticky battery broadcast and
                    // registers nothing. It is read again on every repaint.
                    Intent it = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    int pegel = it == null ? -1 : it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int skala = it == null ? 100 : it.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    boolean vorhanden = it != null && it.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
                    int stecker = it == null ? 0 : it.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                    tp.setTextAlign(Paint.Align.LEFT);
                    tp.setFakeBoldText(true);
                    tp.setTextSize(r.height() * 0.15f);
                    c.drawText((stecker != 0 ? "⚡ " : "🔋 ") + t("Akku", "Battery"),
                            r.left, r.top + r.height() * 0.20f, tp);
                    tp.setFakeBoldText(false);
                    // Without a battery or a known level, the tile shows mains power.
                    if (vorhanden && pegel >= 0) {
                        // The level is scaled to a percentage, and Math.max guards against a zero
                        // scale. Example: level 45 of scale 50 gives 90 %.
                        int prozent = Math.round(pegel * 100f / Math.max(1, skala));
                        tp.setTextSize(r.height() * 0.30f);
                        c.drawText(prozent + " %", r.left, r.top + r.height() * 0.56f, tp);
                        Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG);
                        RectF bar = new RectF(r.left, r.top + r.height() * 0.68f, r.right, r.top + r.height() * 0.80f);
                        bp.setColor(0x55000000);
                        c.drawRoundRect(bar, bar.height() / 2f, bar.height() / 2f, bp);
                        // 15 % or less takes the danger colour.
                        bp.setColor(prozent <= 15 ? d.gefahr : d.akzent);
                        c.drawRoundRect(new RectF(bar.left, bar.top, bar.left + bar.width() * prozent / 100f,
                                        bar.bottom), bar.height() / 2f, bar.height() / 2f, bp);
                        tp.setTextSize(r.height() * 0.12f);
                        c.drawText(stecker != 0 ? t("lädt", "charging")
                                : t("Akkubetrieb", "on battery"), r.left, r.top + r.height() * 0.96f, tp);
                    } else {
                        tp.setTextSize(r.height() * 0.18f);
                        c.drawText(t("Netzbetrieb", "Mains power"), r.left, r.top + r.height() * 0.58f, tp);
                    }
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    systemEinstellung(new String[]{"android.intent.action.POWER_USAGE_SUMMARY",
                            "android.settings.BATTERY_SAVER_SETTINGS"});
                }
            });
        } else {
            return null;
        }
        return k;
    }

    // Analoguhr auf einem Canvas zeichnen.
    // cx/cy = Mittelpunkt, r = Radius; mitSekunden = Sekundenzeiger zeichnen.
    void analogZeichnen(Canvas canvas, float cx, float cy, float r,
                        Calendar cal, boolean mitSekunden) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        int farbe = d.hell ? d.text : 0xFFFFFFFF;
        // Zifferblatt.
        p.setStyle(Paint.Style.FILL);
        p.setColor(d.hell ? 0x22000000 : 0x55000000);
        canvas.drawCircle(cx, cy, r * 0.96f, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(2f, r * 0.035f));
        p.setColor(d.akzent);
        canvas.drawCircle(cx, cy, r * 0.96f, p);
        // Stundenmarken.
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(farbe);
        for (int i = 0; i < 12; i++) {
            // Angles run clockwise from 12 o'clock. The canvas y axis points down, hence x uses
            // sin and y uses -cos.
            double a = 2 * Math.PI * i / 12;
            float f1 = i % 3 == 0 ? 0.70f : 0.78f;
            p.setStrokeWidth(Math.max(2f, r * (i % 3 == 0 ? 0.05f : 0.03f)));
            canvas.drawLine(cx + (float) (Math.sin(a) * r * f1), cy - (float) (Math.cos(a) * r * f1),
                    cx + (float) (Math.sin(a) * r * 0.86f), cy - (float) (Math.cos(a) * r * 0.86f), p);
        }
        // Zeiger.
        float h = cal.get(Calendar.HOUR) + cal.get(Calendar.MINUTE) / 60f;
        float m = cal.get(Calendar.MINUTE) + cal.get(Calendar.SECOND) / 60f;
        double ha = 2 * Math.PI * h / 12;
        double ma = 2 * Math.PI * m / 60;
        p.setStrokeWidth(Math.max(3f, r * 0.08f));
        canvas.drawLine(cx, cy, cx + (float) (Math.sin(ha) * r * 0.48f),
                cy - (float) (Math.cos(ha) * r * 0.48f), p);
        p.setStrokeWidth(Math.max(2f, r * 0.05f));
        canvas.drawLine(cx, cy, cx + (float) (Math.sin(ma) * r * 0.72f),
                cy - (float) (Math.cos(ma) * r * 0.72f), p);
        if (mitSekunden) {
            double sa = 2 * Math.PI * cal.get(Calendar.SECOND) / 60;
            p.setColor(d.akzent);
            p.setStrokeWidth(Math.max(1.5f, r * 0.02f));
            // The second hand extends 0.12 r behind the centre.
            canvas.drawLine(cx - (float) (Math.sin(sa) * r * 0.12f),
                    cy + (float) (Math.cos(sa) * r * 0.12f),
                    cx + (float) (Math.sin(sa) * r * 0.80f),
                    cy - (float) (Math.cos(sa) * r * 0.80f), p);
        }
        // The hub is drawn last so it covers the ends of the hands.
        p.setStyle(Paint.Style.FILL);
        p.setColor(d.akzent);
        canvas.drawCircle(cx, cy, Math.max(3f, r * 0.06f), p);
    }

    // ===== WELTUHR =====

    String[] weltuhrZonen() {
        String s = ep.getString("weltuhr", "America/New_York,Europe/London,Asia/Tokyo");
        // split on an empty string returns one empty element, so an emptied selection is mapped to
        // no zones. The three defaults apply only when the key is absent.
        return s.length() == 0 ? new String[0] : s.split(",");
    }

    String stadtName(String zone) {
        String[][] staedte = {{"Europe/Berlin", "Berlin", "Berlin"},
                {"Europe/London", "London", "London"},
                {"Europe/Lisbon", "Lissabon", "Lisbon"},
                {"Europe/Madrid", "Madrid", "Madrid"},
                {"Europe/Athens", "Athen", "Athens"},
                {"Europe/Istanbul", "Istanbul", "Istanbul"},
                {"Europe/Moscow", "Moskau", "Moscow"},
                {"Asia/Dubai", "Dubai", "Dubai"},
                {"Asia/Kolkata", "Neu-Delhi", "New Delhi"},
                {"Asia/Bangkok", "Bangkok", "Bangkok"},
                {"Asia/Shanghai", "Peking", "Beijing"},
                {"Asia/Tokyo", "Tokio", "Tokyo"},
                {"Australia/Sydney", "Sydney", "Sydney"},
                {"Pacific/Auckland", "Auckland", "Auckland"},
                {"America/New_York", "New York", "New York"},
                {"America/Chicago", "Chicago", "Chicago"},
                {"America/Denver", "Denver", "Denver"},
                {"America/Los_Angeles", "Los Angeles", "Los Angeles"},
                {"America/Sao_Paulo", "S\u00e3o Paulo", "S\u00e3o Paulo"},
                {"America/Mexico_City", "Mexiko-Stadt", "Mexico City"},
                {"Africa/Cairo", "Kairo", "Cairo"},
                {"Africa/Johannesburg", "Johannesburg", "Johannesburg"},
                {"Pacific/Honolulu", "Honolulu", "Honolulu"}};
        for (String[] c : staedte) if (c[0].equals(zone)) return german ? c[1] : c[2];
        // Fallback for zones outside the table: the last path segment with underscores as spaces,
        // e.g. "America/Argentina/Buenos_Aires" gives "Buenos Aires".
        int i = zone.lastIndexOf('/');
        String s = i >= 0 ? zone.substring(i + 1) : zone;
        return s.replace('_', ' ');
    }

    // Welche Weltstädte sollen erscheinen? Bis zu 4.
    void weltuhrWahl() {
        menue(new Ebene() {
            public Punkte bauen() {
                Punkte p = new Punkte(t("Weltuhr: St\u00e4dte", "World clock: cities"));
                final List<String> wahl = new ArrayList<>();
                for (String z : weltuhrZonen()) if (z.length() > 0) wahl.add(z);
                for (String zone : WELT_ZONEN) {
                    SimpleDateFormat f = new SimpleDateFormat(ep.getBoolean("h24", true) ? "HH:mm" : "h:mm a", Locale.ROOT);
                    f.setTimeZone(TimeZone.getTimeZone(zone));
                    p.add((wahl.contains(zone) ? "\u2611 " : "\u2610 ") + stadtName(zone),
                            f.format(new Date()), new Runnable() {
                        public void run() {
                            if (wahl.contains(zone)) wahl.remove(zone);
                            else {
                                // The limit of 4 is checked only when adding; removing is always
                                // allowed. Removing the last city stores "", which weltuhrZonen()
                                // reads as an empty list rather than the defaults.
                                if (wahl.size() >= 4) {
                                    hinweis(t("H\u00f6chstens 4 St\u00e4dte.", "At most 4 cities."));
                                    return;
                                }
                                wahl.add(zone);
                            }
                            ep.edit().putString("weltuhr", TextUtils.join(",", wahl)).apply();
                            widgetsNeu();
                            menueNeu();
                            if (overlay != null && "seite:uhr".equals(overlay.getTag()))
                                uhrSeite(uhrTab);
                        }
                    });
                }
                return p;
            }
        });
    }

    // ===== MONDPHASE =====
    // Bezugspunkt und synodischer Monat reichen für die Phase.
    static double mondPhase(long ms) {
        // Returns the phase as a fraction in [0, 1), where 0 is new moon and 0.5 is full moon.
        // Java's % keeps the sign of the dividend, so instants before the reference give a
        // negative remainder, which is shifted up by 1.
        double tage = (ms - 947182440000L) / 86400000.0; // bekannter Neumond 2000-01-06
        double lunation = 29.530588853;
        double phase = (tage / lunation) % 1.0;
        return phase < 0 ? phase + 1.0 : phase;
    }

    // Den Mond malen: dunkler Kreis, darüber zeilenweise der beleuchtete Teil.
    void mondZeichnen(Canvas canvas, float cx, float cy, float r, double phase) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(d.hell ? 0xFF9AA3AD : 0xFF3A4250);
        canvas.drawCircle(cx, cy, r, p);
        // Beleuchteter Teil.
        p.setColor(0xFFF4ECC8);
        // The stroke is wider than the 1-pixel row step so neighbouring rows overlap without gaps.
        p.setStrokeWidth(1.6f);
        // For phase below 0.5 the lit part runs from half*wpl to the right edge, and from 0.5 on
        // it runs from the left edge to -half*wpl. At phase 0, wpl = 1 and the span is empty; at
        // 0.25, wpl = 0 and the right half is lit; at 0.5, wpl = -1 and the whole row is lit.
        double wpl = Math.cos(2 * Math.PI * phase);
        for (float y = -r; y <= r; y += 1f) {
            float half = (float) Math.sqrt(Math.max(0, r * r - y * y));
            float lichL, lichR;
            if (phase < 0.5) {
                lichL = (float) (half * wpl); lichR = half;
            } else {
                lichL = -half; lichR = (float) (-half * wpl);
            }
            if (lichR > lichL) canvas.drawLine(cx + lichL, cy + y, cx + lichR, cy + y, p);
        }
    }

    String mondName(double phase) {
        // Rounds to the nearest eighth. The % 8 folds phases near 1 back to new moon, e.g. 0.97 *
        // 8 + 0.5 = 8.26, floor 8, index 0.
        int s = (int) Math.floor(phase * 8 + 0.5) % 8;
        String[] de = {"Neumond", "Zunehmende Sichel", "Erstes Viertel", "Zunehmender Mond",
                "Vollmond", "Abnehmender Mond", "Letztes Viertel", "Abnehmende Sichel"};
        String[] en = {"New moon", "Waxing crescent", "First quarter", "Waxing gibbous",
                "Full moon", "Waning gibbous", "Last quarter", "Waning crescent"};
        return german ? de[s] : en[s];
    }

    // ===== FEIERTAGE =====
    static Calendar ostern(int j) {
        // Integer arithmetic for Gregorian Easter Sunday. Every division must stay integer
        // division. mo comes out as 3 or 4 and is 1-based, e.g. h + l - 7m + 114 = 123 gives month
        // 3, day 31.
        int a = j % 19, b = j / 100, c = j % 100;
        int d = b / 4, e = b % 4, f = (b + 8) / 25;
        int g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30;
        int i = c / 4, k = c % 4;
        int l = (32 + 2 * e + 2 * i - h - k) % 7;
        int m = (a + 11 * h + 22 * l) / 451;
        int mo = (h + l - 7 * m + 114) / 31;
        int day = (h + l - 7 * m + 114) % 31 + 1;
        Calendar ostersonntag = Calendar.getInstance();
        // clear() zeroes the time fields, so Easter lies at local midnight and compares cleanly
        // with the truncated "today".
        ostersonntag.clear(); ostersonntag.set(j, mo - 1, day);
        return ostersonntag;
    }

    // [Name, Datum, Tage]
    Object[] naechsterFeiertag() {
        Calendar heute = Calendar.getInstance();
        heute.set(Calendar.HOUR_OF_DAY, 0);
        heute.set(Calendar.MINUTE, 0);
        heute.set(Calendar.SECOND, 0);
        heute.set(Calendar.MILLISECOND, 0);
        int jahr = heute.get(Calendar.YEAR);
        // Also scans next year so that a date after the last holiday of this year still finds one.
        for (int j = jahr; j <= jahr + 1; j++) {
            List<Object[]> ft = new ArrayList<>();
            Calendar os = ostern(j);
            // Feste Tage.
            int[][] fest = {{0, 1}, {4, 1}, {9, 3}, {11, 24}, {11, 25}, {11, 26}, {11, 31}};
            String[] festDe = {"Neujahr", "Tag der Arbeit", "Tag der Deutschen Einheit",
                    "Heiligabend", "1. Weihnachtstag", "2. Weihnachtstag", "Silvester"};
            String[] festEn = {"New Year's Day", "Labour Day", "German Unity Day",
                    "Christmas Eve", "Christmas Day", "Boxing Day", "New Year's Eve"};
            for (int k = 0; k < fest.length; k++) {
                // This local d shadows the Design field d inside the loop.
                Calendar d = Calendar.getInstance();
                d.clear(); d.set(j, fest[k][0], fest[k][1]);
                ft.add(new Object[]{german ? festDe[k] : festEn[k], d});
            }
            // Bewegliche Feste.
            int[] ofs = {-2, 0, 1, 39, 49, 50};
            String[] beweglichDe = {"Karfreitag", "Ostersonntag", "Ostermontag", "Christi Himmelfahrt", "Pfingstsonntag", "Pfingstmontag"};
            String[] beweglichEn = {"Good Friday", "Easter Sunday", "Easter Monday", "Ascension Day", "Whit Sunday", "Whit Monday"};
            for (int k = 0; k < ofs.length; k++) {
                Calendar d = (Calendar) os.clone();
                d.add(Calendar.DAY_OF_MONTH, ofs[k]);
                ft.add(new Object[]{german ? beweglichDe[k] : beweglichEn[k], d});
            }
            Object[] bestes = null;
            for (Object[] e : ft) {
                Calendar fd = (Calendar) e[1];
                // A holiday on today is not before the midnight-truncated today, so it is returned
                // with 0 days. Ties keep the earlier list entry because only a strictly earlier
                // date replaces it.
                if (fd.before(heute)) continue;
                if (bestes == null || fd.before((Calendar) bestes[1])) bestes = e;
            }
            if (bestes != null) {
                Calendar fd = (Calendar) bestes[1];
                // Rounding absorbs 23- or 25-hour days around daylight-saving changes, which plain
                // division would turn into an off-by-one.
                long tage = Math.round((fd.getTimeInMillis() - heute.getTimeInMillis()) / 86400000.0);
                return new Object[]{bestes[0], fd.getTime(), (int) tage};
            }
        }
        return new Object[]{"", new Date(), 0};
    }

    // ===== COUNTDOWN =====
    long countdownTage(String iso) {
        try {
            Date ziel = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(iso);
            Calendar heute = Calendar.getInstance();
            heute.set(Calendar.HOUR_OF_DAY, 0);
            heute.set(Calendar.MINUTE, 0);
            heute.set(Calendar.SECOND, 0);
            heute.set(Calendar.MILLISECOND, 0);
            // Past dates give negative days. An empty or unparseable stored date yields 0, the
            // same as today.
            return Math.round((ziel.getTime() - heute.getTimeInMillis()) / 86400000.0);
        } catch (Exception e) { return 0; }
    }

    void countdownEinstellen() {
        eingabe(t("Countdown: Wof\u00fcr?", "Countdown: what for?"), ep.getString("countdownName", ""), false,
                new Eingabe() {
                    public void fertig(final String name) {
                        String iso = ep.getString("countdownDatum", "");
                        String vorgabe = "";
                        try {
                            if (iso.length() > 0)
                                vorgabe = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT)
                                        .format(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(iso));
                        } catch (Exception e) { }
                        eingabe(t("Datum (TT.MM.JJJJ)", "Date (DD.MM.YYYY)"), vorgabe, false, new Eingabe() {
                            public void fertig(String datum) {
                                try {
                                    SimpleDateFormat f = new SimpleDateFormat("d.M.yyyy", Locale.ROOT);
                                    // Non-lenient parsing rejects impossible dates such as day 31
                                    // in a 30-day month instead of rolling them over. The pattern
                                    // d.M.yyyy accepts one- or two-digit day and month.
                                    f.setLenient(false);
                                    Date d = f.parse(datum.trim().replace('/', '.').replace('-', '.'));
                                    // The name is stored only once a valid date has been entered.
                                    // Both values are written in one edit.
                                    ep.edit().putString("countdownName", name.trim())
                                            .putString("countdownDatum", new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(d))
                                            .apply();
                                    widgetsNeu();
                                } catch (Exception e) {
                                    hinweis(t("Datum bitte so eingeben: 24.12.2026", "Please enter the date like this: 24.12.2026"));
                                }
                            }
                        });
                    }
                });
    }

    // ===== NOTIZ =====
    void notizBearbeiten() {
        eingabe(t("Notiz", "Note"), ep.getString("notiz", ""), false, new Eingabe() {
            public void fertig(String notiz) {
                ep.edit().putString("notiz", notiz).apply();
                widgetsNeu();
            }
        });
    }

    // ===== TIMER UND STOPPUHR =====
    boolean timerLaeuft() { return timerEnde > 0; }

    long timerRestJetzt() {
        // Running when timerEnde > 0; the result is clamped so it never goes negative after
        // expiry. While paused, timerRest holds the remainder.
        return timerEnde > 0 ? Math.max(0, timerEnde - System.currentTimeMillis()) : timerRest;
    }

    long stoppZeit() {
        return stoppGesamt + (stoppLaeuft ? System.currentTimeMillis() - stoppStart : 0);
    }

    String dauerText(long ms, boolean zehntel) {
        // Without tenths it rounds up, so 65432 ms shows 01:06 and a countdown reaches 00:00 only
        // at the very end. With tenths it truncates and gives 01:05,4.
        long sek = zehntel ? ms / 1000 : (ms + 999) / 1000; // ohne Zehntel auf volle Sekunden aufrunden
        long h = sek / 3600, m = (sek / 60) % 60, s = sek % 60;
        String z = h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s) : String.format(Locale.ROOT, "%02d:%02d", m, s);
        if (zehntel) z += "," + (ms / 100) % 10;
        return z;
    }

    void timerStart() { if (timerRest > 0) { timerEnde = System.currentTimeMillis() + timerRest; sekundenTakt.run(); } }

    /**
     * The remaining time must be read before timerEnde is zeroed, because timerRestJetzt uses
     * timerEnde to decide whether the timer runs.
     */
    void timerPause() { if (timerEnde > 0) { timerRest = timerRestJetzt(); timerEnde = 0; } widgetsNeu(); }

    void timerReset() { timerEnde = 0; timerRest = 0; tonAus(); widgetsNeu(); }

    void timerFertig() {
        // The state is cleared first so timerLaeuft() is already false while the dialog or notice
        // is shown.
        timerEnde = 0; timerRest = 0;
        try {
            Uri u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            // Falls back to the notification sound when no alarm sound is set. The tone is stopped
            // automatically after 60000 ms.
            timerTon = RingtoneManager.getRingtone(this, u == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : u);
            if (timerTon != null) timerTon.play();
            ui.postDelayed(new Runnable() { public void run() { tonAus(); } }, 60000);
        } catch (Exception e) { }
        if (hasWindowFocus())
            frage("\u23f2 Timer", t("Die Zeit ist um.", "Time is up."),
                    "\u2714 OK", new Runnable() { public void run() { tonAus(); } },
                    t("Nochmal", "Again"), new Runnable() {
                        // "Again" restarts with the stored last duration, defaulting to 300000 ms.
                        public void run() { tonAus(); timerRest = ep.getLong("timerLetzt", 300000); timerStart(); }
                    });
        else hinweis("\u23f2 " + t("Timer: Die Zeit ist um.", "Timer: time is up."));
        // Offene Uhrseite auffrischen.
        if (overlay != null && "seite:uhr".equals(overlay.getTag())) uhrSeite(uhrTab);
    }

    void tonAus() {
        try { if (timerTon != null) timerTon.stop(); } catch (Exception e) { }
        timerTon = null;
    }

    void stoppStartPause() {
        // stoppZeit() must run while stoppLaeuft is still true, so the current running segment is
        // folded into stoppGesamt.
        if (stoppLaeuft) { stoppGesamt = stoppZeit(); stoppLaeuft = false; }
        else { stoppStart = System.currentTimeMillis(); stoppLaeuft = true; sekundenTakt.run(); }
        widgetsNeu();
    }

    // Einen Knopf auf der Uhrseite anlegen; beim Drücken merkt er sich als Fokus.
    View uhrKnopf(LinearLayout row, String text, final String schluessel, final Runnable aktion, Map<String, View> liste) {
        // The focus key is set before the action runs, so the action already sees its own button
        // as focused.
        View k = knopf(text, new Runnable() { public void run() { uhrFokus = schluessel; aktion.run(); } });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only buttons after the first in a row get a left gap.
        lp.setMargins(row.getChildCount() == 0 ? 0 : dp(10f), 0, 0, dp(10f));
        row.addView(k, lp);
        // A duplicate key replaces the earlier view in the map.
        liste.put(schluessel, k);
        return k;
    }

    // Eine zentrierte Zeile für die Uhrknöpfe.
    LinearLayout uhrZeile(LinearLayout wrap) {
        LinearLayout r = new LinearLayout(this); r.setGravity(Gravity.CENTER_HORIZONTAL);
        wrap.addView(r, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return r;
    }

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

        Map<String, View> musikFokus = new HashMap<>();
        LinearLayout tasten = uhrZeile(seite);
        tasten.setPadding(0, dp(14f), 0, 0);
        uhrKnopf(tasten, "⏮ " + t("Zurück", "Previous"), "vor", () -> medienTaste(KeyEvent.KEYCODE_MEDIA_PREVIOUS), musikFokus);
        View pp = uhrKnopf(tasten, "⏯ " + t("Abspielen/Pause", "Play/pause"), "pp", () -> medienTaste(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), musikFokus);
        uhrKnopf(tasten, "⏭ " + t("Weiter", "Next"), "nach", () -> medienTaste(KeyEvent.KEYCODE_MEDIA_NEXT), musikFokus);
        LinearLayout lautstaerkeZeile = uhrZeile(seite);
        uhrKnopf(lautstaerkeZeile, "🔉 " + t("Leiser", "Quieter"), "leiser", () -> { if (am != null) am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI); }, musikFokus);
        uhrKnopf(lautstaerkeZeile, "🔊 " + t("Lauter", "Louder"), "lauter", () -> { if (am != null) am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI); }, musikFokus);
        Intent app = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC);
        // The music-app button is offered only when some app answers the music category.
        if (getPackageManager().resolveActivity(app, 0) != null) {
            uhrKnopf(lautstaerkeZeile, "🎵 " + t("Musik-App", "Music app"), "app", () -> {
                // Launch failures are ignored, so the button simply does nothing.
                try { app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(app); } catch (Exception ignored) {}
            }, musikFokus);
        }
        View merk = musikFokus.get(uhrFokus);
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

    // -------- Hintergrund (live) --------
    // Hintergrundbild und die Abdunklung darüber.
    ImageView hgBild;

    // Je GLX-Bild: hell (true) oder dunkel.
    List<Boolean> glxHellListe;

    // Aktuelles Foto des Bilder-Widgets.
    Bitmap rahmenBild;
    final Runnable rahmenTakt = new Runnable() {
        public void run() {
            // Dropping any pending copy of this task keeps at most one scheduled tick.
            ui.removeCallbacks(this);
            if (bilderWidgetDa()) rahmenNaechstes(false);
        }
    };

    // Nächstes zufälliges Foto für das Bilder-Widget laden; ohne "sofort" höchstens alle 15 s.
    void rahmenNaechstes(boolean sofort) {
        // Only one load at a time. Without media permission nothing is loaded and no timer is set.
        if (rahmenLaedt || !bilderErlaubt()) return;
        // Timer ticks come every 20 s, but a non-immediate request within 15 s of the last load is
        // ignored.
        if (!sofort && System.currentTimeMillis() - rahmenZuletzt < 15000L) return;
        rahmenZuletzt = System.currentTimeMillis();
        rahmenLaedt = true;
        // Decode width is at least 240 dp or a third of the screen width, whichever is larger.
        final int breite = Math.max(dp(240), getResources().getDisplayMetrics().widthPixels / 3);
        arbeit.execute(new Runnable() { public void run() {
            Bitmap b = null;
            Cursor c = null;
            try {
                c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media._ID}, null, null, null);
                if (c != null && c.getCount() > 0) {
                    // bis zu drei Versuche, falls ein Bild nicht lesbar ist
                    for (int i = 0; i < 3 && b == null; i++) {
                        c.moveToPosition(new Random().nextInt(c.getCount()));
                        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
                        b = Programme.bild(Haupt.this, uri.toString(), breite);
                    }
                }
            } catch (Throwable e) {
            } finally { if (c != null) c.close(); }
            final Bitmap fb = b;
            ui.post(new Runnable() { public void run() {
                // This flag is cleared on the UI thread, where it was set, so the guard above sees
                // a consistent value.
                rahmenLaedt = false;
                if (fb != null) rahmenBild = fb;
                widgetsNeu();
                ui.removeCallbacks(rahmenTakt);
                // The next tick is only scheduled after a successful load. After a failure the
                // rotation stops until something calls rahmenNaechstes again.
                if (fb != null) ui.postDelayed(rahmenTakt, 20000L);
            }});
        }});
    }

    /**
     * Decimal gigabytes with a comma: 1500000000 bytes gives "1,5 GB". Locale.ROOT fixes the dot
     * that is then replaced.
     */
    static String gb(long b) { return String.format(Locale.ROOT, "%.1f GB", b / 1e9).replace('.', ','); }

    // Hintergrundart:
    // "bild:/Pfad" = einzelnes Bild vom Datenspeicher, "ordner:<id>" = zufällig aus einem
    // Ordner der Fotogalerie, "glx:NN" = bestimmtes GLX-Bild, "wechsel" = alle im Wechsel,
    // "vorlage:NN" = erzeugte Vorlage.
    // Lädt, weichzeichnet und passt im Hintergrund ein und zeigt das Ergebnis an.
    void hintergrundSetzen() {
        final String art = hgArt();
        final int weich = ep.getInt("weich", 0);
        // Zu hell wirkende Bilder dunkler abdimmen; dunkle bleiben bei der Grundstärke.
        final int dimmen = ep.getInt("dimmen", 25);
        int eff = dimmen;
        // Bright GLX pictures are dimmed by at least 45 percent. Dark ones and all other kinds use
        // the stored value unchanged.
        if (art.startsWith("glx:") && glxHell(glxNr(art))) eff = Math.max(dimmen, 45);
        // The dimming percentage becomes the alpha byte of a black colour: 25 gives 25*255/100 =
        // 63 (0x3F000000) and 45 gives 114 (0x72000000). With Kachel.hgDunkel off the colour is 0,
        // which is fully transparent.
        final int schwarz = Kachel.hgDunkel ? (((eff * 255 / 100) << 24)) : 0;
        dunkel.setBackgroundColor(schwarz);
        // The old timer is removed first, so only one rotation is ever pending. Only rotating
        // kinds set a new one, at least one minute later (the default 5 gives 300000 ms).
        ui.removeCallbacks(hgTakt);
        if (art.equals("wechsel") || art.startsWith("ordner:")) {
            ui.postDelayed(hgTakt, Math.max(1, ep.getInt("hgMinuten", 5)) * 60000L);
        }
        arbeit.execute(new Runnable() {
            public void run() {
                Bitmap roh = null;
                if (art.startsWith("bild:")) roh = Hintergrund.ladeBild(art.substring(5));
                else if (art.startsWith("glx:")) roh = glxBild(glxNr(art),
                        getResources().getDisplayMetrics().widthPixels);
                else if (art.equals("wechsel")) roh = glxBild(new Random().nextInt(glxAnzahl()),
                        getResources().getDisplayMetrics().widthPixels);
                else if (art.startsWith("ordner:")) roh = ordnerBild(art.substring(7));
                // Fallback order: if the chosen source gives no picture, GLX picture 0 is tried;
                // template kinds skip straight to the generated template.
                if (roh == null && !art.startsWith("vorlage:"))
                    roh = glxBild(0, getResources().getDisplayMetrics().widthPixels);
                if (roh == null) {
                    int nr = 0;
                    // The number after the first colon picks the template. For "wechsel", indexOf
                    // gives -1 and the whole string fails to parse, as does a "bild:" path, so
                    // both fall back to template 0.
                    try { nr = Integer.parseInt(art.substring(art.indexOf(':') + 1)); } catch (Exception e) {}
                    roh = Hintergrund.vorlage(getCacheDir(), nr, d);
                }
                DisplayMetrics dm = getResources().getDisplayMetrics();
                final Bitmap b = Hintergrund.einpassen(Hintergrund.weich(roh, weich),
                        dm.widthPixels, dm.heightPixels, ep.getInt("hgPassen", 0),
                        ep.getInt("hgLage", 0), ep.getInt("hgZoom", 100));
                ui.post(new Runnable() { public void run() {
                    hgGrund = b;
                    hgBild.setImageBitmap(b);
                }});
            }
        });
    }

    /**
     * Never returns less than 1, so Random.nextInt always gets a positive bound and the gallery
     * shows at least one picture tile, even if the list could not be read.
     */
    int glxAnzahl() { glxListe(); return Math.max(1, glxHellListe.size()); }
    boolean glxHell(int nr) { glxListe(); return nr >= 0 && nr < glxHellListe.size() && glxHellListe.get(nr); }
    /**
     * Everything after "glx:" is parsed; a missing or non-numeric number gives picture 0.
     */
    int glxNr(String art) { int nr = 0; try { nr = Integer.parseInt(art.substring(4)); } catch (Exception e) {} return nr; }
    /**
     * Read only once. If reading fails, the list stays empty and is not retried, so every picture
     * counts as dark. Lines with fewer than two fields are skipped, so list positions count only
     * complete lines.
     */
    synchronized void glxListe() {
        if (glxHellListe != null) return;
        glxHellListe = new ArrayList<Boolean>();
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(
                    getAssets().open("hg/liste.txt"), "UTF-8"));
            String z;
            while ((z = r.readLine()) != null) {
                String[] p = z.split(";");
                if (p.length >= 2) glxHellListe.add(p[1].equals("1"));  // 1 = hell -> dunkler abdimmen
            }
            r.close();
        } catch (Exception e) {}
    }

    // Ein gebündeltes GLX-Bild aus den Assets, auf die Zielbreite verkleinert.
    Bitmap glxBild(int nr, int ziel) {
        try {
            InputStream in = getAssets().open(String.format(Locale.ROOT, "hg/%02d.jpg", nr));
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The loop treats 1920 as the source width and doubles inSampleSize while the next
            // halving still reaches the target width. For example, a target of 480 gives 2, then
            // 4, and stops before 8 (1920/8 = 240 < 480), so the image decodes about 480 wide. A
            // target of 1920 or more keeps 1.
            opt.inSampleSize = 1;
            while (1920 / (opt.inSampleSize * 2) >= ziel) opt.inSampleSize *= 2;
            Bitmap b = BitmapFactory.decodeStream(in, null, opt);
            in.close();
            return b;
        } catch (Exception e) { return null; }
    }

    // Ein zufälliges Bild aus einem Fotogalerie-Ordner.
    Bitmap ordnerBild(String ordnerId) {
        if (!bilderErlaubt()) return null;
        Cursor c = null;
        try {
            c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.BUCKET_ID + "=?",
                    new String[]{ordnerId}, null);
            // Returns null when the folder has no pictures, so the caller falls back to GLX
            // picture 0.
            if (c == null || c.getCount() == 0) return null;
            c.moveToPosition(new Random().nextInt(c.getCount()));
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
            return Programme.bild(this, uri.toString(), getResources().getDisplayMetrics().widthPixels);
        } catch (Throwable t) { return null;
        } finally { if (c != null) c.close(); }
    }

    // Ordner der Fotogalerie für den Hintergrund wählen.
    void hgOrdnerWahl() {
        if (!bilderErlaubt()) {
            // Android 13 (API 33) and later use READ_MEDIA_IMAGES, older versions
            // READ_EXTERNAL_STORAGE. The method returns right after asking, and the folder list is
            // only built on a later call once access is granted.
            try { requestPermissions(new String[]{Build.VERSION.SDK_INT >= 33
                    ? android.Manifest.permission.READ_MEDIA_IMAGES : android.Manifest.permission.READ_EXTERNAL_STORAGE}, 9); } catch (Exception e) {}
            return;
        }
        final List<String> ids = new ArrayList<String>(), namen = new ArrayList<String>();
        final Map<String, Integer> anz = new HashMap<String, Integer>();
        Cursor c = null;
        try {
            c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME},
                    null, null, null);
            while (c != null && c.moveToNext()) {
                String id = c.getString(0), nm = c.getString(1);
                if (id == null) continue;
                // Folders keep the order in which they first appear, with a picture count per
                // folder. A missing name is shown as "?".
                if (!anz.containsKey(id)) { ids.add(id); namen.add(nm != null ? nm : "?"); anz.put(id, 0); }
                anz.put(id, anz.get(id) + 1);
            }
        } catch (Throwable e) {
        } finally { if (c != null) c.close(); }
        if (ids.isEmpty()) {
            meldung(t("Keine Bilder gefunden", "No pictures found"), t(
                "Auf diesem Gerät gibt es noch keine Bilder-Ordner. Kopiere Bilder zum Beispiel mit dem "
                + "GLX Explorer in einen Ordner (etwa Pictures/Hintergrund).",
                "There are no picture folders on this device yet. Copy pictures into a folder (e.g. "
                + "Pictures/Background), for example with GLX Explorer."));
            return;
        }
        List<String> etiketten = new ArrayList<String>();
        for (int i = 0; i < ids.size(); i++) etiketten.add("\ud83d\udcc1 " + namen.get(i) + "  (" + anz.get(ids.get(i)) + ")");
        auswahl(t("Ordner für den Hintergrund", "Folder for the background"), etiketten, -1, new Auswahl() {
            public void gewaehlt(int pos) {
                // The folder name is stored next to its id so it can be shown without a new query.
                ep.edit().putString("hintergrund", "ordner:" + ids.get(pos)).putString("hgOrdnerName", namen.get(pos)).apply();
                allesNeu(true);
            }
        });
    }

    void hgMinutenWahl() {
        final int[] w = {1, 2, 5, 10, 15, 30, 60};
        List<String> punkte = new ArrayList<String>();
        // Index 2 is 5 minutes, the default. A stored value not in the list also leaves this
        // preselected.
        int akt = 2;
        for (int i = 0; i < w.length; i++) {
            punkte.add(w[i] + " " + t("Minuten", "minutes"));
            if (w[i] == ep.getInt("hgMinuten", 5)) akt = i;
        }
        auswahl(t("Bild wechseln alle", "Change picture every"), punkte, akt, new Auswahl() {
            public void gewaehlt(int pos) {
                ep.edit().putInt("hgMinuten", w[pos]).apply();
                hintergrundSetzen();
            }
        });
    }

    // Galerie der GLX-Hintergründe als Kacheln; die erste Kachel wählt alle im Wechsel.
    void hintergrundGalerie() {
        menueMerken(); menueSchliessen();
        LinearLayout ziel = seiteVoll("seite:hgwahl",
                t("Hintergrund wählen", "Choose background"), null);
        final int anzahl = glxAnzahl();
        // Two columns only on narrow touch screens, otherwise four.
        final int spalten = touch && schmal ? 2 : 4;
        final int abstand = dp(14);
        // Example: a page width of 1000 px, 4 columns and a 14 px gap give (1000 - 42) / 4 = 239
        // px wide tiles, and 239 * 9 / 16 = 134 px high.
        final int kw = (seitenBreite() - (spalten - 1) * abstand) / spalten;
        final int kh = kw * 9 / 16;   // 16:9
        final String art = hgArt();
        LinearLayout zeile = null;
        FrameLayout erste = null;
        // Position -1 is the "all, changing" tile. Shifting by one makes a new row start every
        // spalten tiles, and the first tile of a row gets no left margin.
        for (int nr = -1; nr < anzahl; nr++) {
            if ((nr + 1) % spalten == 0) {
                zeile = new LinearLayout(this);
                zeile.setClipChildren(false);
                LinearLayout.LayoutParams zp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                zp.setMargins(0, 0, 0, abstand);
                ziel.addView(zeile, zp);
            }
            final int bildNr = nr;
            final FrameLayout kachel = new FrameLayout(this);
            kachel.setFocusable(true); kachel.setClickable(true);
            kachel.setPadding(dp(4), dp(4), dp(4), dp(4));
            final GradientDrawable norm = new GradientDrawable();
            norm.setCornerRadius(dp(12)); norm.setColor(0x33000000);
            final GradientDrawable fokusGrund = new GradientDrawable();
            fokusGrund.setCornerRadius(dp(12)); fokusGrund.setColor(d.akzent);
            fokusGrund.setStroke(dp(2), 0xFFFFFFFF);
            StateListDrawable zustaende = new StateListDrawable();
            zustaende.addState(new int[]{android.R.attr.state_focused}, fokusGrund);
            zustaende.addState(new int[]{android.R.attr.state_pressed}, fokusGrund);
            zustaende.addState(new int[0], norm);
            kachel.setBackground(zustaende);
            kachel.setOnFocusChangeListener(knopfFokus);
            final ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setClipToOutline(true);
            GradientDrawable bildGrund = new GradientDrawable();
            bildGrund.setCornerRadius(dp(9)); bildGrund.setColor(0xFF202020);
            iv.setBackground(bildGrund);
            kachel.addView(iv, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            TextView name = text(nr < 0 ? "\ud83d\udd00 " + t("Alle im Wechsel", "All, changing") : "", 15, 0xFFFFFFFF);
            name.setShadowLayer(dp(3), 0, dp(1), 0xEE000000);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            FrameLayout.LayoutParams np = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
            np.setMargins(dp(10), 0, 0, dp(8));
            kachel.addView(name, np);
            // && binds before ||, so the -1 tile is marked only for "wechsel" and picture tiles
            // only for their own "glx:" number.
            boolean gewaehlt = nr < 0 && art.equals("wechsel") || art.equals("glx:" + nr);
            if (gewaehlt) {
                TextView haken = text("\u2714", 22, 0xFFFFFFFF);
                haken.setShadowLayer(dp(3), 0, dp(1), 0xEE000000);
                FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
                hp.setMargins(0, dp(6), dp(10), 0);
                kachel.addView(haken, hp);
                // The selected tile always takes focus. If none is selected, GLX picture 0 gets
                // it, not the "all" tile.
                erste = kachel;
            }
            kachel.setOnClickListener(new View.OnClickListener() { public void onClick(View vv) {
                ep.edit().putString("hintergrund", bildNr < 0 ? "wechsel" : "glx:" + bildNr).apply();
                if (bildNr < 0) hinweis(t("Wechselt alle ", "Changes every ") + ep.getInt("hgMinuten", 5) + t(" Minuten.", " minutes."));
                overlaySchliessen();
                allesNeu(true);
            }});
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(kw, kh);
            cp.setMargins((nr + 1) % spalten == 0 ? 0 : abstand, 0, 0, 0);
            zeile.addView(kachel, cp);
            if (erste == null && nr == 0) erste = kachel;
            // The "all" tile previews picture 0. Previews are decoded at least 240 px wide.
            final int vorschauNr = nr < 0 ? 0 : nr;
            arbeit.execute(new Runnable() { public void run() {
                final Bitmap b = glxBild(vorschauNr, Math.max(240, kw));
                ui.post(new Runnable() { public void run() { if (b != null) iv.setImageBitmap(b); } });
            }});
        }
        fokusAuf(erste);
    }

    Ebene schonerMenue() {
        return new Ebene() { public Punkte bauen() {
            Punkte p = new Punkte(t("Bildschirmschoner", "Screensaver"));
            final String art = ep.getString("schonerArt", "glx");
            final String[] wert = {"glx", "ordner", "video", "widget:uhr", "widget:analog", "widget:timer", "widget:wetter", "widget:wetter7", "widget:weltuhr", "widget:kalender"};
            final List<String> namen = Arrays.asList(
                    t("GLX-Bilder im Wechsel", "GLX pictures, changing"),
                    t("Bilder aus Ordner (wie Hintergrund)", "Pictures from folder (as background)"),
                    t("Eigenes Video", "Own video"),
                    "Widget: " + widgetName("uhr"), "Widget: " + widgetName("analog"), "Widget: " + widgetName("timer"),
                    "Widget: " + widgetName("wetter"), "Widget: " + widgetName("wetter7"),
                    "Widget: " + widgetName("weltuhr"), "Widget: " + widgetName("kalender"));
            // An unknown stored kind gives -1, and the first name is then shown.
            int akt = Arrays.asList(wert).indexOf(art);
            p.add("\u25b6 " + t("Vorschau", "Preview"), null, new Runnable() { public void run() { schonerVorschau(); } });
            p.add("\ud83c\udf19 " + t("Inhalt", "Content"), akt >= 0 ? namen.get(akt) : namen.get(0), new Runnable() { public void run() {
                auswahl(t("Inhalt", "Content"), namen, Arrays.asList(wert).indexOf(ep.getString("schonerArt", "glx")), new Auswahl() { public void gewaehlt(int pos) {
                    ep.edit().putString("schonerArt", wert[pos]).apply();
                    // Position 2 must stay "video" in wert; wert and namen share positions and
                    // must be kept in the same order.
                    if (pos == 2) videoWahl();   // Video gewählt: gleich mitwählen
                }});
            }});
            p.add("\ud83c\udfac " + t("Video wählen", "Choose video"), ep.getString("schonerVideoName", t("keins", "none")), new Runnable() { public void run() { videoWahl(); } });
            p.add("\ud83d\udd52 " + t("Uhr anzeigen", "Show clock"), anAus("schonerUhr", true), umschalten("schonerUhr", true));
            p.add("\u23f1 " + t("Bild wechseln alle", "Change picture every"), ep.getInt("hgMinuten", 5) + " min", new Runnable() { public void run() { hgMinutenWahl(); } });
            p.add("\u2714 " + t("Als Bildschirmschoner einschalten", "Switch on as screensaver"), null, new Runnable() { public void run() {
                // The hint only shows if the settings screen opened. A device without it throws,
                // and the manual path is shown instead.
                try { startActivity(new Intent(Settings.ACTION_DREAM_SETTINGS)); hinweis(t("Dort „GLX Launcher“ auswählen.", "Select \"GLX Launcher\" there.")); }
                catch (Exception e) { meldung(t("Bildschirmschoner", "Screensaver"),
                        t("Dieses Gerät lässt die Auswahl nicht direkt zu. Einstellungen > Gerät > Bildschirmschoner (oder Display > Bildschirmschoner) > GLX Launcher.",
                              "This device does not allow choosing it directly. Settings > Device > Screensaver (or Display > Screensaver) > GLX Launcher.")); }
            }});
            return p;
        }};
    }

    // ===============================================================
    //   Modell
    // ===============================================================
    static final class App {
        String pkg;
        String komp;
        String name;
        Intent start;
        Drawable sym;
        Drawable banner;
        long installiert;
    }

    // ===============================================================
    //   Video-Wahl über MediaStore
    // ===============================================================
    void videoWahl() {
        // API 33 and above uses the media-specific video permission; older versions use external
        // storage read.
        String recht = Build.VERSION.SDK_INT >= 33
                ? "android.permission.READ_MEDIA_VIDEO" : android.Manifest.permission.READ_EXTERNAL_STORAGE;
        if (checkSelfPermission(recht) != PackageManager.PERMISSION_GRANTED) {
            // Returns without listing. Once permission is granted, the method has to be called
            // again.
            try { requestPermissions(new String[]{recht}, 10); } catch (Exception ignored) {}
            return;
        }
        final List<String> uris = new ArrayList<>();
        final List<String> namen = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME,
                            MediaStore.Video.Media.DURATION},
                    null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
            // Capped at 300 entries, newest first because of the DATE_ADDED DESC order.
            while (cursor != null && cursor.moveToNext() && uris.size() < 300) {
                uris.add(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        cursor.getLong(0)).toString());
                // A missing duration counts as 0 and adds no time suffix.
                long dauer = cursor.isNull(2) ? 0 : cursor.getLong(2);
                // The prefix is two UTF-16 chars plus a space, 3 chars in all, which is why the
                // chosen name is stored with substring(3) below. Changing the prefix means
                // changing that offset too.
                namen.add("\uD83C\uDFAC " + cursor.getString(1)
                        + (dauer > 0 ? "  (" + dauerText(dauer, false) + ")" : ""));
            }
        } catch (Throwable ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        if (uris.isEmpty()) {
            meldung(t("Keine Videos gefunden", "No videos found"),
                    t("Kopiere ein Video auf das Gerät (zum Beispiel mit dem GLX Explorer in den Ordner Movies) und wähle es dann hier.",
                    "Copy a video to the device (e.g. with GLX Explorer into the Movies folder), then choose it here."));
        } else {
            auswahl(t("Video für den Bildschirmschoner", "Video for the screensaver"), namen,
                    uris.indexOf(ep.getString("schonerVideo", "")), new Auswahl() {
                public void gewaehlt(int i) {
                    ep.edit().putString("schonerVideo", uris.get(i))
                            .putString("schonerVideoName", namen.get(i).substring(3))
                            .putString("schonerArt", "video").apply();
                }
            });
        }
    }

    void schonerAusOrdner() {}

    // Blendet den App-Hintergrund aus
    void hgFolgt(App a) {
        // Fades out only when the image is visible at all.
        if (hgApp.getAlpha() > 0) hgApp.animate().alpha(0).setDuration(300).start();
    }

    // ===============================================================
    //   Tasten
    // ===============================================================
    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // The edge view takes every key before any other mode. Keep this check first.
        if (randAnsicht != null) return randTaste(ev);
        // Vorschau: jede losgelassene Taste beendet sie, alle Tasten werden verschluckt
        if (vorschau != null) {
            // Only the release ends the preview. The press is swallowed too, so it never reaches
            // the views below.
            if (ev.getAction() == KeyEvent.ACTION_UP) vorschauEnde();
            return true;
        }

        // Beim Verschieben: ◀ ▶ schieben, OK oder Zurück setzt fest, ▲ ▼ wechseln die Reihe
        if (verschieben != null && ev.getAction() == KeyEvent.ACTION_DOWN) {
            int k = ev.getKeyCode();
            if (k == KeyEvent.KEYCODE_DPAD_RIGHT || k == KeyEvent.KEYCODE_DPAD_LEFT) {
                verschiebenSchritt(k == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
                return true;
            }
            if (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER || k == KeyEvent.KEYCODE_BACK) {
                verschiebenEnde();
                return true;
            }
            if (k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN) {
                verschiebenInReihe(k == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
                return true;
            }
        }
        // Beim Verschieben wird das Loslassen einer Taste verschluckt
        if (verschieben != null && ev.getAction() == KeyEvent.ACTION_UP) {
            return true;
        }
        // Menü offen: liegt der Fokus außerhalb, wird das Menü neu gebaut
        if (ev.getAction() == KeyEvent.ACTION_DOWN && menuePanel != null) {
            View f = getCurrentFocus();
            // Back always passes on to onBackPressed, which goes up one menu level; without focus
            // (touch mode) it would otherwise only rebuild the menu.
            if (f != null && istIn(f, menuePanel) || ev.getKeyCode() == KeyEvent.KEYCODE_BACK)
                return super.dispatchKeyEvent(ev);
            menueNeu();
            return true;
        }
        // Overlay offen: Richtungs- und OK-Tasten holen den Fokus ins Overlay
        if (ev.getAction() == KeyEvent.ACTION_DOWN && overlay != null && menuePanel == null) {
            int k = ev.getKeyCode();
            boolean richtung = k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN
                    || k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT
                    || k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER;
            View f = getCurrentFocus();
            // Consumed even if the overlay has no focusable view, so focus never moves behind the
            // overlay.
            if (richtung && (f == null || !istIn(f, overlay))) {
                View ersterKnopf = ersterFokus(overlay);
                if (ersterKnopf != null) ersterKnopf.requestFocus();
                return true;
            }
        }
        // Ohne Overlay und Menü
        if (ev.getAction() == KeyEvent.ACTION_DOWN && overlay == null && menuePanel == null) {
            View f = getCurrentFocus();
            int k = ev.getKeyCode();
            // If the activity reports no focus, the decor view's focused child is used instead.
            if (f == null && getWindow() != null) f = getWindow().getDecorView().findFocus();
            // Nach oben zur Suche, wenn darüber nichts außer der Kopfzeile liegt
            if (k == KeyEvent.KEYCODE_DPAD_UP && f != null && sucheKnopf != null && kopfZeile != null
                    && sucheKnopf.isAttachedToWindow() && !istIn(f, kopfZeile)) {
                View darueber;
                // Innerhalb der Reihen zuerst nur dort suchen
                if (reihenBox != null && istIn(f, reihenBox)) {
                    darueber = FocusFinder.getInstance().findNextFocus(reihenBox, f, View.FOCUS_UP);
                } else {
                    darueber = FocusFinder.getInstance().findNextFocus(wurzel, f, View.FOCUS_UP);
                }
                boolean obenFrei = darueber == null || istIn(darueber, kopfZeile);
                // Inside the rows, both the row-only search and the search over the whole window
                // must find nothing or only the header before ▲ jumps to search. Otherwise a view
                // between the rows and the header would be skipped.
                if (obenFrei && (reihenBox == null || !istIn(f, reihenBox)
                        || FocusFinder.getInstance().findNextFocus(wurzel, f, View.FOCUS_UP) == null
                        || istIn(FocusFinder.getInstance().findNextFocus(wurzel, f, View.FOCUS_UP), kopfZeile))) {
                    sucheKnopf.requestFocus();
                    return true;
                }
            }
            // Links an der Reihe: erst nur hinweisen, erst die zweite Taste öffnet
            if (k == KeyEvent.KEYCODE_DPAD_LEFT && !seiteOffen
                    && f instanceof Kachel && f.getParent() instanceof ViewGroup
                    && ((ViewGroup) f.getParent()).indexOfChild(f) == 0
                    && f.getParent().getParent() instanceof HorizontalScrollView) {
                // The second ◀ must come on the same first tile within 4000 ms, the same span
                // after which the pill removes itself. A ◀ on another first tile, or a later one,
                // only shows the hint again.
                if (linksVon == f && System.currentTimeMillis() - linksZeit < 4000) {
                    linksHinweisWeg();
                    linksVon = null;
                    seiteOeffnen(reiheVon(f), (Kachel) f);
                } else {
                    linksVon = f;
                    linksZeit = System.currentTimeMillis();
                    linksHinweis(f);
                }
                return true;
            } else if (k != KeyEvent.KEYCODE_DPAD_LEFT && linksVon != null) {
                linksVon = null;
                linksHinweisWeg();
            }
            // Seite offen: ▲ ▼ wandern durch die Einträge der Seite
            if (seiteOffen && (k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN
                    || k == KeyEvent.KEYCODE_DPAD_LEFT)) {
                if (k == KeyEvent.KEYCODE_DPAD_LEFT) return true;   // ◀ bleibt ohne Wirkung
                int pos = -1;
                for (int i = 0; i < seite.getChildCount(); i++) if (f != null && istIn(f, seite.getChildAt(i))) pos = i;
                int n = k == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1;
                // Without a focused entry, ▼ starts at the first entry and ▲ at the last. Entries
                // that cannot take focus or are not visible are skipped.
                if (pos < 0) pos = n > 0 ? 0 : seite.getChildCount() - 1; else pos += n;
                for (int i = pos; i >= 0 && i < seite.getChildCount(); i += n) {
                    final View z = seite.getChildAt(i);
                    if (z.isFocusable() && z.getVisibility() == View.VISIBLE) {
                        z.requestFocus();
                        // The side list must sit directly in a ScrollView. Scrolling keeps a 12 dp
                        // margin above and below the focused entry.
                        final android.widget.ScrollView sv = (android.widget.ScrollView) seite.getParent();
                        sv.post(new Runnable() { public void run() {
                            int top = z.getTop() - dp(12);
                            int bot = z.getBottom() + dp(12);
                            if (bot > sv.getScrollY() + sv.getHeight()) sv.smoothScrollTo(0, bot - sv.getHeight());
                            else if (top < sv.getScrollY()) sv.smoothScrollTo(0, Math.max(0, top));
                        } });
                        break;
                    }
                }
                // Consumed even at either end, so focus never leaves the side.
                return true;
            }
            // Rechts schließt die offene Seite
            if (k == KeyEvent.KEYCODE_DPAD_RIGHT && seiteOffen) { seiteSchliessen(true); return true; }
            // Rechts am letzten Kind einer horizontalen Reihe: Taste verschlucken
            if (k == KeyEvent.KEYCODE_DPAD_RIGHT && !seiteOffen
                    && f instanceof Kachel && f.getParent() instanceof ViewGroup
                    && ((ViewGroup) f.getParent()).indexOfChild(f)
                            == ((ViewGroup) f.getParent()).getChildCount() - 1
                    && f.getParent().getParent() instanceof HorizontalScrollView) {
                return true;
            }
            // Menü-Taste der Fernbedienung: Kontextmenü der Kachel oder Seite öffnen
            if (k == KeyEvent.KEYCODE_MENU) {
                // Long-clickable tiles get their menu. Otherwise the side opens, or with the side
                // already open the key goes on to the system.
                if (f instanceof Kachel && f.isLongClickable()) { f.performLongClick(); return true; }
                if (!seiteOffen) {
                    seiteOeffnen(f instanceof Kachel ? reiheVon(f) : null, f instanceof Kachel ? (Kachel) f : null);
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(ev);
    }

    // Schaltet das Beschneiden der Kinder im ganzen Baum ab
    static void nichtKappen(View v) {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            g.setClipChildren(true);
            g.setClipChildren(false);
            g.setClipToPadding(false);
            // Applies to the whole subtree.
            for (int i = 0; i < g.getChildCount(); i++) nichtKappen(g.getChildAt(i));
        }
    }

    // Kleine Hinweis-Pille über der Kachel
    void linksHinweis(View kachel) {
        linksHinweisWeg();
        TextView t = text("☰  " + t("Menü: nochmal ◀", "Menu: ◀ again"), 16, 0xFFFFFFFF);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(dp(14), dp(8), dp(14), dp(8));
        GradientDrawable rahmen = new GradientDrawable();
        rahmen.setCornerRadius(dp(20));
        // Keeps the accent's RGB with alpha 0xE6, so the pill is about 90 % opaque in any accent
        // colour.
        rahmen.setColor(0xE6000000 | (d.akzent & 0xFFFFFF));
        rahmen.setStroke(dp(1), 0xCCFFFFFF);
        t.setBackground(rahmen);
        t.setElevation(dp(12));
        int[] ka = new int[2], wa = new int[2];
        kachel.getLocationInWindow(ka);
        wurzel.getLocationInWindow(wa);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Tile position relative to wurzel, 46 dp above the tile, clamped to the screen margins.
        lp.leftMargin = Math.max(randX(), ka[0] - wa[0]);
        lp.topMargin = Math.max(randY(), ka[1] - wa[1] - dp(46));
        wurzel.addView(t, lp);
        t.setAlpha(0f);
        t.animate().alpha(1f).setDuration(150).start();
        linksPille = t;
        ui.postDelayed(new Runnable() { public void run() { if (linksPille == t) linksHinweisWeg(); } }, 4000);
    }

    /**
     * Does nothing if no pill is shown, so it is safe to call repeatedly.
     */
    void linksHinweisWeg() {
        if (linksPille != null) { wurzel.removeView(linksPille); linksPille = null; }
    }

    // Kachel in die nächste oder vorige sichtbare eigene Reihe verschieben, an gleicher Stelle
    void verschiebenInReihe(int richtung) {
        if (verschieben == null || verschiebenReihe == null) return;
        String id = schluessel(verschieben);
        Daten.Reihe von = verschiebenReihe;
        // Only own-list rows can give or take tiles, and the tile needs a key.
        if (id.length() == 0 || !von.eigeneListe()) {
            hinweis(t("Hier nur nach links oder rechts.", "Only left or right here."));
            return;
        }
        int i = daten.reihen.indexOf(von) + richtung;
        Daten.Reihe ziel = null;
        while (i >= 0 && i < daten.reihen.size()) {
            Daten.Reihe r = daten.reihen.get(i);
            // Hidden rows and rows without an own list are skipped.
            if (r.sichtbar && r.eigeneListe()) { ziel = r; break; }
            i += richtung;
        }
        if (ziel == null) {
            hinweis(richtung < 0 ? t("Darüber ist keine eigene Reihe.", "No own row above.")
                    : t("Darunter ist keine eigene Reihe.", "No own row below."));
            return;
        }
        if (ziel.apps.contains(id)) {
            hinweis(t("Ist in der Reihe schon vorhanden.", "Already in that row."));
            return;
        }
        int pos = von.apps.indexOf(id);
        von.apps.remove(id);
        // Keeps the same index where possible and clamps it to the target length. For example,
        // position 5 into a row of 3 is inserted at 3, the end.
        ziel.apps.add(Math.max(0, Math.min(pos, ziel.apps.size())), id);
        daten.speichern();
        // Marking is cleared before the rebuild because the old tile view is replaced.
        verschieben.markiert = false;
        verschieben = null;
        // Saved as "rowId|appId" before rebuilding. If the rebuild sets wiederFokus, moving
        // continues with that tile in the target row.
        fokusMerk = ziel.id + "|" + id;
        reihenBauen();
        if (wiederFokus != null) {
            verschieben = wiederFokus;
            verschiebenReihe = ziel;
            verschieben.markiert = true;
            verschieben.invalidate();
        }
    }

    // Zurück: Menü, Overlay oder Seite schließen, sonst an den Anfang
    @Override
    public void onBackPressed() {
        // Order: menu, then overlay, then side; only with none of these open does Back return to
        // the top of the rows.
        if (menuePanel != null) {
            menueZurueck();
        } else if (overlay != null) {
            overlaySchliessen();
        } else if (seiteOffen) {
            seiteSchliessen(true);
        } else {
            reihenScroll.smoothScrollTo(0, 0);
            ersteKachelFokus();
        }
    }

    // Kontextmenü einer App-Kachel
    void appMenue(final App a, final Daten.Reihe r, final Kachel k) {
        menueKachel = k;
        // The "fav" row must exist here; it is used without a null check.
        final Daten.Reihe fav = daten.finde("fav");
        final boolean istFav = fav.apps.contains(a.pkg);
        List<String> list = new ArrayList<>();
        // list and aktion are parallel: each label is added together with its action, so the index
        // from auswahl selects the matching Runnable. Add or remove entries only in pairs.
        final List<Runnable> aktion = new ArrayList<>();
        list.add("\u25b6 " + t("Öffnen", "Open"));
        aktion.add(new Runnable() { public void run() { starten(a, false); } });
        list.add("\u2b50 " + (istFav ? t("Aus Favoriten entfernen", "Remove from favourites")
                : t("Zu Favoriten", "Add to favourites")));
        aktion.add(new Runnable() { public void run() {
            if (istFav) fav.apps.remove(a.pkg); else fav.apps.add(a.pkg);
            daten.speichern();
            reihenBauen();
        } });
        list.add("\u2795 " + t("Zu einer Reihe hinzufügen", "Add to a row"));
        aktion.add(new Runnable() { public void run() { zuReiheHinzufuegen(a); } });
        if (r.eigeneListe() || r.typ.equals("alle")) {
            list.add("\u2194 " + t("Verschieben", "Move"));
            aktion.add(new Runnable() { public void run() {
                // "Alle Apps": aktuelle Reihenfolge als eigene Sortierung übernehmen
                if (r.typ.equals("alle")) {
                    List<String> reihenfolge = new ArrayList<>();
                    for (Object o : eintraegeFuer(r)) {
                        if (o instanceof App) reihenfolge.add(((App) o).pkg);
                    }
                    r.apps.clear();
                    r.apps.addAll(reihenfolge);
                    ep.edit().putInt("sortierung", 2).apply();
                    daten.speichern();
                }
                if (touch || k == null) verschiebenTouch(a.pkg, name(a), r);
                else verschiebenStart(k, r);
            } });
        }
        if (r.eigeneListe()) {
            list.add("\u2716 " + t("Aus dieser Reihe entfernen", "Remove from this row"));
            aktion.add(new Runnable() { public void run() {
                r.apps.remove(a.pkg);
                daten.speichern();
                reihenBauen();
            } });
        }
        list.add("\ud83d\udcc2 " + t("In Ordner legen", "Put in folder"));
        aktion.add(new Runnable() { public void run() { inOrdnerLegen(a, r); } });
        list.add("\u270f " + t("Umbenennen", "Rename"));
        aktion.add(new Runnable() { public void run() { umbenennen(a); } });
        list.add("\ud83d\ude48 " + t("Verstecken", "Hide"));
        aktion.add(new Runnable() { public void run() {
            daten.versteckt.add(a.pkg);
            daten.speichern();
            reihenBauen();
            hinweis(t("Versteckt. Zurückholen: Alle Apps > Versteckte Apps.",
                    "Hidden. Restore: All apps > Hidden apps."));
        } });
        // Lock state as it was when the menu was built; the toggle uses this value.
        final boolean gesperrt = daten.gesperrt.contains(a.pkg);
        list.add("\ud83d\udd12 " + (gesperrt ? t("Kindersperre aufheben", "Remove parental lock")
                : t("Mit PIN sperren", "Lock with PIN")));
        aktion.add(new Runnable() { public void run() {
            // Ohne PIN erst eine setzen, sonst die PIN abfragen
            if (ep.getString("pin", "").length() == 0) {
                pinSetzen(new Runnable() { public void run() {
                    daten.gesperrt.add(a.pkg);
                    daten.speichern();
                    reihenBauen();
                } });
            } else {
                pinFragen(new Runnable() { public void run() {
                    if (gesperrt) daten.gesperrt.remove(a.pkg); else daten.gesperrt.add(a.pkg);
                    daten.speichern();
                    reihenBauen();
                } });
            }
        } });
        list.add("\u2139 " + t("App-Info", "App info"));
        aktion.add(new Runnable() { public void run() {
            try {
                startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                        Uri.parse("package:" + a.pkg)));
            } catch (Exception ignored) {}
        } });
        list.add("\ud83d\uddd1 " + t("Deinstallieren", "Uninstall"));
        aktion.add(new Runnable() { public void run() {
            try {
                startActivity(new Intent("android.intent.action.DELETE", Uri.parse("package:" + a.pkg)));
            } catch (Exception ignored) {}
            // Reloads the apps after 4 s whatever the user chose, since no result comes back from
            // the uninstall screen.
            ui.postDelayed(new Runnable() { public void run() { appsLaden(); } }, 4000);
        } });
        auswahl(name(a), list, -1, new Auswahl() {
            public void gewaehlt(int i) {
                aktion.get(i).run();
            }
        });
    }

    // Touch-Verschieben: Liste aufklappen, eine Zeile wählt das Ziel.
    void verschiebenTouch(final String id, final String name, final Daten.Reihe reihe) {
        // Edits the row's own list directly; there is no copy.
        final List<String> l = reihe.apps;
        List<String> zeilen = new ArrayList<>();
        zeilen.add("◀ " + t("Nach links", "Left"));
        zeilen.add("▶ " + t("Nach rechts", "Right"));
        zeilen.add("⏮ " + t("Ganz an den Anfang", "To the start"));
        zeilen.add("⏭ " + t("Ganz ans Ende", "To the end"));
        zeilen.add("✔ " + t("Fertig", "Done"));
        auswahl(t("Verschieben: ", "Move: ") + name, zeilen, -1, new Auswahl() {
            public void gewaehlt(int w) {
                int pos = l.indexOf(id);
                // w follows the order of zeilen: 0 left, 1 right, 2 start, 3 end, 4 done. If the
                // app is no longer in the row, the dialog simply closes.
                if (pos < 0 || w == 4) return;
                // After removing, the list is one shorter. For example, [A,B,C] with B to the
                // right: pos 1 leaves [A,C], target min(2,2)=2 gives [A,C,B]. ◀ at index 0 stays
                // at 0.
                l.remove(pos);
                int ziel = pos;
                if (w == 0) ziel = Math.max(0, pos - 1);
                else if (w == 1) ziel = Math.min(l.size(), pos + 1);
                else if (w == 2) ziel = 0;
                else ziel = l.size();
                l.add(ziel, id);
                daten.speichern();
                reihenBauen();
                // Auswahl erneut zeigen
                verschiebenTouch(id, name, reihe);
            }
        });
    }

    void verschiebenStart(final Kachel k, Daten.Reihe reihe) {
        verschieben = k;
        verschiebenReihe = reihe;
        k.markiert = true;
        k.invalidate();
        k.requestFocus();
        // Focus is set again after 200 ms, but only if this same tile is still being moved and
        // still attached.
        ui.postDelayed(new Runnable() { public void run() {
            // Fokus nach kurzer Zeit noch einmal setzen
            if (verschieben == k && k.isAttachedToWindow()) k.requestFocus();
        } }, 200);
        // ▲ ▼ are offered only in own-list rows, matching the rule in verschiebenInReihe.
        hinweis(reihe.eigeneListe()
                ? t("Mit ◀ ▶ ▲ ▼ verschieben, OK setzt fest.", "Move with ◀ ▶ ▲ ▼, OK to place.")
                : t("Mit ◀ ▶ verschieben, OK setzt fest.", "Move with ◀ ▶, OK to place."));
    }

    // Fokus im Hintergrund sperren bzw. wieder freigeben
    void hintergrundSperren(boolean zu) {
        if (reihenScroll != null) {
            ((ViewGroup) reihenScroll.getParent()).setDescendantFocusability(zu
                    ? ViewGroup.FOCUS_BLOCK_DESCENDANTS : ViewGroup.FOCUS_AFTER_DESCENDANTS);
            // Locking the background also closes an open row page.
            if (seiteOffen && zu) seiteSchliessen(false);
        }
    }

    // Sicherheitsnetz: liegt der Fokus nicht mehr im offenen Menü bzw. in der
    // offenen Seite, ihn dorthin zurückholen.
    @Override public void onWindowFocusChanged(boolean fokus) {
        super.onWindowFocusChanged(fokus);
        if (!fokus) return;
        View vf = getCurrentFocus();
        // If the menu is open but focus has left it, the menu is rebuilt. Otherwise focus is
        // pulled back into an open page.
        if (menuePanel != null && (vf == null || !istIn(vf, menuePanel))) menueNeu();
        else if (menuePanel == null && overlay != null && (vf == null || !istIn(vf, overlay)))
            fokusAuf(ersterFokus(overlay));
    }

    static boolean istIn(View v, View r) {
        // Walks up the parents until a parent is no longer a View.
        for (; v != null; v = (v.getParent() instanceof View) ? (View) v.getParent() : null)
            if (v == r) return true;
        return false;
    }

    static View ersterFokus(View v) {
        // Depth-first search. Only the view's own visibility is checked before its children are
        // searched.
        if (v.isFocusable() && v.getVisibility() == View.VISIBLE) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = ersterFokus(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * Pops one level and focuses the item remembered for the new top level, or -1 if none was
     * stored. stapelFokus is then trimmed to the depth of stapel, and popping the last level
     * closes the menu.
     */
    void menueZurueck() {
        if (stapel.size() > 0) stapel.remove(stapel.size() - 1);
        // Wohin nachher? → dort markieren, wo man vorher war
        menueFokus = (stapel.size() > 0 && stapelFokus.size() >= stapel.size())
                ? stapelFokus.get(stapel.size() - 1) : -1;
        while (stapelFokus.size() > stapel.size()) stapelFokus.remove(stapelFokus.size() - 1);
        if (stapel.isEmpty()) menueSchliessen(); else menueNeu();
    }

    void menueSchliessen() {
        stapel.clear();
        if (menuePanel != null) {
            // menuePanel is set to null before the 120 ms fade so that onWindowFocusChanged and
            // the posted focus checks already treat the menu as closed. The view itself is only
            // removed when the animation ends.
            View alt = menuePanel;
            menuePanel = null;
            alt.animate().alpha(0f).setDuration(120)
                    .withEndAction(() -> wurzel.removeView(alt)).start();
            if (overlay == null) hintergrundSperren(false);
                // Hat sich was verändert? → die offene App- oder Kalenderseite frisch aufbauen
                if (overlay != null && offeneSeite != null
                        && (appsGeaendert && "seite:apps".equals(overlay.getTag())
                        || termineGeaendert && "seite:kalender".equals(overlay.getTag()))) {
                    // The flag is cleared before the page is reopened so the rebuild runs once.
                    // Posting delays it until the menu close has finished.
                    appsGeaendert = termineGeaendert = false;
                    ui.post(offeneSeite);
                }
                // Cleared on every close, so a change noticed while another page or no page was
                // open triggers no later rebuild.
                appsGeaendert = termineGeaendert = false;
            if (overlay == null) {
                // Reihenfolge der Prioritäten für den Fokus:
                //  1. die Kachel, die gerade verschoben wird
                //  2. die Kachel, von der aus das Menü geöffnet wurde
                //  3. die gemerkte Kachel für die Rückkehr
                //  4. die Kachel, von der aus die Seite geöffnet wurde
                // Sonst die erste Kachel.
                View zurueck = null;
                if (verschieben != null && verschieben.isAttachedToWindow()) zurueck = verschieben;
                else if (menueKachel != null && menueKachel.isAttachedToWindow()) zurueck = menueKachel;
                else if (wiederFokus != null && wiederFokus.isAttachedToWindow()) zurueck = wiederFokus;
                else if (seiteVon != null && seiteVon.isAttachedToWindow()) zurueck = seiteVon;
                // Cleared so a later close does not return focus to a tile the menu was opened
                // from earlier.
                menueKachel = null;
                if (zurueck != null) {
                    zurueck.requestFocus();
                    // Sicherheitsnetz: ganz sicher bleiben
                    final View ziel = zurueck;
                    // The retry runs only if no new menu was opened in the meantime.
                    ui.post(() -> { if (menuePanel == null) ziel.requestFocus(); });
                } else ersteKachelFokus();
            } else {
                // In der offenen Seite → an die vorher gemerkte Stelle zurück,
                // sonst auf das erste fokussierbare Element
                final View ov = overlay;
                // The remembered element is used only if it is still attached and still inside the
                // same page. Otherwise focus goes to the first focusable element.
                View z = (menueVorher != null && menueVorher.isAttachedToWindow()
                        && istIn(menueVorher, ov))
                        ? menueVorher : ersterFokus(ov);
                if (z != null) {
                    fokusAuf(z);
                    ui.post(() -> {
                        // NUR wenn das Menü nicht wieder geöffnet wurde UND der
                        // Fokus NICHT ohnehin schon in der Seite liegt
                        if (menuePanel == null && overlay == ov
                                && (getCurrentFocus() == null || !istIn(getCurrentFocus(), ov)))
                            fokusAuf(z.isAttachedToWindow() ? z : ersterFokus(ov));
                    });
                }
            }
            menueVorher = null;
        }
    }

    /**
     * dir is the step in the row, e.g. -1 or +1. With i = 2 and dir = -1, entries 2 and 1 swap.
     * Nothing changes if the key is not in the list or the step would leave the list.
     */
    void verschiebenSchritt(int dir) {
        java.util.List<String> liste = verschiebenReihe.apps;
        String pkg = schluessel(verschieben);
        int i = liste.indexOf(pkg);
        int j = i + dir;
        if (i < 0 || j < 0 || j >= liste.size()) return;
        Collections.swap(liste, i, j);
        ViewGroup box = (ViewGroup) verschieben.getParent();
        int k = box.indexOfChild(verschieben);
        int kZiel = k + dir;
        if (kZiel < 0 || kZiel >= box.getChildCount()) return;
        final Kachel fokusKachel = verschieben;
        box.removeViewAt(k);
        box.addView(fokusKachel, kZiel);
        fokusKachel.requestFocus();
        // Posted so the tile's size and position are read after the layout pass that follows
        // re-adding it.
        fokusKachel.post(() -> fokusKachel.requestRectangleOnScreen(
                new android.graphics.Rect(0, 0, fokusKachel.getWidth(),
                        fokusKachel.getHeight()), false));
    }

    /**
     * The new order is saved once here, not on every step.
     */
    void verschiebenEnde() {
        verschieben.markiert = false;
        verschieben.invalidate();
        verschieben = null;
        daten.speichern();
    }

    // ───── Reihen-Verwaltung ─────

    // App einer bestehenden oder einer neuen eigenen Reihe hinzufügen
    void zuReiheHinzufuegen(App gewaehlt) {
        // Nur Reihen mit eigener App-Liste stehen zur Wahl
        final java.util.List<Daten.Reihe> eig = new java.util.ArrayList<>();
        java.util.List<String> namen = new java.util.ArrayList<>();
        for (Daten.Reihe r : daten.reihen) {
            if (r.eigeneListe()) { eig.add(r); namen.add(reiheName(r)); }
        }
        namen.add("➕ " + t("Neue Reihe …", "New row …"));
        auswahl(t("Zu welcher Reihe?", "Which row?"), namen, -1, idx -> {
            // The extra "new row" entry comes after all own rows, so its index equals eig.size().
            if (idx == eig.size()) { neueReihe(gewaehlt.pkg); return; }
            Daten.Reihe r = eig.get(idx);
            // Prevents the same package from appearing twice in one row.
            if (!r.apps.contains(gewaehlt.pkg)) r.apps.add(gewaehlt.pkg);
            daten.speichern();
            // The focus target is written as "row id|package".
            fokusZiel = r.id + "|" + gewaehlt.pkg;
            reihenBauen();
        });
    }

    Ebene reihenSichtbarMenue() {
        return new Ebene() { public Punkte bauen() {
            Punkte p = new Punkte(t("Reihen ein- und ausblenden", "Show and hide rows"));
            for (Daten.Reihe r : daten.reihen) {
                p.add((r.sichtbar ? "☑ " : "☐ ") + reiheName(r),
                        r.sichtbar ? t("sichtbar", "shown") : t("ausgeblendet", "hidden"),
                        () -> { r.sichtbar = !r.sichtbar; daten.speichern(); reihenBauen(); menueNeu(); });
            }
            // The menu is closed before the name input opens.
            p.add("➕ " + t("Ganz neue Reihe anlegen", "Create a brand-new row"), null,
                    () -> { menueSchliessen(); neueReihe(null); });
            return p;
        }};
    }

    // Gibt es ausgeblendete Reihen, das Reihen-Menü öffnen – sonst direkt
    // die Eingabe für eine neue (leere) Reihe.
    void reiheHinzufuegen() {
        boolean versteckt = false;
        for (Daten.Reihe r : daten.reihen) if (!r.sichtbar) versteckt = true;
        if (versteckt) menue(reihenMenue()); else neueReihe(null);
    }

    void neueReihe(String mitApp) {
        eingabe(t("Name der neuen Reihe", "Name of the new row"), "", false, text -> {
            // A blank name cancels without creating a row.
            if (text.trim().length() == 0) return;
            Daten.Reihe r = new Daten.Reihe("r" + System.currentTimeMillis(), "eigen");
            r.name = text.trim(); r.stil = 1;
            if (mitApp != null) r.apps.add(mitApp);
            // Unmittelbar vor der festen Reihe "Alle"
            int p = Math.max(0, daten.reihen.indexOf(daten.finde("alle")));
            daten.reihen.add(p, r);
            daten.speichern();
            reihenBauen();
        });
    }

    // ───── Umbenennen ─────

    void umbenennen(App app) {
        eingabe(t("Neuer Name (leer = Original)", "New name (empty = original)"), name(app), false, text -> {
            // An empty name, or one equal to the app's own name, removes the override instead of
            // storing it.
            if (text.trim().length() == 0 || text.trim().equals(app.name))
                daten.namen.remove(app.pkg);
            else daten.namen.put(app.pkg, text.trim());
            daten.speichern();
            reihenBauen();
        });
    }

    // ───── App zu einer Reihe hinzufügen ─────

    void appsHinzufuegen(Daten.Reihe r) {
        // Only apps not yet in the row are offered, sorted case-insensitively by display name.
        // namen, syms and alle share the same indices.
        java.util.List<App> alle = new ArrayList<>();
        for (App a : apps.values())
            if (!r.apps.contains(a.pkg)) alle.add(a);
        Collections.sort(alle, (a, b) -> name(a).compareToIgnoreCase(name(b)));
        java.util.List<String> namen = new ArrayList<>();
        java.util.List<Drawable> syms = new ArrayList<>();
        for (App a : alle) { namen.add(name(a)); syms.add(a.sym); }
        auswahl(t("App hinzufügen: ", "Add app: ") + reiheName(r), namen, syms, -1, i -> {
            r.apps.add(alle.get(i).pkg);
            daten.speichern();
            fokusZiel = r.id + "|" + alle.get(i).pkg;
            reihenBauen();
        });
    }

    Dialog neuerDialog(View inhalt) {
        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Maximum dialog height. Example: with 1080 px screen height, randY() = 40 and dp(24) =
        // 48, maxH = 1080 − 80 − 48 = 952.
        int maxH = getResources().getDisplayMetrics().heightPixels - randY() * 2 - dp(24);
        ScrollView sc = new ScrollView(this) {
            @Override protected void onMeasure(int bx, int by) {
                // AT_MOST caps the height, so long content scrolls inside the dialog instead of
                // growing past the screen.
                super.onMeasure(bx, MeasureSpec.makeMeasureSpec(maxH, MeasureSpec.AT_MOST));
            }
        };
        sc.setVerticalScrollBarEnabled(false); sc.setClipToPadding(false);
        sc.addView(inhalt);
        d.setContentView(sc);
        Window w = d.getWindow();
        if (w != null) {
            // A transparent window lets the rounded dialogBox background show without a rectangle
            // behind it.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is 40 dp less than the screen, but at most 620 dp.
            w.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - dp(40),
                    dp(620)), WindowManager.LayoutParams.WRAP_CONTENT);
        }
        return d;
    }

    LinearLayout dialogBox(String titel) {
        LinearLayout k = new LinearLayout(this);
        k.setOrientation(LinearLayout.VERTICAL);
        k.setPadding(dp(22), dp(18), dp(22), dp(18));
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{mix(d.flaeche, d.akzent, 0.08f), d.flaeche});
        bg.setCornerRadius(dp(16));
        bg.setStroke(dp(2), d.id.equals("silbermuschel") ? 0xFFC4A24F : 0xFFAAB4C2);
        k.setBackground(bg);
        TextView t = text(titel, 20, d.text);
        t.setPadding(dp(4), 0, 0, dp(12));
        t.setTypeface(Typeface.DEFAULT_BOLD);
        k.addView(t);
        return k;
    }

    // Menü-Zustand merken und wiederherstellen
    void menueMerken() {
        // Only an open menu is saved.
        if (!stapel.isEmpty()) {
            // A copy is stored so that clearing stapel later does not empty the saved state.
            this.menueMerk = new ArrayList<>(stapel);
            this.menueMerkFokus = menueFokus;
        }
    }

    /**
     * Works once: returns false if nothing is saved, and the saved state is dropped after
     * restoring.
     */
    boolean menueWieder() {
        if (menueMerk == null) return false;
        stapel.clear(); stapel.addAll(menueMerk);
        menueFokus = menueMerkFokus;
        this.menueMerk = null;
        menueNeu();
        return true;
    }

    /**
     * Pads stapelFokus to the depth of stapel and stores the current focus for the level being
     * left. The rule is that stapelFokus[i] holds the item focused in level i when a deeper level
     * was opened; menueZurueck reads it back.
     */
    void menue(Ebene e) {
        while (stapelFokus.size() < stapel.size()) stapelFokus.add(-1);
        if (!stapel.isEmpty()) stapelFokus.set(stapel.size() - 1, menueFokus);
        stapel.add(e);
        menueFokus = -1;
        menueNeu();
    }
    /**
     * -1 means no row is remembered; then the active or first row gets focus.
     */
    int menueFokus = -1;

    /**
     * bauen() runs on every rebuild, so the items always reflect the current settings.
     */
    interface Ebene {
        Punkte bauen();
    }

    void menueNeu() {
        if (stapel.isEmpty()) {
            menueSchliessen();
            return;
        }
        Punkte p = stapel.get(stapel.size() - 1).bauen();

        // The previously focused view is recorded only when the panel is first created, not on
        // rebuilds. If no window focus exists, the focused child inside wurzel is used.
        boolean neu = menuePanel == null;
        if (neu) {
            View f = getCurrentFocus();
            menueVorher = (f != null || wurzel == null) ? f : wurzel.findFocus();

            menuePanel = new FrameLayout(this);
            menuePanel.setBackgroundColor(0x66000000);
            // Taps on the dimmed area close the menu.
            menuePanel.setClickable(true);
            menuePanel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    menueSchliessen();
                }
            });
            wurzel.addView(menuePanel, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        hintergrundSperren(true);
        // The panel is reused across rebuilds, so its old content is cleared first.
        menuePanel.removeAllViews();

        int breite = getResources().getDisplayMetrics().widthPixels;

        LinearLayout kasten = new LinearLayout(this);
        kasten.setOrientation(LinearLayout.VERTICAL);
        // Clickable so that taps inside the panel are consumed and don't reach the close listener
        // underneath.
        kasten.setClickable(true);
        kasten.setPadding(dp(18), dp(18), dp(18), dp(14));
        kasten.setBackground(panelHg(false));
        kasten.setElevation(dp(20f));

        FrameLayout.LayoutParams klp;
        // On narrow screens the panel is full width with touch input. Without touch, a margin is
        // left on each side.
        if (schmal) {
            if (touch) {
                klp = new FrameLayout.LayoutParams(breite, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END);
            } else {
                breite -= 2 * randX();
                klp = new FrameLayout.LayoutParams(breite, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END);
            }
        } else {
            // The panel is at least 440dp or two fifths of the screen, whichever is larger, but
            // never wider than the screen minus both side margins. For example, at 1920 px and
            // density 2 this is max(880, 768) = 880 px before the cap.
            breite = Math.min(Math.max(dp(440), breite * 2 / 5), breite - 2 * randX());
            klp = new FrameLayout.LayoutParams(breite, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END);
        }
        // Without touch the panel floats, with margins and rounded corners instead of filling the
        // right edge.
        if (!touch) {
            klp.setMargins(0, randY(), randX(), randY());
            GradientDrawable schwebend = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{
                            0xF2000000 | (mix(d.flaeche, d.akzent, 0.10f) & 0xFFFFFF),
                            0xF2000000 | (d.flaeche & 0xFFFFFF)});
            schwebend.setCornerRadius(dp(22));
            schwebend.setStroke(dp(1), d.hell ? d.linie : 0xFF8A96A6);
            kasten.setBackground(schwebend);
            kasten.setPadding(dp(22), dp(20), dp(22), dp(16));
        }
        menuePanel.addView(kasten, klp);

        LinearLayout kopf = new LinearLayout(this);
        kopf.setGravity(Gravity.CENTER_VERTICAL);
        // Only the top level shows "Close"; deeper levels go back one step.
        String zurueckText = stapel.size() > 1
                ? "\u25C0 " + t("Zurück", "Back")
                : "\u2716 " + t("Schließen", "Close");
        View zurueckKnopf = knopf(zurueckText, new Runnable() {
            public void run() {
                menueZurueck();
            }
        });
        kopf.addView(zurueckKnopf);
        if (stapel.size() <= 1) {
            ImageView deko = new ImageView(this);
            // If loading the app icon fails, the decoration stays empty and the header is still
            // built.
            try {
                deko.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
            } catch (Throwable t) {
            }
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(dp(34), dp(34));
            dlp.setMargins(dp(14), 0, 0, 0);
            kopf.addView(deko, dlp);
        }
        TextView titel = text(p.titel, 20f, d.text);
        titel.setTypeface(Typeface.DEFAULT_BOLD);
        titel.setMaxLines(2);
        // Lange Titel ab API 26 automatisch verkleinern
        if (Build.VERSION.SDK_INT >= 26)
            titel.setAutoSizeTextTypeUniformWithConfiguration(13, 20, 1,
                    TypedValue.COMPLEX_UNIT_SP);
        titel.setPadding(dp(14), 0, 0, 0);
        kopf.addView(titel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        kasten.addView(kopf);

        View linie = new View(this);
        linie.setBackgroundColor(d.linie);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dp(1));
        llp.setMargins(0, dp(12), 0, dp(8));
        kasten.addView(linie, llp);

        int abstand = dp(12);
        ScrollView schieber = new RandScroll(this, abstand);
        schieber.setVerticalScrollBarEnabled(false);
        LinearLayout liste = new LinearLayout(this);
        liste.setOrientation(LinearLayout.VERTICAL);
        liste.setPadding(dp(8), dp(8), dp(8), dp(8));
        schieber.addView(liste);
        kasten.addView(schieber, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        View fokusZeile = null;
        for (int i = 0; i < p.texte.size(); i++) {
            final Runnable a = p.aktionen.get(i);
            final int nr = i;
            String t = p.texte.get(i);
            String w = p.werte.get(i);
            boolean hakenAktiv = i == p.aktiv;
            View zeile = menueZeile(t, w, hakenAktiv, new Runnable() {
                public void run() {
                    // The row is remembered before the action runs, so a rebuild triggered by the
                    // action can focus it again.
                    menueFokus = nr;
                    if (a != null) a.run();
                }
            });
            Drawable img = p.bilder.get(i);
            if (img != null && zeile instanceof LinearLayout) {
                ImageView bv = new ImageView(this);
                // Each view gets its own mutated copy when the drawable can be copied. This keeps
                // one Drawable instance from being shared between rows or across rebuilds.
                Drawable.ConstantState zs = img.getConstantState();
                bv.setImageDrawable(zs != null ? zs.newDrawable(getResources()).mutate() : img);
                LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(40), dp(40));
                ip.setMargins(dp(10), 0, 0, 0);
                LinearLayout zl = (LinearLayout) zeile;
                // Bild hinter ein vorhandenes Symbol setzen, sonst an den Anfang
                int idx = zl.getChildAt(0) instanceof ImageView ? 1 : 0;
                zl.addView(bv, idx, ip);
            }
            LinearLayout.LayoutParams zlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            zlp.setMargins(0, dp(3), 0, dp(3));
            liste.addView(zeile, zlp);
            // A remembered row (menueFokus) always wins. With none remembered, focus goes to the
            // active row, or to the first row when nothing is active. If menueFokus points past
            // the last row, no row matches and focus falls back to the back button.
            if (i == menueFokus || (fokusZeile == null && menueFokus < 0 && (p.aktiv < 0 || i == p.aktiv)))
                fokusZeile = zeile;
        }

        // The slide-in runs only when the menu first opens, not when a level is rebuilt.
        if (neu) {
            kasten.setTranslationX(dp(80));
            kasten.setAlpha(0f);
            kasten.animate().translationX(0).alpha(1f).setDuration(180).start();
        }
        final View fokus = fokusZeile != null ? fokusZeile : zurueckKnopf;
        // Posted because the new views are not attached yet when this method returns.
        fokus.post(new Runnable() {
            public void run() {
                fokus.requestFocus();
            }
        });
    }

    View menueZeile(String eintrag, String wert, boolean aktiv, final Runnable aktion) {
        LinearLayout zeile = new LinearLayout(this);
        zeile.setGravity(Gravity.CENTER_VERTICAL);
        zeile.setPadding(dp(12), dp(10), dp(14), dp(10));
        zeile.setFocusable(true);
        zeile.setClickable(true);
        zeile.setBackground(knopfHg(true));
        zeile.setOnFocusChangeListener(knopfFokus);
        zeile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                aktion.run();
            }
        });

        // Kurzes Zeichen vor dem ersten Leerzeichen (kein Buchstabe/keine Ziffer) wird als Symbol gezeichnet
        String icon = null;
        // Treats a short non-letter, non-digit prefix as a symbol. The first space must be at
        // index 1 to 3. For example, "⚙ Netz" draws "⚙" as an image and shows "Netz" as text. A
        // leading space never counts, because the index must be greater than 0.
        if (eintrag.indexOf(' ') > 0 && eintrag.indexOf(' ') <= 3
                && !Character.isLetterOrDigit(eintrag.codePointAt(0)))
            icon = eintrag.substring(0, eintrag.indexOf(' '));
        if (icon != null) {
            ImageView iv = new ImageView(this);
            iv.setImageDrawable(sym(icon, d.akzent));
            zeile.addView(iv, new LinearLayout.LayoutParams(dp(34), dp(34)));
            eintrag = eintrag.substring(eintrag.indexOf(' ') + 1);
        }

        TextView t = text(eintrag, 17f, d.text);
        t.setMaxLines(2);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        tlp.setMargins(dp(icon == null ? 4 : 14), 0, dp(8), 0);
        zeile.addView(t, tlp);
        if (wert != null) {
            TextView v = text(wert, 15f, d.akzent);
            v.setMaxLines(2);
            v.setMaxWidth(dp(200));
            v.setGravity(Gravity.END);
            zeile.addView(v);
        }
        if (aktiv) zeile.addView(text("  \u2714", 17f, d.akzent));
        return zeile;
    }

    /* immer wieder Verwendete Funktionen */

    void auswahl(String titel, List<String> ws, int aktiv, final Auswahl a) {
        auswahl(titel, ws, null, aktiv, a);
    }

    void auswahl(final String titel, final List<String> ws, final List<Drawable> bilder, final int aktiv,
                 final Auswahl a) {
        menue(new Ebene() {
            public Punkte bauen() {
                Punkte p = new Punkte(titel);
                p.aktiv = aktiv;
                for (int i = 0; i < ws.size(); i++) {
                    final int nr = i;
                    Drawable bild = (bilder != null && i < bilder.size()) ? bilder.get(i) : null;
                    p.add(ws.get(i), null, bild, new Runnable() {
                        public void run() {
                            // The selection level is popped before the callback runs, so h is the
                            // depth without it. If the callback pushes a level, the depth differs
                            // and this code leaves the menu alone. If the callback closes the
                            // menu, menuePanel is null and nothing happens here either.
                            if (!stapel.isEmpty()) stapel.remove(stapel.size() - 1);
                            menueFokus = -1;
                            int h = stapel.size();
                            a.gewaehlt(nr);
                            // Hat a keine neue Ebene geöffnet, Menü schließen oder neu aufbauen
                            if (menuePanel != null && stapel.size() == h) {
                                if (stapel.isEmpty()) menueSchliessen();
                                else menueNeu();
                            }
                        }
                    });
                }
                return p;
            }
        });
    }

    // Auswahl, die den Wert in den Einstellungen speichert und das Menü offen lässt
    void auswahlBleibt(final String titel, final List<String> ws, final String schluessel,
                       final int[] stufen, final int vorgabe) {
        menue(new Ebene() {
            public Punkte bauen() {
                // Maps the stored value back to a row. Without stufen, the stored value is the row
                // index. With stufen, row i stores stufen[i], so stufen must be at least as long
                // as ws. If no row matches, row 0 is marked. If several match, the last one wins.
                int nr = ep.getInt(schluessel, vorgabe);
                int aktiv = 0;
                for (int i = 0; i < ws.size(); i++)
                    if ((stufen == null ? i == nr : stufen[i] == nr)) aktiv = i;
                Punkte p = new Punkte(titel);
                p.aktiv = aktiv;
                for (int i = 0; i < ws.size(); i++) {
                    final int nnr = i;
                    // The "✔ " prefix is itself picked up as a symbol by the prefix rule in
                    // menueZeile.
                    p.add((i == aktiv ? "\u2714 " : "") + ws.get(i), null, new Runnable() {
                        public void run() {
                            // apply() writes in the background but updates the in-memory values at
                            // once, so the getInt below already sees the new value.
                            ep.edit().putInt(schluessel, stufen == null ? nnr : stufen[nnr]).apply();
                            menueFokus = nnr;
                            // Reread after every save, since any of these choices may have changed
                            // this key. It defaults to 100.
                            BalkenZeile.DECK = ep.getInt("balkenDeck", 100);
                            if (kopfZeile != null) kopfZeile.invalidate();
                            hintergrundSetzen();
                            // menueFokus was set above, so the rebuilt level keeps focus on the
                            // chosen row.
                            menueNeu();
                        }
                    });
                }
                return p;
            }
        });
    }

    // Schlüssel "tastatur" wählt die Tastatur; fehlt er, gilt "glx"
    boolean glxTastaturAn() {
        return ep.getString("tastatur", "glx").equals("glx");
    }

    void eingabe(String titel, String vorgabe, boolean secret, Eingabe e) {
        // A title that starts with a non-letter loses its first word and the following space, e.g.
        // "⚙ Name" becomes "Name". Secret input never receives the preset value.
        if (glxTastaturAn())
            glxTastatur(titel.length() > 0 && !Character.isLetterOrDigit(titel.codePointAt(0))
                            ? titel.replaceFirst("^\\S+ ", "") : titel, null,
                    secret ? "" : vorgabe, secret ? 3 : 0, e);
        else
            eingabeSystem(titel, vorgabe, secret, e);
    }

    void eingabeSystem(String titel, String vorgabe, boolean secret, Eingabe e) {
        eingabeSystem(titel, vorgabe, secret, false, e);
    }

    void eingabeSystem(String titel, String vorgabe, boolean secret, boolean sichtbar, final Eingabe e) {
        final LinearLayout root = dialogBox(titel);
        final EditText feld = new EditText(this);
        feld.setText(vorgabe);
        feld.setSelectAllOnFocus(true);
        feld.setTextColor(d.text);
        feld.setSingleLine(true);
        if (secret) {
            // Secret input is numeric only.
            feld.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                    | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        } else if (sichtbar) {
            feld.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        root.addView(feld, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView hinweis = text(t("Tipp: In der Google-TV-App am Handy erscheint jetzt die Tastatur. Dort kannst du tippen oder Text einfügen.",
                "Tip: the Google TV app on your phone now shows its keyboard. Type or paste text there."),
                13f, d.text2);
        hinweis.setPadding(0, dp(8), 0, 0);
        root.addView(hinweis, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        KnopfZeile leiste = new KnopfZeile(this, dp(12));
        leiste.setPadding(0, dp(12), 0, 0);
        final Dialog dialog = neuerDialog(root);
        leiste.addView(knopf("\u2716 " + t("Abbrechen", "Cancel"), new Runnable() {
            public void run() {
                dialog.dismiss();
            }
        }));
        leiste.addView(knopf("\u2714 OK", new Runnable() {
            public void run() {
                // The dialog is dismissed before the callback, so the callback may open a new
                // dialog.
                dialog.dismiss();
                e.fertig(feld.getText().toString());
            }
        }));
        root.addView(leiste, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        feld.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Any editor action confirms the input, whatever id or key event arrives.
            public boolean onEditorAction(TextView view, int id, KeyEvent k) {
                dialog.dismiss();
                e.fertig(feld.getText().toString());
                return true;
            }
        });
        // Tastatur beim Öffnen des Dialogs immer einblenden
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        dialog.show();
        feld.requestFocus();
        // Tastatur nach kurzer Verzögerung noch einmal anfordern
        feld.postDelayed(new Runnable() {
            public void run() {
                // Errors from the input service are ignored; the field stays usable without the
                // keyboard.
                try {
                    InputMethodManager immgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (immgr != null) immgr.showSoftInput(feld, InputMethodManager.SHOW_IMPLICIT);
                } catch (Exception ex) {
                }
            }
        }, 250);
    }

    void meldung(String titel, String text) {
        meldung(titel, text, null, null);
    }

    void meldung(String titel, String text, String zusatzName, Runnable zusatzAktion) {
        LinearLayout root = dialogBox(titel);
        ScrollView sicht = new ScrollView(this);
        TextView txt = text(text, 16f, d.text);
        txt.setLineSpacing(0, 1.25f);
        sicht.addView(txt);
        root.addView(sicht, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.min(getResources().getDisplayMetrics().heightPixels - dp(200), dp(520))));
        final Dialog dialog = neuerDialog(root);
        final View ok = knopf("\u2714 OK", new Runnable() {
            public void run() {
                dialog.dismiss();
            }
        });
        View zusatz = null;
        KnopfZeile leiste = new KnopfZeile(this, dp(12));
        leiste.setPadding(0, dp(12), 0, 0);
        if (zusatzName != null) {
            zusatz = knopf(zusatzName, new Runnable() {
                public void run() {
                    // Dismissed before the extra action runs, as with OK.
                    dialog.dismiss();
                    zusatzAktion.run();
                }
            });
            leiste.addView(zusatz);
        }
        leiste.addView(ok);
        root.addView(leiste, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.show();
        // Zusatzknopf bekommt den Fokus, falls vorhanden
        (zusatz != null ? zusatz : ok).requestFocus();
    }

    void hinweis(String nachricht) {
        Toast.makeText(this, nachricht, Toast.LENGTH_LONG).show();
    }

    interface Eingabe {
        void fertig(String wert);
    }

    /**
     * GLX-Tastatur: eigene Bildschirmtastatur, per Fernbedienung oder Antippen bedienbar.
     * Modus:    1 = Text mit Verbergen-Taste, 2 = Schluessel (Grossbuchstaben, beginnt mit "GLX-"),
     *           3 = nur Ziffern (verdeckt), sonst normaler Text.
     * "Fertig" gibt den Text zurueck, "Abbrechen" verwirft ihn.
     */
    void glxTastatur(final String titelTxt, final String hinweis, String vorgabe,
                             final int modus, final Eingabe rueckgabe) {
        final Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // ---- Zustand ----------------------------------------------------
        final StringBuilder t = new StringBuilder(vorgabe == null ? "" : vorgabe);
        if (modus == 2 && t.length() == 0) t.append("GLX-");
        // State is held in one-element arrays because the anonymous listeners may only capture
        // final locals but still have to change these values.
        final int[] cur = {t.length()};          // Cursor-Position im Text
        final int[] anzStart = {0};             // Index des ersten sichtbaren Zeichens
        final boolean[] gross = {modus == 2};    // Grossbuchstaben aktiv
        final boolean[] zeichen = {false};       // Zahlen- und Zeichenblock aktiv
        final boolean[] sicht = {modus != 3};   // Text sichtbar (nicht verdeckt)
        final boolean[] fertig = {false};
        final boolean[] feststell = {false};    // Feststell-Umschalter (Caps Lock): haelt gross gesetzt
        final long[] umschaltZeit = {0};
        final boolean[] sprachLang = {false};
        // The suggestion source is taken over and the field cleared, so it applies to this call
        // only. The next call gets no suggestions unless vorschlag is set again.
        final Vorschlaege quelle = vorschlag;    // gilt nur fuer diesen Aufruf
        vorschlag = null;
        final List<String> vorschlaege = new ArrayList<>();
        final String[] vorschlagFuer = {null};
        final Handler vorschlagUhr = new Handler();
        final java.util.LinkedList<String[]> undo = new java.util.LinkedList<>();
        final java.util.LinkedList<String[]> redo = new java.util.LinkedList<>();
        // The highlight starts on the first digit key. Row 0 is the action row while no
        // suggestions are shown.
        final int[] pos = {1, 0};                // aktuelle Taste (Reihe, Spalte)
        final List<List<Taste>> reihen = new ArrayList<>();

        // ---- Aufbau -----------------------------------------------------
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(10), dp(12), dp(12));
        android.graphics.drawable.GradientDrawable rk = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{mix(d.flaeche, d.akzent, 0.08f), d.flaeche});
        // Only the top corners are rounded, because the dialog sits at the bottom of the screen.
        rk.setCornerRadii(new float[]{dp(18), dp(18), dp(18), dp(18), 0, 0, 0, 0});
        rk.setStroke(dp(2), d.id.equals("silbermuschel") ? 0xFFC4A24F : 0xFFAAB4C2);
        root.setBackground(rk);
        TextView titel = text(titelTxt, 20, d.akzent);
        titel.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        root.addView(titel);

        final TextView anzeige = text("", 24, d.text);
        anzeige.setSingleLine(true);
        anzeige.setHorizontallyScrolling(true);
        android.graphics.drawable.GradientDrawable ak = new android.graphics.drawable.GradientDrawable();
        ak.setCornerRadius(dp(10)); ak.setColor(d.flaeche2);
        ak.setStroke(dp(2), d.akzent);
        anzeige.setBackground(ak); anzeige.setPadding(dp(16), dp(10), dp(16), dp(10));
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-1, -2);
        alp.setMargins(0, dp(10), 0, dp(12));
        root.addView(anzeige, alp);

        // Breite erst nach dem ersten Zeichnen bekannt: dann neu ausrollen
        final Runnable[] anzeigeNeu = new Runnable[1];
        anzeige.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int l, int to, int r, int b, int ol, int ot, int orr, int ob) {
                // The display's width is 0 until the first layout, so the scroll window measured
                // at that point is wrong. Redraw whenever the width actually changes.
                if (r - l != orr - ol && anzeigeNeu[0] != null) v.post(anzeigeNeu[0]);
            }
        });

        final LinearLayout tasten = new LinearLayout(this);
        tasten.setOrientation(LinearLayout.VERTICAL);
        // Clipping is off so that the highlighted key, scaled to 106%, is not cut off at the edges
        // of its row and container.
        tasten.setClipChildren(false);
        root.setClipChildren(false);
        root.addView(tasten);

        // ---- Hervorhebung -----------------------------------------------
        final Runnable[] zeichnen = new Runnable[1];
        // Blinkender Cursor-Strich in der Anzeige
        final Strich strich = new Strich(d.akzent, dp(2.5f));
        final Handler blinker = new Handler();
        final Runnable blinken = new Runnable() {
            @Override public void run() {
                strich.an = !strich.an;
                anzeige.invalidate();
                // Blink every 530 ms. The runnable reschedules itself until it is removed on
                // dismiss.
                blinker.postDelayed(this, 530);
            }
        };
        final Runnable[] druecken = new Runnable[1];
        final Runnable anzeigen = new Runnable() {
            @Override public void run() {
                // The cursor shows at once after every change, and the blink timer restarts from
                // that moment.
                strich.an = true;     // der Strich erscheint bei jeder Eingabe sofort
                blinker.removeCallbacks(blinken);
                blinker.postDelayed(blinken, 530);
                // Vorschlaege verzoegert im Hintergrund holen
                if (quelle != null && !t.toString().equals(vorschlagFuer[0])) {
                    vorschlagFuer[0] = t.toString();
                    // Debounce: a newer keystroke cancels the pending request, so holen runs only
                    // after 450 ms without typing.
                    vorschlagUhr.removeCallbacksAndMessages(null);
                    final String suche = t.toString();
                    vorschlagUhr.postDelayed(new Runnable() {
                        @Override public void run() {
                            arbeit.execute(new Runnable() {
                                @Override public void run() {
                                    // Text with fewer than two non-blank characters yields no
                                    // suggestions, and quelle is not called.
                                    List<String> neu = suche.trim().length() < 2
                                            ? new ArrayList<String>() : quelle.holen(suche);
                                    ui.post(new Runnable() {
                                        @Override public void run() {
                                            // Drop the result if the dialog has closed or the text
                                            // changed while the worker was running.
                                            if (!dlg.isShowing() || !suche.equals(t.toString())) return;
                                            boolean vorher = !vorschlaege.isEmpty();
                                            vorschlaege.clear();
                                            // Keep at most four suggestions. A null result counts
                                            // as none.
                                            for (int i = 0; neu != null && i < neu.size() && i < 4; i++)
                                                vorschlaege.add(neu.get(i));
                                            // The suggestion row is inserted at index 0, so when
                                            // it appears or disappears every other row shifts by
                                            // one. Moving pos[0] by the same amount keeps the
                                            // highlight on the same key.
                                            if (vorher != !vorschlaege.isEmpty())
                                                pos[0] = Math.max(0, pos[0] + (vorschlaege.isEmpty() ? -1 : 1));
                                            // Rebuild the keys only if a suggestion row was shown
                                            // before or is shown now.
                                            if (vorher || !vorschlaege.isEmpty()) zeichnen[0].run();
                                        }
                                    });
                                }
                            });
                        }
                    }, 450);
                }
                // Modes 1 and 3 show one bullet per character while the text is hidden.
                String s = (modus == 1 || modus == 3) && !sicht[0] ? t.toString().replaceAll(".", "\u2022") : t.toString();
                // Empty text shows the hint in the secondary colour. A leading zero-width
                // character carries the cursor span.
                if (s.length() == 0) {
                    // Nullbreites Zeichen vorn traegt den Strich
                    SpannableString ph = new SpannableString("\u200b" + (hinweis == null ? "" : hinweis));
                    ph.setSpan(strich, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    anzeige.setText(ph);
                    anzeige.setTextColor(d.text2);
                } else {
                    anzeige.setTextColor(d.text);
                    int c = Math.min(cur[0], s.length());
                    // Ausschnitt nachziehen: das Feld zeigt immer das, was man tippt.
                    int breit = Math.max(100, anzeige.getWidth() - anzeige.getPaddingLeft()
                            - anzeige.getPaddingRight() - dp(20));
                    android.graphics.Paint pm = anzeige.getPaint();
                    // If the cursor moved left of the visible start (after deleting or moving
                    // back), restart three characters before it so some context stays visible.
                    if (anzStart[0] > c) anzStart[0] = Math.max(0, c - 3);       // nach Loeschen/rueckwaerts zurueckspringen
                    // Advance the first visible character until the text before the cursor, plus a
                    // cursor-wide glyph, fits in 80% of the width. The remaining fifth leaves room
                    // for text to the right of the cursor.
                    while (anzStart[0] < c && pm.measureText(s.substring(anzStart[0], c) + "\u258f") > breit * 0.8f)
                        anzStart[0]++;
                    // If the whole string fits with 10 dp to spare, the window always starts at 0,
                    // whatever happened before.
                    if (pm.measureText(s) + dp(10) <= breit) anzStart[0] = 0;   // passt alles: ganz von vorn
                    int ende = c;
                    while (ende < s.length() && pm.measureText(s.substring(anzStart[0], ende + 1) + "\u258f") <= breit) ende++;
                    String links = (anzStart[0] > 0 ? "\u2026" : "") + s.substring(anzStart[0], c);
                    String rechts = s.substring(c, ende) + (ende < s.length() ? "\u2026" : "");
                    // A zero-width character at the cursor position carries the Strich span, so
                    // the cursor is drawn between links and rechts without taking up space.
                    SpannableString g = new SpannableString(links + "\u200b" + rechts);
                    g.setSpan(strich, links.length(), links.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // Strich an der Cursor-Position
                    anzeige.setText(g);
                }
            }
        };
        anzeigeNeu[0] = anzeigen;
        final Runnable markieren = new Runnable() {
            @Override public void run() {
                for (int r = 0; r < reihen.size(); r++) for (int i = 0; i < reihen.get(r).size(); i++) {
                    final Taste tt = reihen.get(r).get(i);
                    boolean on = (r == pos[0] && i == pos[1]);
                    android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
                    g.setCornerRadius(dp(8));
                    g.setColor(on ? d.akzent : (tt.art != 0 ? d.flaeche : d.flaeche2));
                    g.setStroke(dp(on ? 3 : 1), on ? d.text : d.linie);
                    tt.view.setBackground(g);
                    tt.view.setTextColor(on ? d.akzentText : d.text);
                    tt.view.setScaleX(on ? 1.06f : 1f); tt.view.setScaleY(on ? 1.06f : 1f);
                }
            }
        };

        // ---- Tasten druecken --------------------------------------------
        final Runnable[] sprechen = {
            new Runnable() {
                @Override public void run() {
                    sprachEingabe(new Eingabe() {
                        @Override public void fertig(String erkannt) {
                            // Recognition can finish after the dialog has closed. Such a late
                            // result is ignored.
                            if (!dlg.isShowing()) return;     // Erkennung kam zu spaet
                            undo.addLast(new String[]{t.toString(), String.valueOf(cur[0])}); redo.clear();
                            // Put a space before the recognised text when the character before the
                            // cursor is not already a space.
                            if (cur[0] > 0 && t.charAt(cur[0] - 1) != ' ' && erkannt.length() > 0) erkannt = " " + erkannt;
                            tippen(t, cur, erkannt, modus);
                            anzeigen.run();
                        }
                    }, new Eingabe() {
                        @Override public void fertig(String gesagt) {
                            if (!dlg.isShowing()) return;     // Erkennung kam zu spaet
                            // A null partial result means recognition was aborted, so the normal
                            // display is restored.
                            if (gesagt == null) anzeigen.run();   // Abbruch: Anzeige wiederherstellen
                            else {                            // Feld zeigt, was gerade erkannt wird
                                anzeige.setTextColor(d.akzent);
                                anzeige.setText("\uD83C\uDFA4 " + gesagt);
                            }
                        }
                    });
                }
            }
        };

        // Baut die Tastenreihen neu auf.
        zeichnen[0] = new Runnable() {
            @Override public void run() {
                reihen.clear();
                tasten.removeAllViews();
                if (!vorschlaege.isEmpty()) {       // die Reihe gibt es nur, wenn es Vorschlaege gibt
                    List<Taste> vr = new ArrayList<>();
                    for (String v : vorschlaege) vr.add(new Taste("\uD83D\uDCCD " + v, TASTE_VORSCHLAG, 1f));
                    reihen.add(vr);
                }
                List<Taste> unten = new ArrayList<>();
                if (modus != 2 && modus != 3) {   // Schluessel und Ziffern: ohne Zusatztasten
                    unten.add(new Taste("\uD83C\uDFA4 " + t("Sprache", "Voice"), TASTE_SPRACHE, 1.6f));
                    unten.add(new Taste("\uD83D\uDCF1 " + t("Handy", "Phone"), TASTE_SYSTEM, 1.6f));
                    float randG = (getResources().getConfiguration().screenWidthDp < 760 ? 0.7f : 0.9f);
                    unten.add(new Taste("\u21B6", TASTE_UNDO, randG));   // rueckgaengig
                    unten.add(new Taste("\u25C0", TASTE_LINKS, randG));    // Cursor Pfeil links
                    unten.add(new Taste("\u25B6", TASTE_RECHTS, randG));    // Cursor Pfeil rechts
                    unten.add(new Taste("\u21B7", TASTE_REDO, randG));   // wiederherstellen
                    unten.add(new Taste("\uD83D\uDCCB " + t("Einf\u00fcgen", "Paste"), TASTE_EINFUEGEN, 1.6f));   // Zwischenablage
                }
                if (modus == 1 || modus == 3) unten.add(new Taste((sicht[0] ? "\uD83D\uDE48 "
                        + t("Verbergen", "Hide") : "\uD83D\uDC41 " + t("Zeigen", "Show")), TASTE_AUGE, 1.8f));
                unten.add(new Taste("\u232B", TASTE_LOESCHEN, 1.2f));
                unten.add(new Taste("\uD83D\uDDD1 " + t("Alles", "All"), TASTE_ALLES, 1.2f));   // alles loeschen
                // Schmale Bildschirme: nur das Symbol
                if (getResources().getConfiguration().screenWidthDp < 760)
                    unten.add(new Taste("\u2716", TASTE_ABBRUCH, 0.8f));
                else
                    unten.add(new Taste("\u2716 " + t("Abbrechen", "Cancel"), TASTE_ABBRUCH, 1.8f));
                reihen.add(unten);
                String[] lay = modus == 3 ? new String[]{"1234567890"}
                        : (modus == 2 ? new String[]{"1234567890", "QWERTZUIOP", "ASDFGHJKL", "YXCVBNM"}
                        : zeichen[0] ? new String[]{"1234567890", "!\"\u00a7$%&/()=?", "+*#'<>[]{}\\", "\u20ac@~|^\u00b0;,:_"}
                        : new String[]{"1234567890", "qwertzuiop\u00fc", "asdfghjkl\u00f6\u00e4", "yxcvbnm\u00df-."});
                for (int r = 0; r < lay.length; r++) {
                    List<Taste> zeile = new ArrayList<>();
                    // Umschalttaste vor der untersten Buchstabenreihe
                    if (r == 3 && modus != 2 && !zeichen[0]) zeile.add(new Taste(
                            feststell[0] ? "\u21EA " + t("FEST", "LOCK")
                                    : (gross[0] ? "\u2B06 ABC" : "\u21E7 abc"), TASTE_UMSCHALT, 2f));
                    for (int i = 0; i < lay[r].length(); i++) {
                        String z = lay[r].substring(i, i + 1);
                        // Upper case uses the German locale, where String.toUpperCase turns "ß"
                        // into "SS". In that case the key label and typed text are "SS".
                        if (gross[0] && modus != 2) z = z.toUpperCase(java.util.Locale.GERMAN);
                        zeile.add(new Taste(z, 0, 1f));
                    }
                    // Key mode has no bottom row, so Done sits at the end of its last letter row.
                    if (r == 3 && modus == 2) zeile.add(new Taste("\u2713 " + t("Fertig", "Done"), TASTE_FERTIG, 2.4f));
                    reihen.add(zeile);
                }
                if (modus == 3) {
                    List<Taste> fertigZeile = new ArrayList<>();
                    fertigZeile.add(new Taste("\u2713 " + t("Fertig", "Done"), TASTE_FERTIG, 1f));
                    reihen.add(fertigZeile);
                } else if (modus != 2) {
                    List<Taste> u = new ArrayList<>();
                    u.add(new Taste(zeichen[0] ? "ABC" : "?123", TASTE_ZEICHEN, 1.4f));
                    u.add(new Taste("@", 0, 1f));
                    u.add(new Taste("_", 0, 1f));
                    u.add(new Taste("\u2423 " + t("Leerzeichen", "Space"), TASTE_LEER, 4f));
                    u.add(new Taste("/", 0, 1f));
                    u.add(new Taste(":", 0, 1f));
                    u.add(new Taste("\u2713 " + t("Fertig", "Done"), TASTE_FERTIG, 2f));
                    reihen.add(u);
                }
                for (int r = 0; r < reihen.size(); r++) {
                    LinearLayout zeile = new LinearLayout(Haupt.this); zeile.setOrientation(LinearLayout.HORIZONTAL);
                    zeile.setClipChildren(false); zeile.setPadding(dp(4), 0, dp(4), 0);
                    for (int i = 0; i < reihen.get(r).size(); i++) {
                        final Taste tt = reihen.get(r).get(i);
                        // Auf schmalen Bildschirmen oder bei grosser Schrift das Symbol vor dem Wort weglassen
                        String txt = tt.zeichen;
                        // Drop the leading symbol on narrow screens or at font scale above 1.12.
                        // This applies only when the label starts with a non-letter and has a
                        // space at index 1 to 3. "🎤 Voice" has its space at index 2, because the
                        // emoji takes two chars, so it becomes "Voice".
                        if (tt.art != 0 && (getResources().getConfiguration().screenWidthDp < 760
                                    || getResources().getConfiguration().fontScale > 1.12f)
                                && txt.indexOf(' ') > 0 && txt.indexOf(' ') <= 3
                                && !Character.isLetterOrDigit(txt.codePointAt(0)))
                            txt = txt.substring(txt.indexOf(' ') + 1);
                        TextView b = text(txt, tt.art == 0 ? 22 : (tt.art == TASTE_UMSCHALT ? 20 : 17),
                                (tt.art == TASTE_UMSCHALT && gross[0]) ? d.akzent : d.text);
                        if (tt.art == TASTE_UMSCHALT) b.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                        b.setGravity(Gravity.CENTER); b.setSingleLine(true);
                        b.setPadding(dp(2), dp(touch ? 8 : 9), dp(2), dp(touch ? 8 : 9));
                        final int rr = r, ii = i;
                        b.setOnClickListener(new View.OnClickListener() {
                            // A tap first moves the highlight to the key and then runs the same
                            // press path as the remote.
                            @Override public void onClick(View v) { pos[0] = rr; pos[1] = ii; markieren.run(); druecken[0].run(); }
                        });
                        if (tt.art == TASTE_SPRACHE) b.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override public boolean onLongClick(View v) { sprachWahl(); return true; }
                        });   // langer Druck: Sprache waehlen
                        // Lange Beschriftungen schrumpfen statt zu schneiden
                        if (tt.art != 0 && android.os.Build.VERSION.SDK_INT >= 26)
                            b.setAutoSizeTextTypeUniformWithConfiguration(9, tt.art == TASTE_UMSCHALT ? 20 : 17, 1, android.util.TypedValue.COMPLEX_UNIT_SP);
                        tt.view = b;
                        // Width 0 with a weight: keys share the row in proportion to gewicht.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, tt.gewicht);     // Breite nach Gewicht
                        lp.setMargins(dp(3), dp(3), dp(3), dp(3));
                        zeile.addView(b, lp);
                    }
                    tasten.addView(zeile, new LinearLayout.LayoutParams(-1, -2));
                }
                // Row count and row lengths change between layouts, for example when the
                // suggestion row or symbol block appears. Clamp the highlight so it points at an
                // existing key. The action row always exists, so reihen is never empty.
                if (pos[0] >= reihen.size()) pos[0] = reihen.size() - 1;
                if (pos[1] >= reihen.get(pos[0]).size()) pos[1] = reihen.get(pos[0]).size() - 1;
                markieren.run(); anzeigen.run();
            }
        };

        druecken[0] = new Runnable() {
            @Override public void run() {
                Taste tt = reihen.get(pos[0]).get(pos[1]);
                // Jede aendernde Taste merkt sich den alten Stand.
                // Wiederherstellen und Verbergen bleiben ungemerkt.
                if (tt.art == 0 || tt.art == TASTE_LEER || tt.art == TASTE_LOESCHEN || tt.art == TASTE_ALLES) {
                    undo.addLast(new String[]{t.toString(), String.valueOf(cur[0])});
                    while (undo.size() > 20) undo.removeFirst();
                    redo.clear();
                }
                switch (tt.art) {
                    case 0:
                        tippen(t, cur, tt.zeichen, modus);
                        // One-shot shift: after a single character the keys drop back to lower
                        // case, unless caps lock is set. Key mode is always upper case and is
                        // never switched back.
                        if (gross[0] && modus != 2 && !zeichen[0] && !feststell[0]) { gross[0] = false; zeichnen[0].run(); }  // Feststellen laesst gross stehen
                        break;
                    case TASTE_LEER: tippen(t, cur, " ", modus); break;
                    case TASTE_SPRACHE: sprechen[0].run(); return;
                    case TASTE_SYSTEM:                               // Systemtastatur verwenden
                        dlg.dismiss();
                        eingabeSystem(titelTxt, t.toString(), modus == 3, modus == 1, rueckgabe);
                        return;
                    case TASTE_LINKS: if (cur[0] > 0) cur[0]--; break;
                    case TASTE_RECHTS: if (cur[0] < t.length()) cur[0]++; break;
                    case TASTE_LOESCHEN: loeschenTaste(t, cur, modus); break;
                    case TASTE_FERTIG:
                        fertig[0] = true; dlg.dismiss();
                        String txt = t.toString();
                        // Schluessel: Bindestriche am Ende entfernen
                        if (modus == 2) txt = txt.trim().replaceAll("-+$", "");
                        rueckgabe.fertig(txt);
                        return;
                    // Shift cycle: off, then on. A second press within 600 ms of the first turns
                    // on caps lock. A press in caps lock turns everything off. A press more than
                    // 600 ms later while on turns it off.
                    case TASTE_UMSCHALT:   // Umschalter mit Feststellen. Doppelter Anstoss innert 600 ms: bleibt.
                        long jetzt = System.currentTimeMillis();
                        if (feststell[0]) { feststell[0] = false; gross[0] = false; }
                        else if (gross[0] && jetzt - umschaltZeit[0] < 600) { feststell[0] = true; gross[0] = true; }
                        else gross[0] = !gross[0];
                        umschaltZeit[0] = jetzt;
                        zeichnen[0].run();
                        return;
                    case TASTE_ZEICHEN: zeichen[0] = !zeichen[0]; zeichnen[0].run(); return;
                    case TASTE_ABBRUCH: dlg.dismiss(); return;
                    case TASTE_AUGE: sicht[0] = !sicht[0]; zeichnen[0].run(); return;
                    // Clearing in key mode restores the "GLX-" prefix and places the cursor after
                    // it.
                    case TASTE_ALLES: t.setLength(0); if (modus == 2) t.append("GLX-"); cur[0] = t.length(); break;
                    case TASTE_UNDO:    // rueckgaengig
                    case TASTE_REDO: {  // wiederherstellen
                        // Undo and redo are mirror images. The current state goes onto the other
                        // list, and the popped state is restored with its cursor clamped to the
                        // restored length.
                        java.util.LinkedList<String[]> von = tt.art == TASTE_UNDO ? undo : redo;
                        java.util.LinkedList<String[]> nach = tt.art == TASTE_UNDO ? redo : undo;
                        if (!von.isEmpty()) {
                            nach.addLast(new String[]{t.toString(), String.valueOf(cur[0])});
                            String[] s = von.removeLast();
                            t.setLength(0); t.append(s[0]);
                            cur[0] = Math.min(t.length(), Integer.parseInt(s[1]));
                        }
                        break;
                    }
                    case TASTE_EINFUEGEN: {  // Zwischenablage
                        try {
                            android.content.ClipboardManager cb = (android.content.ClipboardManager)
                                    getSystemService(Context.CLIPBOARD_SERVICE);
                            CharSequence roh = (cb != null && cb.hasPrimaryClip()
                                    && cb.getPrimaryClip().getItemCount() > 0)
                                    // coerceToText holt den Inhalt ab, wenn er nicht schon Text ist
                                    ? cb.getPrimaryClip().getItemAt(0).coerceToText(Haupt.this) : null;
                            if (roh == null || roh.length() == 0) {
                                hinweis(t("Die Zwischenablage ist leer.", "The clipboard is empty."));
                                return;
                            }
                            // Zeilenumbrueche werden zu Leerzeichen
                            String s = roh.toString().replace('\n', ' ').trim();
                            // Ziffernmodus: nur Ziffern uebernehmen
                            if (modus == 3) s = s.replaceAll("\\D", "");
                            undo.addLast(new String[]{t.toString(), String.valueOf(cur[0])});
                            redo.clear();
                            tippen(t, cur, s, modus);
                        } catch (Exception e) {
                            hinweis(t("Die Zwischenablage ist leer.", "The clipboard is empty."));
                        }
                        break;
                    }
                    case TASTE_VORSCHLAG: {  // Vorschlag wurde angetippt
                        fertig[0] = true; dlg.dismiss();
                        // Return the suggestion without the symbol prefix, which is everything up
                        // to the first space.
                        rueckgabe.fertig(tt.zeichen.substring(tt.zeichen.indexOf(' ') + 1));
                        return;
                    }
                }
                anzeigen.run();
            }
        };

        // ---- Bedienung per Fernbedienung und Tastatur -------------------
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(DialogInterface dgl, int code, KeyEvent ev) {
                if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
                    // Back and Escape close the dialog only on release, but both key-down and
                    // key-up are consumed.
                    if (ev.getAction() == KeyEvent.ACTION_UP) { sprachStopp(); dlg.dismiss(); }
                    return true;
                }
                boolean sprache = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                        || code == KeyEvent.KEYCODE_NUMPAD_ENTER || code == KeyEvent.KEYCODE_BUTTON_A;
                // On the voice key, the center/enter press is handled on release. A repeated
                // key-down counts as a long press and opens the language choice once. The release
                // after it then does not start recording.
                if (sprache && reihen.get(pos[0]).get(pos[1]).art == TASTE_SPRACHE) {
                    if (ev.getAction() == KeyEvent.ACTION_DOWN && ev.getRepeatCount() == 0) { sprachLang[0] = false; return true; }
                    // langer Druck: Sprache waehlen statt direkt aufnehmen
                    if (ev.getAction() == KeyEvent.ACTION_DOWN && ev.getRepeatCount() >= 1) {
                        if (!sprachLang[0]) { sprachLang[0] = true; sprachWahl(); }
                        return true;
                    }
                    // Erst beim Loslassen sprechen
                    if (ev.getAction() == KeyEvent.ACTION_UP) { if (!sprachLang[0]) sprechen[0].run(); sprachLang[0] = false; return true; }
                }
                // Lautstaerketasten ans System durchreichen
                if (ev.getAction() != KeyEvent.ACTION_DOWN)
                    return code != KeyEvent.KEYCODE_VOLUME_UP && code != KeyEvent.KEYCODE_VOLUME_DOWN
                            && code != KeyEvent.KEYCODE_VOLUME_MUTE;
                List<Taste> rz = reihen.get(pos[0]);
                switch (code) {
                    // Left and right wrap around within the row. Up and down stop at the first and
                    // last row.
                    case KeyEvent.KEYCODE_DPAD_LEFT: pos[1] = (pos[1] - 1 + rz.size()) % rz.size(); markieren.run(); break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT: pos[1] = (pos[1] + 1) % rz.size(); markieren.run(); break;
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        int nr = pos[0] + (code == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
                        if (nr >= 0 && nr < reihen.size()) {
                            // The column in the target row is chosen by naechsteTaste from the
                            // current row and column.
                            pos[1] = naechsteTaste(rz, pos[1], reihen.get(nr));
                            pos[0] = nr; markieren.run();
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_BUTTON_A: case KeyEvent.KEYCODE_NUMPAD_ENTER: druecken[0].run(); break;
                    case KeyEvent.KEYCODE_DEL: loeschenTaste(t, cur, modus); anzeigen.run(); break;
                    case KeyEvent.KEYCODE_SEARCH: case KeyEvent.KEYCODE_ASSIST: case KeyEvent.KEYCODE_VOICE_ASSIST:
                        // Search and assistant keys start voice input only in plain text mode and
                        // only on the first key-down, not on repeats.
                        if (modus != 1 && modus != 2 && modus != 3 && ev.getRepeatCount() == 0) sprechen[0].run(); break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: case KeyEvent.KEYCODE_MEDIA_PLAY:
                        break;
                    default:
                        // A character from a hardware keyboard is typed directly. Without a
                        // Unicode value, digit key codes are mapped by offset, for example
                        // KEYCODE_5 becomes '5'.
                        int zz = ev.getUnicodeChar();   // Zeichen von einer echten Tastatur
                        if (zz > 0 && !Character.isISOControl(zz)) { tippen(t, cur, String.valueOf((char) zz), modus); anzeigen.run(); }
                        else if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) { tippen(t, cur, String.valueOf((char) (code + '0' - KeyEvent.KEYCODE_0)), modus); anzeigen.run(); }
                        else if (code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN
                                || code == KeyEvent.KEYCODE_VOLUME_MUTE) return false;
                }
                return true;
            }
        });

        dlg.setContentView(root);
        android.view.Window win = dlg.getWindow();
        if (win != null) {
            // The transparent window background lets the rounded, bordered root show as the
            // visible shape.
            win.setBackgroundDrawable(new ColorDrawable(0x00000000));
            win.setLayout(-1, -2); win.getDecorView().setPadding(randX(), 0, randX(), randY());
            win.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL); win.setDimAmount(0.55f);
        }
        // Beim Schliessen Cursor und Spracheingabe anhalten
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dd) {
                // Stop blinking and any running speech input however the dialog is closed.
                blinker.removeCallbacks(blinken); sprachStopp(); }
        });
        // Build the keys and the display before showing the dialog.
        zeichnen[0].run();
        dlg.show();
    }

    void sprachEingabe(Eingabe ziel, Eingabe teil) {
        sprachZiel = ziel;
        sprachTeil = teil;
        sprachRueck = ziel;
        // The value comes from sprachWahl. "app:" plus a component opens that activity, and
        // "dienst:" plus a component uses that service inside the keyboard. Anything else uses the
        // default recognizer.
        String dienst = ep.getString("sprachDienst", "");
        // The activity path skips the microphone check, since that activity does the recording
        // itself.
        if (dienst.startsWith("app:")) {
            sprachApp(android.content.ComponentName.unflattenFromString(dienst.substring(4)));
            return;
        }
        // Without the microphone permission this only asks for it (request code 7302) and returns
        // without listening.
        if (android.os.Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 7302);
            return;
        }
        sprachDienst(dienst.startsWith("dienst:")
                ? android.content.ComponentName.unflattenFromString(dienst.substring(7)) : null);
    }

    void sprachDienst(android.content.ComponentName dienst) {
        // Only one recognizer may exist, so the previous one is cancelled and destroyed first.
        sprachStopp();
        // A chosen service is tried without the availability check. With none chosen and no
        // default recognizer, the voice window takes over.
        boolean geht = dienst != null || android.speech.SpeechRecognizer.isRecognitionAvailable(this);
        if (!geht) { sprachApp(null); return; }
        try {
            erkenner = dienst != null
                    ? android.speech.SpeechRecognizer.createSpeechRecognizer(this, dienst)
                    : android.speech.SpeechRecognizer.createSpeechRecognizer(this);
        } catch (Throwable t) { sprachApp(null); return; }
        // This final copy lets the listener tell whether it still belongs to the current
        // recognizer.
        final android.speech.SpeechRecognizer er = erkenner;
        er.setRecognitionListener(new android.speech.RecognitionListener() {
            public void onReadyForSpeech(android.os.Bundle p) {
                if (sprachTeil != null) sprachTeil.fertig(t("Jetzt sprechen …", "Speak now …"));
            }
            public void onRmsChanged(float r) { }
            public void onBufferReceived(byte[] b) { }
            public void onBeginningOfSpeech() { }
            public void onEndOfSpeech() {
                if (sprachTeil != null) sprachTeil.fertig(t("Verstanden, einen Moment …", "Got it, one moment …"));
            }
            public void onEvent(int typ, android.os.Bundle p) { }
            public void onError(int e) {
                // Callbacks from a recognizer that was stopped or replaced are dropped.
                // sprachStopp sets erkenner to null, so a late error from an old instance cannot
                // stop the current one.
                if (er != erkenner) return;
                sprachStopp();
                if (sprachTeil != null) sprachTeil.fertig(null);
                // A permission error always falls back to the separate voice window. A client
                // error does so only on the automatic setting (empty stored value); with a chosen
                // service it is reported instead.
                if (e == android.speech.SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS
                        || (e == android.speech.SpeechRecognizer.ERROR_CLIENT
                            && ep.getString("sprachDienst", "").length() == 0)) {
                    sprachApp(null);
                } else if (e == android.speech.SpeechRecognizer.ERROR_NO_MATCH
                        || e == android.speech.SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                    hinweis(t("Nichts verstanden. Bitte nochmal sprechen.",
                                  "Nothing understood. Please try again."));
                } else {
                    hinweis(t("Spracherkennung meldet einen Fehler (" + e
                            + "). Lange OK auf Sprache: andere wählen.",
                            "Speech recognition error (" + e + "). Long-press OK on Voice to choose another."));
                }
            }
            public void onResults(android.os.Bundle bundle) {
                if (er != erkenner) return;
                java.util.ArrayList<String> treffer = bundle == null ? null
                        : bundle.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
                // The recognizer is stopped and the partial text cleared before the best hit is
                // handed over, so the target never gets a partial after the final text.
                sprachStopp();
                if (sprachTeil != null) sprachTeil.fertig(null);
                if (treffer == null || treffer.isEmpty() || sprachZiel == null) {
                    hinweis(t("Nichts verstanden. Bitte nochmal sprechen.",
                            "Nothing understood. Please try again."));
                } else {
                    sprachZiel.fertig(treffer.get(0));
                }
            }
            public void onPartialResults(android.os.Bundle bundle) {
                java.util.ArrayList<String> treffer = bundle == null ? null
                        : bundle.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
                if (treffer != null && !treffer.isEmpty() && treffer.get(0).length() > 0
                        && sprachTeil != null) sprachTeil.fertig(treffer.get(0));
            }
        });
        android.content.Intent i = new android.content.Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL, android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, german ? "de-DE" : "en-US");
        i.putExtra(android.speech.RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // This is the literal key of RecognizerIntent.EXTRA_CALLING_PACKAGE.
        i.putExtra("calling_package", getPackageName());
        // If listening cannot start, the voice window is the fallback.
        try { er.startListening(i); } catch (Throwable t) {
            sprachStopp();
            sprachApp(null);
        }
    }

    void sprachStopp() {
        if (erkenner != null) {
            try { erkenner.cancel(); erkenner.destroy(); } catch (Throwable ignored) { }
            erkenner = null;
        }
    }

    /** Öffnet die Android-Spracheingabe (eingebaute oder gewählte App). */
    void sprachApp(android.content.ComponentName dienst) {
        try {
            android.content.Intent i = new android.content.Intent(
                    android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            i.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            i.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, german ? "de-DE" : "en-US");
            i.putExtra(android.speech.RecognizerIntent.EXTRA_PROMPT,
                    t("Jetzt sprechen", "Speak now"));
            if (dienst != null) i.setComponent(dienst);
            // Request code 7301 identifies this result, apart from 7302 for the permission
            // request.
            startActivityForResult(i, 7301);
        } catch (Exception e) {
            hinweis(t("Spracheingabe gibt es auf diesem Gerät nicht.",
                                  "Voice input is not available on this device."));
        }
    }

    /** Wähler: welcher Sprachdienst antwortet. */
    void sprachWahl() {
        java.util.List<String> labels = new ArrayList<>();
        java.util.List<String> werte = new ArrayList<>();
        // labels and werte are parallel, and the chosen index picks the stored value. Entry 0 with
        // an empty value is the automatic mode.
        labels.add(t("Automatisch (direkt in der Tastatur)", "Automatic (inside the keyboard)")); werte.add("");
        android.content.pm.PackageManager pm = getPackageManager();
        try {
            java.util.List<android.content.pm.ResolveInfo> dienste = pm.queryIntentServices(
                    new android.content.Intent("android.speech.RecognitionService"), 0);
            for (android.content.pm.ResolveInfo r : dienste) {
                labels.add(t("Dienst: ", "Service: ") + r.loadLabel(pm));
                werte.add("dienst:" + new android.content.ComponentName(
                        r.serviceInfo.packageName, r.serviceInfo.name).flattenToString());
            }
            java.util.List<android.content.pm.ResolveInfo> apps = pm.queryIntentActivities(
                    new android.content.Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
            for (android.content.pm.ResolveInfo r : apps) {
                labels.add(t("Eigenes Fenster: ", "Own window: ") + r.loadLabel(pm));
                werte.add("app:" + new android.content.ComponentName(
                        r.activityInfo.packageName, r.activityInfo.name).flattenToString());
            }
        } catch (Throwable ignored) { }
        String gewaehlt = ep.getString("sprachDienst", "");
        auswahl(t("Spracherkennung wählen", "Choose speech recognition"), labels,
                Math.max(0, werte.indexOf(gewaehlt)), i -> {
                    ep.edit().putString("sprachDienst", werte.get(i)).apply();
                    hinweis(t("Gespeichert. Kurz OK auf Sprache: jetzt sprechen.",
                                  "Saved. Short OK on Voice: speak now."));
                });
    }

    /** Index des ZIEL-Buttons, dessen Mitte am nächsten an der Quell-Button-Mitte liegt. */
    static int naechsteTaste(java.util.List<Taste> von, int index, java.util.List<Taste> zu) {
        // Centres are compared as fractions of each row's total weight, so rows of different
        // length line up. Example: from weights [1,1,2] at index 2 the centre is (2+1)/4 = 0.75.
        // In [1,1,1,1] the centres are 0.125, 0.375, 0.625 and 0.875; 0.625 and 0.875 tie at
        // distance 0.125, and the strict < keeps the first, index 2. Weights must be positive and
        // index must lie within von.
        float vonGesamt = 0;
        for (Taste t : von) vonGesamt += t.gewicht;
        float vorher = 0;
        for (int i = 0; i < index; i++) vorher += von.get(i).gewicht;
        float quellMitte = (vorher + von.get(index).gewicht / 2f) / vonGesamt;
        float zuGesamt = 0;
        for (Taste t : zu) zuGesamt += t.gewicht;
        // This starts above any possible distance (at most 1), so the first key always counts. An
        // empty target row returns 0.
        float best = 9f;
        int besser = 0;
        vorher = 0;
        for (int i = 0; i < zu.size(); i++) {
            float mitte = (vorher + zu.get(i).gewicht / 2f) / zuGesamt;
            if (Math.abs(mitte - quellMitte) < best) {
                best = Math.abs(mitte - quellMitte);
                besser = i;
            }
            vorher += zu.get(i).gewicht;
        }
        return besser;
    }

    /** Setzt Text an der Cursorposition ein, Cursor rückt mit. */
    static void tippen(StringBuilder sb, int[] cursor, String zeichen, int modus) {
        // cursor is a one-element array so the caller sees the new position, and a cursor past the
        // end is clamped. Example: "ab" with cursor 5, inserting "c" gives "abc" and cursor 3.
        int p = Math.min(cursor[0], sb.length());
        sb.insert(p, zeichen);
        cursor[0] = p + zeichen.length();
    }

    /** Löscht links vom Cursor. */
    static void loeschenTaste(StringBuilder sb, int[] cursor, int modus) {
        int p = Math.min(cursor[0], sb.length());
        // At position 0 nothing is deleted and the cursor stays.
        if (p != 0) { sb.deleteCharAt(p - 1); cursor[0] = p - 1; }
    }

    /** Fragt die PIN ab und führt bei richtiger Eingabe ok aus. */
    void pinFragen(Runnable ok) {
        eingabe(t("🔒 PIN eingeben", "🔒 Enter PIN"), "", true, s -> {
            if (sha(s).equals(ep.getString("pin", ""))) ok.run();
            else hinweis(t("Falsche PIN.", "Wrong PIN."));
        });
    }

    void pinSetzen(Runnable danach) {
        eingabe(t("Neue PIN (4 bis 8 Ziffern)", "New PIN (4 to 8 digits)"), "", true, s -> {
            // Only 4 to 8 ASCII digits pass; anything else is rejected without saving.
            if (!s.matches("\\d{4,8}")) {
                hinweis(t("Bitte 4 bis 8 Ziffern.", "Please use 4 to 8 digits."));
            } else {
                ep.edit().putString("pin", sha(s)).apply();
                hinweis(t("PIN gespeichert.", "PIN saved."));
                if (danach != null) danach.run();
            }
        });
    }

    static String sha(String s) {
        try {
            byte[] b = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(("glx-launcher|" + s).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // x & 0xff avoids sign extension for negative bytes, giving 64 lower-case hex
            // characters for the 32 digest bytes. Locale.ROOT keeps the digits Latin in any
            // locale.
            for (byte x : b) sb.append(String.format(java.util.Locale.ROOT, "%02x", x & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Einstellungen öffnen, mit PIN-Schutz wenn eingerichtet. */
    void einstellungenOeffnen() {
        // The lock applies only when a PIN exists. With the flag on but no PIN, settings open
        // directly.
        if (ep.getBoolean("einstSperre", false) && ep.getString("pin", "").length() > 0) {
            pinFragen(() -> menue(hauptMenue()));
        } else {
            menue(hauptMenue());
        }
    }

    /** Update-Menü: installieren oder suchen, automatische Suche an/aus. */
    Ebene updateMenue() {
        // Preferences are read each time the Ebene builds its sheet, so a rebuild shows current
        // values.
        return () -> {
            Punkte p = new Punkte(t("Update", "Update"));
            String neu = ep.getString("updateNeu", "");
            // The install entry appears only if a stored version exists and Update.neuer rates it
            // against the installed VERSION, which is also shown when nothing is pending.
            boolean hat = neu.length() > 0 && Update.neuer(neu, VERSION);
            p.add("⬇ " + (hat ? t("Update installieren", "Install update") : t("Jetzt nach Updates suchen", "Check for updates now")),
                  hat ? ep.getString("updateNeu", "") : t("Installiert: ", "Installed: ") + VERSION, () -> updatePruefen(false));
            p.add("🔄 " + t("Automatisch suchen", "Check automatically"), anAus("updateAuto", true),
                  () -> { ep.edit().putBoolean("updateAuto", !ep.getBoolean("updateAuto", true)).apply(); menueNeu(); });
            return p;
        };
    }

    /** Größen-Blatt: Apps, Widgets, Schrift, Leiste und Bildrand. */
    Ebene groesseMenue() {
        return () -> {
            Punkte p = new Punkte(t("Größe & Bildrand", "Size & screen edge"));
            // Keys carry geraet as a suffix, so each device class keeps its own sizes.
            p.add("▦ " + t("Größe der Apps", "App size"),
                  ep.getInt("appGroesse" + geraet, 100) + " %", () ->
                    prozentWahl(t("Größe der Apps", "App size"), "appGroesse" + geraet, 100,
                                new int[]{60, 70, 80, 90, 100, 110, 120, 130, 140}));
            p.add("🧩 " + t("Größe der Widgets", "Widget size"),
                  ep.getInt("widgetGroesse" + geraet, 100) + " %", () ->
                    prozentWahl(t("Größe der Widgets", "Widget size"), "widgetGroesse" + geraet, 100,
                                new int[]{50, 60, 70, 80, 90, 100, 110, 120}));
            p.add("🔤 " + t("Schrift & Menüs", "Text & menus"),
                  Math.round(faktor * 100) + " %", () ->
                    prozentWahl(t("Schrift & Menüs", "Text & menus"), groesseKey(),
                                geraet == 0 ? 100 : geraet == 1 ? 90 : 75,
                                new int[]{70, 80, 90, 100, 110, 120, 130}));
            p.add("⬆ " + t("Symbole oben in der Leiste", "Icons in the top bar"),
                  ep.getInt("leiste" + geraet, 60) + " %", () ->
                    prozentWahl(t("Symbole oben in der Leiste", "Icons in the top bar"), "leiste" + geraet, 60,
                                new int[]{40, 50, 60, 70, 80, 90, 100, 120}));
            // The screen edge entry is offered only without touch.
            if (!touch) p.add("🔲 " + t("Bildrand am Fernseher", "TV screen edge"),
                  ep.getInt("rand", 4) + " %", this::randEinstellen);
            return p;
        };
    }

    /** Wähler über feste Stufen. */
    void prozentWahl(String titel, String key, int standard, int[] stufen) {
        List<String> liste = new ArrayList<>();
        int aktiv = -1;
        for (int i = 0; i < stufen.length; i++) {
            liste.add(stufen[i] + " %" + (stufen[i] == standard ? t("  (Standard)", "  (default)") : ""));
            // If the stored value matches no stage, aktiv stays -1 and nothing is marked.
            if (stufen[i] == ep.getInt(key, standard)) aktiv = i;
        }
        auswahl(titel, liste, aktiv, i -> {
            ep.edit().putInt(key, stufen[i]).apply();
            allesNeu(true);
        });
    }

    /** Bildrand am Fernseher grafisch einstellen. */
    void randEinstellen() {
        // The open menu is remembered and closed for the overlay, and randTaste restores it.
        menueMerken();
        menueSchliessen();
        randWert = ep.getInt("rand", 4);
        randAnsicht = new View(this) {
            final android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(android.graphics.Canvas c) {
                float w = getWidth(), h = getHeight();
                // The edge is a percentage of each side. At 1920 × 1080 and 4 % that is 76.8 px
                // left and right and 43.2 px top and bottom.
                float rx = w * randWert / 100f, ry = h * randWert / 100f;
                c.drawColor(0xF0101828);
                // innerer sicherer Bereich mit Akzentrand
                p.setStyle(android.graphics.Paint.Style.STROKE);
                p.setStrokeWidth(dp(4));
                p.setColor(d.akzent);
                c.drawRect(rx, ry, w - rx, h - ry, p);
                // Eckmarkierungen
                p.setStyle(android.graphics.Paint.Style.FILL);
                p.setColor(0xFFFFFFFF);
                float m = dp(46);
                // Each row holds a corner point and x/y signs pointing inward, so the triangles
                // sit inside the frame.
                float[][] ecken = {{rx, ry, 1, 1}, {w - rx, ry, -1, 1},
                        {rx, h - ry, 1, -1}, {w - rx, h - ry, -1, -1}};
                for (float[] e : ecken) {
                    android.graphics.Path pa = new android.graphics.Path();
                    pa.moveTo(e[0], e[1]);
                    pa.lineTo(e[0] + e[2] * m, e[1]);
                    pa.lineTo(e[0], e[1] + e[3] * m);
                    pa.close();
                    c.drawPath(pa, p);
                }
                p.setTextAlign(android.graphics.Paint.Align.CENTER);
                p.setTextSize(dp(30));
                p.setFakeBoldText(true);
                c.drawText(t("Bildrand: ", "Screen edge: ") + randWert + " %", w / 2f, h / 2f - dp(30), p);
                p.setFakeBoldText(false);
                p.setTextSize(dp(19));
                p.setColor(0xDDFFFFFF);
                c.drawText(t("Alle vier weißen Ecken müssen ganz zu sehen sein.", "All four white corners must be fully visible."),
                           w / 2f, h / 2f + dp(10), p);
                c.drawText(t("◀ ▶ ändern  ·  OK speichern  ·  Zurück abbrechen", "◀ ▶ change  ·  OK save  ·  Back cancel"), w / 2f,
                           h / 2f + dp(44), p);
            }
        };
        wurzel.addView(randAnsicht, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    boolean randTaste(android.view.KeyEvent e) {
        if (e.getAction() == android.view.KeyEvent.ACTION_DOWN) {
            int k = e.getKeyCode();
            if (k == android.view.KeyEvent.KEYCODE_DPAD_RIGHT || k == android.view.KeyEvent.KEYCODE_DPAD_UP) {
                // The range is 0 to 12 percent; up and right grow it, left and down shrink it.
                randWert = Math.min(12, randWert + 1);
            } else if (k == android.view.KeyEvent.KEYCODE_DPAD_LEFT || k == android.view.KeyEvent.KEYCODE_DPAD_DOWN) {
                randWert = Math.max(0, randWert - 1);
            } else if (k == android.view.KeyEvent.KEYCODE_ENTER || k == android.view.KeyEvent.KEYCODE_DPAD_CENTER
                    || k == android.view.KeyEvent.KEYCODE_BACK) {
                // Back closes the same way but keeps the previously saved value.
                if (k != android.view.KeyEvent.KEYCODE_BACK) ep.edit().putInt("rand", randWert).apply();
                wurzel.removeView(randAnsicht);
                randAnsicht = null;
                allesNeu(true);
                menueWieder();
                return true;
            }
            // Any other key press also triggers a redraw.
            randAnsicht.invalidate();
        }
        // This always returns true, so every key is consumed while the overlay is open.
        return true;
    }

    /**
     * Receives the index of the chosen entry in the list that was shown.
     */
    interface Auswahl {
        void gewaehlt(int punkt);
    }

    /**
     * Hauptmenü der Einstellungen.
     */
    Ebene hauptMenue() {
        return new Ebene() {
            public Punkte bauen() {
                Punkte s = new Punkte(t("GLX Launcher Einstellungen", "GLX Launcher settings"));
                s.add("📐 " + t("Größe & Bildrand", "Size & screen edge"), null, new Runnable() {
                    public void run() {
                        menue(groesseMenue());
                    }
                });
                s.add("🎨 " + t("Aussehen", "Appearance"), german ? d.name : d.nameEn, new Runnable() {
                    public void run() {
                        menue(aussehenMenue());
                    }
                });
                s.add("🖼 " + t("Hintergrund", "Background"), null, new Runnable() {
                    public void run() {
                        menue(hintergrundMenue());
                    }
                });
                s.add("🌙 " + t("Bildschirmschoner", "Screensaver"), null, new Runnable() {
                    public void run() {
                        menue(schonerMenue());
                    }
                });
                s.add("☰ " + t("Reihen verwalten", "Manage rows"), null, new Runnable() {
                    public void run() {
                        menue(reihenMenue());
                    }
                });
                s.add("📦 " + t("Apps", "Apps"), null, new Runnable() {
                    public void run() {
                        menue(appsMenue());
                    }
                });
                s.add("🕒 " + t("Uhr, Wetter & Widgets", "Clock, weather & widgets"), null, new Runnable() {
                    public void run() {
                        menue(kopfMenue());
                    }
                });
                // An empty pin counts as lock off; any non-empty pin as on.
                s.add("🔒 " + t("Kindersperre", "Parental lock"),
                        ep.getString("pin", "").length() > 0 ? t("An", "On") : t("Aus", "Off"), new Runnable() {
                            public void run() {
                                menue(sperreMenue());
                            }
                        });
                s.add("🏠 " + t("Start & Home-Taste", "Start & Home button"), standardName(), new Runnable() {
                    public void run() {
                        menue(startMenue());
                    }
                });
                s.add("🖥 " + t("System", "System"), t("Neustart, WLAN, Ton …", "Restart, Wi-Fi, sound …"), new Runnable() {
                    public void run() {
                        menue(systemMenue());
                    }
                });
                // A value of 0 means no backup has been made; otherwise the time is shown with the
                // fixed pattern, e.g. "05.03.2024 14:30", in both languages.
                long letzte = ep.getLong("sicherungZeit", 0);
                s.add("📤 " + t("Sichern & Laden", "Backup & restore"), letzte == 0
                        ? t("noch keine Sicherung", "no backup yet")
                        : new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(new Date(letzte)),
                        new Runnable() {
                            public void run() {
                                menue(sichernMenue());
                            }
                        });
                final String[] sprachen = {"auto", "de", "en"};
                // A stored code not in sprachen gives indexOf -1, which is raised to 0 and shown
                // as "Automatic"; "en" gives index 2, "English".
                s.add("🌐 " + t("Sprache", "Language"), new String[]{t("Automatisch", "Automatic"), "Deutsch", "English"}
                        [Math.max(0, Arrays.asList(sprachen).indexOf(ep.getString("sprache", "auto")))], new Runnable() {
                            public void run() {
                                auswahl(t("Sprache", "Language"),
                                        Arrays.asList(t("Automatisch", "Automatic"), "Deutsch", "English"),
                                        Arrays.asList(sprachen).indexOf(ep.getString("sprache", "auto")), new Auswahl() {
                                            // The label list and sprachen share one order, so
                                            // index w maps straight to the stored code.
                                            public void gewaehlt(int w) {
                                                ep.edit().putString("sprache", sprachen[w]).apply();
                                                allesNeu(true);
                                            }
                                        });
                            }
                        });
                // The update is marked as new only when a version string is stored and
                // Update.neuer accepts it against VERSION; otherwise the value shows VERSION.
                boolean neu = ep.getString("updateNeu", "").length() > 0 && Update.neuer(ep.getString("updateNeu", ""), VERSION);
                s.add("⬇ " + t("Update", "Update"), neu ? t("Neu: ", "New: ") + ep.getString("updateNeu", "") : VERSION,
                        new Runnable() {
                            public void run() {
                                menue(updateMenue());
                            }
                        });
                s.add("❓ " + t("Hilfe & Info", "Help & info"), null, new Runnable() {
                    public void run() {
                        menue(hilfeMenue());
                    }
                });
                return s;
            }
        };
    }

    /**
     * The default here must match the one given to umschalten for the same key, or the shown state
     * and the toggled state differ.
     */
    String anAus(String key, boolean def) {
        return ep.getBoolean(key, def) ? t("An", "On") : t("Aus", "Off");
    }

    Runnable umschalten(String key, boolean def) {
        return new Runnable() {
            public void run() {
                // Flips the current value, taking def when the key is unset: unset with def true
                // stores false.
                ep.edit().putBoolean(key, !ep.getBoolean(key, def)).apply();
                allesNeu(true);
            }
        };
    }

    Ebene aussehenMenue() {
        return new Ebene() {
            public Punkte bauen() {
                Punkte s = new Punkte(t("Aussehen", "Appearance"));
                s.add("🎨 " + t("Design", "Design"), (german ? d.name : d.nameEn)
                        + ", " + (german ? Symbol.STIL_DE : Symbol.STIL_EN)[Symbol.STIL], new Runnable() {
                            public void run() {
                                menue(designMenue());
                            }
                        });
                s.add("📺 " + t("Gerät", "Device"),
                        (ep.getString("geraet", "auto").equals("auto") ? t("Auto: ", "Auto: ") : "") + geraetName(), new Runnable() {
                            public void run() {
                                // This order must match the four labels below, since the chosen
                                // index picks the stored id.
                                final String[] ids = {"auto", "tv", "tablet", "handy"};
                                auswahl(t("Gerät", "Device"),
                                        Arrays.asList(t("Automatisch erkennen", "Detect automatically"),
                                                t("Fernseher", "TV"), "Tablet", t("Handy", "Phone")),
                                        Arrays.asList(ids).indexOf(ep.getString("geraet", "auto")), new Auswahl() {
                                            public void gewaehlt(int w) {
                                                ep.edit().putString("geraet", ids[w]).apply();
                                                allesNeu(true);
                                            }
                                        });
                            }
                        });
                // Schaltet zwischen GLX-Tastatur und Tastatur des Systems um.
                s.add("⌨ " + t("Tastatur", "Keyboard"),
                        glxTastaturAn() ? t("GLX-Tastatur", "GLX keyboard") : t("vom Gerät", "device"), new Runnable() {
                            public void run() {
                                // Stores the opposite of the current state, so each press toggles
                                // between "glx" and "system".
                                ep.edit().putString("tastatur", glxTastaturAn() ? "system" : "glx").apply();
                                menueNeu();
                            }
                        });
                // The screen edge and the banners are offered only on devices without touch.
                if (!touch) {
                    s.add("🔲 " + t("Bildrand am Fernseher", "TV screen edge"), ep.getInt("rand", 4) + " %", new Runnable() {
                        public void run() {
                            randEinstellen();
                        }
                    });
                }
                if (!touch) {
                    s.add("🖼 " + t("Banner der Apps zeigen", "Show app banners"), anAus("banner", true),
                            umschalten("banner", true));
                }
                s.add("✨ " + t("Leiterbahnen mit Impulsen", "Circuit traces with pulses"), anAus("glueh", true),
                        umschalten("glueh", true));
                // The three sub-switches are listed only while the main pulse switch is on,
                // indented by leading spaces.
                if (ep.getBoolean("glueh", true)) {
                    s.add("      ✨ " + t("… in den Widgets", "… in widgets"), anAus("gluehWidgets", true),
                            umschalten("gluehWidgets", true));
                    s.add("      ✨ " + t("… in den Apps (nie über dem Symbol)", "… in apps (never over the icon)"),
                            anAus("gluehApps", true), umschalten("gluehApps", true));
                    s.add("      ✨ " + t("… im Balken oben", "… in the top bar"), anAus("gluehBalken", true),
                            umschalten("gluehBalken", true));
                }
                s.add("▭ " + t("Balken oben (hinter Uhr und Symbolen)", "Top bar (behind clock and icons)"),
                        anAus("balken", true), umschalten("balken", true));
                if (ep.getBoolean("balken", true)) {
                    s.add("      ▭ " + t("Deckkraft des Balkens", "Top bar opacity"), ep.getInt("balkenDeck", 100) + " %",
                            new Runnable() {
                                public void run() {
                                    // Opacity levels in percent with 100 as default; 40 is
                                    // labelled "40 % (more transparent)" and 130 "130 %
                                    // (stronger)".
                                    int[] stufen = {20, 40, 60, 80, 100, 130, 160};
                                    List<String> namen = new ArrayList<String>();
                                    for (int k : stufen) namen.add(k == 100 ? k + " % (" + t("Standard", "default") + ")"
                                            : k < 100 ? k + " % (" + t("durchsichtiger", "more transparent") + ")"
                                            : k + " % (" + t("kräftiger", "stronger") + ")");
                                    auswahlBleibt(t("Deckkraft des Balkens", "Top bar opacity"), namen, "balkenDeck", stufen, 100);
                                }
                            });
                }
                s.add("🔍 " + t("Auswahl vergrößern", "Zoom selection"), anAus("zoom", true), umschalten("zoom", true));
                return s;
            }
        };
    }

    Ebene designMenue() {
        return new Ebene() {
            public Punkte bauen() {
                Punkte s = new Punkte(t("Design", "Design"));
                s.add("🎨 " + t("Farben", "Colours"), german ? d.name : d.nameEn,
                        designVorschau(d), new Runnable() {
                    public void run() {
                        designWahl(null);
                    }
                });
                s.add("🧩 " + t("Symbole", "Icons"), (german ? Symbol.STIL_DE : Symbol.STIL_EN)[Symbol.STIL],
                        new Symbol("⚙", 0xFF78909C, null), new Runnable() {
                            public void run() {
                                symbolWahl();
                            }
                        });
                s.add("✨ " + t("Rahmen bei Auswahl", "Frame when selected"), rahmenName(Kachel.RAHMEN), new Runnable() {
                    public void run() {
                        final List<String> namen = new ArrayList<String>();
                        // The frame styles are numbered 0 to 2, and the chosen index is stored as
                        // "rahmen".
                        for (int i = 0; i < 3; i++) namen.add(rahmenName(i));
                        auswahl(t("Rahmen bei Auswahl", "Frame when selected"), namen, Kachel.RAHMEN, new Auswahl() {
                            public void gewaehlt(int w) {
                                ep.edit().putInt("rahmen", w).apply();
                                allesNeu(true);
                            }
                        });
                    }
                });
                return s;
            }
        };
    }

    Ebene hintergrundMenue() {
        return new Ebene() {
            public Punkte bauen() {
                Punkte s = new Punkte(t("Hintergrund", "Background"));
                String art = hgArt();
                String jetzt;
                // "bild:" holds a file path, of which only the file name is shown; "glx:" pictures
                // are shown counted from 1.
                if (art.startsWith("bild:")) jetzt = new File(art.substring(5)).getName();
                else if (art.startsWith("glx:")) jetzt = t("GLX-Bild ", "GLX picture ") + (glxNr(art) + 1);
                else if (art.equals("wechsel")) jetzt = t("GLX-Bilder im Wechsel", "GLX pictures, changing");
                else if (art.startsWith("ordner:")) jetzt = "📁 " + ep.getString("hgOrdnerName", "");
                else {
                    int n = 0;
                    // Any other value is read as the number after the colon; a value that does not
                    // parse leaves n at 0.
                    try { n = Integer.parseInt(art.substring(art.indexOf(':') + 1)); } catch (Exception ignore) {}
                    // The index is limited to 0..10, so "vorlage:42" shows name 10 and "vorlage:x"
                    // name 0.
                    jetzt = (german ? Hintergrund.NAMEN_DE : Hintergrund.NAMEN_EN)[Math.max(0, Math.min(10, n))];
                }
                s.add("🖼 " + t("GLX-Bilder", "GLX pictures"), jetzt, new Runnable() {
                    public void run() {
                        hintergrundGalerie();
                    }
                });
                s.add("📂 " + t("Bilder aus Ordner im Wechsel", "Pictures from a folder, changing"),
                        art.startsWith("ordner:") ? ep.getString("hgOrdnerName", "") : null, new Runnable() {
                            public void run() {
                                hgOrdnerWahl();
                            }
                        });
                s.add("⏱ " + t("Bild wechseln alle", "Change picture every"), ep.getInt("hgMinuten", 5) + " min",
                        new Runnable() {
                            public void run() {
                                hgMinutenWahl();
                            }
                        });
                // The template name is shown only while a template is the current background.
                s.add("🎨 " + t("Einfache Vorlage", "Simple template"), art.startsWith("vorlage:") ? jetzt : null, new Runnable() {
                    public void run() {
                        hintergrundWahl();
                    }
                });
                s.add("📁 " + t("Eigenes Bild", "Own picture"), null, new Runnable() {
                    public void run() {
                        eigenesBild();
                    }
                });
                s.add("🌙 " + t("Abdunkeln", "Darken"), ep.getInt("dimmen", 25) + " %", new Runnable() {
                    public void run() {
                        // Darkening levels in percent; 25 is the default when nothing is stored.
                        final int[] stufen = {0, 10, 25, 40, 55, 70};
                        List<String> namen = new ArrayList<String>();
                        for (int i = 0; i < stufen.length; i++) {
                            namen.add(stufen[i] + " %");
                        }
                        auswahlBleibt(t("Abdunkeln", "Darken"), namen, "dimmen", stufen, 25);
                    }
                });
                s.add("🌫 " + t("Unschärfe", "Blur"), new String[]{t("Aus", "Off"),
                        t("Leicht", "Light"), t("Stark", "Strong")}[ep.getInt("weich", 0)], new Runnable() {
                    public void run() {
                        auswahlBleibt(t("Unschärfe", "Blur"),
                                Arrays.asList(t("Aus", "Off"), t("Leicht", "Light"),
                                        t("Stark", "Strong")), "weich", null, 0);
                    }
                });
                s.add("🖼 " + t("Bild anpassen", "Fit picture"), new String[]{
                        t("Ganz zeigen", "Show whole"),
                        t("Bildschirm füllen", "Fill screen"), t("Strecken", "Stretch")}[Math.min(2, ep.getInt("hgPassen", 0))], new Runnable() {
                    public void run() {
                        auswahl(t("Bild anpassen", "Fit picture"),
                                Arrays.asList(t("Ganz zeigen (Rand weich gefüllt)", "Show whole (soft border)"),
                                        t("Ausschnitt (Bildschirm füllen)", "Section (fill screen)"), t("Strecken", "Stretch")),
                                Math.min(2, ep.getInt("hgPassen", 0)), new Auswahl() {
                                    public void gewaehlt(int w) {
                                        ep.edit().putInt("hgPassen", w).apply();
                                        allesNeu(true);
                                    }
                                });
                    }
                });
                // Lage und Zoom gibt es nur beim Ausschnitt (Bildschirm füllen).
                if (ep.getInt("hgPassen", 0) == 1) {
                    // The position in this array is the stored hgLage value, 0 being the centre;
                    // values above 8 are shown as "Bottom right".
                    final String[] lagen = {t("Mitte", "Center"), t("Oben links", "Top left"), t("Oben", "Top"), t("Oben rechts", "Top right"),
                            t("Links", "Left"), t("Rechts", "Right"), t("Unten links", "Bottom left"), t("Unten", "Bottom"), t("Unten rechts", "Bottom right")};
                    s.add("✥ " + t("Ausschnitt", "Section"), lagen[Math.min(lagen.length - 1, ep.getInt("hgLage", 0))],
                            new Runnable() {
                                public void run() {
                                    auswahlBleibt(t("Welcher Teil des Bildes?", "Which part of the picture?"), Arrays.asList(lagen), "hgLage", null, 0);
                                }
                            });
                    s.add("🔍 " + t("Zoom", "Zoom"), ep.getInt("hgZoom", 100) + " %", new Runnable() {
                        public void run() {
                            // At 100 % the picture fills the screen exactly; higher values enlarge
                            // the section further.
                            final int[] zw = {100, 110, 125, 150, 175, 200};
                            List<String> namen = new ArrayList<String>();
                            for (int k = 0; k < zw.length; k++)
                                namen.add(zw[k] + " %" + (zw[k] == 100 ? t(" (genau füllend)", " (exact fill)") : ""));
                            auswahlBleibt(t("Zoom", "Zoom"), namen, "hgZoom", zw, 100);
                        }
                    });
                }
                return s;
            }
        };
    }

    final class Punkte {
        final String titel;
        final List<String> texte = new ArrayList<>(), werte = new ArrayList<>();
        final List<Runnable> aktionen = new ArrayList<>();
        final List<Drawable> bilder = new ArrayList<>();
        /**
         * -1 until set elsewhere.
         */
        int aktiv = -1;

        Punkte(String titel) {
            this.titel = titel;
        }

        /**
         * Keeps texte, werte, aktionen and bilder the same length so one index addresses a whole
         * item. Items added this way have no image.
         */
        Punkte add(String t, String w, Runnable a) {
            texte.add(t);
            werte.add(w);
            aktionen.add(a);
            bilder.add(null);
            return this;
        }

        /**
         * Adds the item through add(t, w, a) first, then replaces the null image just appended
         * with bild.
         */
        Punkte add(String t, String w, Drawable bild, Runnable a) {
            add(t, w, a);
            bilder.set(bilder.size() - 1, bild);
            return this;
        }
    }

    // ── Reihen-Einstellungen ──
    Ebene reihenMenue() {
        return new Ebene() {
            @Override
            public Punkte bauen() {
                Punkte p = new Punkte(t("Reihen verwalten", "Manage rows"));
                for (final Daten.Reihe r : daten.reihen) {
                    p.add((r.sichtbar ? "☑ " : "☐ ") + reiheName(r),
                            r.sichtbar ? t("sichtbar", "shown") : t("ausgeblendet", "hidden"),
                            new Runnable() {
                                public void run() {
                                    menue(reiheMenue(r));
                                }
                            });
                    // unter einer sichtbaren "Weitersehen"-Reihe die Apps eingerückt zum Umschalten
                    if (r.typ.equals("weiter") && r.sichtbar) for (final String pkg : weiterApps()) {
                        // weiterAus holds the packages switched off in the continue-watching row.
                        // It is read again for every package, so each line shows the current
                        // state.
                        boolean an = !ep.getStringSet("weiterAus", new HashSet<String>()).contains(pkg);
                        App a = apps.get(pkg);
                        p.add("      " + (an ? "☑ " : "☐ ") + (a != null ? name(a) : pkg),
                                weiterStatus(pkg, an),
                                a != null ? a.sym : null,
                                new Runnable() {
                                    public void run() {
                                        weiterUmschalten(pkg);
                                    }
                                });
                    }
                }
                // Anlegen als "Neue Reihe" am Ende
                p.add("➕ " + t("Neue Reihe anlegen", "Create new row"), null, new Runnable() {
                    public void run() {
                        neueReihe(null);
                    }
                });
                return p;
            }
        };
    }

    // ── "Weitersehen": Apps, die Medien zeigen ──
    List<String> weiterApps() {
        // Order of the result: packages with entries in weiterCache first, in cache order, even if
        // they are not in apps. Then channel packages that are non-empty and in apps. Then any
        // other media apps, sorted by name ignoring case. Each package appears only once.
        List<String> liste = new ArrayList<>();
        for (Programme.Prog pr : weiterCache) {
            if (!liste.contains(pr.pkg)) liste.add(pr.pkg);
        }
        for (Programme.Kanal k : kanaeleCache) {
            if (k.pkg != null && k.pkg.length() > 0
                    && !liste.contains(k.pkg) && apps.containsKey(k.pkg)) liste.add(k.pkg);
        }
        // zusätzlich weitere Medien-Apps, über Kategorie, Paketname oder
        // App-Namen erkannt, alphabetisch angehängt
        final List<String> rest = new ArrayList<>();
        for (App aa : apps.values()) {
            // The launcher's own package is never offered as a media app.
            if (liste.contains(aa.pkg) || aa.pkg.equals(getPackageName())) continue;
            if (medienApp(aa)) rest.add(aa.pkg);
        }
        Collections.sort(rest, new Comparator<String>() {
            public int compare(String x, String y) {
                return name(apps.get(x)).compareToIgnoreCase(name(apps.get(y)));
            }
        });
        liste.addAll(rest);
        return liste;
    }

    // Medienerkennung über mehrere Wege: App-Kategorie, Paketname, Wörter im App-Namen.
    boolean medienApp(App a) {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                // App categories exist only from API 26 on. A failed lookup, such as a package
                // that is no longer installed, is swallowed and detection goes on with the name
                // checks.
                int kat = getPackageManager().getApplicationInfo(a.pkg, 0).category;
                if (kat == ApplicationInfo.CATEGORY_AUDIO
                        || kat == ApplicationInfo.CATEGORY_VIDEO) return true;
            } catch (Exception ignored) {
            }
        }
        // The appended dot lets MEDIEN_PKG entries that end in a dot also match at the end of the
        // package name, e.g. "com.example.tv" is tested as "com.example.tv.".
        String pkg = a.pkg.toLowerCase(Locale.ROOT) + ".";
        for (String m : MEDIEN_PKG) if (pkg.contains(m)) return true;
        // Lowercases with Locale.ROOT so the device language cannot change letters, then turns
        // every run of characters outside a-z, 0-9, äöü and + into one space. The padding makes
        // each word sit between spaces, e.g. "RTL+ Serien" becomes " rtl+ serien ", which matches
        // "rtl+" and "serien" but not "rtl" inside "rtlplus".
        String label = " " + name(a).toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9äöü+]+", " ") + " ";
        for (String w : MEDIEN_WORT) if (label.contains(" " + w + " ")) return true;
        return false;
    }

    // Wörter, die auf einen Video-Dienst hindeuten (wortweise verglichen).
    static final String[] MEDIEN_WORT = new String[]{
            "ard", "zdf", "rtl", "rtl+", "joyn", "wow", "arte", "3sat", "funk",
            "kika", "phoenix", "mediathek", "prime", "max", "kino", "filme",
            "serien", "stream"
    };

    /**
     * Hidden apps report only "hidden". Otherwise the entries for pkg are counted, e.g. 3 entries
     * give "3 entries". With none, an app that still has channels reports "channels only", and all
     * others report "reports nothing yet".
     */
    String weiterStatus(String pkg, boolean an) {
        if (!an) return t("ausgeblendet", "hidden");
        int n = 0;
        for (Programme.Prog pr : weiterCache) if (pkg.equals(pr.pkg)) n++;
        // keine Einträge: meldet die App wenigstens Kanäle?
        if (n <= 0) {
            for (Programme.Kanal ch : kanaeleCache) if (pkg.equals(ch.pkg)) {
                return t("nur Kanäle", "channels only");
            }
        }
        return n > 0 ? n + (n == 1 ? t(" Eintrag", " entry") : t(" Einträge", " entries"))
                : t("meldet noch nichts", "reports nothing yet");
    }

    /** Blendet die App in "Weitersehen" aus oder wieder ein */
    void weiterUmschalten(String pkg) {
        // Copies the stored set, because the set returned by getStringSet must not be modified.
        // remove returning false means the package was not hidden, so it is added, which makes the
        // call a toggle.
        Set<String> aus = new HashSet<>(ep.getStringSet("weiterAus", new HashSet<String>()));
        if (!aus.remove(pkg)) aus.add(pkg);
        ep.edit().putStringSet("weiterAus", aus).apply();
        allesNeu(true);
    }

    Ebene reiheMenue(final Daten.Reihe r) {
        return new Ebene() {
            @Override
            public Punkte bauen() {
                Punkte p = new Punkte(reiheName(r));
                p.add((r.sichtbar ? "☑ " : "☐ ") + t("Auf der Startseite zeigen", "Show on home screen"),
                        r.sichtbar ? t("Ja", "Yes") : t("Nein", "No"), new Runnable() {
                            public void run() {
                                r.sichtbar = !r.sichtbar;
                                daten.speichern();
                                allesNeu(true);
                            }
                        });
                p.add("✏ " + t("Umbenennen", "Rename"), null, new Runnable() {
                    public void run() {
                        eingabe(t("Name der Reihe (leer = Standard)", "Row name (empty = default)"), reiheName(r),
                                false, new Eingabe() {
                                    public void fertig(String s) {
                                        // Only surrounding spaces are removed. An empty input is
                                        // stored as "", which the prompt calls the default name.
                                        r.name = s.trim();
                                        daten.speichern();
                                        allesNeu(true);
                                    }
                                });
                    }
                });
                if (r.eigeneListe()) p.add("➕ " + t("App hinzufügen", "Add app"), null, new Runnable() {
                    public void run() {
                        appsHinzufuegen(r);
                    }
                });
                // Widget-Reihe: angezeigte Widgets wählen
                if (r.typ.equals("widgets")) p.add("🧩 " + t("Widgets wählen", "Choose widgets"), null, new Runnable() {
                    public void run() {
                        widgetsWahl();
                    }
                });

                // Weitersehen: Medienzugriff freischalten + Apps ein/ausblenden
                if (r.typ.equals("weiter") && Programme.moeglich(Haupt.this)) {
                    p.add("🔑 " + t("Weiterschauen anderer Apps erlauben", "Allow continue watching of other apps"),
                            Programme.erlaubt(Haupt.this) ? t("Erlaubt", "Allowed") : t("Fehlt", "Missing"),
                            new Runnable() {
                                public void run() {
                                    // When access is already granted, the app's permission
                                    // settings are opened instead of the request.
                                    if (Programme.erlaubt(Haupt.this)) appRechteOeffnen();
                                    else weiterRecht();
                                }
                            });
                }
                // gleiche Liste wie unter "Reihen verwalten", mit App-Symbol,
                // Antippen schaltet direkt um
                if (r.typ.equals("weiter")) for (final String pkg : weiterApps()) {
                    boolean an = !ep.getStringSet("weiterAus", new HashSet<String>()).contains(pkg);
                    final App a = apps.get(pkg);
                    p.add((an ? "☑ " : "☐ ") + (a != null ? name(a) : pkg),
                            weiterStatus(pkg, an),
                            a != null ? a.sym : null,
                            new Runnable() {
                                public void run() {
                                    weiterUmschalten(pkg);
                                }
                            });
                }
                // Ausgeblendete Einträge wieder anzeigen
                if ((r.typ.equals("weiter") || r.typ.equals("kanaele"))
                        && ep.getStringSet("weiterWeg", new HashSet<String>()).size() > 0)
                    p.add("↩ " + t("Ausgeblendete Einträge zeigen", "Show hidden entries"),
                            String.valueOf(ep.getStringSet("weiterWeg", new HashSet<String>()).size()),
                            new Runnable() {
                                public void run() {
                                    ep.edit().remove("weiterWeg").apply();
                                    allesNeu(true);
                                    menueNeu();
                                    hinweis(t("Alle Einträge sind wieder da.", "All entries are back."));
                                }
                            });
                // Weitersehen: "Eine Reihe je App" an/aus
                if (r.typ.equals("weiter"))
                    p.add("▤ " + t("Eine Reihe je App", "One row per app"),
                            ep.getBoolean("weiterJeApp", true) ? t("Ja", "Yes") : t("Nein", "No"),
                            new Runnable() {
                                public void run() {
                                    // Reads and writes with the same default, true, so the first
                                    // tap turns an unset flag off.
                                    ep.edit().putBoolean("weiterJeApp",
                                            !ep.getBoolean("weiterJeApp", true)).apply();
                                    allesNeu(true);
                                }
                            });
                // Sortierung der Reihe mit allen Apps
                if (r.typ.equals("alle")) {
                    final String[] namen = {"A–Z", t("Neueste zuerst", "Newest first"),
                            t("Eigene Reihenfolge", "Own order")};
                    // Math.min maps any stored value above 2 to "Own order". The chosen index is
                    // stored as-is, so positions 0 to 2 of namen and of the list passed to auswahl
                    // must stay in the same order.
                    p.add("↕ " + t("Sortierung", "Sorting"), namen[Math.min(2, ep.getInt("sortierung", 0))],
                            new Runnable() {
                                public void run() {
                                    auswahl(t("Sortierung", "Sorting"), Arrays.asList(namen[0], namen[1],
                                            namen[2] + t(" (App lange drücken > Verschieben)", " (long-press app > Move)")),
                                            Math.min(2, ep.getInt("sortierung", 0)), new Auswahl() {
                                                public void gewaehlt(int i) {
                                                    ep.edit().putInt("sortierung", i).apply();
                                                    allesNeu(true);
                                                }
                                            });
                                }
                            });
                }
                p.add("⬆ " + t("Nach oben", "Move up"), null, new Runnable() {
                    public void run() {
                        int i = daten.reihen.indexOf(r);
                        // Also false when the row is no longer in the list (index -1). The first
                        // row stays in place.
                        if (i > 0) {
                            Collections.swap(daten.reihen, i, i - 1);
                            daten.speichern();
                            allesNeu(true);
                        }
                    }
                });
                p.add("⬇ " + t("Nach unten", "Move down"), null, new Runnable() {
                    public void run() {
                        int i = daten.reihen.indexOf(r);
                        // The last row stays in place.
                        if (i < daten.reihen.size() - 1) {
                            Collections.swap(daten.reihen, i, i + 1);
                            daten.speichern();
                            allesNeu(true);
                        }
                    }
                });
                // Only rows of type "eigen" can be deleted. The menu goes back before the rebuild
                // because this submenu belongs to the removed row.
                if (r.typ.equals("eigen")) p.add("🗑 " + t("Reihe löschen", "Delete row"), null, new Runnable() {
                    public void run() {
                        daten.reihen.remove(r);
                        daten.speichern();
                        menueZurueck();
                        allesNeu(true);
                    }
                });
                return p;
            }
        };
    }

    // ── Übersicht Apps ──
    Ebene appsMenue() {
        return new Ebene() {
            @Override
            public Punkte bauen() {
                Punkte p = new Punkte(t("Apps", "Apps"));
                p.add("🙈 " + t("Versteckte Apps", "Hidden apps"), String.valueOf(daten.versteckt.size()),
                        new Runnable() {
                            public void run() {
                                versteckteApps();
                            }
                        });
                String sp = ep.getString("speicherApp", "");
                // The stored package's name is shown only while that app is in apps. Otherwise the
                // storage settings label is shown.
                p.add("📁 " + t("Dateimanager", "File manager"), sp.length() > 0 && apps.get(sp) != null
                        ? name(apps.get(sp)) : t("Speicher-Einstellungen", "Storage settings"),
                        new Runnable() {
                            public void run() {
                                // Set before speicherOeffnen(true) so the flag is already in place
                                // when it runs.
                                nurWaehlen = true;
                                speicherOeffnen(true);
                            }
                        });
                // A null iconPaket means the original icons are used.
                p.add("🧩 " + t("Icon-Paket", "Icon pack"), iconPaket == null ? t("Original", "Original")
                        : ep.getString("iconPaketName", ""), new Runnable() {
                    public void run() {
                        iconPaketWahl();
                    }
                });
                p.add("❓ " + t("App-Menü: App lange drücken", "App menu: long-press an app"), null, new Runnable() {
                    public void run() {
                        hinweis(tb(
                                "Auf einer App lange OK drücken: Favoriten, Reihen, Verschieben, Umbenennen, Verstecken, Kindersperre.",
                                "Long-press OK on an app: favourites, rows, move, rename, hide, parental lock.",
                                "Eine App lange drücken: Favoriten, Reihen, Verschieben, Umbenennen, Verstecken, Kindersperre.",
                                "Long-press an app: favourites, rows, move, rename, hide, parental lock."));
                    }
                });
                return p;
            }
        };
    }

    /** Kopfzeile: Uhr, Datum, Wetter, Netzwerk und Widget-Auswahl */
    Ebene kopfMenue() {
        return new Ebene() {
            @Override
            public Punkte bauen() {
                Punkte p = new Punkte(t("Uhr, Wetter & Widgets", "Clock, weather & widgets"));
                // Each key is passed with the same default to anAus for the shown value and to
                // umschalten for the toggle.
                p.add("🕒 " + t("Uhr oben", "Clock at top"), anAus("kopfUhr", true), umschalten("kopfUhr", true));
                p.add("📅 " + t("Datum oben", "Date at top"), anAus("kopfDatum", true), umschalten("kopfDatum", true));
                p.add("🕒 " + t("24-Stunden-Uhr", "24-hour clock"), anAus("h24", true), umschalten("h24", true));
                p.add("🌤 " + t("Wetter oben", "Weather at top"), anAus("kopfWetter", true), umschalten("kopfWetter", true));
                p.add("🌤 " + t("Wetter-Ort", "Weather place"),
                        ep.getString("wetterOrt", "").length() == 0 ? t("Nicht gewählt", "Not set")
                                : ep.getString("wetterOrt", ""), new Runnable() {
                            public void run() { wetterOrtFragen(); }
                        });
                p.add("🌐 " + t("Netzwerk oben", "Network at top"), anAus("kopfNetz", true), umschalten("kopfNetz", true));
                p.add("🧩 " + t("Widgets wählen", "Choose widgets"), null, new Runnable() {
                    public void run() {
                        widgetsWahl();
                    }
                });
                return p;
            }
        };
    }

    /** Kindersperre */
    Ebene sperreMenue() {
        return new Ebene() {
            @Override
            public Punkte bauen() {
                Punkte p = new Punkte(t("Kindersperre", "Parental lock"));
                // A PIN counts as set when the stored "pin" string is non-empty.
                boolean pin = ep.getString("pin", "").length() > 0;
                p.add("🔑 " + t("PIN", "PIN"), pin ? t("Gesetzt", "Set") : t("Keine", "None"),
                        new Runnable() {
                            public void run() {
                                // Checked again at tap time rather than taken from the value read
                                // when the menu was built.
                                if (ep.getString("pin", "").length() == 0) {
                                    pinSetzen(new Runnable() {
                                        public void run() {
                                            menueNeu();
                                        }
                                    });
                                } else {
                                    // Changing or removing an existing PIN first requires entering
                                    // it.
                                    pinFragen(new Runnable() {
                                        public void run() {
                                            auswahl("PIN", Arrays.asList(t("PIN ändern", "Change PIN"),
                                                    t("PIN entfernen (hebt alle Sperren auf)", "Remove PIN (removes all locks)")),
                                                    -1, new Auswahl() {
                                                        public void gewaehlt(int i) {
                                                            if (i == 0) pinSetzen(null);
                                                            else {
                                                                // PIN entfernen hebt alle Sperren auf
                                                                ep.edit().remove("pin").putBoolean("einstSperre", false)
                                                                        .apply();
                                                                daten.gesperrt.clear();
                                                                daten.speichern();
                                                                allesNeu(true);
                                                            }
                                                        }
                                                    });
                                        }
                                    });
                                }
                            }
                        });
                p.add("🔒 " + t("Gesperrte Apps", "Locked apps"), String.valueOf(daten.gesperrt.size()),
                        new Runnable() {
                            public void run() {
                                // Without a PIN, one must be set before the locked-apps list
                                // opens.
                                if (ep.getString("pin", "").length() == 0) {
                                    pinSetzen(new Runnable() {
                                        public void run() {
                                            gesperrteApps();
                                        }
                                    });
                                } else gesperrteApps();
                            }
                        });
                p.add("⚙ " + t("Einstellungen mit PIN schützen", "Protect settings with PIN"),
                        anAus("einstSperre", false), new Runnable() {
                            public void run() {
                                // Settings protection can only be switched while a PIN exists.
                                if (ep.getString("pin", "").length() == 0)
                                    hinweis(t("Bitte zuerst eine PIN setzen.", "Please set a PIN first."));
                                else {
                                    ep.edit().putBoolean("einstSperre",
                                            !ep.getBoolean("einstSperre", false)).apply();
                                    menueNeu();
                                }
                            }
                        });
                return p;
            }
        };
    }
    /**
     * Open menu levels. An empty stack means no menu is shown, which allesNeu checks before
     * rebuilding one.
     */
    final List<Ebene> stapel = new ArrayList<>();

    /* ════════════════════════ Menüs ════════════════════════ */

    /** System: Neu starten / Ausschalten, Standby und Geräteeinstellungen */
    Ebene systemMenue() {
        return new Ebene() {
            public Punkte bauen() {
                Punkte p = new Punkte(t("System", "System"));
                p.add("🔄 " + t("Neu starten / Ausschalten", "Restart / power off"), null,
                        new Runnable() { public void run() { einAusMenue(); } });
                // GLOBAL_ACTION_LOCK_SCREEN exists only from API 28, so older devices never see
                // this entry.
                if (Build.VERSION.SDK_INT >= 28)
                    p.add("😴 " + t("Bildschirm aus (Standby)", "Screen off (standby)"), null,
                            new Runnable() { public void run() {
                                // Without the running accessibility service there is no way to
                                // lock the screen, so only a hint is shown.
                                if (Waechter.INSTANZ != null) {
                                    menueSchliessen();
                                    Waechter.INSTANZ.performGlobalAction(
                                            AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN);
                                } else hinweis(t(
                                        "Dafür \"Home-Taste abfangen\" einschalten (Start & Home-Taste) oder die Ein/Aus-Taste der Fernbedienung nutzen.",
                                        "Switch on \"Catch Home button\" (Start & Home button) or use the power key of the remote."));
                            } });
                p.add("⚙ " + t("Android-Einstellungen", "Android settings"), null,
                        new Runnable() { public void run() {
                            systemEinstellung(new String[]{Settings.ACTION_SETTINGS});
                        } });
                p.add("📶 " + t("WLAN & Netzwerk", "Wi-Fi & network"), null,
                        new Runnable() { public void run() {
                            systemEinstellung(new String[]{Settings.ACTION_WIFI_SETTINGS,
                                    Settings.ACTION_WIRELESS_SETTINGS});
                        } });
                p.add("🔵 Bluetooth", t("Fernbedienung, Kopfhörer", "Remote, headphones"),
                        new Runnable() { public void run() {
                            systemEinstellung(new String[]{Settings.ACTION_BLUETOOTH_SETTINGS});
                        } });
                p.add("🔊 " + t("Ton", "Sound"), null,
                        new Runnable() { public void run() {
                            systemEinstellung(new String[]{Settings.ACTION_SOUND_SETTINGS});
                        } });
                p.add("🖥 " + t("Bild & Anzeige", "Picture & display"), null,
                        new Runnable() { public void run() {
                            systemEinstellung(new String[]{Settings.ACTION_DISPLAY_SETTINGS});
                        } });
                p.add("💾 " + t("Speicher", "Storage"), null,
                        new Runnable() { public void run() {
                            systemEinstellung(new String[]{Settings.ACTION_INTERNAL_STORAGE_SETTINGS});
                        } });
                p.add("📦 " + t("Apps verwalten", "Manage apps"), null,
                        new Runnable() { public void run() {
                            systemEinstellung(new String[]{Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS,
                                    Settings.ACTION_APPLICATION_SETTINGS});
                        } });
                p.add("📅 " + t("Datum & Uhrzeit", "Date & time"), null,
                        new Runnable() { public void run() {
                            systemEinstellung(new String[]{Settings.ACTION_DATE_SETTINGS});
                        } });
                p.add("🌐 " + t("Sprache des Geräts", "Device language"), null,
                        new Runnable() { public void run() {
                            systemEinstellung(new String[]{Settings.ACTION_LOCALE_SETTINGS});
                        } });
                p.add("♿ " + t("Bedienungshilfen", "Accessibility"), null,
                        new Runnable() { public void run() {
                            systemEinstellung(new String[]{Settings.ACTION_ACCESSIBILITY_SETTINGS});
                        } });
                p.add("🛠 " + t("Entwickleroptionen", "Developer options"), null,
                        new Runnable() { public void run() {
                            systemEinstellung(new String[]{Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS});
                        } });
                // The value column shows the manufacturer and model from Build.
                p.add("ℹ " + t("Geräteinfo", "Device info"),
                        Build.MANUFACTURER + " " + Build.MODEL, new Runnable() {
                            public void run() {
                                systemEinstellung(new String[]{Settings.ACTION_DEVICE_INFO_SETTINGS});
                            }
                        });
                return p;
            }
        };
    }

    /** Neu starten / Ausschalten: mit dem Wächter das Power-Menü, sonst nach
     *  Rückfrage die Systemseite der Einstellungen. */
    void einAusMenue() {
        // With the accessibility service the system power dialog opens directly. Without it the
        // user is asked first and then sent to the settings page.
        if (Waechter.INSTANZ != null) {
            menueSchliessen();
            Waechter.INSTANZ.performGlobalAction(
                    AccessibilityService.GLOBAL_ACTION_POWER_DIALOG);
        } else frage(t("Neu starten / Ausschalten", "Restart / power off"),
                t("Android erlaubt anderen Apps nicht, das Gerät selbst neu zu starten. Ich öffne die Systemseite, dort \"Neu starten\" wählen (Google TV: Einstellungen > System > Neu starten).\n\nOder lange die Ein/Aus-Taste der Fernbedienung drücken.",
                        "Android does not let other apps restart the device. I open the system page, choose \"Restart\" there (Google TV: Settings > System > Restart).\n\nOr long-press the power key of the remote."),
                t("Öffnen", "Open"), new Runnable() { public void run() { systemNeustartSeite(); } },
                t("Abbrechen", "Cancel"), null);
    }

    /** Öffnet die System-Seite der TV-Einstellungen für den Neustart, sonst die Geräteinfo. */
    void systemNeustartSeite() {
        // The explicit TV settings component is missing on many devices, and startActivity then
        // throws, so the catch falls back to the device info page.
        try {
            startActivity(new Intent()
                    .setComponent(new ComponentName("com.android.tv.settings",
                            "com.android.tv.settings.system.SystemActivity"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            systemEinstellung(new String[]{Settings.ACTION_DEVICE_INFO_SETTINGS});
        }
    }

    /** Menü Start & Home-Taste */
    Ebene startMenue() {
        return new Ebene() {
            public Punkte bauen() {
                Punkte p = new Punkte(t("Start & Home-Taste", "Start & Home button"));
                p.add("🏠 " + t("Als Standard-Launcher festlegen", "Set as default launcher"),
                        istStandard() ? t("Erledigt", "Done") : t("Noch nicht", "Not yet"),
                        new Runnable() { public void run() { standardWaehlen(); } });
                p.add("🏠 " + t("Home-Taste abfangen", "Catch Home button"),
                        waechterAn() ? t("Aktiv", "Active") : t("Aus", "Off"),
                        new Runnable() { public void run() { menueSchliessen(); assistent(3); } });
                p.add("🏠 " + t("GLX Launcher immer zurückholen", "Always bring back GLX Launcher"),
                        anAus("abfangen", true), new Runnable() { public void run() {
                            // The default true must match the one passed to anAus, or the shown
                            // state and the first toggle would disagree.
                            ep.edit().putBoolean("abfangen", !ep.getBoolean("abfangen", true)).apply();
                            menueNeu();
                        } });
                // Nothing stored, or an app no longer in apps, yields null and shows "None".
                App au = apps.get(ep.getString("autostart", ""));
                p.add("🚀 " + t("App beim Einschalten", "App at power on"),
                        au == null ? t("Keine", "None") : name(au),
                        new Runnable() { public void run() { autostartWahl(); } });
                p.add("✨ " + t("Einrichtungs-Assistent", "Setup assistant"), null,
                        new Runnable() { public void run() { menueSchliessen(); assistent(0); } });
                return p;
            }
        };
    }

    /** Menü Sichern & Laden */
    Ebene sichernMenue() {
        return new Ebene() { public Punkte bauen() {
            Punkte p = new Punkte(t("Sichern & Laden", "Backup & restore"));
            p.add("📤 " + t("Einstellungen sichern", "Back up settings"), null,
                    new Runnable() { public void run() { sichern(); } });
            p.add("📥 " + t("Sicherung laden", "Restore backup"), null,
                    new Runnable() { public void run() { wiederherstellen(); } });
            return p;
        } };
    }

    /** Menü Hilfe & Info */
    Ebene hilfeMenue() {
        return new Ebene() { public Punkte bauen() {
            Punkte p = new Punkte(t("Hilfe & Info", "Help & info"));
            p.add("❓ " + t("Wo finde ich was?", "Where is what?"), null,
                    new Runnable() { public void run() { hilfe(); } });
            p.add("ℹ " + t("Version", "Version"), VERSION, new Runnable() {
                public void run() { meldung("GLX Launcher " + VERSION,
                        t("GLX Launcher für Android TV, Tablet und Handy\nlauncher-info.example\n\nSymbole: ",
                                "GLX Launcher for Android TV, tablet and phone\nlauncher-info.example\n\nIcons: ")
                        + "Microsoft Fluent Emoji (MIT), Icons8 Flat Color (MIT), Google Material Symbols (Apache 2.0), Phosphor (MIT), Tabler (MIT).\n"
                        + t("Wetter: ", "Weather: ") + "Open-Meteo.com (CC BY 4.0)"); }
            });
            return p;
        } };
    }

    /**
     * i must be 0, 1 or 2. Any other value throws ArrayIndexOutOfBoundsException.
     */
    String rahmenName(int i) {
        return new String[]{t("Silber", "Silver"), t("Gold", "Gold"),
                t("Akzentfarbe", "Accent colour")}[i];
    }

    /** Nach jeder Änderung: alles neu berechnen und ein offenes Menü mit den
     * neuen Farben neu aufbauen. */
    void allesNeu(boolean aufWurzel) {
        // Settings are applied first, then overlay and menuePanel are dropped so that aufbauen
        // creates them again with the new colours. The menu is rebuilt only if a level is still
        // open.
        einstellungenUebernehmen();
        overlay = null; menuePanel = null;          // Menü und Karteikarte neu
        aufbauen();
        reihenBauen();
        wetterAnzeigen();
        if (!stapel.isEmpty()) menueNeu();
    }

    /* ───── Fenster (Menü oder Karteikarte) ───── */

    void overlaySchliessen() {
        // Clearing offeneSeite means no focus is restored into a page that is already closed.
        offeneSeite = null;      // Fokus-Wiederherstellung vergessen – die Seite ist zu
        // The row area's parent lets its children take focus again.
        if (reihenScroll != null)
            ((ViewGroup) reihenScroll.getParent()).setDescendantFocusability(
                    ViewGroup.FOCUS_AFTER_DESCENDANTS);
        if (overlay != null) {
            wurzel.removeView(overlay);
            overlay = null;
            // If no menu comes back, focus goes to the first tile so the remote still has a
            // target.
            if (!menueWieder()) ersteKachelFokus();
        }
    }

    /* ───── Design-Vorschau und Design-Wahl ───── */

    /** Kleine Vorschaukachel eines Designs: Farbverlauf mit Symbol und Zeile. */
    Drawable designVorschau(final Design x) {
        return new Drawable() {
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(Canvas c) {
                Rect r = getBounds();
                RectF f = new RectF(r);
                f.inset(dp(2), dp(2));
                // Sizes follow the bounds. With f 100 px high and 200 px wide, the corners get
                // radius 24 and the circle radius 20, 8 px below centre. The bar spans y 18 to 26
                // and x 40 to 160.
                float rx = f.height() * 0.24f;
                p.setStyle(Paint.Style.FILL);
                p.setShader(new LinearGradient(f.left, f.top, f.right, f.bottom,
                        x.flaeche, x.hg, Shader.TileMode.CLAMP));
                c.drawRoundRect(f, rx, rx, p);
                // The shader must be cleared, or the circle and bar would also be painted with the
                // gradient.
                p.setShader(null);
                p.setColor(x.akzent);
                c.drawCircle(f.centerX(), f.centerY() + f.height() * 0.08f, f.height() * 0.20f, p);
                p.setColor(x.text);
                c.drawRect(f.left + f.width() * 0.20f, f.top + f.height() * 0.18f,
                        f.right - f.width() * 0.20f, f.top + f.height() * 0.26f, p);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(dp(2));
                p.setColor(x.akzent);
                c.drawRoundRect(f, rx, rx, p);
            }
            @Override public void setAlpha(int a) {}
            @Override public void setColorFilter(ColorFilter cf) {}
            // Rounded corners leave transparent pixels, so the drawable reports TRANSLUCENT. Alpha
            // and colour filter are ignored.
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    /** Design wählen und anwenden; mit danach (Einrichtungs-Assistent) werden
     * die Menü-Ebenen verworfen und danach ausgeführt. */
    void designWahl(final Runnable danach) {
        List<String> namen = new ArrayList<>();
        List<Drawable> bilder = new ArrayList<>();
        // If the current design is not in Design.ALLE (compared by identity), the first entry is
        // preselected.
        int vor = 0;
        for (int n = 0; n < Design.ALLE.length; n++) {
            namen.add(german ? Design.ALLE[n].name : Design.ALLE[n].nameEn);
            bilder.add(designVorschau(Design.ALLE[n]));
            if (Design.ALLE[n] == d) vor = n;
        }
        auswahl(t("Design", "Design"), namen, bilder, vor, new Auswahl() {
            public void gewaehlt(int i) {
                SharedPreferences.Editor ed = ep.edit().putString("design", Design.ALLE[i].id);
                // Helle Designs verwerfen einen Vorlagen-Hintergrund.
                if (Design.ALLE[i].hell && hgArt().startsWith("vorlage:")) {
                    ed.remove("hintergrund");
                }
                // apply updates the in-memory preferences at once, so einstellungenUebernehmen
                // below already reads the new design.
                ed.apply();
                // This repeats the steps of allesNeu, but the stack is cleared first, so no old
                // menu reopens before the assistant continues.
                if (danach != null) {
                    // Assistent: ohne alte Menü-Ebenen weiter.
                    stapel.clear();
                    einstellungenUebernehmen();
                    menuePanel = null; overlay = null;
                    aufbauen();
                    reihenBauen();
                    wetterAnzeigen();
                    danach.run();
                } else allesNeu(true);
            }
        });
    }

    /** Seite zur Wahl des Symbol-Stils, mit Vorschau jedes Stils. */
    void symbolWahl() {
        // The menu is recorded before it is closed, since closing comes second.
        menueMerken();
        menueSchliessen();
        LinearLayout seite = seiteVoll("seite:symbole", t("Symbole wählen", "Choose icons"), null);
        // gruppe and farben are paired by index and must keep the same length.
        String[] gruppe = {"⚙", "🔍", "🌤", "📅", "🎨", "📶", "🔒", "🖼"};
        int[] farben = {0xFF78909C, 0xFF3D8BFD, 0xFFFFB300, 0xFFE53935,
                0xFFAB47BC, 0xFF1E88E5, 0xFF8D6E63, 0xFF26C281};
        LinearLayout erste = null;
        // Reihenfolge der Stile auf der Seite
        int[] reihenfolge = {13, 14, 12, 11, 10, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0};
        for (int stil : reihenfolge) {
            LinearLayout zeile = new LinearLayout(this);
            zeile.setGravity(Gravity.CENTER_VERTICAL);
            zeile.setPadding(dp(16), dp(8), dp(16), dp(8));
            zeile.setFocusable(true); zeile.setClickable(true);
            zeile.setBackground(knopfHg(true));
            zeile.setOnFocusChangeListener(knopfFokus);
            // The check mark marks the style in use.
            TextView name = text((stil == Symbol.STIL ? "✔ " : "")
                            + (german ? Symbol.STIL_DE[stil] : Symbol.STIL_EN[stil]),
                    19, d.text);
            name.setSingleLine(true);
            zeile.addView(name, new LinearLayout.LayoutParams(dp(200), -2));
            for (int i = 0; i < gruppe.length; i++) {
                ImageView v = new ImageView(this);
                Symbol s = new Symbol(gruppe[i], farben[i], null);
                s.stil = stil;
                v.setImageDrawable(s);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                        dp(52), dp(52));
                p.setMargins(dp(6), 0, dp(6), 0);
                zeile.addView(v, p);
            }
            zeile.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Each click listener keeps the stil of its own loop pass.
                    ep.edit().putInt("symbolSet", stil).apply();
                    // The page closes first, so allesNeu rebuilds without it.
                    overlaySchliessen();
                    allesNeu(true);
                }
            });
            LinearLayout.LayoutParams pz = new LinearLayout.LayoutParams(-1, -2);
            pz.setMargins(0, dp(4), 0, dp(4));
            seite.addView(zeile, pz);
            // Focus starts on the row of the current style, otherwise on the first row shown.
            if (erste == null || stil == Symbol.STIL) erste = zeile;
        }
        fokusAuf(erste);
    }

    /* ════════════════════════ Kartei ════════════════════════ */

    /** Apps einer Reihe an- und abwählen. */
    void reiheAppsWahl(final Daten.Reihe r) {
        final List<App> alle = new ArrayList<>();
        // Hidden apps are left out. The list is built and sorted case-insensitively once when the
        // menu opens, not on each rebuild.
        for (App a : apps.values()) if (!daten.versteckt.contains(a.pkg)) alle.add(a);
        Collections.sort(alle, new Comparator<App>() {
            public int compare(App a, App b) { return name(a).compareToIgnoreCase(name(b)); }
        });
        menue(new Ebene() { public Punkte bauen() {
            Punkte p = new Punkte(reiheName(r));
            // A copy is needed because the set returned by getStringSet must not be modified. The
            // runnables below change this copy and store a fresh copy of it.
            Set<String> aus = new HashSet<>(ep.getStringSet("rx_" + r.id, new java.util.HashSet<String>()));
            for (final App a : alle) {
                // A row with its own list counts only the apps in r.apps. Any other row counts
                // every app except those excluded under "rx_" plus the row id.
                boolean dabei = r.eigeneListe() ? r.apps.contains(a.pkg) : !aus.contains(a.pkg);
                p.add((dabei ? "☑ " : "☐ ") + name(a), null,
                        a.sym != null ? a.sym : a.banner, new Runnable() {
                    public void run() {
                        if (r.eigeneListe()) {
                            if (r.apps.contains(a.pkg)) r.apps.remove(a.pkg); else r.apps.add(a.pkg);
                            // Rows with their own list are saved through daten; the others are
                            // saved only in the preferences.
                            daten.speichern();
                        } else {
                            if (aus.contains(a.pkg)) aus.remove(a.pkg); else aus.add(a.pkg);
                            ep.edit().putStringSet("rx_" + r.id, new java.util.HashSet<>(aus)).apply();
                        }
                        // The rows behind the menu are rebuilt at once, then the menu is rebuilt
                        // to show the new tick.
                        reihenBauen();
                        menueNeu();
                    }
                });
            }
            return p;
        } });
    }

    void reiheGroesseWahl(final Daten.Reihe r) {
        // Sizes are in percent. Preselection 4 means 100 %, which matches the stored default, so a
        // stored value not in this list also shows 100 %.
        final int[] w = {60, 70, 80, 90, 100, 110, 120, 130, 140};
        List<String> namen = new ArrayList<>();
        int vor = 4;
        for (int i = 0; i < w.length; i++) {
            namen.add(w[i] + " %");
            if (w[i] == ep.getInt("rg_" + r.id, 100)) vor = i;
        }
        auswahl(t("Größe dieser Reihe", "Size of this row"), namen, vor, new Auswahl() {
            public void gewaehlt(int i) {
                ep.edit().putInt("rg_" + r.id, w[i]).apply();
                reihenBauen();
            }
        });
    }

    void reiheAnzahlWahl(final Daten.Reihe r) {
        // 0 stands for all apps and is also the stored default.
        final int[] w = {0, 5, 8, 10, 12, 15, 20, 30};
        List<String> namen = new ArrayList<>();
        int vor = 0;
        for (int i = 0; i < w.length; i++) {
            namen.add(w[i] == 0 ? t("Alle", "All") : String.valueOf(w[i]));
            if (w[i] == ep.getInt("ra_" + r.id, 0)) vor = i;
        }
        auswahl(t("Anzahl der Apps", "Number of apps"), namen, vor, new Auswahl() {
            public void gewaehlt(int i) {
                ep.edit().putInt("ra_" + r.id, w[i]).apply();
                reihenBauen();
            }
        });
    }

    // Orts-Suche
    final Map<String, String[]> ortCache = new HashMap<>();

    // Menue
    FrameLayout menuePanel;

    static final String[] WIDGET_IDS = {"uhr", "analog", "weltuhr", "datum", "wetter", "wetter7", "sonne",
            "mond", "kalender", "feiertag", "countdown", "timer", "musik", "notiz", "bilder", "akku",
            "speicher", "netz"};

    // ---------------------------------------------------------------------------------------
    // Erweiterte Menues (gesperrte/versteckte Apps, Widget-Wahl, Wetter-Ort, Hintergrund)
    // ---------------------------------------------------------------------------------------

    /** Gesperrte Apps (Kindersicherung): Haken-Liste, Tippen schaltet um. */
    void gesperrteApps() {
        // The list is sorted once by displayed name, ignoring case, and the menu is rebuilt from
        // this same order each time, so entries do not jump around while they are toggled.
        List<App> sortierte = new ArrayList<>(apps.values());
        Collections.sort(sortierte, new Comparator<App>() {
            public int compare(App a, App b) {
                return name(a).compareToIgnoreCase(name(b));
            }
        });
        menue(new Ebene() {
            public Punkte bauen() {
                Punkte p = new Punkte(t("Gesperrte Apps (Kindersicherung)",
                        "Locked apps (parental control)"));
                for (final App app : sortierte) {
                    // The check mark is read from the live set each time the menu is rebuilt, so
                    // it shows the state after the last tap.
                    boolean gesperrt = daten.gesperrt.contains(app.pkg);
                    p.add((gesperrt ? "\u2611 " : "\u2610 ") + name(app),
                            gesperrt ? t("gesperrt", "locked") : t("frei", "open"),
                            app.sym, new Runnable() {
                        public void run() {
                            if (daten.gesperrt.contains(app.pkg)) {
                                daten.gesperrt.remove(app.pkg);
                            } else {
                                daten.gesperrt.add(app.pkg);
                            }
                            // The lock set is saved on every tap, not when the menu closes, so
                            // each change survives even if the menu is never left normally.
                            daten.speichern();
                            reihenBauen();
                            menueNeu();
                        }
                    });
                }
                return p;
            }
        });
    }

    /** Versteckte Apps: Haken-Liste, Tippen blendet ein oder aus. */
    void versteckteApps() {
        // This copy is taken once, so an app that is shown again stays in the list and can be
        // hidden again without reopening the menu.
        final List<String> versteckt = new ArrayList<>(daten.versteckt);
        if (versteckt.isEmpty()) {
            hinweis(t("Keine versteckten Apps.", "No hidden apps."));
            return;
        }
        menue(new Ebene() {
            public Punkte bauen() {
                Punkte p = new Punkte(t("Versteckte Apps", "Hidden apps"));
                for (final String pkg : versteckt) {
                    App app = apps.get(pkg);
                    // The mark is read from the live set, not from the copy: every entry starts
                    // unchecked and becomes checked once it is shown again.
                    boolean zeigen = !daten.versteckt.contains(pkg);
                    // An app that is hidden but no longer in the app list is shown by its package
                    // name.
                    p.add((zeigen ? "\u2611 " : "\u2610 ") + (app == null ? pkg : name(app)),
                            zeigen ? t("sichtbar", "visible") : t("versteckt", "hidden"),
                            new Runnable() {
                        public void run() {
                            if (daten.versteckt.contains(pkg)) {
                                daten.versteckt.remove(pkg);
                            } else {
                                daten.versteckt.add(pkg);
                            }
                            daten.speichern();
                            // This flag is set only when hidden apps change, not when locked apps
                            // change.
                            appsGeaendert = true;
                            reihenBauen();
                            menueNeu();
                        }
                    });
                }
                return p;
            }
        });
    }

    /** Wahl des Icon-Pakets; Eintrag 0 steht für die Original-Symbole. */
    void iconPaketWahl() {
        final Map<String, String> paketNamen = IconPaket.installierte(this);
        final List<String> pakete = new ArrayList<>(paketNamen.keySet());
        List<String> texte = new ArrayList<>();
        texte.add(t("Original-Symbole", "Original icons"));
        for (String paket : pakete) {
            texte.add(paketNamen.get(paket));
        }
        // With no icon packs installed, this hint sits at index 1 as a row that cannot be chosen.
        if (pakete.isEmpty()) {
            texte.add(t("(Kein Icon-Paket installiert. Im Play Store nach \"Icon Pack\" suchen.)",
                    "(No icon pack installed. Search the Play Store for \"icon pack\".)"));
        }
        // Index 0 is the original icons, so pack k is at k + 1. An empty or unknown stored package
        // gives indexOf -1, and -1 + 1 = 0 selects the original icons.
        int aktiv = pakete.indexOf(ep.getString("iconPaket", "")) + 1;
        auswahl(t("Icon-Paket", "Icon pack"), texte, aktiv, new Auswahl() {
            public void gewaehlt(int i) {
                if (i == 0) {
                    ep.edit().putString("iconPaket", "").apply();
                } else if (i - 1 < pakete.size()) {
                    // The display name is saved with the package, so it can be shown without
                    // querying the pack again.
                    ep.edit().putString("iconPaket", pakete.get(i - 1))
                            .putString("iconPaketName", paketNamen.get(pakete.get(i - 1))).apply();
                }
                einstellungenUebernehmen();
                overlaySchliessen();
                appsLaden();
            }
        });
    }

    /** Eine App, die nach dem Einschalten direkt startet. */
    void autostartWahl() {
        List<App> sortierte = new ArrayList<>(apps.values());
        Collections.sort(sortierte, new Comparator<App>() {
            public int compare(App a, App b) {
                return name(a).compareToIgnoreCase(name(b));
            }
        });
        List<String> texte = new ArrayList<>();
        texte.add(t("Keine (Startseite zeigen)", "None (show home screen)"));
        List<Drawable> bilder = new ArrayList<>();
        bilder.add(null);
        // Index 0 is "none", so app i in the sorted list is at i + 1. The package map keys are
        // unique, so at most one entry matches.
        int aktiv = 0;
        for (int i = 0; i < sortierte.size(); i++) {
            texte.add(name(sortierte.get(i)));
            bilder.add(sortierte.get(i).sym);
            if (sortierte.get(i).pkg.equals(ep.getString("autostart", ""))) {
                aktiv = i + 1;
            }
        }
        auswahl(t("App beim Einschalten", "App at power on"), texte, bilder, aktiv, new Auswahl() {
            public void gewaehlt(int i) {
                ep.edit().putString("autostart",
                        i == 0 ? "" : sortierte.get(i - 1).pkg).apply();
                allesNeu(true);
            }
        });
    }

    /** Widget-Wahl: Haken-Liste, Tippen schaltet um. */
    void widgetsWahl() {
        final Daten.Reihe reihe = widgetReihe();
        widgetListe(reihe);
        menue(new Ebene() {
            public Punkte bauen() {
                Punkte p = new Punkte(t("Widgets", "Widgets"));
                for (final String id : WIDGET_IDS) {
                    boolean an = reihe.apps.contains(id);
                    p.add((an ? "\u2611 " : "\u2610 ") + widgetName(id), null, new Runnable() {
                        public void run() {
                            if (reihe.apps.contains(id)) {
                                reihe.apps.remove(id);
                            } else if (!touch && reihe.apps.size() >= 4) {
                                hinweis(t("Am Fernseher passen höchstens 4 Widgets nebeneinander.",
                                        "At most 4 widgets fit side by side on the TV."));
                                // Leaving here skips saving and rebuilding, so the refused tap
                                // changes nothing.
                                return;
                            } else {
                                reihe.apps.add(id);
                            }
                            // Any change, a removal included, makes the widget row visible.
                            if (!reihe.sichtbar) {
                                reihe.sichtbar = true;
                            }
                            daten.speichern();
                            reihenBauen();
                            menueNeu();
                        }
                    });
                }
                return p;
            }
        });
    }

    /** Orts-Eingabe mit Vorschlägen; mehrere Treffer werden zur Auswahl gestellt. */
    void ortEingabe(String frage, String vorgabe, final OrtFertig cb) {
        // Every suggestion is cached under its display name, ort[1]. If the user picks one
        // unchanged, the place is then found without a second search.
        vorschlag = new Vorschlaege() {
            public List<String> holen(String text) {
                List<String> namen = new ArrayList<>();
                for (String[] ort : Wetter.orte(text, german)) {
                    // The cache is locked here and when it is read in fertig, because suggestions
                    // and input may run on different threads.
                    synchronized (ortCache) {
                        ortCache.put(ort[1], ort);
                    }
                    namen.add(ort[1]);
                }
                return namen;
            }
        };
        eingabe(frage, vorgabe, false, new Eingabe() {
            public void fertig(String wert) {
                // Empty or blank input does nothing.
                if (wert.trim().length() == 0) {
                    return;
                }
                String[] treffer;
                synchronized (ortCache) {
                    // The cache is looked up with trimmed input, but the search below uses the
                    // input as typed.
                    treffer = ortCache.get(wert.trim());
                }
                if (treffer != null) {
                    cb.fertig(treffer);
                    return;
                }
                hinweis(t("Ort wird gesucht …", "Searching place …"));
                // The search runs on the single worker thread, and its result is posted back to
                // the main thread, where the dialogs are shown.
                arbeit.execute(new Runnable() {
                    public void run() {
                        final List<String[]> gefunden = Wetter.orte(wert, german);
                        ui.post(new Runnable() {
                            public void run() {
                                if (gefunden.isEmpty()) {
                                    hinweis(t("Ort nicht gefunden: ", "Place not found: ") + wert);
                                } else if (gefunden.size() == 1) {
                                    cb.fertig(gefunden.get(0));
                                } else {
                                    List<String> namen = new ArrayList<>();
                                    for (String[] ort : gefunden) {
                                        namen.add("📍 " + ort[1]);
                                    }
                                    auswahl(t("Welcher Ort?", "Which place?"), namen, 0,
                                            new Auswahl() {
                                        public void gewaehlt(int i) {
                                            cb.fertig(gefunden.get(i));
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Layout of a place: [0] short name, [1] display name, [2] latitude, [3] longitude, with both
     * coordinates as decimal text.
     */
    void hauptOrtSetzen(String[] ort) {
        // Both wetterOrt and wetterOrtGefunden get the display name of the chosen hit.
        ep.edit().putString("wetterOrt", ort[1]).putString("wetterOrtGefunden", ort[1])
                .putString("wetterLat", ort[2]).putString("wetterLon", ort[3])
                .putString("wetterName", ort[0]).apply();
        // parseDouble throws if the coordinate text is not a number.
        wetter.lat = Double.parseDouble(ort[2]);
        wetter.lon = Double.parseDouble(ort[3]);
        wetter.ort = ort[0];
        wetterLaden(false);
    }

    void wetterOrtFragen() {
        ortEingabe(t("Wetter-Ort (z. B. Berlin)", "Weather place (e.g. London)"), "", new OrtFertig() {
            public void fertig(String[] ort) {
                hauptOrtSetzen(ort);
                if (menuePanel != null) {
                    menueNeu();
                }
            }
        });
    }

    /** Wahl einer Hintergrund-Vorlage. */
    void hintergrundWahl() {
        List<String> texte = new ArrayList<>();
        // The German name list sets the count for both languages, so the two arrays must have the
        // same length.
        for (int i = 0; i < Hintergrund.NAMEN_DE.length; i++) {
            texte.add("🖼 " + (german ? Hintergrund.NAMEN_DE : Hintergrund.NAMEN_EN)[i]);
        }
        String aktuell = hgArt();
        // "vorlage:" has 8 characters, so substring(8) is the index, e.g. "vorlage:3" gives 3. Any
        // other background, such as "bild:…", preselects nothing.
        int aktiv = aktuell.startsWith("vorlage:") ? Integer.parseInt(aktuell.substring(8)) : -1;
        auswahl(t("Hintergrund-Vorlage", "Background template"), texte, aktiv, new Auswahl() {
            public void gewaehlt(int i) {
                ep.edit().putString("hintergrund", "vorlage:" + i).apply();
                allesNeu(true);
            }
        });
    }

    /** Ein Bild vom Gerät als Hintergrund - sucht Bilder in den üblichen Ordnern. */
    void eigenesBild() {
        // From API 33 on, images need READ_MEDIA_IMAGES instead of READ_EXTERNAL_STORAGE.
        String recht = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (checkSelfPermission(recht) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission this only asks for it (request code 7) and returns; no
            // pictures are listed on this call.
            requestPermissions(new String[]{recht}, 7);
            return;
        }
        List<File> bilder = new ArrayList<>();
        File wurzel = Environment.getExternalStorageDirectory();
        for (String ordner : new String[]{"Pictures", "DCIM", "Download", "Wallpapers", "Bilder"}) {
            sammeln(new File(wurzel, ordner), bilder, 0);
        }
        if (bilder.isEmpty()) {
            meldung(t("Keine Bilder gefunden", "No pictures found"),
                    t("Lege Bilder (JPG/PNG) in den Ordner \"Pictures\" oder \"Download\" auf dem "
                            + "Fernseher, z. B. mit GLX Explorer TV, und versuche es erneut.",
                    "Put pictures (JPG/PNG) into the \"Pictures\" or \"Download\" folder on the TV, "
                            + "e.g. with GLX Explorer TV, and try again."));
            return;
        }
        List<String> texte = new ArrayList<>();
        for (File datei : bilder) {
            texte.add("🖼 " + datei.getParentFile().getName() + " / " + datei.getName());
        }
        auswahl(t("Eigenes Bild", "Own picture"), texte, -1, new Auswahl() {
            public void gewaehlt(int i) {
                ep.edit().putString("hintergrund", "bild:"
                        + bilder.get(i).getAbsolutePath()).apply();
                allesNeu(true);
            }
        });
    }

    /**
     * tiefe 0 is a top-level folder, and subfolders are followed while tiefe < 2, i.e. two levels
     * deep. Folders starting with "." are not entered.
     */
    void sammeln(File ordner, List<File> bilder, int tiefe) {
        File[] dateien = ordner.listFiles();
        // listFiles returns null for a missing or unreadable folder. The 300 limit is only checked
        // when a folder is entered, so one large folder can push the list past 300.
        if (dateien == null || bilder.size() > 300) {
            return;
        }
        for (File datei : dateien) {
            if (datei.isDirectory() && tiefe < 2 && !datei.getName().startsWith(".")) {
                sammeln(datei, bilder, tiefe + 1);
            } else if (datei.getName().toLowerCase(Locale.ROOT)
                    .matches(".*\\.(jpg|jpeg|png|webp)$")) {
                bilder.add(datei);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Selbstheilung der Einstellungen
    // ---------------------------------------------------------------------------------------

    static final String[] MENGEN = {"weiterAus", "weiterWeg"};

    static boolean drin(String[] liste, String wert) {
        for (String eintrag : liste) {
            if (eintrag.equals(wert)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns a JSON array, or the text form of a set such as "[a, b]", into a set, e.g. "[a, b]"
     * gives {a, b} and "[]" gives an empty set. An item that itself contains ", " is split in two.
     */
    static Set<String> mengeAus(Object wert) {
        Set<String> menge = new HashSet<>();
        if (wert instanceof JSONArray) {
            JSONArray feld = (JSONArray) wert;
            for (int i = 0; i < feld.length(); i++) {
                menge.add(feld.optString(i));
            }
        } else {
            String text = String.valueOf(wert).trim();
            if (text.startsWith("[") && text.endsWith("]")) {
                text = text.substring(1, text.length() - 1);
            }
            for (String teil : text.split(", ")) {
                if (teil.trim().length() > 0) {
                    menge.add(teil.trim());
                }
            }
        }
        return menge;
    }

    /** Bringt bekannte Mengen- und Zeitstempel-Einträge mit falschem Typ wieder in die richtige Form. */
    static void prefsReparieren(SharedPreferences sp) {
        try {
            SharedPreferences.Editor edit = sp.edit();
            boolean geaendert = false;
            for (Object eintragObj : sp.getAll().entrySet()) {
                Map.Entry eintrag = (Map.Entry) eintragObj;
                Object alt = eintrag.getValue();
                String schluessel = (String) eintrag.getKey();
                if (drin(MENGEN, schluessel) && !(alt instanceof Set)) {
                    edit.putStringSet(schluessel, mengeAus(alt));
                    geaendert = true;
                } else if (drin(LANGE, schluessel) && !(alt instanceof Long)) {
                    long wert;
                    try {
                        // A number is truncated to long, e.g. 1.9 becomes 1. Text that is not a
                        // number becomes 0.
                        wert = alt instanceof Number ? ((Number) alt).longValue()
                                : Long.parseLong(String.valueOf(alt));
                    } catch (Exception e) {
                        wert = 0;
                    }
                    edit.putLong(schluessel, wert);
                    geaendert = true;
                }
            }
            if (geaendert) {
                // commit writes at once, so reads that follow already see the repaired types.
                // Nothing is written when nothing changed.
                edit.commit();
            }
        } catch (Exception ignored) {
        }
    }

    // ---------------------------------------------------------------------------------------
    // Sicherung der Einstellungen
    // ---------------------------------------------------------------------------------------

    File sicherungsDatei() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "GLX-Launcher-Sicherung.json");
    }

    JSONObject sicherungJson() throws Exception {
        JSONObject wurzel = new JSONObject();
        wurzel.put("glxLauncher", VERSION);
        wurzel.put("daten", daten.alsJson());

        JSONObject werte = new JSONObject();
        JSONObject typen = new JSONObject();
        for (Object eintragObj : ep.getAll().entrySet()) {
            Map.Entry eintrag = (Map.Entry) eintragObj;
            String schluessel = (String) eintrag.getKey();
            Object wert = eintrag.getValue();
            // The PIN, the start marker and the backup location are never written to the backup.
            if (schluessel.equals("pin") || schluessel.equals("frischGestartet")
                    || schluessel.equals("sicherungUri")) {
                continue;
            }
            // A set becomes a JSON array of strings.
            if (wert instanceof Set) {
                JSONArray feld = new JSONArray();
                for (Object element : (Set) wert) {
                    feld.put(String.valueOf(element));
                }
                werte.put(schluessel, feld);
                typen.put(schluessel, "menge");
            } else {
                werte.put(schluessel, wert);
                // The type of each value is stored beside it because JSON does not keep int and
                // long, or float and double, apart, so a restore can call the matching put method.
                typen.put(schluessel, wert instanceof Long ? "lang" : wert instanceof Float ? "komma"
                        : wert instanceof Integer ? "zahl" : wert instanceof Boolean ? "ja" : "text");
            }
        }
        wurzel.put("einstellungen", werte);
        wurzel.put("typen", typen);
        return wurzel;
    }

    void sichern() {
        List<String> auf = new ArrayList<>();
        auf.add("📱 " + t("Interner Speicher (Ordner Download)", "Internal storage (Download folder)"));
        auf.add("📂 " + t("Anderer Ort: USB-Stick, Netzlaufwerk", "Other place: USB stick, network drive"));
        auswahl(t("Wohin sichern?", "Where to save the backup?"), auf, -1, new Auswahl() {
            public void gewaehlt(int i) {
                if (i == 0) {
                    sichernIntern();
                } else {
                    Intent wahl = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    wahl.addCategory(Intent.CATEGORY_OPENABLE);
                    wahl.setType("application/json");
                    wahl.putExtra(Intent.EXTRA_TITLE, "GLX-Launcher-Sicherung.json");
                    // Request code 7401 means save and 7402 means load; dateiAppStarten and
                    // keineDateiApp branch on these codes.
                    dateiAppStarten(wahl, 7401,
                            t("Mit welcher App speichern?", "Save with which app?"));
                }
            }
        });
    }

    void sichernIntern() {
        try {
            File datei = sicherungsDatei();
            // Built before the file is opened, so a failure leaves the last backup whole.
            byte[] inhalt = sicherungJson().toString(2).getBytes("UTF-8");
            FileOutputStream s = new FileOutputStream(datei);
            try { s.write(inhalt); } finally { s.close(); }
            // The backup time is only stored after the file was written without an exception.
            ep.edit().putLong("sicherungZeit", System.currentTimeMillis()).apply();
            meldung(t("Gesichert", "Saved"),
                    t("Die Sicherung liegt hier:\n", "The backup is here:\n")
                            + datei.getAbsolutePath());
        } catch (Exception e) {
            // String.valueOf is used because an exception message may be null.
            meldung(t("Sichern fehlgeschlagen", "Backup failed"), String.valueOf(e.getMessage()));
        }
    }

    /** Startet die Datei-App zum Wählen des Speicherorts (Speichern) bzw. zum Suchen (Laden). */
    void dateiAppStarten(Intent wahl, int code, String titel) {
        try {
            // Only loading (7402) has a second choice: GET_CONTENT with any type. Saving has no
            // fallback and goes straight to keineDateiApp.
            if (getPackageManager().queryIntentActivities(wahl, 0).isEmpty()) {
                if (code == 7402) {
                    wahl = new Intent(Intent.ACTION_GET_CONTENT);
                    wahl.addCategory(Intent.CATEGORY_OPENABLE);
                    wahl.setType("*/*");
                }
                if (getPackageManager().queryIntentActivities(wahl, 0).isEmpty()) {
                    keineDateiApp(code);
                    return;
                }
            }
            startActivityForResult(Intent.createChooser(wahl, titel), code);
        } catch (Exception e) {
            hinweis(String.valueOf(e.getMessage()));
        }
    }

    /** Keine Datei-App kann einen Speicherort wählen - Hinweis, beim Speichern Rückfallweg anbieten. */
    void keineDateiApp(final int code) {
        String explorerVersion = null;
        try {
            // getPackageInfo throws when GLX Explorer is not installed, which leaves the version
            // null and selects the second message.
            explorerVersion = getPackageManager().getPackageInfo("de.velvitia.explorer.tv", 0)
                    .versionName;
        } catch (Exception ignored) {
        }
        String meldung;
        if (explorerVersion != null) {
            meldung = t("Dein GLX Explorer (" + explorerVersion + ") kann noch nicht als "
                            + "Speicherort dienen. Das kann er ab Version 0.6.9. Bitte GLX Explorer "
                            + "aktualisieren, dann klappt USB-Stick und Netzlaufwerk direkt.",
                    "Your GLX Explorer (" + explorerVersion + ") cannot act as a save location "
                            + "yet. Version 0.6.9 and newer can. Please update GLX Explorer, then "
                            + "USB stick and network drive work directly.");
        } else {
            meldung = t("Auf diesem Gerät ist keine Datei-App installiert, die einen Speicherort "
                            + "auswählen kann. GLX Explorer ab Version 0.6.9 kann das, auch auf "
                            + "Netzlaufwerken.",
                    "No file app on this device can choose a location. GLX Explorer 0.6.9 and newer "
                            + "can, also on network drives.");
        }
        // Only for saving is the internal backup offered instead; loading just shows the message.
        if (code == 7401) {
            frage(t("Speicherort nicht verfügbar", "Location not available"),
                    meldung + t("\n\nSo lange kann ich intern sichern.",
                    "\n\nMeanwhile I can save internally."),
                    t("Intern sichern", "Save internally"), new Runnable() {
                        public void run() {
                            sichernIntern();
                        }
                    }, t("Abbrechen", "Cancel"), null);
        } else {
            meldung(t("Speicherort nicht verfügbar", "Location not available"), meldung);
        }
    }

    // ======================== Sichern und Wiederherstellen ========================

    void wiederherstellen() {
        // namen and ziele are parallel lists: the chosen position indexes both. A null target
        // means opening the document picker.
        List<String> namen = new ArrayList<>();
        List<Object> ziele = new ArrayList<>();
        String zuletzt = ep.getString("sicherungUri", "");
        if (zuletzt.length() > 0) {
            namen.add("🕘 " + t("Zuletzt benutzte Sicherung", "Last used backup") + "  ·  "
                    + ep.getString("sicherungName", ""));
            ziele.add(Uri.parse(zuletzt));
        }
        File intern = sicherungsDatei();
        if (intern.exists()) {
            namen.add("📱 " + t("Interner Speicher: ", "Internal storage: ") + intern.getName() + "  ·  "
                    + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(new Date(intern.lastModified())));
            ziele.add(intern);
        }
        namen.add("📂 " + t("Sicherung suchen: USB-Stick, Netzlaufwerk", "Find backup: USB stick, network drive"));
        ziele.add(null);
        auswahl(t("Welche Sicherung laden?", "Which backup to restore?"), namen, -1, (pos) -> {
            Object o = ziele.get(pos);
            if (o == null) {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                dateiAppStarten(i, 7402,
                        t("Mit welcher App die Sicherung suchen?", "Find the backup with which app?"));
            } else {
                try {
                    // A File is the internal backup and a Uri is the last used one; ladenAus
                    // closes the stream after reading it.
                    InputStream datenStrom = o instanceof File ? new FileInputStream((File) o)
                            : getContentResolver().openInputStream((Uri) o);
                    ladenAus(datenStrom);
                } catch (Exception e) {
                    meldung(t("Sicherung nicht lesbar", "Backup not readable"),
                            t("Die Datei ist nicht mehr da oder nicht erreichbar (Netzlaufwerk aus?).",
                              "The file is gone or not reachable (network drive off?).")
                                    + "\n\n" + e.getMessage());
                }
            }
        });
    }

    void ladenAus(InputStream eingang) throws Exception {
        // The whole file is read into memory and decoded as UTF-8 before parsing.
        ByteArrayOutputStream roh = new ByteArrayOutputStream();
        byte[] puffer = new byte[8192];
        int r;
        try {
            while ((r = eingang.read(puffer)) > 0) {
                roh.write(puffer, 0, r);
            }
        } finally {
            eingang.close();
        }
        JSONObject sicherung = new JSONObject(roh.toString("UTF-8"));
        // Invalid files are rejected before anything is overwritten; the caller shows the
        // exception text.
        if (!sicherung.has("daten") || !sicherung.has("einstellungen")) {
            throw new Exception(t("Das ist keine GLX-Launcher-Sicherung.", "This is not a GLX Launcher backup."));
        }
        JSONObject datenJson = sicherung.getJSONObject("daten");
        // A backup without rows is refused, so a restore never leaves the launcher with no rows.
        if (datenJson.optJSONArray("reihen") == null || datenJson.optJSONArray("reihen").length() == 0) {
            throw new Exception(t("Die Sicherung enthält keine Reihen, sie wird nicht geladen.",
                    "The backup contains no rows, it will not be restored."));
        }

        // Vorher den aktuellen Stand in "vor-dem-laden.json" sichern
        try {
            FileOutputStream vor = openFileOutput("vor-dem-laden.json", MODE_PRIVATE);
            try { vor.write(sicherungJson().toString().getBytes("UTF-8")); } finally { vor.close(); }
        } catch (Exception ignored) {
        }

        daten.laden(datenJson.toString());
        daten.speichern();

        JSONObject set = sicherung.getJSONObject("einstellungen");
        JSONObject typen = sicherung.optJSONObject("typen");
        SharedPreferences.Editor e = ep.edit();
        Iterator<String> keys = set.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object wert = set.get(key);
            // Type precedence is the "typen" map from the backup, then the MENGEN and LANGE name
            // lists, then the JSON value's own type.
            String typ = typen != null ? typen.optString(key, "") : "";
            try {
                if (typ.equals("menge") || drin(MENGEN, key)) {
                    e.putStringSet(key, mengeAus(wert));
                } else if (typ.equals("lang") || drin(LANGE, key)) {
                    e.putLong(key, wert instanceof Number ? ((Number) wert).longValue()
                            : Long.parseLong(String.valueOf(wert)));
                } else if (typ.equals("komma")) {
                    // "komma" expects a number; any other value throws, and only this entry is
                    // skipped.
                    e.putFloat(key, ((Number) wert).floatValue());
                } else if (wert instanceof Boolean) {
                    e.putBoolean(key, (Boolean) wert);
                } else if (wert instanceof Integer) {
                    e.putInt(key, (Integer) wert);
                } else if (wert instanceof Long) {
                    e.putLong(key, (Long) wert);
                } else if (wert instanceof Number) {
                    e.putFloat(key, ((Number) wert).floatValue());
                } else {
                    e.putString(key, String.valueOf(wert));
                }
            } catch (Exception ex) {
                // einzelner Eintrag defekt: überspringen, der Rest wird geladen
            }
        }
        // commit writes synchronously, so the settings are on disk before the screen is rebuilt.
        e.commit();
        hinweis(t("Sicherung geladen.", "Backup restored."));
        allesNeu(false);
        appsLaden();
        wetterLaden(true);
    }

    // Einstellungen, die als long gespeichert werden (Zeitstempel); sie dürfen
    // nicht über float laufen, sonst gehen Stellen verloren.
    static final String[] LANGE = {
            "timerLetzt", "updateGeprueft", "timerEnde", "sicherungZeit",
    };

    void sicherungErgebnis(int req, Intent data) {
        Uri uri = data == null ? null : data.getData();
        // A cancelled picker returns no Uri, and nothing happens.
        if (uri == null) return;
        // 7401 is the save request; any other code, such as 7402 from wiederherstellen, is treated
        // as loading.
        boolean brauchtBearbeiten = req == 7401;
        int rechte = Intent.FLAG_GRANT_READ_URI_PERMISSION
                | (brauchtBearbeiten ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0);
        boolean dauerhaft = false;
        // If the provider refuses persistable rights, the backup still runs, but the Uri is not
        // remembered as the last used backup.
        try {
            getContentResolver().takePersistableUriPermission(uri, rechte);
            dauerhaft = true;
        } catch (Throwable ignored) {
            // nicht jeder Anbieter erlaubt dauerhafte Rechte
        }
        String name = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment();
        try {
            if (req == 7401) {
                // "wt" truncates the target, so a shorter backup leaves no leftover bytes from an
                // older file.
                OutputStream aus = getContentResolver().openOutputStream(uri, "wt");
                try { aus.write(sicherungJson().toString(2).getBytes("UTF-8")); } finally { aus.close(); }
                if (dauerhaft) {
                    ep.edit().putString("sicherungUri", uri.toString()).putString("sicherungName", name).apply();
                }
                // The save time is recorded even when the Uri itself could not be remembered.
                ep.edit().putLong("sicherungZeit", System.currentTimeMillis()).apply();
                meldung(t("Gesichert", "Saved"),
                        t("Die Sicherung wurde an dem gewählten Ort gespeichert:\n", "The backup was saved to the chosen place:\n")
                                + name);
            } else {
                InputStream eingang = getContentResolver().openInputStream(uri);
                ladenAus(eingang);
                // On load, the Uri is remembered only after ladenAus succeeded, because a failure
                // jumps to the catch.
                if (dauerhaft) {
                    ep.edit().putString("sicherungUri", uri.toString()).putString("sicherungName", name).apply();
                }
            }
        } catch (Exception e) {
            // getMessage can be null; String.valueOf turns that into the text "null".
            meldung(req == 7401
                            ? t("Sichern fehlgeschlagen", "Backup failed")
                            : t("Sicherung nicht lesbar", "Backup not readable"),
                    String.valueOf(e.getMessage()));
        }
    }

    // ======================== Hilfe ========================

    void hilfe() {
        if (touch) {
            meldung(t("Wo finde ich was?", "Where is what?"),
                    t("• Apps starten: auf das Symbol tippen.\n"
                            + "• App-Menü (Favoriten, Reihe, Umbenennen, Verstecken, Kindersperre, Deinstallieren): App lange drücken.\n"
                            + "• Oben rechts „⚙ Menü“: Suche, Alle Apps, Wetter, Kalender, Gerät und die Launcher-Einstellungen.\n"
                            + "• Das ⚙ neben einer Reihe: nur diese Reihe anpassen.\n"
                            + "• Wetter, Uhr oder Kalender antippen: eigene Seite mit Vorhersage bzw. Kalender.\n"
                            + "• Hoch- und Querformat: einfach drehen.",
                            "• Start apps: tap the icon.\n"
                                    + "• App menu (favourites, row, rename, hide, parental lock, uninstall): long-press the app.\n"
                                    + "• Top right \"⚙ Menu\": search, all apps, weather, calendar, device and the launcher settings.\n"
                                    + "• The ⚙ next to a row: customise just this row.\n"
                                    + "• Tap weather, clock or calendar: own page with forecast or calendar.\n"
                                    + "• Portrait and landscape: just rotate."));
        } else {
            meldung(t("Wo finde ich was?", "Where is what?"),
                    t("• Apps starten: Symbol wählen, OK.\n"
                            + "• App-Menü (Favoriten, Reihe, Umbenennen, Verstecken, Kindersperre, Deinstallieren): lange OK oder Menü-Taste.\n"
                            + "• An der ersten App einer Reihe nach links: Leiste mit Reihe anpassen, Suche, Alle Apps, Wetter, Kalender, Gerät und Launcher-Einstellungen.\n"
                            + "• Einstellungen öffnen sich rechts, Zurück-Taste geht eine Ebene zurück.\n"
                            + "• Wetter, Uhr oder Kalender wählen: eigene Seite mit Vorhersage bzw. Kalender.",
                            "• Start apps: select an icon, press OK.\n"
                                    + "• App menu (favourites, row, rename, hide, parental lock, uninstall): long-press OK or the menu key.\n"
                                    + "• At the first app of a row press left: panel with customise row, search, all apps, weather, calendar, device and launcher settings.\n"
                                    + "• Settings open on the right, Back goes up one level.\n"
                                    + "• Select weather, clock or calendar: own page with forecast or calendar."));
        }
    }

    // ======================== Vollseiten ========================

    // Schließt offene Menüs und Seiten und legt eine neue Vollseite mit Kopfzeile an;
    // liefert den scrollbaren Inhaltsbereich.
    LinearLayout seiteVoll(String tag, String titel, Runnable neuAufbauen) {
        if (overlay != null) {
            wurzel.removeView(overlay);
            overlay = null;
        }
        if (menuePanel != null) {
            // menueMerken runs while the menu stack is still filled; the stack is cleared only
            // afterwards.
            menueMerken();
            stapel.clear();
            wurzel.removeView(menuePanel);
            menuePanel = null;
        }
        if (seiteOffen) {
            seiteOffen = false;
            ((View) seite.getParent()).setVisibility(View.GONE);
            if (seiteSchleier != null) {
                seiteSchleier.setVisibility(View.GONE);
            }
        }
        // Kept so the open page can be rebuilt later with the same content.
        offeneSeite = neuAufbauen;
        FrameLayout voll = new FrameLayout(this);
        // The masks keep the RGB of each colour and replace only its alpha, e.g. 0xfa000000 gives
        // alpha 250 of 255, so the page is nearly opaque.
        voll.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{mix(d.hg, d.akzent, d.hell ? 0.03F : 0.1F) & 0xffffff | 0xf6000000,
                        d.hg & 0xffffff | 0xfa000000}));
        // A clickable page consumes taps, so they don't reach the home screen beneath.
        voll.setClickable(true);
        LinearLayout spalte = new LinearLayout(this);
        spalte.setOrientation(LinearLayout.VERTICAL);
        // These paddings are subtracted again in seitenBreite, so changing them here means
        // changing seitenBreite to match.
        int links = randX() + dp(touch ? 14.0F : 24.0F);
        int oben = randY() + dp(touch ? 12.0F : 16.0F);
        int rechts = randX() + dp(touch ? 14.0F : 24.0F);
        spalte.setPadding(links, oben, rechts, dp(8.0F) + randY());
        voll.addView(spalte, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout kopf = new LinearLayout(this);
        kopf.setGravity(Gravity.CENTER_VERTICAL);
        kopf.setPadding(seitenLuft(), dp(6.0F), seitenLuft(), dp(6.0F));
        kopf.setClipChildren(false);
        kopf.setClipToPadding(false);
        TextView zurueck = knopf("◀ " + t("Zurück", "Back"), () -> overlaySchliessen());
        kopf.addView(zurueck);
        seiteZurueckKnopf = zurueck;
        TextView ueberschrift = text(titel, 26.0F, d.text);
        ueberschrift.setTypeface(Typeface.DEFAULT_BOLD);
        ueberschrift.setSingleLine(true);
        ueberschrift.setEllipsize(TextUtils.TruncateAt.END);
        ueberschrift.setPadding(dp(18.0F), 0, 0, 0);
        kopf.addView(ueberschrift, new LinearLayout.LayoutParams(0, -2, 1.0F));
        spalte.addView(kopf);

        // 30 dp scroll margin, matching the 30 dp bottom padding of inhalt.
        ScrollView scroll = new RandScroll(this, dp(30.0F));
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout inhalt = new LinearLayout(this);
        inhalt.setOrientation(LinearLayout.VERTICAL);
        inhalt.setClipChildren(false);
        inhalt.setPadding(seitenLuft(), dp(20.0F), seitenLuft(), dp(30.0F));
        scroll.addView(inhalt, new ViewGroup.LayoutParams(-1, -2));
        spalte.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1.0F));

        // Startbildschirm darunter nicht mehr fokussierbar
        ((ViewGroup) reihenScroll.getParent()).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        wurzel.addView(voll, new FrameLayout.LayoutParams(-1, -1));
        overlay = voll;
        // The tag identifies which page is open, e.g. mehrOrteLaden checks for "seite:wetter"
        // before rebuilding.
        voll.setTag(tag);
        return inhalt;
    }

    void fokusAuf(View v) {
        if (v != null) {
            // Posted so the focus request runs after the view is attached and laid out; null is
            // ignored.
            v.post(() -> v.requestFocus());
        }
    }

    // Abgerundeter Kasten; auf Wunsch fokussierbar mit hervorgehobenem Fokus-Rahmen
    LinearLayout kasten(boolean fokussierbar) {
        LinearLayout kasten = new LinearLayout(this);
        kasten.setOrientation(LinearLayout.VERTICAL);
        kasten.setPadding(dp(16.0F), dp(14.0F), dp(16.0F), dp(14.0F));
        GradientDrawable normal = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{mix(d.flaeche, d.akzent, d.hell ? 0.04F : 0.1F), d.flaeche});
        normal.setCornerRadius(dp(16.0F));
        normal.setStroke(dp(1.0F), d.hell ? d.linie : 0xFF6C7888);
        if (fokussierbar) {
            GradientDrawable fokus = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{mix(d.auswahl, d.akzent, 0.25F), d.auswahl});
            fokus.setCornerRadius(dp(16.0F));
            fokus.setStroke(dp(3.0F), d.akzent);
            StateListDrawable zustaende = new StateListDrawable();
            // The focused state must be added before the empty state set, because
            // StateListDrawable uses the first matching entry and the empty set matches every
            // state.
            zustaende.addState(new int[]{android.R.attr.state_focused}, fokus);
            zustaende.addState(new int[0], normal);
            kasten.setBackground(zustaende);
            kasten.setFocusable(true);
            kasten.setOnFocusChangeListener(knopfFokus);
        } else {
            kasten.setBackground(normal);
        }
        return kasten;
    }

    // Nutzbare Breite des Inhalts einer Vollseite
    int seitenBreite() {
        return getResources().getDisplayMetrics().widthPixels - dp(touch ? 14.0F : 24.0F) * 2 - randX() * 2 - dp(16.0F)
                - seitenLuft() * 2;
    }

    int seitenLuft() {
        return dp(touch ? 6.0F : 20.0F);
    }

    void alleAppsSeite() {
        LinearLayout inhalt = seiteVoll("seite:apps", t("Alle Apps", "All apps"), () -> alleAppsSeite());
        Daten.Reihe reihe = null;
        // No break: if several rows have type "alle", the last one wins.
        for (Daten.Reihe r : daten.reihen) {
            if (r.typ.equals("alle")) {
                reihe = r;
            }
        }
        if (reihe == null) {
            // A temporary row used only to list the apps; it is not added to daten.
            reihe = new Daten.Reihe("alle", "alle");
        }
        List<App> apps = appsFuer(reihe);
        int breite = seitenBreite() - dp(16.0F);
        int zielBreite = dp(touch ? 120.0F : 170.0F);
        int symbolGroesse = dp(touch ? 72.0F : 100.0F);
        // At least three columns, e.g. 1000 px width with 340 px target gives 1000/340 = 2, which
        // is raised to 3, so each column is 333 px.
        int spalten = Math.max(3, breite / zielBreite);
        int spaltenBreite = breite / spalten;
        LinearLayout gitter = new LinearLayout(this);
        gitter.setOrientation(LinearLayout.VERTICAL);
        gitter.setClipChildren(false);
        gitter.setClipToPadding(false);
        gitter.setPadding(dp(8.0F), dp(10.0F), dp(8.0F), dp(10.0F));
        inhalt.addView(gitter, new LinearLayout.LayoutParams(-1, -2));
        View erste = null;
        LinearLayout zeile = null;
        for (int i = 0; i < apps.size(); i++) {
            // Row 0 always opens a new line first, so zeile is never null when a tile is added.
            if (i % spalten == 0) {
                zeile = new LinearLayout(this);
                zeile.setClipChildren(false);
                zeile.setClipToPadding(false);
                gitter.addView(zeile, new LinearLayout.LayoutParams(-1, -2));
            }
            App a = apps.get(i);
            LinearLayout kachel = new LinearLayout(this);
            kachel.setOrientation(LinearLayout.VERTICAL);
            kachel.setGravity(Gravity.CENTER_HORIZONTAL);
            kachel.setPadding(dp(6.0F), dp(10.0F), dp(6.0F), dp(8.0F));
            kachel.setFocusable(true);
            kachel.setClickable(true);
            kachel.setBackground(knopfHg(true));
            kachel.setOnFocusChangeListener(knopfFokus);
            kachel.setOnClickListener(v -> starten(a, false));
            // Effectively final copy of reihe for the lambda.
            Daten.Reihe rr = reihe;
            kachel.setOnLongClickListener(v -> {
                appMenue(a, rr, null);
                return true;
            });
            ImageView bild = new ImageView(this);
            if (a.sym != null) {
                Drawable.ConstantState zustand = a.sym.getConstantState();
                // Each tile gets its own mutated copy, so changes to it don't affect the shared
                // a.sym; without a constant state the original drawable is used.
                bild.setImageDrawable(zustand != null ? zustand.newDrawable(getResources()).mutate() : a.sym);
            }
            kachel.addView(bild, new LinearLayout.LayoutParams(symbolGroesse, symbolGroesse));
            TextView beschriftung = text(name(a), touch ? 14.0F : 17.0F, vText());
            beschriftung.setGravity(Gravity.CENTER);
            beschriftung.setMaxLines(2);
            beschriftung.setEllipsize(TextUtils.TruncateAt.END);
            beschriftung.setShadowLayer(dp(3.0F), 0.0F, dp(1.0F), schatten());
            beschriftung.setPadding(0, dp(6.0F), 0, 0);
            kachel.addView(beschriftung, new LinearLayout.LayoutParams(-1, -2));
            // The column width minus the 6 dp margin on each side.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(spaltenBreite - dp(12.0F), -2);
            params.setMargins(dp(6.0F), dp(6.0F), dp(6.0F), dp(6.0F));
            zeile.addView(kachel, params);
            if (erste == null) {
                erste = kachel;
            }
        }
        if (apps.isEmpty()) {
            inhalt.addView(text(t("Keine Apps gefunden.", "No apps found."), 18.0F, d.text2));
        }
        if (!daten.versteckt.isEmpty()) {
            LinearLayout leiste = new LinearLayout(this);
            leiste.setPadding(0, dp(6.0F), 0, 0);
            leiste.addView(knopf("🙈 " + t("Versteckte Apps", "Hidden apps") + " (" + daten.versteckt.size()
                    + ")", () -> versteckteApps()));
            inhalt.addView(leiste);
        }
        // Focus goes to the first tile, or to the back button when there are no apps.
        fokusAuf(erste == null ? seiteZurueckKnopf : erste);
    }

    // ======================== Weitere Wetter-Orte ========================

    // Format je Zeile: Ort \t Breite \t Länge
    void mehrOrteLesen() {
        mehrWetter.clear();
        // An empty setting splits into one empty line, which has fewer than three fields, so the
        // list stays empty.
        String[] zeilen = ep.getString("wetterMehr", "").split("\n");
        for (String zeile : zeilen) {
            String[] teile = zeile.split("\t");
            if (teile.length >= 3) {
                Wetter ort = new Wetter();
                ort.ort = teile[0];
                try {
                    ort.lat = Double.parseDouble(teile[1]);
                    ort.lon = Double.parseDouble(teile[2]);
                } catch (Exception e) {
                    // Lines with unreadable coordinates are dropped; fields beyond the third are
                    // ignored.
                    continue;
                }
                mehrWetter.add(ort);
            }
        }
    }

    /**
     * Writes the same tab and line format that mehrOrteLesen reads; Double.toString output parses
     * back to the same value.
     */
    void mehrOrteSpeichern() {
        StringBuilder builder = new StringBuilder();
        for (Wetter ort : mehrWetter) {
            builder.append(ort.ort).append('\t').append(ort.lat).append('\t').append(ort.lon).append('\n');
        }
        ep.edit().putString("wetterMehr", builder.toString()).apply();
    }

    // Lädt veraltete Orte (älter als 20 Minuten) im Hintergrund neu und
    // aktualisiert danach die Wetterseite, falls sie offen ist.
    void mehrOrteLaden() {
        // A snapshot of the list is iterated in the background, so changes to mehrWetter on the UI
        // thread don't affect the loop; the Wetter objects themselves are shared.
        List<Wetter> orte = new ArrayList<>(mehrWetter);
        arbeit.execute(() -> {
            for (Wetter ort : orte) {
                // 1200000 ms is 20 minutes; a place that was never loaded has an old stand and is
                // always refreshed.
                if (System.currentTimeMillis() - ort.stand > 1200000L) {
                    ort.aktualisieren();
                }
            }
            ui.post(() -> {
                // Rebuilds only if the weather page is still the open page.
                if (overlay != null && "seite:wetter".equals(overlay.getTag())) {
                    wetterSeite();
                }
            });
        });
    }

     interface OrtFertig {
        void fertig(String[] ort);
    }

    void ortHinzufuegen() {
        ortEingabe(t("Weiteren Ort hinzufügen (z. B. Hamburg)", "Add another place (e.g. London)"),
                "", ort -> arbeit.execute(() -> {
                    Wetter neu = new Wetter();
                    neu.lat = Double.parseDouble(ort[2]);
                    neu.lon = Double.parseDouble(ort[3]);
                    neu.ort = ort[0];
                    neu.aktualisieren();
                    ui.post(() -> { mehrWetter.add(neu); mehrOrteSpeichern(); wetterSeite(); });
                }));
    }

    void ortEntfernen() {
        List<String> namen = new ArrayList<>();
        for (Wetter w : mehrWetter) namen.add("🗑 " + w.ort);
        auswahl(t("Ort entfernen", "Remove place"), namen, -1, i -> {
            // An index outside the list is ignored, so nothing is removed.
            if (i >= 0 && i < mehrWetter.size()) { mehrWetter.remove(i); mehrOrteSpeichern(); wetterSeite(); }
        });
    }

    void wetterSeite() {
        String ort = ep.getString("wetterOrt", "");
        // The stored extra places are read only once, on the first build of this page.
        if (!mehrGeladen) { mehrGeladen = true; mehrOrteLesen(); }
        LinearLayout inhalt = seiteVoll("seite:wetter", t("Wetter", "Weather"), this::wetterSeite);
        View ersterFokus = null;
        if (ort.isEmpty() || wetter.tage == 0) {
            String zeile = ort.isEmpty()
                    ? t("Noch kein Ort gewählt.", "No place chosen yet.")
                    : wetter.fehler.length() > 0
                    ? t("Wetter konnte nicht geladen werden. Bitte Internet prüfen.",
                            "Weather could not be loaded. Please check the internet.")
                    : t("Wetter wird geladen …", "Loading weather …");
            TextView l = text(zeile, 20, d.text);
            l.setPadding(dp(4), dp(10), 0, dp(18));
            inhalt.addView(l);
            // Only the first build with a place set starts a load on its own. After that the
            // status text stays until the user refreshes.
            if (!ort.isEmpty() && !wetterVersucht) { wetterVersucht = true; wetterLaden(false); }
        } else {
            View leer = wetterBalken(inhalt, wetter);
            // The first day tile of the main place gets focus. If there are no tiles, focus falls
            // back to the main-place button.
            if (ersterFokus == null) ersterFokus = leer;
        }
        // Weitere Orte im gleichen Balken-Stil
        boolean mussLaden = false;
        for (Wetter w : mehrWetter) {
            wetterBalken(inhalt, w);
            // A place is reloaded when it has no days yet or its data is older than 20 minutes
            // (1,200,000 ms).
            if (w.tage == 0 || System.currentTimeMillis() - w.stand > 20 * 60 * 1000L) mussLaden = true;
        }
        // The flag stops every rebuild of this page from starting another load. It is released
        // after 30 s, whether or not the load has finished.
        if (mussLaden && !mehrLaedt) {
            mehrLaedt = true;
            ui.postDelayed(() -> mehrLaedt = false, 30000); // Sperre nach 30 s wieder freigeben
            mehrOrteLaden();
        }
        if (wetter.stand > 0) {
            // Locale.ROOT keeps the time digits independent of the device locale.
            TextView stand = text(t("Stand ", "Updated ") + new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(wetter.stand))
                    + "  ·  Open-Meteo  ·  " + t("Tag anklicken: Tagesverlauf", "Click a day: hourly forecast"), 13, d.text2);
            stand.setPadding(dp(4), dp(4), 0, 0);
            inhalt.addView(stand);
        }
        LinearLayout reihe = new LinearLayout(this);
        reihe.setPadding(0, dp(16), 0, 0);
        reihe.setClipChildren(false);
        TextView hauptOrt = knopf("📍 " + t("Hauptort", "Main place"), this::wetterOrtFragen);
        reihe.addView(hauptOrt);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(12), 0, 0, 0);
        reihe.addView(knopf("➕ " + t("Ort hinzufügen", "Add place"), this::ortHinzufuegen), lp);
        if (!mehrWetter.isEmpty()) {
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp2.setMargins(dp(12), 0, 0, 0);
            reihe.addView(knopf("🗑 " + t("Ort entfernen", "Remove place"), this::ortEntfernen), lp2);
        }
        LinearLayout.LayoutParams lpA = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpA.setMargins(dp(12), 0, 0, 0);
        reihe.addView(knopf("🔄 " + t("Aktualisieren", "Refresh"), () -> {
            wetterVersucht = true;
            hinweis(t("Wetter wird geladen …", "Loading weather …"));
            wetterLaden(false);
            for (Wetter w : mehrWetter) w.stand = 0; // alle weiteren Orte einmal neu holen
            mehrOrteLaden();
        }), lpA);
        inhalt.addView(reihe);
        fokusAuf(ersterFokus != null ? ersterFokus : hauptOrt);
    }

    /** Zeichnet einen Wetter-Balken (Header + Tage-Streifen) in den Inhalt.
     *  @return die erste Tageskachel (als Fokusziel) oder null */
    View wetterBalken(LinearLayout inhalt, Wetter w) {
        LinearLayout karte = kasten(false);
        karte.setOrientation(schmal ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        karte.setGravity(Gravity.CENTER_VERTICAL);
        karte.setClipChildren(false);
        karte.setClipToPadding(false);
        int pad = dp(14);
        karte.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams klp = new LinearLayout.LayoutParams(-1, -2);
        klp.setMargins(0, 0, 0, dp(16));
        inhalt.addView(karte, klp);

        // Ganze Breite der Zeile berechnen – die Tage teilen sie sich gleich breit auf.
        int innen = seitenBreite() - 2 * pad - dp(24);
        int abstand = dp(10);
        // Header nimmt 20 % der Balkenbreite ein (schmal: die ganze Breite).
        int headerBreite = schmal ? innen : (int) (innen * 0.2f);

        LinearLayout kopf = new LinearLayout(this);
        kopf.setOrientation(LinearLayout.VERTICAL);
        TextView ort = text("📍 " + w.ort, 20, d.text);
        ort.setTypeface(Typeface.DEFAULT_BOLD);
        ort.setSingleLine(true);
        ort.setEllipsize(android.text.TextUtils.TruncateAt.END);
        kopf.addView(ort);
        if (!Double.isNaN(w.temp)) {
            TextView jetzt = text(Wetter.zeichen(w.code) + " " + Math.round(w.temp) + "°", 40, d.text);
            jetzt.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            kopf.addView(jetzt);
            TextView beschr = text(Wetter.text(w.code, german), 15, d.text2);
            beschr.setSingleLine(true);
            kopf.addView(beschr);
            StringBuilder extra = new StringBuilder();
            if (!Double.isNaN(w.gefuehlt)) extra.append(t("Gefühlt ", "Feels ")).append(Math.round(w.gefuehlt)).append("°");
            if (!Double.isNaN(w.wind)) extra.append(extra.length() > 0 ? "  ·  " : "").append("💨 ").append(Math.round(w.wind)).append(" km/h");
            // Sunrise and sunset are shown only when the first day has a non-empty sunrise value.
            if (w.tage > 0 && w.tagAuf[0] != null && !w.tagAuf[0].isEmpty())
                extra.append("\n🌅 ").append(w.tagAuf[0]).append("  🌇 ").append(w.tagUnter[0]);
            TextView det = text(extra.toString(), 13, d.text2);
            det.setLineSpacing(0, 1.2f);
            kopf.addView(det);
        } else {
            kopf.addView(text(t("wird geladen …", "loading …"), 15, d.text2));
        }
        karte.addView(kopf, new LinearLayout.LayoutParams(headerBreite, -2));

        View erste = null;
        // Without daily data only the header is drawn, and null tells the caller to choose another
        // focus target.
        if (w.tage == 0) return erste;
        LinearLayout tageBlock = new LinearLayout(this);
        tageBlock.setOrientation(LinearLayout.VERTICAL);
        tageBlock.setClipChildren(false);
        tageBlock.setClipToPadding(false);
        // Schmal: Kacheln in Viererreihen, sonst alle Tage in einer Reihe neben dem Header.
        int spalten = schmal ? 4 : w.tage;
        // Tiles share the row width minus the gaps between them. For example, innen 1000, header
        // 200, gap 10 and 7 days give (1000-200-10-6*10)/7 = 104 px per tile.
        int kachelBreite = ((schmal ? innen : innen - headerBreite - abstand) - (spalten - 1) * abstand) / spalten;
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                -2, -2);
        if (schmal) tlp.setMargins(0, dp(10), 0, 0); else tlp.setMargins(abstand, 0, 0, 0);
        karte.addView(tageBlock, tlp);
        LinearLayout reihe = null;
        for (int t = 0; t < w.tage; t++) {
            // A new row starts at every multiple of spalten. t = 0 always starts one, so reihe is
            // set before the first tile is added.
            if (t % spalten == 0) {
                reihe = new LinearLayout(this);
                reihe.setClipChildren(false);
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-2, -2);
                if (t > 0) rlp.setMargins(0, abstand, 0, 0);
                tageBlock.addView(reihe, rlp);
            }
            final int tag = t;
            LinearLayout tk = kasten(true);
            tk.setGravity(Gravity.CENTER_HORIZONTAL);
            tk.setPadding(dp(4), dp(10), dp(4), dp(10));
            tk.setClickable(true);
            tk.setOnClickListener(v -> tagesVerlauf(w, tag));
            String kopfTxt = t == 0 ? t("Heute", "Today") : t == 1 ? t("Morgen", "Tomorrow") : "";
            String datTxt = "";
            // If the date cannot be parsed, days after tomorrow get an empty heading and every
            // tile gets an empty date line. The tile is still shown.
            try {
                Date datum = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(w.tagDatum[t]);
                if (kopfTxt.isEmpty()) kopfTxt = new SimpleDateFormat("EEEE", german ? Locale.GERMAN : Locale.ENGLISH).format(datum);
                datTxt = new SimpleDateFormat(german ? "d. MMM" : "MMM d", german ? Locale.GERMAN : Locale.ENGLISH).format(datum);
            } catch (Exception ignored) { }
            TextView k = text(kopfTxt, 15, d.text);
            k.setTypeface(Typeface.DEFAULT_BOLD);
            k.setSingleLine(true);
            k.setGravity(Gravity.CENTER);
            TextView dat = text(datTxt, 12, d.text2);
            dat.setGravity(Gravity.CENTER);
            TextView sym = text(Wetter.zeichen(w.tagCode[t]), 34, d.text);
            sym.setGravity(Gravity.CENTER);
            sym.setPadding(0, dp(4), 0, dp(2));
            TextView ext = text(Math.round(w.tagMax[t]) + "°  " + Math.round(w.tagMin[t]) + "°", 18, d.text);
            ext.setGravity(Gravity.CENTER);
            // A negative rain percentage leaves the line empty.
            TextView reg = text(w.tagRegenProz[t] >= 0 ? "☔ " + w.tagRegenProz[t] + " %" : "", 12, d.text2);
            reg.setGravity(Gravity.CENTER);
            tk.addView(k);
            tk.addView(dat);
            tk.addView(sym);
            tk.addView(ext);
            tk.addView(reg);
            LinearLayout.LayoutParams kachelLp = new LinearLayout.LayoutParams(
                    kachelBreite, -2);
            // The first tile of each row has no left gap, so rows line up on the left edge.
            kachelLp.setMargins(t % spalten == 0 ? 0 : abstand, 0, 0, 0);
            reihe.addView(tk, kachelLp);
            if (t == 0) erste = tk;
        }
        return erste;
    }

    /** Stundenverlauf eines Tages als Liniendiagramm (Open-Meteo, stündlich). */
    void tagesVerlauf(Wetter w, int tag) {
        String titel = tag == 0 ? t("Heute", "Today") : tag == 1 ? t("Morgen", "Tomorrow") : "";
        try {
            Date datum = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(w.tagDatum[tag]);
            titel = (titel.isEmpty() ? "" : titel + ", ")
                    + new SimpleDateFormat(german ? "EEEE, d. MMMM" : "EEEE, MMMM d", german ? Locale.GERMAN : Locale.ENGLISH).format(datum);
        } catch (Exception ignored) { }
        // Reloading this page shows the same place and day again.
        LinearLayout inhalt = seiteVoll("seite:wettertag", w.ort + "  ·  " + titel, () -> tagesVerlauf(w, tag));

        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < w.stunden; i++)
            if (w.stdZeit[i] != null && w.stdZeit[i].startsWith(w.tagDatum[tag])) idx.add(i);

        TextView kopf = text(Wetter.zeichen(w.tagCode[tag]) + "  " + Wetter.text(w.tagCode[tag], german)
                + "   ·   " + Math.round(w.tagMax[tag]) + "° / " + Math.round(w.tagMin[tag]) + "°"
                + (w.tagRegenProz[tag] >= 0 ? "   ·   ☔ " + w.tagRegenProz[tag] + " %" : "")
                + (w.tagAuf[tag] != null && !w.tagAuf[tag].isEmpty() ? "   ·   🌅 " + w.tagAuf[tag] + "   🌇 " + w.tagUnter[tag] : ""),
                18, d.text);
        kopf.setPadding(dp(4), 0, 0, dp(12));
        inhalt.addView(kopf);

        LinearLayout karte = kasten(false);
        karte.setPadding(dp(12), dp(12), dp(12), dp(12));
        if (idx.isEmpty()) {
            karte.addView(text(t("Für diesen Tag gibt es keinen Stundenverlauf. Bitte aktualisieren.",
                    "No hourly forecast for this day. Please refresh."), 17, d.text2));
        } else {
            View diagramm = new View(this) {
                final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                @Override
                protected void onDraw(Canvas c) {
                    float W = getWidth();
                    float H = getHeight();
                    int n = idx.size();
                    float links = dp(8);
                    float rechts = dp(8);
                    // Each hour gets an equal slice of the width. n is at least 1 because this
                    // view is only built when idx is not empty.
                    float feld = (W - links - rechts) / n;
                    // Start values are past any real temperature, so the first non-NaN hour sets
                    // both extremes.
                    double tMax = -1e9, tMin = 1e9;
                    for (int i : idx) {
                        if (!Double.isNaN(w.stdTemp[i])) {
                            tMax = Math.max(tMax, w.stdTemp[i]);
                            tMin = Math.min(tMin, w.stdTemp[i]);
                        }
                    }
                    // Forces a span of at least 4 degrees so the division below never hits zero.
                    // All hours at 15° become 13..17. If every hour is NaN, the extremes stay at
                    // ±1e9, the span is negative, and the range becomes -2..2.
                    if (tMax - tMin < 4) { double m = (tMax + tMin) / 2; tMin = m - 2; tMax = m + 2; }
                    float oben = H * 0.30f, unten = H * 0.66f;   // Temperatur-Kurve
                    float rOben = H * 0.72f, rUnten = H * 0.88f; // Regen-Säulen
                    float wetterY = H * 0.13f;

                    // Regen-Säulen hinten
                    p.setStyle(Paint.Style.FILL);
                    for (int i = 0; i < n; i++) {
                        int reg = w.stdRegen[idx.get(i)];
                        if (reg <= 0) continue;
                        // The RGB part stays fixed and only the alpha byte scales with rain
                        // chance: reg 1 gives alpha 97, reg 50 gives 50*159/100+96 = 175, reg 100
                        // gives 255. Shift binds tighter than |, so the alpha lands in the top
                        // byte.
                        p.setColor(0x3d8bfd | (reg * 159 / 100 + 96) << 24);
                        float x0 = links + i * feld;
                        // Bar height is proportional to the percentage. 100 % fills the whole band
                        // from rOben to rUnten.
                        c.drawRect(x0 + feld * 0.15f, rUnten - (rUnten - rOben) * reg / 100f,
                                x0 + feld * 0.85f, rUnten, p);
                    }
                    // Temperatur-Linie + Fläche
                    android.graphics.Path linie = new android.graphics.Path();
                    android.graphics.Path flaeche = new android.graphics.Path();
                    for (int i = 0; i < n; i++) {
                        double t = w.stdTemp[idx.get(i)];
                        float x = links + i * feld + feld / 2;
                        // Maps tMin to the lower edge (unten) and tMax to the upper edge (oben).
                        // Smaller y is higher on screen.
                        float y = unten - (float) ((t - tMin) / (tMax - tMin) * (unten - oben));
                        // The area starts on the baseline, follows the curve, and at the last hour
                        // drops back to the baseline and closes. The gradient fill then stays
                        // below the line.
                        if (i == 0) { linie.moveTo(x, y); flaeche.moveTo(x, unten); flaeche.lineTo(x, y); }
                        else { linie.lineTo(x, y); flaeche.lineTo(x, y); }
                        if (i == n - 1) { flaeche.lineTo(x, unten); flaeche.close(); }
                    }
                    // The gradient runs from the accent at alpha 0x66 at the top to the same
                    // colour with alpha 0 at the baseline, so it fades out.
                    p.setShader(new android.graphics.LinearGradient(0, oben, 0, unten,
                            (d.akzent & 0xffffff) | 0x66000000, (d.akzent & 0xffffff), android.graphics.Shader.TileMode.CLAMP));
                    c.drawPath(flaeche, p);
                    p.setShader(null);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(dp(3));
                    p.setColor(d.akzent);
                    p.setStrokeJoin(Paint.Join.ROUND);
                    c.drawPath(linie, p);
                    // Punkte + Beschriftungen (bei engen Spalten nur jede 2.)
                    p.setStyle(Paint.Style.FILL);
                    // Below dp(34) per hour, only every second hour gets labels. The text sizes
                    // scale with feld*step, so labels grow into the space the skipped hour leaves.
                    int step = feld < dp(34) ? 2 : 1;
                    for (int i = 0; i < n; i++) {
                        int si = idx.get(i);
                        float x = links + i * feld + feld / 2;
                        double t = w.stdTemp[si];
                        float y = unten - (float) ((t - tMin) / (tMax - tMin) * (unten - oben));
                        p.setColor(d.akzent);
                        // Dots are drawn for every hour. Only the labels below are thinned out.
                        c.drawCircle(x, y, dp(3.5f), p);
                        if (i % step != 0) continue;
                        p.setTextAlign(Paint.Align.CENTER);
                        p.setColor(d.text);
                        p.setTextSize(Math.min(dp(16), feld * step * 0.42f));
                        c.drawText(Math.round(t) + "°", x, y - dp(10), p);
                        p.setTextSize(Math.min(dp(26), feld * step * 0.70f));
                        c.drawText(Wetter.zeichen(w.stdCode[si]), x, wetterY, p);
                        p.setColor(d.text2);
                        p.setTextSize(Math.min(dp(14), feld * step * 0.38f));
                        // Hour times are expected as "yyyy-MM-ddTHH:mm", where characters 11 and
                        // 12 are the hour. Shorter strings get an empty hour label.
                        String stunde = w.stdZeit[si].length() >= 13 ? w.stdZeit[si].substring(11, 13) : "";
                        c.drawText(stunde + (german ? " Uhr" : ":00"), x, H * 0.98f, p);
                        if (w.stdRegen[si] > 0) {
                            p.setTextSize(Math.min(dp(12), feld * step * 0.34f));
                            c.drawText(w.stdRegen[si] + "%", x, rOben - dp(3), p);
                        }
                    }
                }
            };
            karte.addView(diagramm, new LinearLayout.LayoutParams(-1, dp(schmal ? 300 : 360)));
        }
        inhalt.addView(karte, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout reihe = new LinearLayout(this);
        reihe.setPadding(0, dp(16), 0, 0);
        reihe.setClipChildren(false);
        TextView zurTaste = null;
        if (tag > 0) { zurTaste = knopf("◀ " + t("Vortag", "Previous day"), () -> tagesVerlauf(w, tag - 1)); reihe.addView(zurTaste); }
        TextView mehrTaste = null;
        // The last day has no next-day button, and day 0 has no previous-day button.
        if (tag < w.tage - 1) {
            mehrTaste = knopf(t("Nächster Tag", "Next day") + " ▶", () -> tagesVerlauf(w, tag + 1));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(zurTaste == null ? 0 : dp(12), 0, 0, 0);
            reihe.addView(mehrTaste, lp);
            // On the first day focus goes to "next day", because there is no previous-day button.
            if (tag == 0) zurTaste = mehrTaste;
        }
        TextView uebersicht = knopf("🌤 " + t("Wetter-Übersicht", "Weather overview"), this::wetterSeite);
        LinearLayout.LayoutParams lpU = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpU.setMargins(dp(12), 0, 0, 0);
        reihe.addView(uebersicht, lpU);
        inhalt.addView(reihe);
        fokusAuf(zurTaste != null ? zurTaste : uebersicht);
    }

    // Kalender-Seite: zum Wiederherstellen des Fokus nach Monatswechsel
    boolean kalRasterFokus = false;          // Monat wurde per Pfeiltaste im Raster gewechselt: Fokus aufs Raster

    /** Kalender-Seite: Uhr, nächste Termine, Monatsraster mit Punkten */
    void kalenderSeite(int monatVersatz) {
        // Month changes from the buttons reset the chosen day. A month change from the grid arrows
        // keeps the kalTag set just before it (-1 or 1).
        if (monatVersatz != kalenderMonat && !kalRasterFokus) kalTag = 0;

        kalenderMonat = monatVersatz;
        // kalRasterFokus: der Monat wurde über das Raster (links/rechts) geändert -> nach dem
        // Aufbauen bekommt das Raster den Fokus.
        boolean mitRaster = kalRasterFokus;
        // The grid flag is used once. It is cleared before rebuilding so that a later rebuild from
        // the buttons does not grab grid focus.
        kalRasterFokus = false;
        Runnable redraw = new Runnable() {
            public void run() { kalenderSeite(kalenderMonat); }
        };
        LinearLayout p = seiteVoll("seite:kalender", t("Kalender & Uhr", "Calendar & clock"), redraw);
        // links Uhr + nächste Termine, rechts der aktuelle Monatsgrid
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(schmal ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        p.addView(col, new LinearLayout.LayoutParams(-1, -2));

        // Heute und angezeigter Monat
        java.util.Calendar nowc = java.util.Calendar.getInstance();
        final int heuteJ = nowc.get(java.util.Calendar.YEAR);
        final int heuteM = nowc.get(java.util.Calendar.MONTH);
        final int heuteT = nowc.get(java.util.Calendar.DAY_OF_MONTH);

        java.util.Calendar mc = java.util.Calendar.getInstance();
        // The date must sit on day 1 before the month offset is added. DAY_OF_WEEK below then
        // describes the first of the displayed month.
        mc.set(java.util.Calendar.DAY_OF_MONTH, 1);
        mc.add(java.util.Calendar.MONTH, monatVersatz);
        // angezeigtes Jahr und Monat:
        final int jahr = mc.get(java.util.Calendar.YEAR);
        final int monNr = mc.get(java.util.Calendar.MONTH);
        // Wochentag des Monatsersten (0 = Montag)
        int erster = (mc.get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.MONDAY + 7) % 7;
        int tage = mc.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        // Selected day: a positive kalTag is clamped to the month length (31 becomes 30 in a
        // 30-day month), a negative one means the last day, and 0 means today in the current month
        // or day 1 otherwise.
        final int[] sel = { kalTag > 0 ? Math.min(kalTag, tage) : kalTag < 0 ? tage : (monatVersatz == 0 ? heuteT : 1) };

        // Kästen gleich hoch halten
        int hKasten = Math.max(230, Math.min(430,
                getResources().getConfiguration().screenHeightDp - randYdp() * 2 - 230));
        // Upcoming-event count: 6 in the narrow layout, otherwise (hKasten - 140) / 30 with a
        // minimum of 2. hKasten = 430 gives 9, 230 gives 3.
        final int hTermine = schmal ? 6 : Math.max(2, (hKasten - 140) / 30);

        // Karte links oben: Uhr in groß, daneben Datum und Kalenderwoche
        LinearLayout uKasten = kasten(false);
        LinearLayout uhrZeile = new LinearLayout(this);
        uhrZeile.setGravity(Gravity.CENTER_VERTICAL);
        final TextView uhr = text("", schmal ? 44 : 46, d.text);
        uhr.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
        uhrZeile.addView(uhr);
        LinearLayout datumBox = new LinearLayout(this);
        datumBox.setOrientation(LinearLayout.VERTICAL);
        datumBox.setPadding(dp(16), 0, 0, 0);
        final TextView heute = text("", 17, d.text);
        heute.setTypeface(Typeface.DEFAULT_BOLD);
        heute.setSingleLine(true);
        final TextView kw = text("", 14, d.text2);
        datumBox.addView(heute);
        datumBox.addView(kw);
        uhrZeile.addView(datumBox, new LinearLayout.LayoutParams(0, -2, 1));
        uKasten.addView(uhrZeile);

        // Uhr/Datum aktualisieren (solange die Seite sichtbar ist)
        final View kalSeite = overlay;
        new Runnable() { public void run() {
            if (overlay != kalSeite || !"seite:kalender".equals(overlay.getTag())) return;
            Date n = new Date();
            boolean h24 = ep.getBoolean("h24", true);
            uhr.setText(new SimpleDateFormat(h24 ? "HH:mm" : "h:mm a", german ? Locale.GERMAN : Locale.ENGLISH).format(n));
            heute.setText(new SimpleDateFormat(german ? "EEEE, d. MMMM" : "EEEE, MMMM d", german ? Locale.GERMAN : Locale.ENGLISH).format(n));
            java.util.Calendar c = java.util.Calendar.getInstance();
            // ISO-Wochennummer
            c.setMinimalDaysInFirstWeek(4); // Erste Woche des Jahres hat mindestens 4 Tage.
            c.setFirstDayOfWeek(java.util.Calendar.MONDAY);
            kw.setText(c.get(java.util.Calendar.YEAR) + "  ·  " +
                (t("KW ", "Week ")) + c.get(java.util.Calendar.WEEK_OF_YEAR) + "  ·  "
                + t("Tag ", "Day ") + c.get(java.util.Calendar.DAY_OF_YEAR));
            // Reschedules at the next full second. At 12.345 s the delay is 655 ms. The loop ends
            // once the view is detached or, via the check above, the page is rebuilt or another is shown.
            if (uhr.getParent() != null) ui.postDelayed(this, 1000 - (System.currentTimeMillis() % 1000));
        }}.run();

        // Karte links: nächste Termine
        View trennlinie = new View(this); trennlinie.setBackgroundColor(0x40000000 | (d.text2 & 0x00FFFFFF));
        LinearLayout.LayoutParams hl = new LinearLayout.LayoutParams(-1, dp(1));
        hl.setMargins(0, dp(10), 0, dp(8));
        uKasten.addView(trennlinie, hl);

        final TextView nTitel = kastenTitel("");
        uKasten.addView(nTitel);
        final LinearLayout nListe = new LinearLayout(this);
        nListe.setOrientation(LinearLayout.VERTICAL);
        uKasten.addView(nListe, new LinearLayout.LayoutParams(-1, -2));

        nTitel.setText("🗓 " + t("Nächste Termine", "Upcoming events"));
        if (kalLeer()) {
            TextView t = text(t("Noch kein Kalender verknüpft. Mit \"🔗 Kalender verknüpfen\" "
                    + "Nextcloud, iCloud, GLX Cloud oder einen anderen Kalender verbinden.",
                    "No calendar linked yet. Use \"🔗 Link calendar\" to connect Nextcloud, iCloud, "
                    + "GLX Cloud or another calendar."), 16, d.text2);
            t.setPadding(0, dp(6), 0, 0);
            nListe.addView(t);
        } else {
            List<Termine.Termin> bald = Termine.naechste(hTermine);
            if (bald.isEmpty()) {
                // Stand 0 or a running load shows the loading text. Otherwise a non-empty error
                // message takes priority over "no events".
                nListe.addView(text(Termine.stand == 0 || termineLaedt
                        ? t("Termine werden geladen …", "Loading events …")
                        : (Termine.fehler.length() > 0
                            ? "⚠ " + Termine.fehler
                            : t("Keine anstehenden Termine.", "No upcoming events.")), 16, d.text2));
            }
            for (Termine.Termin t : bald) nListe.addView(terminZeile(t, true));
        }

        // Karte: Termine des gewählten Tags
        LinearLayout tKasten = kasten(false);
        final TextView tTitel = kastenTitel("");
        tKasten.addView(tTitel);
        final LinearLayout tListe = new LinearLayout(this);
        tListe.setOrientation(LinearLayout.VERTICAL);
        tKasten.addView(tListe, new LinearLayout.LayoutParams(-1, -2));

        final Runnable fuellen = new Runnable() { public void run() {
            tListe.removeAllViews();
            java.util.Calendar tt = java.util.Calendar.getInstance();
            // clear() zeroes the time fields and set() takes the 0-based month from Calendar. The
            // title date is therefore midnight of the selected day.
            tt.clear(); tt.set(jahr, monNr, sel[0], 0, 0, 0);
            boolean istHeute = jahr == heuteJ && monNr == heuteM && sel[0] == heuteT;
            tTitel.setText("📅 " + (istHeute ? t("Heute, ", "Today, ") : "")
                    + new SimpleDateFormat(german ? "EEEE, d. MMMM yyyy" : "EEEE, MMMM d, yyyy", german ? Locale.GERMAN : Locale.ENGLISH).format(tt.getTime()));
            List<Termine.Termin> trs = Termine.amTag(jahr, monNr, sel[0]);
            if (trs.isEmpty()) {
                tListe.addView(text(kalLeer()
                                ? t("Kein Kalender verknüpft.", "No calendar linked.")
                                : t("Keine Termine an diesem Tag.", "No events on this day."), 15, d.text2));
            } else {
            // The day card lists at most 3 events in the narrow layout and 2 in the wide one. The
            // remainder is only counted.
            int maxZeilen = schmal ? 3 : 2;
            for (int i = 0; i < trs.size() && i < maxZeilen; i++) tListe.addView(terminZeile(trs.get(i), false));
            if (trs.size() > maxZeilen) tListe.addView(text("+ " + (trs.size() - maxZeilen)
                        + t(" weitere (OK drücken)", " more (press OK)"), 14, d.text2));
            }
        }};

        // Kalender-Stand auffrischen wenn älter als 1 Minute
        if (!kalLeer() && System.currentTimeMillis() - Termine.stand > 60000 && !termineLaedt) termineLaden();
        fuellen.run();

        col.addView(uKasten, schmal ? new LinearLayout.LayoutParams(-1, -2)
                : new LinearLayout.LayoutParams(0, dp(hKasten), 1));

        // Rechts: Monatsraster zum Navigieren
        LinearLayout rKasten = kasten(false);
        LinearLayout rKopf = new LinearLayout(this);
        rKopf.setGravity(Gravity.CENTER_VERTICAL);
        final TextView prev = knopf("◀", new Runnable() { public void run() { kalenderSeite(kalenderMonat - 1); } });
        rKopf.addView(prev);
        TextView mt = text(new SimpleDateFormat("MMMM yyyy", german ? Locale.GERMAN : Locale.ENGLISH)
                .format(mc.getTime()), 22, d.text);
        mt.setTypeface(Typeface.DEFAULT_BOLD);
        mt.setGravity(Gravity.CENTER);
        rKopf.addView(mt, new LinearLayout.LayoutParams(0, -2, 1));
        final TextView next = knopf("▶", new Runnable() { public void run() { kalenderSeite(kalenderMonat + 1); } });
        rKopf.addView(next);
        rKasten.addView(rKopf);

        // Monatsraster: erste Spalte Kalenderwoche, dann 7 Tages-Spalten
        final View raster = new View(this) {
            final Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG), hp = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas cv) {
                // Number of week rows, rounded up. With erster = 6 and tage = 31, (6 + 31 + 6) /
                // 7 = 6 rows. One extra row holds the header.
                int wochen = (erster + tage + 6) / 7;
                float cw = getWidth() / 8f, ch = getHeight() / (wochen + 1f);
                String[] spaltenNamen = german
                        ? new String[] { "KW", "Mo", "Di", "Mi", "Do", "Fr", "Sa", "So" }
                        : new String[] { "Wk", "Mo", "Tu", "We", "Th", "Fr", "Sa", "Su" };
                tp.setTextAlign(Paint.Align.CENTER);
                tp.setTextSize(Math.min(ch * 0.5f, cw * 0.36f));
                tp.setFakeBoldText(true);
                for (int i = 0; i < 8; i++) {
                    // Index 0 is the week column, so indexes 6 and 7 are Saturday and Sunday.
                    tp.setColor(i == 0 ? d.text2 : (i >= 6 ? d.akzent : d.text2));
                    cv.drawText(spaltenNamen[i], (i + 0.5f) * cw, ch * 0.62f, tp);
                }
                tp.setFakeBoldText(false);
                java.util.Calendar c = java.util.Calendar.getInstance();
                c.setFirstDayOfWeek(java.util.Calendar.MONDAY);
                c.setMinimalDaysInFirstWeek(4);
                tp.setTextSize(Math.min(ch * 0.5f, cw * 0.36f) * 0.8f);
                for (int row = 0; row < wochen; row++) {
                    // row * 7 - erster + 1 is the row's Monday as a day number and can be 0 or
                    // negative. Adding 3 gives its Thursday, which fixes the ISO week. Clamping
                    // into 1..tage stays inside the same Monday-to-Sunday week, so the week
                    // number does not change.
                    int anfang = row * 7 - erster + 1 + 3; // Donnerstag der Woche = KW-Träger
                    anfang = Math.max(1, Math.min(tage, anfang));
                    c.clear();
                    c.set(jahr, monNr, anfang);
                    tp.setColor(d.text2);
                    cv.drawText(String.valueOf(c.get(java.util.Calendar.WEEK_OF_YEAR)),
                            0.5f * cw, (row + 1.62f) * ch, tp);
                }
                tp.setTextSize(Math.min(ch * 0.5f, cw * 0.36f));
                for (int tag = 1; tag <= tage; tag++) {
                    int idx = erster + tag - 1;
                    float sx = (idx % 7 + 1.5f) * cw, sy = (idx / 7 + 1.62f) * ch;
                    boolean istHeute = jahr == heuteJ && monNr == heuteM && tag == heuteT;
                    if (istHeute) { // Heute = Akzent-Kreis
                        hp.setStyle(Paint.Style.FILL); hp.setColor(d.akzent);
                        cv.drawCircle(sx, sy - tp.getTextSize() * 0.35f, Math.min(cw, ch) * 0.42f, hp);
                    }
                    // The outline marks the selected day. When today is selected and the grid has
                    // no focus, the filled circle alone marks it.
                    if (tag == sel[0] && (isFocused() || !istHeute)) {
                        hp.setStyle(Paint.Style.STROKE);
                        hp.setStrokeWidth(isFocused() ? dp(3) : dp(1.5f));
                        hp.setColor(isFocused() ? d.akzent : (0x99000000 | (d.text2 & 0x00FFFFFF)));
                        float rc = 0.46f * cw, rd = 0.46f * ch, y0 = sy - tp.getTextSize() * 0.35f + ch * 0.06f;
                        cv.drawRoundRect(new RectF(sx - rc, y0 - rd, sx + rc, y0 + rd), dp(8), dp(8), hp);
                        hp.setStyle(Paint.Style.FILL);
                    }
                    // Cell index modulo 7 of 5 or 6 means Saturday or Sunday.
                    tp.setColor(istHeute ? 0xFFFFFFFF : (idx % 7 >= 5 ? d.akzent : d.text));
                    tp.setFakeBoldText(istHeute || tag == sel[0]);
                    cv.drawText(String.valueOf(tag), sx, sy, tp);
                    // Farbpunkte der Termine
                    List<Termine.Termin> tt = Termine.amTag(jahr, monNr, tag);
                    // Up to three dots are centred under the number. For n = 3 the offsets are -1,
                    // 0 and +1 times step.
                    int n = Math.min(3, tt.size());
                    float r = Math.max(dp(2.5f), ch * 0.05f), step = r * 2.8f;
                    for (int i = 0; i < n; i++) {
                        hp.setColor(tt.get(i).farbe);
                        cv.drawCircle(sx + (i - (n - 1) / 2f) * step, sy + ch * 0.20f, r, hp);
                    }
                }
            }
        };
        // Focusable for D-pad navigation only. In touch mode a tap does not take focus first.
        raster.setFocusable(true); raster.setFocusableInTouchMode(false);
        raster.setTag("kalRaster");
        final Runnable auswahlNeu = new Runnable() { public void run() {
            // Storing the selection in kalTag keeps it across rebuilds of the page.
            kalTag = sel[0]; fuellen.run(); raster.invalidate();
        }};
        // Pfeiltasten: Tag wählen, am Monatsrand Monat wechseln; OK: Tagesansicht
        raster.setOnKeyListener(new View.OnKeyListener() { public boolean onKey(View v, int key, KeyEvent e) {
            // The release of left, right, OK and Enter is consumed because the press already acted
            // on it. Up and down fall through.
            if (e.getAction() != KeyEvent.ACTION_DOWN)
                return key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT
                        || key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER;
            int d = sel[0];
            switch (key) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (d > 1) { sel[0] = d - 1; auswahlNeu.run(); }
                    else { kalTag = -1; kalRasterFokus = true; kalenderSeite(kalenderMonat - 1); }
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (d < tage) { sel[0] = d + 1; auswahlNeu.run(); }
                    else { kalTag = 1; kalRasterFokus = true; kalenderSeite(kalenderMonat + 1); }
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    // At the top or bottom edge of the month the key is not consumed, so focus can
                    // leave the grid.
                    if (d - 7 >= 1) { sel[0] = d - 7; auswahlNeu.run(); return true; } return false;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (d + 7 <= tage) { sel[0] = d + 7; auswahlNeu.run(); return true; } return false;
                case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER:
                    tagZeigen(jahr, monNr, sel[0]);
                    return true;
            }
            return false;
        }});
        // Klick auf einen Tag
        raster.setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View v, MotionEvent e) {
            // Every touch event is consumed so that the ACTION_UP still arrives. Only the UP
            // selects a day.
            if (e.getAction() != MotionEvent.ACTION_UP) return true;
            int w = (erster + tage + 6) / 7;
            float cw = v.getWidth() / 8f, ch = v.getHeight() / (w + 1f);
            // Column 0 is the week-number column and row 0 is the header, so both are shifted by
            // one. With erster = 2, row 0 and column 2 give day 1.
            int col = (int) (e.getX() / cw) - 1, row = (int) (e.getY() / ch) - 1;
            if (col >= 0 && row >= 0) {
                int d = row * 7 + col - erster + 1;
                if (d >= 1 && d <= tage) {
                    // The first tap on a day selects it. A second tap on the selected day opens
                    // the day view.
                    if (d == sel[0]) tagZeigen(jahr, monNr, d);
                    else { sel[0] = d; auswahlNeu.run(); }
                }
            }
            return true;
        }});
        // The outline width and colour depend on isFocused(), so a focus change needs a redraw.
        raster.setOnFocusChangeListener(new View.OnFocusChangeListener() { public void onFocusChange(View v, boolean f) { v.invalidate(); } });
        // Layout anpassen
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, schmal ? dp(320) : 0, schmal ? 0 : 1);
        rp.setMargins(0, dp(10), 0, 0); // Abstand zum Monatskopf
        rKasten.addView(raster, rp);
        LinearLayout.LayoutParams kp = schmal ? new LinearLayout.LayoutParams(-1, -2)
                : new LinearLayout.LayoutParams(0, dp(hKasten), 1);
        if (schmal) kp.setMargins(0, dp(14), 0, 0);
        else kp.setMargins(dp(16), 0, 0, 0);
        col.addView(rKasten, kp);
        // für den Fokus nach dem Neuaufbau
        kalSeiteRaster = raster;
        kalSeiteFokusRaster = mitRaster;

        // Knöpfe (breite Ansicht: 2-Spalten-Grid)
        TextView heuteBtn = knopf("📅 " + t("Heute", "Today"), new Runnable() { public void run() { kalTag = 0; kalenderSeite(0); } });
        TextView wahlBtn = knopf("📆 " + t("Datum wählen", "Go to date"), new Runnable() { public void run() { datumWaehlen(); } });
        // The new-event button exists only when schreibKalender() returns at least one calendar.
        TextView neuBtn = schreibKalender().size() > 0
                ? knopf("➕ " + t("Neuer Termin", "New event"), new Runnable() { public void run() { neuerTerminAm(jahr, monNr, sel[0]); } })
                : null;
        TextView verBtn = knopf("🔗 " + t("Kalender verknüpfen", "Link calendar"), new Runnable() { public void run() { menue(kalenderVerknuepfen()); } });
        List<View> knpf = new ArrayList<View>();
        knpf.add(heuteBtn);
        knpf.add(wahlBtn);
        if (neuBtn != null) knpf.add(neuBtn);
        knpf.add(verBtn);
        for (View b : knpf) ((TextView) b).setGravity(Gravity.CENTER);

        // Detail-Liste
        if (schmal) {
            // Schmale Ansicht: alles untereinander
            LinearLayout.LayoutParams tKastenLp = new LinearLayout.LayoutParams(-1, -2);
            tKastenLp.setMargins(0, dp(14), 0, 0);
            p.addView(tKasten, tKastenLp);
            LinearLayout bl = new LinearLayout(this);
            bl.setOrientation(LinearLayout.VERTICAL);
            bl.setPadding(0, dp(10), 0, 0);
            bl.setClipChildren(false);
            for (View b : knpf) {
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
                bp.setMargins(0, dp(6), 0, 0);
                bl.addView(b, bp);
            }
            p.addView(bl);
        } else {
            // Breite Ansicht
            LinearLayout brow = new LinearLayout(this);
            brow.setClipChildren(false);
            brow.setPadding(0, dp(14), 0, 0);
            brow.addView(tKasten, new LinearLayout.LayoutParams(0, -1, 1)); // (detail-view)
            // Rechts daneben die Knöpfe
            LinearLayout btnGrid = new LinearLayout(this);
            btnGrid.setOrientation(LinearLayout.VERTICAL);
            btnGrid.setGravity(Gravity.CENTER_VERTICAL);
            btnGrid.setClipChildren(false);
            for (int i = 0; i < knpf.size(); i += 2) {
                LinearLayout row = new LinearLayout(this);
                row.setClipChildren(false);
                // An odd button count is padded with an empty View so the last button keeps half
                // the row width.
                for (int j = i; j < i + 2; j++) {
                    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, -2, 1);
                    // Only rows after the first get a top margin.
                    bp.setMargins(dp(12), i > 0 ? dp(10) : 0, 0, 0);
                    if (j < knpf.size()) row.addView(knpf.get(j), bp); else row.addView(new View(this), bp);
                }
                btnGrid.addView(row, new LinearLayout.LayoutParams(-1, -2));
            }
            LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(dp(470), -2);
            gp.gravity = Gravity.CENTER_VERTICAL;
            brow.addView(btnGrid, gp);
            p.addView(brow, new LinearLayout.LayoutParams(-1, -2));
        }
        // Nach Monatswechsel: Fokus übernehmen
        fokusAuf(kalSeiteFokusRaster ? kalSeiteRaster : (monatVersatz < 0 ? prev : (monatVersatz > 0 ? next : heuteBtn)));
    }
    /**
     * Bound to the main looper, so results from the background pool reach the views on the UI
     * thread.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /** Kalenderseite: angezeigter Monat (Abstand zum laufenden Monat) und gewählter Tag. */
    int kalenderMonat, kalTag;

    /**
     * Eine Termin-Zeile für Listen: Farbpunkt, Zeit, Titel und Ort.
     * Mit "kurzform" steht statt der Uhrzeit die Angabe aus Termine.wann.
     */
    View terminZeile(Termine.Termin termin, boolean kurzform) {
        LinearLayout zeile = new LinearLayout(this);
        zeile.setGravity(Gravity.CENTER_VERTICAL);
        zeile.setPadding(0, dp(4), 0, dp(4));
        View punkt = new View(this);
        GradientDrawable kreis = new GradientDrawable();
        kreis.setShape(GradientDrawable.OVAL);
        kreis.setColor(termin.farbe);
        punkt.setBackground(kreis);
        LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(dp(10), dp(10));
        pm.setMargins(0, 0, dp(10), 0);
        zeile.addView(punkt, pm);

        // Times use Locale.ROOT, so digits and format do not depend on the device language. They
        // are shown in the device's default time zone.
        TextView zeit = text(kurzform ? Termine.wann(termin, german)
                        : termin.ganzTag ? t("ganztägig", "all day")
                        : new SimpleDateFormat("HH:mm", Locale.ROOT)
                                .format(new Date(termin.start)) + " – "
                                + new SimpleDateFormat("HH:mm", Locale.ROOT)
                                .format(new Date(termin.ende)), 15f, d.akzent);
        zeit.setSingleLine(true);
        // The time column has a fixed width, so titles line up from row to row; it is narrower on
        // small screens.
        zeile.addView(zeit, new LinearLayout.LayoutParams(dp(schmal ? 130 : 150), ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView titel = text(termin.titel + (termin.ort.length() > 0 ? "  ·  " + termin.ort : ""),
                15f, d.text);
        titel.setSingleLine(true);
        titel.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 lets the title take the remaining space and end in an ellipsis
        // instead of pushing the row wider.
        zeile.addView(titel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return zeile;
    }

    /** Listet die Termine eines Tages und bietet an, einen neuen dort anzulegen. */
    void tagZeigen(final int jahr, final int monat, final int tag) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the time fields, so the header shows the given day at midnight. The month
        // is 0-based, as Calendar uses it.
        c.clear();
        c.set(jahr, monat, tag);
        String kopf = new SimpleDateFormat(german ? "EEEE, d. MMMM yyyy" : "EEEE, MMMM d, yyyy",
                german ? Locale.GERMAN : Locale.ENGLISH).format(c.getTime());
        List<Termine.Termin> liste = Termine.amTag(jahr, monat, tag);
        StringBuilder text = new StringBuilder();
        for (Termine.Termin t : liste) {
            text.append(t.ganzTag ? t("ganztägig", "all day")
                            : new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(t.start))
                            + " – " + new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(t.ende)))
                    .append("   ").append(t.titel);
            if (t.ort.length() > 0) text.append("\n      📍 ").append(t.ort);
            text.append("\n\n");
        }
        if (liste.isEmpty())
            text.append(t("Keine Termine an diesem Tag.", "No events on this day."));
        // A new event is offered only when at least one writable calendar exists.
        if (schreibKalender().size() > 0) {
            // trim() removes the trailing blank lines left after the last event.
            meldung(kopf, text.toString().trim(),
                    "➕ " + t("Neuer Termin", "New event"), new Runnable() {
                        public void run() {
                            neuerTerminAm(jahr, monat, tag);
                        }
                    });
        } else {
            meldung(kopf, text.toString().trim());
        }
    }

    /**
     * Sprung ins Datum: erst Jahr, dann Monat. Im laufenden Monat wird der
     * heutige Tag gewählt, sonst der erste Tag des Monats.
     */
    void datumWaehlen() {
        final Calendar jetzt = Calendar.getInstance();
        final int basisJahr = jetzt.get(Calendar.YEAR);
        List<String> jahre = new ArrayList<>();
        for (int j = basisJahr - 2; j <= basisJahr + 5; j++) jahre.add(String.valueOf(j));
        Calendar akt = Calendar.getInstance();
        // Counting from day 1 keeps the shown month independent of today's day when kalenderMonat
        // months are added.
        akt.set(Calendar.DAY_OF_MONTH, 1);
        akt.add(Calendar.MONTH, kalenderMonat);
        auswahl(t("Jahr", "Year"), jahre,
                akt.get(Calendar.YEAR) - (basisJahr - 2), new Auswahl() {
                    public void gewaehlt(final int jahrIndex) {
                        final int jahr = basisJahr - 2 + jahrIndex;
                        List<String> monate = new ArrayList<>();
                        Calendar c = Calendar.getInstance();
                        // Day 1 is set before the months are stepped through. On the 31st, setting
                        // February would otherwise give a date that lenient Calendar turns into
                        // March, and the name "March" would appear twice.
                        c.set(Calendar.DAY_OF_MONTH, 1);
                        for (int m = 0; m < 12; m++) {
                            c.set(Calendar.MONTH, m);
                            monate.add(new SimpleDateFormat("MMMM",
                                    german ? Locale.GERMAN : Locale.ENGLISH)
                                    .format(c.getTime()));
                        }
                        auswahl(String.valueOf(jahr), monate,
                                jahr == basisJahr ? jetzt.get(Calendar.MONTH) : 0,
                                new Auswahl() {
                                    public void gewaehlt(int monat) {
                                        // Today's day is preselected only in the current month of
                                        // the current year; any other month opens on day 1.
                                        kalTag = jahr == basisJahr
                                                && monat == jetzt.get(Calendar.MONTH)
                                                ? jetzt.get(Calendar.DAY_OF_MONTH) : 1;
                                        kalRasterFokus = true;
                                        // kalenderSeite takes an offset in months from the current
                                        // month. With the current month index 10, choosing month 1
                                        // of next year gives 12 + 1 - 10 = 3.
                                        kalenderSeite((jahr - basisJahr) * 12
                                                + monat - jetzt.get(Calendar.MONTH));
                                    }
                                });
                    }
                });
    }

    // ---- Kalender verknüpfen (Nextcloud, iCloud, Tavio Cloud, iCal-Abo) ----

    /** Lädt alle verknüpften Kalender im Hintergrund nach. */
    void termineLaden() {
        final String links = ep.getString("icsLinks", "");
        final String konten = ep.getString("kalKonten", "");
        final boolean geraet = ep.getBoolean("kalGeraet", false);
        // Only one load runs at a time. The flag is cleared in the posted runnable on the main
        // looper, so a new load can start only after the previous result has reached the UI side.
        if (termineLaedt) return;
        // With no links, no accounts and no device calendars, the event list is emptied at once,
        // under its lock, without using the pool. termineLaedt stays false.
        if (Termine.leer(links, konten, geraet)) {
            synchronized (Termine.ALLE) { Termine.ALLE.clear(); }
            // What showed the events is drawn again; an open calendar page as after a load.
            for (Kachel k : widgetKacheln) k.invalidate();
            if (overlay != null && "seite:kalender".equals(overlay.getTag())) {
                if (menuePanel == null) kalenderSeite(kalenderMonat);
                else termineGeaendert = true;
            }
            return;
        }
        termineLaedt = true;
        // Taken before the background load starts, so the key computed afterwards shows whether
        // the load changed errors or events.
        final String vorher = Termine.stand == 0 ? "" : termineSchluessel();
        kalPool.execute(new Runnable() {
            public void run() {
                Termine.laden(Haupt.this, links, konten, geraet);
                ui.post(new Runnable() {
                    public void run() {
                        termineLaedt = false;
                        // Die Kalenderseite nur neu aufbauen, wenn sich etwas
                        // geändert hat und kein Menü darüber liegt.
                        if (!termineSchluessel().equals(vorher)
                                && overlay != null
                                && "seite:kalender".equals(overlay.getTag())) {
                            // The calendar page is rebuilt only when it is the open page and no
                            // menu lies over it, so a reload does not replace what the user is
                            // working in; under a menu it is rebuilt when the menu closes.
                            if (menuePanel == null) kalenderSeite(kalenderMonat);
                            else termineGeaendert = true;
                        }
                        // Widget tiles are redrawn after every load, even when the key is
                        // unchanged.
                        for (Kachel k : widgetKacheln) k.invalidate();
                    }
                });
            }
        });
    }

    /** Prüfsumme über Fehler und alle Termine, um Änderungen zu erkennen. */
    String termineSchluessel() {
        StringBuilder sb = new StringBuilder(Termine.fehler);
        synchronized (Termine.ALLE) {
            // The count goes in before the entries, so adding or dropping an event changes the
            // text even when the remaining fields match.
            sb.append(Termine.ALLE.size());
            for (Termine.Termin t : Termine.ALLE) {
                sb.append('|').append(t.start).append(t.titel)
                        .append(t.ort).append(t.farbe);
            }
        }
        // Only the 32-bit hash of the concatenated string is kept. The key serves for comparison
        // only, not as a stored value.
        return Integer.toHexString(sb.toString().hashCode());
    }

    Ebene kalenderVerknuepfen() {
        return new Ebene() {
            public Punkte bauen() {
                Punkte p = new Punkte(t("Kalender verknüpfen", "Link calendar"));
                // Verknüpfte Konten mit der Zahl der eingeschalteten Kalender
                for (final KalSync.Konto k : KalSync.konten(ep.getString("kalKonten", ""))) {
                    int an = 0;
                    for (KalSync.Kal kal : k.kal) if (kal.an) an++;
                    p.add("👤 " + k.name, an + " / " + k.kal.size() + " "
                                    + t("Kalender", "calendars"),
                            new Runnable() {
                                public void run() {
                                    menue(kontoMenue(k.url, k.user));
                                }
                            });
                }
                p.add("➕ " + t("Konto verbinden", "Connect account"),
                        "Nextcloud, iCloud, Tavio Cloud …",
                        new Runnable() {
                            public void run() {
                                kontoNeu();
                            }
                        });
                // Kalender dieses Geräts ein- oder ausschalten
                p.add((ep.getBoolean("kalGeraet", false) ? "☑ " : "☐ ")
                                + t("Kalender dieses Geräts", "Calendars on this device"),
                        t("Google, Exchange …", "Google, Exchange …"),
                        new Runnable() {
                            public void run() {
                                boolean neu = !ep.getBoolean("kalGeraet", false);
                                ep.edit().putBoolean("kalGeraet", neu).apply();
                                // The setting is saved before permission is asked. When
                                // READ_CALENDAR is still missing, no load starts here (request
                                // code 12). Switching off always reloads, which drops the device
                                // events.
                                if (neu && Build.VERSION.SDK_INT >= 23
                                        && checkSelfPermission(android.Manifest.permission.READ_CALENDAR)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    requestPermissions(new String[]{
                                            android.Manifest.permission.READ_CALENDAR}, 12);
                                } else {
                                    Termine.stand = 0;
                                    termineLaden();
                                }
                                menueNeu();
                            }
                        });
                // Eingetragene iCal-Abos zum Entfernen
                final List<String> zeilen = new ArrayList<>();
                for (String z : ep.getString("icsLinks", "").split("\n")) {
                    // Only lines of the form "name<TAB>address" with a non-empty name count. The
                    // trailing empty line and lines without a tab are skipped.
                    if (z.indexOf('\t') > 0) zeilen.add(z);
                }
                for (final String z : zeilen) {
                    p.add("🗑 " + z.substring(0, z.indexOf('\t')),
                            t("iCal-Abo entfernen", "remove iCal subscription"),
                            new Runnable() {
                                public void run() {
                                    // The list is the one built for this menu and captured by the
                                    // closure. Rewriting it drops every line the filter skipped,
                                    // and each kept line ends with '\n'.
                                    zeilen.remove(z);
                                    StringBuilder neu = new StringBuilder();
                                    for (String s : zeilen) neu.append(s).append('\n');
                                    ep.edit().putString("icsLinks", neu.toString()).apply();
                                    Termine.stand = 0;
                                    termineLaden();
                                    menueNeu();
                                }
                            });
                }
                // iCal-Abo (nur lesen)
                p.add("🔗 " + t("iCal-Abo (Link)", "iCal subscription (link)"),
                        t("nur lesen", "read only"),
                        new Runnable() {
                            public void run() {
                                eingabe(t("iCal-Link (https://… oder webcal://…)",
                                        "iCal link (https://… or webcal://…)"),
                                        "", false, new Eingabe() {
                                    public void fertig(String link) {
                                        link = link.trim();
                                        // Accepts anything beginning with "http" (including https)
                                        // or "webcal". The address is stored as typed apart from
                                        // trimming.
                                        if (!(link.startsWith("http") || link.startsWith("webcal"))) {
                                            hinweis(t("Das ist kein Link.", "That is not a link."));
                                            return;
                                        }
                                        final String adresse = link;
                                        eingabe(t("Name des Kalenders (z. B. Familie)",
                                                "Calendar name (e.g. Family)"),
                                                "", false, new Eingabe() {
                                            public void fertig(String name) {
                                                if (name.trim().length() == 0)
                                                    name = t("Kalender", "Calendar");
                                                ep.edit().putString("icsLinks",
                                                                ep.getString("icsLinks", "")
                                                                        + name.trim().replace("\t", " ")
                                                                        + "\t" + adresse + "\n")
                                                        .apply();
                                                Termine.stand = 0;
                                                hinweis(t("Kalender verknüpft, Termine werden geladen …",
                                                        "Calendar linked, loading events …"));
                                                termineLaden();
                                                menueNeu();
                                            }
                                        });
                                    }
                                });
                            }
                        });
                // Abgleichstakt
                final String takt = "⏱ " + t("Abgleich", "Sync");
                // Shows the stored interval, 1 minute when none is set.
                final String taktWert = t("alle ", "every ")
                        + ep.getInt("kalTakt", 1) + " min";
                final int[] takte = {1, 5, 15, 30};
                p.add(takt, taktWert, new Runnable() {
                    public void run() {
                        List<String> wahl = new ArrayList<>();
                        int aktive = 0;
                        for (int i = 0; i < takte.length; i++) {
                            wahl.add(t("alle ", "every ") + takte[i]
                                    + (takte[i] == 1 ? t(" Minute", " minute")
                                    : t(" Minuten", " minutes")));
                            // When the stored interval is not one of 1, 5, 15 or 30, the first
                            // entry stays preselected.
                            if (takte[i] == ep.getInt("kalTakt", 1)) aktive = i;
                        }
                        auswahl(t("Abgleich", "Sync"), wahl, aktive,
                                new Auswahl() {
                                    public void gewaehlt(int idx) {
                                        ep.edit().putInt("kalTakt", takte[idx]).apply();
                                        menueNeu();
                                    }
                                });
                    }
                });
                // Sofort abgleichen
                p.add("🔄 " + t("Jetzt abgleichen", "Sync now"),
                        Termine.stand > 0
                                ? new SimpleDateFormat("HH:mm", Locale.ROOT)
                                .format(new Date(Termine.stand)) : null,
                        new Runnable() {
                            public void run() {
                                Termine.stand = 0;
                                termineLaden();
                                hinweis(t("Kalender werden abgeglichen …",
                                        "Syncing calendars …"));
                            }
                        });
                if (Termine.fehler.length() > 0) {
                    p.add("⚠ " + t("Letzter Fehler", "Last error"), null,
                            new Runnable() {
                                public void run() {
                                    meldung(t("Kalender-Abgleich", "Calendar sync"),
                                            Termine.fehler);
                                }
                            });
                }
                p.add("❓ " + t("Hilfe", "Help"), null, new Runnable() {
                    public void run() {
                        meldung(t("Kalender verknüpfen", "Link calendar"),
                                t(
                                        "Verknüpfte Kalender werden nicht importiert, "
                                                + "sondern laufend abgeglichen: Ein Termin, den "
                                                + "du am iPhone, im Web oder in Tavio Mail "
                                                + "einträgst, erscheint hier nach spätestens "
                                                + "einer Minute. Neue Termine aus dem Launcher "
                                                + "landen direkt auf dem Server.\n\n"
                                                + "Nextcloud: Adresse deiner Nextcloud, "
                                                + "Benutzername und ein App-Passwort "
                                                + "(Nextcloud > Einstellungen > Sicherheit > "
                                                + "Neues App-Passwort).\n\n"
                                                + "iCloud: Apple-ID und ein App-spezifisches "
                                                + "Passwort (account.apple.com > Anmeldung und "
                                                + "Sicherheit > App-spezifische Passwörter).\n\n"
                                                + "Tavio Cloud und andere (Posteo, mailbox.org, "
                                                + "Synology, Radicale …): Server-Adresse, "
                                                + "Benutzername, Passwort.\n\n"
                                                + "Google: auf Handy und Tablet \"Kalender "
                                                + "dieses Geräts\" einschalten. Auf dem "
                                                + "Fernseher den Link \"Geheime Adresse im "
                                                + "iCal-Format\" als iCal-Abo eintragen (Google "
                                                + "lässt fremde Programme sonst nur mit eigener "
                                                + "Google-Freigabe zu).",
                                        "Linked calendars are not imported but kept in sync: "
                                                + "an event you add on your iPhone, on the web "
                                                + "or in Tavio Mail shows up here within a minute. "
                                                + "New events from the launcher go straight to "
                                                + "the server.\n\n"
                                                + "Nextcloud: your Nextcloud address, user name "
                                                + "and an app password (Nextcloud > Settings > "
                                                + "Security > Create new app password).\n\n"
                                                + "iCloud: Apple ID and an app-specific "
                                                + "password (account.apple.com > Sign-In and "
                                                + "Security > App-Specific Passwords).\n\n"
                                                + "Tavio Cloud and others (Posteo, mailbox.org, "
                                                + "Synology, Radicale …): server address, user "
                                                + "name, password.\n\n"
                                                + "Google: on phones and tablets switch on "
                                                + "\"Calendars on this device\". On the TV add "
                                                + "the \"Secret address in iCal format\" as an "
                                                + "iCal subscription."));
                    }
                });
                return p;
            }
        };
    }

    /** Wizard: Kontotyp wählen -> Zugangsdaten tippen. */
    void kontoNeu() {
        final String[] arten = kontoArten();
        auswahl(t("Konto verbinden", "Connect account"), Arrays.asList(arten), 0,
                new Auswahl() {
                    public void gewaehlt(int art) {
                        // Schon Getipptes derselben Kontoart wird wieder eingesetzt.
                        KalSync.Konto k = new KalSync.Konto();
                        // The saved draft is read from the preferences only when none is held in
                        // memory, so typed data survives a restart of the activity.
                        if (kontoEntwurf == null) {
                            List<KalSync.Konto> alt = KalSync.konten(
                                    ep.getString("kalEntwurf", ""));
                            if (!alt.isEmpty()) kontoEntwurf = alt.get(0);
                        }
                        // Earlier input is reused only for the same account kind, which kontoArt
                        // derives from the draft's name.
                        if (kontoEntwurf != null
                                && kontoArt(kontoEntwurf) == art) {
                            k.url = kontoEntwurf.url;
                            k.user = kontoEntwurf.user;
                            k.pass = kontoEntwurf.pass;
                        }
                        // kontoEingeben may extend this label with the server host.
                        k.name = arten[art]; // wird bei eigener Serveradresse um den Host ergänzt
                        kontoEingeben(art, k);
                    }
                });
    }

    /** Merkt den aktuellen Stand der Kontoeingabe, auch in den Einstellungen. */
    void entwurfMerken(KalSync.Konto k) {
        kontoEntwurf = k;
        List<KalSync.Konto> l = new ArrayList<>();
        if (k != null) l.add(k);
        // Null clears the stored draft with an empty string. Otherwise the draft is stored as a
        // one-element list in KalSync's JSON form.
        ep.edit().putString("kalEntwurf", k == null ? "" : KalSync.json(l)).apply();
    }

    String[] kontoArten() {
        return new String[]{"Nextcloud", "iCloud", "Tavio Cloud",
                t("Anderer CalDAV-Server", "Other CalDAV server")};
    }

    int kontoArt(KalSync.Konto k) {
        String n = k.name == null ? "" : k.name;
        // The kind comes from the name prefix, so a name with the host appended, "Nextcloud
        // (host)", still maps to 0. Any other or missing name counts as 3, other server.
        return n.startsWith("Nextcloud") ? 0 : n.startsWith("iCloud") ? 1
                : n.startsWith("Tavio Cloud") ? 2 : 3;
    }

    static String leerWennNull(String s) { return s == null ? "" : s; }

    /** Adresse, Nutzer, Passwort - und dann die Prüfung des Kontos. */
    void kontoEingeben(final int art, final KalSync.Konto k) {
        final String[] arten = kontoArten();
        final Runnable nutzer = new Runnable() {
            public void run() {
                eingabe(art == 1
                                ? t("Apple-ID (E-Mail)", "Apple ID (email)")
                                : t("Benutzername", "User name"),
                        leerWennNull(k.user), false, new Eingabe() {
                            public void fertig(String u) {
                                k.user = u.trim();
                                // The draft is saved after every step, so a cancelled dialog keeps
                                // what was typed so far.
                                entwurfMerken(k);
                                eingabe(art == 1
                                                ? t("App-spezifisches Passwort",
                                                "App-specific password")
                                                : art == 0
                                                ? t("App-Passwort", "App password")
                                                : t("Passwort", "Password"),
                                        leerWennNull(k.pass), false, new Eingabe() {
                                    public void fertig(String pw) {
                                        k.pass = pw.trim();
                                        entwurfMerken(k);
                                        // The account is checked only after address, user and
                                        // password are all entered.
                                        kontoPruefen(k);
                                    }
                                });
                            }
                        });
            }
        };
        // iCloud has a fixed server address, so the address prompt is skipped and input starts
        // with the user name.
        if (art == 1) {
            k.url = "https://caldav.icloud.com";
            nutzer.run();
        } else {
            eingabe(art == 0
                            ? t("Adresse deiner Nextcloud "
                                    + "(z. B. cloud.beispiel.de oder 192.168.0.10)",
                            "Your Nextcloud address (e.g. cloud.example.com or 192.168.0.10)")
                            : art == 2
                            ? t("Adresse deiner Tavio Cloud", "Your Tavio Cloud address")
                            : t("CalDAV-Adresse des Servers", "CalDAV server address"),
                    leerWennNull(k.url), false, new Eingabe() {
                        public void fertig(String u) {
                            u = u.trim();
                            if (u.length() < 4 || u.equals("https://")) {
                                hinweis(t("Bitte eine Adresse eingeben.",
                                        "Please enter an address."));
                                return;
                            }
                            // Trailing slashes are removed; the address is otherwise kept as
                            // typed, with or without a scheme.
                            k.url = u.replaceAll("/+$", "");
                            entwurfMerken(k);
                            // Konto benennen: Art + Server
                            try {
                                String host = new URL(k.url.startsWith("http")
                                        ? k.url : "https://" + k.url).getHost();
                                k.name = arten[art] + " (" + host + ")";
                            } catch (Exception e) { /* Name bleibt */ }
                            nutzer.run();
                        }
                    });
        }
    }
    /**
     * A single worker thread, so calendar network jobs run one at a time in the order they were
     * submitted.
     */
    final ExecutorService kalPool = Executors.newSingleThreadExecutor();

    // ───────────── Kalender-Menü ─────────────

    void kontoPruefen(final KalSync.Konto k) {
        hinweis(t("Verbinde mit dem Kalender-Server …", "Connecting to the calendar server …"));
        kalPool.execute(new Runnable() {
            public void run() {
                List<KalSync.Kal> ka = null; String fehler = null;
                try { ka = KalSync.suchen(k); }
                catch (Exception e) { fehler = e.getMessage() != null ? e.getMessage() : e.toString(); }
                final List<KalSync.Kal> gefunden = ka; final String fehler1 = fehler;
                ui.post(new Runnable() { public void run() {
                    // On failure the account is kept only as a draft via entwurfMerken and the
                    // stored list is left untouched. The early return skips everything below.
                    if (fehler1 != null) { entwurfMerken(k); meldung(t("Verbindung fehlgeschlagen", "Connection failed"), fehler1
                        + "\n\n" + t("Deine Eingaben bleiben erhalten. Mit \"Ändern\" korrigierst du nur, was falsch ist.", "Your entries are kept. Use \"Change\" to fix only what is wrong."),
                        "✏ " + t("Ändern", "Change"), new Runnable() { public void run() { kontoEingeben(kontoArt(k), k); } }); return; }
                    entwurfMerken(null);
                    // Replace the account's calendars with the ones just found instead of merging
                    // them.
                    k.kal.clear(); k.kal.addAll(gefunden);
                    List<KalSync.Konto> ko = KalSync.konten(ep.getString("kalKonten", ""));
                    // Walk backwards so that removing an entry does not skip the one after it. Any
                    // stored account with the same url and user is dropped before k is added, so
                    // each url/user pair is stored at most once.
                    for (int i = ko.size() - 1; i >= 0; i--) if (ko.get(i).url.equals(k.url) && ko.get(i).user.equals(k.user)) ko.remove(i);
                    ko.add(k);
                    ep.edit().putString("kalKonten", KalSync.json(ko)).apply();
                    Termine.stand = 0; termineLaden();
                    hinweis(gefunden.size() + t(" Kalender verbunden, Termine werden abgeglichen.", " calendars connected, syncing events.")); menueNeu();
                }});
            }});
    }

    /** Konto-Seite: Kalender aus-/einschalten, neu suchen, Konto entfernen — erzeugt die
     *  gerade aktuellen Punkte jedes Mal neu, damit Änderungen sofort sichtbar sind. */
    Ebene kontoMenue(final String url, final String user) {
        return new Ebene() { public Punkte bauen() {
            // Accounts are read fresh from preferences on every build. The actions below change
            // objects inside this list ko and then store the whole list.
            final List<KalSync.Konto> ko = KalSync.konten(ep.getString("kalKonten", ""));
            KalSync.Konto kk = null;
            // If several accounts share url and user, the last one wins.
            for (KalSync.Konto o : ko) if (o.url.equals(url) && o.user.equals(user)) kk = o;
            // The account may have been removed since the page was opened. In that case the page
            // has no entries.
            if (kk == null) return new Punkte(t("Konto", "Account"));
            final KalSync.Konto k = kk;
            Punkte pp = new Punkte(k.name);
            for (final KalSync.Kal c : k.kal) {
                GradientDrawable farbe = new GradientDrawable();
                farbe.setShape(GradientDrawable.OVAL); farbe.setColor(c.farbe);
                farbe.setSize(dp(18), dp(18));
                pp.add((c.an ? "☑ " : "☐ ") + c.name, c.an ? t("abgleichen", "synced") : t("aus", "off"), farbe, new Runnable() { public void run() {
                    // This flips the flag on the calendar object held inside ko, so json(ko) on
                    // the next line stores the change.
                    c.an = !c.an;
                    ep.edit().putString("kalKonten", KalSync.json(ko)).apply();
                    Termine.stand = 0; termineLaden(); menueNeu();
                }});
            }
            pp.add("🔎 " + t("Kalender neu suchen", "Search calendars again"), null, new Runnable() { public void run() { kontoPruefen(k); }});
            pp.add("🗑 " + t("Konto entfernen", "Remove account"), null, new Runnable() { public void run() {
                // k was taken from ko, so this removes that exact entry before the list is stored
                // again.
                ko.remove(k);
                ep.edit().putString("kalKonten", KalSync.json(ko)).apply();
                Termine.stand = 0; termineLaden(); menueZurueck();
            }});
            return pp;
        }};
    }

    // ───────────── Termin anlegen ─────────────

    /** Schreibbare Zielkalender, als [Konto, Kal]-Paare. */
    List<Object[]> schreibKalender() {
        List<Object[]> ziele = new ArrayList<>();
        for (KalSync.Konto k : KalSync.konten(ep.getString("kalKonten", "")))
            for (KalSync.Kal c : k.kal)
                if (c.an && c.schreibbar) ziele.add(new Object[]{k, c});
        return ziele;
    }

    /**
     * A year of -1 means today's date is prefilled.
     */
    void neuerTermin() { neuerTerminAm(-1, 0, 0); }

    /** Termin anlegen: fragt Titel, Datum und Uhrzeit ab; wer mehrere schreibbare Kalender hat,
     *  wählt zuerst das Ziel. Das Datum wird aus jahr/monat/tag vorausgefüllt, jahr < 0 = heute. */
    void neuerTerminAm(int jahr, int monat, int tag) {
        final String vorgabe;
        if (jahr < 0) {
            vorgabe = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(new Date());
        } else {
            Calendar kalender = Calendar.getInstance();
            // Clearing first sets hour, minute, second and millisecond to zero instead of the
            // current time. monat is passed straight to Calendar.set, which counts months from 0.
            kalender.clear();
            kalender.set(jahr, monat, tag);
            vorgabe = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(kalender.getTime());
        }
        final List<Object[]> ks = schreibKalender();
        // With no calendar that is switched on and writable, nothing is asked and nothing happens.
        if (ks.isEmpty()) return;
        // These are one-element arrays so the anonymous classes can read and replace the chosen
        // target. The first writable calendar is the default.
        final Object[][] wahl = new Object[][]{ks.get(0)};
        // Held in an array so the choice dialog below can call it after it has been assigned.
        final Runnable[] weiter = new Runnable[1];
        weiter[0] = new Runnable() { public void run() {
            // A blank title ends the dialog chain without asking for date or time.
            eingabe(t("Was? (Titel)", "What? (title)"), "", false, new Eingabe() { public void fertig(final String titel) { if (titel.trim().length() == 0) return;
            eingabe(t("Datum (TT.MM.JJJJ)", "Date (DD.MM.YYYY)"), vorgabe, false, new Eingabe() { public void fertig(final String tag) {
            eingabe(t("Uhrzeit (HH:MM, leer = ganztägig)", "Time (HH:MM, empty = all day)"), "", false, new Eingabe() { public void fertig(final String zeit) {
                final boolean ganztag = zeit.trim().length() == 0;
                if (ganztag) { terminSchreiben(wahl[0], titel.trim(), tag, null, 0); return; }
                // The offered durations in minutes. Labels come out as "30 min", "1 h", "1 h 30
                // min", "2 h" and "3 h", and index 1 (60 min) is preselected.
                final int[] min = {30, 60, 90, 120, 180};
                List<String> posten = new ArrayList<>();
                for (int m : min) posten.add(m < 60 ? m + " min" : m % 60 == 0 ? (m / 60) + " h" : (m / 60) + " h " + (m % 60) + " min");
                auswahl(t("Dauer", "Duration"), posten, 1, new Auswahl() { public void gewaehlt(int i) {
                    terminSchreiben(wahl[0], titel.trim(), tag, zeit.trim(), min[i]);
                }});
            }});
            }});
            }});
        }};
        if (ks.size() == 1) weiter[0].run();
        else {
            List<String> namen = new ArrayList<>();
            List<Drawable> bilder = new ArrayList<>();
            for (Object[] zz : ks) {
                KalSync.Kal c = (KalSync.Kal) zz[1];
                namen.add(c.name + "  ·  " + ((KalSync.Konto) zz[0]).name);
                GradientDrawable farbe = new GradientDrawable();
                farbe.setShape(GradientDrawable.OVAL); farbe.setColor(c.farbe);
                farbe.setSize(dp(18), dp(18));
                bilder.add(farbe);
            }
            // Store the chosen target before continuing, because weiter reads wahl[0].
            auswahl(t("In welchen Kalender?", "Which calendar?"), namen, bilder, 0, new Auswahl() { public void gewaehlt(int i) { wahl[0] = ks.get(i); weiter[0].run(); }});
        }
    }

    /** Legt den Termin im Zielkalender an und lädt danach die Termine neu.
     *  pZeit null = ganztägig; sonst Beginn "HH:MM" und pDauerMin Minuten. */
    void terminSchreiben(final Object[] ziel, final String titel, String pTag, String pZeit, int pDauerMin) {
        final long beginn, ende; final boolean ganztag;
        try {
            // With d and M, both "1.2.2026" and "01.02.2026" are accepted. Strict parsing below
            // rejects dates such as 31.02.2026 instead of rolling them over.
            SimpleDateFormat f = new SimpleDateFormat(pZeit == null ? "d.M.yyyy" : "d.M.yyyy H:mm", Locale.ROOT);
            f.setLenient(false);
            // A dot in the time is turned into a colon, so "18.30" is read like "18:30".
            String wann = pTag.trim() + (pZeit == null ? "" : " " + pZeit.replace('.', ':'));
            beginn = f.parse(wann).getTime();
            ganztag = pZeit == null;
            // An all-day event ends 86,400,000 ms (24 h) after midnight. A timed event adds whole
            // minutes in long arithmetic, for example 90 min becomes 5,400,000 ms.
            ende = ganztag ? beginn + 86_400_000L : beginn + pDauerMin * 60_000L;
        } catch (Exception e) {
            // Any failure from parsing or building the range lands here, and nothing is written.
            meldung(t("Termin", "Event"), t("Datum oder Uhrzeit nicht verstanden. Beispiel: 24.12.2026 und 18:30", "Date or time not understood. Example: 24.12.2026 and 18:30"));
            return;
        }
        // The network write runs on kalPool. The outcome is reported on the UI thread.
        kalPool.execute(new Runnable() { public void run() {
            String fehler = null;
            try {
                KalSync.anlegen((KalSync.Konto) ziel[0], (KalSync.Kal) ziel[1],
                    titel, "", beginn, ende, ganztag);
            } catch (Exception e) { fehler = e.getMessage() != null ? e.getMessage() : e.toString(); }
            final String fehler1 = fehler;
            ui.post(new Runnable() { public void run() {
                if (fehler1 != null) meldung(t("Termin nicht gespeichert", "Event not saved"), fehler1);
                else {
                    hinweis(t("Termin gespeichert, er erscheint jetzt überall.", "Event saved, it now shows up everywhere."));
                    termineLaden();
                }
            }});
        }});
    }

    // ───────────── Gerät & Netzwerk ─────────────

    /** Seite Gerät & Netzwerk: Netz, Speicher, Gerät, Lautstärke und Systemeinstellungen als Kacheln. */
    void geraetSeite() {
        final LinearLayout v = seiteVoll("seite:geraet", t("Gerät & Netzwerk", "Device & network"), new Runnable() { public void run() { geraetSeite(); }});
        // Netzwerk-, Speicher- und Geräte-Kasten nebeneinander, auf schmalen Bildschirmen untereinander.
        LinearLayout zweispaltig = new LinearLayout(this);
        zweispaltig.setOrientation(schmal ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        v.addView(zweispaltig, new LinearLayout.LayoutParams(-1, -2));
        // Netzwerk
        final LinearLayout pNetz = kasten(true); pNetz.setClickable(true);
        pNetz.setOnClickListener(new View.OnClickListener() { public void onClick(View w) {
            systemEinstellung(new String[]{Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_WIRELESS_SETTINGS, Settings.ACTION_SETTINGS});
        }});
        pNetz.addView(kastenTitel("🌐 " + t("Netzwerk", "Network")));
        pNetz.addView(text(netzKurz(), 22, d.text));
        pNetz.addView(text("IP " + ipAdresse(), 17, d.text2));

        // Speicher mit Belegungsbalken
        final LinearLayout pSpeicher = kasten(true); pSpeicher.setClickable(true);
        pSpeicher.setOnClickListener(new View.OnClickListener() { public void onClick(View w) { speicherOeffnen(false); }});
        pSpeicher.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View w) { speicherOeffnen(true); return true; }});
        pSpeicher.addView(kastenTitel("💾 " + t("Speicher", "Storage")));
        // gesamt starts at 1 so the fraction below stays defined if StatFs fails. With frei 0 the
        // bar is then drawn full.
        long frei = 0, gesamt = 1;
        try {
            StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
            frei = fs.getAvailableBytes(); gesamt = fs.getTotalBytes();
        } catch (Exception ignoriert) {}
        pSpeicher.addView(text(gb(frei) + " " + t("frei von ", "free of ") + gb(gesamt), 20, d.text));
        // For example, 8 GB free of 32 GB gives 0.75.
        final float belegt = 1f - (float) frei / Math.max(1, gesamt);
        View balken = new View(this) {
            final Paint stift = new Paint(Paint.ANTI_ALIAS_FLAG);
            protected void onDraw(Canvas c) {
                // A radius of half the height gives round ends.
                float r = getHeight() / 2f;
                stift.setColor(d.hell ? 0x22000000 : 0x44FFFFFF);
                c.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), r, r, stift);
                // Above 90 % used, the danger colour is used instead of the accent.
                stift.setColor(belegt > 0.9f ? d.gefahr : d.akzent);
                // The width is at least the height, so even a nearly empty bar shows as a full
                // round cap.
                c.drawRoundRect(new RectF(0, 0, Math.max(getHeight(), getWidth() * belegt), getHeight()), r, r, stift);
            }
        };
        LinearLayout.LayoutParams plb = new LinearLayout.LayoutParams(-1, dp(14));
        plb.setMargins(0, dp(10), 0, 0);
        pSpeicher.addView(balken, plb);

        // Gerät & System
        final LinearLayout pGeraet = kasten(true); pGeraet.setClickable(true);
        pGeraet.setOnClickListener(new View.OnClickListener() { public void onClick(View w) {
            systemEinstellung(new String[]{Settings.ACTION_DEVICE_INFO_SETTINGS, Settings.ACTION_SETTINGS});
        }});
        pGeraet.addView(kastenTitel("📺 " + t("Gerät", "Device")));
        pGeraet.addView(text(Build.MANUFACTURER + " " + Build.MODEL, 20, d.text));
        String version = "";
        try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignoriert) {}
        pGeraet.addView(text("Android " + Build.VERSION.RELEASE + "  ·  GLX Launcher " + version, 16, d.text2));
        DisplayMetrics dm = new DisplayMetrics();
        // Real metrics include the system bars. If that call fails, the resource metrics are used.
        try { getWindowManager().getDefaultDisplay().getRealMetrics(dm); } catch (Exception e) { dm = getResources().getDisplayMetrics(); }
        // Larger side first, so the size reads the same in either orientation.
        pGeraet.addView(text(t("Bild ", "Screen ") + Math.max(dm.widthPixels, dm.heightPixels) + " × "
            + Math.min(dm.widthPixels, dm.heightPixels) + "  ·  " + dm.densityDpi + " dpi", 16, d.text2));
        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(mi);
            pGeraet.addView(text(t("Arbeitsspeicher ", "Memory ") + gb(mi.availMem) + t(" frei von ", " free of ") + gb(mi.totalMem), 16, d.text2));
        } catch (Exception ignoriert) {}
        pGeraet.addView(text(Runtime.getRuntime().availableProcessors() + t(" Prozessorkerne", " CPU cores") + "  ·  " + t("läuft seit ", "up ")
            + dauerText(SystemClock.elapsedRealtime(), false), 16, d.text2));

        LinearLayout[] reihe = new LinearLayout[]{pNetz, pSpeicher, pGeraet};
        for (int qi = 0; qi < reihe.length; qi++) {
            // On narrow screens the boxes are stacked at full width. Otherwise they share the row
            // equally, which is why the width is 0 with weight 1.
            LinearLayout.LayoutParams p = schmal
                ? new LinearLayout.LayoutParams(-1, -2)
                : new LinearLayout.LayoutParams(0, -1, 1);
            // The gap goes only between boxes, not before the first one.
            if (qi > 0) { if (schmal) p.setMargins(0, dp(12), 0, 0); else p.setMargins(dp(14), 0, 0, 0); }
            zweispaltig.addView(reihe[qi], p);
        }

        // Lautstärke des Medien-Stroms
        final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        LinearLayout laut = kasten(false); laut.setOrientation(LinearLayout.HORIZONTAL); laut.setGravity(Gravity.CENTER_VERTICAL);
        laut.addView(kastenTitel("🔊 " + t("Lautstärke", "Volume")), new LinearLayout.LayoutParams(0, -2, 1));
        final TextView pLautWert = text("", 22, d.text);
        pLautWert.setPadding(dp(16), 0, dp(16), 0);
        final Runnable pLautZeigen = new Runnable() { public void run() {
            if (am == null) { pLautWert.setText("–"); return; }
            // max is at least 1 so the division cannot fail. For example, level 7 of 15 shows 47
            // %.
            int max = Math.max(1, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            pLautWert.setText(Math.round(am.getStreamVolume(AudioManager.STREAM_MUSIC) * 100f / max) + " %");
        }};
        pLautZeigen.run();
        laut.addView(knopf("➖", new Runnable() { public void run() {
            // FLAG_SHOW_UI also shows the system volume panel. The value is read again afterwards,
            // since the step size is up to the system.
            if (am != null) am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            pLautZeigen.run();
        }}));
        laut.addView(pLautWert);
        laut.addView(knopf("➕", new Runnable() { public void run() {
            if (am != null) am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            pLautZeigen.run();
        }}));
        LinearLayout.LayoutParams plau = new LinearLayout.LayoutParams(-1, -2);
        plau.setMargins(0, dp(14), 0, 0);
        v.addView(laut, plau);

        // Systemeinstellungen als Kacheln mit Symbol
        TextView pSysTitel = text(tb("Einstellungen des Fernsehers", "TV settings", "Einstellungen des Geräts", "Device settings"), 18, d.text2);
        pSysTitel.setPadding(dp(4), dp(20), 0, dp(8));
        v.addView(pSysTitel);
        final String[][] sysAktionen = {
            {"📶", t("WLAN & Netzwerk", "Wi-Fi & network"), Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_WIRELESS_SETTINGS},
            {"🔵", "Bluetooth", Settings.ACTION_BLUETOOTH_SETTINGS, null},
            {"🔊", t("Ton", "Sound"), Settings.ACTION_SOUND_SETTINGS, null},
            {"🖥", t("Bild & Anzeige", "Picture & display"), Settings.ACTION_DISPLAY_SETTINGS, null},
            {"🧩", "Apps", "glx:apps", null},
            {"🕐", t("Datum & Uhrzeit", "Date & time"), Settings.ACTION_DATE_SETTINGS, null},
            {"🌍", t("Sprache", "Language"), Settings.ACTION_LOCALE_SETTINGS, null},
            {"⚙", t("Alle Einstellungen", "All settings"), Settings.ACTION_SETTINGS, null},
        };
        // With 8 entries this makes 4 rows on narrow screens and 2 rows otherwise.
        final int pSysCols = schmal ? 2 : 4;
        int pGap = dp(12);
        LinearLayout pKachelReihe = null;
        for (int qi = 0; qi < sysAktionen.length; qi++) {
            // A new row starts at every multiple of the column count. Because qi starts at 0, a
            // row exists before the first tile is added.
            if (qi % pSysCols == 0) {
                pKachelReihe = new LinearLayout(this);
                LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, -2);
                plp.setMargins(0, 0, 0, pGap);
                v.addView(pKachelReihe, plp);
            }
            // The fourth column is an optional second settings action passed along with the first.
            final String[] ziele = sysAktionen[qi][3] == null
                ? new String[]{sysAktionen[qi][2]} : new String[]{sysAktionen[qi][2], sysAktionen[qi][3]};
            LinearLayout kachel = kasten(true);
            kachel.setGravity(Gravity.CENTER);
            kachel.setClickable(true);
            kachel.setOnClickListener(new View.OnClickListener() { public void onClick(View w) {
                // "glx:apps" is not a Settings action; it opens the app's own app management.
                if (ziele[0].equals("glx:apps")) appsVerwaltung(); else systemEinstellung(ziele);
            }});
            ImageView pKachelBild = new ImageView(this);
            pKachelBild.setImageDrawable(sym(sysAktionen[qi][0], d.akzent));
            kachel.addView(pKachelBild, new LinearLayout.LayoutParams(dp(48), dp(48)));
            TextView pKachelText = text(sysAktionen[qi][1], 16, d.text);
            pKachelText.setGravity(Gravity.CENTER);
            pKachelText.setSingleLine(true);
            pKachelText.setPadding(0, dp(8), 0, 0);
            kachel.addView(pKachelText);
            LinearLayout.LayoutParams plg = new LinearLayout.LayoutParams(0, -2, 1);
            // Every tile except the first in a row gets a left gap.
            plg.setMargins(qi % pSysCols == 0 ? 0 : pGap, 0, 0, 0);
            pKachelReihe.addView(kachel, plg);
        }
        // The network box gets the focus when the page opens.
        fokusAuf(pNetz);
    }
  /** Oberfläche auf Deutsch. */
  boolean deutsch;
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
      final Update.Info info = Update.suchen(VERSION, german);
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
      final String fehler = Update.laden(info.url, ziel, info.sha, german, new Update.Fortschritt() {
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

    // ------------------------------------------------------------------
    // Ansicht
    // ------------------------------------------------------------------

    Design d;

    // ------------------------------------------------------------------
    // Assistent (Erststart)
    // ------------------------------------------------------------------

    void assistent(final int schritt) {
        // Every step rebuilds the whole overlay, so the previous one must go first or layers would
        // stack.
        overlaySchliessen();
        FrameLayout boden = new FrameLayout(this);
        // Keeps the RGB of the design background and forces alpha to 0xE8 (about 91 % opaque). For
        // example, 0xFF101820 becomes 0xE8101820, so the screen behind stays faintly visible.
        boden.setBackgroundColor((d.hg & 0x00FFFFFF) | 0xE8000000);
        // A clickable full-screen layer swallows touches, so nothing underneath reacts while the
        // assistant is shown.
        boden.setClickable(true);
        LinearLayout box = dialogBox("");
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        // The box is the screen width minus 60 dp, capped at 760 dp. For example, at 1920 px and
        // density 2 this is min(1800, 1520) = 1520 px.
        FrameLayout.LayoutParams lpBox = new FrameLayout.LayoutParams(
                Math.min(getResources().getDisplayMetrics().widthPixels - dp(60), dp(760)),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        boden.addView(box, lpBox);
        TextView ueber = text("", 26, d.text);
        ueber.setTypeface(Typeface.DEFAULT_BOLD);
        ueber.setGravity(Gravity.CENTER);
        TextView hinweis = text("", 17, d.text2);
        hinweis.setGravity(Gravity.CENTER);
        hinweis.setLineSpacing(0, 1.25f);
        hinweis.setPadding(dp(10), dp(10), dp(10), dp(18));
        // großes Logo auf der ersten und letzten Seite
        if (schritt == 0 || schritt == 4) {
            // getIdentifier returns 0 when the drawable does not exist, and then no logo is added.
            int logo = getResources().getIdentifier(schritt == 0 ? "logo_name" : "logo", "drawable", getPackageName());
            if (logo != 0) {
                ImageView bildLogo = new ImageView(this);
                bildLogo.setImageResource(logo);
                LinearLayout.LayoutParams lpLogo = new LinearLayout.LayoutParams(dp(schmal ? 110 : 140), dp(schmal ? 110 : 140));
                lpLogo.gravity = Gravity.CENTER_HORIZONTAL;
                lpLogo.setMargins(0, 0, 0, dp(8));
                box.addView(bildLogo, lpLogo);
            }
        }
        box.addView(ueber);
        box.addView(hinweis);
        LinearLayout knoepfe = new LinearLayout(this);
        knoepfe.setGravity(Gravity.CENTER);
        if (schmal)
            knoepfe.setOrientation(LinearLayout.VERTICAL);
        box.addView(knoepfe);
        // Steps run from 0 to 4 and are shown as 1 to 5. Any value other than 0–3 falls into the
        // final page.
        TextView info = text(t("Schritt ", "Step ") + (schritt + 1) + " / 5", 13, d.text2);
        info.setPadding(0, dp(14), 0, 0);
        box.addView(info);

        View erster = null;
        if (schritt == 0) {
            ueber.setText("GLX Launcher");
            hinweis.setText("Willkommen! Bitte wähle deine Sprache.\nWelcome! Please choose your language.");
            erster = assKnopf(knoepfe, "Deutsch", new Runnable() {
                public void run() {
                    ep.edit().putString("sprache", "de").apply();
                    // Runs after the language is stored and before step 1 is built.
                    einstellungenUebernehmen();
                    assistent(1);
                }
            });
            assKnopf(knoepfe, "English", new Runnable() {
                public void run() {
                    ep.edit().putString("sprache", "en").apply();
                    einstellungenUebernehmen();
                    assistent(1);
                }
            });
        } else if (schritt == 1) {
            ueber.setText(t("Design wählen", "Choose a design"));
            hinweis.setText(t("Wie soll dein Fernseher aussehen? Du kannst das später jederzeit ändern.",
                    "How should your TV look? You can change this any time later."));
            erster = assKnopf(knoepfe, "🎨 " + (german ? d.name : d.nameEn), new Runnable() {
                public void run() {
                    designWahl(new Runnable() {
                        // Returns to step 1 after the design dialog, so the button label shows the
                        // newly chosen design name.
                        public void run() { assistent(1); }
                    });
                }
            });
            assKnopf(knoepfe, t("Weiter ▶", "Next ▶"), new Runnable() {
                public void run() { assistent(2); }
            });
        } else if (schritt == 2) {
            ueber.setText(t("Wetter", "Weather"));
            hinweis.setText(t("Für welchen Ort soll das Wetter angezeigt werden?",
                    "Which place should the weather be shown for?")
                    + (!ep.getString("wetterOrt", "").isEmpty()
                    ? "\n\n" + t("Gewählt: ", "Chosen: ") + ep.getString("wetterOrt", "") : ""));
            erster = assKnopf(knoepfe, "🌤 " + t("Ort eingeben", "Enter place"), new Runnable() {
                public void run() {
                    ortEingabe(t("Wetter-Ort (z. B. Berlin)", "Weather place (e.g. London)"), "",
                            new OrtFertig() {
                                public void fertig(String[] orte) {
                                    hauptOrtSetzen(orte);
                                    // Step 2 is reopened so the hint now lists the place just set.
                                    assistent(2);
                                }
                            });
                }
            });
            assKnopf(knoepfe, t("Weiter ▶", "Next ▶"), new Runnable() {
                public void run() { assistent(3); }
            });
        } else if (schritt == 3 && touch) {
            boolean gesetzt = istStandard();
            ueber.setText(t("Startseite", "Home screen"));
            hinweis.setText(gesetzt
                    ? t("✔ Erledigt! Der GLX Launcher ist deine Startseite.",
                    "✔ Done! GLX Launcher is your home screen.")
                    : t("Damit die Home-Taste den GLX Launcher öffnet, wähle ihn einmal als Startseite:\n\n"
                    + "1. Unten auf „Als Startseite festlegen“ tippen\n2. „GLX Launcher“ auswählen\n3. Zurück",
                    "To make the Home button open GLX Launcher, choose it once as home screen:\n\n"
                    + "1. Tap \"Set as home screen\" below\n2. Select \"GLX Launcher\"\n3. Go back"));
            if (!gesetzt) {
                erster = assKnopf(knoepfe, "🏠 " + t("Als Startseite festlegen", "Set as home screen"), new Runnable() {
                    public void run() {
                        standardWaehlen();
                        // This flag makes onPostResume rebuild step 3 on return, so the text shows
                        // whether the launcher is now the home screen.
                        ep.edit().putBoolean("assistentWartet", true).apply();
                    }
                });
            }
            View weiter = assKnopf(knoepfe, gesetzt ? t("Weiter ▶", "Next ▶") : t("Später", "Later"), new Runnable() {
                public void run() { assistent(4); }
            });
            // If nothing is left to set, the continue button gets the initial focus.
            if (erster == null) erster = weiter;
        } else if (schritt == 3) {
            boolean an = waechterAn();
            ueber.setText(t("Home-Taste", "Home button"));
            hinweis.setText(an
                    ? t("✔ Erledigt! Die Home-Taste öffnet jetzt immer den GLX Launcher.",
                    "✔ Done! The Home button now always opens GLX Launcher.")
                    : t("Damit die Home-Taste immer den GLX Launcher öffnet, schalte ihn einmal unter Bedienungshilfen ein:\n\n"
                    + "1. Unten auf „Bedienungshilfe öffnen“ drücken\n2. „GLX Launcher“ auswählen\n3. Einschalten und bestätigen\n4. Zweimal Zurück drücken\n\n"
                    + "Der GLX Launcher liest dabei keine Inhalte, er merkt nur, wann die alte Startseite erscheint.",
                    "To make the Home button always open GLX Launcher, switch it on once under Accessibility:\n\n"
                    + "1. Press \"Open accessibility\" below\n2. Select \"GLX Launcher\"\n3. Switch it on and confirm\n4. Press Back twice\n\n"
                    + "GLX Launcher does not read any content, it only notices when the old home screen appears."));
            if (!an) {
                erster = assKnopf(knoepfe, "♿ " + t("Bedienungshilfe öffnen", "Open accessibility"), new Runnable() {
                    public void run() {
                        try {
                            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (Exception e2) {
                            hinweis(t("Bitte manuell öffnen: Einstellungen > Bedienungshilfen.",
                                    "Please open manually: Settings > Accessibility."));
                        }
                        // The flag is set even when the settings screen could not be opened.
                        ep.edit().putBoolean("assistentWartet", true).apply();
                    }
                });
                // The extra default button is offered only on API level 24 and higher.
                if (Build.VERSION.SDK_INT >= 24) {
                    assKnopf(knoepfe, "🏠 " + t("Als Standard wählen", "Set as default"), new Runnable() {
                        public void run() {
                            // The flag is set before the launch, so it is stored even if
                            // startActivity throws.
                            ep.edit().putBoolean("assistentWartet", true).apply();
                            try {
                                startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
                            } catch (Exception e2) {
                                hinweis(t("Auf diesem Gerät nicht möglich, bitte Bedienungshilfe nutzen.",
                                        "Not possible on this device, please use accessibility."));
                            }
                        }
                    });
                }
            }
            View weiter = assKnopf(knoepfe, an ? t("Weiter ▶", "Next ▶") : t("Später", "Later"), new Runnable() {
                public void run() { assistent(4); }
            });
            // Same as on the touch path: without the accessibility button, focus starts on
            // continue.
            if (erster == null) erster = weiter;
        } else {
            ueber.setText(t("Fertig!", "Done!"));
            if (touch) {
                hinweis.setText(t("Tipps:\n"
                        + "• Oben rechts „⚙ Menü“: Wetter, Kalender, Gerät und Einstellungen\n"
                        + "• ⚙ neben einer Reihe: diese Reihe anpassen\n"
                        + "• App lange drücken: Favoriten, Reihen, Kindersperre …",
                        "Tips:\n• Top right \"⚙ Menu\": weather, calendar, device and settings\n"
                        + "• ⚙ next to a row: customise this row\n• Long-press an app: favourites, rows, parental lock …"));
            } else {
                hinweis.setText(t("Tipps:\n"
                        + "• An der ersten App zweimal nach links: Leiste mit Wetter, Kalender, Gerät und Einstellungen\n"
                        + "• Oben die Buttons: Suche, Apps, Netzwerk, Wecker, Einstellungen\n"
                        + "• Lange OK auf einer App: Menü mit Verschieben, Favoriten, Reihen, Kindersperre …",
                        "Tips:\n• At the first app press left twice: panel with weather, calendar, device and settings\n"
                        + "• Buttons at the top: search, apps, network, alarm, settings\n"
                        + "• Long-press OK on an app: menu with move, favourites, rows, parental lock …"));
            }
            erster = assKnopf(knoepfe, "✔ " + t("Los geht's", "Let's go"), new Runnable() {
                public void run() {
                    // Marks the setup as finished.
                    ep.edit().putBoolean("eingerichtet", true).apply();
                    allesNeu(false);
                }
            });
        }
        wurzel.addView(boden, new FrameLayout.LayoutParams(-1, -1));
        overlay = boden;
        // onPostResume reads this tag to recognise step 3, so the "assistent:" prefix and the step
        // number must stay in this form.
        boden.setTag("assistent:" + schritt);
        // Blocks focus into the container of the rows, so D-pad navigation cannot leave the
        // overlay.
        if (reihenScroll != null)
            ((ViewGroup) reihenScroll.getParent()).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        if (erster != null) {
            final View e = erster;
            // Posted so that focus is requested only after the new views are attached and laid
            // out.
            erster.post(new Runnable() {
                public void run() { e.requestFocus(); }
            });
        }
    }

    View assKnopf(LinearLayout zeile, String beschriftung, Runnable aktion) {
        TextView b = knopf(beschriftung, aktion);
        // Button text is 18 sp, scaled by faktor and Kachel.SKALA.
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18 * faktor * Kachel.SKALA);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // On narrow screens the buttons are stacked vertically, so the gap goes above and below;
        // otherwise it goes left and right.
        if (schmal)
            lp.setMargins(0, dp(4), 0, dp(4));
        else
            lp.setMargins(dp(8), 0, dp(8), 0);
        zeile.addView(b, lp);
        return b;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // zurück aus den Systemeinstellungen: Schritt 3 des Assistenten neu aufbauen
        if (ep.getBoolean("assistentWartet", false) && overlay != null
                && String.valueOf(overlay.getTag()).equals("assistent:3")) {
            // The flag is cleared before rebuilding, so returning to the launcher rebuilds step 3
            // only once per settings visit.
            ep.edit().putBoolean("assistentWartet", false).apply();
            assistent(3);
        }
    }

    // ------------------------------------------------------------------
    // Hilfsschnittstellen
    // ------------------------------------------------------------------

    static class RandScroll extends ScrollView {
        final int rand;

        RandScroll(Context c, int rand) {
            super(c);
            this.rand = rand;
        }

        @Override
        protected int computeScrollDeltaToGetChildRectOnScreen(android.graphics.Rect rect) {
            // Works on a copy, so the caller's rectangle is not changed. Widening it by rand makes
            // the scroll stop rand pixels short of the edge.
            android.graphics.Rect r = new android.graphics.Rect(rect);
            r.top -= rand;
            r.bottom += rand;
            return super.computeScrollDeltaToGetChildRectOnScreen(r);
        }
    }

    /**
     * Horizontal counterpart of RandScroll: the margin is applied left and right.
     */
    static class RandHScroll extends HorizontalScrollView {
        final int rand;

        RandHScroll(Context c, int rand) {
            super(c);
            this.rand = rand;
        }

        @Override
        protected int computeScrollDeltaToGetChildRectOnScreen(android.graphics.Rect rect) {
            android.graphics.Rect r = new android.graphics.Rect(rect);
            r.left -= rand;
            r.right += rand;
            return super.computeScrollDeltaToGetChildRectOnScreen(r);
        }
    }

    interface Vorschlaege {
        List<String> holen(String eingabe);
    }

    /** Farbiger Balken in Texthöhe; mit an = false bleibt nur der Abstand. */
    static class Strich extends ReplacementSpan {
        final int farbe;
        final float breite;
        boolean an = true;

        Strich(int farbe, float breite) {
            this.farbe = farbe;
            this.breite = breite;
        }

        @Override
        public int getSize(Paint p, CharSequence t, int a, int b, Paint.FontMetricsInt fm) {
            if (fm != null) {
                // Copies the paint's own font metrics, so the span does not change the line
                // height.
                Paint.FontMetricsInt m = p.getFontMetricsInt();
                fm.ascent = m.ascent;
                fm.descent = m.descent;
                fm.top = m.top;
                fm.bottom = m.bottom;
            }
            // Span width in whole pixels. For example, a width of 6.6 becomes 7.
            return Math.round(breite);
        }

        @Override
        public void draw(Canvas c, CharSequence t, int a, int b, float x, int top, int y, int bottom, Paint p) {
            if (!an)
                return;
            Paint.FontMetrics fm = p.getFontMetrics();
            int alteFarbe = p.getColor();
            Paint.Style alterStil = p.getStyle();
            p.setColor(farbe);
            p.setStyle(Paint.Style.FILL);
            // The bar runs from 95 % of the ascent above the baseline to 90 % of the descent below
            // it.
            c.drawRect(x, y + fm.ascent * 0.95f, x + breite, y + fm.descent * 0.9f, p);
            // The paint is shared with the surrounding text, so its colour and style must be
            // restored.
            p.setColor(alteFarbe);
            p.setStyle(alterStil);
        }
    }

    /** Eine Taste der Bildschirmtastatur. */
    static final class Taste {
        String zeichen;
        int art;
        float gewicht = 1f;
        TextView view;

        /**
         * Every Taste built here takes its weight from g, overriding the default of 1.
         */
        Taste(String z, int k, float g) {
            zeichen = z;
            art = k;
            gewicht = g;
        }
    }
}
