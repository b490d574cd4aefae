/*
 * Feeds a ViewPager one page per cover URL: each page is inflated into the container, its image
 * loaded by Glide with a placeholder until the picture arrives, and removed again when the pager
 * lets it go. The page view itself serves as the page's key object.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.solritra.murglar.R;

import java.util.List;

/**
 * One page per track of the queue, showing the track's cover.
 */
public class CoverPagerAdapter extends PagerAdapter {
    private final Context context;
    private final List<String> coverUrls;

    public CoverPagerAdapter(Context context, List<String> coverUrls) {
        this.context = context;
        this.coverUrls = coverUrls;
    }

    @Override
    public int getCount() {
        // The count follows the held list, which is kept as given and not copied.
        return coverUrls.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.item_cover_page, container, false);
        ImageView cover = page.findViewById(R.id.cover_image_view);
        Glide.with(context).load(coverUrls.get(position)).placeholder(R.drawable.c_art_album_128).into(cover);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Identity works because instantiateItem returns the very page view it added.
        return view == object;
    }
}
