package com.solritra.murglar.common.interfaces;

import com.solritra.murglar.common.utils.Updater;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

/**
 * Services the settings screen gets from its host.
 */
public interface SettingsInterface {
    void callDirectoryChooser();

    IDrawerItem[] getDrawerItems();

    Updater getUpdater();

    void startDonationDialog();
}
