/*
 * Adapter row for a VK group that shows the group's name and cover image. FastAdapter builds the
 * holder through getViewHolder. bindView sets the title and starts a Glide load of the cover with
 * a crossfade. unbindView cancels that load and blanks both views. The row's tag is the group's
 * name.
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
import com.solritra.murglar.common.library.GroupVk;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.mikepenz.fastadapter.items.ModelAbstractItem;

import java.util.List;

public class VkGroupItem extends ModelAbstractItem<GroupVk, VkGroupItem, VkGroupItem.GroupViewHolder> {

    public VkGroupItem(GroupVk vkGroup) {
        super(vkGroup);
    }

    public GroupVk getGroup() {
        return getModel();
    }

    @Override
    public int getType() {
        return R.id.vk_group_item;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_group_vk;
    }

    @Override
    public void bindView(GroupViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);

        final GroupVk group = getGroup();
        final Context context = holder.itemView.getContext();

        holder.title.setText(group.getName());

        // Clearing first cancels a load still running for a holder reused from another group, so
        // that group's cover cannot arrive after this one.
        Glide.with(context).clear(holder.cover);
        Glide.with(context)
                .load(group.getCoverUrl())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.cover);
    }

    @Override
    public void unbindView(GroupViewHolder holder) {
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
        return getGroup().getName();
    }

    @Override
    public GroupViewHolder getViewHolder(View v) {
        return new GroupViewHolder(v);
    }

    static class GroupViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.cover_image_view)
        ImageView cover;

        @BindView(R.id.title)
        TextView title;

        GroupViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // Selecting the title lets it scroll as a marquee when the layout sets that up; a
            // TextView runs its marquee only while selected.
            title.setSelected(true);
        }
    }
}
