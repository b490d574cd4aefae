/*
 * Runs music playback as a media-browser service. A media session takes transport commands from
 * notification buttons, media buttons and bound clients, resolves tracks through the shared music
 * provider, builds an ExoPlayer media source that fits each track's type, and drives the player.
 * Starting playback requests audio focus, registers a noisy-audio receiver and moves the service
 * to the foreground with a media notification; pause and stop undo these steps. The service's own
 * playbackState is mirrored into the session, the notification (deduplicated through
 * notifiedState) and broadcasts to widgets and other music apps. onCreate must run before any
 * playback call, since it builds the session, player and audio manager that the other methods use.
 */
package com.solritra.murglar.common.services;

import app.cache.CacheDataSourceFactory;
import app.cache.TrackCacheManager;
import app.player.MusicProvider;
import app.player.NotificationBuilder;

import util.ArtworkLoader;
import mpegts2.DeviceInfo;
import util.IconUtils;

import prefs.Prefs;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat.MediaStyle;
import com.annimon.stream.Stream;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.solritra.murglar.R;
import com.solritra.murglar.common.MusicWidget;
import com.solritra.murglar.common.activities.MusicActivity;
import com.solritra.murglar.common.app.MurglarApplication;
import com.solritra.murglar.common.library.AppUtils;
import com.solritra.murglar.common.library.BaseTrack;
import com.solritra.murglar.common.library.TrackDzr;
import com.solritra.murglar.common.library.TrackLocal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MusicService extends MediaBrowserServiceCompat {

    /**
     * Every browsing client gets this same root, and onLoadChildren ignores the parent id, so all
     * of them see the provider's full track list.
     */
    private static final String MY_MEDIA_ROOT_ID = "Root";

    /**
     * A single builder is reused for every state snapshot. buildPlaybackState overwrites the
     * state, position and buffered position each time, while the action mask set here never
     * changes.
     */
    private final PlaybackStateCompat.Builder stateBuilder =
            new PlaybackStateCompat.Builder()
                    .setActions(2361143L);

    /**
     * True only between a granted request in startPlayback and releaseAudioFocus. It keeps focus
     * from being requested twice and keeps focus that is not held from being abandoned.
     */
    private boolean hasAudioFocus = false;
    /**
     * Tracks whether noisyReceiver is registered, so each registration is matched by at most one
     * unregister.
     */
    private boolean receiverRegistered = false;
    /**
     * Set true whenever startPlayback reaches the playing state. An explicit pause or stop and a
     * permanent focus loss clear it, and a transient loss sets it to whether the player was
     * playing. pausePlayback keeps focus while it is true, and the focus listener resumes on
     * regain only if it is still true.
     */
    private boolean resumeOnFocusGain;

    /**
     * The latest focus situation. Only AUDIO_NO_FOCUS_NO_DUCK makes the listener pause, and
     * AUDIO_NO_FOCUS_CAN_DUCK lowers the volume.
     */
    private AudioFocusState audioFocusState = AudioFocusState.AUDIO_NO_FOCUS_NO_DUCK;

    private AudioFocusRequest audioFocusRequest;

    private MediaSessionCompat mediaSession;

    private MediaSessionCallback sessionCallback;
    private MusicProvider musicProvider;
    /**
     * The track whose media source is loaded in the player. startPlayback compares against it to
     * skip preparing again, and it is set to null whenever the player no longer holds that track.
     */
    private BaseTrack currentTrack;

    /**
     * -1 means no audio session is open. onAudioEnabled sets it, onAudioDisabled resets it, and
     * LocalBinder reports it.
     */
    private int audioSessionId = -1;

    private ExtractorsFactory extractorsFactory;
    private CacheDataSourceFactory cacheDataSourceFactory;
    private DefaultDataSourceFactory httpDataSourceFactory;
    private SimpleExoPlayer player;
    private Player.EventListener playerListener;

    /**
     * Bound to the thread that constructs the service. Position ticks from the scheduler thread
     * are posted through it.
     */
    private final Handler mainHandler;
    public final Handler uiHandler;
    /**
     * Handle of the repeating position tick. It is null before the first play, and it is cancelled
     * while the player is not playing.
     */
    private ScheduledFuture<?> positionUpdateFuture;
    private final ScheduledExecutorService scheduler;

    /**
     * The builder behind the most recently built notification, kept so that a cover loaded later
     * can be set on it and posted again under id 404.
     */
    private NotificationCompat.Builder notificationBuilder;
    private Bitmap largeIcon;

    /**
     * The PlaybackStateCompat state that this service sets itself. It is not read back from the
     * player.
     */
    private int playbackState;
    /**
     * The last state that updateForeground acted on; calls with the same state return early. The
     * starting value is none of the states this class sets, so the first call always goes ahead.
     */
    private int notifiedState;

    /**
     * Schedules the delayed reload of the notification cover. scheduleCoverUpdate replaces it each
     * time, because a cancelled Timer accepts no new tasks.
     */
    private Timer positionTimer;

    private MusicWidget musicWidget;

    /**
     * Opened lazily by setupEqualizerPrefs the first time the in-app effects are set up. From then
     * on its listener reapplies both effects on every change.
     */
    private SharedPreferences equalizerPrefs;
    private Equalizer equalizer;
    private BassBoost bassBoost;

    private AudioManager audioManager;

    /**
     * Pauses through the session callback when the audio output becomes noisy, if the preference
     * allows. It is registered only while the player is meant to play.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                if (Prefs.isPauseOnHeadsetDisconnect()) {
                    sessionCallback.onPause();
                }
            }
        }
    };

    /**
     * Answers widget update requests by letting the widget redraw from this service's state.
     * Broadcasts carrying any other widget name are ignored.
     */
    private final BroadcastReceiver widgetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String widgetName = intent.getStringExtra("com.solritra.murglarapp_widget_name");

            if ("music_widget".equals(widgetName)) {
                int[] appWidgetIds = intent.getIntArrayExtra("appWidgetIds");
                musicWidget.updateFromService(MusicService.this, appWidgetIds);
            }
        }
    };

    /**
     * Creates only objects that need no Context. The session, the player and the audio manager are
     * built in onCreate, which is also where this listener gets attached to the player.
     */
    public MusicService() {
        musicProvider = MurglarApplication.getMusicProvider();
        mainHandler = new Handler();
        uiHandler = new Handler();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        playbackState = PlaybackStateCompat.STATE_STOPPED;
        notifiedState = 4655414;
        positionTimer = new Timer();
        musicWidget = MusicWidget.getInstance();
        playerListener = new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int state) {
                // Runs on every state change, so a track that has just finished loading gets the
                // tail of its file cached.
                completeCachedTrack();
                // Advances only when the player ended while it was meant to play. The BUFFERING
                // check skips end events that arrive while playTrack has marked a new track as
                // buffering and its URL is still being resolved.
                if (playWhenReady && state == Player.STATE_ENDED && playbackState != PlaybackStateCompat.STATE_BUFFERING) {
                    // An empty result from the provider stops playback instead of advancing.
                    BaseTrack next = musicProvider.skipToNext().orElse(null);
                    if (next != null) {
                        playTrackNow(next);
                    } else {
                        // Past the end of the queue playback stops; the ended track is prepared
                        // anew when it is played again.
                        currentTrack = null;
                        sessionCallback.onStop();
                    }
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // The ticker is always cancelled first, so toggling playback never leaves two
                // tickers running; it restarts only while the player is playing.
                stopPositionUpdates();
                if (isPlaying) {
                    startPositionUpdates();
                }
            }

            @Override
            public void onIsLoadingChanged(boolean isLoading) {
                // Loading coming to an end is another trigger for caching the track's tail.
                completeCachedTrack();
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                // Mirrors the player's modes into the provider. startPlayback later pushes the
                // provider's modes back into the player and the session.
                musicProvider.setShuffleMode(shuffleModeEnabled);
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                musicProvider.setRepeatMode(repeatMode);
            }
        };
    }

    /**
     * The extractor stops reading before tags at the end of a file, so once the track is loaded
     * its last bytes are cached in the background to complete it.
     */
    private void completeCachedTrack() {
        int state = player.getPlaybackState();
        // All four conditions must hold. For example, a track that is still loading, or one that
        // is already fully cached, is left alone, and the empty callback discards the outcome.
        if (!player.isLoading() && currentTrack != null && (state == Player.STATE_READY || state == Player.STATE_ENDED)
                && TrackCacheManager.getCacheState(currentTrack) == TrackCacheManager.CacheState.PARTIALLY_CACHED) {
            TrackCacheManager.cacheTrackInBackground(currentTrack, (error, track) -> {
            });
        }
    }

    /**
     * Turns session transport commands into service calls. The service also calls it directly:
     * onPause from the noisy receiver and after errors, onStop at the end of the queue, onPlay
     * after focus comes back, and the mode setters from startPlayback.
     */
    private class MediaSessionCallback extends MediaSessionCompat.Callback {

        private static void playNextTrack(MusicService service, BaseTrack track) {
            service.playTrackNow(track);
        }

        private static void playPreviousTrack(MusicService service, BaseTrack track) {
            service.playTrackNow(track);
        }

        @Override
        public void onPlay() {
            // Plays the provider's current track with fromMediaControlPlay set to true, so the
            // notification cover loads at once. If that track is already loaded, startPlayback
            // only resumes it.
            playTrack(musicProvider.getCurrentTrack(), true);
        }

        @Override
        public void onPause() {
            // Clearing the flag before pausing makes pausePlayback abandon focus, and keeps a
            // later focus gain from restarting playback.
            resumeOnFocusGain = false;
            pausePlayback();
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // If the provider returns no track, playTrack returns without doing anything.
            playTrackNow(musicProvider.getTrack(mediaId));
        }

        @Override
        public void onSkipToNext() {
            // Nothing happens when the provider reports no next track; onSkipToPrevious behaves
            // the same way for the previous track.
            musicProvider.skipToNext().ifPresent(track -> playNextTrack(MusicService.this, track));
        }

        @Override
        public void onSkipToPrevious() {
            musicProvider.skipToPrevious().ifPresent(track -> playPreviousTrack(MusicService.this, track));
        }

        @Override
        public void onStop() {
            resumeOnFocusGain = false;
            stopPlayback();
        }

        @Override
        public void onSeekTo(long pos) {
            // The session is updated at once with the position after the seek, rather than waiting
            // for the next tick.
            player.seekTo(pos);
            mediaSession.setPlaybackState(buildPlaybackState(player.getCurrentPosition()));
        }

        @Override
        public void onSetRepeatMode(int repeatMode) {
            // Sets the mode on both the player and the session; the player listener then stores it
            // in the provider.
            player.setRepeatMode(repeatMode);
            mediaSession.setRepeatMode(repeatMode);
        }

        @Override
        public void onSetShuffleMode(int shuffleMode) {
            // Any shuffle mode other than NONE turns player shuffle on.
            player.setShuffleModeEnabled(shuffleMode != PlaybackStateCompat.SHUFFLE_MODE_NONE);
            mediaSession.setShuffleMode(shuffleMode);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context before attaching it, so every later resource or system-service
        // lookup by this service goes through the wrapper.
        super.attachBaseContext(DeviceInfo.wrapContext(base));
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root, whatever its package, uid or hints.
        return new BrowserRoot(MY_MEDIA_ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {

        List<BaseTrack> trackList = musicProvider.getTracks();

        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>(trackList.size());

        // One builder serves every item, and all three fields are overwritten on each pass, so no
        // value carries over between tracks.
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();

        for (BaseTrack track : trackList) {

            MediaDescriptionCompat description = builder
                    .setDescription(track.getArtistName())
                    .setTitle(track.getTitle())
                    .setMediaId(track.getMediaId())
                    .build();

            mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }

        // The result is sent at once; an empty provider list yields an empty item list.
        result.sendResult(mediaItems);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Media-browser clients get the framework binder; any other bind intent gets a
        // LocalBinder.
        if (android.service.media.MediaBrowserService.SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }

        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Decoded once at its native size and used as every notification's large icon until a
        // cover arrives.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false; // <-- make sure Android does not re-scale the bitmap.
        largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification, opts);

        // On API 26 and later, focus is requested with this prebuilt request. With
        // setWillPauseWhenDucked(true) the system does not duck on its own and sends CAN_DUCK to
        // the listener, which lowers the volume itself. Older releases use the listener-based
        // calls instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(audioFocusListener)
                    .setAcceptsDelayedFocusGain(false)
                    .setWillPauseWhenDucked(true)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build())
                    .build();
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mediaSession = new MediaSessionCompat(this, "PlayerService");
        // These flags let the session receive media buttons and transport controls.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        sessionCallback = new MediaSessionCallback();

        mediaSession.setCallback(sessionCallback);
        // Publishing the token lets browser clients connect to the session.
        setSessionToken(mediaSession.getSessionToken());

        Context context = getApplicationContext();

        Intent intent = new Intent(context, MusicActivity.class);
        // Tapping the session's UI opens MusicActivity through an immutable pending intent.
        mediaSession.setSessionActivity(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null, context, MediaButtonReceiver.class);
        // Media button events reach MediaButtonReceiver, which forwards them to this service;
        // onStartCommand then hands them to the session.
        mediaSession.setMediaButtonReceiver(PendingIntent.getBroadcast(context, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE));

        extractorsFactory = new DefaultExtractorsFactory();

        com.google.android.exoplayer2.audio.AudioAttributes audioAttributes = new com.google.android.exoplayer2.audio.AudioAttributes.Builder()
                .setContentType(C.CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build();

        cacheDataSourceFactory = MurglarApplication.getCacheDataSourceFactory();

        // This factory serves local tracks and HLS streams, and the given user-agent string goes
        // with its HTTP requests.
        httpDataSourceFactory = new DefaultDataSourceFactory(this, "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.90 Safari/537.36");

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);

        // Hands out 64 KiB segments, with trimOnReset turned on.
        DefaultAllocator allocator = new DefaultAllocator(true, 64 * 1024);
        // With a maximum only 1 ms above the minimum, the load control keeps loading until about
        // 15 minutes are buffered, so for example a 4-minute track gets buffered whole.
        int minBufferMs = 15 * 60 * 1000; // 15 min.
        int maxBufferMs = minBufferMs + 1; // Just more than the minBuffer

        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setBufferDurationsMs(minBufferMs, maxBufferMs,
                        DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS,
                        DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
                .build();

        player = new SimpleExoPlayer.Builder(this, renderersFactory)
                .setTrackSelector(new DefaultTrackSelector(this))
                .setLoadControl(loadControl)
                .build();

        player.addListener(playerListener);
        // Audio focus is handled by this service, not by the player.
        player.setAudioAttributes(audioAttributes, false);

        // Ties the audio effects to the player's audio session as the audio renderer is enabled
        // and disabled.
        player.addAnalyticsListener(new AnalyticsListener() {

            @Override
            public void onAudioEnabled(EventTime eventTime, DecoderCounters counters) {
                // Stored so that onAudioDisabled knows which session to close, and so LocalBinder
                // can report it.
                int session = player.getAudioSessionId();
                audioSessionId = session;
                // The preference is read on each enable, so switching between the system effect
                // panel and the in-app effects takes effect the next time audio is enabled.
                if (Prefs.isUseSystemEqualizer()) {
                    Intent effects = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
                    effects.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, session);
                    effects.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
                    effects.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
                    sendBroadcast(effects);
                } else {
                    // Effects from the previous session are released first. setupEqualizerPrefs
                    // has to come before the two init calls, because they read equalizerPrefs.
                    releaseEqualizer();
                    releaseBassBoost();
                    setupEqualizerPrefs();
                    initEqualizer(session);
                    initBassBoost(session);
                }
            }

            @Override
            public void onAudioDisabled(EventTime eventTime, DecoderCounters counters) {
                // With no session open there is nothing to close; this also covers a second
                // disable in a row.
                if (audioSessionId == -1) {
                    return;
                }

                // Copied before the reset, so the close broadcast names the session that was
                // opened.
                int closedSessionId = audioSessionId;
                audioSessionId = -1;

                if (Prefs.isUseSystemEqualizer()) {
                    Intent effects = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
                    effects.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, closedSessionId);
                    effects.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
                    effects.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
                    sendBroadcast(effects);
                } else {
                    releaseEqualizer();
                    releaseBassBoost();
                }
            }
        });

        // Registered for the whole life of the service and unregistered in onDestroy.
        registerReceiver(widgetReceiver, new IntentFilter("com.solritra.murglar.appwidgetupdate"));
    }

    /**
     * Cancels any pending cover load and schedules a new one 1000 ms later. For example, three
     * notification builds within one second lead to a single load, from the last build. The task
     * runs on the Timer thread and hops to the UI thread, because Glide's into must be called on
     * the main thread.
     */
    private void scheduleCoverUpdate() {
        positionTimer.cancel();
        positionTimer = new Timer();
        positionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                AppUtils.runOnUiThread(() -> updateNotificationCover());
            }
        }, 1000);
    }

    private void setupEqualizerPrefs() {
        // Opened and given its listener only once, so each change is delivered a single time.
        if (equalizerPrefs == null) {
            equalizerPrefs = getSharedPreferences("equalizer-settings", Context.MODE_PRIVATE);
            equalizerPrefs.registerOnSharedPreferenceChangeListener(prefsListener);
        }
    }

    /**
     * Kept in a field because SharedPreferences holds its listeners weakly, and a lambda stored
     * nowhere else could be garbage-collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener =
            (sharedPreferences, key) -> MusicService.this.onPreferenceChanged(sharedPreferences, key);

    private void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key change reapplies both effects in full; each apply returns early if its effect
        // was never created.
        applyEqualizer(sharedPreferences);
        applyBassBoost(sharedPreferences);
    }


    private void initEqualizer(int audioSessionId) {
        try {
            // Created with priority 1000 on the given session. If creation or applying throws, the
            // stored enabled flag is turned off so the settings show the effect as off; if the
            // constructor failed, the field stays null after the earlier release.
            equalizer = new Equalizer(1000, audioSessionId);
            applyEqualizer(equalizerPrefs);
        } catch (RuntimeException e) {
            equalizerPrefs.edit().putBoolean("enabled", false).apply();
            e.printStackTrace();
        }
    }

    private void initBassBoost(int audioSessionId) {
        try {
            // Follows the same pattern as the equalizer: a failure turns the bass-boost flag off
            // in the preferences.
            bassBoost = new BassBoost(1000, audioSessionId);
            applyBassBoost(equalizerPrefs);
        } catch (RuntimeException e) {
            equalizerPrefs.edit().putBoolean("bass-boost", false).apply();
            e.printStackTrace();
        }
    }

    private void applyEqualizer(SharedPreferences sharedPreferences) {
        if (equalizer == null) {
            return;
        }

        // When the flag is false, the band levels are left as they are and the effect is only
        // disabled.
        boolean eq = sharedPreferences.getBoolean("enabled", false);
        short bands = equalizer.getNumberOfBands();

        short minEQLevel = equalizer.getBandLevelRange()[0];
        short maxEQLevel = equalizer.getBandLevelRange()[1];

        if (eq) {
            // Preset 0 means custom bands stored under the keys "0", "1" and so on; a preset n
            // above 0 selects built-in preset n-1, so for example preset 3 calls usePreset(2).
            int preset = sharedPreferences.getInt("preset", 0);
            if (preset == 0) {
                for (short i = 0; i < bands; i++) {
                    // A band with no stored level gets the middle of the device's millibel range;
                    // for example, a range of -1500 to 1500 gives 0.
                    int defaultLevel = (maxEQLevel + minEQLevel) / 2;
                    int level = sharedPreferences.getInt(String.valueOf(i), defaultLevel);
                    equalizer.setBandLevel(i, (short) level);
                }
            } else {
                equalizer.usePreset((short) (preset - 1));
            }
        }

        equalizer.setEnabled(eq);
    }

    private void applyBassBoost(SharedPreferences sharedPreferences) {
        if (bassBoost == null) {
            return;
        }

        boolean enabled = sharedPreferences.getBoolean("bass-boost", false);
        if (enabled) {
            // Strength defaults to 0 and is used only when the effect is enabled; it is cast to
            // short for BassBoost.
            int strength = sharedPreferences.getInt("bass-boost-strength", 0);
            bassBoost.setStrength((short) strength);
        }

        bassBoost.setEnabled(enabled);
    }

    /**
     * Releasing and then setting the field to null makes later apply calls return early, and makes
     * a second release do nothing; releaseBassBoost works the same way.
     */
    private void releaseEqualizer() {
        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
    }

    private void releaseBassBoost() {
        if (bassBoost != null) {
            bassBoost.release();
            bassBoost = null;
        }
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // Start intents that carry media button events are dispatched to the session callback. The
        // super call then gives the default restart behaviour.
        MediaButtonReceiver.handleIntent(mediaSession, startIntent);
        return super.onStartCommand(startIntent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The session and the player are released before STOPPED is announced, so widgets and
        // other apps stop showing playback.
        mediaSession.release();
        player.release();

        playbackState = PlaybackStateCompat.STATE_STOPPED;
        broadcastStateChange("com.solritra.murglar.playstatechanged");

        unregisterReceiver(widgetReceiver);
        // Once shut down, the scheduler makes startPositionUpdates return early.
        scheduler.shutdownNow();
        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(noisyReceiver);
        }
    }

    /**
     * Returns the provider's current track, which can differ from the currentTrack field that
     * names the track loaded in the player.
     */
    public BaseTrack getCurrentTrack() {
        return musicProvider.getCurrentTrack();
    }

    private void stopPlayback() {

        // The noisy receiver is unregistered only if the player was meant to play at this point.
        if (player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);

            if (receiverRegistered) {
                receiverRegistered = false;
                try {
                    unregisterReceiver(noisyReceiver);
                } catch (RuntimeException e) {
                }
            }
        }
        if (hasAudioFocus) {
            releaseAudioFocus();
        }

        // The session is deactivated, and STOPPED is published with the current position.
        mediaSession.setActive(false);
        playbackState = PlaybackStateCompat.STATE_STOPPED;
        mediaSession.setPlaybackState(buildPlaybackState(player.getCurrentPosition()));

        // With STOPPED, updateForeground calls stopForeground(true) and removes the notification,
        // unless STOPPED was already the last state it saw.
        updateForeground(playbackState, false);

        // Cancels a pending cover reload, so it cannot post the notification again after it is
        // gone.
        positionTimer.cancel();

        // On API 26 and later, a service started through startForegroundService, which playTrack
        // calls on every play, has to enter the foreground. This covers a stop that comes before
        // any notification was shown; the blank notification is removed right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(404, new NotificationCompat.Builder(this, "com.solritra.murglar.MUSIC_NOTIFICATION")
                    .setContentTitle("")
                    .setContentText("")
                    .build());
            stopForeground(true);
        }

        broadcastStateChange("com.solritra.murglar.playstatechanged");

        // Ends the started state; the service stays alive for as long as clients are bound.
        stopSelf();
    }

    /**
     * Unlike stopPlayback, this keeps the session active and the service in the foreground with a
     * paused notification. Focus is kept while resumeOnFocusGain is true, which is the case after
     * a transient loss during playback, so that regaining focus can resume.
     */
    private void pausePlayback() {

        if (player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
            if (receiverRegistered) {
                receiverRegistered = false;
                try {
                    unregisterReceiver(noisyReceiver);
                } catch (RuntimeException e) {
                }
            }
        }
        if (hasAudioFocus && !resumeOnFocusGain) {
            releaseAudioFocus();
        }

        playbackState = PlaybackStateCompat.STATE_PAUSED;

        mediaSession.setPlaybackState(buildPlaybackState(player.getCurrentPosition()));

        broadcastStateChange("com.solritra.murglar.playstatechanged");

        // Passing true loads the paused notification's cover at once.
        updateForeground(playbackState, true);
    }

    private void releaseAudioFocus() {
        // The flag is cleared first; on releases before API 26, focus is abandoned by the identity
        // of the listener.
        hasAudioFocus = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        } else {
            audioManager.abandonAudioFocus(audioFocusListener);
        }

        audioFocusState = AudioFocusState.AUDIO_NO_FOCUS_NO_DUCK;
    }

    /**
     * Maps each focus change onto audioFocusState and then acts on it. For example, a transient
     * loss while playing, with pause-on-focus-change on, sets the state to NO_DUCK and
     * resumeOnFocusGain to true; pausePlayback keeps focus, and a later GAIN restores full volume
     * and calls onPlay if the output-route preference allows.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = focusChange -> {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                audioFocusState = AudioFocusState.AUDIO_FOCUSED;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                audioFocusState = AudioFocusState.AUDIO_NO_FOCUS_CAN_DUCK;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                audioFocusState = AudioFocusState.AUDIO_NO_FOCUS_NO_DUCK;
                resumeOnFocusGain = player.getPlayWhenReady();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                audioFocusState = AudioFocusState.AUDIO_NO_FOCUS_NO_DUCK;
                resumeOnFocusGain = false;
                break;
            default:
                break;
        }

        // Both transient and permanent losses land here; with the preference off, playback goes on
        // despite the loss.
        if (audioFocusState == AudioFocusState.AUDIO_NO_FOCUS_NO_DUCK) {

            if (Prefs.isPauseOnAudioFocusChange()) {
                pausePlayback();
            }

        } else {

            if (audioFocusState == AudioFocusState.AUDIO_NO_FOCUS_CAN_DUCK) {
                // Ducking lowers the volume to 70 percent; any other state that is not a loss
                // restores full volume.
                player.setVolume(0.7f);
            } else {
                player.setVolume(1f);
            }

            // A player that still runs (a duck, or a gain with no loss before it) has nothing to
            // resume.
            if (player.getPlayWhenReady()) {
                resumeOnFocusGain = false;
            }
            if (resumeOnFocusGain) {
                // Resuming depends on the output route, with separate preferences for headsets and
                // the speaker.
                boolean headsetIsConnected = isHeadsetConnected();

                if ((headsetIsConnected && Prefs.isPlayAfterHeadsetAudioFocusChange()) ||
                        (!headsetIsConnected && Prefs.isPlayAfterSpeakerAudioFocusChange())) {

                    sessionCallback.onPlay();
                }

                // Cleared whether or not playback resumed, so each regain is acted on only once.
                resumeOnFocusGain = false;
            }
        }
    };

    public int getPlaybackState() {
        return playbackState;
    }

    /**
     * Passes false, so the notification cover loads after the debounce delay.
     */
    private void playTrackNow(BaseTrack track) {
        playTrack(track, false);
    }

    private void playTrack(BaseTrack track, boolean fromMediaControlPlay) {

        // A null track, or one without a media id, is ignored.
        if (track == null || track.getMediaId() == null) {
            return;
        }

        // Starts this service as a foreground service before any notification exists;
        // updateForeground below posts the notification that foreground state needs.
        ContextCompat.startForegroundService(getApplicationContext(), new Intent(getApplicationContext(), MusicService.class));

        // Throws IllegalArgumentException when the provider has no metadata for the track, and
        // then nothing after this line runs.
        updateMetadata(track);

        // BUFFERING is published with an unknown position of -1 right away, so the UI shows
        // loading while the URL is resolved.
        playbackState = PlaybackStateCompat.STATE_BUFFERING;
        mediaSession.setPlaybackState(buildPlaybackState(-1));
        updateForeground(playbackState, fromMediaControlPlay);

        // A fully cached track skips URL resolution. A missing stored URL becomes an empty string,
        // which startPlayback parses, and it skips the HLS branch.
        if (TrackCacheManager.getCacheState(track) == TrackCacheManager.CacheState.FULLY_CACHED) {
            String downloadUrl = track.getDownloadUrl() != null ? track.getDownloadUrl() : "";
            startPlayback(track, null, downloadUrl, fromMediaControlPlay);
        } else {
            // Otherwise the URL is resolved asynchronously, and startPlayback continues with
            // either the error or the URL.
            track.getDownloadUrl(getApplicationContext(), (error, url) -> onTrackUrlResolved(track, fromMediaControlPlay, error, url));
        }
    }

    private void updateMetadata(BaseTrack track) {
        MediaMetadataCompat metadata = musicProvider.getMetadata(track.getMediaId());

        if (metadata == null) {
            throw new IllegalArgumentException("Invalid musicId " + track.getMediaId());
        }

        // Set the proper album artwork on the media session, so it can be shown in the
        // locked screen and in other places.
        if (metadata.getDescription().getIconBitmap() == null && metadata.getDescription().getIconUri() != null) {
            String iconUrl = metadata.getDescription().getIconUri().toString();

            ArtworkLoader.getInstance().load(iconUrl, new ArtworkLoader.Callback() {
                @Override
                public void onLoaded(String uri, Bitmap bitmap, Bitmap icon) {

                    musicProvider.updateAlbumArt(
                            track.getMediaId(), bitmap, icon
                    );

                    BaseTrack currentTrack = musicProvider.getCurrentTrack();
                    if (currentTrack == null) {
                        return;
                    }

                    String currentPlayingId = currentTrack.getMediaId();
                    // Compares against the provider's current track when the load finishes. Art
                    // for a track the user has already skipped is still stored, but it does not
                    // replace the metadata of the newer track.
                    if (track.getMediaId().equals(currentPlayingId)) {
                        mediaSession.setMetadata(musicProvider.getMetadata(track.getMediaId()));
                    }
                }
            });
        }

        mediaSession.setMetadata(metadata);

        // The metadata is set at once, without art; the callback above may set it again once the
        // art has loaded.
        broadcastStateChange("com.solritra.murglar.metachanged");
    }

    private void startPlayback(BaseTrack track, Exception error, String downloadUrl,
                               boolean fromMediaControlPlay) {

        // On a resolution error the player is stopped and the service pauses, which publishes
        // PAUSED and keeps the notification.
        if (error != null) {
            player.stop();
            // The stopped player no longer holds this track, so playing it again prepares it anew.
            currentTrack = null;
            sessionCallback.onPause();
            return;
        }

        // When equals finds the same track already loaded, nothing is prepared again, so resuming
        // keeps the position.
        if (!track.equals(currentTrack)) {
            currentTrack = track;

            MediaSource mediaSource;
            Uri streamUri = Uri.parse(downloadUrl);

            // Chooses the source by track kind. Local tracks use the plain factory with no cache.
            // TrackDzr tracks use the cache factory's created factory with a cache key. HLS URLs
            // use the plain factory, and everything else uses cacheDataSourceFactory directly with
            // a cache key.
            if (track instanceof TrackLocal) {

                mediaSource = new ProgressiveMediaSource.Factory(httpDataSourceFactory, extractorsFactory)
                        .createMediaSource(MediaItem.fromUri(streamUri));

            } else if (track instanceof TrackDzr) {

                // The custom cache key makes ExoPlayer key the cached data by the track rather
                // than by the URI, so the same track reuses its cache entries even when its URL
                // changes.
                mediaSource = new ProgressiveMediaSource.Factory(cacheDataSourceFactory.createDataSourceFactory(), extractorsFactory)
                        .createMediaSource(new MediaItem.Builder()
                                .setUri(streamUri)
                                .setCustomCacheKey(TrackCacheManager.getCacheKey(track))
                                .build());

            } else if (!downloadUrl.isEmpty() && Uri.parse(downloadUrl).getLastPathSegment().endsWith("m3u8")) {

                // Chosen when the last path segment ends in m3u8; for example, a path ending in
                // /live/index.m3u8 gives index.m3u8.
                mediaSource = new HlsMediaSource.Factory(httpDataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(Uri.parse(downloadUrl)));

            } else {

                mediaSource = new ProgressiveMediaSource.Factory(cacheDataSourceFactory, extractorsFactory)
                        .createMediaSource(new MediaItem.Builder()
                                .setUri(streamUri)
                                .setCustomCacheKey(TrackCacheManager.getCacheKey(track))
                                .build());

            }

            // Set and prepared only when the track has changed; buffering starts even before the
            // focus check below.
            player.setMediaSource(mediaSource);
            player.prepare();
        }

        // If the player is already meant to play, the focus and receiver steps are skipped and
        // only the state is published again.
        if (!player.getPlayWhenReady()) {
            if (!hasAudioFocus) {
                int audioFocusResult;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    audioFocusResult = audioManager.requestAudioFocus(audioFocusRequest);
                } else {
                    audioFocusResult = audioManager.requestAudioFocus(audioFocusListener,
                            // Use the music stream.
                            AudioManager.STREAM_MUSIC,
                            // Request permanent focus.
                            AudioManager.AUDIOFOCUS_GAIN);
                }

                // On denial the method returns early: the track stays prepared but does not play,
                // and the published state stays BUFFERING from playTrack.
                if (audioFocusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    audioFocusState = AudioFocusState.AUDIO_NO_FOCUS_NO_DUCK;
                    return;
                }

                hasAudioFocus = true;
                audioFocusState = AudioFocusState.AUDIO_FOCUSED;
            }

            // The session becomes active only once focus is held.
            mediaSession.setActive(true);

            if (!receiverRegistered) {
                receiverRegistered = true;
                registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            }

            player.setPlayWhenReady(true);
        }

        // Marks playback as resumable after a transient focus loss.
        resumeOnFocusGain = true;
        playbackState = PlaybackStateCompat.STATE_PLAYING;

        broadcastStateChange("com.solritra.murglar.playstatechanged");

        // The provider's modes are pushed into the player and the session on every start, so they
        // follow the provider and not the player's earlier settings.
        sessionCallback.onSetRepeatMode(musicProvider.getRepeatMode());
        sessionCallback.onSetShuffleMode(musicProvider.isShuffleMode() ? PlaybackStateCompat.SHUFFLE_MODE_ALL : PlaybackStateCompat.SHUFFLE_MODE_NONE);

        mediaSession.setPlaybackState(buildPlaybackState(player.getCurrentPosition()));
        // With PLAYING, updateForeground builds a notification that shows the pause action.
        updateForeground(playbackState, fromMediaControlPlay);
    }

    private void onTrackUrlResolved(BaseTrack track, boolean fromMediaControlPlay, Exception error, String downloadUrl) {
        startPlayback(track, error, downloadUrl, fromMediaControlPlay);
    }

    private void startPositionUpdates() {
        // After onDestroy has shut the scheduler down, scheduling would be rejected, so this
        // returns early.
        if (scheduler.isShutdown()) {
            return;
        }

        // A live future is reused, and only a null or cancelled one is replaced, so at most one
        // ticker runs at a time.
        if (positionUpdateFuture == null || positionUpdateFuture.isCancelled()) {
            // The first tick fires at once and then every 500 ms, so two seconds of playback give
            // about five ticks.
            positionUpdateFuture = scheduler.scheduleAtFixedRate(
                    this::onPositionTick,
                    0,
                    500,
                    TimeUnit.MILLISECONDS
            );
        }
    }

    private void onPositionTick() {
        // The tick runs on the scheduler thread; the session and notification work is posted to
        // mainHandler's thread.
        mainHandler.post(this::updatePlaybackState);
    }

    private void stopPositionUpdates() {
        if (positionUpdateFuture != null) {
            // The cancelled future stays in the field, so startPositionUpdates sees isCancelled
            // and schedules a new one.
            positionUpdateFuture.cancel(true);
        }
    }

    private void updatePlaybackState() {
        mediaSession.setPlaybackState(buildPlaybackState(player.getCurrentPosition()));
        // updateForeground returns early while the state is unchanged, so ticks every 500 ms do
        // not rebuild the notification.
        updateForeground(playbackState, false);
    }

    private void updateNotificationCover() {
        BaseTrack currentTrack = musicProvider.getCurrentTrack();
        // Needs a notification that has already been built and a current track that has a cover.
        if (notificationBuilder == null || currentTrack == null || !currentTrack.hasCover()) {
            return;
        }

        Glide.with(this)
                .asBitmap()
                .load(currentTrack.getSmallCoverUrl())
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // Uses whichever builder is in the field when the bitmap arrives, which is
                        // the latest one built, and posts it again under the same id 404.
                        notificationBuilder.setLargeIcon(resource);
                        NotificationManagerCompat.from(MusicService.this).notify(
                                404,
                                notificationBuilder.build()
                        );
                    }
                });
    }

    private void updateForeground(int state, boolean fromPlayRequest) {
        // A repeated state does nothing. For example, pausing and then playing gives two
        // foreground notifications, with the play action and then the pause action.
        if (state == notifiedState) {
            return;
        }

        if (state == PlaybackStateCompat.STATE_PLAYING
                || state == PlaybackStateCompat.STATE_PAUSED
                || state == PlaybackStateCompat.STATE_BUFFERING) {

            // Playing, paused and buffering keep the service in the foreground with the
            // notification; any other state leaves the foreground and removes it.
            startForeground(404, buildNotification(state, fromPlayRequest));

        } else {

            stopForeground(true);
        }

        // Recorded for the stop case too, so a second stop does not call stopForeground again.
        notifiedState = state;
    }

    /**
     * Builds on the base builder for the session. The standard layout uses MediaStyle and shows
     * previous, play or pause, and next in the compact view, at indices 0, 1 and 2, with stop as
     * the fourth action. The small icon shows play while playing or buffering and pause otherwise.
     */
    private Notification buildNotification(int state, boolean fromPlayRequest) {
        boolean playingOrBuffering = state == PlaybackStateCompat.STATE_PLAYING
                || state == PlaybackStateCompat.STATE_BUFFERING;

        NotificationCompat.Builder builder = NotificationBuilder.buildNotification(this, mediaSession);
        if (!hasHuaweiMediaBug()) {
            builder.setStyle(new MediaStyle()
                    .setShowActionsInCompactView(0, 1, 2)
                    .setMediaSession(mediaSession.getSessionToken()))

                    .setSmallIcon(playingOrBuffering ? playIconRes() : pauseIconRes())
                    .addAction(skipPreviousAction())
                    .addAction(playingOrBuffering ? pauseAction() : playAction())
                    .addAction(skipNextAction())
                    .addAction(stopAction());
        } else {
            // On devices matched by hasHuaweiMediaBug there is no MediaStyle and three plain
            // actions; the first is previous while playing and stop while paused.
            builder.setSmallIcon(playingOrBuffering ? playIconRes() : pauseIconRes())
                    .addAction(playingOrBuffering ? skipPreviousAction() : stopAction())
                    .addAction(playingOrBuffering ? pauseAction() : playAction())
                    .addAction(skipNextAction());
        }

        builder.setShowWhen(false)
                .setLargeIcon(largeIcon)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOnlyAlertOnce(true)
                .setChannelId("com.solritra.murglar.MUSIC_NOTIFICATION");

        // Stored so that a cover loaded later can be applied to this notification.
        notificationBuilder = builder;

        // Play requests load the cover now; every other build goes through the debounced
        // scheduleCoverUpdate.
        if (fromPlayRequest) {
            updateNotificationCover();
        } else {
            scheduleCoverUpdate();
        }

        return builder.build();
    }

    private boolean isHeadsetConnected() {
        // Before API 23 the AudioManager route flags decide this; from API 23 the output devices
        // are scanned for headset types.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return audioManager.isWiredHeadsetOn()
                    || audioManager.isBluetoothA2dpOn()
                    || audioManager.isBluetoothScoOn();
        }

        final Set<Integer> acceptedDevices = new HashSet<>(Arrays.asList(
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_USB_DEVICE
        ));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The USB headset type exists only from API 26, so it is added only there.
            acceptedDevices.add(AudioDeviceInfo.TYPE_USB_HEADSET);
        }

        // Any one matching output is enough; a USB audio device, for example, counts through
        // TYPE_USB_DEVICE.
        return Stream.of(audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
                .map(AudioDeviceInfo::getType)
                .anyMatch(acceptedDevices::contains);
    }

    private boolean hasHuaweiMediaBug() {
        // True only on API 21 or 22 when the lower-cased manufacturer string contains the given
        // name.
        return (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1)
                && Build.MANUFACTURER.toLowerCase(Locale.getDefault())
                .contains("huawei");
    }

    private PlaybackStateCompat buildPlaybackState(long currentPosition) {
        // The speed is always 1, even when paused or stopped; the buffered position comes from the
        // player.
        return stateBuilder
                .setState(playbackState, currentPosition, 1f)
                .setBufferedPosition(player.getBufferedPosition())
                .build();
    }

    public boolean isPlaying() {
        // Reflects the service's state rather than the player's, so it stays true while
        // STATE_PLAYING is set even if the player is rebuffering.
        return playbackState == PlaybackStateCompat.STATE_PLAYING;
    }

    private void broadcastToMusicApps(String action) {
        // Uses the provider's current track, not the track loaded in the player.
        BaseTrack track = getCurrentTrack();
        if (track == null) {
            return;
        }

        // Mirrors each action under the com.android.music prefix, e.g.
        // "com.solritra.murglar.playstatechanged" becomes "com.android.music.playstatechanged".
        // Sent sticky so receivers registered later still get the last state; nothing is sent
        // without a current track.
        Intent scrobblingIntent = new Intent(action.replace("com.solritra.murglar", "com.android.music"));
        scrobblingIntent.putExtra("id", track.getMediaId());
        scrobblingIntent.putExtra("artist", track.getArtistName());
        scrobblingIntent.putExtra("track", track.getTitle());
        scrobblingIntent.putExtra("duration", track.getDurationMs());
        scrobblingIntent.putExtra("position", player.getCurrentPosition());
        scrobblingIntent.putExtra("playing", isPlaying());
        scrobblingIntent.putExtra("scrobbling_source", "com.solritra.murglar");

        sendStickyBroadcast(scrobblingIntent);
    }

    private void broadcastStateChange(String action) {
        // The plain broadcast and the widget update come first, then the mirrored broadcast for
        // other music apps.
        sendBroadcastAction(action);
        broadcastToMusicApps(action);
    }

    private void sendBroadcastAction(String action) {
        Intent intent = new Intent(action);
        sendBroadcast(intent);

        // The widget is also updated directly in this process, on top of the broadcast.
        musicWidget.handleBroadcast(this, action);
    }

    /**
     * The three focus situations the listener tracks.
     */
    private enum AudioFocusState {
        AUDIO_FOCUSED,
        AUDIO_NO_FOCUS_CAN_DUCK,
        AUDIO_NO_FOCUS_NO_DUCK
    }

    private NotificationCompat.Action stopAction() {
        // Each action helper wraps a media button pending intent that carries one
        // PlaybackStateCompat action; the play and pause actions both send ACTION_PLAY_PAUSE, so
        // the session decides which way to toggle.
        return createAction(R.drawable.ic_vector_stop, R.drawable.ic_legacy_stop, "\u2715", PlaybackStateCompat.ACTION_STOP);
    }

    private NotificationCompat.Action skipNextAction() {
        return createAction(R.drawable.ic_vector_skip_next, R.drawable.ic_legacy_skip_next, "\u23ed", PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
    }

    private NotificationCompat.Action skipPreviousAction() {
        return createAction(R.drawable.ic_vector_skip_previous, R.drawable.ic_legacy_skip_previous, "\u23ee", PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
    }

    private NotificationCompat.Action playAction() {
        return createAction(R.drawable.ic_vector_play, R.drawable.ic_legacy_play, "\u25b6", PlaybackStateCompat.ACTION_PLAY_PAUSE);
    }

    private NotificationCompat.Action pauseAction() {
        return createAction(R.drawable.ic_vector_pause, R.drawable.ic_legacy_pause, "\u2759\u2759", PlaybackStateCompat.ACTION_PLAY_PAUSE);
    }

    private int pauseIconRes() {
        // Chooses between vector and legacy drawables according to IconUtils.useVectorIcons, in
        // the same way as createAction.
        return IconUtils.useVectorIcons() ? R.drawable.ic_vector_pause
                : R.drawable.ic_legacy_pause;
    }

    private int playIconRes() {
        return IconUtils.useVectorIcons() ? R.drawable.ic_vector_play
                : R.drawable.ic_legacy_play;
    }

    private NotificationCompat.Action createAction(int modernIconRes, int legacyIconRes, String title, long playbackAction) {
        // The icon is chosen when the action is created; the pending intent reaches this service's
        // onStartCommand through MediaButtonReceiver.
        return new NotificationCompat.Action(
                IconUtils.useVectorIcons() ? modernIconRes : legacyIconRes,
                title,
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, playbackAction)
        );
    }

    /**
     * Returned for binds that are not media-browser binds. It gives the session token for building
     * a controller, and the current audio session id, which is -1 when none is open.
     */
    public class LocalBinder extends Binder {

        public MediaSessionCompat.Token getSessionToken() {
            return mediaSession.getSessionToken();
        }

        public int getAudioSessionId() {
            return audioSessionId;
        }
    }
}
