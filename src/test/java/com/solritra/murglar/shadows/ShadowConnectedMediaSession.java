package com.solritra.murglar.shadows;

import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Robolectric's media sessions reach no controller: on a device the system's media session
 * service carries commands to a session's callback and its metadata and state to the
 * controllers. This shadow and its two companions do that in process, by session token.
 */
@Implements(MediaSession.class)
public class ShadowConnectedMediaSession extends ShadowMediaSession {
    private static final Map<MediaSession.Token, ShadowConnectedMediaSession> sessions = new ConcurrentHashMap<>();

    @RealObject
    private MediaSession session;
    private MediaSession.Callback callback;
    private Handler handler;
    private MediaMetadata metadata;
    private PlaybackState playbackState;

    static ShadowConnectedMediaSession forToken(MediaSession.Token token) {
        return token == null ? null : sessions.get(token);
    }

    @Implementation
    protected void setCallback(MediaSession.Callback callback, Handler handler) {
        sessions.put(session.getSessionToken(), this);
        this.callback = callback;
        this.handler = handler != null ? handler : new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
        this.metadata = metadata;
        for (ShadowConnectedMediaController controller : ShadowConnectedMediaController.forToken(session.getSessionToken())) {
            controller.executeOnMetadataChanged(metadata);
        }
    }

    @Implementation
    protected void setPlaybackState(PlaybackState state) {
        this.playbackState = state;
        for (ShadowConnectedMediaController controller : ShadowConnectedMediaController.forToken(session.getSessionToken())) {
            controller.executeOnPlaybackStateChanged(state);
        }
    }

    @Implementation
    protected void release() {
        sessions.remove(session.getSessionToken());
    }

    MediaMetadata getMetadata() {
        return metadata;
    }

    PlaybackState getPlaybackState() {
        return playbackState;
    }

    /**
     * Runs a command on the session's callback thread, as the system would.
     */
    void dispatch(java.util.function.Consumer<MediaSession.Callback> command) {
        if (callback != null) {
            handler.post(() -> command.accept(callback));
        }
    }

    @Resetter
    public static void reset() {
        sessions.clear();
        ShadowMediaSession.reset();
    }
}
