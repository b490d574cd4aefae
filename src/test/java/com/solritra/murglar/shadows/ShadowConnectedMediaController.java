/*
 * Puts every MediaController built under Robolectric into a static list with its session token.
 * ShadowConnectedMediaSession uses forToken on that list to push metadata and playback state
 * changes to matching controllers. A new controller copies its session's current metadata and
 * state if the session is already registered. Media-button events are handed to the session as an
 * intent. reset clears the list between tests.
 */
package com.solritra.murglar.shadows;

import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A controller that shows its session's metadata and state and hears their changes; see
 * {@link ShadowConnectedMediaSession}.
 */
@Implements(MediaController.class)
public class ShadowConnectedMediaController extends ShadowMediaController {
    /**
     * Controllers are only added here, and removed only by reset. A copy-on-write list lets
     * forToken iterate while a controller is added.
     */
    private static final List<ShadowConnectedMediaController> controllers = new CopyOnWriteArrayList<>();

    @RealObject
    private MediaController controller;
    private MediaSession.Token token;

    /**
     * Matches by token equality and returns an empty list when no controller matches.
     */
    static List<ShadowConnectedMediaController> forToken(MediaSession.Token token) {
        List<ShadowConnectedMediaController> result = new ArrayList<>();
        for (ShadowConnectedMediaController controller : controllers) {
            if (token.equals(controller.token)) {
                result.add(controller);
            }
        }
        return result;
    }

    @Override
    @Implementation
    protected void __constructor__(Context context, MediaSession.Token token) {
        super.__constructor__(context, token);
        // Stored before the controller is added, so forToken can match it from then on.
        this.token = token;
        controllers.add(this);
        // A session is registered only after its setCallback call. Without one, the controller
        // starts with no metadata and no state.
        ShadowConnectedMediaSession session = ShadowConnectedMediaSession.forToken(token);
        if (session != null) {
            setMetadata(session.getMetadata());
            setPlaybackState(session.getPlaybackState());
        }
    }

    @Implementation
    protected MediaSession.Token getSessionToken() {
        // Gives the token from the constructor, which the transport controls shadow uses to find
        // the session.
        return token;
    }

    @Implementation
    protected boolean dispatchMediaButtonEvent(KeyEvent keyEvent) {
        ShadowConnectedMediaSession session = ShadowConnectedMediaSession.forToken(token);
        if (session == null) {
            return false;
        }
        session.dispatchMediaButton(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent));
        return true;
    }

    @Resetter
    public static void reset() {
        // Without clearing, the static list would carry controllers and their tokens into later
        // tests.
        controllers.clear();
    }
}
