/*
 * Fills GroupViewHolder's title and cover fields with views found by id in the row, and unbind
 * sets them back to null. ButterKnife.bind in the holder's constructor creates this class.
 */
package com.solritra.murglar.common.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solritra.murglar.R;

public class VkGroupItem$GroupViewHolder_ViewBinding implements Unbinder {
  private VkGroupItem.GroupViewHolder target;

  public VkGroupItem$GroupViewHolder_ViewBinding(VkGroupItem.GroupViewHolder target, View source) {
    this.target = target;

    // The lookup fails, citing the field name, if the id is missing from the row or the view has
    // another type.
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.cover = Utils.findRequiredViewAsType(source, R.id.cover_image_view, "field 'cover'", ImageView.class);
  }

  @Override
  public void unbind() {
    VkGroupItem.GroupViewHolder target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.cover = null;
  }
}
