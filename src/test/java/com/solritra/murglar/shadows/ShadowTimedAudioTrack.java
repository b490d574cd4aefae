package com.solritra.murglar.shadows;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's audio output plays whatever is written at once, so a player runs through a track
 * as fast as it decodes. This one plays as a device does: while started, its head moves on with
 * the clock at the track's sample rate, up to what was written.
 */
@Implements(AudioTrack.class)
public class ShadowTimedAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private long headFrames;
    private long startedAtMs = -1;

    private long advance() {
        if (startedAtMs >= 0) {
            long now = SystemClock.uptimeMillis();
            headFrames = Math.min(super.getPlaybackHeadPosition(), headFrames + (now - startedAtMs) * track.getSampleRate() / 1000);
            startedAtMs = now;
        }
        return headFrames;
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        return (int) advance();
    }

    @Implementation
    protected void native_start() {
        advance();
        if (startedAtMs < 0) {
            startedAtMs = SystemClock.uptimeMillis();
        }
    }

    @Implementation
    protected void native_pause() {
        advance();
        startedAtMs = -1;
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        headFrames = 0;
    }
}
