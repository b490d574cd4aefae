/*
 * Settings-related operations supplied by the host: choose a music directory, list drawer entries,
 * expose an AppUpdater, and set a title.
 */
package com.solritra.murglar.common.interfaces;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.List;

import app.updater.AppUpdater;

public interface SettingsInterface {
    void pickMusicDirectory();

    List<IDrawerItem> getEntries();

    AppUpdater getAppUpdater();

    void setTitle(CharSequence title);
}
