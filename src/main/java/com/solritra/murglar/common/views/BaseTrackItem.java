/*
 * Binds one track to a recycled list row and drives that row's popup menu, download button and
 * playback look. bindView writes the track's text, indicators and cover into the holder and keeps
 * the holder in viewHolder. Every later update (cache icon, size and bitrate label, playback tint)
 * goes through viewHolder and is skipped while it is null. Playback state lives in the item, not
 * the holder, so setPlaying, setPaused and setStopped can run while the row is off screen, and
 * bindView replays the last one. Subclasses supply the menu resource and copy text, and may extend
 * updateMenu, onMenuItemClick and isPremium.
 */
package com.solritra.murglar.common.views;

import app.cache.TrackCacheManager;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.solritra.murglar.R;
import com.solritra.murglar.common.app.MurglarApplication;
import com.solritra.murglar.common.library.BaseTrack;
import com.solritra.murglar.common.library.Saver;
import com.solritra.murglar.common.library.TrackLocal;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.mikepenz.fastadapter.items.ModelAbstractItem;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import mpegts2.DeviceInfo;

@SuppressLint("DefaultLocale")
public abstract class BaseTrackItem<Model extends BaseTrack> extends ModelAbstractItem<Model, BaseTrackItem<Model>, BaseTrackItem.BaseTrackViewHolder> {
    /**
     * The holder this item is shown in, or null while unbound; async callbacks check it before
     * touching views.
     */
    protected BaseTrackViewHolder viewHolder;
    /**
     * Starts as STOP, so a fresh row gets the inactive tint and a hidden equalizer on its first
     * bind.
     */
    private PlaybackState playbackState = PlaybackState.STOP;

    public BaseTrackItem(Model model) {
        super(model);
    }

    @Override
    public void bindView(BaseTrackViewHolder viewHolder, List<Object> payloads) {
        super.bindView(viewHolder, payloads);
        // Stored so later callbacks (menu actions, file size load, download result) can update
        // this row. It keeps pointing at the holder until unbindView releases it.
        this.viewHolder = viewHolder;

        Model track = getTrack();
        Context context = viewHolder.itemView.getContext();

        viewHolder.title.setText(track.getTitle());
        viewHolder.artist.setText(track.getArtistName());
        viewHolder.durationTextView.setText(formatDuration(track.getDurationMs()));

        // Local tracks get no download button. Set on every bind, as the holder may come from a
        // local track's row.
        viewHolder.downloadImageButton.setVisibility(track instanceof TrackLocal ? View.GONE : View.VISIBLE);

        // Writes the size/bitrate label only when both values are already known. Otherwise the
        // label stays empty (unbindView cleared it).
        updateFileSizeAndBitrate(track);

        // The context is the one from this bind's row; unbindView removes the listener again.
        viewHolder.menuImageButton.setOnClickListener(view -> onMenuClicked(context, view));

        viewHolder.downloadImageButton.setOnClickListener(view -> onDownloadClicked(track, view));
        // INVISIBLE rather than GONE keeps the indicator's space, so the row layout does not shift
        // between tracks.
        viewHolder.lyricsIndicatorImageView.setVisibility(track.hasLyrics() ? View.VISIBLE : View.INVISIBLE);
        viewHolder.premiumIndicatorImageView.setVisibility(isPremium() ? View.VISIBLE : View.INVISIBLE);

        // The cache state is read again on every bind, so the icon reflects caching that finished
        // while the row was off screen.
        updateCacheIndicator();

        // Remote tracks load a cover only when they report one. Local tracks use their embedded
        // bitmap, skipped when null. Without a cover the holder shows none, not a previous row's.
        Glide.with(context).clear(viewHolder.cover);
        if (!(track instanceof TrackLocal)) {
            if (track.hasCover()) {
                Glide.with(context)
                        .load(track.getSmallCoverUrl())
                        .thumbnail(0.5f)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(viewHolder.cover);
            }
        } else {
            Bitmap coverImage = ((TrackLocal) track).getCoverImage();
            if (coverImage != null) {
                Glide.with(context).load(coverImage).thumbnail(0.5f).transition(DrawableTransitionOptions.withCrossFade()).into(viewHolder.cover);
            }
        }

        // Replays the state from the last setPlaying, setPaused or setStopped call, which may have
        // run while no holder was bound.
        switch (playbackState) {
            case PLAY:
                setPlaying();
                break;
            case PAUSE:
                setPaused();
                break;
            case STOP:
                setStopped();
                break;
        }
    }

    /**
     * Menu resource inflated by showMenu; it must contain action_show_lyrics, which updateMenu
     * looks up without a null check, and, for remote tracks, both cache actions.
     */
    protected abstract int getMenuResId();

    /**
     * Text that the action_link_to_service entry puts on the clipboard.
     */
    protected abstract String getCopyText(Model track);

    /**
     * Runs before the popup shows. For a remote track, a partially cached one shows both add and
     * remove, a fully cached one only remove, an uncached one only add. Local tracks keep the
     * resource's own visibility for those items.
     */
    protected void updateMenu(Menu menu, Model track) {
        menu.findItem(R.id.action_show_lyrics).setVisible(track.hasLyrics());

        if (!(track instanceof TrackLocal)) {
            TrackCacheManager.CacheState cacheState = TrackCacheManager.getCacheState(track);
            menu.findItem(R.id.action_add_to_cache).setVisible(cacheState != TrackCacheManager.CacheState.FULLY_CACHED);
            menu.findItem(R.id.action_remove_from_cache).setVisible(cacheState != TrackCacheManager.CacheState.NOT_CACHED);
        }
    }

    public Model getTrack() {
        return getModel();
    }

    /**
     * Every subclass returns the same type id, so the adapter can hand a holder from one kind of
     * track row to another; bindView therefore resets each per-track view.
     */
    @Override
    public int getType() {
        return R.id.track_item;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_track;
    }

    @Override
    public BaseTrackViewHolder getViewHolder(View v) {
        return new BaseTrackViewHolder(v);
    }

    /**
     * Records the state even when unbound, so the next bind applies it. Uses the active tint like
     * setPlaying, but freezes the equalizer instead of animating it.
     */
    public void setPaused() {
        playbackState = PlaybackState.PAUSE;
        if (viewHolder != null) {
            // API 23 added the Resources lookup that resolves theme attributes in colour lists;
            // below it the unthemed lookup and ViewCompat's setter are used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                viewHolder.rootView.setBackgroundTintList(viewHolder.itemView.getContext().getResources().getColorStateList(getActiveTintColor(), viewHolder.itemView.getContext().getTheme()));
            } else {
                ViewCompat.setBackgroundTintList(viewHolder.rootView, viewHolder.rootView.getContext().getResources().getColorStateList(getActiveTintColor()));
            }
            viewHolder.playingIndicator.setVisibility(View.VISIBLE);
            viewHolder.playingIndicator.pause();
        }
    }

    /**
     * Same as setPaused, except that the equalizer animates.
     */
    public void setPlaying() {
        playbackState = PlaybackState.PLAY;
        if (viewHolder != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                viewHolder.rootView.setBackgroundTintList(viewHolder.itemView.getContext().getResources().getColorStateList(getActiveTintColor(), viewHolder.itemView.getContext().getTheme()));
            } else {
                ViewCompat.setBackgroundTintList(viewHolder.rootView, viewHolder.rootView.getContext().getResources().getColorStateList(getActiveTintColor()));
            }
            viewHolder.playingIndicator.setVisibility(View.VISIBLE);
            viewHolder.playingIndicator.play();
        }
    }

    /**
     * Returns true for every id handled here, even when no clipboard is available, and false
     * otherwise, so a subclass override can call this and then handle its own ids. Several actions
     * finish in callbacks that may run after the row was recycled, and those reach views only
     * through viewHolder.
     */
    public boolean onMenuItemClick(Context context, Model track, int itemId) {
        switch (itemId) {
            case R.id.action_add_to_cache: {
                // The provider prepares the track before caching starts in the background; the
                // callback refreshes the icon and toasts the outcome.
                MurglarApplication.getMusicProvider().prepareTrack(track);
                TrackCacheManager.cacheTrackInBackground(track, (e, cached) -> showDownloadResult(context, e, cached));
                return true;
            }
            case R.id.action_remove_from_cache: {
                TrackCacheManager.removeCachedTrack(track);
                // The icon is refreshed right after the call returns, with no callback as in the
                // add case.
                updateCacheIndicator();
                Toast.makeText(context, DeviceInfo.getFormattedString(R.string.track_deleted_from_cache_template, track.getTag()), Toast.LENGTH_SHORT).show();
                return true;
            }
            case R.id.action_link_to_service: {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // The clip label is built from this item's tag, the clip text from the
                    // subclass's getCopyText.
                    clipboard.setPrimaryClip(ClipData.newPlainText(DeviceInfo.getFormattedString(R.string.track_text_template, getTag()), getCopyText(track)));
                    Toast.makeText(context, DeviceInfo.getString(R.string.copied), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            case R.id.action_get_bitrate: {
                // Runs asynchronously; on success the label shows the values carried by the track
                // passed back.
                track.getFileSizeAndBitrate(context, this::onFileSizeLoaded);
                return true;
            }
            case R.id.action_link_to_mp3: {
                // Only a successful result reaches the clipboard; on an error nothing is shown.
                track.getDownloadUrl(context, (e, s) -> copyDownloadUrl(context, e, s));
                return true;
            }
            case R.id.action_show_lyrics: {
                if (track.hasLyrics()) {
                    track.getLyrics(context, (e, s) -> showLyricsDialog(context, track, e, s));
                } else {
                    Toast.makeText(context, DeviceInfo.getString(R.string.no_lyrics), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Sets the icon from the current cache state of the item's track, and does nothing while
     * unbound. The uncached case uses INVISIBLE, which keeps the icon's slot, while the holder
     * starts with the icon GONE.
     */
    public void updateCacheIndicator() {
        if ((viewHolder != null) && (viewHolder.cacheIndicatorImageView != null)) {
            TrackCacheManager.CacheState cacheState = TrackCacheManager.getCacheState(getTrack());
            switch (cacheState) {
                case NOT_CACHED: {
                    viewHolder.cacheIndicatorImageView.setVisibility(View.INVISIBLE);
                    break;
                }
                case PARTIALLY_CACHED: {
                    viewHolder.cacheIndicatorImageView.setImageResource(R.drawable.ic_baseline_cached_24);
                    viewHolder.cacheIndicatorImageView.setVisibility(View.VISIBLE);
                    break;
                }
                case FULLY_CACHED: {
                    viewHolder.cacheIndicatorImageView.setImageResource(R.drawable.ic_baseline_offline_pin_24);
                    viewHolder.cacheIndicatorImageView.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    }

    /**
     * Needs both values; with either one missing, the label keeps its current text, which after
     * unbindView is empty.
     */
    protected void updateFileSizeAndBitrate(BaseTrack track) {
        if (track.getBitrate() != null && track.getFileSize() != null && viewHolder != null) {
            double fileSize = track.getFileSize();
            int bitRate = track.getBitrate();
            // The file size is divided by 1,000,000 and printed with one decimal in the default
            // locale: a size of 7,340,032 with bitrate 320 gives "7.3/320", or "7,3/320" where a
            // comma is the decimal mark.
            viewHolder.fileSizeAndBitrate.setText(String.format("%.1f/%d", fileSize / 1000000, bitRate));
        }
    }

    private String formatDuration(long durationMs) {
        // Seconds are what remains after whole minutes: 245,000 ms gives 4 minutes and 245 − 240 =
        // 5 seconds, shown as "4:05". Minutes are not split into hours, so 3,725,000 ms shows as
        // "62:05".
        long minutes = TimeUnit.MILLISECONDS.toMinutes(durationMs);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(durationMs)
                - TimeUnit.MINUTES.toSeconds(minutes);
        return String.format(Locale.getDefault(), "%d:%02d", minutes, seconds);
    }

    /**
     * Shows the lyrics in a dialog titled with the track title, or a toast with the error message
     * when loading failed.
     */
    private static void showLyricsDialog(Context context, BaseTrack track, Exception e, String s) {
        if (e == null) {
            AlertDialog alert = new AlertDialog.Builder(context)
                    .setTitle(track.getTitle())
                    .setMessage(s)
                    .show();
            // The message view is looked up after show(), once the dialog's content exists, so the
            // user can select and copy the lyrics.
            TextView textView = alert.findViewById(android.R.id.message);
            if (textView != null) textView.setTextIsSelectable(true);
        } else {
            Toast.makeText(context, DeviceInfo.getFormattedString(R.string.lyrics_load_error_template, track.getTag(), e.getMessage()), Toast.LENGTH_SHORT).show();
        }

    }

    private void onMenuClicked(Context context, View view) {
        showMenu(view, context);
    }

    /**
     * Queues only this track for saving; the row itself is not updated here.
     */
    private static void onDownloadClicked(BaseTrack track, View view) {
        Saver.enqueueTracks(Collections.singletonList(track));
    }

    /**
     * Errors and a null track are dropped without notice; the label is filled from the track
     * passed back, which holds the loaded values.
     */
    private void onFileSizeLoaded(Exception e, BaseTrack track) {
        if (e == null && track != null) {
            updateFileSizeAndBitrate(track);
        }
    }

    /**
     * The cache icon is refreshed first, so a finished or failed cache pass shows on the row as
     * well as in the toast.
     */
    private void showDownloadResult(Context context, Exception e, BaseTrack track) {
        updateCacheIndicator();

        String text;

        if (e == null) {
            text = DeviceInfo.getFormattedString(R.string.success_saving_template, getTag());
        } else {
            text = DeviceInfo.getFormattedString(R.string.error_saving_template, getTag(), e.getMessage());
        }

        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    private void copyDownloadUrl(Context context, Exception e, String s) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null && e == null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(DeviceInfo.getFormattedString(R.string.track_text_template, getTag()), s));
            Toast.makeText(context, DeviceInfo.getString(R.string.copied), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Built anew on each tap, so updateMenu sees the track's current lyrics and cache state.
     */
    private void showMenu(View v, Context context) {
        final PopupMenu popup = new PopupMenu(context, v);
        popup.inflate(getMenuResId());
        updateMenu(popup.getMenu(), getTrack());

        popup.setOnMenuItemClickListener(item -> onMenuItemSelected(context, item));
        popup.show();
    }

    /**
     * Looks up the track again at click time instead of using one captured earlier.
     */
    private boolean onMenuItemSelected(Context context, MenuItem item) {
        return onMenuItemClick(context, getTrack(), item.getItemId());
    }

    /**
     * Tint for a stopped row; the holder's constructor applies the same colour.
     */
    private int getInactiveTintColor() {
        return R.color.light_accent;
    }

    private int getActiveTintColor() {
        return R.color.light_green;
    }

    /**
     * Inactive tint, and the equalizer is stopped and set GONE so it takes no space.
     */
    public void setStopped() {
        playbackState = PlaybackState.STOP;
        if (viewHolder != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                viewHolder.rootView.setBackgroundTintList(viewHolder.itemView.getContext().getResources().getColorStateList(getInactiveTintColor(), viewHolder.itemView.getContext().getTheme()));
            } else {
                ViewCompat.setBackgroundTintList(viewHolder.rootView, viewHolder.rootView.getContext().getResources().getColorStateList(getInactiveTintColor()));
            }
            viewHolder.playingIndicator.setVisibility(View.GONE);
            viewHolder.playingIndicator.stop();
        }
    }

    /**
     * Delegates to the track's tag, which names the track in clip labels and toasts.
     */
    @Override
    public Object getTag() {
        return getTrack().getTag();
    }

    /**
     * Listeners are cleared so a recycled holder cannot act on this item. Indicator icons and tint
     * are not reset here; the next bind overwrites them.
     */
    @Override
    public void unbindView(BaseTrackViewHolder holder) {
        super.unbindView(holder);
        // The holder goes to another item: later callbacks of this one must not repaint it.
        if (viewHolder == holder) {
            viewHolder = null;
        }

        // Through the application: rows are also unbound while their activity is destroyed.
        Glide.with(holder.itemView.getContext().getApplicationContext()).clear(holder.cover);
        // Stopped so a recycled holder does not keep animating for a row that is no longer
        // playing.
        holder.playingIndicator.stop();
        holder.playingIndicator.setVisibility(View.GONE);
        holder.title.setText(null);
        holder.artist.setText(null);
        holder.fileSizeAndBitrate.setText(null);
        holder.durationTextView.setText(null);
        holder.menuImageButton.setOnClickListener(null);
        holder.downloadImageButton.setOnClickListener(null);
    }

    /**
     * Subclasses override this to show the premium indicator; bindView reads it on each bind.
     */
    protected boolean isPremium() {
        return false;
    }

    /**
     * Only the last call counts; bindView maps each value to its setter.
     */
    private enum PlaybackState {
        PLAY,
        PAUSE,
        STOP
    }

    public static class BaseTrackViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.root)
        View rootView;

        @BindView(R.id.title_text_view)
        TextView title;

        @BindView(R.id.artist_text_view)
        TextView artist;

        @BindView(R.id.file_size_and_bitrate_text_view)
        TextView fileSizeAndBitrate;

        @BindView(R.id.cover_image_view)
        ImageView cover;

        @BindView(R.id.duration_text_view)
        TextView durationTextView;

        @BindView(R.id.download_image_button)
        ImageButton downloadImageButton;

        @BindView(R.id.menu_image_button)
        ImageButton menuImageButton;

        @BindView(R.id.lyrics_indicator_image_view)
        ImageView lyricsIndicatorImageView;

        @BindView(R.id.cache_indicator_image_view)
        ImageView cacheIndicatorImageView;

        @BindView(R.id.premium_indicator_image_view)
        ImageView premiumIndicatorImageView;

        @BindView(R.id.playing_indicator)
        EqualizerView playingIndicator;

        /**
         * The initial look matches a stopped row. bindView then sets the lyrics and premium
         * indicators to VISIBLE or INVISIBLE, and updateCacheIndicator does the same for the cache
         * icon once a holder is bound.
         */
        BaseTrackViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            // Selected text views can scroll as a marquee when their layout sets marquee
            // ellipsizing, so long titles and artist names can be seen in full.
            title.setSelected(true);
            artist.setSelected(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                rootView.setBackgroundTintList(itemView.getContext().getResources().getColorStateList(R.color.light_accent, itemView.getContext().getTheme()));
            } else {
                ViewCompat.setBackgroundTintList(rootView, rootView.getContext().getResources().getColorStateList(R.color.light_accent));
            }
            playingIndicator.setVisibility(View.GONE);
            lyricsIndicatorImageView.setVisibility(View.GONE);
            cacheIndicatorImageView.setVisibility(View.GONE);
            premiumIndicatorImageView.setVisibility(View.GONE);
        }
    }
}
