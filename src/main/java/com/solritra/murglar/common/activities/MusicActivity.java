package com.solritra.murglar.common.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.solritra.murglar.R;
import com.solritra.murglar.common.fragments.BaseFragment;
import com.solritra.murglar.common.interfaces.FragmentToActivityAction;
import com.solritra.murglar.common.interfaces.TrackChangeInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import prefs.Prefs;
import streams.StateObservable;

/**
 * The main screen: the screens of the navigation drawer in the container, their title and search
 * box in the toolbar, and the player sheet below them.
 */
public class MusicActivity extends BaseMediaBrowserActivity implements FragmentToActivityAction {

  /**
   * The root screens of the drawer, in drawer order. The identifier is what the default_fragment
   * setting stores; identifiers above 900 are not offered there.
   */
  public static final List<DrawerEntry> DRAWER_ENTRIES = Collections.unmodifiableList(Arrays.<DrawerEntry>asList(
  ));

  private static final long SETTINGS_IDENTIFIER = 1000;

  private final StateObservable<TrackChangeInterface> stateObservable = new StateObservable<>();
  private Drawer drawer;
  private MenuItem searchItem;
  private SearchView searchView;
  private String searchQuery;

  private final SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
    @Override
    public boolean onQueryTextSubmit(String query) {
      BaseFragment fragment = getCurrentFragment();
      return fragment != null && fragment.onQueryTextSubmit(query);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
      BaseFragment fragment = getCurrentFragment();
      return fragment != null && fragment.onQueryTextChange(newText);
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setSupportActionBar(toolbar);

    getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
      @Override
      public void onFragmentResumed(FragmentManager fm, Fragment fragment) {
        if (fragment == getCurrentFragment()) {
          setTitle(((BaseFragment) fragment).getTitle());
          updateSearchItem();
        }
      }
    }, false);

    List<IDrawerItem> items = new ArrayList<>();
    for (DrawerEntry entry : DRAWER_ENTRIES) {
      items.add(new PrimaryDrawerItem().withIdentifier(entry.identifier).withName(entry.title));
    }
    items.add(new SecondaryDrawerItem().withIdentifier(SETTINGS_IDENTIFIER).withName(R.string.settings).withSelectable(false));
    drawer = new DrawerBuilder()
        .withActivity(this)
        .withToolbar(toolbar)
        .addDrawerItems(items.toArray(new IDrawerItem[0]))
        .withOnDrawerItemClickListener(this::onDrawerItemClick)
        .build();

    if (savedInstanceState == null) {
      DrawerEntry entry = getDefaultEntry();
      if (entry != null) {
        drawer.setSelection(entry.identifier, false);
        openRootFragment(entry);
      }
    }
  }

  /**
   * The entry the default_fragment setting names, or else the first one.
   */
  private static DrawerEntry getDefaultEntry() {
    long identifier = Prefs.getDefaultFragment();
    for (DrawerEntry entry : DRAWER_ENTRIES) {
      if (entry.identifier == identifier) {
        return entry;
      }
    }
    return DRAWER_ENTRIES.isEmpty() ? null : DRAWER_ENTRIES.get(0);
  }

  private boolean onDrawerItemClick(View view, int position, IDrawerItem drawerItem) {
    if (drawerItem.getIdentifier() == SETTINGS_IDENTIFIER) {
      openSettings();
    }
    for (DrawerEntry entry : DRAWER_ENTRIES) {
      if (entry.identifier == drawerItem.getIdentifier()) {
        openRootFragment(entry);
      }
    }
    // false lets the drawer close.
    return false;
  }

  /**
   * A root screen replaces everything that was opened before it.
   */
  private void openRootFragment(DrawerEntry entry) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    fragmentManager.beginTransaction()
        .replace(R.id.container, createFragment(entry.fragment, null))
        .commit();
  }

  private Fragment createFragment(Class<? extends BaseFragment> cls, Bundle args) {
    Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), cls.getName());
    fragment.setArguments(args);
    return fragment;
  }

  private BaseFragment getCurrentFragment() {
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
    return fragment instanceof BaseFragment ? (BaseFragment) fragment : null;
  }

  @Override
  public void openFragment(Class<? extends BaseFragment> cls, Bundle args) {
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.container, createFragment(cls, args))
        .addToBackStack(null)
        .commit();
  }

  /**
   * Does nothing until the settings screen is in the build.
   */
  @Override
  public void openSettings() {
  }

  @Override
  public void setSearchQuery(String searchQuery) {
    this.searchQuery = searchQuery;
    showSearchQuery();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_music, menu);
    searchItem = menu.findItem(R.id.action_search);
    searchView = (SearchView) searchItem.getActionView();
    // The box talks to the fragment only while it is open, so clearing it on close is not
    // passed on as a new query.
    searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
      @Override
      public boolean onMenuItemActionExpand(MenuItem item) {
        searchView.setOnQueryTextListener(queryTextListener);
        return true;
      }

      @Override
      public boolean onMenuItemActionCollapse(MenuItem item) {
        searchView.setOnQueryTextListener(null);
        searchQuery = null;
        BaseFragment fragment = getCurrentFragment();
        if (fragment != null) {
          fragment.onSearchClose();
        }
        return true;
      }
    });
    updateSearchItem();
    showSearchQuery();
    return true;
  }

  private void updateSearchItem() {
    if (searchItem != null) {
      BaseFragment fragment = getCurrentFragment();
      searchItem.setVisible(fragment != null && fragment.isSearchable());
    }
  }

  private void showSearchQuery() {
    if (searchItem == null) {
      return;
    }
    if (searchQuery != null) {
      searchItem.expandActionView();
      searchView.setQuery(searchQuery, false);
      searchView.clearFocus();
    } else if (searchItem.isActionViewExpanded()) {
      searchItem.collapseActionView();
    }
  }

  @Override
  public void onBackPressed() {
    if (drawer.isDrawerOpen()) {
      drawer.closeDrawer();
    } else if (fullPlayerShown) {
      collapseSheet();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.activity_music;
  }

  @Override
  protected void onSheetExpandedChanged(boolean newStateExpanded) {
  }

  @Override
  public StateObservable<TrackChangeInterface> getStateObservable() {
    return stateObservable;
  }

  /**
   * A root screen of the drawer: its identifier, its title and its fragment.
   */
  public static class DrawerEntry {
    public final long identifier;
    public final int title;
    public final Class<? extends BaseFragment> fragment;

    public DrawerEntry(long identifier, int title, Class<? extends BaseFragment> fragment) {
      this.identifier = identifier;
      this.title = title;
      this.fragment = fragment;
    }
  }
}
