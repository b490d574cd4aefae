/*
 * Abstract FastAdapter row that shows an artist model in the item_artist layout. bindView sets the
 * name and cover and makes the menu button open a popup built from the subclass's menu resource
 * and populateMenu. A chosen item goes to handleMenuAction, which copies the subclass's clip text
 * for the link action and returns false for any other id, so overrides can extend it. unbindView
 * clears the row so a recycled holder shows nothing stale.
 */
package com.solritra.murglar.common.views;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.solritra.murglar.common.library.BaseArtist;

import java.util.List;

import mpegts2.DeviceInfo;

public abstract class BaseArtistItem<Model extends BaseArtist<?>> extends ModelAbstractItem<Model, BaseArtistItem<Model>, BaseArtistItem.BaseArtistViewHolder> {

    public BaseArtistItem(Model model) {
        super(model);
    }

    @Override
    public BaseArtistViewHolder getViewHolder(View v) {
        return new BaseArtistViewHolder(v);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_artist;
    }

    @Override
    public int getType() {
        // An id resource doubles as the FastAdapter view type, so holders are recycled only among
        // rows of this type.
        return R.id.artist_item;
    }

    @Override
    public void bindView(BaseArtistViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);

        Model artist = getArtist();

        Context context = holder.itemView.getContext();
        holder.title.setText(artist.getName());

        // The listener is set on every bind, so a recycled holder's button opens the menu of the
        // item now bound, not of an earlier one.
        holder.menuImageButton.setOnClickListener(view -> onMenuButtonClick(context, view));

        // Clearing first cancels a load still pending from the holder's previous row, which could
        // otherwise land late. An artist without a cover is left with an empty image.
        Glide.with(context).clear(holder.cover);
        if (artist.hasCover()) {
            Glide.with(context)
                    .load(artist.getCoverUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.cover);
        }
    }

    @Override
    public void unbindView(BaseArtistViewHolder holder) {
        super.unbindView(holder);

        // Through the application: rows are also unbound while their activity is destroyed.
        Glide.with(holder.itemView.getContext().getApplicationContext())
                .clear(holder.cover);

        holder.title.setText(null);
        holder.cover.setImageDrawable(null);
    }

    /**
     * Menu resource that is inflated anew each time the button is pressed.
     */
    protected abstract int getMenuResId();

    /**
     * Runs after inflation and before the popup is shown, so subclasses can adjust the items for
     * this artist.
     */
    protected abstract void populateMenu(Menu menu, Model artist);

    protected abstract String getClipText(Model artist);

    protected boolean handleMenuAction(Context context, Model artist, int menuId) {
        switch (menuId) {
            case R.id.action_link_to_service:
                // If no clipboard service is returned, nothing is copied and no toast appears, yet
                // the case still reports true as handled.
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // The label formats copy_label with getTag, which is the artist name; the
                    // copied text comes from the subclass.
                    clipboard.setPrimaryClip(ClipData.newPlainText(
                            DeviceInfo.getFormattedString(R.string.copy_label, getTag())
                            , getClipText(artist)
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

        PopupMenu popup = new PopupMenu(context, view);
        popup.inflate(getMenuResId());
        populateMenu(popup.getMenu(), getArtist());

        popup.setOnMenuItemClickListener(menuItem -> onMenuItemSelected(context, menuItem));
        popup.show();
    }

    private void onMenuButtonClick(Context context, View view) {
        showPopupMenu(view, context);
    }

    private boolean onMenuItemSelected(Context context, MenuItem menuItem) {
        int id = menuItem.getItemId();
        return handleMenuAction(context, getArtist(), id);
    }

    @Override
    public Object getTag() {
        return getArtist().getName();
    }

    public Model getArtist() {
        return getModel();
    }

    /**
     * Fields are package-private so that the _ViewBinding class in this package can assign them
     * directly.
     */
    static public class BaseArtistViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.root)
        ViewGroup rootView;

        @BindView(R.id.title)
        TextView title;

        @BindView(R.id.albums_quantity_text_view)
        TextView albumsQuantity;

        @BindView(R.id.cover_image_view)
        ImageView cover;

        @BindView(R.id.tracks_quantity_text_view)
        TextView tracksQuantity;

        @BindView(R.id.menu_image_button)
        ImageButton menuImageButton;

        BaseArtistViewHolder(View view) {
            super(view);
            // Fills the annotated fields; they stay null until this call returns.
            ButterKnife.bind(this, view);
        }

    }
}
