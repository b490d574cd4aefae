package com.solritra.murglar.shadows;

import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.util.reflector.Reflector.reflector;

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
        // The session's own joining of the callback, which its media-button handling uses.
        reflector(MediaSessionReflector.class, session).setCallback(callback, this.handler);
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
        ReflectionHelpers.setField(session, "mPlaybackState", state);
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

    /**
     * Hands a media-button intent to the session, as the system does for a controller's media
     * key: the session's callback gets it with this app as the caller.
     */
    void dispatchMediaButton(Intent intent) {
        MediaSessionManager.RemoteUserInfo caller = new MediaSessionManager.RemoteUserInfo(
                RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), Process.myUid());
        ReflectionHelpers.callInstanceMethod(session, "dispatchMediaButton",
                ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, caller),
                ClassParameter.from(Intent.class, intent));
    }

    @ForType(MediaSession.class)
    interface MediaSessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);
    }

    @Resetter
    public static void reset() {
        sessions.clear();
        ShadowMediaSession.reset();
    }
}
