/*
 * Robolectric tests of MusicActivity's frame: the drawer and its entries, the toolbar title
 * following the shown screen, the toolbar search box wired to the current fragment, and the order
 * in which back closes the drawer, then the full player, then the activity. Before each test,
 * setUp builds a fully set-up activity and runs the main looper for a second. open() pushes a
 * titled SearchableFragment and returns whatever sits in R.id.container. texts() gathers the
 * visible texts that the drawer assertions search.
 */
package com.solritra.murglar.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import com.solritra.murglar.R;
import com.solritra.murglar.common.fragments.BaseFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicActivityTest {

  /**
   * A searchable screen that records what the toolbar's search box sends it.
   */
  public static class SearchableFragment extends BaseFragment {
    /**
     * Every text the search box reports, in order; tests read only the last entry rather than a
     * fixed index.
     */
    final List<String> queries = new ArrayList<>();
    /**
     * Set when the search box collapses while this fragment is shown.
     */
    boolean closed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // A bare view is enough, since the tests only need the fragment in the container, not a
      // layout.
      return new View(inflater.getContext());
    }

    @Override
    public String getTitle() {
      // Falls back to "Searchable" when created without arguments; open() always passes "title",
      // so the title tests see exactly the string they pass.
      return getArguments() == null ? "Searchable" : getArguments().getString("title");
    }

    @Override
    public boolean isSearchable() {
      return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
      queries.add(newText);
      return true;
    }

    @Override
    public boolean onSearchClose() {
      closed = true;
      return false;
    }
  }

  private MusicActivity activity;

  @Before
  public void setUp() {
    // setup() drives the activity through create, start and resume, and idle() then lets posted
    // work run.
    activity = Robolectric.buildActivity(MusicActivity.class).setup().get();
    idle();
  }

  private static void idle() {
    // Runs the main looper tasks that fall due within one second of Robolectric's clock, so
    // delayed posts inside that window also run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  private SearchableFragment open(String title) {
    Bundle args = new Bundle();
    args.putString("title", title);
    activity.openFragment(SearchableFragment.class, args);
    // Looking the fragment up only after idle() lets a posted transaction finish first; the cast
    // fails if another fragment type is shown.
    idle();
    return (SearchableFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
  }

  /**
   * Depth-first walk that collects the text of each TextView that isShown(), meaning it and all
   * its ancestors are visible.
   */
  private static List<String> texts(View view) {
    List<String> texts = new ArrayList<>();
    if (view instanceof TextView && view.isShown()) {
      texts.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
      }
    }
    return texts;
  }

  @Test
  public void opensWithToolbarPlayerSheetAndDrawer() {
    DrawerLayout drawerLayout = activity.findViewById(R.id.material_drawer_layout);
    // Unanimated: the drawer's slide is driven by drawing, which does not run here.
    drawerLayout.openDrawer(activity.findViewById(R.id.material_drawer_slider_layout), false);
    idle();

    RecyclerView list = activity.findViewById(R.id.material_drawer_recycler_view);
    // RecyclerView binds only rows near the viewport, so the top entry is checked first, and the
    // list is scrolled to its last position and idled before "Settings" can be found.
    assertTrue(texts(list).contains(activity.getString(R.string.lists_title_local)));
    list.scrollToPosition(list.getAdapter().getItemCount() - 1);
    idle();
    assertTrue(texts(list).contains("Settings"));
    assertTrue(activity.findViewById(R.id.toolbar).isShown());
    assertTrue(activity.findViewById(R.id.bottom_sheet) != null);
  }

  @Test
  public void showsTheScreenTitleAndPopsBackToTheOneBefore() {
    open("First");
    // The activity title follows getTitle() of the fragment just opened.
    assertEquals("First", activity.getTitle().toString());
    open("Second");
    assertEquals("Second", activity.getTitle().toString());

    // Back returns to the previous screen and its title, and with a screen left to show the
    // activity keeps running.
    activity.onBackPressed();
    idle();

    assertEquals("First", activity.getTitle().toString());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void searchBoxTalksToTheCurrentScreen() {
    SearchableFragment fragment = open("Searchable");
    MenuItem searchItem = activity.toolbar.getMenu().findItem(R.id.action_search);
    assertTrue(searchItem.isVisible());

    // Expanding the item, setting text without submitting (false) and collapsing must reach the
    // fragment as onQueryTextChange and onSearchClose.
    searchItem.expandActionView();
    ((SearchView) searchItem.getActionView()).setQuery("abc", false);
    searchItem.collapseActionView();

    assertEquals("abc", fragment.queries.get(fragment.queries.size() - 1));
    assertTrue(fragment.closed);
  }

  @Test
  public void screenPutsItsQueryInTheSearchBox() {
    open("Searchable");

    // setSearchQuery must both expand the search item and fill in its text.
    activity.setSearchQuery("restored");

    MenuItem searchItem = activity.toolbar.getMenu().findItem(R.id.action_search);
    assertTrue(searchItem.isActionViewExpanded());
    assertEquals("restored", ((SearchView) searchItem.getActionView()).getQuery().toString());
  }

  @Test
  public void backClosesTheDrawerThenThePlayerBeforeLeaving() {
    DrawerLayout drawerLayout = activity.findViewById(R.id.material_drawer_layout);
    View slider = activity.findViewById(R.id.material_drawer_slider_layout);
    drawerLayout.openDrawer(slider, false);
    // Set directly, so that back treats the full player as open without the sheet having been
    // expanded.
    activity.fullPlayerShown = true;

    // The drawer goes first: the sheet stays as it was.
    activity.onBackPressed();
    idle();
    // The sheet is still hidden, which shows that this press only closed the drawer.
    assertEquals(BottomSheetBehavior.STATE_HIDDEN, activity.bottomSheetBehavior.getState());
    assertFalse(activity.isFinishing());

    drawerLayout.closeDrawer(slider, false);
    activity.onBackPressed();
    idle();
    // With the drawer closed, back collapses the full player to the mini player.
    assertEquals(BottomSheetBehavior.STATE_COLLAPSED, activity.bottomSheetBehavior.getState());
    assertFalse(activity.isFinishing());

    activity.fullPlayerShown = false;
    // With nothing left to close, back finishes the activity, and no looper run is needed before
    // the check.
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }
}
