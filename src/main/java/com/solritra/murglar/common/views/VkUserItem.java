/*
 * Adapter row for a VK user that shows the user's name and cover image. FastAdapter creates the
 * holder through getViewHolder. bindView sets the name and starts a Glide cover load with a
 * crossfade. unbindView cancels the load and empties both views. The row's tag is the user's name.
 */
package com.solritra.murglar.common.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.solritra.murglar.R;
import com.solritra.murglar.common.library.UserVk;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.mikepenz.fastadapter.items.ModelAbstractItem;

import java.util.List;

public class VkUserItem extends ModelAbstractItem<UserVk, VkUserItem, VkUserItem.UserViewHolder> {

    public VkUserItem(UserVk vkUser) {
        super(vkUser);
    }

    public UserVk getUser() {
        return getModel();
    }

    @Override
    public int getType() {
        return R.id.vk_user_item;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_user_vk;
    }

    @Override
    public void bindView(UserViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);

        final UserVk user = getUser();
        final Context context = holder.itemView.getContext();

        holder.title.setText(user.getName());

        // Any load still running from the holder's previous user is cancelled first, so that
        // user's picture cannot replace this one when it finishes.
        Glide.with(context).clear(holder.cover);
        Glide.with(context)
                .load(user.getCoverUrl())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.cover);
    }

    @Override
    public void unbindView(UserViewHolder holder) {
        super.unbindView(holder);

        // The request is cleared before the views are blanked, so a late load cannot put an image
        // back into an unbound row.
        // Through the application: rows are also unbound while their activity is destroyed.
        Glide.with(holder.itemView.getContext().getApplicationContext())
                .clear(holder.cover);

        holder.title.setText(null);
        holder.cover.setImageDrawable(null);
    }

    @Override
    public Object getTag() {
        return getUser().getName();
    }

    @Override
    public UserViewHolder getViewHolder(View v) {
        return new UserViewHolder(v);
    }

    static class UserViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.cover_image_view)
        ImageView cover;

        @BindView(R.id.title)
        TextView title;

        UserViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // A TextView runs its marquee only while selected, so this enables scrolling of long
            // names when the layout asks for it.
            title.setSelected(true);
        }
    }
}
