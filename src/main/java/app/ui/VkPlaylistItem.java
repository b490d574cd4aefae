package app.ui;

import com.solritra.murglar.R;
import com.solritra.murglar.common.library.PlaylistVk;
import com.solritra.murglar.common.views.BasePlaylistItem;

import org.apache.commons.lang3.StringUtils;

public class VkPlaylistItem extends BasePlaylistItem<PlaylistVk> {
    public VkPlaylistItem(PlaylistVk data) {
        super(data);
    }

    @Override
    protected int getMenuResId() {
        return R.menu.music_vk_playlist_menu;
    }

    @Override
    protected String getClipText(PlaylistVk data) {
        // Ids are joined by "_", so owner 5 and playlist 7 give "audio_playlist5_7". A non-empty
        // access hash is appended as an extra path segment.
        String url = String.format("https://vk.com/audio?z=audio_playlist%s_%s", data.getOwnerId(), data.getPlaylistId());
        if (!StringUtils.isEmpty(data.getAccessHash())) {
            url += "/" + data.getAccessHash();
        }
        return url;
    }
}
