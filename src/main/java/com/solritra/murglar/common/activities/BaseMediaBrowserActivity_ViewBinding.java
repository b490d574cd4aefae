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

import binding.ViewUtils;

import com.solritra.murglar.R;
import com.solritra.murglar.common.views.NonSwipableViewPager;
import com.google.android.material.appbar.AppBarLayout;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Fills the activity's view fields from the inflated layout. The fields are assigned directly from
 * this class, so they cannot be private.
 */
public class BaseMediaBrowserActivity_ViewBinding implements Unbinder {
  /**
   * The activity whose fields the constructor fills in.
   */
  private BaseMediaBrowserActivity target;

  /**
   * Every lookup happens at once in the constructor. The layout under source must contain each id
   * below, and each view must have the listed type.
   */
  public BaseMediaBrowserActivity_ViewBinding(BaseMediaBrowserActivity target, View source) {
    this.target = target;

    target.coordinatorLayout = ViewUtils.findRequiredViewAsType(source, R.id.coordinator_layout, "field 'coordinatorLayout'", CoordinatorLayout.class);
    target.appBarLayout = ViewUtils.findRequiredViewAsType(source, R.id.app_bar_layout, "field 'appBarLayout'", AppBarLayout.class);
    // This id comes from the material library's R class, not the app's. The layout's container
    // must use that id name.
    target.fragmentContainer = ViewUtils.findRequiredViewAsType(source, com.google.android.material.R.id.container, "field 'fragmentContainer'", FrameLayout.class);
    target.toolbar = ViewUtils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.bottomSheet = ViewUtils.findRequiredViewAsType(source, R.id.bottom_sheet, "field 'bottomSheet'", ViewGroup.class);
    target.smallControlLayout = ViewUtils.findRequiredViewAsType(source, R.id.smallPlayerView, "field 'smallControlLayout'", RelativeLayout.class);
    target.playPause = ViewUtils.findRequiredViewAsType(source, R.id.smallPlaybackControl, "field 'playPause'", AppCompatImageButton.class);
    target.downloadTrackImageButton = ViewUtils.findRequiredViewAsType(source, R.id.downloadTrackImageButton, "field 'downloadTrackImageButton'", AppCompatImageButton.class);
    target.showLyricsImageButton = ViewUtils.findRequiredViewAsType(source, R.id.showLyricsImageButton, "field 'showLyricsImageButton'", AppCompatImageButton.class);
    target.progressBar = ViewUtils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    // This id is taken from the butterknife R class. The title view must carry that id name.
    target.title = ViewUtils.findRequiredViewAsType(source, butterknife.R.id.title, "field 'title'", AppCompatTextView.class);
    target.subtitle = ViewUtils.findRequiredViewAsType(source, R.id.subtitle, "field 'subtitle'", AppCompatTextView.class);
    target.albumArt = ViewUtils.findRequiredViewAsType(source, R.id.albumArt, "field 'albumArt'", AppCompatImageView.class);
    // Typed as the third-party MaterialProgressBar, so a plain ProgressBar at this id would not
    // match.
    target.playbackProgressBar = ViewUtils.findRequiredViewAsType(source, R.id.playbackProgressBar, "field 'playbackProgressBar'", MaterialProgressBar.class);
    target.fullPlayerView = ViewUtils.findRequiredViewAsType(source, R.id.fullPlayerView, "field 'fullPlayerView'", ConstraintLayout.class);
    target.playbackSeekBar = ViewUtils.findRequiredViewAsType(source, R.id.playbackSeekBar, "field 'playbackSeekBar'", AppCompatSeekBar.class);
    target.titleTextView = ViewUtils.findRequiredViewAsType(source, R.id.titleTextView, "field 'titleTextView'", AppCompatTextView.class);
    target.artistTextView = ViewUtils.findRequiredViewAsType(source, R.id.artistTextView, "field 'artistTextView'", AppCompatTextView.class);
    target.repeatButton = ViewUtils.findRequiredViewAsType(source, R.id.repeatButton, "field 'repeatButton'", ImageButton.class);
    target.shuffleButton = ViewUtils.findRequiredViewAsType(source, R.id.shuffleButton, "field 'shuffleButton'", ImageButton.class);
    target.playPauseImageButton = ViewUtils.findRequiredViewAsType(source, R.id.playAndPauseImageButton, "field 'playPauseImageButton'", AppCompatImageButton.class);
    target.previousTrackImageButton = ViewUtils.findRequiredViewAsType(source, R.id.previousTrackImageButton, "field 'previousTrackImageButton'", AppCompatImageButton.class);
    target.nextTrackImageButton = ViewUtils.findRequiredViewAsType(source, R.id.nextTrackImageButton, "field 'nextTrackImageButton'", AppCompatImageButton.class);
    target.currentPositionTextView = ViewUtils.findRequiredViewAsType(source, R.id.currentPositionTextView, "field 'currentPositionTextView'", AppCompatTextView.class);
    target.timeLeftTextView = ViewUtils.findRequiredViewAsType(source, R.id.timeLeftTextView, "field 'timeLeftTextView'", AppCompatTextView.class);
    // The view at this id must be a NonSwipableViewPager, not a plain ViewPager.
    target.coverViewPager = ViewUtils.findRequiredViewAsType(source, R.id.coverViewPager, "field 'coverViewPager'", NonSwipableViewPager.class);
    target.bufferingProgressBar = ViewUtils.findRequiredViewAsType(source, R.id.bufferingProgressBar, "field 'bufferingProgressBar'", ProgressBar.class);
  }
}
