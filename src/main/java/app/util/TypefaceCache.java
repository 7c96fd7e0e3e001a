package app.util;

import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Cache of loaded typefaces by font name.
 */
public class TypefaceCache {
    public static HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

    public static Typeface getTypeface(String font) {
        return typefaces.containsKey(font) ? typefaces.get(font) : null;
    }
}
