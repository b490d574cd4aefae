/*
 * Copies the views of a BaseMediaBrowserActivity layout into that activity's fields, and clears
 * them again through the ButterKnife Unbinder contract. The constructor finds each view by
 * resource id under the given root view and casts it to the field's declared type. unbind sets the
 * same fields back to null. The two methods share the target reference: the constructor sets it
 * once and unbind clears it first, so a second unbind call fails instead of running again.
 */
package com.solritra.murglar.common.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solritra.murglar.R;
import com.solritra.murglar.common.views.NonSwipableViewPager;
import com.google.android.material.appbar.AppBarLayout;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class BaseMediaBrowserActivity_ViewBinding implements Unbinder {
  /**
   * Activity whose fields are filled; it becomes null once unbind has run, and that null marks the
   * binding as already released.
   */
  private BaseMediaBrowserActivity target;

  /**
   * The source is the root view that holds the inflated layout. Every lookup is required: an id
   * missing under source, or a view of the wrong class, makes the lookup throw. The quoted field
   * text is only used to name the field in that error.
   */
  public BaseMediaBrowserActivity_ViewBinding(BaseMediaBrowserActivity target, View source) {
    this.target = target;

    target.coordinatorLayout = Utils.findRequiredViewAsType(source, R.id.coordinator, "field 'coordinatorLayout'", CoordinatorLayout.class);
    target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'appBarLayout'", AppBarLayout.class);
    target.fragmentContainer = Utils.findRequiredViewAsType(source, R.id.container, "field 'fragmentContainer'", FrameLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.bottomSheet = Utils.findRequiredViewAsType(source, R.id.bottom_sheet, "field 'bottomSheet'", ViewGroup.class);
    target.smallControlLayout = Utils.findRequiredViewAsType(source, R.id.smallControlLayout, "field 'smallControlLayout'", RelativeLayout.class);
    target.playPause = Utils.findRequiredViewAsType(source, R.id.play_pause, "field 'playPause'", AppCompatImageButton.class);
    target.downloadTrackImageButton = Utils.findRequiredViewAsType(source, R.id.downloadTrackImageButton, "field 'downloadTrackImageButton'", AppCompatImageButton.class);
    target.showLyricsImageButton = Utils.findRequiredViewAsType(source, R.id.showLyricsImageButton, "field 'showLyricsImageButton'", AppCompatImageButton.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", AppCompatTextView.class);
    // The field name and the layout id differ here: subtitle is filled from R.id.artist, so
    // renaming either side means changing this line to match.
    target.subtitle = Utils.findRequiredViewAsType(source, R.id.artist, "field 'subtitle'", AppCompatTextView.class);
    target.albumArt = Utils.findRequiredViewAsType(source, R.id.album_art, "field 'albumArt'", AppCompatImageView.class);
    target.playbackProgressBar = Utils.findRequiredViewAsType(source, R.id.playback_progress_bar, "field 'playbackProgressBar'", MaterialProgressBar.class);
    target.fullPlayerView = Utils.findRequiredViewAsType(source, R.id.full_player_view, "field 'fullPlayerView'", ConstraintLayout.class);
    target.playbackSeekBar = Utils.findRequiredViewAsType(source, R.id.playbackSeekBar, "field 'playbackSeekBar'", AppCompatSeekBar.class);
    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.titleTextView, "field 'titleTextView'", AppCompatTextView.class);
    target.artistTextView = Utils.findRequiredViewAsType(source, R.id.artistTextView, "field 'artistTextView'", AppCompatTextView.class);
    // The repeat and shuffle buttons are typed as plain ImageButton while the other buttons are
    // AppCompatImageButton, so the field types in the activity must match these classes or the
    // cast fails.
    target.repeatButton = Utils.findRequiredViewAsType(source, R.id.repeatImageButton, "field 'repeatButton'", ImageButton.class);
    target.shuffleButton = Utils.findRequiredViewAsType(source, R.id.shuffleImageButton, "field 'shuffleButton'", ImageButton.class);
    target.playPauseImageButton = Utils.findRequiredViewAsType(source, R.id.playPauseImageButton, "field 'playPauseImageButton'", AppCompatImageButton.class);
    target.previousTrackImageButton = Utils.findRequiredViewAsType(source, R.id.previousTrackImageButton, "field 'previousTrackImageButton'", AppCompatImageButton.class);
    target.nextTrackImageButton = Utils.findRequiredViewAsType(source, R.id.nextTrackImageButton, "field 'nextTrackImageButton'", AppCompatImageButton.class);
    target.currentPositionTextView = Utils.findRequiredViewAsType(source, R.id.currentPositionTextView, "field 'currentPositionTextView'", AppCompatTextView.class);
    // timeLeftTextView is read from R.id.durationTextView; the field name and the id do not match.
    target.timeLeftTextView = Utils.findRequiredViewAsType(source, R.id.durationTextView, "field 'timeLeftTextView'", AppCompatTextView.class);
    target.coverViewPager = Utils.findRequiredViewAsType(source, R.id.coverViewPager, "field 'coverViewPager'", NonSwipableViewPager.class);
    target.bufferingProgressBar = Utils.findRequiredViewAsType(source, R.id.bufferingProgressBar, "field 'bufferingProgressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    // Copies the target to a local before clearing the field, so the nulling below can still reach
    // the activity.
    BaseMediaBrowserActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field set in the constructor is cleared here; a field added there needs a matching
    // line here, or the activity keeps a reference to a view after unbinding.
    target.coordinatorLayout = null;
    target.appBarLayout = null;
    target.fragmentContainer = null;
    target.toolbar = null;
    target.bottomSheet = null;
    target.smallControlLayout = null;
    target.playPause = null;
    target.downloadTrackImageButton = null;
    target.showLyricsImageButton = null;
    target.progressBar = null;
    target.title = null;
    target.subtitle = null;
    target.albumArt = null;
    target.playbackProgressBar = null;
    target.fullPlayerView = null;
    target.playbackSeekBar = null;
    target.titleTextView = null;
    target.artistTextView = null;
    target.repeatButton = null;
    target.shuffleButton = null;
    target.playPauseImageButton = null;
    target.previousTrackImageButton = null;
    target.nextTrackImageButton = null;
    target.currentPositionTextView = null;
    target.timeLeftTextView = null;
    target.coverViewPager = null;
    target.bufferingProgressBar = null;
  }
}
