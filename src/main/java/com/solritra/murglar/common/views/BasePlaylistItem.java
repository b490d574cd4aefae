/*
 * Abstract FastAdapter row for a playlist model in the item_playlist layout. bindView shows the
 * title, a formatted track count and a separate count text, loads the cover, and makes the
 * download button open a popup menu from the subclass's resource. handleMenuAction enqueues the
 * whole playlist through Saver into a general folder or its own folder, or copies the subclass's
 * clip text. It answers false for any other id, so overrides can extend it. unbindView blanks
 * every text and the cover for reuse.
 */
package com.solritra.murglar.common.views;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.mikepenz.fastadapter.items.ModelAbstractItem;
import com.solritra.murglar.R;
import com.solritra.murglar.common.library.BasePlaylist;
import com.solritra.murglar.common.library.Saver;

import java.util.List;

import mpegts2.DeviceInfo;

public abstract class BasePlaylistItem<Model extends BasePlaylist<?>> extends ModelAbstractItem<Model, BasePlaylistItem<Model>, BasePlaylistItem.BasePlaylistViewHolder> {

    public BasePlaylistItem(Model model) {
        super(model);
    }

    @Override
    public BasePlaylistViewHolder getViewHolder(View v) {
        return new BasePlaylistViewHolder(v);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_playlist;
    }

    @Override
    public int getType() {
        // A distinct id from the artist row's, so FastAdapter never hands an artist holder to a
        // playlist item.
        return R.id.playlist_item;
    }

    @Override
    public void bindView(BasePlaylistViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);

        Model playlist = getPlaylist();

        Context context = holder.itemView.getContext();
        holder.title.setText(playlist.getTitle());
        // There are two count views: description formats tracks_count with getTrackCount, while
        // tracksCount shows the model's own getTracksCountText.
        holder.description.setText(DeviceInfo.getFormattedString(R.string.tracks_count, playlist.getTrackCount()));
        holder.tracksCount.setText(playlist.getTracksCountText());

        // The download button opens the whole popup rather than starting a download. The listener
        // is reset on each bind so it follows the playlist currently bound.
        holder.downloadImageButton.setOnClickListener(view -> onMenuButtonClick(context, view));

        // Clearing before loading stops a late result from the holder's previous playlist. With no
        // cover, the image stays empty.
        Glide.with(context).clear(holder.cover);
        if (playlist.hasCover()) {
            Glide.with(context)
                    .load(playlist.getCoverUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.cover);
        }
    }

    @Override
    public void unbindView(BasePlaylistViewHolder holder) {
        super.unbindView(holder);

        // Through the application: rows are also unbound while their activity is destroyed.
        Glide.with(holder.itemView.getContext().getApplicationContext())
                .clear(holder.cover);

        holder.title.setText(null);
        holder.description.setText(null);
        holder.tracksCount.setText(null);
        holder.cover.setImageDrawable(null);
    }

    protected abstract int getMenuResId();

    /**
     * A no-op by default, unlike the artist row, where subclasses must supply it.
     */
    protected void populateMenu(Menu menu, Model playlist) {
        // override me!
    }

    protected abstract String getClipText(Model playlist);

    protected boolean handleMenuAction(Context context, Model playlist, int menuId) {
        switch (menuId) {
            case R.id.action_download_to_general_folder:
                // Both download actions hand the whole playlist to Saver and return true right
                // after that call.
                Saver.enqueuePlaylist(playlist);
                break;
            case R.id.action_download_to_own_folder:
                Saver.enqueuePlaylistToOwnFolder(playlist);
                break;
            case R.id.action_link_to_service:
                // Without a clipboard service, nothing is copied or announced, yet the action
                // still counts as handled.
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // The label is copy_label formatted with the playlist title from getTag.
                    clipboard.setPrimaryClip(ClipData.newPlainText(
                            DeviceInfo.getFormattedString(R.string.copy_label, getTag())
                            , getClipText(playlist)
                    ));
                    Toast.makeText(
                            context,
                            DeviceInfo.getString(R.string.copied),
                            Toast.LENGTH_SHORT
                    ).show();
                }
                break;
            default:
                return false;
        }

        return true;
    }

    private void showPopupMenu(View view, Context context) {

        // The popup is built on each click, so populateMenu sees the playlist bound at that
        // moment.
        PopupMenu popup = new PopupMenu(context, view);
        popup.inflate(getMenuResId());
        populateMenu(popup.getMenu(), getPlaylist());

        popup.setOnMenuItemClickListener(menuItem -> onMenuItemSelected(context, menuItem));
        popup.show();
    }

    private void onMenuButtonClick(Context context, View view) {
        showPopupMenu(view, context);
    }

    private boolean onMenuItemSelected(Context context, MenuItem menuItem) {
        int id = menuItem.getItemId();
        return handleMenuAction(context, getPlaylist(), id);
    }

    @Override
    public Object getTag() {
        return getPlaylist().getTitle();
    }

    public Model getPlaylist() {
        return getModel();
    }

    static public class BasePlaylistViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.title)
        TextView title;

        @BindView(R.id.description)
        TextView description;

        @BindView(R.id.cover_image_view)
        ImageView cover;

        @BindView(R.id.tracks_count_text_view)
        TextView tracksCount;

        @BindView(R.id.download_image_button)
        ImageButton downloadImageButton;

        BasePlaylistViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);

            // Selected state lets a TextView with marquee ellipsizing scroll without focus, so
            // long titles and descriptions can scroll if the layout enables it.
            title.setSelected(true);
            description.setSelected(true);
        }

    }
}
