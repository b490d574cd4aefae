package app.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.mpatric.mp3agic.Mp3File;
import com.solritra.murglar.common.library.TrackLocal;

/**
 * Reads the cover and the lyrics embedded in a music file on the device.
 */
public class LocalMediaUtils {

    /**
     * Returns null when the file has no picture or cannot be read.
     */
    public static Bitmap extractAlbumArt(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            byte[] picture = retriever.getEmbeddedPicture();
            return picture == null ? null : BitmapFactory.decodeByteArray(picture, 0, picture.length);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The unsynchronised lyrics of the file's ID3v2 tag, or null when there are none.
     */
    public static String readLyrics(TrackLocal track) {
        try {
            Mp3File mp3File = new Mp3File(track.getData());
            return mp3File.hasId3v2Tag() ? mp3File.getId3v2Tag().getLyrics() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
