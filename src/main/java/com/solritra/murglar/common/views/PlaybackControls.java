/*
 * Keeps a mini player in step with the activity's media session. A controller callback pushes
 * metadata and state changes into the title, subtitle, cover and play/pause views. A single-thread
 * scheduler ticks once a second to move the playback progress bar. Each tick is posted to a
 * handler, so the view update runs on the thread that built this object. The last playback state
 * is shared between the callback and the ticks, which extrapolate the position from it.
 */
package com.solritra.murglar.common.views;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solritra.murglar.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Binds the mini player views to the activity's media controller. onStart and onStop must be
 * called in pairs. onStop unregisters the callback and clears the cover image.
 * onStop also ends the progress thread, and onStart starts a new one.
 */
public class PlaybackControls {
    private static final long PROGRESS_UPDATE_INTERVAL = 1000;

    /**
     * Created with no looper argument, so it posts to the thread that constructs this object;
     * progress ticks pass through it before touching the view.
     */
    private final Handler handler = new Handler();
    /**
     * Replaced in onStart after onStop has shut it down, since a shut-down executor accepts no new
     * tasks.
     */
    private ScheduledExecutorService executorService =
            Executors.newSingleThreadScheduledExecutor();

    /**
     * The current repeating tick. Null or cancelled means no tick is running and a new one may be
     * scheduled.
     */
    private ScheduledFuture<?> seekbarUpdateScheduleFuture;
    private ImageButton playPause;
    private TextView title, subtitle;
    private ImageView albumArt;
    private ProgressBar progressBar;

    private MaterialProgressBar playbackProgressBar;

    private Activity context;
    /**
     * The latest state seen by onPlaybackStateChanged. Each tick reads its position, update time
     * and speed.
     */
    private PlaybackStateCompat lastPlaybackState;

    private final MediaControllerCompat.Callback callback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onPlaybackStateChanged(@NonNull final PlaybackStateCompat state) {
                    PlaybackControls.this.onPlaybackStateChanged(state);
                }

                @Override
                public void onMetadataChanged(final MediaMetadataCompat metadata) {
                    if (metadata == null) {
                        return;
                    }
                    PlaybackControls.this.onMetadataChanged(metadata);
                    // Duration is refreshed along with the text, so the bar's maximum follows the
                    // current track.
                    updateDuration(metadata);
                }
            };

    public PlaybackControls(Activity context, ImageButton playPause,
                            ProgressBar progressBar, TextView title, TextView subtitle,
                            ImageView albumArt, MaterialProgressBar playbackProgressBar) {
        this.context = context;
        this.playPause = playPause;
        this.progressBar = progressBar;
        this.title = title;
        this.subtitle = subtitle;
        this.albumArt = albumArt;
        this.playbackProgressBar = playbackProgressBar;

        playPause.setOnClickListener(v -> {
            final MediaControllerCompat controller =
                    MediaControllerCompat.getMediaController(context);
            // Before the activity has connected to the service there is nothing to play or pause.
            if (controller == null) {
                return;
            }
            PlaybackStateCompat stateObj = controller.getPlaybackState();
            // A missing state is treated as none, so the first click on a fresh session takes the
            // play branch.
            final int state = stateObj == null ? PlaybackStateCompat.STATE_NONE : stateObj.getState();
            switch (v.getId()) {
                case R.id.play_pause:
                    // Paused, stopped or none count as startable, and playing, buffering or
                    // connecting count as running. Any other state, such as an error, makes the
                    // click do nothing.
                    if (state == PlaybackStateCompat.STATE_PAUSED
                            || state == PlaybackStateCompat.STATE_STOPPED
                            || state == PlaybackStateCompat.STATE_NONE) {
                        playMedia();
                        // Ticking starts at once instead of waiting for the playing state. The
                        // repeat call that state later triggers is ignored by the scheduling
                        // guard.
                        scheduleProgressBarUpdate();
                    } else if (state == PlaybackStateCompat.STATE_PLAYING
                            || state == PlaybackStateCompat.STATE_BUFFERING
                            || state == PlaybackStateCompat.STATE_CONNECTING) {
                        stopProgressBarUpdate();
                        pauseMedia();
                    }
                    break;
            }
        });
    }

    public void onStart() {
        // onStop shuts the executor down, so a start after a stop needs a fresh one before
        // onConnected can schedule ticks.
        if (executorService.isShutdown()) {
            executorService = Executors.newSingleThreadScheduledExecutor();
        }
        onConnected();
    }

    public void onStop() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(context);
        if (controller != null) {
            controller.unregisterCallback(callback);
        }

        Glide.with(albumArt.getContext())
                .clear(albumArt);
        // The tick is cancelled before shutdown so the null-or-cancelled check lets the next start
        // schedule a new one.
        stopProgressBarUpdate();
        executorService.shutdown();
    }

    public void onConnected() {
        // Reads the current metadata and state first, so the views are right before the callback,
        // registered last, delivers later changes. With no controller, nothing is shown or
        // registered.
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(context);
        if (controller != null) {
            onMetadataChanged(controller.getMetadata());
            updateDuration(controller.getMetadata());
            onPlaybackStateChanged(controller.getPlaybackState());
            controller.registerCallback(callback);
        }
    }

    private void onMetadataChanged(MediaMetadataCompat metadata) {
        // Skips all view work once the activity is going away, so no image load starts for a
        // closing screen.
        if (metadata == null || context == null || context.isDestroyed() || context.isFinishing()) {
            return;
        }
        title.setText(metadata.getDescription().getTitle());
        subtitle.setText(metadata.getDescription().getSubtitle());

        String newImageUrl = metadata.getDescription().getIconUri() == null
                ? null
                : metadata.getDescription().getIconUri().toString();
        // A null or empty cover uri clears the image, so the previous track's cover does not stay.
        if (newImageUrl != null && !newImageUrl.isEmpty()) {

            Glide.with(albumArt.getContext())
                    .load(newImageUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(albumArt);
        } else {
            Glide.with(albumArt.getContext())
                    .clear(albumArt);
        }
    }

    private void onPlaybackStateChanged(PlaybackStateCompat state) {
        if (state == null || context == null || context.isDestroyed() || context.isFinishing()) {
            return;
        }
        // Stored before the switch and for every state, including ones that change no views, so
        // ticks always extrapolate from the newest state.
        lastPlaybackState = state;
        boolean enablePlay = false;
        // Only stopped and paused set enablePlay. Playing, buffering, error and any unlisted state
        // show the pause icon.
        switch (state.getState()) {
            case PlaybackStateCompat.STATE_STOPPED:
                progressBar.setVisibility(View.INVISIBLE);
                playPause.setVisibility(View.VISIBLE);
                enablePlay = true;
                stopProgressBarUpdate();
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                progressBar.setVisibility(View.INVISIBLE);
                playPause.setVisibility(View.VISIBLE);
                enablePlay = true;
                stopProgressBarUpdate();
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                progressBar.setVisibility(View.INVISIBLE);
                playPause.setVisibility(View.VISIBLE);
                scheduleProgressBarUpdate();
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
                playPause.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                stopProgressBarUpdate();
                break;
            // Error leaves both views as they were: it only stops ticking and shows the session's
            // message.
            case PlaybackStateCompat.STATE_ERROR:
                stopProgressBarUpdate();
                Toast.makeText(context, state.getErrorMessage(), Toast.LENGTH_LONG)
                        .show();
                break;
        }

        if (enablePlay) {
            playPause.setImageDrawable(ContextCompat.getDrawable(
                    context, R.drawable.ic_play_arrow));
        } else {
            playPause.setImageDrawable(ContextCompat.getDrawable(
                    context, R.drawable.ic_pause));
        }
    }

    private void playMedia() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(context);
        if (controller != null) {
            controller.getTransportControls().play();
        }
    }

    private void pauseMedia() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(context);
        if (controller != null) {
            controller.getTransportControls().pause();
        }
    }

    private void updateDuration(MediaMetadataCompat metadata) {
        if (metadata == null) {
            return;
        }
        // The duration is in milliseconds, the same unit as the positions later set as progress.
        int duration = (int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        playbackProgressBar.setMax(duration);
    }

    private void scheduleProgressBarUpdate() {
        long progressUpdateInitialInterval = 10;
        long progressUpdateInterval = PROGRESS_UPDATE_INTERVAL;
        // Scheduling is skipped on a shut-down executor, which would reject the task, and while a
        // tick is already running, so repeated calls never stack.
        if (!executorService.isShutdown() && (seekbarUpdateScheduleFuture == null || seekbarUpdateScheduleFuture.isCancelled())) {
            seekbarUpdateScheduleFuture = executorService.scheduleAtFixedRate(
                    () -> handler.post(this::updateProgress),
                    progressUpdateInitialInterval,
                    progressUpdateInterval,
                    TimeUnit.MILLISECONDS);
        }
    }

    private void stopProgressBarUpdate() {
        if (seekbarUpdateScheduleFuture != null) {
            // Passing false lets a tick that is already running finish; a tick only posts to the
            // handler.
            seekbarUpdateScheduleFuture.cancel(false);
        }
    }

    private void updateProgress() {
        if (lastPlaybackState == null) {
            return;
        }
        long currentPosition = lastPlaybackState.getPosition();
        // While playing, the position is the last reported position plus elapsed time times speed.
        // For example, 30000 ms reported 2000 ms ago at speed 1.0 gives 32000. In other states the
        // reported position is used as is.
        if (lastPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            long timeDelta =
                    (SystemClock.elapsedRealtime() - lastPlaybackState.getLastPositionUpdateTime());
            currentPosition +=
                    (int) timeDelta * lastPlaybackState.getPlaybackSpeed();
        }
        playbackProgressBar.setProgress((int) currentPosition);
    }
}
