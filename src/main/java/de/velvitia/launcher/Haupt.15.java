package de.velvitia.launcher;
import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;

public class Haupt extends Activity {

    FrameLayout wurzel;
    SharedPreferences ep;
    Design d;
    boolean touch, german;
    int geraet;
    float faktor = 1f;

    interface Eingabe { void fertig(String text); }
    interface Auswahl { void gewaehlt(int index); }
    interface Ebene { Punkte bauen(); }

    /** Ein Menüblatt: Texte, Werte, Aktionen, optional Icons. */
    final class Punkte {
        final String titel;
        final List<String> texte = new ArrayList<>();
        final List<String> werte = new ArrayList<>();
        final List<Runnable> aktionen = new ArrayList<>();
        final List<android.graphics.drawable.Drawable> bilder = new ArrayList<>();
        int aktiv = -1;
        Punkte(String t) { titel = t; }
        Punkte add(String t, String w, Runnable a) {
            // The four lists stay parallel, and every entry gets a picture slot that is null by
            // default.
            texte.add(t); werte.add(w); aktionen.add(a); bilder.add(null);
            return this;
        }
        Punkte add(String t, String w, android.graphics.drawable.Drawable d, Runnable a) {
            // This replaces the null slot just added, keeping the lists the same length.
            add(t, w, a); bilder.set(bilder.size() - 1, d);
            return this;
        }
    }

    /** Eine Taste der eigenen Tastatur. */
    static final class Taste {
        android.widget.TextView view;
        String zeichen;
        int art;
        float gewicht = 1f;    // Breiten-Anteil innerhalb der Reihe
        Taste(String z, int k, float g) { zeichen = z; art = k; gewicht = g; }
    }

    Eingabe sprachZiel, sprachRueck, sprachTeil;
    android.speech.SpeechRecognizer erkenner;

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
        final java.util.List<String> w = new ArrayList<>();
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
        w.addAll(werte);
        String gewaehlt = ep.getString("sprachDienst", "");
        auswahl(t("Spracherkennung wählen", "Choose speech recognition"), labels,
                Math.max(0, w.indexOf(gewaehlt)), i -> {
                    ep.edit().putString("sprachDienst", w.get(i)).apply();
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
    static void tippen(StringBuilder sb, int[] cursor, String zeichen, int max) {
        // cursor is a one-element array so the caller sees the new position, and a cursor past the
        // end is clamped. Example: "ab" with cursor 5, inserting "c" gives "abc" and cursor 3.
        int p = Math.min(cursor[0], sb.length());
        sb.insert(p, zeichen);
        cursor[0] = p + zeichen.length();
    }

    /** Löscht links vom Cursor. */
    static void loeschenTaste(StringBuilder sb, int[] cursor, int min) {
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
            // against the installed "0.3.3". The same literal is shown when nothing is pending.
            boolean hat = neu.length() > 0 && Update.neuer(neu, "0.3.3");
            p.add("⬇ " + (hat ? t("Update installieren", "Install update") : t("Jetzt nach Updates suchen", "Check for updates now")),
                  hat ? ep.getString("updateNeu", "") : t("Installiert: ", "Installed: ") + "0.3.3", () -> updatePruefen(false));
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
        final int[] werte = stufen;
        auswahl(titel, liste, aktiv, i -> {
            ep.edit().putInt(key, werte[i]).apply();
            allesNeu(true);
        });
    }

    int randWert;
    View randAnsicht;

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

}
