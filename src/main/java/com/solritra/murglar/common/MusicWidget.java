/*
 * Concrete music widget, reachable as a lazily created singleton, that shows the current track,
 * transport buttons and cover art. buildViews shows an overlay with theme-coloured buttons.
 * updateFromService shows either that overlay when playback is stopped or the titles and buttons,
 * pushes them at once, then posts cover loading to the service's UI handler. Glide then fetches
 * the cover, a palette colour re-tints the buttons, the cover is rounded on its left corners, and
 * the same views are pushed again. The one coverTarget and the statically cached pixel sizes are
 * shared between these steps.
 */
package com.solritra.murglar.common;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.session.PlaybackState;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.media.session.MediaButtonReceiver;

import com.solritra.murglar.R;
import com.solritra.murglar.common.activities.SplashActivity;
import com.solritra.murglar.common.library.BaseTrack;
import com.solritra.murglar.common.services.MusicService;

import androidx.palette.graphics.Palette;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import imageloading.PaletteBitmap;

import util.ThemeColors;

public class MusicWidget extends BaseMusicWidget {

    private static MusicWidget instance;
    /**
     * Holds the last requested cover load, so a new request can cancel it. Only one cover request
     * per object is tracked.
     */
    private Target<Bitmap> coverTarget;
    /**
     * Both sizes are static and cached on the first updateFromService. A value of 0 means the
     * resource has not been read yet.
     */
    private static int coverSizePx;
    private static float cornerRadiusPx;

    /**
     * Synchronized so that two threads making the first call still create a single instance.
     */
    public static synchronized MusicWidget getInstance() {
        if (instance == null) {
            instance = new MusicWidget();
        }
        return instance;
    }

    /**
     * Runs on the UI handler after updateFromService has already pushed titles and buttons. The
     * views object passed in is the one already pushed, and it is changed and pushed again once
     * the bitmap arrives.
     */
    private void loadCover(final MusicService service,
                           final BaseTrack track,
                           final boolean playing,
                           final RemoteViews views,
                           final int[] widgetIds) {
        if (coverTarget != null) {
            // Cancelling the previous target stops a late result for an earlier track from
            // overwriting this one.
            Glide.with(service).clear(coverTarget);
        }

        if (track.hasCover()) {
            coverTarget = Glide.with(service)
                    .asBitmap()
                    .load(track.getBigCoverUrl())
                    .into(new SimpleTarget<Bitmap>(coverSizePx, coverSizePx) {
                        @Override
                        public void onResourceReady(Bitmap bitmap,
                                                    Transition<? super Bitmap> transition) {
                            PaletteBitmap paletteEnrichedBitmap = new PaletteBitmap(bitmap, createPalette(bitmap));
                            Palette palette = paletteEnrichedBitmap.getPalette();
                            // Tint fallback chain: the vibrant colour is used if the palette has
                            // one, otherwise the muted colour, otherwise the theme icon colour.
                            renderCover(paletteEnrichedBitmap.getBitmap(), palette.getVibrantColor(palette.getMutedColor(ThemeColors.getIconColor(service, true))));
                        }

                        private void renderCover(Bitmap cover, int tintColor) {
                            // The icon follows the playing flag captured when the update started,
                            // not the service's state when the bitmap arrives.
                            int playResId = playing ? R.drawable.ic_pause : R.drawable.ic_play_arrow;

                            views.setImageViewBitmap(R.id.button_toggle_play_pause, BaseMusicWidget.createBitmapFromDrawable(BaseMusicWidget.getTintedDrawable(service, playResId, tintColor), 1));
                            views.setImageViewBitmap(R.id.button_next, BaseMusicWidget.createBitmapFromDrawable(BaseMusicWidget.getTintedDrawable(service, R.drawable.ic_skip_next, tintColor), 1));
                            views.setImageViewBitmap(R.id.button_prev, BaseMusicWidget.createBitmapFromDrawable(BaseMusicWidget.getTintedDrawable(service, R.drawable.ic_skip_previous, tintColor), 1));

                            // Only the left corners are rounded (tl and bl get cornerRadiusPx, tr
                            // and br get 0). For example, a radius of 8 px on a 120 px cover
                            // curves the two left corners and keeps the right ones square.
                            Bitmap croppedBitmap = BaseMusicWidget.createRoundedBitmap(getCoverDrawable(service.getResources(), cover),
                                    coverSizePx,
                                    coverSizePx,
                                    cornerRadiusPx,
                                    0,
                                    cornerRadiusPx,
                                    0);
                            views.setImageViewBitmap(R.id.image, croppedBitmap);
                            pushUpdate(service, widgetIds, views);
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            // Nothing is pushed on failure, so the widget keeps the views already
                            // sent by updateFromService.
                            super.onLoadFailed(errorDrawable);
                        }
                    });
        } else {
            // Without a cover no palette is made, so the buttons keep the theme icon colour set
            // earlier.
            views.setImageViewBitmap(R.id.image, null);
            pushUpdate(service, widgetIds, views);
        }
    }

    /**
     * The artwork, titles and overlay open SplashActivity. The three buttons send media-button
     * intents, and MediaButtonReceiver routes them to playback.
     */
    private void bindClickIntents(Context context, RemoteViews views) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and an equal intent, each update gets back the same PendingIntent
        // rather than a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        views.setOnClickPendingIntent(R.id.image, pendingIntent);
        views.setOnClickPendingIntent(R.id.media_titles, pendingIntent);
        views.setOnClickPendingIntent(R.id.overlayFrameLayout, pendingIntent);
        views.setOnClickPendingIntent(R.id.overlayTextView, pendingIntent);

        views.setOnClickPendingIntent(R.id.button_prev, MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
        views.setOnClickPendingIntent(R.id.button_toggle_play_pause, MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY_PAUSE));
        views.setOnClickPendingIntent(R.id.button_next, MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
    }

    @Override
    protected void buildViews(Context context, int[] widgetIds) {
        // This is the default state shown before track data: content hidden, overlay visible, and
        // every button tinted with the theme icon colour, with play/pause showing the play arrow.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_music);

        views.setViewVisibility(R.id.content, View.GONE);
        views.setViewVisibility(R.id.overlayFrameLayout, View.VISIBLE);

        views.setImageViewBitmap(R.id.image, null);
        views.setImageViewBitmap(R.id.button_next, BaseMusicWidget.createBitmapFromDrawable(BaseMusicWidget.getTintedDrawable(context, R.drawable.ic_skip_next, ThemeColors.getIconColor(context, true)), 1));
        views.setImageViewBitmap(R.id.button_prev, BaseMusicWidget.createBitmapFromDrawable(BaseMusicWidget.getTintedDrawable(context, R.drawable.ic_skip_previous, ThemeColors.getIconColor(context, true)), 1));
        views.setImageViewBitmap(R.id.button_toggle_play_pause, BaseMusicWidget.createBitmapFromDrawable(BaseMusicWidget.getTintedDrawable(context, R.drawable.ic_play_arrow, ThemeColors.getIconColor(context, true)), 1));
        bindClickIntents(context, views);
        pushUpdate(context, widgetIds, views);
    }

    @Override
    public void updateFromService(MusicService service, int[] widgetIds) {
        RemoteViews views = new RemoteViews(service.getPackageName(), R.layout.widget_music);

        // When stopped, only the visibility swap is pushed, and the method returns before titles,
        // buttons, click intents or cover are set.
        if (service.getPlaybackState() == PlaybackState.STATE_STOPPED) {
            views.setViewVisibility(R.id.content, View.GONE);
            views.setViewVisibility(R.id.overlayFrameLayout, View.VISIBLE);
            pushUpdate(service, widgetIds, views);
            return;
        } else {
            views.setViewVisibility(R.id.content, View.VISIBLE);
            views.setViewVisibility(R.id.overlayFrameLayout, View.GONE);
        }

        // Only STATE_PLAYING shows the pause icon; every other non-stopped state shows the play
        // arrow.
        final boolean playing = service.getPlaybackState() == PlaybackState.STATE_PLAYING;
        final BaseTrack track = service.getCurrentTrack();

        // INVISIBLE keeps the title area's space in the layout. It is used only when both title
        // and artist are empty.
        if (TextUtils.isEmpty(track.getTitle()) && TextUtils.isEmpty(track.getArtistName())) {
            views.setViewVisibility(R.id.media_titles, View.INVISIBLE);
        } else {
            views.setViewVisibility(R.id.media_titles, View.VISIBLE);
            views.setTextViewText(R.id.title, track.getTitle());
            views.setTextViewText(R.id.text, getSubtitle(track));
        }


        views.setImageViewBitmap(R.id.button_toggle_play_pause,
                BaseMusicWidget.createBitmapFromDrawable(BaseMusicWidget.getTintedDrawable(service,
                        playing ? R.drawable.ic_pause : R.drawable.ic_play_arrow,
                        ThemeColors.getIconColor(service, true)), 1));

        views.setImageViewBitmap(R.id.button_next, BaseMusicWidget.createBitmapFromDrawable(BaseMusicWidget.getTintedDrawable(service, R.drawable.ic_skip_next, ThemeColors.getIconColor(service, true)), 1));
        views.setImageViewBitmap(R.id.button_prev, BaseMusicWidget.createBitmapFromDrawable(BaseMusicWidget.getTintedDrawable(service, R.drawable.ic_skip_previous, ThemeColors.getIconColor(service, true)), 1));

        bindClickIntents(service, views);

        // Read once and then reused by every later update, including those from other widget
        // objects, because the fields are static.
        if (coverSizePx == 0) {
            coverSizePx = service.getResources().getDimensionPixelSize(R.dimen.widget_cover_size);
        }
        if (cornerRadiusPx == 0) {
            cornerRadiusPx = service.getResources().getDimension(R.dimen.widget_cover_corner_radius);
        }
        // The cover load is posted while the views are pushed right away, so the widget first
        // shows titles and theme-coloured buttons, and loadCover later replaces them with
        // palette-tinted buttons and the cover.
        service.uiHandler.post(() -> loadCover(service, track, playing, views, widgetIds));
        pushUpdate(service, widgetIds, views);
    }

    /**
     * Returns null for a null bitmap. Otherwise the palette is generated synchronously on the
     * calling thread.
     */
    public static Palette createPalette(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        return Palette.from(bitmap).generate();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The name "music_widget" travels in the update broadcast that performUpdate sends.
        super.performUpdate(context, appWidgetManager, appWidgetIds, "music_widget");
    }
}
