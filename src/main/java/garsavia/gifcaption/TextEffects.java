/*
 * Display names for text effects; a name's array position is the index stored in
 * Advanced.text_effect.
 */
package garsavia.gifcaption;

class TextEffects {

    public static String[] effects = {
            "None",
            "Large letters"
    };
}
