package util;

import android.content.Context;

/**
 * Colours of icons drawn over the app's surfaces.
 */
public class ThemeColors {

    /**
     * Secondary text colour: light over a dark background, dark over a light one.
     */
    public static int getIconColor(Context context, boolean dark) {
        return dark ? 0xB3FFFFFF : 0x8A000000;
    }
}
