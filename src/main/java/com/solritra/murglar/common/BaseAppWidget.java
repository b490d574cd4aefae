/*
 * Base class for home-screen widget providers that draw music playback state. Each subclass builds
 * its RemoteViews in updateWidgets, either from a plain Context or from the running MusicService,
 * and pushes them through updateViews. broadcastUpdate refreshes the widgets and then announces
 * the refresh to receivers registered at runtime. onServiceAction refreshes every placed instance
 * when playback metadata or play state changes. Static helpers render drawables into bitmaps, clip
 * them to rounded corners, and load or tint drawables.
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

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.solritra.murglar.common.library.BaseTrack;
import com.solritra.murglar.common.services.MusicService;
import com.google.firebase.DrawableTinter;

/**
 * Covers the single-argument Resources.getDrawable call in toDrawable.
 */
@SuppressWarnings("deprecation")
public abstract class BaseAppWidget extends AppWidgetProvider
{
    @Override
    public void onEnabled(final Context context)
    {
        super.onEnabled(context);
    }

    /**
     * onServiceAction passes null widgetIds, and updateViews treats null as every instance of this
     * provider.
     */
    public abstract void updateWidgets(Context context, int[] widgetIds);

    /**
     * Same contract as the Context overload, and it may also receive null ids.
     */
    public abstract void updateWidgets(MusicService service, int[] widgetIds);

    public void broadcastUpdate(Context context, AppWidgetManager appWidgetManager, int[] widgetIds, String widgetName)
    {
        // The views are refreshed before the broadcast goes out, so receivers of the broadcast see
        // widgets that are already updated.
        updateWidgets(context, widgetIds);

        final Intent intent = new Intent("com.solritra.murglar.appwidgetupdate");
        intent.putExtra("com.solritra.murglarapp_widget_name", widgetName);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        // Only receivers registered at runtime get this intent; receivers declared in the manifest
        // are skipped.
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        context.sendBroadcast(intent);
    }


    public void onServiceAction(MusicService musicService, String action)
    {
        // The hasWidgets check runs first, so no views are built when no instance is placed. Any
        // action other than these two is ignored.
        if (hasWidgets(musicService) && ("com.solritra.murglar.metachanged".equals(action)
                || "com.solritra.murglar.playstatechanged".equals(action)))
        {
            updateWidgets(musicService, null);
        }
    }

    public void updateViews(Context context,
                            final int[] widgetIds,
                            final RemoteViews remoteViews)
    {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Given ids update just those instances. Null updates all instances bound to the concrete
        // subclass, because getClass() resolves to the subclass and not to this base class.
        if (widgetIds != null)
        {
            appWidgetManager.updateAppWidget(widgetIds, remoteViews);
        }
        else
        {
            appWidgetManager.updateAppWidget(new ComponentName(context,
                    getClass()), remoteViews);
        }
    }

    public boolean hasWidgets(Context context)
    {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final ComponentName widgetComponent = new ComponentName(context, getClass());
        final int[] widgetIds = appWidgetManager.getAppWidgetIds(widgetComponent);
        // getAppWidgetIds returns an empty array when no instance is placed, so this is false
        // rather than an error.
        return (widgetIds.length > 0);
    }

    /**
     * The bitmap size is the intrinsic size times the multiplier, truncated. For example, 48x48 at
     * 1.5 gives 72x72. The drawable needs a positive intrinsic size, because createBitmap rejects
     * a width or height of zero or less.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, float densityMultiplier)
    {
        final Bitmap bitmap = Bitmap.createBitmap((int) (drawable.getIntrinsicWidth() * densityMultiplier),
                (int) (drawable.getIntrinsicHeight() * densityMultiplier), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * pixels is the width and bitmapSize is the height. The drawable is first rasterised
     * unclipped, then used as a shader to fill a rounded path, so pixels outside the path stay
     * transparent. A null drawable returns null.
     */
    public static Bitmap roundedBitmap(Drawable drawable,
                                       int pixels,
                                       int bitmapSize,
                                       float topLeftCornerRadius,
                                       float topRightCornerRadius,
                                       float bottomLeftCornerRadius,
                                       float bottomRightCornerRadius)
    {
        if (drawable == null)
        {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(pixels, bitmapSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, pixels, bitmapSize);
        drawable.draw(canvas);

        Bitmap roundedBitmap = Bitmap.createBitmap(pixels, bitmapSize, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(roundedBitmap);
        Paint paint = new Paint();
        // Both bitmaps have the same size, so the shader maps source pixels one-to-one, and CLAMP
        // only matters at the edges.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        canvas.drawPath(roundedRectPath(
                new RectF(0, 0, pixels, bitmapSize),
                topLeftCornerRadius,
                topRightCornerRadius,
                bottomLeftCornerRadius,
                bottomRightCornerRadius), paint);
        return roundedBitmap;
    }

    /**
     * The path runs clockwise from the top edge. Each corner is a quadratic curve whose control
     * point is the rectangle's corner, so it approximates a round corner rather than drawing a
     * true arc. A negative radius is raised to 0, which gives a square corner. For example, on a
     * 100x100 rect with topLeft 10, the path starts at (10,0) and closes back there from (0,10).
     */
    public static Path roundedRectPath(RectF rect,
                                       float topLeftCornerRadius,
                                       float topRightCornerRadius,
                                       float bottomLeftCornerRadius,
                                       float bottomRightCornerRadius)
    {
        Path path = new Path();
        if (topLeftCornerRadius < 0) topLeftCornerRadius = 0;
        if (topRightCornerRadius < 0) topRightCornerRadius = 0;
        if (bottomLeftCornerRadius < 0) bottomLeftCornerRadius = 0;
        if (bottomRightCornerRadius < 0) bottomRightCornerRadius = 0;
        path.moveTo(rect.left + topLeftCornerRadius, rect.top);
        path.lineTo(rect.right - topRightCornerRadius, rect.top);
        path.quadTo(rect.right, rect.top, rect.right, rect.top + topRightCornerRadius);
        path.lineTo(rect.right, rect.bottom - bottomRightCornerRadius);
        path.quadTo(rect.right, rect.bottom, rect.right - bottomRightCornerRadius, rect.bottom);
        path.lineTo(rect.left + bottomLeftCornerRadius, rect.bottom);
        path.quadTo(rect.left, rect.bottom, rect.left, rect.bottom - bottomLeftCornerRadius);
        path.lineTo(rect.left, rect.top + topLeftCornerRadius);
        path.quadTo(rect.left, rect.top, rect.left + topLeftCornerRadius, rect.top);
        path.close();
        return path;
    }

    public Drawable toDrawable(Resources resources, Bitmap bitmap)
    {
        if (bitmap == null)
        {
            // A null bitmap gets the default album-art drawable instead of an empty image.
            return resources.getDrawable(R.drawable.c_art_album_128); //Fallback
        }

        return new BitmapDrawable(resources, bitmap);
    }

    public String artistText(BaseTrack track)
    {
        // String concatenation turns a null artist name into the text "null" instead of passing
        // null on.
        return track.getArtistName() + "";
    }


    /**
     * Load a drawable from resources, handling lower versions as needed.
     *
     * @param resources The resources to load the drawable from
     * @param id        The drawable resource id
     * @param theme     The theme used to style the drawable attributes, may be null
     * @return Drawable
     */
    //This only exists to handle API 21 and under.
    public static Drawable getDrawableCompat(@NonNull Resources resources,
                                             @DrawableRes int id,
                                             @Nullable Resources.Theme theme)
    {
        // LOLLIPOP is API 21, so API 21 itself takes the framework branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            return resources.getDrawable(id, theme);
        }
        else
        {
            return VectorDrawableCompat.create(resources, id, theme);
        }
    }

    public static Drawable getTintedDrawable(@NonNull Context context,
                                             @DrawableRes int id,
                                             @ColorInt int color)
    {
        // The drawable is loaded with the context's own theme so that themed attributes resolve
        // before tinting.
        final Drawable drawable = getDrawableCompat(context.getResources(), id, context.getTheme());

        return DrawableTinter.tint(drawable, color);
    }
}
