package imageloading;

import android.graphics.Bitmap;

import androidx.palette.graphics.Palette;

/**
 * A loaded picture together with the colour palette taken from it.
 */
public class PaletteBitmap {
    private final Bitmap bitmap;
    private final Palette palette;

    public PaletteBitmap(Bitmap bitmap, Palette palette) {
        this.bitmap = bitmap;
        this.palette = palette;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Palette getPalette() {
        return palette;
    }
}
