/*
 * Abstract app-widget provider that supplies drawing helpers (rounded cropping, rasterising
 * drawables, tinting) and the update plumbing shared by concrete music widgets. A MusicService
 * broadcast reaches handleBroadcast, which asks the subclass to refresh through updateFromService
 * only when widgets of that provider are placed. Subclasses build RemoteViews and hand them to
 * pushUpdate. performUpdate first has the subclass draw default views through buildViews, then
 * broadcasts the widget name and ids to runtime-registered receivers so live data can follow.
 */
package com.solritra.murglar.common;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import com.solritra.murglar.R;
import com.solritra.murglar.common.app.MurglarApplication;
import com.solritra.murglar.common.library.BaseTrack;
import com.solritra.murglar.common.services.MusicService;

public abstract class BaseMusicWidget extends AppWidgetProvider {

    /**
     * Each corner is a quadratic curve whose control point is the rect's own corner, and a
     * negative radius is clamped to 0, which gives a square corner. Radii are not limited to half
     * a side. Example: rect 0,0,100,100 with tl=10 starts at (10,0) and closes with a curve from
     * (0,10) back to (10,0).
     */
    protected static Path createRoundedPath(RectF rect, float tl, float tr, float bl, float br) {
        final Path path = new Path();
        if (tl < 0) tl = 0;
        if (tr < 0) tr = 0;
        if (bl < 0) bl = 0;
        if (br < 0) br = 0;
        path.moveTo(rect.left + tl, rect.top);
        path.lineTo(rect.right - tr, rect.top);
        path.quadTo(rect.right, rect.top, rect.right, rect.top + tr);
        path.lineTo(rect.right, rect.bottom - br);
        path.quadTo(rect.right, rect.bottom, rect.right - br, rect.bottom);
        path.lineTo(rect.left + bl, rect.bottom);
        path.quadTo(rect.left, rect.bottom, rect.left, rect.bottom - bl);
        path.lineTo(rect.left, rect.top + tl);
        path.quadTo(rect.left, rect.top, rect.left + tl, rect.top);
        path.close();
        return path;
    }

    /**
     * The bitmap size is the intrinsic size times factor, truncated to int, so 24x24 at factor 1.5
     * gives 36x36. A non-positive result, such as a drawable with no intrinsic size, is rejected
     * by Bitmap.createBitmap. Changing the drawable's bounds is a side effect on the caller's
     * object.
     */
    protected static Bitmap createBitmapFromDrawable(final Drawable src, float factor) {
        final Bitmap bitmap = Bitmap.createBitmap((int) (src.getIntrinsicWidth() * factor), (int) (src.getIntrinsicHeight() * factor), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        src.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        src.draw(canvas);
        return bitmap;
    }


    /**
     * The drawable is drawn into a plain w-by-h bitmap, which is then painted through a clamped
     * shader into the rounded path on a second bitmap, so pixels outside the path stay
     * transparent. A null drawable returns null.
     */
    protected static Bitmap createRoundedBitmap(Drawable src, int w, int h, float tl, float tr, float bl, float br) {
        if (src == null) return null;
        final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        src.setBounds(0, 0, w, h);
        src.draw(canvas);
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(output);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        c.drawPath(createRoundedPath(new RectF(0, 0, w, h), tl, tr, bl, br), paint);
        return output;
    }


    /**
     * From API 21 onward the theme-aware Resources overload is used. Older versions load through
     * AppCompat with the application context, where the theme argument plays no part.
     */
    public static Drawable getDrawableCompat(final Resources resources, final int id, final Resources.Theme theme) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return resources.getDrawable(id, theme);
        } else {
            return AppCompatResources.getDrawable(MurglarApplication.getContext(), id);
        }
    }

    protected Drawable getCoverDrawable(Resources res, Bitmap bitmap) {
        // Without a bitmap, the bundled default album art stands in for the cover.
        if (bitmap == null) {
            return res.getDrawable(R.drawable.c_art_album_128);
        }
        return new BitmapDrawable(res, bitmap);
    }

    protected String getSubtitle(BaseTrack track) {
        // Concatenating an empty string turns a null artist name into the text "null" instead of
        // passing null on.
        return track.getArtistName() + "";
    }

    protected boolean hasWidgetInstances(Context context) {
        // The ComponentName is built from getClass(), so only widgets of the runtime subclass
        // count.
        return (AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, getClass())).length > 0);
    }

    public void handleBroadcast(final MusicService service, final String action) {
        // Only the meta-change and play-state-change actions trigger a refresh. Null ids make the
        // subclass push to every widget of the provider.
        if (hasWidgetInstances(service)) {
            if ("com.solritra.murglar.metachanged".equals(action) || "com.solritra.murglar.playstatechanged".equals(action)) {
                updateFromService(service, null);
            }
        }
    }
    /**
     * Pushes the views to the given widgets, or to all widgets of this provider when no ids are given.
     */
    protected void pushUpdate(Context context, int[] appWidgetIds, RemoteViews views) {
        AppWidgetManager af = AppWidgetManager.getInstance(context);
        if (appWidgetIds != null) {
            af.updateAppWidget(appWidgetIds, views);
        } else {
            af.updateAppWidget(new ComponentName(context, getClass()), views);
        }
    }

    public void performUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, String name) {
        // Default views are pushed before the broadcast, so placed widgets show something even if
        // no receiver answers.
        buildViews(context, appWidgetIds);

        Intent updateIntent = new Intent("com.solritra.murglar.appwidgetupdate");
        updateIntent.putExtra("com.solritra.murglarapp_widget_name", name);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // Delivery is limited to receivers registered at runtime, so no manifest-declared receiver
        // is started by this broadcast.
        updateIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        context.sendBroadcast(updateIntent);
    }

    public static Drawable getTintedDrawable(Context context, int drawableResId, int color) {
        // mutate() gives this drawable its own state, so tinting it does not recolour other users
        // of the same resource; wrap lets DrawableCompat tint it on older API levels.
        Drawable drawable = DrawableCompat.wrap(getDrawableCompat(context.getResources(), drawableResId, context.getTheme()).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    /**
     * Builds the widget's default views and pushes them to the given widgets.
     */
    protected abstract void buildViews(Context context, int[] appWidgetIds);

    /**
     * Updates the widget's text and artwork
     */
    public abstract void updateFromService(MusicService service, int[] widgetIds);
}
