/*
 * Turns each TransportControls command into a call on the matching MediaSession.Callback method.
 * The command is routed by the owning controller's token to ShadowConnectedMediaSession, which
 * posts it to the callback's handler. A command is dropped when no session with a callback is
 * registered for that token. The callback runs only when that handler's looper runs, not during
 * the command call itself.
 */
package com.solritra.murglar.shadows;

import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.Consumer;

/**
 * Carries a controller's commands to its session's callback; see
 * {@link ShadowConnectedMediaSession}.
 */
@Implements(MediaController.TransportControls.class)
public class ShadowConnectedTransportControls {
    @RealObject
    private MediaController.TransportControls controls;

    private void dispatch(Consumer<MediaSession.Callback> command) {
        // TransportControls is an inner class of MediaController, and its hidden outer-instance
        // field "this$0" gives the controller that owns these controls.
        MediaController controller = ReflectionHelpers.getField(controls, "this$0");
        // getSessionToken is shadowed to return the token given at construction.
        ShadowConnectedMediaSession session = ShadowConnectedMediaSession.forToken(controller.getSessionToken());
        if (session != null) {
            // The command is posted to the session's handler, so a test must run that looper
            // before it sees the callback's effect.
            session.dispatch(command);
        }
    }

    @Implementation
    protected void play() {
        dispatch(MediaSession.Callback::onPlay);
    }

    @Implementation
    protected void playFromMediaId(String mediaId, Bundle extras) {
        // The arguments are captured in the lambda and passed through unchanged.
        dispatch(callback -> callback.onPlayFromMediaId(mediaId, extras));
    }

    @Implementation
    protected void pause() {
        dispatch(MediaSession.Callback::onPause);
    }

    @Implementation
    protected void stop() {
        dispatch(MediaSession.Callback::onStop);
    }

    @Implementation
    protected void seekTo(long position) {
        // The position reaches onSeekTo exactly as given.
        dispatch(callback -> callback.onSeekTo(position));
    }

    @Implementation
    protected void skipToNext() {
        dispatch(MediaSession.Callback::onSkipToNext);
    }

    @Implementation
    protected void skipToPrevious() {
        dispatch(MediaSession.Callback::onSkipToPrevious);
    }

    @Implementation
    protected void sendCustomAction(String action, Bundle args) {
        // The action and its Bundle reach onCustomAction unchanged.
        dispatch(callback -> callback.onCustomAction(action, args));
    }
}
