/*
 * Builds tracks for tests in which every field but the id, and for local tracks the path, is the
 * same; the one-argument local form takes its path from the id, so id 5 gives /music/5.mp3.
 */
package com.solritra.murglar.common.library;

/**
 * Tracks of a service source, made through their own constructors.
 */
public class TestTracks {
    public static TrackSC soundCloud(String id) {
        return new TrackSC("Title", "Artist", 1000, "", "http://example.invalid/" + id, id, false, true, "t" + id);
    }

    public static TrackLocal local(String id, String path) {
        return new TrackLocal("Title", "Artist", 1000, id, 1, 2020, 1, "Album", 1, path);
    }

    public static TrackLocal local(String id) {
        return new TrackLocal("Title", "Artist", 1000, id, 1, 2020, 1, "Album", 1, "/music/" + id + ".mp3");
    }
}
