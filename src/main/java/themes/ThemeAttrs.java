package themes;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads values of the current theme.
 */
public final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /**
     * The color the theme gives the attribute, or 0 when it gives none.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray array = context.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }
}
