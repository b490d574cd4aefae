package app.cache;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.solritra.murglar.common.library.BaseTrack;

/**
 * Makes data sources that read a track from the track cache and stream what is missing over HTTP,
 * writing it into the cache as it is read.
 */
public class CacheDataSourceFactory implements DataSource.Factory {
    private final TrackCache cache;
    private final DataSource.Factory upstreamFactory;

    public CacheDataSourceFactory(TrackCache cache) {
        this.cache = cache;
        this.upstreamFactory = new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true);
    }

    /**
     * A reader of the same key waits while another one writes it; on a cache error the stream is
     * read past the cache.
     */
    @Override
    public CacheDataSource createDataSource() {
        return new CacheDataSource(cache, upstreamFactory.createDataSource(),
                CacheDataSource.FLAG_BLOCK_ON_CACHE | CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    /**
     * Every source streams plain audio, so Deezer tracks are read like the others.
     */
    public DataSource.Factory createDataSourceFactory() {
        return this;
    }

    public CacheDataSource createDataSource(BaseTrack track) {
        return createDataSource();
    }
}
