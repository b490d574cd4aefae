package playback;

/**
 * Steps a repeat or shuffle mode to the next one, from 0 up to max and then back to 0.
 */
public final class PlaybackModeCycler {
    private PlaybackModeCycler() {
    }

    public static int next(int mode, int max) {
        return mode >= max ? 0 : mode + 1;
    }
}
