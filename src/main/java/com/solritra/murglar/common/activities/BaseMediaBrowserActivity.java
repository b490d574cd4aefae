/*
 * Drives a media player UI inside a bottom sheet: a mini player while collapsed, and a full player
 * with a cover pager, seek bar and transport buttons while expanded. onCreate binds MusicService
 * through the application context and inflates the subclass layout, and setContentView binds the
 * views and wires the sheet and controls. When the service connects, connectMediaController builds
 * a MediaControllerCompat from the binder's session token and registers a callback whose playback
 * and metadata events refresh the buttons, texts, cover pager and sheet visibility. Position and
 * buffer readouts are polled every 500 ms on a single-thread scheduled executor and posted back
 * through a Handler. Track events go to listeners of the subclass's StateObservable.
 */
package com.solritra.murglar.common.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;

import com.solritra.murglar.R;
import com.solritra.murglar.common.app.MurglarApplication;
import com.solritra.murglar.common.library.BaseTrack;
import com.solritra.murglar.common.library.Saver;
import com.solritra.murglar.common.services.MusicService;
import com.solritra.murglar.common.views.NonSwipableViewPager;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import androidx.core.content.ContextCompat;

import com.annimon.stream.Stream;
import com.solritra.murglar.common.interfaces.TrackChangeInterface;

import adapters.CoverPagerAdapter;
import animations.FragmentSlideAnimation;
import streams.StateObservable;
import themes.ThemeAttrs;
import app.ui.CoverFlow;
import app.ui.MiniPlayerController;

import playback.PlaybackModeCycler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Base activity for activities that need to show a playback control fragment when media is playing.
 */
public abstract class BaseMediaBrowserActivity extends AppCompatActivity {

  /**
   * Built while the activity is constructed on the main thread, so it uses that thread's looper,
   * and runnables posted from the executor thread may touch views.
   */
  private final Handler handler = new Handler();
  /**
   * One background thread runs both periodic polls. It is shut down in onDestroy, and after that
   * the start methods schedule nothing.
   */
  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
  /**
   * True only while the sheet rests expanded; the sheet callback sets it.
   */
  protected boolean fullPlayerShown = false;
  protected Toolbar toolbar;
  AppCompatTextView title;
  AppCompatTextView subtitle;
  AppCompatImageButton playPause;
  ProgressBar progressBar;
  MaterialProgressBar playbackProgressBar;
  AppCompatImageView albumArt;
  public AppBarLayout appBarLayout;
  public CoordinatorLayout coordinatorLayout;
  public FrameLayout fragmentContainer;
  /**
   * Set when the service connects and cleared on disconnect or destroy; connectMediaController
   * returns at once while it is null.
   */
  protected MusicService.LocalBinder musicServiceBinder;
  ViewGroup bottomSheet;
  AppCompatImageButton showLyricsImageButton;
  AppCompatImageButton downloadTrackImageButton;
  AppCompatTextView titleTextView;
  AppCompatTextView artistTextView;
  AppCompatSeekBar playbackSeekBar;
  ProgressBar bufferingProgressBar;
  AppCompatTextView currentPositionTextView;
  AppCompatTextView timeLeftTextView;
  NonSwipableViewPager coverViewPager;
  AppCompatImageButton previousTrackImageButton;
  AppCompatImageButton nextTrackImageButton;
  AppCompatImageButton playPauseImageButton;
  ImageButton repeatButton;
  ImageButton shuffleButton;
  ConstraintLayout fullPlayerView;
  RelativeLayout smallControlLayout;
  protected BottomSheetBehavior bottomSheetBehavior;
  /**
   * Last resting sheet state (expanded, collapsed or hidden); dragging and settling are never
   * stored, so animateFragmentContainer always compares against a resting state.
   */
  protected int sheetState;
  /**
   * Track currently shown in the full player; the download and lyrics buttons do nothing until it
   * is set.
   */
  protected MediaDescriptionCompat currentDescription;
  /**
   * Null until the service connects, and again after disconnect or a RemoteException; every click
   * handler checks it first.
   */
  MediaControllerCompat mediaController;
  ServiceConnection serviceConnection;
  /**
   * Null until first started. A cancelled future is replaced on the next start, while a running
   * one is kept, so repeated starts do not stack polls.
   */
  private ScheduledFuture<?> progressUpdateFuture;
  private ScheduledFuture<?> bufferUpdateFuture;
  private MiniPlayerController miniPlayerController;
  private Drawable pauseDrawable;
  private Drawable playDrawable;
  /**
   * Most recent non-null state; the polls read its position, speed and buffered position instead
   * of querying the controller each tick.
   */
  private PlaybackStateCompat lastPlaybackState;
  /**
   * Page the cover pager should show, taken from the provider's current queue index, and the
   * reference for deciding skip direction on a swipe.
   */
  private int currentPageIndex = 0;
  /**
   * Turns a swipe on the cover pager into a skip command on the session.
   */
  private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {}

    @Override
    public void onPageSelected(final int position) {
      MediaControllerCompat controllerCompat = mediaController;
      if (controllerCompat == null) {
        return;
      }
      MediaControllerCompat.TransportControls controls = controllerCompat.getTransportControls();

      // Example: with the index at 3, selecting page 4 sends skipToNext, page 2 sends
      // skipToPrevious, and page 3 sends nothing.
      if (position > currentPageIndex) {
        controls.skipToNext();
      } else if (position < currentPageIndex) {
        controls.skipToPrevious();
      }
      // Stored so the next selection is compared against this page rather than the one before it.
      currentPageIndex = position;
    }

    @Override
    public void onPageScrollStateChanged(final int state) {}
  };
  /**
   * Queue the cover pager was last built from; updateDescription compares it with equals so the
   * adapter is rebuilt only when the queue changes.
   */
  private List<? extends BaseTrack> coverTracks = new ArrayList<>();
  private final MediaControllerCompat.Callback mediaControllerCallback = new MediaControllerCompat.Callback() {
    @Override
    public void onPlaybackStateChanged(final PlaybackStateCompat state) {
      // isPlaybackActive reads the controller's own state, not the argument. The sheet is shown
      // again only on PLAYING; PAUSED or BUFFERING leave it as it is, and an inactive controller
      // hides it.
      if (isPlaybackActive()) {
        if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
          showCollapsedSheetIfHidden();
        }
      } else {
        hideSheetIfShown();
      }
      // Runs for every state change, including inactive ones, so buttons and polls are updated
      // even when the sheet is being hidden.
      updatePlaybackState(state);
    }

    @Override
    public void onMetadataChanged(final MediaMetadataCompat metadata) {
      // Null metadata is ignored, keeping the previous title, covers and duration on screen.
      if (metadata != null) {
        updateDescription(metadata.getDescription());
        updateDuration(metadata);
      }
    }

    @Override
    public void onRepeatModeChanged(final int repeatMode) {
      updateRepeatButton();
    }

    @Override
    public void onShuffleModeChanged(final int shuffleMode) {
      updateShuffleButton();
    }
  };

  /**
   * Passes only the media id and playing flag to one listener; updateDescription calls it once for
   * each listener.
   */
  private static void notifyTrackUpdate(MediaDescriptionCompat description, boolean playing, TrackChangeInterface callback) {
    callback.onTrackChanged(description.getMediaId(), playing);
  }

  /**
   * Loads the play and pause icons and attaches every listener. It runs from setContentView and
   * again from initViews; each setter replaces the earlier listener, so handlers do not pile up.
   */
  private void setupPlayerControls() {
    pauseDrawable = ContextCompat.getDrawable(this, R.drawable.ic_action_pause_colorprimary);
    playDrawable = ContextCompat.getDrawable(this, R.drawable.ic_action_play_colorprimary);

    nextTrackImageButton.setOnClickListener(this::onNextTrackClick);
    previousTrackImageButton.setOnClickListener(this::onPreviousTrackClick);
    playPauseImageButton.setOnClickListener(this::onPlayPauseClick);
    repeatButton.setOnClickListener(this::onRepeatClick);
    shuffleButton.setOnClickListener(this::onShuffleClick);
    downloadTrackImageButton.setOnClickListener(this::onDownloadClick);
    showLyricsImageButton.setOnClickListener(this::onShowLyricsClick);

    playbackSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Progress is in milliseconds and formatElapsedTime takes seconds: 125000 shows as 2:05.
        currentPositionTextView.setText(DateUtils.formatElapsedTime(progress / 1000));
      }

      @Override
      public void onStartTrackingTouch(SeekBar bar) {
        // Stops position polling while the user drags, so the poll does not move the thumb under
        // their finger.
        cancelProgressUpdates();
      }

      @Override
      public void onStopTrackingTouch(final SeekBar seekBar) {
        final MediaControllerCompat controllerCompat = mediaController;
        if (controllerCompat == null) {
          return;
        }
        // Seeks to the dragged position in milliseconds and then restarts both polls; a start call
        // does nothing for a future that is still running.
        controllerCompat.getTransportControls().seekTo(seekBar.getProgress());
        startProgressUpdates();
        startBufferUpdates();
      }
    });
  }

  /**
   * Builds a MiniPlayerController over the mini-player views. On a repeat call the old one is
   * released and the new one is resumed here; on the first call, onStart resumes it.
   */
  private void initMiniPlayer() {
    if (miniPlayerController != null) {
      miniPlayerController.releaseController();
      miniPlayerController = new MiniPlayerController(this, playPause, progressBar, title, subtitle, albumArt, playbackProgressBar);
      miniPlayerController.onResume();
    } else {
      miniPlayerController = new MiniPlayerController(this, playPause, progressBar, title, subtitle, albumArt, playbackProgressBar);
    }
  }

  private void onNextTrackClick(final View view) {
    final MediaControllerCompat controllerCompat = mediaController;
    if (controllerCompat == null) {
      return;
    }
    controllerCompat.getTransportControls().skipToNext();
  }

  private void onPreviousTrackClick(final View view) {
    final MediaControllerCompat controllerCompat = mediaController;
    if (controllerCompat == null) {
      return;
    }
    controllerCompat.getTransportControls().skipToPrevious();
  }

  private void onPlayPauseClick(final View view) {
    final MediaControllerCompat controllerCompat = mediaController;
    if (controllerCompat == null) {
      return;
    }
    PlaybackStateCompat state = controllerCompat.getPlaybackState();
    if (state != null) {
      MediaControllerCompat.TransportControls controls = mediaController.getTransportControls();
      // PLAYING and BUFFERING are both treated as playing and get paused, while PAUSED and STOPPED
      // start playback. Other states such as NONE or ERROR are ignored. Progress polling is
      // toggled here as well as in updatePlaybackState.
      switch (state.getState()) {
        case PlaybackStateCompat.STATE_PLAYING: // fall through
        case PlaybackStateCompat.STATE_BUFFERING:
          controls.pause();
          cancelProgressUpdates();
          break;
        case PlaybackStateCompat.STATE_PAUSED: // fall through
        case PlaybackStateCompat.STATE_STOPPED:
          controls.play();
          startProgressUpdates();
      }
    }
  }

  private void onRepeatClick(final View view) {
    final MediaControllerCompat controllerCompat = mediaController;
    if (controllerCompat == null) {
      return;
    }
    MediaControllerCompat.TransportControls controls = controllerCompat.getTransportControls();
    // The next mode comes from PlaybackModeCycler. The button's look changes only later, when
    // onRepeatModeChanged reports the mode the session accepted.
    int nextRepeatMode = PlaybackModeCycler.next(mediaController.getRepeatMode(), 1);
    controls.setRepeatMode(nextRepeatMode);
  }

  private void onShuffleClick(final View view) {
    final MediaControllerCompat controllerCompat = mediaController;
    if (controllerCompat == null) {
      return;
    }
    MediaControllerCompat.TransportControls controls = controllerCompat.getTransportControls();
    int nextShuffleMode = PlaybackModeCycler.next(mediaController.getShuffleMode(), 1);
    controls.setShuffleMode(nextShuffleMode);
  }

  private void onDownloadClick(final View view) {
    if (currentDescription != null) {
      // Looks the track up by the current media id and passes it to Saver as a one-element list.
      Saver.enqueueTracks(Collections.singletonList(MurglarApplication.getMusicProvider().getTrackById(currentDescription.getMediaId())));
    }
  }

  /**
   * Result handler for getLyrics: with no exception it shows the lyrics in a dialog titled with
   * the track title, otherwise a short toast built from the track tag and the error message.
   */
  private void showLyricsDialog(BaseTrack track, Exception ex, String lyrics) {
    if (ex == null) {
      AlertDialog dialog = new AlertDialog.Builder(this)
          .setTitle(track.getTitle())
          .setMessage(lyrics)
          .show();
      // The message view is looked up after show(), because the dialog's views exist only then.
      // Making it selectable lets the user copy the lyrics.
      TextView messageText = dialog.findViewById(android.R.id.message);
      if (messageText != null)
        messageText.setTextIsSelectable(true);
    } else {
      Toast.makeText(this, getString(R.string.lyrics_loaded_error, track.getTag(), ex.getMessage()), Toast.LENGTH_SHORT).show();
    }
  }

  private void onShowLyricsClick(final View view) {
    if (currentDescription == null)
      return;

    BaseTrack track = MurglarApplication.getMusicProvider().getTrackById(currentDescription.getMediaId());

    // A track with no lyrics source gets a toast and no request is made.
    if (!track.hasLyrics()) {
      Toast.makeText(this, getString(R.string.no_lyrics_provider), Toast.LENGTH_SHORT).show();
      return;
    }
    track.getLyrics(this, ((ex, lyrics) -> showLyricsDialog(track, ex, lyrics)));
  }

  protected void initViews() {
    initMiniPlayer();
    setupPlayerControls();
  }

  /**
   * Active means a controller with both metadata and a state other than ERROR, NONE or STOPPED, so
   * PAUSED and BUFFERING count as active.
   */
  protected boolean isPlaybackActive() {
    if (mediaController == null ||
        mediaController.getMetadata() == null ||
        mediaController.getPlaybackState() == null) {
      return false;
    }
    switch (mediaController.getPlaybackState().getState()) {
      case PlaybackStateCompat.STATE_ERROR:
      case PlaybackStateCompat.STATE_NONE:
      case PlaybackStateCompat.STATE_STOPPED:
        return false;
      default:
        return true;
    }
  }

  protected void showCollapsedSheetIfHidden() {
    // Null-checked because controller events can arrive before the layout has built the sheet
    // behaviour.
    if (bottomSheetBehavior != null && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
      collapseSheet();
    }
  }

  protected void refreshSecondaryProgress() {
    if (lastPlaybackState != null) {
      // Buffered position is in milliseconds, the same unit as the seek bar max taken from the
      // track duration.
      playbackSeekBar.setSecondaryProgress((int) lastPlaybackState.getBufferedPosition());
    }
  }

  /**
   * Shows the title and artist, syncs the cover pager to the provider's queue and index, and then
   * tells every StateObservable listener which media id is current.
   */
  protected void updateDescription(MediaDescriptionCompat description) {
    if (description == null) {
      return;
    }
    currentDescription = description;
    titleTextView.setText(description.getTitle());
    artistTextView.setText(description.getSubtitle());
    // Selected text views can run their marquee, so long titles scroll.
    titleTextView.setSelected(true);
    artistTextView.setSelected(true);

    // Read before the pager is touched, so setCurrentItem below moves to the playing track.
    currentPageIndex = MurglarApplication.getMusicProvider().getCurrentIndex();

    List<String> coverUrls = Stream.of(MurglarApplication.getMusicProvider().getCurrentQueue())
        .map(BaseTrack::getBigCoverUrl)
        .toList();

    // A different queue gets a new adapter, and the pager jumps without animation because the
    // pages are new.
    if (!coverTracks.equals(MurglarApplication.getMusicProvider().getCurrentQueue())) {
      coverTracks = MurglarApplication.getMusicProvider().getCurrentQueue();
      setupCoverPager(coverUrls);

      coverViewPager.setCurrentItem(currentPageIndex, false);
      coverViewPager.addOnPageChangeListener(pageChangeListener);
    } else {
      // With the same queue the adapter can still be missing, for example on the first call when
      // the initial empty list equals an empty queue.
      if (coverViewPager.getAdapter() == null)
        setupCoverPager(coverUrls);

      // The listener is detached during this programmatic move so onPageSelected does not treat it
      // as a swipe and send a skip, and is then attached again.
      coverViewPager.removeOnPageChangeListener(pageChangeListener);
      coverViewPager.setCurrentItem(currentPageIndex, true);
      coverViewPager.addOnPageChangeListener(pageChangeListener);
    }

    // Read from the controller rather than from the description, so listeners get the session's
    // current state.
    boolean isPlaying = mediaController != null && mediaController.getPlaybackState() != null &&
        (mediaController.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
    getStateObservable().dispatch(listener -> {
      notifyTrackUpdate(description, isPlaying, listener);
    });
  }

  protected void updatePlaybackPosition() {
    if (lastPlaybackState == null) {
      return;
    }
    // Outside PLAYING the stored position is used as it is.
    long currentPosition = lastPlaybackState.getPosition();
    if (lastPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
      // Calculate the elapsed time between the last position update and now and unless
      // paused, we can assume (delta * speed) + current position is approximately the
      // latest position. This ensure that we do not repeatedly call the getPlaybackState()
      // on MediaControllerCompat.
      long timeDelta = SystemClock.elapsedRealtime() - lastPlaybackState.getLastPositionUpdateTime();
      // Example: a position of 30000 ms reported 2000 ms ago at speed 1.0 gives 32000 ms.
      currentPosition = (long) (currentPosition + (int) timeDelta * lastPlaybackState.getPlaybackSpeed());
    }
    playbackSeekBar.setProgress((int) currentPosition);
  }

  /**
   * Requests the binding first and sets the layout after it. The connection callback runs later on
   * the main thread, so the views are bound before connectMediaController uses them.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(final ComponentName name, final IBinder service) {
        musicServiceBinder = (MusicService.LocalBinder) service;
        try {
          connectMediaController();
        } catch (RemoteException e) {
          // A failed connection leaves no controller, and every click handler then returns early.
          mediaController = null;
        }
      }

      @Override
      public void onServiceDisconnected(final ComponentName name) {
        musicServiceBinder = null;
        if (mediaController != null) {
          // Unregistered before the reference is dropped, so the controller no longer calls into
          // this activity.
          mediaController.unregisterCallback(mediaControllerCallback);
          mediaController = null;
        }
      }
    };

    // Bound through the application context and unbound the same way in onDestroy;
    // BIND_AUTO_CREATE starts the service if it is not running.
    getApplicationContext().bindService(new Intent(getApplicationContext(), MusicService.class), serviceConnection, BIND_AUTO_CREATE);
    setContentView(getLayoutResId());
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // shutdownNow interrupts running polls, and later start calls see isShutdown and schedule
    // nothing.
    executor.shutdownNow();
    musicServiceBinder = null;
    if (mediaController != null) {
      mediaController.unregisterCallback(mediaControllerCallback);
      mediaController = null;
    }
    getApplicationContext().unbindService(serviceConnection);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Paired with onStop, so the mini player follows only while the activity is visible.
    miniPlayerController.onResume();
  }

  @Override
  protected void onStop() {
    super.onStop();
    miniPlayerController.releaseController();
  }

  public void collapseSheet() {
    // Made non-hideable first, so once shown the sheet cannot be swiped away; hideSheet turns
    // hiding back on.
    bottomSheetBehavior.setHideable(false);
    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
  }

  /**
   * Subclasses should override this method to notify subcomponents that the sheet has changed.
   */
  protected abstract void onSheetExpandedChanged(boolean newStateExpanded);

  /**
   * Builds the controller from the service's session token, then brings every part of the UI to
   * the session's current state: sheet, mode buttons, mini player, texts, covers, duration and
   * position.
   */
  protected void connectMediaController() throws RemoteException {
    if (musicServiceBinder == null) {
      return;
    }

    mediaController = new MediaControllerCompat(this, musicServiceBinder.getSessionToken());
    // Registers the controller with the activity, so
    // MediaControllerCompat.getMediaController(this) returns it.
    MediaControllerCompat.setMediaController(this, mediaController);
    mediaController.registerCallback(mediaControllerCallback);
    // Invoked by hand to apply the session's current state at once instead of waiting for the next
    // change.
    mediaControllerCallback.onPlaybackStateChanged(mediaController.getPlaybackState());

    updateRepeatButton();
    updateShuffleButton();

    // Unlike the callback, PAUSED also shows the sheet here, so reopening during a paused track
    // brings the player back.
    if (isPlaybackActive()) {
      if (mediaController.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING
          || mediaController.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED) {
        showCollapsedSheetIfHidden();
      }
    } else {
      hideSheetIfShown();
    }

    if (miniPlayerController != null)
      miniPlayerController.refresh();

    // Without metadata there is no track to show, so the position and description steps are
    // skipped.
    if (mediaController.getMetadata() == null) {
      return;
    }

    PlaybackStateCompat state = mediaController.getPlaybackState();

    updatePlaybackState(state);

    MediaMetadataCompat metadataCompat = mediaController.getMetadata();
    if (metadataCompat != null) {
      updateDescription(metadataCompat.getDescription());
      updateDuration(metadataCompat);
    }
    updatePlaybackPosition();
    // Polling starts only if the session is already moving; BUFFERING starts it here even though
    // updatePlaybackState stops it for that state.
    if (state != null && (state.getState() == PlaybackStateCompat.STATE_PLAYING ||
        state.getState() == PlaybackStateCompat.STATE_BUFFERING)) {
      startProgressUpdates();
    }
  }

  public void expandSheet() {
    bottomSheetBehavior.setHideable(false);
    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    hideKeyboard();
  }

  /**
   * Subclasses should return the desired layout file from their implementation of this method.
   */
  protected abstract int getLayoutResId();

  @Override
  public void setContentView(int layoutResId) {
    // ButterKnife.bind must follow super.setContentView because the views exist only after it.
    super.setContentView(layoutResId);
    ButterKnife.bind(this);

    // Sheet setup runs first; it builds the mini player and leaves the sheet hidden until playback
    // shows it.
    setupBottomSheet();
    setupPlayerControls();
  }

  public abstract StateObservable<TrackChangeInterface> getStateObservable();

  public void hideSheet() {
    // The behaviour must be hideable before it can be set to STATE_HIDDEN.
    bottomSheetBehavior.setHideable(true);
    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
  }

  public void hideKeyboard() {
    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    // With no focused view there is no window token to hide the keyboard from, so nothing is done.
    if (inputMethodManager != null && getCurrentFocus() != null) {
      inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }
  }

  protected void hideSheetIfShown() {
    if (bottomSheetBehavior != null && bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
      hideSheet();
    }
  }

  private void onSmallControlClick(View view) {
    expandSheet();
  }

  private void fillSecondaryProgress() {
    // Fills the buffered bar to the end once updateBufferProgress decides buffering is almost
    // done.
    playbackSeekBar.setSecondaryProgress(playbackSeekBar.getMax());
  }

  /**
   * Runs on the executor thread, so UI changes are only posted to the handler. Example: 95000 ms
   * buffered of a 100000 max gives 0.95, above 0.93, so polling stops and the bar is filled; 50000
   * gives 0.5, so the real buffered value is shown.
   */
  private void updateBufferProgress() {
    if (lastPlaybackState == null) {
      return;
    }
    // Once almost everything is buffered, stop polling and fill the secondary progress
    float bufferRatio = (float) lastPlaybackState.getBufferedPosition() / playbackSeekBar.getMax();
    if (bufferRatio > 0.93) {
      cancelBufferUpdates();
      handler.post(this::fillSecondaryProgress);
    } else {
      handler.post(this::refreshSecondaryProgress);
    }
  }

  private void startBufferUpdates() {
    if (!executor.isShutdown()) {
      if (bufferUpdateFuture == null || bufferUpdateFuture.isCancelled()) {
        // First run after 100 ms, then every 500 ms, until cancelled or the executor shuts down.
        bufferUpdateFuture = executor.scheduleAtFixedRate(this::updateBufferProgress, 100, 500, TimeUnit.MILLISECONDS);
      }
    }
  }

  private void scheduleProgressRefresh() {
    // Runs on the executor thread and hands the seek bar update to the main thread.
    handler.post(this::updatePlaybackPosition);
  }

  private void startProgressUpdates() {
    if (!executor.isShutdown()) {
      if (progressUpdateFuture == null || progressUpdateFuture.isCancelled()) {
        progressUpdateFuture = executor.scheduleAtFixedRate(this::scheduleProgressRefresh, 100, 500, TimeUnit.MILLISECONDS);
      }
    }
  }

  private void cancelBufferUpdates() {
    if (bufferUpdateFuture != null) {
      // cancel(true) interrupts a run in progress; the cancelled future stays in the field, so
      // startBufferUpdates can tell it must schedule a new one.
      bufferUpdateFuture.cancel(true);
    }
  }

  private void cancelProgressUpdates() {
    if (progressUpdateFuture != null) {
      progressUpdateFuture.cancel(true);
    }
  }

  /**
   * The duration in milliseconds becomes the seek bar max, so progress, buffered progress and seek
   * targets all share that unit; 245000 shows as 4:05.
   */
  private void updateDuration(MediaMetadataCompat metadata) {
    if (metadata == null) {
      return;
    }
    int duration = (int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
    playbackSeekBar.setMax(duration);
    timeLeftTextView.setText(DateUtils.formatElapsedTime(duration / 1000));
  }

  /**
   * Stores the state for the polls, then sets the play button, spinner, polls and listener events
   * for that state, and finally shows the skip buttons the session allows.
   */
  private void updatePlaybackState(PlaybackStateCompat state) {
    if (state == null) {
      return;
    }
    lastPlaybackState = state;

    switch (state.getState()) {
      case PlaybackStateCompat.STATE_PLAYING:
        bufferingProgressBar.setVisibility(View.INVISIBLE);
        playPauseImageButton.setVisibility(View.VISIBLE);
        playPauseImageButton.setImageDrawable(pauseDrawable);
        getStateObservable().dispatch(TrackChangeInterface::onTrackResumed);
        startProgressUpdates();
        startBufferUpdates();
        break;
      case PlaybackStateCompat.STATE_PAUSED:
        bufferingProgressBar.setVisibility(View.INVISIBLE);
        playPauseImageButton.setVisibility(View.VISIBLE);
        playPauseImageButton.setImageDrawable(playDrawable);
        getStateObservable().dispatch(TrackChangeInterface::onTrackPaused);
        cancelProgressUpdates();
        break;
      // The spinner replaces the button and position polling stops, while buffer polling keeps
      // running.
      case PlaybackStateCompat.STATE_BUFFERING:
        playPauseImageButton.setVisibility(View.INVISIBLE);
        bufferingProgressBar.setVisibility(View.VISIBLE);
        cancelProgressUpdates();
        break;
      // NONE and STOPPED stop both polls, while PAUSED stops only the position poll.
      case PlaybackStateCompat.STATE_NONE:
      case PlaybackStateCompat.STATE_STOPPED:
        bufferingProgressBar.setVisibility(View.INVISIBLE);
        playPauseImageButton.setVisibility(View.VISIBLE);
        playPauseImageButton.setImageDrawable(playDrawable);
        cancelProgressUpdates();
        cancelBufferUpdates();
        getStateObservable().dispatch(TrackChangeInterface::onTrackStopped);
    }

    // Skip buttons follow the action bits the session allows; INVISIBLE keeps their space in the
    // layout.
    nextTrackImageButton.setVisibility((state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0 ? View.VISIBLE : View.INVISIBLE);
    previousTrackImageButton.setVisibility((state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0 ? View.VISIBLE : View.INVISIBLE);
  }

  private void updateRepeatButton() {
    if (mediaController == null) {
      return;
    }
    TypedValue typedValue = new TypedValue();
    // If the attribute points to a resource, that color is loaded; otherwise the resolved data is
    // the color value itself.
    getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
    final int color;
    if (typedValue.resourceId == 0)
      color = typedValue.data;
    else
      color = ContextCompat.getColor(this, typedValue.resourceId);


    // Only ONE and NONE change the button; any other mode, such as ALL, leaves its last look in
    // place.
    switch (mediaController.getRepeatMode()) {
      case PlaybackStateCompat.REPEAT_MODE_ONE:
        repeatButton.setImageResource(R.drawable.ic_repeat_one_black_36dp);
        repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        break;
      case PlaybackStateCompat.REPEAT_MODE_NONE:
        repeatButton.setImageResource(R.drawable.ic_repeat_black_36dp);
        repeatButton.setColorFilter(getResources().getColor(R.color.white_20), PorterDuff.Mode.SRC_IN);
        break;
    }
  }

  private void updateShuffleButton() {
    if (mediaController == null) {
      return;
    }
    TypedValue typedValue = new TypedValue();
    getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
    final int color;
    if (typedValue.resourceId == 0)
      color = typedValue.data;
    else
      color = ContextCompat.getColor(this, typedValue.resourceId);

    // Only ALL and NONE are handled; any other value, such as GROUP, leaves the button unchanged.
    switch (mediaController.getShuffleMode()) {
      case PlaybackStateCompat.SHUFFLE_MODE_ALL:
        shuffleButton.setImageResource(R.drawable.ic_shuffle_black_36dp);
        shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        break;
      case PlaybackStateCompat.SHUFFLE_MODE_NONE:
        shuffleButton.setImageResource(R.drawable.ic_shuffle_black_36dp);
        shuffleButton.setColorFilter(getResources().getColor(R.color.white_20), PorterDuff.Mode.SRC_IN);
        break;
    }
  }

  /**
   * Slides the content only on two resting changes: hidden to collapsed moves it down by the peek
   * height, and any resting state to hidden moves it back to 0. Transient states, repeats of the
   * same state and changes to expanded return early; COLLAPSED to EXPANDED, for example, does
   * nothing.
   */
  private void animateFragmentContainer(final int newState) {
    if (newState == BottomSheetBehavior.STATE_DRAGGING ||
        newState == BottomSheetBehavior.STATE_SETTLING ||
        sheetState == newState ||
        !(sheetState == BottomSheetBehavior.STATE_HIDDEN && newState == BottomSheetBehavior.STATE_COLLAPSED ||
            newState == BottomSheetBehavior.STATE_HIDDEN)) {
      return;
    }

    final int newTranslationY = newState == BottomSheetBehavior.STATE_COLLAPSED ? bottomSheetBehavior.getPeekHeight() : 0;
    FragmentSlideAnimation animation = new FragmentSlideAnimation(fragmentContainer, newTranslationY);
    animation.setInterpolator(new LinearInterpolator());
    animation.setDuration(150);
    fragmentContainer.setAnimation(animation);
    fragmentContainer.startAnimation(animation);
  }

  /**
   * Walks every descendant recursively. A NonSwipableViewPager gets paging toggled instead of
   * setEnabled, and its children are still visited because it is a ViewGroup.
   */
  private void setViewGroupEnabled(boolean enabled, ViewGroup viewGroup) {
    for (int i = 0; i < viewGroup.getChildCount(); i++) {
      View view = viewGroup.getChildAt(i);
      if (view instanceof NonSwipableViewPager)
        ((NonSwipableViewPager) view).setPagingEnabled(enabled);
      else {
        view.setEnabled(enabled);
      }

      if (view instanceof ViewGroup) {
        setViewGroupEnabled(enabled, (ViewGroup) view);
      }
    }
    viewGroup.setEnabled(enabled);
  }

  private void setupCoverPager(List<String> coverUrls) {
    CoverPagerAdapter adapter = new CoverPagerAdapter(this, coverUrls);

    // Turning off clipping lets neighbouring covers draw outside the current page.
    coverViewPager.setClipChildren(false);
    coverViewPager.setAdapter(adapter);

    new CoverFlow.Builder()
        .setViewPager(coverViewPager)
        .setScaleFactor(0.3f)
        .setTranslationFactor(0.0f)
        .setExtraTranslation(0.0f)
        .setRotation(15.0f)
        .build();
  }

  private void setupBottomSheet() {
    initMiniPlayer();

    // Before Lollipop there is no elevation, so the sheet is raised by moving it to the front of
    // the view order.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      bottomSheet.bringToFront();
    } else {
      bottomSheet.setElevation(20.0f);
    }
    bottomSheet.setBackgroundColor(ThemeAttrs.resolveColor(this, android.R.attr.windowBackground));

    bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
    int miniPlayerHeight = getResources().getDimensionPixelSize(R.dimen.mini_player_height);
    bottomSheet.setMinimumHeight(miniPlayerHeight);
    bottomSheetBehavior.setPeekHeight(miniPlayerHeight);
    // Starting from HIDDEN makes the first collapse count as hidden to collapsed, so the content
    // slides.
    sheetState = BottomSheetBehavior.STATE_HIDDEN;
    hideSheet();
    bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
      @Override
      public void onStateChanged(View bottomSheet, int newState) {
        // Runs before sheetState is updated below, so the animation compares the previous resting
        // state with the new one.
        animateFragmentContainer(newState);

        // Expanded disables the mini-player controls, while collapsed, hidden and the transient
        // states disable the full player; only resting states are stored in sheetState.
        switch (newState) {
          case BottomSheetBehavior.STATE_EXPANDED:
            sheetState = newState;
            fullPlayerShown = true;
            setViewGroupEnabled(false, smallControlLayout);
            onSheetExpandedChanged(true);
            break;
          case BottomSheetBehavior.STATE_COLLAPSED:
          case BottomSheetBehavior.STATE_HIDDEN:
            sheetState = newState;
            // fall through
          default:
            fullPlayerShown = false;
            setViewGroupEnabled(false, fullPlayerView);
            onSheetExpandedChanged(false);
        }
      }

      @Override
      public void onSlide(View bottomSheet, float slideOffset) {
        // During a drag both layouts are enabled and cross-faded, and at an offset of 0.5 each is
        // half transparent. The next resting state disables whichever layout is hidden again.
        setViewGroupEnabled(true, smallControlLayout);
        setViewGroupEnabled(true, fullPlayerView);
        smallControlLayout.setAlpha(1.0f - slideOffset);
        fullPlayerView.setAlpha(slideOffset);
      }
    });

    // Tapping the mini player expands the sheet to the full player.
    smallControlLayout.setOnClickListener(this::onSmallControlClick);
  }
}
