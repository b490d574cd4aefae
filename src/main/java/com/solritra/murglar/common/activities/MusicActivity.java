/*
 * Builds the navigation drawer from DRAWER_ENTRIES plus equalizer and settings items, and swaps
 * fragments in the container when one is picked: root screens clear the back stack, screens pushed
 * through openFragment stack on it. The toolbar title and search item follow whichever
 * BaseFragment is resumed in the container, and the search box forwards typing to it only while
 * expanded. It also picks the music folder, through the system picker or a folder dialog, and
 * opens the system or the app equalizer.
 */
package com.solritra.murglar.common.activities;

import android.content.Context;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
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
import com.solritra.murglar.common.fragments.CachedTracksFragment;
import com.solritra.murglar.common.fragments.SettingsFragment;
import com.solritra.murglar.common.interfaces.FragmentToActivityAction;
import com.solritra.murglar.common.interfaces.SettingsInterface;
import com.solritra.murglar.common.library.Saver;
import com.solritra.murglar.common.interfaces.TrackChangeInterface;
import com.solritra.murglar.deezer.fragments.DeezerMyAlbumsFragment;
import com.solritra.murglar.deezer.fragments.DeezerMyArtistsFragment;
import com.solritra.murglar.deezer.fragments.DeezerMyHistoryFragment;
import com.solritra.murglar.deezer.fragments.DeezerMyPlaylistsFragment;
import com.solritra.murglar.deezer.fragments.DeezerMyTracksFragment;
import com.solritra.murglar.deezer.fragments.DeezerSearchFragment;
import com.solritra.murglar.local.LocalTracksFragment;
import com.solritra.murglar.sc.fragments.SCMyHistoryFragment;
import com.solritra.murglar.sc.fragments.SCMyLikedTracksFragment;
import com.solritra.murglar.sc.fragments.SCMyPlaylistsFragment;
import com.solritra.murglar.sc.fragments.SCMyTracksFragment;
import com.solritra.murglar.sc.fragments.SCSearchFragment;
import com.solritra.murglar.vk.fragments.VkFriendsFragment;
import com.solritra.murglar.vk.fragments.VkGroupsFragment;
import com.solritra.murglar.vk.fragments.VkMyPlaylistsFragment;
import com.solritra.murglar.vk.fragments.VkMyTracksFragment;
import com.solritra.murglar.vk.fragments.VkMyWallTracksFragment;
import com.solritra.murglar.vk.fragments.VkRecommendationsSelectorFragment;
import com.solritra.murglar.vk.fragments.VkSearchFragment;
import com.solritra.murglar.yandex.fragments.YandexHistoryFragment;
import com.solritra.murglar.yandex.fragments.YandexMyAlbumsFragment;
import com.solritra.murglar.yandex.fragments.YandexMyArtistsFragment;
import com.solritra.murglar.yandex.fragments.YandexMyPlaylistsFragment;
import com.solritra.murglar.yandex.fragments.YandexMyTracksFragment;
import com.solritra.murglar.yandex.fragments.YandexRecommendationsPlaylistsFragment;
import com.solritra.murglar.yandex.fragments.YandexSearchFragment;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.updater.AppUpdater;
import mpegts2.DeviceInfo;
import prefs.Prefs;
import streams.StateObservable;

/**
 * The main screen: the screens of the navigation drawer in the container, their title and search
 * box in the toolbar, and the player sheet below them.
 */
public class MusicActivity extends BaseMediaBrowserActivity implements FragmentToActivityAction, SettingsInterface {

  /**
   * The root screens of the drawer, in drawer order. The identifier is what the default_fragment
   * setting stores; identifiers above 900 are not offered there. Each service's screens take one
   * block of a hundred, whose quality word the start-screen list adds (SettingsFragment): VK 1-99
   * standard, Yandex 101-199 exceptional, SoundCloud 201-299 high, Deezer 301-399 lossless (its
   * tracks carry a FLAC file); the screens of no service take 401 and up and show no word.
   */
  public static final List<DrawerEntry> DRAWER_ENTRIES = Collections.unmodifiableList(Arrays.<DrawerEntry>asList(
      new DrawerEntry(401, R.string.lists_title_local, LocalTracksFragment.class),
      new DrawerEntry(402, R.string.title_cache, CachedTracksFragment.class),
      new DrawerEntry(1, R.string.title_vk_search, VkSearchFragment.class),
      new DrawerEntry(2, R.string.vk_my_tracks, VkMyTracksFragment.class),
      new DrawerEntry(3, R.string.vk_my_wall, VkMyWallTracksFragment.class),
      new DrawerEntry(4, R.string.vk_my_playlists, VkMyPlaylistsFragment.class),
      new DrawerEntry(5, R.string.friends, VkFriendsFragment.class),
      new DrawerEntry(6, R.string.groups, VkGroupsFragment.class),
      new DrawerEntry(7, R.string.title_vk_recommendations, VkRecommendationsSelectorFragment.class),
      new DrawerEntry(101, R.string.title_yandex_search, YandexSearchFragment.class),
      new DrawerEntry(102, R.string.title_yandex_my_tracks, YandexMyTracksFragment.class),
      new DrawerEntry(103, R.string.title_yandex_my_playlists, YandexMyPlaylistsFragment.class),
      new DrawerEntry(104, R.string.title_yandex_my_albums, YandexMyAlbumsFragment.class),
      new DrawerEntry(105, R.string.title_yandex_my_artists, YandexMyArtistsFragment.class),
      new DrawerEntry(106, R.string.title_yandex_history, YandexHistoryFragment.class),
      new DrawerEntry(107, R.string.title_yandex_recommendations, YandexRecommendationsPlaylistsFragment.class),
      new DrawerEntry(201, R.string.search, SCSearchFragment.class),
      new DrawerEntry(202, R.string.uploads, SCMyTracksFragment.class),
      new DrawerEntry(203, R.string.liked_tracks_option, SCMyLikedTracksFragment.class),
      new DrawerEntry(204, R.string.title_sc_my_playlists, SCMyPlaylistsFragment.class),
      new DrawerEntry(205, R.string.history_option, SCMyHistoryFragment.class),
      new DrawerEntry(301, R.string.deezer, DeezerSearchFragment.class),
      new DrawerEntry(302, R.string.my_music_tracks, DeezerMyTracksFragment.class),
      new DrawerEntry(303, R.string.title_deezer_my_playlists, DeezerMyPlaylistsFragment.class),
      new DrawerEntry(304, R.string.title_deezer_my_albums, DeezerMyAlbumsFragment.class),
      new DrawerEntry(305, R.string.title_deezer_my_artists, DeezerMyArtistsFragment.class),
      new DrawerEntry(306, R.string.title_deezer_history, DeezerMyHistoryFragment.class)
  ));

  /**
   * Outside every DrawerEntry identifier, so clicks on these secondary items open no root screen.
   */
  private static final long SETTINGS_IDENTIFIER = 1000;
  private static final long EQUALIZER_IDENTIFIER = 1001;
  /**
   * Tags the folder-picker result in onActivityResult.
   */
  private static final int REQUEST_MUSIC_DIRECTORY = 1;

  private final StateObservable<TrackChangeInterface> stateObservable = new StateObservable<>();
  private Drawer drawer;
  private AppUpdater appUpdater;
  private MenuItem searchItem;
  private SearchView searchView;
  /**
   * The query to show in the search box, kept so it can be shown once the menu exists; null means
   * the box is closed.
   */
  private String searchQuery;

  private final SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
    @Override
    public boolean onQueryTextSubmit(String query) {
      // Queries go to whatever fragment is in the container at that moment; with none, false
      // leaves SearchView to its default handling.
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

    // false limits this to fragments of this manager, not their child fragments.
    getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
      @Override
      public void onFragmentResumed(FragmentManager fm, Fragment fragment) {
        // The settings screen sets its own title; search item visibility still follows
        // getCurrentFragment.
        if (fragment instanceof SettingsFragment) {
          ((SettingsFragment) fragment).updateTitle();
          updateSearchItem();
        } else if (fragment == getCurrentFragment()) {
          setTitle(((BaseFragment) fragment).getTitle());
          updateSearchItem();
        }
      }
    }, false);

    List<IDrawerItem> items = new ArrayList<>();
    for (DrawerEntry entry : DRAWER_ENTRIES) {
      // The entry identifier doubles as the drawer item identifier, which is how clicks and the
      // default selection find their entry.
      items.add(new PrimaryDrawerItem().withIdentifier(entry.identifier).withName(entry.title));
    }
    // Not selectable, so the highlight stays on the current screen after opening the equalizer or
    // settings.
    items.add(new SecondaryDrawerItem().withIdentifier(EQUALIZER_IDENTIFIER).withName(R.string.equalizer_settings).withSelectable(false));
    items.add(new SecondaryDrawerItem().withIdentifier(SETTINGS_IDENTIFIER).withName(R.string.settings).withSelectable(false));
    drawer = new DrawerBuilder()
        .withActivity(this)
        .withToolbar(toolbar)
        .addDrawerItems(items.toArray(new IDrawerItem[0]))
        .withOnDrawerItemClickListener(this::onDrawerItemClick)
        .build();
    appUpdater = new AppUpdater(this);

    // After recreation the fragment manager restores the shown screen and back stack, so the
    // default screen is opened only on a fresh start.
    if (savedInstanceState == null) {
      DrawerEntry entry = getDefaultEntry();
      if (entry != null) {
        // false does not fire the click listener, which is why the screen is opened by the next
        // line.
        drawer.setSelection(entry.identifier, false);
        openRootFragment(entry);
      }
    }
  }

  /**
   * The entry the default_fragment setting names, or else the first one.
   */
  private static DrawerEntry getDefaultEntry() {
    // The stored identifier is compared with each entry: 205 opens SoundCloud history, while a
    // value matching none, such as 999, falls back to the local tracks screen listed first.
    long identifier = Prefs.getDefaultFragment();
    for (DrawerEntry entry : DRAWER_ENTRIES) {
      if (entry.identifier == identifier) {
        return entry;
      }
    }
    // null only for an empty list; onCreate then opens nothing.
    return DRAWER_ENTRIES.isEmpty() ? null : DRAWER_ENTRIES.get(0);
  }

  /**
   * Settings and equalizer identifiers match no entry, so at most one of the three actions runs
   * per click.
   */
  private boolean onDrawerItemClick(View view, int position, IDrawerItem drawerItem) {
    if (drawerItem.getIdentifier() == SETTINGS_IDENTIFIER) {
      openSettings();
    }
    if (drawerItem.getIdentifier() == EQUALIZER_IDENTIFIER) {
      openEqualizer();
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
   * The system's equalizer panel for the player's audio session where the settings ask for it,
   * else the app's own.
   */
  private void openEqualizer() {
    // Before the service is bound the binder is null and the app's own equalizer opens.
    if (Prefs.isUseSystemEqualizer() && musicServiceBinder != null) {
      Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL)
          .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, musicServiceBinder.getAudioSessionId())
          .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
      // When no app answers the panel intent, resolveActivity returns null and the code falls
      // through to the app's equalizer.
      if (intent.resolveActivity(getPackageManager()) != null) {
        startActivity(intent);
        return;
      }
    }
    startActivity(new Intent(this, EqualizerActivity.class));
  }

  /**
   * A root screen replaces everything that was opened before it.
   */
  private void openRootFragment(DrawerEntry entry) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    // Pops every back stack entry; the pop and the following commit are both queued and run in
    // that order, so the new root screen starts with an empty stack.
    fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    // No addToBackStack, so Back on a root screen goes on to the activity's default handling.
    fragmentManager.beginTransaction()
        .replace(R.id.container, createFragment(entry.fragment, null))
        .commit();
  }

  private Fragment createFragment(Class<? extends BaseFragment> cls, Bundle args) {
    // Goes through the fragment factory the manager also uses when it restores fragments, so each
    // class needs a constructor that factory can call.
    Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), cls.getName());
    // args may be null, as for root screens.
    fragment.setArguments(args);
    return fragment;
  }

  private BaseFragment getCurrentFragment() {
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
    // null when the container is empty or holds a fragment that is not a BaseFragment; callers
    // then set no title and hide search.
    return fragment instanceof BaseFragment ? (BaseFragment) fragment : null;
  }

  @Override
  public void openFragment(Class<? extends BaseFragment> cls, Bundle args) {
    // Pushed onto the back stack, so Back returns to the screen it replaced.
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.container, createFragment(cls, args))
        .addToBackStack(null)
        .commit();
  }

  /**
   * Settings is a root screen too; its nested screens go on the back stack.
   */
  @Override
  public void openSettings() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    fragmentManager.beginTransaction()
        .replace(R.id.container, new SettingsFragment())
        .commit();
  }

  @Override
  public List<IDrawerItem> getEntries() {
    // Includes the equalizer and settings items, not only DRAWER_ENTRIES.
    return drawer.getDrawerItems();
  }

  @Override
  public AppUpdater getAppUpdater() {
    return appUpdater;
  }

  /**
   * The system's folder picker, or the old one (a list of folders) when the setting asks for it.
   */
  @Override
  public void pickMusicDirectory() {
    if (Saver.isUseOldDirectoryPicker()) {
      // The stored directory is URL-decoded and the dialog starts listing there.
      showDirectoryDialog(new File(URLDecoder.decode(Saver.getMusicDirectory())));
    } else {
      // The chosen tree comes back in onActivityResult under REQUEST_MUSIC_DIRECTORY.
      startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_MUSIC_DIRECTORY);
    }
  }

  /**
   * The picked tree is "primary:Music" for the Music folder of the main storage and
   * "1A2B-3C4D:Music" for that of a card.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_MUSIC_DIRECTORY && resultCode == RESULT_OK && data != null) {
      // The limit of 2 keeps further colons inside the path: "primary:Music" gives the main
      // external storage's Music, "1A2B-3C4D:Music" gives /storage/1A2B-3C4D/Music, and an id
      // without a colon gives the volume's root.
      String[] volumeAndPath = DocumentsContract.getTreeDocumentId(data.getData()).split(":", 2);
      File volume = "primary".equals(volumeAndPath[0])
          ? Environment.getExternalStorageDirectory() : new File("/storage", volumeAndPath[0]);
      setMusicDirectory(new File(volume, volumeAndPath.length > 1 ? volumeAndPath[1] : "").getPath());
    }
  }

  /**
   * The folders inside the shown one: a tap opens one, ".." the one above, OK takes the shown one.
   */
  private void showDirectoryDialog(File directory) {
    // listFiles returns null when the folder cannot be listed, which leaves the dialog without
    // entries but still offers .. and OK.
    File[] folders = directory.listFiles(File::isDirectory);
    String[] names = new String[folders == null ? 0 : folders.length];
    if (folders != null) {
      // File order compares paths, so the names show in path order.
      Arrays.sort(folders);
      for (int i = 0; i < folders.length; i++) {
        names[i] = folders[i].getName();
      }
    }
    // At the root there is no parent, so .. shows the same folder again.
    File parent = directory.getParentFile() != null ? directory.getParentFile() : directory;
    new AlertDialog.Builder(this)
        .setTitle(directory.getPath())
        .setItems(names, (dialog, which) -> showDirectoryDialog(folders[which]))
        .setNeutralButton("..", (dialog, which) -> showDirectoryDialog(parent))
        .setPositiveButton(R.string.ok, (dialog, which) -> setMusicDirectory(directory.getPath()))
        .setNegativeButton(R.string.str_cancel, null)
        .show();
  }

  private void setMusicDirectory(String path) {
    // Saved first; the settings summary is refreshed only if the settings screen is the one shown.
    Saver.setMusicDirectory(path);
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
    if (fragment instanceof SettingsFragment) {
      ((SettingsFragment) fragment).updateMusicDirectorySummary();
    }
  }

  @Override
  public void setSearchQuery(String searchQuery) {
    // Before the menu exists showSearchQuery does nothing; onCreateOptionsMenu shows the stored
    // query later.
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
        // Cleared so a menu rebuilt later does not reopen the box with the old query.
        searchQuery = null;
        BaseFragment fragment = getCurrentFragment();
        if (fragment != null) {
          fragment.onSearchClose();
        }
        return true;
      }
    });
    // Visibility first, then any query stored by setSearchQuery before the menu existed.
    updateSearchItem();
    showSearchQuery();
    return true;
  }

  private void updateSearchItem() {
    if (searchItem != null) {
      BaseFragment fragment = getCurrentFragment();
      // Hidden unless the container holds a BaseFragment that says it is searchable.
      searchItem.setVisible(fragment != null && fragment.isSearchable());
    }
  }

  private void showSearchQuery() {
    if (searchItem == null) {
      return;
    }
    if (searchQuery != null) {
      // Expanding runs the expand listener, which attaches queryTextListener; submit is false so
      // no search is submitted, and clearFocus keeps the keyboard closed.
      searchItem.expandActionView();
      searchView.setQuery(searchQuery, false);
      searchView.clearFocus();
    } else if (searchItem.isActionViewExpanded()) {
      // Collapsing runs the collapse listener, which clears the query and calls the fragment's
      // onSearchClose.
      searchItem.collapseActionView();
    }
  }

  @Override
  public void onBackPressed() {
    // Back closes the drawer first, then the full player sheet, and only then pops the back stack
    // or leaves.
    if (drawer.isDrawerOpen()) {
      drawer.closeDrawer();
    } else if (fullPlayerShown) {
      collapseSheet();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    // The base context is wrapped before the activity gets it, so every resource lookup of the
    // activity goes through the wrapped context.
    super.attachBaseContext(DeviceInfo.wrapContext(newBase));
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.activity_music;
  }

  /**
   * Nothing happens here when the player sheet expands or collapses.
   */
  @Override
  protected void onSheetExpandedChanged(boolean newStateExpanded) {
  }

  @Override
  public StateObservable<TrackChangeInterface> getStateObservable() {
    // The same instance on every call, created with the activity.
    return stateObservable;
  }

  /**
   * A root screen of the drawer: its identifier, its title and its fragment.
   */
  public static class DrawerEntry {
    public final long identifier;
    /**
     * A string resource id, passed to the drawer item's withName.
     */
    public final int title;
    /**
     * Created through the fragment factory when the entry is opened.
     */
    public final Class<? extends BaseFragment> fragment;

    public DrawerEntry(long identifier, int title, Class<? extends BaseFragment> fragment) {
      this.identifier = identifier;
      this.title = title;
      this.fragment = fragment;
    }
  }
}
