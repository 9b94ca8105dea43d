package de.velvitia.launcher;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Haupt extends Activity {
	Daten daten;
	Design d;
	SharedPreferences ep;
	boolean touch;
	LinearLayout reihenBox;
	FrameLayout menuePanel;
	FrameLayout wurzel;
	final Handler ui = new Handler(Looper.getMainLooper());
	final ExecutorService arbeit = Executors.newSingleThreadExecutor();

	Kachel verschieben;
	Kachel menueKachel;
	long programmeStand;
	Eingabe sprachTeil;
	Eingabe sprachZiel;

	static final class App {
		String pkg, name, komp;
		long installiert;
		Drawable sym;
		Drawable banner;
		Intent start;
	}

	final Map<String, App> apps = new LinkedHashMap<>();
	IconPaket iconPaket;

	List<Programme.Prog> weiterCache = new ArrayList<>();
	List<Programme.Kanal> kanaeleCache = new ArrayList<>();

	/**
	 * Sized in bytes through getByteCount: 24 * 1024 * 1024 = 25,165,824. Least recently used
	 * bitmaps are evicted beyond that.
	 */
	final LruCache<String, Bitmap> bildCache =
			new LruCache<String, Bitmap>(24 * 1024 * 1024) {
		@Override protected int sizeOf(String k, Bitmap v) { return v.getByteCount(); }
	};
	final Set<String> bildLaedt = new HashSet<>();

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
			if (ergebnisse.length > 0 && ergebnisse[0] == 0 && sprachZiel != null) {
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
			if (ergebnisse.length > 0 && ergebnisse[0] == 0) videoWahl();
			else hinweis(t("Ohne Zugriff auf Videos geht das leider nicht.", "Without access to videos this does not work."));
		}
		if (code == 7 && ergebnisse.length > 0 && ergebnisse[0] == 0) {
			eigenesBild();
		} else if (code == 7) {
			hinweis(t("Ohne Zugriff auf Bilder geht das leider nicht.", "Without access to pictures this does not work."));
		}
		if (code == 8) {
			if (bilderErlaubt()) rahmenNaechstes(true);
			else hinweis(t("Ohne Zugriff auf Bilder geht das leider nicht.", "Without access to pictures this does not work."));
		}
		if (code == 12) {
			if (ergebnisse.length > 0 && ergebnisse[0] == 0) {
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

	Runnable offeneSeite;
	View overlay;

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
		final Daten.Reihe tragReihe = new Daten.Reihe("ordnerinhalt", "eigen");
		tragReihe.apps.addAll(o.apps);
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

	interface Eingabe { void fertig(String text); }
	interface Auswahl { void gewaehlt(int i); }
}
