package util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.solritra.murglar.common.app.MurglarApplication;

/**
 * Loads album art for the media session: a large picture and a small icon, kept in memory by
 * address.
 */
public class ArtworkLoader {
    private static final int MAX_ART_WIDTH = 800;
    private static final int MAX_ART_HEIGHT = 480;
    private static final int ICON_SIZE = 128;

    private static ArtworkLoader instance;

    // Up to 12 MiB of pictures and icons.
    private final LruCache<String, Bitmap[]> cache = new LruCache<String, Bitmap[]>(12 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap[] value) {
            return value[0].getByteCount() + value[1].getByteCount();
        }
    };

    public static synchronized ArtworkLoader getInstance() {
        if (instance == null) {
            instance = new ArtworkLoader();
        }
        return instance;
    }

    /**
     * Must be called on the main thread; the callback runs there too, and not at all when the
     * picture cannot be loaded.
     */
    public void load(String url, Callback callback) {
        Bitmap[] cached = cache.get(url);
        if (cached != null) {
            callback.onLoaded(url, cached[0], cached[1]);
            return;
        }

        Glide.with(MurglarApplication.getContext())
                .asBitmap()
                .load(url)
                // Within the maximum, and never larger than the source.
                .downsample(DownsampleStrategy.CENTER_INSIDE)
                .into(new CustomTarget<Bitmap>(MAX_ART_WIDTH, MAX_ART_HEIGHT) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        Bitmap icon = Bitmap.createScaledBitmap(bitmap, ICON_SIZE, ICON_SIZE, false);
                        cache.put(url, new Bitmap[]{bitmap, icon});
                        callback.onLoaded(url, bitmap, icon);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
    }

    public interface Callback {
        void onLoaded(String uri, Bitmap bitmap, Bitmap icon);
    }
}
