/*
 * Reads an icon pack's appfilter mapping into a map from component string to drawable name, then
 * resolves those names to drawables from the pack's own resources. installierte finds candidate
 * packs by asking the package manager which activities answer four theme intent actions. laden has
 * to run before symbol, because it sets res and fills karte; until then symbol returns null. Each
 * item entry is stored under its full component and, the first time that package appears, under
 * the bare package name too.
 */
package de.velvitia.launcher;

// Liest eine Icon-Pack-APK generisch: appfilter.xml -> {Komponente -> Symbolname}.
final class IconPaket {

    /**
     * Package of the pack; it is used both to open its resources and as the package for identifier
     * lookups in symbol.
     */
    final String paket;
    /**
     * Keys are component strings with the ComponentInfo{ prefix and closing brace removed, plus
     * bare package names; values are drawable names inside the pack.
     */
    final java.util.Map<String, String> karte = new java.util.HashMap<>();
    /**
     * Set by laden; it stays null if the pack's resources could not be opened, and symbol then
     * returns null.
     */
    android.content.res.Resources res;

    IconPaket(String paket) {
        this.paket = paket;
    }

    // Alle installierten Icon-Packs: Paket -> Anzeigename.
    static java.util.Map<String, String> installierte(android.content.Context ctx) {
        // A LinkedHashMap keeps packs in the order found; a package that answers several actions
        // stays at its first position, and its label is put again for each action.
        java.util.Map<String, String> karte = new java.util.LinkedHashMap<>();
        android.content.pm.PackageManager pm = ctx.getPackageManager();
        String[] aktionen = {"org.adw.launcher.THEMES", "com.novalauncher.THEME",
            "com.gau.go.launcherex.theme", "com.teslacoilsw.launcher.THEME"};
        for (String aktion : aktionen) {
            // Each action is queried separately, so a failing query loses only that action's
            // results.
            try {
                java.util.List<android.content.pm.ResolveInfo> treffer =
                    pm.queryIntentActivities(new android.content.Intent(aktion), 0);
                for (android.content.pm.ResolveInfo ri : treffer)
                    karte.put(ri.activityInfo.packageName, String.valueOf(ri.loadLabel(pm)));
            } catch (Exception ignored) {}
        }
        return karte;
    }

    // Liest appfilter.xml aus dem Paket. true, wenn es verwertbare Einträge gibt.
    boolean laden(android.content.Context ctx) {
        java.io.InputStream in = null;
        org.xmlpull.v1.XmlPullParser parser = null;
        try {
            android.content.pm.PackageManager pm = ctx.getPackageManager();
            res = pm.getResourcesForApplication(paket);
            int id = res.getIdentifier("appfilter", "xml", paket);
            // An id of 0 means the pack has no xml resource named appfilter, so the assets file is
            // tried instead.
            if (id != 0) {
                parser = res.getXml(id);
            } else {
                // Sonst appfilter.xml aus den Assets lesen.
                try {
                    in = res.getAssets().open("appfilter.xml");
                    org.xmlpull.v1.XmlPullParserFactory fabrik =
                        org.xmlpull.v1.XmlPullParserFactory.newInstance();
                    parser = fabrik.newPullParser();
                    parser.setInput(in, "UTF-8");
                } catch (Exception ignored) {}
            }
            // The parser is null when neither source could be opened.
            if (parser == null) return false;
            int ev = parser.getEventType();
            while (ev != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
                if (ev == org.xmlpull.v1.XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    String komp = parser.getAttributeValue(null, "component");
                    String sym = parser.getAttributeValue(null, "drawable");
                    if (komp != null && sym != null && komp.startsWith("ComponentInfo{")) {
                        // Example: "ComponentInfo{com.a/com.a.Main}" becomes "com.a/com.a.Main";
                        // the last character is dropped on the assumption that it is the closing
                        // brace.
                        String ci = komp.substring("ComponentInfo{".length(), komp.length() - 1);
                        karte.put(ci, sym);
                        int z = ci.indexOf('/');
                        // z > 0 rules out an empty package part; the first entry seen for a
                        // package wins, and later activities of the same package do not overwrite
                        // it.
                        if (z > 0 && !karte.containsKey(ci.substring(0, z)))
                            karte.put(ci.substring(0, z), sym); // zweiter Schlüssel: Paketname
                    }
                }
                ev = parser.next();
            }
            // Returns true only when at least one item was stored; any Throwable while opening or
            // parsing gives false.
            return karte.size() > 0;
        } catch (Throwable t) {
            return false;
        } finally {
            // The pack's xml parser and the asset stream are let go once the file is read.
            try { if (parser instanceof AutoCloseable) ((AutoCloseable) parser).close(); if (in != null) in.close(); } catch (Exception ignored) {}
        }
    }

    // Symbol für ein Programm — geprüft wird Komponente, dann Paketname. Null, wenn keins.
    android.graphics.drawable.Drawable symbol(String ci, String paket) {
        String sym = karte.get(ci);
        if (sym == null) sym = karte.get(paket);
        if (sym == null || res == null) return null;
        try {
            // The name is resolved in the pack's package (this.paket), not in the package passed
            // in for the app.
            int id = res.getIdentifier(sym, "drawable", this.paket);
            return id == 0 ? null : res.getDrawable(id, null);
        } catch (Throwable t) {
            return null;
        }
    }

    // Anzeigenamen aller Pakete der Karte.
    static java.util.List<String> namen(java.util.Map<String, String> karte) {
        // Given the map from installierte, this returns the display names in the same order as its
        // keys, in a new list separate from the map.
        java.util.List<String> l = new java.util.ArrayList<>(karte.values());
        return l;
    }
}
