/*
 * Holds the launcher's editable state (rows, custom labels, hidden and locked packages, a recent
 * list and folders) and keeps it as one JSON string under the key "json" in the private
 * preferences file "daten". The constructor passes that string to laden, which clears every
 * collection and rebuilds it. On empty or unparsable input laden falls back to standard, and it
 * then re-adds any missing built-in rows. Callers change the public collections directly, and
 * nothing is written until speichern serializes everything through alsJson; benutzt calls it
 * itself. A row's app list points to a folder through the ORDNER prefix plus the folder id.
 */
package de.velvitia.launcher;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Haelt alles Veraenderbare: Reihen, Umbenennungen, ausgeblendete Apps,
 * gesperrte Apps, die zuletzt benutzten und die Ordner.
 * Wird als JSON in den Einstellungen gespeichert.
 */
final class Daten {

    /**
     * Values for Reihe.stil; a row without a stored style gets STIL_BANNER.
     */
    static final int STIL_SYMBOL = 0, STIL_BANNER = 1, STIL_POSTER = 2;
    /**
     * Row types; standard and laden also use them as the ids of the built-in rows, creating those
     * rows with id equal to typ.
     */
    static final String FAV = "fav", WEITER = "weiter", KANAELE = "kanaele",
            ZULETZT = "zuletzt", WIDGETS = "widgets", EINGAENGE = "eingaenge",
            ALLE = "alle", EIGEN = "eigen";
    static final String ORDNER = "ordner:"; // Praefix fuer Ordner in der App-Liste einer Reihe: "ordner:ID"

    /**
     * A named group of package names, stored in the ordner map under its id.
     */
    static final class Ordner {
        String id, name = "";
        final List<String> apps = new ArrayList<>();

        Ordner(String id) {
            this.id = id;
        }
    }

    /**
     * One row: typ selects its kind, and apps holds package names or ORDNER entries in stored
     * order.
     */
    static final class Reihe {
        String id, typ, name = "";
        boolean sichtbar = true;
        int stil = STIL_BANNER, groesse = 1;
        final List<String> apps = new ArrayList<>();

        Reihe(String id, String typ) {
            this.id = id;
            this.typ = typ;
        }

        /**
         * Only FAV and EIGEN rows count as user-owned lists; ordnerFrei depends on this.
         */
        boolean eigeneListe() {
            return typ.equals(FAV) || typ.equals(EIGEN);
        }
    }

    final List<Reihe> reihen = new ArrayList<>();
    final Map<String, String> namen = new HashMap<>();
    final Set<String> versteckt = new HashSet<>();
    final Set<String> gesperrt = new HashSet<>();
    final List<String> zuletzt = new ArrayList<>();
    /**
     * LinkedHashMap keeps insertion order, so alsJson writes folders in the order they were loaded
     * or added.
     */
    final Map<String, Ordner> ordner = new LinkedHashMap<>();
    final SharedPreferences sp;

    Daten(Context c) {
        sp = c.getSharedPreferences("daten", Context.MODE_PRIVATE);
        laden(sp.getString("json", ""));
    }

    /** Der Ordner, in dem diese App liegt - oder null. */
    Ordner ordnerVon(String pkg) {
        // Linear scan; if a package sits in several folders, the first one in insertion order is
        // returned.
        for (Ordner o : ordner.values()) if (o.apps.contains(pkg)) return o;
        return null;
    }

    /** Ist dieser Ordner frei - also auf keiner eigenen Reihe zu Hause? */
    boolean ordnerFrei(Ordner o) {
        // Only FAV and EIGEN rows are checked, so a folder referenced only from other row types
        // still counts as free.
        for (Reihe r : reihen) if (r.eigeneListe() && r.apps.contains(ORDNER + o.id)) return false;
        return true;
    }

    /** Fuer Erstinstallationen oder kaputte Einstellungen. */
    void standard() {
        // Only reihen is reset; the other collections keep their contents, which laden has already
        // cleared before it gets here.
        reihen.clear();
        Reihe r = new Reihe(FAV, FAV);
        r.stil = STIL_BANNER;
        r.groesse = 2;
        reihen.add(r);
        reihen.add(new Reihe(WEITER, WEITER));
        reihen.add(new Reihe(KANAELE, KANAELE));
        r = new Reihe(ZULETZT, ZULETZT);
        r.stil = STIL_BANNER;
        r.groesse = 1;
        r.sichtbar = false;
        reihen.add(r);
        r = new Reihe(WIDGETS, WIDGETS);
        r.groesse = 1;
        reihen.add(r);
        r = new Reihe(EINGAENGE, EINGAENGE);
        r.stil = STIL_SYMBOL;
        r.groesse = 0;
        reihen.add(r);
        r = new Reihe(ALLE, ALLE);
        r.stil = STIL_SYMBOL;
        r.groesse = 1;
        reihen.add(r);
    }

    boolean leer() {
        // Checks the stored string, not memory, so this stays true after standard until the first
        // speichern.
        return sp.getString("json", "").length() == 0;
    }

    /** Eine Reihe nach ihrer id finden - oder null. */
    Reihe finde(String id) {
        // Ids are compared exactly and the first matching row wins.
        for (Reihe r : reihen) if (r.id.equals(id)) return r;
        return null;
    }

    void benutzt(String pkg) {
        // Removing before inserting at 0 moves an existing entry to the front instead of
        // duplicating it: [a,b,c] with c becomes [c,a,b], then the list is trimmed to 14.
        zuletzt.remove(pkg);
        zuletzt.add(0, pkg);
        while (zuletzt.size() > 14) zuletzt.remove(zuletzt.size() - 1);
        // Every call writes the whole state, not just the recent list.
        speichern();
    }

    JSONObject alsJson() {
        JSONObject o = new JSONObject();
        try {
            JSONArray ra = new JSONArray();
            for (Reihe r : reihen) {
                JSONObject ro = new JSONObject();
                ro.put("id", r.id);
                ro.put("typ", r.typ);
                ro.put("name", r.name);
                ro.put("sichtbar", r.sichtbar);
                ro.put("stil", r.stil);
                ro.put("groesse", r.groesse);
                JSONArray aa = new JSONArray();
                for (String s : r.apps) aa.put(s);
                ro.put("apps", aa);
                ra.put(ro);
            }
            o.put("reihen", ra);
            JSONObject no = new JSONObject();
            for (Map.Entry<String, String> e : namen.entrySet()) no.put(e.getKey(), e.getValue());
            o.put("namen", no);
            // versteckt and gesperrt are HashSets, so their array order can differ between saves.
            o.put("versteckt", new JSONArray(versteckt));
            o.put("gesperrt", new JSONArray(gesperrt));
            o.put("zuletzt", new JSONArray(zuletzt));
            JSONArray oa = new JSONArray();
            for (Ordner x : ordner.values()) {
                JSONObject oo = new JSONObject();
                oo.put("id", x.id);
                oo.put("name", x.name);
                oo.put("apps", new JSONArray(x.apps));
                oa.put(oo);
            }
            o.put("ordner", oa);
        } catch (Exception e) {
        }
        return o;
    }

    void laden(String js) {
        reihen.clear();
        namen.clear();
        versteckt.clear();
        gesperrt.clear();
        zuletzt.clear();
        ordner.clear();
        // Null or empty input, as on first start, yields the default rows.
        if (js == null || js.length() == 0) {
            standard();
            return;
        }
        try {
            JSONObject o = new JSONObject(js);
            JSONArray ra = o.optJSONArray("reihen");
            if (ra != null) for (int i = 0; i < ra.length(); i++) {
                JSONObject r = ra.getJSONObject(i);
                // optString yields "" for a missing id or typ, so typ is never null and
                // eigeneListe cannot fail on loaded rows.
                Reihe x = new Reihe(r.optString("id"), r.optString("typ"));
                x.name = r.optString("name", "");
                x.sichtbar = r.optBoolean("sichtbar", true);
                // These fallbacks match the field defaults in Reihe.
                x.stil = r.optInt("stil", STIL_BANNER);
                x.groesse = r.optInt("groesse", 1);
                JSONArray aa = r.optJSONArray("apps");
                if (aa != null) for (int j = 0; j < aa.length(); j++) x.apps.add(aa.getString(j));
                reihen.add(x);
            }
            JSONObject no = o.optJSONObject("namen");
            if (no != null) {
                Iterator<String> it = no.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    namen.put(k, no.getString(k));
                }
            }
            liste(o.optJSONArray("versteckt"), versteckt);
            liste(o.optJSONArray("gesperrt"), gesperrt);
            JSONArray za = o.optJSONArray("zuletzt");
            if (za != null) for (int i = 0; i < za.length(); i++) zuletzt.add(za.getString(i));
            JSONArray oa = o.optJSONArray("ordner");
            if (oa != null) for (int i = 0; i < oa.length(); i++) {
                JSONObject oo = oa.getJSONObject(i);
                Ordner x = new Ordner(oo.optString("id"));
                x.name = oo.optString("name", "");
                JSONArray aa = oo.optJSONArray("apps");
                if (aa != null) for (int j = 0; j < aa.length(); j++) x.apps.add(aa.getString(j));
                // A repeated id replaces the earlier folder's contents, while the map keeps the
                // first key's position.
                ordner.put(x.id, x);
            }
        } catch (Exception e) {
            // Only the rows are reset here; labels, sets and folders read before the failing entry
            // stay loaded.
            standard();
        }
        // Fehlende fest eingebaute Reihen ergaenzen
        for (String id : new String[]{FAV, ZULETZT, WIDGETS, EINGAENGE, ALLE}) {
            // Missing built-in rows are appended at the end with the default style, size 1 and
            // visible.
            if (finde(id) == null) reihen.add(new Reihe(id, id));
        }
        // FAV is guaranteed to exist after the loop above, so pos is the slot right after it.
        int pos = reihen.indexOf(finde(FAV)) + 1;
        // Both rows go in at the same pos, so inserting KANAELE first and then WEITER leaves FAV,
        // WEITER, KANAELE, as in standard.
        if (finde(KANAELE) == null) reihen.add(pos, new Reihe(KANAELE, KANAELE));
        if (finde(WEITER) == null) reihen.add(pos, new Reihe(WEITER, WEITER));
    }

    /**
     * Duplicates collapse because the target is a set, and a null element becomes "" through
     * optString.
     */
    static void liste(JSONArray a, Set<String> ziel) {
        if (a == null) return;
        for (int i = 0; i < a.length(); i++) ziel.add(a.optString(i));
    }

    void speichern() {
        // apply writes to disk asynchronously and does not report failures.
        sp.edit().putString("json", alsJson().toString()).apply();
    }
}
