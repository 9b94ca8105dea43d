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
    static final String[] WIDGET_IDS = {"uhr", "analog", "weltuhr", "datum", "wetter", "wetter7", "sonne", "mond",
            "kalender", "feiertag", "countdown", "timer", "musik", "notiz", "bilder", "akku", "speicher", "netz"};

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
    static final String[] MEDIEN_WORT = {"ard", "zdf", "rtl", "rtl+", "joyn", "wow", "arte", "3sat", "funk", "kika",
            "phoenix", "mediathek", "prime", "max", "kino", "filme", "serien", "stream"};
    static final String[] MENGEN = {"weiterAus", "weiterWeg"};
    static final String[] LANGE = {"timerLetzt", "updateGeprueft", "timerEnde", "sicherungZeit"};

    Design d;
    boolean german;
    SharedPreferences ep;
    Daten daten;
    IconPaket iconPaket;

    /** Skaliert Abstände, Breiten und kleine Schrift für die gewählte Gerätegröße. */
    float faktor = 1f;
    /** 0 Fernseher, 1 Tablet, 2 Handy. */
    int geraet;
    boolean touch;
    /** Bildschirm schmaler als 700 dp. */
    boolean schmal;
    final Handler ui = new Handler(Looper.getMainLooper());
    /** Ein Hintergrund-Thread für teure Arbeit wie Bitmaps. */
    final ExecutorService arbeit = Executors.newSingleThreadExecutor();

    final Wetter wetter = new Wetter();

    static final class App {
        String komp, name, pkg; Intent start;
        long installiert;
        Drawable banner, sym;
    }

    interface Eingabe { void fertig(String text); }

    interface Vorschlaege { List<String> holen(String text); }

    final Map<String,App> apps = new LinkedHashMap<>();
    String fokusMerk = "";
    boolean appsGeaendert;

    final List<Kachel> widgetKacheln = new ArrayList<>();

    TextView datumText;
    View dunkel;
    SpeechRecognizer erkenner;
    String fokusZiel;
    List<Boolean> glxHellListe;
    ImageView hgApp;
    ImageView hgBild;
    Bitmap hgGrund;
    boolean kalRasterFokus;
    boolean kalSeiteFokusRaster;
    View kalSeiteRaster;
    int kalTag;
    int kalenderMonat;
    KalSync.Konto kontoEntwurf;
    View kopfZeile;
    TextView leisteTipp;
    TextView linksPille;
    View linksVon;
    long linksZeit;
    boolean mehrGeladen;
    boolean mehrLaedt;
    List<Ebene> menueMerk;
    TextView netzText;
    boolean nurWaehlen;
    Runnable offeneSeite;
    View overlay;
    long programmeStand;
    Bitmap rahmenBild;
    boolean rahmenLaedt;
    long rahmenZuletzt;
    View randAnsicht;
    int randWert;
    boolean rechtVorher;
    LinearLayout reihenBox;
    ScrollView reihenScroll;
    LinearLayout seite;
    boolean seiteOffen;
    Daten.Reihe seiteReihe;
    View seiteSchleier;
    Kachel seiteVon;
    View seiteZurueckKnopf;
    Eingabe sprachRueck;
    Eingabe sprachTeil;
    Eingabe sprachZiel;
    View sucheKnopf;
    boolean termineLaedt;
    long timerEnde;
    long timerRest;
    Ringtone timerTon;
    int uhrTab;
    TextView uhrText;
    Kachel verschieben;
    Daten.Reihe verschiebenReihe;
    Vorschlaege vorschlag;
    boolean weiterBeobachtet;
    TextView wetterText;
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
    /** Fasst schnell aufeinanderfolgende Änderungen zusammen und lädt die Programme erst danach neu. */
    final ContentObserver weiterBeobachter = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override public void onChange(boolean an) {
            // Each change restarts the 1.5 s wait, so a burst of changes triggers one reload.
            ui.removeCallbacks(programmeSpaet);
            ui.postDelayed(programmeSpaet, 1500);
        }
    };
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

    // 24 MB für Bilder.
    final LruCache<String,Bitmap> bildCache = new LruCache<String,Bitmap>(24*1024*1024) {
        // Sizes are counted in bytes, so the 24 MB limit holds e.g. three 1920x1080 ARGB_8888
        // bitmaps of about 8.3 MB each.
        @Override protected int sizeOf(String k, Bitmap v) { return v.getByteCount(); }
    };
    final Set<String> bildLaedt = new HashSet<>();

    long stoppStart, stoppGesamt; boolean stoppLaeuft; final List<Long> stoppRunden = new ArrayList<>();
    final Runnable sekundenTakt = new Runnable() { @Override public void run() {
        ui.removeCallbacks(this);
        if(timerEnde > 0 && System.currentTimeMillis() >= timerEnde) timerFertig();
        widgetsNeu();
        // Stops rescheduling itself once neither the timer nor the stopwatch is running; it must
        // be posted again to restart.
        if(timerLaeuft() || stoppLaeuft) ui.postDelayed(this, 250);
    }};

    String uhrFokus = "";

    final Runnable rahmenTakt = new Runnable() { @Override public void run() {
        ui.removeCallbacks(this);
        if(bilderWidgetDa()) {
            rahmenNaechstes(false);
        }
    }};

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
                final Bitmap fertig=b;
                hgApp.setImageBitmap(fertig);
                hgApp.animate().alpha(0.85f).setDuration(420).start();
            }
        }
    }};

    interface Ebene { Punkte bauen(); }
    final List<Ebene> stapel = new ArrayList<>();
    final List<Integer> stapelFokus = new ArrayList<>();
    int menueMerkFokus = -1;
    int menueFokus = -1;
    Kachel menueKachel;
    FrameLayout menuePanel;
    View menueVorher;

    final Map<String,String[]> ortCache = new HashMap<>();
    final List<Wetter> mehrWetter = new ArrayList<>();
    final ExecutorService kalPool = Executors.newSingleThreadExecutor();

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
            daten.speichern();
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
}
