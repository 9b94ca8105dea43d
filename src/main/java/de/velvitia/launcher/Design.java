/*
 * Defines the fixed colour themes as immutable Design values in the ALLE array. Each value carries
 * an id, a German and an English label, ten ARGB colours and two flags. finde looks a theme up by
 * id and falls back to the first entry, so an unknown, stale or null id yields the "glx" theme.
 */
package de.velvitia.launcher;

/**
 * Die festen Farbthemen.
 */
final class Design {
    /**
     * id is the key finde compares against; name and nameEn hold the two labels, for example
     * Dunkel and Dark.
     */
    final String id, name, nameEn;
    /**
     * ARGB values; every entry in ALLE uses alpha 0xFF, so all colours are fully opaque.
     */
    final int hg, flaeche, flaeche2, text, text2, akzent, akzentText, linie, auswahl, gefahr;
    /**
     * Set only for glx, ozean and abend.
     */
    final boolean leuchten;
    /**
     * Set only for hell, sand, lavendel and silbermuschel.
     */
    final boolean hell;       // helles Design

    /**
     * The entries in ALLE pass all colours by position, so reordering these parameters would
     * silently swap colours in every theme without a compile error.
     */
    Design(String id, String name, String nameEn, int hg, int flaeche,
           int flaeche2, int text, int text2, int akzent, int akzentText,
           int linie, int auswahl, int gefahr, boolean leuchten, boolean hell) {
        this.id = id;
        this.name = name;
        this.nameEn = nameEn;
        this.hg = hg;
        this.flaeche = flaeche;
        this.flaeche2 = flaeche2;
        this.text = text;
        this.text2 = text2;
        this.akzent = akzent;
        this.akzentText = akzentText;
        this.linie = linie;
        this.auswahl = auswahl;
        this.gefahr = gefahr;
        this.leuchten = leuchten;
        this.hell = hell;
    }

    /**
     * Order matters: index 0 is the fallback for finde, and ids must stay unique because finde
     * returns the first match.
     */
    static final Design[] ALLE = {
            new Design("glx", "GLX Neon", "GLX Neon",
                    0xFF070D16, 0xFF0C1624, 0xFF12203A, 0xFFE6F3FF, 0xFF8FA7C2,
                    0xFF18C8FF, 0xFF04121C, 0xFF1B2D47, 0xFF0F3554, 0xFFFF5D6C, true, false),
            new Design("dunkel", "Dunkel", "Dark",
                    0xFF151618, 0xFF1D1F22, 0xFF26292D, 0xFFECECEC, 0xFF9A9EA5,
                    0xFF5AA9FF, 0xFF08121E, 0xFF30343A, 0xFF2B3A4F, 0xFFFF6B6B, false, false),
            new Design("hell", "Hell", "Light",
                    0xFFEEF2F7, 0xFFFFFFFF, 0xFFF3F6FA, 0xFF16202C, 0xFF5D6B7C,
                    0xFF0A72D6, 0xFFFFFFFF, 0xFFDDE3EA, 0xFFDCEBFB, 0xFFD42A3B, false, true),
            new Design("oled", "Schwarz", "Black",
                    0xFF000000, 0xFF000000, 0xFF0D0D0D, 0xFFF2F2F2, 0xFF8A8A8A,
                    0xFF18C8FF, 0xFF000000, 0xFF1C1C1C, 0xFF0B2533, 0xFFFF5D6C, false, false),
            new Design("ozean", "Ozean", "Ocean",
                    0xFF06191D, 0xFF0A242A, 0xFF0F3139, 0xFFDDF6F4, 0xFF86B3B0,
                    0xFF2FE0C4, 0xFF03201B, 0xFF164149, 0xFF0F4A4B, 0xFFFF7A6B, true, false),
            new Design("wald", "Wald", "Forest",
                    0xFF0D1510, 0xFF131F17, 0xFF1A2A1F, 0xFFE5F1E6, 0xFF93AB97,
                    0xFF6FDC7D, 0xFF0B1D0E, 0xFF25392B, 0xFF21422A, 0xFFFF7B6B, false, false),
            new Design("abend", "Abendrot", "Sunset",
                    0xFF170F1C, 0xFF21152A, 0xFF2C1C37, 0xFFF6E9F2, 0xFFB39BB0,
                    0xFFFF8A3D, 0xFF1E0D02, 0xFF3A2747, 0xFF46284A, 0xFFFF5B7A, true, false),
            new Design("rubin", "Rubin", "Ruby",
                    0xFF140A0D, 0xFF1E0F14, 0xFF2A151C, 0xFFF7E7EA, 0xFFB8949B,
                    0xFFFF4D6D, 0xFF22030A, 0xFF3A1D26, 0xFF4A1A27, 0xFFFFB03B, false, false),
            // helle Paletten
            new Design("sand", "Sand", "Sand",
                    0xFFF3EDE2, 0xFFFBF7F0, 0xFFF1E9DC, 0xFF2B241A, 0xFF7A6B55,
                    0xFFB5651D, 0xFFFFFFFF, 0xFFE2D6C3, 0xFFF0DCC0, 0xFFC0392B, false, true),
            new Design("lavendel", "Lavendel", "Lavender",
                    0xFFF1EEF9, 0xFFFFFFFF, 0xFFF6F3FD, 0xFF231D33, 0xFF6C6487,
                    0xFF7B4FE0, 0xFFFFFFFF, 0xFFE3DDF3, 0xFFE8DEFC, 0xFFD42A5B, false, true),
            new Design("silbermuschel", "Silbermuschel", "Silver Shell",
                    0xFFE6D9B4, 0xFFF8F1DF, 0xFFEFE3C4, 0xFF1F3D2A, 0xFF5E6A4C,
                    0xFF2F5D3A, 0xFFF8F1DF, 0xFFC4A24F, 0xFFEAD8A0, 0xFFA8322D, false, true),
            // Hoher Kontrast - reines Schwarz mit reinem Weiss und Gelb
            new Design("kontrast", "Hoher Kontrast", "High contrast",
                    0xFF000000, 0xFF000000, 0xFF111111, 0xFFFFFFFF, 0xFFFFE500,
                    0xFFFFE500, 0xFF000000, 0xFFFFFFFF, 0xFF333333, 0xFFFF4040, false, false),
    };

    /** Das Design mit dieser id, sonst das erste. */
    static Design finde(String id) {
        // equals with a null argument returns false, so finde(null) also reaches the fallback.
        for (Design d : ALLE) if (d.id.equals(id)) return d;
        // Any id not in the array, for example one from a removed theme, falls back to the first
        // design instead of failing.
        return ALLE[0];
    }
}
