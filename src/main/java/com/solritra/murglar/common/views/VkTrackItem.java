/*
 * VK track item. It links to the track by owner and track id, shows add and delete entries
 * according to MurglarVk's checks on the track, and handles those clicks. Other menu ids go to the
 * base class.
 */
package com.solritra.murglar.common.views;

import android.content.Context;
import android.view.Menu;
import android.widget.Toast;

import com.solritra.murglar.R;
import com.solritra.murglar.common.library.MurglarVk;
import com.solritra.murglar.common.library.TrackVk;

public class VkTrackItem extends BaseTrackItem<TrackVk> {
    public VkTrackItem(TrackVk track) {
        super(track);
    }

    @Override
    protected String getTrackUrl(TrackVk track) {
        // The owner id and track id are joined by an underscore after the audio prefix.
        return String.format("https://vk.com/audio%s_%s", track.getOwnerId(), track.getTrackId());
    }

    @Override
    protected void updateMenu(Menu menu, TrackVk track) {
        super.updateMenu(menu, track);
        // Visibility is asked of MurglarVk each time instead of kept in a field, so it follows the
        // track's current state.
        menu.findItem(R.id.action_add).setVisible(MurglarVk.isTrackAddable(track));
        menu.findItem(R.id.action_delete).setVisible(MurglarVk.isTrackDeletable(track));
    }

    @Override
    public boolean processMenuClick(Context context, TrackVk track, int menuItemId) {
        switch (menuItemId) {
            case R.id.action_add:
                // The check is repeated on click, so an entry from an out-of-date menu does
                // nothing. The click is reported as handled either way.
                if (MurglarVk.isTrackAddable(track)) {
                    MurglarVk.addTrack(context,
                            added -> Toast.makeText(context, added
                                    ? track.getTitle() + " добавлено в свои аудиозаписи"
                                    : "Произошла ошибка при добавлении", Toast.LENGTH_SHORT).show(),
                            track);
                }
                return true;
            case R.id.action_delete:
                if (MurglarVk.isTrackDeletable(track)) {
                    MurglarVk.deleteTrack(context,
                            removed -> Toast.makeText(context, removed
                                    ? track.getTitle() + " удалено из своих аудиозаписей"
                                    : "Произошла ошибка при удалении", Toast.LENGTH_SHORT).show(),
                            track);
                }
                return true;

            default:
                return super.processMenuClick(context, track, menuItemId);
        }
    }

    @Override
    protected int getMenuResId() {
        return R.menu.menu_track_popup_vk;
    }
}
