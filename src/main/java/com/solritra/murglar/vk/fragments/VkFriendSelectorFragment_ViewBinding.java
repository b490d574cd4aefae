/*
 * Butter Knife view binding that copies the three selector tiles from the inflated view into the
 * fragment's fields, and clears them again on unbind.
 */
package com.solritra.murglar.vk.fragments;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;

import com.solritra.murglar.R;

import butterknife.internal.Utils;

public class VkFriendSelectorFragment_ViewBinding implements Unbinder {
  private VkFriendSelectorFragment target;

  /**
   * Each findRequiredViewAsType call throws if the id is missing from the layout or the view is
   * not a FrameLayout.
   */
  public VkFriendSelectorFragment_ViewBinding(VkFriendSelectorFragment target, View source) {
    this.target = target;

    target.tracks = Utils.findRequiredViewAsType(source, R.id.tracks, "field 'tracks'", FrameLayout.class);
    target.playlists = Utils.findRequiredViewAsType(source, R.id.playlists, "field 'playlists'", FrameLayout.class);
    target.wall = Utils.findRequiredViewAsType(source, R.id.wall, "field 'wall'", FrameLayout.class);
  }

  /**
   * Can run only once per binding; a second call finds target null and throws. The field
   * references are dropped so the fragment does not hold on to a destroyed view.
   */
  @Override
  public void unbind() {
    VkFriendSelectorFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tracks = null;
    target.playlists = null;
    target.wall = null;
  }
}
