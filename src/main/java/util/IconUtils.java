package util;

import android.os.Build;

/**
 * Chooses between the vector and the bitmap notification icons.
 */
public class IconUtils {

    /**
     * Notification icons from vector drawables are drawn from Lollipop on.
     */
    public static boolean useVectorIcons() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
