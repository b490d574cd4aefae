/*
 * Builds a settings screen from one XML preference resource, at the root or at a nested screen
 * whose key arrives in the fragment arguments; opening a nested screen pushes a new instance of
 * this fragment onto the back stack. After inflation, the preference tree is walked and each
 * preference whose key has an entry in a key-to-binder map is bound. A binder reads the current
 * value from a store (Prefs, Saver, TrackCacheManager, a service API or the host's app updater),
 * shows it in the widget, and installs a click or change listener. Listeners log an analytics
 * event, write the change back through the store and refresh the affected summaries. Changing the
 * language, the system equalizer switch or a confirmed new cache path ends the process and
 * relaunches the app. The host activity has to implement SettingsInterface.
 */
package com.solritra.murglar.common.fragments;

import app.cache.TrackCacheManager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.solritra.murglar.common.R;
import com.solritra.murglar.common.app.MurglarApplication;
import com.solritra.murglar.common.library.AppUtils;
import com.solritra.murglar.common.library.DeezerApi;
import com.solritra.murglar.common.library.Saver;
import com.solritra.murglar.common.library.SoundCloudApi;
import com.solritra.murglar.common.library.VkApi;
import com.solritra.murglar.common.library.YandexMusicApi;
import com.solritra.murglar.common.interfaces.SettingsInterface;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Supplier;
import com.ftinc.scoop.Scoop;
import com.ftinc.scoop.ui.ScoopSettingsActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.iconics.Iconics;
import com.mikepenz.materialdrawer.model.BaseDrawerItem;
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import app.updater.AppUpdater;
import prefs.Prefs;

import mpegts2.DeviceInfo;
import mpegts2.SystemUtils;

import java.io.File;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no fields: every value shown lives in the external stores or in the preference widgets.
 * Each displayed screen is its own instance of this fragment.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    // Helper methods
    private boolean onActionPreferenceClick(String key, Runnable onAction, Supplier<String> summaryProvider, Preference preference) {
        // Click listener for plain action preferences. It logs the key with no value, runs the
        // action, then reads the summary again because the action may have changed what it shows.
        // Login actions report back through callbacks that set their summaries again. Returning
        // true marks the click as handled.
        logSettingKey(key);
        onAction.run();
        if (summaryProvider != null) preference.setSummary(summaryProvider.get());
        return true;
    }

    private boolean confirmAndRun(String key, Runnable onConfirm, Supplier<String> summaryProvider, Preference preference) {
        // The action does not run here. It runs from the positive button, so "no", or dismissing
        // the dialog, leaves state untouched and logs nothing. The listener returns true as soon
        // as the dialog is shown.
        new AlertDialog.Builder(requireActivity())
                .setTitle(preference.getTitle())
                .setMessage(DeviceInfo.getString(R.string.are_you_sure))
                .setNegativeButton(DeviceInfo.getString(R.string.no), null)
                .setPositiveButton(DeviceInfo.getString(R.string.yes), (dialog, which) -> runAfterConfirm(key, onConfirm, summaryProvider, preference, dialog, which))
                .show();
        return true;
    }

    private void runAfterConfirm(String key, Runnable onConfirm, Supplier<String> summaryProvider, Preference preference, DialogInterface dialog, int which) {
        // Runs when "yes" is pressed and follows the same steps as onActionPreferenceClick: log,
        // act, then refresh the summary if a provider was given.
        logSettingKey(key);
        onConfirm.run();
        if (summaryProvider != null) preference.setSummary(summaryProvider.get());
    }

    private boolean onEditTextChanged(String key, Consumer<String> onChange, Supplier<String> summaryProvider, Preference preference, Object newValue) {
        // The typed text is passed to the setter, and then both the summary and the field text are
        // read back from the getter, so the screen shows whatever the store actually kept. Unlike
        // the other helpers, summaryProvider must be non-null here. Returning false stops the
        // preference from saving newValue itself; the setter is the only place the value is
        // stored.
        logSettingKey(key);
        String text = (String) newValue;
        preference.setSummary(text);
        onChange.accept(text);
        preference.setSummary(summaryProvider.get());
        ((EditTextPreference) preference).setText(summaryProvider.get());
        return false;
    }

    private boolean onListPreferenceChanged(String key, String[] values, String[] keys, Preference preference, Object newValue) {
        // keys and values must be parallel arrays. For example, with keys ["100", "250"] and
        // newValue "250", the index is 1 and values[1] becomes the summary. A value that is not in
        // keys gives index -1, and the array access then throws. Returning true lets the
        // ListPreference store the new value.
        logSettingClick(key, (String) newValue);
        int index = Arrays.asList(keys).indexOf(newValue);
        preference.setSummary(values[index]);
        return true;
    }

    private boolean onLanguageChanged(String key, Consumer<String> onChange, Preference preference, Object newValue) {
        // The setter runs before restartApp so the new language is already stored when the
        // relaunched app starts. restartApp ends the process.
        String value = (String) newValue;
        logSettingClick(key, value);
        onChange.accept(value);
        restartApp(MurglarApplication.getInstance());
        return true;
    }

    private boolean onSwitchChanged(String key, Consumer<Boolean> onChange, Preference preference, Object newValue) {
        // String.valueOf turns the Boolean into "true" or "false" for the event. Returning true
        // lets the switch persist and show the new state.
        logSettingClick(key, String.valueOf(newValue));
        onChange.accept((Boolean) newValue);
        return true;
    }

    private void logSettingKey(String key) {
        // Sends the same "settingClick" event with only the key, and no value entry.
        logSettingClick(key, null);
    }

    private void logSettingClick(String key, String value) {
        // The event always carries "key". It carries "value" only when one is given, so key-only
        // events have a single parameter.
        Bundle bundle = new Bundle();
        bundle.putString("key", key);
        if (value != null) bundle.putString("value", value);
        FirebaseAnalytics.getInstance(MurglarApplication.getContext()).logEvent("settingClick", bundle);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // A "key" argument is set only by onNavigateToScreen. When present, it selects the nested
        // screen inside the same XML, and rootKey is ignored.
        if (getArguments() != null)
            setPreferencesFromResource(R.xml.settings, getArguments().getString("key"));
        else
            setPreferencesFromResource(R.xml.settings, rootKey);

        // The host activity must implement SettingsInterface, or this cast fails.
        SettingsInterface mainHost = (SettingsInterface) requireActivity();

        // Build map of preference keys to their handlers
        Map<String, Consumer<String>> handlers = new HashMap<>();
        handlers.put("language", this::bindLanguage);
        handlers.put("theme", this::bindThemePreference);
        handlers.put("default_fragment", this::bindDefaultFragmentPreference);
        handlers.put("use_system_equalizer", this::bindEqualizerPreference);
        handlers.put("pause_on_audiofocus_change", this::bindPauseOnAudiofocusChange);
        handlers.put("play_after_speaker_audiofocus_change", this::bindAudioFocusSpeaker);
        handlers.put("play_after_headset_audiofocus_change", this::bindAudioFocusHeadset);
        handlers.put("pause_on_headset_disconnect", this::bindPauseOnHeadsetDisconnect);
        handlers.put("show_art_on_lockscreen", this::bindLockscreenArt);
        handlers.put("reset_auth_data", this::bindResetAuthData);
        handlers.put("enable_proxy", this::bindProxy);
        handlers.put("enable_update_notifications", this::bindUpdateNotifications);
        handlers.put("enable_beta_notifications", this::bindBetaNotifications);
        handlers.put("enable_2_notifications", this::bindTwoNotifications);
        // A lambda rather than a method reference, because this binder also needs the host
        // captured above.
        handlers.put("music_directory", key -> bindMusicDirectory(mainHost, key));
        handlers.put("use_old_directory_picker", this::bindOldDirectoryPicker);
        handlers.put("overwrite_existing", this::bindOverwriteExisting);
        handlers.put("download_from_end", this::bindDownloadFromEnd);
        handlers.put("force_write_tags", this::bindForceWriteTags);
        handlers.put("cover_size", this::bindCoverSize);
        handlers.put("cover_format", this::bindCoverFormat);
        handlers.put("save_m3u_playlists", this::bindSaveM3uPlaylists);
        handlers.put("cache_path", this::bindCachePath);
        handlers.put("cache_order", this::bindCacheOrder);
        handlers.put("clear_partial_cache", this::bindClearPartialCache);
        handlers.put("clear_all_cache", this::bindClearAllCache);
        handlers.put("login_vk", this::bindVkLoginPreference);
        handlers.put("reset_auth_data_vk", this::bindVkResetPreference);
        handlers.put("save_path_vk", this::bindSavePathVk);
        handlers.put("save_covers_vk", this::bindSaveCoversVk);
        handlers.put("cache_vk", this::bindCacheVk);
        handlers.put("login_ynd", this::bindLoginYnd);
        handlers.put("reset_auth_data_ynd", this::bindResetYnd);
        handlers.put("save_path_ynd", this::bindSavePathYnd);
        handlers.put("tree_path_ynd", this::bindTreePathYnd);
        handlers.put("cache_ynd", this::bindCacheYnd);
        handlers.put("login_sc", this::bindLoginSc);
        handlers.put("login_sc_via_token", this::bindLoginScToken);
        handlers.put("reset_auth_data_sc", this::bindResetSc);
        handlers.put("save_path_sc", this::bindSavePathSc);
        handlers.put("cache_sc", this::bindCacheSc);
        handlers.put("login_dzr", this::bindDeezerLoginPreference);
        handlers.put("login_dzr_via_arl", this::bindLoginDzrArl);
        handlers.put("reset_auth_data_dzr", this::bindResetDzr);
        handlers.put("save_path_dzr", this::bindSavePathDzr);
        handlers.put("tree_path_dzr", this::bindTreePathDzr);
        handlers.put("cache_dzr", this::bindCacheDzr);
        handlers.put("about", this::bindAbout);
        handlers.put("user_agreement", this::bindUserAgreement);
        handlers.put("news", this::bindNews);
        handlers.put("changelog", this::bindChangelog);
        handlers.put("help", this::bindHelpPreference);
        handlers.put("logcat", this::bindLogcat);
        handlers.put("requests_log", this::bindRequestsLog);
        handlers.put("test_crash", this::bindTestCrash);
        handlers.put("crashlytics_id", this::bindCrashlyticsId);
        handlers.put("write_track_ids_to_tags", this::bindWriteTrackIds);
        // This key is not bound to a store. Its title is simply cleared.
        handlers.put("debug_category", this::clearPreferenceText);

        // Binders call findPreference, so they can only run after the resource above has been
        // inflated. updateTitle then reads the title of the screen that was actually loaded, which
        // may be a nested one.
        dispatchPreferenceHandlers(handlers, getPreferenceScreen());
        updateTitle();
    }

    private void dispatchPreferenceHandlers(Map<String, Consumer<String>> handlers, Preference preference) {
        // Recursively walk preference tree, invoking handlers by key
        if (preference instanceof PreferenceGroup) {
            // Children are handled before the group itself, so a category or nested screen is
            // bound after its contents.
            PreferenceGroup group = (PreferenceGroup) preference;
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                dispatchPreferenceHandlers(handlers, group.getPreference(i));
            }
        }
        // Preferences without a key give a null key. The map has no null entry, so get returns
        // null and nothing runs for them.
        String key = preference.getKey();
        Consumer<String> handler = handlers.get(key);
        if (handler != null) handler.accept(key);
    }

    @Override
    public void onNavigateToScreen(PreferenceScreen preferenceScreen) {
        // A nested screen is shown by a fresh fragment that receives the screen key as an
        // argument. It replaces this fragment in the same container, and addToBackStack makes Back
        // return to the parent screen.
        SettingsFragment settingsFragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString("key", preferenceScreen.getKey());
        settingsFragment.setArguments(args);
        requireFragmentManager().beginTransaction().replace(getId(), settingsFragment).addToBackStack(null).commit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides the host's track menu group while settings are shown, then lets the superclass add
        // its own items.
        menu.setGroupVisible(R.id.tracks_menu_items, false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // windowBackground can resolve to a drawable reference rather than a color. The type check
        // applies only color values (TYPE_FIRST_COLOR_INT to TYPE_LAST_COLOR_INT); otherwise the
        // view keeps its background.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = requireContext().getTheme();
        theme.resolveAttribute(android.R.attr.windowBackground, typedValue, true);
        if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            view.setBackgroundColor(typedValue.data);
        }

        // Without this call, onCreateOptionsMenu would not be invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected RecyclerView.Adapter<?> onCreateAdapter(@NonNull PreferenceScreen preferenceScreen) {
        // Wraps the library adapter, which is restricted API (hence the SuppressLint), to adjust
        // each row after the normal bind.
        return new PreferenceGroupAdapter(preferenceScreen) {
            @Override
            public void onBindViewHolder(@NonNull PreferenceViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);

                Preference preference = getItem(position);
                // Category rows have their start padding removed throughout their view tree. Other
                // rows hide the summary view when there is no summary, so the row does not keep
                // space for an empty line.
                if (preference instanceof PreferenceCategory) {
                    applyPaddingRecursive(holder.itemView);
                } else {
                    View summaryView = holder.itemView.findViewById(android.R.id.summary);
                    if (summaryView != null) {
                        summaryView.setVisibility(preference.getSummary() == null ? View.GONE : View.VISIBLE);
                    }
                }
            }
        };
    }

    private void applyPaddingRecursive(View view) {
        // Leaf views are left alone. For a ViewGroup, each child subtree is handled first, and
        // then the group's start padding is set to 0 while its top, end and bottom padding stay
        // the same.
        if (!(view instanceof ViewGroup)) return;
        ViewGroup viewGroup = (ViewGroup) view;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            applyPaddingRecursive(viewGroup.getChildAt(i));
            viewGroup.setPaddingRelative(0, viewGroup.getPaddingTop(), viewGroup.getPaddingEnd(), viewGroup.getPaddingBottom());
        }
    }

    public void updateMusicDirectorySummary() {
        // Public so the host can refresh this summary. The music_directory preference must be on
        // the screen currently shown, or findPreference returns null. The stored path is
        // URL-decoded for display.
        Preference musicDirectoryPreference = findPreference("music_directory");
        musicDirectoryPreference.setSummary(URLDecoder.decode(Saver.getMusicDirectory()));
    }

    public void updateTitle() {
        // Pushes the title of the loaded screen (root or nested) to the host, which must implement
        // SettingsInterface.
        SettingsInterface mainHost = (SettingsInterface) requireActivity();
        mainHost.setTitle(getPreferenceScreen().getTitle().toString());
    }

    public static void showHtmlDialog(Context context) {
        // Static, so callers can use it with any Context and without a fragment. The HTML string
        // is turned into styled text first, and Iconics then processes that text before it is
        // shown.
        String text = context.getResources().getString(R.string.murglar_toast_full);
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.about))
                .setMessage(new Iconics.IconicsBuilder().ctx(context).on(Html.fromHtml(text)).build())
                .setNegativeButton(context.getString(R.string.ok), SettingsFragment::dismissAboutDialog)
                .show();
    }

    private static void dismissAboutDialog(DialogInterface dialog, int id) {
        // Closes the dialog with cancel; the button needs no other work.
        dialog.cancel();
    }

    // Side-effecting action handlers (refresh summary after login/reset)
    private void resetVkLogin() {
        // Clears the stored VK credentials and then shows the login summary for the new state on
        // the login preference.
        VkApi.resetAuthData(getActivity());
        Preference loginPreference = findPreference("login_vk");
        loginPreference.setSummary(VkApi.getLoginSummary());
    }

    private void startVkLogin() {
        // VkApi reports the outcome through the callback below.
        VkApi.login(getActivity(), this::onVkLoginResult);
    }

    private void onVkLoginResult(final Boolean success) {
        // Only a successful login is logged, but the summary is refreshed either way so it matches
        // the current auth state.
        if (success) {
            logLoginClick("login_vk");
        }
        Preference loginPreference = findPreference("login_vk");
        loginPreference.setSummary(VkApi.getLoginSummary());
    }

    private void logLoginClick(String key) {
        // Logs a separate "login" event, distinct from the "settingClick" events, carrying only
        // the key.
        Bundle bundle = new Bundle();
        bundle.putString("key", key);
        FirebaseAnalytics.getInstance(MurglarApplication.getContext()).logEvent("login", bundle);
    }

    private void resetYandexLogin() {
        YandexMusicApi.resetAuthData(getActivity());
        Preference loginPreference = findPreference("login_ynd");
        loginPreference.setSummary(YandexMusicApi.getLoginSummary());
    }

    private void startYandexLogin() {
        YandexMusicApi.login(getActivity(), this::onYandexLoginResult);
    }

    private void onYandexLoginResult(final Boolean success) {
        if (success) {
            logLoginClick("login_ynd");
        }
        Preference loginPreference = findPreference("login_ynd");
        loginPreference.setSummary(YandexMusicApi.getLoginSummary());
    }

    private void resetSoundCloudLogin() {
        // SoundCloud has two login preferences that share one summary source, so a reset or either
        // login refreshes both.
        SoundCloudApi.resetAuthData(getActivity());
        Preference loginPreference = findPreference("login_sc");
        loginPreference.setSummary(SoundCloudApi.getLoginSummary());
        Preference loginWithTokenPreference = findPreference("login_sc_via_token");
        loginWithTokenPreference.setSummary(SoundCloudApi.getLoginSummary());
    }

    private void startSoundCloudLogin() {
        SoundCloudApi.login(getActivity(), this::onSoundCloudLoginResult);
    }

    private void onSoundCloudLoginResult(final Boolean success) {
        if (success) {
            logLoginClick("login_sc");
        }
        Preference loginPreference = findPreference("login_sc");
        loginPreference.setSummary(SoundCloudApi.getLoginSummary());
        Preference loginWithTokenPreference = findPreference("login_sc_via_token");
        loginWithTokenPreference.setSummary(SoundCloudApi.getLoginSummary());
    }

    private void startSoundCloudTokenLogin() {
        SoundCloudApi.loginViaToken(getActivity(), this::onSoundCloudTokenResult);
    }

    private void onSoundCloudTokenResult(final Boolean success) {
        if (success) {
            logLoginClick("login_sc_via_token");
        }
        Preference loginPreference = findPreference("login_sc");
        loginPreference.setSummary(SoundCloudApi.getLoginSummary());
        Preference loginWithTokenPreference = findPreference("login_sc_via_token");
        loginWithTokenPreference.setSummary(SoundCloudApi.getLoginSummary());
    }

    private void resetDeezerLogin() {
        // Deezer has two login preferences that share one summary source, so both are refreshed
        // here and in both login callbacks.
        DeezerApi.resetAuthData(getActivity());
        Preference loginPreference = findPreference("login_dzr");
        loginPreference.setSummary(DeezerApi.getLoginSummary());
        Preference loginViaArlPreference = findPreference("login_dzr_via_arl");
        loginViaArlPreference.setSummary(DeezerApi.getLoginSummary());
    }

    private void startDeezerLogin() {
        DeezerApi.login(getActivity(), this::onDeezerLoginResult);
    }

    private void onDeezerLoginResult(final Boolean success) {
        if (success) {
            logLoginClick("login_dzr");
        }
        Preference loginPreference = findPreference("login_dzr");
        loginPreference.setSummary(DeezerApi.getLoginSummary());
        Preference loginViaArlPreference = findPreference("login_dzr_via_arl");
        loginViaArlPreference.setSummary(DeezerApi.getLoginSummary());
    }

    private void startDeezerArlLogin() {
        DeezerApi.loginViaArl(getActivity(), this::onDeezerArlResult);
    }

    private void onDeezerArlResult(final Boolean success) {
        if (success) {
            logLoginClick("login_dzr_via_arl");
        }
        Preference loginPreference = findPreference("login_dzr");
        loginPreference.setSummary(DeezerApi.getLoginSummary());
        Preference loginViaArlPreference = findPreference("login_dzr_via_arl");
        loginViaArlPreference.setSummary(DeezerApi.getLoginSummary());
    }

    private String getCacheAllSummary() {
        // The summary is the "used" label, a colon and a space, followed by the total cache size
        // formatted for the user's locale by Formatter.formatFileSize.
        return String.format("%s: %s", DeviceInfo.getString(R.string.used), Formatter.formatFileSize(requireActivity(), TrackCacheManager.getAllCacheSize()));
    }

    // Clearing the whole cache also changes the partial cache size shown by the other preference
    private void clearAllCache() {
        // This preference's own summary is refreshed by runAfterConfirm through its summary
        // provider. Here only the partial-cache preference is updated. It must be on the same
        // screen, or findPreference returns null.
        TrackCacheManager.clearAllCache();
        Preference preference = findPreference("clear_partial_cache");
        preference.setSummary(getCachePartialSummary());
    }

    private String getCachePartialSummary() {
        return String.format("%s: %s", DeviceInfo.getString(R.string.used), Formatter.formatFileSize(requireActivity(), TrackCacheManager.getPartialCacheSize()));
    }

    // Clearing the partial cache also changes the total cache size shown by the other preference
    private void clearPartialCache() {
        // The clear_all_cache preference must be on the same screen, or findPreference returns
        // null.
        TrackCacheManager.clearPartialCache();
        Preference preference = findPreference("clear_all_cache");
        preference.setSummary(getCacheAllSummary());
    }

    private void showLogcat() {
        SystemUtils.showLogcat(requireActivity());
    }

    private void showRequestsLog() {
        SystemUtils.showRequestsLog(requireActivity());
    }

    private String getCrashlyticsId() {
        // The device's Android ID, read through the content resolver, is shown as this
        // preference's summary.
        return SystemUtils.getAndroidId(requireActivity().getContentResolver());
    }

    private void openCrashlyticsInfo() {
        SystemUtils.showCrashlyticsInfo(requireActivity());
    }

    private void applyProxySettings(boolean newValue) {
        // Stores the flag and also applies it at once through SystemUtils, so no restart is
        // needed.
        Prefs.setProxyEnabled(newValue);
        SystemUtils.setProxyEnabled(newValue);
    }

    private void setSystemEqualizerEnabled(boolean newValue) {
        // The choice is stored first and then the process is restarted.
        Prefs.setUseSystemEqualizer(newValue);
        restartApp(MurglarApplication.getInstance());
    }

    private void setOldDirectoryPicker(boolean newValue) {
        // After the picker type changes, the music directory summary is read again. The
        // music_directory preference must be on the same screen.
        Saver.setUseOldDirectoryPicker(newValue);
        updateMusicDirectorySummary();
    }

    private AppUpdater getAppUpdater() {
        // Asks the host for its updater on every call. Binders capture the updater's method
        // references once, at bind time.
        return ((SettingsInterface) requireActivity()).getAppUpdater();
    }

    private boolean onHelpClick(String key, Preference preference) {
        // The help preference opens the same dialog as showHtmlDialog, titled with the "about"
        // string.
        logSettingKey(key);
        showHtmlDialog(requireActivity());
        return true;
    }

    private boolean showUserAgreement(String key, Preference preference) {
        logSettingKey(key);
        // The agreement text is shown as plain HTML, without the Iconics step used in
        // showHtmlDialog.
        String text = requireActivity().getResources().getString(R.string.user_agreement_toast_full);
        new AlertDialog.Builder(requireActivity())
                .setTitle(DeviceInfo.getString(R.string.user_agreement_no_toast))
                .setMessage(Html.fromHtml(text))
                .setNegativeButton(DeviceInfo.getString(R.string.ok), SettingsFragment::dismissDialog)
                .show();
        return true;
    }

    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private void openScoopSettings() {
        // Opens the Scoop theme settings activity with the app's settings string as its title.
        requireActivity().startActivity(ScoopSettingsActivity.createIntent(getActivity(), DeviceInfo.getString(R.string.settings)));
    }

    private static void restartApp(Context context) {
        // makeRestartActivityTask builds an intent that starts the launcher activity as the root
        // of a new, cleared task. exit(0) then ends the current process, so the relaunched app
        // starts in a fresh process and reads the stored settings again.
        context.startActivity(
                Intent.makeRestartActivityTask(
                        context.getPackageManager()
                                .getLaunchIntentForPackage(context.getPackageName())
                                .getComponent()
                )
        );
        Runtime.getRuntime().exit(0);
    }

    // Value provider and formatting helpers
    private static String getBaseStoragePath(String path) {
        // Cuts the path just before "Android/data". For example,
        // "/storage/emulated/0/Android/data/x/files/cache" becomes "/storage/emulated/0/". A path
        // without that part is returned unchanged.
        int androidIndex = path.indexOf("Android/data");
        return androidIndex != -1 ? path.substring(0, androidIndex) : path;
    }

    private static String formatStoragePathLabel(String path) {
        // The internal-storage check runs first. The regex must match the whole path, which must
        // end in two groups of four digits or capital letters joined by a hyphen and then a slash,
        // such as "/storage/1A2B-3C4D/". Either match adds a second line with a storage label; any
        // other path is returned as it is.
        if (path.contains("emulated/0")) {
            return String.format("%s\n(%s)", path, DeviceInfo.getString(R.string.internal_storage));
        }
        if (path.matches(".+/[0-9A-Z]{4}-[0-9A-Z]{4}/")) {
            return String.format("%s\n(%s)", path, DeviceInfo.getString(R.string.sd_card));
        }
        return path;
    }

    private static String[] newCacheModeNameArray(int length) {
        // Array factories used by Stream.toArray below. Each returns an empty String array of the
        // length the stream asks for.
        return new String[length];
    }

    private static String[] newCacheModeKeyArray(int length) {
        return new String[length];
    }

    private static String[] newCoverFormatNameArray(int length) {
        return new String[length];
    }

    private static String[] newCoverFormatKeyArray(int length) {
        return new String[length];
    }

    private static String[] newCoverSizeNameArray(int length) {
        return new String[length];
    }

    private static String[] newCoverSizeKeyArray(int length) {
        return new String[length];
    }

    private static String[] newStorageLabelArray(int length) {
        return new String[length];
    }

    private static String[] newPathArray(int length) {
        return new String[length];
    }

    private static String[] newQualityLabelArray(int length) {
        return new String[length];
    }

    private static String[] newIdentifierArray(int length) {
        return new String[length];
    }

    private static boolean isEntryOrGroup(IDrawerItem entry) {
        // Only group entries and BaseDrawerItem entries pass. Every other IDrawerItem kind is
        // dropped before flatMap.
        return entry instanceof ExpandableDrawerItem || entry instanceof BaseDrawerItem;
    }

    private static boolean isIdentifierAtMost900(BaseDrawerItem item) {
        // The bound is inclusive, so an identifier of exactly 900 is kept.
        return item.getIdentifier() <= 900L;
    }

    /**
     * A group becomes a stream of its entries, and any other entry a one-element stream. The
     * caller's cast to BaseDrawerItem therefore relies on a group's entries being BaseDrawerItems.
     */
    private static Stream<IDrawerItem> toEntryStream(IDrawerItem entry) {
        return entry instanceof ExpandableDrawerItem
                ? Stream.of(((ExpandableDrawerItem) entry).getSubItems())
                : Stream.of(new IDrawerItem[]{entry});
    }

    /**
     * Appends a quality word chosen by identifier range: 0–99 standard, 100–199 exceptional,
     * 200–299 high, 300–399 lossless. Identifiers of 400 and above show only the entry's name. For
     * example, identifier 250 gives "name (high)".
     */
    private static String formatQualityLabel(BaseDrawerItem item) {
        String base = item.getName().getText(MurglarApplication.getContext());
        long id = item.getIdentifier();
        String suffix = id >= 0 && id < 100 ? DeviceInfo.getString(R.string.standard)
                : id < 200 ? DeviceInfo.getString(R.string.exceptional)
                : id < 300 ? DeviceInfo.getString(R.string.high)
                : id < 400 ? DeviceInfo.getString(R.string.lossless)
                : null;
        return suffix != null ? String.format("%s (%s)", base, suffix) : base;
    }

    private static String getMusicDirectoryDisplay() {
        // URLDecoder turns escapes into characters for display. For example, "Music%2FRock" is
        // shown as "Music/Rock", and any "+" becomes a space.
        return URLDecoder.decode(Saver.getMusicDirectory());
    }

    private static String getThemeName() {
        // The name of the current Scoop flavor becomes the theme preference summary.
        return Scoop.getInstance().getCurrentFlavor().getName();
    }

    private static String appendCacheFolder(String p) {
        // For example, ".../files" becomes ".../files/cache", which is the value stored for that
        // storage volume.
        return p + "/cache";
    }

    // Preference binders (called from onCreatePreferences)
    private void bindLanguage(String key) {
        // Changing the language stores the new code and restarts the app (see onLanguageChanged).
        bindStringListPreference(key, DeviceInfo::getLanguage, DeviceInfo::setLanguage);
    }

    private void bindEqualizerPreference(String key) {
        // Turning this switch on or off restarts the app right after the value is stored.
        bindSwitchPreference(key, Prefs::isUseSystemEqualizer, this::setSystemEqualizerEnabled);
    }

    private void bindThemePreference(String key) {
        // The theme row shows the current flavor name; a click opens Scoop's own settings screen.
        bindActionPreference(key, SettingsFragment::getThemeName, this::openScoopSettings);
    }

    /**
     * Builds the list of choices from the host's drawer entries. Groups are expanded into their
     * entries, plain entries are kept, and only identifiers up to 900 remain. Entries and values
     * come from the same list in the same order, so index i in one matches index i in the other.
     */
    private void bindDefaultFragmentPreference(String key) {
        ListPreference preference = findPreference(key);
        List<BaseDrawerItem> items = Stream.of(((SettingsInterface) requireActivity()).getEntries())
                .filter(SettingsFragment::isEntryOrGroup)
                .flatMap(SettingsFragment::toEntryStream)
                .map(BaseDrawerItem.class::cast)
                .filter(SettingsFragment::isIdentifierAtMost900)
                .toList();
        String[] entries = Stream.of(items)
                .map(SettingsFragment::formatQualityLabel)
                .toArray(SettingsFragment::newQualityLabelArray);
        String[] entryValues = Stream.of(items)
                .map(BaseDrawerItem::getIdentifier)
                .map(String::valueOf)
                .toArray(SettingsFragment::newIdentifierArray);
        preference.setEntries(entries);
        preference.setEntryValues(entryValues);

        // The stored value may not be one of the listed identifiers; a null value, for example,
        // gives index -1. In that case the summary from XML is kept.
        int index = Arrays.asList(entryValues).indexOf(preference.getValue());
        if (index != -1) preference.setSummary(entries[index]);
        preference.setOnPreferenceChangeListener((pref, newValue) -> onListPreferenceChanged(key, entries, entryValues, pref, newValue));
    }

    private void bindResetAuthData(String key) {
        // No summary provider is given, so the XML summary stays and nothing is refreshed after
        // the confirmed reset.
        bindConfirmedActionPreference(key, null, AppUtils::resetAuthData);
    }

    private void bindConfirmedActionPreference(String key, Supplier<String> summaryProvider, Runnable onConfirm) {
        Preference preference = findPreference(key);
        // A null provider keeps the XML summary. Otherwise the summary is set now and read again
        // after the confirmed action.
        if (summaryProvider != null) preference.setSummary(summaryProvider.get());
        preference.setOnPreferenceClickListener(pref -> confirmAndRun(key, onConfirm, summaryProvider, pref));
    }

    private static void applyAndRestart(Consumer<String> onChange, String newValue, DialogInterface dialog, int which) {
        // The new value is stored, all cached tracks are cleared, and the process is restarted, in
        // that order.
        onChange.accept(newValue);
        TrackCacheManager.clearAllCache();
        restartApp(MurglarApplication.getContext());
    }

    private boolean confirmDirectoryChange(Supplier<String> getter, Consumer<String> setter, Preference preference, Object newValue) {
        String value = (String) newValue;
        // Picking the path that is already set does nothing, so no dialog is shown. Otherwise a
        // confirmation dialog is shown, and the setter runs only from its "yes" button.
        if (!getter.get().equals(value)) {
            new AlertDialog.Builder(requireActivity())
                    .setTitle(DeviceInfo.getString(R.string.are_you_sure))
                    .setMessage(DeviceInfo.getString(R.string.restart_app))
                    .setNegativeButton(DeviceInfo.getString(R.string.no), null)
                    .setPositiveButton(DeviceInfo.getString(R.string.yes), (dialog, which) -> applyAndRestart(setter, value, dialog, which))
                    .show();
        }
        // Always false, so the ListPreference never stores the choice itself. The value changes
        // only through the setter after confirmation, and the relaunched screen then reads it back
        // from the getter.
        return false;
    }

    private void bindPauseOnAudiofocusChange(String key) {
        bindSwitchPreference(key, Prefs::isPauseOnAudioFocusChange, Prefs::setPauseOnAudioFocusChange);
    }

    private void bindAudioFocusSpeaker(String key) {
        bindSwitchPreference(key, Prefs::isPlayAfterSpeakerAudioFocusChange, Prefs::setPlayAfterSpeakerAudioFocusChange);
    }

    private void bindAudioFocusHeadset(String key) {
        bindSwitchPreference(key, Prefs::isPlayAfterHeadsetAudioFocusChange, Prefs::setPlayAfterHeadsetAudioFocusChange);
    }

    private void bindPauseOnHeadsetDisconnect(String key) {
        bindSwitchPreference(key, Prefs::isPauseOnHeadsetDisconnect, Prefs::setPauseOnHeadsetDisconnect);
    }

    private void bindLockscreenArt(String key) {
        bindSwitchPreference(key, Prefs::isShowArtOnLockscreen, Prefs::setShowArtOnLockscreen);
    }

    private void bindProxy(String key) {
        bindSwitchPreference(key, Prefs::isProxyEnabled, this::applyProxySettings);
    }

    private void bindUpdateNotifications(String key) {
        // Both method references are bound to the updater returned at bind time, and each of them
        // calls getAppUpdater separately.
        bindSwitchPreference(key, getAppUpdater()::isUpdateNotificationsEnabled, getAppUpdater()::setUpdateNotificationsEnabled);
    }

    private void bindBetaNotifications(String key) {
        bindSwitchPreference(key, getAppUpdater()::isBetaNotificationsEnabled, getAppUpdater()::setBetaNotificationsEnabled);
    }

    private void bindTwoNotifications(String key) {
        bindSwitchPreference(key, getAppUpdater()::isTwoNotificationsEnabled, getAppUpdater()::setTwoNotificationsEnabled);
    }

    private void bindMusicDirectory(SettingsInterface mainHost, String key) {
        // The click runs the host's directory picker, and the summary is re-read as soon as that
        // call returns.
        bindActionPreference(key, SettingsFragment::getMusicDirectoryDisplay, mainHost::pickMusicDirectory);
    }

    private void bindOldDirectoryPicker(String key) {
        bindSwitchPreference(key, Saver::isUseOldDirectoryPicker, this::setOldDirectoryPicker);
    }

    private void bindOverwriteExisting(String key) {
        bindSwitchPreference(key, Saver::isOverwriteExisting, Saver::setOverwriteExisting);
    }

    private void bindDownloadFromEnd(String key) {
        bindSwitchPreference(key, Saver::isDownloadFromEnd, Saver::setDownloadFromEnd);
    }

    private void bindForceWriteTags(String key) {
        bindSwitchPreference(key, Saver::isForceWriteTags, Saver::setForceWriteTags);
    }

    private void bindCoverSize(String key) {
        bindCoverSizePreference(key, Saver::getCoverSize, Saver::setCoverSize);
    }

    private void bindCoverFormat(String key) {
        bindCoverFormatPreference(key, Saver::getCoverFormat, Saver::setCoverFormat);
    }

    private void bindSaveM3uPlaylists(String key) {
        bindSwitchPreference(key, Saver::isSaveM3uPlaylists, Saver::setSaveM3uPlaylists);
    }

    private void bindCachePath(String key) {
        bindCachePathPreference(key, Prefs::getCachePath, Prefs::setCachePath);
    }

    private void bindCacheOrder(String key) {
        bindSwitchPreference(key, TrackCacheManager::isCacheOrderEnabled, TrackCacheManager::setCacheOrderEnabled);
    }

    private void bindClearPartialCache(String key) {
        bindConfirmedActionPreference(key, this::getCachePartialSummary, this::clearPartialCache);
    }

    private void bindClearAllCache(String key) {
        bindConfirmedActionPreference(key, this::getCacheAllSummary, this::clearAllCache);
    }

    private void bindVkLoginPreference(String key) {
        bindActionPreference(key, VkApi::getLoginSummary, this::startVkLogin);
    }

    private void bindVkResetPreference(String key) {
        bindConfirmedActionPreference(key, null, this::resetVkLogin);
    }

    private void bindSavePathVk(String key) {
        bindEditTextPreference(key, Saver::getSavePathVk, Saver::setSavePathVk);
    }

    private void bindSaveCoversVk(String key) {
        bindSwitchPreference(key, Saver::isSaveCoversVk, Saver::setSaveCoversVk);
    }

    private void bindCacheVk(String key) {
        bindCacheModePreference(key, TrackCacheManager::getVkCacheMode, TrackCacheManager::setVkCacheMode);
    }

    private void bindLoginYnd(String key) {
        bindActionPreference(key, YandexMusicApi::getLoginSummary, this::startYandexLogin);
    }

    private void bindResetYnd(String key) {
        bindConfirmedActionPreference(key, null, this::resetYandexLogin);
    }

    private void bindSavePathYnd(String key) {
        bindEditTextPreference(key, Saver::getSavePathYandex, Saver::setSavePathYandex);
    }

    private void bindTreePathYnd(String key) {
        bindSwitchPreference(key, Saver::isTreePathYandex, Saver::setTreePathYandex);
    }

    private void bindCacheYnd(String key) {
        bindCacheModePreference(key, TrackCacheManager::getYandexCacheMode, TrackCacheManager::setYandexCacheMode);
    }

    private void bindLoginSc(String key) {
        bindActionPreference(key, SoundCloudApi::getLoginSummary, this::startSoundCloudLogin);
    }

    private void bindLoginScToken(String key) {
        bindActionPreference(key, SoundCloudApi::getLoginSummary, this::startSoundCloudTokenLogin);
    }

    private void bindResetSc(String key) {
        bindConfirmedActionPreference(key, null, this::resetSoundCloudLogin);
    }

    private void bindSavePathSc(String key) {
        bindEditTextPreference(key, Saver::getSavePathSoundCloud, Saver::setSavePathSoundCloud);
    }

    private void bindCacheSc(String key) {
        bindCacheModePreference(key, TrackCacheManager::getSoundCloudCacheMode, TrackCacheManager::setSoundCloudCacheMode);
    }

    private void bindDeezerLoginPreference(String key) {
        // When login is disabled, the preference is greyed out and gets no listener or summary
        // from the store.
        if (DeezerApi.isLoginDisabled()) findPreference(key).setEnabled(false);
        else bindActionPreference(key, DeezerApi::getLoginSummary, this::startDeezerLogin);
    }

    private void bindLoginDzrArl(String key) {
        bindActionPreference(key, DeezerApi::getLoginSummary, this::startDeezerArlLogin);
    }

    private void bindResetDzr(String key) {
        bindConfirmedActionPreference(key, null, this::resetDeezerLogin);
    }

    private void bindSavePathDzr(String key) {
        bindEditTextPreference(key, Saver::getSavePathDeezer, Saver::setSavePathDeezer);
    }

    private void bindTreePathDzr(String key) {
        bindSwitchPreference(key, Saver::isTreePathDeezer, Saver::setTreePathDeezer);
    }

    private void bindCacheDzr(String key) {
        bindCacheModePreference(key, TrackCacheManager::getDeezerCacheMode, TrackCacheManager::setDeezerCacheMode);
    }

    private void bindAbout(String key) {
        // A null summary keeps the XML text, and the click only calls the updater.
        bindActionPreference(key, null, getAppUpdater()::showAbout);
    }

    private void bindNews(String key) {
        bindActionPreference(key, null, getAppUpdater()::showNews);
    }

    private void bindChangelog(String key) {
        bindActionPreference(key, null, getAppUpdater()::showChangelog);
    }

    private void bindUserAgreement(String key) {
        // Bound directly, because showUserAgreement does its own logging and returns true.
        findPreference(key).setOnPreferenceClickListener(pref -> showUserAgreement(key, pref));
    }

    private void bindHelpPreference(String key) {
        findPreference(key).setOnPreferenceClickListener(pref -> onHelpClick(key, pref));
    }

    private void bindLogcat(String key) {
        bindActionPreference(key, null, this::showLogcat);
    }

    private void bindRequestsLog(String key) {
        bindActionPreference(key, null, this::showRequestsLog);
    }

    private void bindTestCrash(String key) {
        // Confirmation is asked before the crash is triggered.
        bindConfirmedActionPreference(key, null, SystemUtils::triggerCrash);
    }

    private void bindCrashlyticsId(String key) {
        bindActionPreference(key, this::getCrashlyticsId, this::openCrashlyticsInfo);
    }

    private void bindWriteTrackIds(String key) {
        bindSwitchPreference(key, Saver::isWriteTrackIdsToTags, Saver::setWriteTrackIdsToTags);
    }

    private void clearPreferenceText(String key) {
        // Only the title is changed. Every other attribute keeps its XML value.
        findPreference(key).setTitle("");
    }

    private void bindStringListPreference(String key, Supplier<String> getter, Consumer<String> setter) {
        // This binder does not use list data passed by the caller: entries and values always come
        // from DeviceInfo's language names and codes, which must be parallel arrays. The getter
        // and setter supply only the current code and store the chosen one.
        ListPreference preference = findPreference(key);
        String[] values = DeviceInfo.getLanguageNames();
        String[] keys = DeviceInfo.getLanguageCodes();
        preference.setEntries(values);
        preference.setEntryValues(keys);
        preference.setValue(getter.get());

        // A stored code that is not among the language codes gives index -1, and the XML summary
        // is kept.
        int index = Arrays.asList(keys).indexOf(preference.getValue());
        if (index != -1) preference.setSummary(values[index]);
        preference.setOnPreferenceChangeListener((pref, newValue) -> onLanguageChanged(key, setter, pref, newValue));
    }

    private void bindEditTextPreference(String key, Supplier<String> getter, Consumer<String> setter) {
        // The summary and the edit field both start from the getter; later edits go through
        // onEditTextChanged.
        EditTextPreference preference = findPreference(key);
        preference.setSummary(getter.get());
        preference.setText(getter.get());
        preference.setOnPreferenceChangeListener((pref, newValue) -> onEditTextChanged(key, setter, getter, pref, newValue));
    }

    private void bindSwitchPreference(String key, Supplier<Boolean> getter, Consumer<Boolean> setter) {
        SwitchPreferenceCompat preference = findPreference(key);
        // The getter's Boolean is unboxed for setChecked, so the getter must not return null.
        preference.setChecked(getter.get());
        preference.setOnPreferenceChangeListener((pref, newValue) -> onSwitchChanged(key, setter, pref, newValue));
    }

    private void bindActionPreference(String key, Supplier<String> summary, Runnable onAction) {
        Preference preference = findPreference(key);
        // A null summary supplier keeps the XML summary both at bind time and after clicks.
        if (summary != null) preference.setSummary(summary.get());
        preference.setOnPreferenceClickListener(pref -> onActionPreferenceClick(key, onAction, summary, pref));
    }

    private void bindCachePathPreference(String key, Supplier<String> getter, Consumer<String> setter) {
        ListPreference preference = findPreference(key);
        // The summary shows the raw stored path, while the list entries show the shorter storage
        // labels.
        preference.setSummary(getter.get());
        preference.setValue(getter.get());

        // On KitKat and later there is one directory per storage volume, and any entry for a
        // volume that is not available is null and is filtered out below. Earlier versions offer
        // only the primary directory.
        File[] externalDirs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                ? MurglarApplication.getContext().getExternalFilesDirs(null)
                : new File[]{MurglarApplication.getContext().getExternalFilesDir(null)};
        String[] entries = Stream.of(externalDirs)
                .filter(SystemUtils::isNotNull)
                .map(File::getAbsolutePath)
                .map(SettingsFragment::appendCacheFolder)
                .toArray(SettingsFragment::newPathArray);
        // Labels are derived one-to-one from the values in the same order, so entry i labels value
        // i. For example, ".../emulated/0/Android/data/x/files/cache" is labelled
        // "/storage/emulated/0/" plus the internal-storage line.
        String[] entryLabels = Stream.of(entries)
                .map(SettingsFragment::getBaseStoragePath)
                .map(SettingsFragment::formatStoragePathLabel)
                .toArray(SettingsFragment::newStorageLabelArray);

        preference.setEntryValues(entries);
        preference.setEntries(entryLabels);
        preference.setOnPreferenceChangeListener((pref, newValue) -> confirmDirectoryChange(getter, setter, pref, newValue));
    }

    private void bindCacheModePreference(String key, Supplier<TrackCacheManager.CacheMode> getter, Consumer<TrackCacheManager.CacheMode> setter) {
        ListPreference preference = findPreference(key);
        // The stored value is the constant's name and the summary is its title. Both arrays come
        // from values() in declaration order, so title i matches name i.
        preference.setSummary(getter.get().getTitle());
        preference.setValue(getter.get().name());

        TrackCacheManager.CacheMode[] sources = TrackCacheManager.CacheMode.values();
        String[] entries = Stream.of(sources)
                .map(TrackCacheManager.CacheMode::getTitle)
                .toArray(SettingsFragment::newCacheModeNameArray);
        String[] entryValues = Stream.of(sources)
                .map(TrackCacheManager.CacheMode::name)
                .toArray(SettingsFragment::newCacheModeKeyArray);
        preference.setEntries(entries);
        preference.setEntryValues(entryValues);
        preference.setOnPreferenceChangeListener((pref, newValue) -> onCacheModeChanged(key, setter, pref, newValue));
    }

    /**
     * valueOf throws for a name that is not a constant. The entry values set in
     * bindCacheModePreference are the constant names, so a choice from the list always resolves.
     * Returning true lets the name be persisted.
     */
    private boolean onCacheModeChanged(String key, Consumer<TrackCacheManager.CacheMode> setter, Preference preference, Object newValue) {
        // The constant's name is what gets logged, while its title is what the summary shows.
        String mode = (String) newValue;
        TrackCacheManager.CacheMode value = TrackCacheManager.CacheMode.valueOf(mode);
        logSettingClick(key, mode);
        preference.setSummary(value.getTitle());
        setter.accept(value);
        return true;
    }

    /**
     * Uses the same scheme as bindCacheModePreference: the name is stored and the title is shown.
     */
    private void bindCoverFormatPreference(String key, Supplier<Saver.CoverFormat> getter, Consumer<Saver.CoverFormat> setter) {
        ListPreference preference = findPreference(key);
        preference.setSummary(getter.get().getTitle());
        preference.setValue(getter.get().name());

        Saver.CoverFormat[] formats = Saver.CoverFormat.values();
        String[] entries = Stream.of(formats)
                .map(Saver.CoverFormat::getTitle)
                .toArray(SettingsFragment::newCoverFormatNameArray);
        String[] entryValues = Stream.of(formats)
                .map(Saver.CoverFormat::name)
                .toArray(SettingsFragment::newCoverFormatKeyArray);
        preference.setEntries(entries);
        preference.setEntryValues(entryValues);
        preference.setOnPreferenceChangeListener((pref, newValue) -> onCoverFormatChanged(key, setter, pref, newValue));
    }

    private boolean onCoverFormatChanged(String key, Consumer<Saver.CoverFormat> setter, Preference preference, Object newValue) {
        String format = (String) newValue;
        // valueOf throws for a name that is not a constant. The listed entry values are the
        // constant names, so any choice made from the list resolves.
        Saver.CoverFormat value = Saver.CoverFormat.valueOf(format);
        logSettingClick(key, format);
        preference.setSummary(value.getTitle());
        setter.accept(value);
        return true;
    }

    private void bindCoverSizePreference(String key, Supplier<Saver.CoverSize> getter, Consumer<Saver.CoverSize> setter) {
        ListPreference preference = findPreference(key);
        // Same scheme as the cache mode and cover format lists: the constant's name is stored and
        // its title is shown.
        preference.setSummary(getter.get().getTitle());
        preference.setValue(getter.get().name());

        Saver.CoverSize[] sizes = Saver.CoverSize.values();
        String[] entries = Stream.of(sizes)
                .map(Saver.CoverSize::getTitle)
                .toArray(SettingsFragment::newCoverSizeNameArray);
        String[] entryValues = Stream.of(sizes)
                .map(Saver.CoverSize::name)
                .toArray(SettingsFragment::newCoverSizeKeyArray);
        preference.setEntries(entries);
        preference.setEntryValues(entryValues);
        preference.setOnPreferenceChangeListener((pref, newValue) -> onCoverSizeChanged(key, setter, pref, newValue));
    }

    private boolean onCoverSizeChanged(String key, Consumer<Saver.CoverSize> setter, Preference preference, Object newValue) {
        String size = (String) newValue;
        // The name comes from the entry values set above, so valueOf finds a matching constant.
        // The title then becomes the summary, and the constant is stored.
        Saver.CoverSize value = Saver.CoverSize.valueOf(size);
        logSettingClick(key, size);
        preference.setSummary(value.getTitle());
        setter.accept(value);
        return true;
    }
}
