/*
 * Track row for TrackVk data. Add and delete entries are shown only when VkApi allows them for the
 * track. Clicks run the matching asynchronous VkApi call, and its callback shows a short toast.
 * Other menu ids fall back to the base item.
 */
package app.ui;

import android.content.Context;
import android.view.Menu;
import android.widget.Toast;

import com.solritra.murglar.R;
import com.solritra.murglar.common.library.TrackVk;
import com.solritra.murglar.common.library.VkApi;
import com.solritra.murglar.common.views.BaseTrackItem;

import mpegts2.DeviceInfo;

public class VkTrackItem extends BaseTrackItem<TrackVk> {
    public VkTrackItem(TrackVk data) {
        super(data);
    }

    @Override
    protected int getMenuResId() {
        return R.menu.music_vk_track_menu;
    }

    @Override
    protected void updateMenu(Menu menu, TrackVk data) {
        super.updateMenu(menu, data);

        menu.findItem(R.id.action_add)
                .setVisible(VkApi.canAddTrack(data));
        menu.findItem(R.id.action_delete)
                .setVisible(VkApi.canDeleteTrack(data));
    }

    @Override
    public boolean onMenuItemClick(Context context, TrackVk data, int itemId) {
        switch (itemId) {
            case R.id.action_add:
                // Checked again at click time; if the check fails, the click is still consumed
                // without a call.
                if (VkApi.canAddTrack(data)) {
                    VkApi.addTrackToLibrary(context, result -> showAddTrackResult(context, data, result), data);
                }
                return true;

            case R.id.action_delete:
                if (VkApi.canDeleteTrack(data)) {
                    VkApi.deleteTrack(context, result -> showDeleteTrackResult(context, data, result), data);
                }
                return true;

            default:
                return super.onMenuItemClick(context, data, itemId);
        }
    }

    @Override
    protected String getCopyText(TrackVk track) {
        // Joined by an underscore after audio, so owner 5 and track 7 end in audio5_7.
        return String.format("https://vk.com/audio%s_%s", track.getOwnerId(), track.getTrackId());
    }

    @Override
    protected boolean isPremium() {
        // A restricted track counts as premium for the base item.
        return getTrack().isRestricted();
    }

    //region Show Result

    private static void showAddTrackResult(Context context, TrackVk track, Boolean result) {
        // Picks the success or failure text, each formatted with the track's tag.
        Toast.makeText(context, DeviceInfo.getString(result ? R.string.track_added_to_library : R.string.subscribe_fail, track.getTag()), Toast.LENGTH_SHORT).show();
    }

    private static void showDeleteTrackResult(Context context, TrackVk track, Boolean result) {
        Toast.makeText(context, DeviceInfo.getString(result ? R.string.track_removed_from_library : R.string.unsubscribe_fail, track.getTag()), Toast.LENGTH_SHORT).show();
    }

    //endregion
}
