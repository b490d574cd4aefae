/*
 * Keeps a mini player's title, artist, cover, play button, spinner and progress bar in step with
 * the activity's MediaControllerCompat. Callback events and refresh() feed metadata and playback
 * state into the update methods. A playing state starts a one-second tick on a background
 * scheduler, and each tick posts to the handler. updateProgress then works out the current
 * position from the last known state. The play button sends play or pause through the controller's
 * transport controls.
 */
package app.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import com.solritra.murglar.R;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Mirrors the activity's media controller in a mini player. refresh()/onResume() register the
 * callback, and releaseController() unregisters it.
 * releaseController() also ends the ticker's thread, and onResume() starts a new one.
 */
public class MiniPlayerController {
    /**
     * Bound to the looper of the thread that constructs the controller; progress ticks post here
     * so the views are touched on that thread.
     */
    private final Handler handler = new Handler();
    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // A null metadata event leaves the current title, cover and duration in place.
            if (metadata == null) {
                return;
            }

            updateMetadata(metadata);
            updateDuration(metadata);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            updatePlaybackState(state);
        }
    };
    /**
     * Not final because onResume replaces it after releaseController has shut it down.
     */
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private Activity activity;
    private ImageButton playButton;
    private ProgressBar progressBar;
    private AppCompatTextView titleView;
    private AppCompatTextView artistView;
    private ImageView coverView;
    private MaterialProgressBar seekBar;
    /**
     * Last accepted state; updateProgress extrapolates from its position and timestamp.
     */
    private PlaybackStateCompat playbackState;
    /**
     * Handle of the running tick; startProgressTimer checks it so repeated starts do not stack
     * tasks.
     */
    private ScheduledFuture<?> progressTask;

    public MiniPlayerController(Activity activity, ImageButton playButton, ProgressBar progressBar, AppCompatTextView titleView, AppCompatTextView artistView, ImageView coverView, MaterialProgressBar seekBar) {
        this.activity = activity;
        this.playButton = playButton;
        this.progressBar = progressBar;

        this.titleView = titleView;
        this.artistView = artistView;
        this.coverView = coverView;

        this.seekBar = seekBar;

        playButton.setOnClickListener(v -> onButtonClick(v));
    }

    private void onButtonClick(View view) {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        // Before the activity has connected to the service there is nothing to play or pause.
        if (controller == null) {
            return;
        }
        PlaybackStateCompat state = controller.getPlaybackState();
        // A missing state counts as STATE_NONE, so the first press sends play.
        int stateCode = state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
        if (view.getId() == R.id.play_pause) {
            switch (stateCode) {
                case PlaybackStateCompat.STATE_PLAYING:
                case PlaybackStateCompat.STATE_BUFFERING:
                case PlaybackStateCompat.STATE_CONNECTING:
                    // The tick stops at once instead of waiting for the paused state to arrive
                    // through the callback.
                    stopProgressTimer();
                    pause();
                    break;
                case PlaybackStateCompat.STATE_PAUSED:
                case PlaybackStateCompat.STATE_NONE:
                case PlaybackStateCompat.STATE_STOPPED:
                    play();
                    startProgressTimer();
                    break;
                case PlaybackStateCompat.STATE_ERROR:
                case PlaybackStateCompat.STATE_REWINDING:
                case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
                case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
                case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                case PlaybackStateCompat.STATE_FAST_FORWARDING:
                // Transitional and error states ignore the press.
                default:
                    break;
            }
        }

    }

    private void updateMetadata(MediaMetadataCompat metadata) {
        // Skipped once the activity is gone, so a finished screen's views are not updated.
        if (metadata == null || activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }

        titleView.setText(metadata.getDescription().getTitle());
        artistView.setText(metadata.getDescription().getSubtitle());
        // The description's icon URI serves as the cover address.
        String coverUrl = metadata.getDescription().getIconUri() != null ? metadata.getDescription().getIconUri().toString() : null;
        if (coverUrl == null || coverUrl.isEmpty()) {
            // With no cover address, clearing the view stops an earlier track's image from staying
            // on screen.
            Glide.with(coverView.getContext()).clear(coverView);
        } else {
            Glide.with(coverView.getContext()).load(coverUrl).transition(DrawableTransitionOptions.withCrossFade()).into(coverView);
        }
    }


    private void updatePlaybackState(PlaybackStateCompat state) {
        if (state == null) {
            return;
        }

        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }

        // Stored before the switch, so unhandled states still reach updateProgress.
        playbackState = state;
        boolean isPaused = false;
        int stateCode = state.getState();
        // States not listed leave visibility and the timer as they were.
        switch (stateCode) {
            case PlaybackStateCompat.STATE_BUFFERING:
                playButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);

                stopProgressTimer();
                break;

            case PlaybackStateCompat.STATE_PLAYING:
                progressBar.setVisibility(View.INVISIBLE);

                playButton.setVisibility(View.VISIBLE);
                startProgressTimer();
                break;

            case PlaybackStateCompat.STATE_PAUSED:
            case PlaybackStateCompat.STATE_STOPPED:
                isPaused = true;
                progressBar.setVisibility(View.INVISIBLE);
                playButton.setVisibility(View.VISIBLE);

                stopProgressTimer();
                break;

            case PlaybackStateCompat.STATE_ERROR:
                stopProgressTimer();
                Toast.makeText(activity, state.getErrorMessage(), Toast.LENGTH_LONG).show();
                break;
        }

        // Only paused and stopped show the play icon; every other state, including buffering and
        // error, shows pause.
        if (isPaused) {
            playButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_play_arrow_black_36dp));
        } else {
            playButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_pause_black_36dp));
        }
    }

    private void pause() {
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(activity);
        if (mediaController != null) {
            mediaController.getTransportControls().pause();
        }
    }


    private void play() {
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(activity);
        if (mediaController != null) {
            mediaController.getTransportControls().play();
        }
    }

    private void startProgressTimer() {
        if (executor.isShutdown()) {
            return;
        }

        if (progressTask == null || progressTask.isCancelled()) {
            // The first tick fires after 10 ms, then one every 1000 ms; a cancelled task is
            // replaced and not resumed.
            progressTask = executor.scheduleAtFixedRate(() -> scheduleProgressUpdate(), 10, 1000, TimeUnit.MILLISECONDS);
        }
    }

    private void stopProgressTimer() {
        if (progressTask != null) {
            // false lets a tick already running finish instead of interrupting it.
            progressTask.cancel(false);
        }
    }

    private void updateDuration(MediaMetadataCompat metadata) {
        if (metadata == null) {
            return;
        }
        // Duration, read as a long, is narrowed to int to serve as the bar's maximum.
        int duration = (int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        seekBar.setMax(duration);
    }


    private void updateProgress() {
        if (playbackState == null) {
            return;
        }
        long currentPosition = playbackState.getPosition();
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            // While playing, time since the state's last update is scaled by speed and added. For
            // example, 60000 ms reported 2000 ms ago at speed 1.0 gives 62000.
            long timeDelta = SystemClock.elapsedRealtime() - playbackState.getLastPositionUpdateTime();
            currentPosition += (int) timeDelta * playbackState.getPlaybackSpeed();
        }

        seekBar.setProgress((int) currentPosition);
    }


    public void refresh() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        if (controller != null) {
            // Pulls the current values now, so the views are right before the first callback
            // arrives.
            updateMetadata(controller.getMetadata());
            updateDuration(controller.getMetadata());
            updatePlaybackState(controller.getPlaybackState());
            controller.registerCallback(controllerCallback);
        }
        
    }

    public void releaseController() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        if (controller != null) {
            controller.unregisterCallback(controllerCallback);
        }
        Glide.with(coverView.getContext()).clear(coverView);
        stopProgressTimer();
        // After shutdown, startProgressTimer returns early until onResume makes a new executor.
        executor.shutdown();
    }

    private void scheduleProgressUpdate() {
        // Runs on the executor's thread and only hands the view update to the handler.
        handler.post(() -> updateProgress());
    }

    public void onResume() {
        // The new executor must exist before refresh: if the state is playing, updatePlaybackState
        // calls startProgressTimer, which would otherwise see a shut-down executor and never tick.
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadScheduledExecutor();
        }
        refresh();
    }
}
