/*
 * Display names for the visual effect spinner, in order. A name's position is the index
 * AdvancedFragment stores in Advanced.visual_effect, so reordering or inserting names changes what
 * saved settings select.
 */
package garsavia.gifcaption;

class VisualEffects {

    public static String[] effects = {
            "None",
            "Gray",
            "Relief",
            "Blurify",
            "Oilify",
            "Neon",
            "Pixelate",
            "TV",
            "Invert",
            "Engrave",
            "Oldify",
            "Sharp",
            "Light",
            "Lomo",
            "HDR",
            "Gauss",
            "Glowify",
            "Sketch",
            "Motion blur",
            "Gotham"



    };
}
