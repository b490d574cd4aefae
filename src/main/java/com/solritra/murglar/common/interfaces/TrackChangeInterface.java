/*
 * Notifications about playback: track change with its play state, pause, resume and stop.
 */
package com.solritra.murglar.common.interfaces;

public interface TrackChangeInterface {
    void onTrackChanged(String trackId, boolean playing);

    void onTrackPaused();

    void onTrackResumed();

    void onTrackStopped();
}
