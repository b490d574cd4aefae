/*
 * Base row for albums and playlists that the user can add to or remove from a library. It keeps a
 * subscribed flag and shows add or delete in the menu according to that flag. On a click it runs
 * the action the subclass supplies, with a callback that updates the flag and shows a toast. Menu
 * ids other than add and delete go to BasePlaylistItem.
 */
package com.solritra.murglar.common.views;

import android.content.Context;
import android.view.Menu;
import android.widget.Toast;

import com.annimon.stream.function.BiConsumer;

import com.solritra.murglar.R;
import com.solritra.murglar.common.library.BasePlaylist;

import mpegts2.DeviceInfo;

public abstract class SubscribablePlaylistItem<Model extends BasePlaylist<?>> extends BasePlaylistItem<Model> {

    /**
     * Starts at the constructor's value. Only the two callbacks below change it, and only on
     * success, so it is never read back from the service.
     */
    private boolean subscribed;

    public SubscribablePlaylistItem(Model playlist, boolean subscribed) {
        super(playlist);
        this.subscribed = subscribed;
    }

    private void onRemoveDone(Context context, BasePlaylist<?> playlist, Exception exception, Boolean removed) {
        // An exception short-circuits the check, so the returned Boolean is read only when the
        // call reported no error. The toast names the playlist's title in both outcomes.
        removed = (exception == null) && removed;
        if (removed) {
            this.subscribed = false;
        }
        Toast.makeText(context, DeviceInfo.getString(removed ? R.string.unsubscribe_done : R.string.unsubscribe_fail, playlist.getTitle()), Toast.LENGTH_SHORT).show();
    }

    private void onAddDone(Context context, BasePlaylist<?> playlist, Exception exception, Boolean added) {
        // Mirrors onRemoveDone: success sets the flag to true, and failure leaves it unchanged.
        added = (exception == null) && added;
        if (added) {
            this.subscribed = true;
        }
        Toast.makeText(context, DeviceInfo.getString(added ? R.string.subscribe_done : R.string.subscribe_fail, playlist.getTitle()), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean handleMenuAction(Context context, Model playlist, int menuId) {
        switch (menuId) {
            case R.id.action_add: {
                // The action is fetched from the subclass on each click and runs with a callback
                // bound to this item. The flag itself changes only inside that callback.
                getAddAction().invoke(context, (e, v) -> onAddDone(context, playlist, e, v), playlist);
                return true;
            }
            case R.id.action_delete: {
                getRemoveAction().invoke(context, (e, v) -> onRemoveDone(context, playlist, e, v), playlist);
                return true;
            }
            default: {
                return super.handleMenuAction(context, playlist, menuId);
            }
        }
    }

    protected abstract PlaylistAction<Model> getAddAction();

    protected abstract PlaylistAction<Model> getRemoveAction();

    /**
     * The parent builds the menu first, then exactly one of delete and add is made visible from
     * subscribed.
     */
    @Override
    protected void populateMenu(Menu menu, Model model) {
        super.populateMenu(menu, model);
        menu.findItem(R.id.action_delete).setVisible(subscribed);
        menu.findItem(R.id.action_add).setVisible(!subscribed);
    }

    /**
     * Common shape of the service methods bound as method references: a context, a callback of
     * exception and Boolean, then the item. The callbacks here treat a null exception with true as
     * success.
     */
    @FunctionalInterface
    protected interface PlaylistAction<Model extends BasePlaylist<?>> {
        void invoke(Context context, BiConsumer<Exception, Boolean> callback, Model playlist);
    }
}
