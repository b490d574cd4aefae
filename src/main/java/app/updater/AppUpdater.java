/*
 * Fetches remote configuration when an activity starts and uses it to show news and update dialogs
 * for that activity. The constructor starts a remote-config fetch. Its completion callback
 * activates the fetched values if the fetch succeeded, then runs the news check and the update
 * check, both of which parse JSON strings from the config. The update check picks the stable or
 * beta entry and may show a subscription dialog instead. Otherwise it shows an update dialog whose
 * buttons open the store, or download an APK into the app's external files directory and launch
 * the installer. Preferences in the "updater" file hold the notification switches and the time
 * news was last acknowledged.
 */
package app.updater;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.solritra.murglar.BuildConfig;
import com.solritra.murglar.R;
import com.solritra.murglar.common.app.MurglarApplication;
import com.solritra.murglar.common.utils.updater.About;
import com.solritra.murglar.common.utils.updater.FlavorData;
import com.solritra.murglar.common.utils.updater.News;
import com.google.firebase.Firebase;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.storage.FirebaseStorage;
import com.annimon.stream.Collectors;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mpegts2.DeviceInfo;
import mpegts2.SystemUtils;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;

public class AppUpdater {
    /**
     * Fallback values for the remote-config keys this class reads, so getString returns parseable
     * JSON before any fetch has succeeded. Built once when the class loads.
     */
    private static final Map<String, Object> DEFAULTS = createDefaults();
    /**
     * Held weakly so a pending fetch or download callback does not keep a finished activity in
     * memory. The dialog paths call isActivityAlive before dereferencing it.
     */
    private final WeakReference<Activity> activityRef;
    private final int currentVersionCode;
    private final String currentVersionName;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Filled by checkNews from the locale-specific key. Until then it is null, which showNews
     * reports with the no-internet message.
     */
    private List<News> news;
    /**
     * The flavor chosen by checkUpdate. It is null until that runs, and showChangelog treats null
     * as having no data.
     */
    private FlavorData flavorData;
    /**
     * Parsed from the "stable2" key. The subscription dialog's download button reads its apkUrl.
     */
    private UpdateConfig updateConfig;

    public AppUpdater(Activity activity) {
        activityRef = new WeakReference<>(activity);
        currentVersionCode = BuildConfig.VERSION_CODE;
        currentVersionName = BuildConfig.VERSION_NAME;

        // Firebase must be initialized before the getInstance calls below and in the other
        // methods.
        Firebase.initialize(activity);

        // Removes an APK left by an earlier download, before a new download can write to the same
        // ota.apk path.
        deleteOldApk();

        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
        remoteConfig.setConfigSettings(settings);
        // These defaults are what getString returns for any key until fetched values are
        // activated.
        remoteConfig.setDefaults(DEFAULTS);
        // The argument is a cache expiry in seconds: 20 * 60 = 1200 seconds, so values fetched
        // within the last 20 minutes come from cache. The listener is scoped to the activity, so
        // it is removed when that activity stops.
        remoteConfig.fetch(20 * 60)
                .addOnCompleteListener(activity, this::onRemoteConfigFetched);
    }

    /**
     * Runs once per fetch whether or not it succeeded. After a failure the checks read previously
     * activated values or the defaults.
     */
    private void onRemoteConfigFetched(Task<Void> task) {
        if (task.isSuccessful()) {
            // Fetched values stay invisible to getString until they are activated here.
            remoteConfig.activateFetched();
        }
        checkNews();
        checkUpdate();
    }

    private void checkNews() {
        try {
            String newsKey;
            // Russian locales read the "newsRu" key and all others read "newsEn".
            if (DeviceInfo.isRussianLocale()) {
                newsKey = "newsRu";
            } else {
                newsKey = "newsEn";
            }

            Gson gson = SystemUtils.createGson();
            String newsJson = remoteConfig.getString(newsKey);
            // With the default "[]" this yields an empty list, and the next check returns without
            // a dialog.
            news = gson.fromJson(newsJson, new TypeToken<List<News>>() {
            }.getType());
            if (news.size() < 1) {
                return;
            }

            // When nothing is stored, this is the parsed string form of LocalDateTime.MIN, so the
            // first news item compares as newer.
            LocalDateTime lastSeenNewsDate = getLastSeenNewsDate();
            // Only the first element's date is compared, so the list is expected to put the newest
            // item first. The dialog shows every item, not just the new ones.
            if (news.get(0).getDate().isAfter(lastSeenNewsDate)) {
                showNews();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Strips every character except word characters and commas, splits on commas, and keeps only
     * exact, case-sensitive enum names. For example, "MARKET, url ,FIREBASE" becomes MARKET, url
     * and FIREBASE; "url" is dropped, leaving {MARKET, FIREBASE}. The default empty string splits
     * into one empty name, which is not known, so the result is the empty set.
     */
    private Set<UpdateSource> parseUpdateSources(FlavorData flav) {
        /*
          if any source that is not known to the current application version is encountered,
          it is skipped
         */
        String updateSourcesString = flav.getUpdateSources();
        if (updateSourcesString == null) {
            return Collections.emptySet();
        }
        return Stream.of(updateSourcesString.replaceAll("[^\\w,]", "").split(","))
                .filter(UpdateSource::isKnownSource)
                .map(UpdateSource::valueOf)
                .collect(Collectors.toSet());
    }

    private void checkUpdate() {
        FlavorData stable;
        FlavorData beta;

        try {
            Gson gson = SystemUtils.createGson();
            stable = gson.fromJson(remoteConfig.getString("stable"), FlavorData.class);
            beta = gson.fromJson(remoteConfig.getString("beta"), FlavorData.class);
            updateConfig = gson.fromJson(remoteConfig.getString("stable2"), UpdateConfig.class);

            String flavorName;
            // Beta is chosen only when the user opted in and its versionCode is strictly greater.
            // For example, beta 120 against stable 118 picks beta, while equal codes pick stable.
            if (isBetaNotificationsEnabled() && beta.getVersionCode() > stable.getVersionCode()) {
                flavorName = "beta";
                flavorData = beta;
            } else {
                flavorName = "stable";
                flavorData = stable;
            }
            // When all three conditions hold, the subscription dialog replaces the regular update
            // dialog and the rest of the check is skipped, including the SDK and version tests.
            if (updateConfig.isAvailable()
                    && isTwoNotificationsEnabled()
                    && !isOldAppInstalled()) {
                showSubscriptionDialog();
                return;
            }

            // if notifications are disabled, but update is forced - show update

            if (!isUpdateNotificationsEnabled() && !flavorData.isForceUpdate()) {
                return;
            }

            // Both SDK bounds are inclusive. With the default bounds of 17 and 100, a device on
            // SDK 30 passes.
            int currentSdk = Build.VERSION.SDK_INT;
            if (currentSdk < flavorData.getMinSdk() || currentSdk > flavorData.getMaxSdk()) {
                return;
            }
            // Only a strictly newer versionCode shows the dialog. The default versionCode of 0
            // never does.
            if (flavorData.getVersionCode() > currentVersionCode) {
                showUpdateDialog(flavorName, flavorData);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, so reaching the
     * return true means the package is installed. A dead activity is reported as not installed.
     */
    private boolean isOldAppInstalled() {
        try {
            if (!isActivityAlive()) {
                return false;
            }
            activityRef.get().getPackageManager()
                    .getPackageInfo("com.solritra.murglar2", 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }

    /**
     * Builds the HTML for one changelog object. It writes a heading with the version and the date
     * formatted as yyyy-MM-dd HH:mm, then the optional untitled "info" lines, then titled sections
     * for added, fixed, changed and removed. The "date" value must parse as an ISO local
     * date-time.
     */
    private String formatChangelogEntry(JsonObject entry) {
        LocalDateTime releaseDate = LocalDateTime.parse(entry.get("date").getAsString());
        String versionName = entry.get("version").getAsString();
        StringBuilder html = new StringBuilder();
        html.append("<h5>")
                .append(versionName)
                .append(" - ")
                .append(releaseDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")))
                .append("</h5>");

        if (entry.has("info")) {
            appendChangelogSection(entry.getAsJsonArray("info"), null, html);
        }
        appendChangelogSection(entry.getAsJsonArray("added"), DeviceInfo.getString(R.string.updater_added), html);
        appendChangelogSection(entry.getAsJsonArray("fixed"), DeviceInfo.getString(R.string.updater_fixed), html);
        appendChangelogSection(entry.getAsJsonArray("changed"), DeviceInfo.getString(R.string.updater_changed), html);
        appendChangelogSection(entry.getAsJsonArray("removed"), DeviceInfo.getString(R.string.updater_removed), html);

        return html.toString();
    }

    private static void deleteFile(File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Items in titled sections get a leading " - ", and untitled info lines are written bare. Each
     * item ends with a line break.
     */
    private static void appendChangelogItem(String title, StringBuilder html, String item) {
        if (title != null) {
            html.append(" - ");
        }
        html.append(item).append("<br>");
    }

    /**
     * Writes a heading with the news date as yyyy-MM-dd HH:mm, followed by the news text, which is
     * inserted as HTML.
     */
    private static String formatNewsItem(News news) {
        LocalDateTime date = news.getDate();
        String text = news.getText();
        return "<h5>" + date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) + "</h5>" + text;
    }

    @SuppressLint("DefaultLocale")
    private void showUpdateDialog(String flavorName, FlavorData flavor) {
        // With no known source the dialog would have no way to update, so nothing is shown.
        Set<UpdateSource> updateSources = parseUpdateSources(flavor);
        if (updateSources.isEmpty() || !isActivityAlive()) {
            return;
        }
        String changeLog;
        // The version line combines name, code and flavor. For example, version name 1.2, code 120
        // and flavor beta give "1.2_120_beta".
        String mainInfo = String.format("%s: %s_%d_%s\n%s: %s\n\n%s:\n\n",
                DeviceInfo.getString(R.string.updater_version),
                flavor.getVersionName(),
                flavor.getVersionCode(),
                flavorName,

                DeviceInfo.getString(R.string.updater_current),
                currentVersionName,

                DeviceInfo.getString(R.string.updater_changelog));
        // Reads the flavorData field. Its one caller passes that same object as flavor.
        if (DeviceInfo.isRussianLocale()) {
            changeLog = flavorData.getChangeLogRu();
        } else {
            changeLog = flavorData.getChangeLogEn();
        }

        AlertDialog.Builder updDialog = new AlertDialog.Builder(activityRef.get())
                .setTitle(DeviceInfo.getString(R.string.updater_the_new_update));
        SpannableStringBuilder infoBuilder = new SpannableStringBuilder(mainInfo);
        updDialog.setMessage(infoBuilder.append(buildChangelogHtml(changeLog)));

        // The dialog has no cancel button and cannot be dismissed only when the update is forced
        // and its force datetime has passed. Before that moment, a forced update can still be
        // dismissed.
        if (flavor.isForceUpdate() && flavor.getForceUpdateDatetime().isBefore(Instant.now())) {
            updDialog.setCancelable(false);
        } else {
            updDialog.setNeutralButton(DeviceInfo.getString(R.string.str_cancel), (dialog, id) -> dialog.cancel())
                    .setCancelable(true);
        }

        if (updateSources.contains(UpdateSource.MARKET)) {
            updDialog.setPositiveButton(DeviceInfo.getString(R.string.updater_open_play_store),
                    (dialog, which) -> startUpdate(flavor, UpdateSource.MARKET));
        }

        // Both direct-download sources share one button. Firebase storage is preferred when both
        // it and URL are listed.
        if (updateSources.contains(UpdateSource.FIREBASE) ||
                updateSources.contains(UpdateSource.URL)) {
            updDialog.setNegativeButton(DeviceInfo.getString(R.string.updater_download_apk),
                    (dialog, which) -> {
                        UpdateSource updateSource;
                        if (updateSources.contains(UpdateSource.FIREBASE)) {
                            updateSource = UpdateSource.FIREBASE;
                        } else {
                            updateSource = UpdateSource.URL;
                        }
                        startUpdate(flavor, updateSource);
                    });
        }

        // The message view exists only once the dialog is shown, so links are made clickable on
        // the value returned by show().
        setLinksClickable(updDialog.show());
    }

    private void showSubscriptionDialog() {
        if (!isActivityAlive()) {
            return;
        }
        // The message comes from an HTML string resource, and the download button fetches the APK
        // from the stable2 config's apkUrl.
        new AlertDialog.Builder(activityRef.get())
                .setTitle(DeviceInfo.getString(R.string.updater_the_new_update))
                .setMessage(new SpannableStringBuilder(Html.fromHtml(activityRef.get().getString(R.string.updater_subscribing_for_2)))).setCancelable(true)
                .setNeutralButton(DeviceInfo.getString(R.string.str_cancel),
                        (dialog, id) -> dialog.cancel())
                .setPositiveButton(DeviceInfo.getString(R.string.updater_download_apk),
                        (dialog, id) -> downloadFromUrl(updateConfig.getApkUrl()))
                .show();
    }

    /**
     * Checks three things: the activity has not been collected, is not destroyed and is not
     * finishing. Each dialog path calls this before building a window, so no window attaches to a
     * dead activity.
     */
    private boolean isActivityAlive() {
        return activityRef.get() != null
                && !activityRef.get().isDestroyed()
                && !activityRef.get().isFinishing();
    }

    private void deleteOldApk() {
        getExternalApkFile()
                .ifPresent(file -> deleteFile(file));
    }

    /**
     * The default branch is reached only if an enum constant is added without a matching case
     * here.
     */
    private void startUpdate(FlavorData flav, UpdateSource source) {
        switch (source) {
            case URL:
                downloadFromUrl(flav.getApkUrl());
                break;
            case FIREBASE:
                downloadFromFirebase(flav.getApkFileName());
                break;
            case MARKET:
                openMarket();
                break;
            default:
                throw new IllegalStateException("Unknown update source: " + source.name());
        }
    }

    /**
     * Resolves the storage path to a download URL asynchronously, then passes the URL to
     * downloadFromUrl through onApkUriReady.
     */
    private void downloadFromFirebase(String apkFileName) {
        if (apkFileName == null) {
            return;
        }

        FirebaseStorage.getInstance()
                .getReference(apkFileName)
                .getDownloadUrl()
                .addOnSuccessListener(this::onApkUriReady);
    }

    private void onApkUriReady(Uri uri) {
        downloadFromUrl(uri.toString());
    }

    /**
     * Downloads to the fixed ota.apk file, replacing any earlier one. If external storage is
     * unavailable, it shows an error toast and downloads nothing.
     */
    private void downloadFromUrl(String url) {
        if (url == null || !isActivityAlive()) {
            return;
        }
        Activity activity = activityRef.get();
        Optional<File> file = getExternalApkFile();
        if (!file.isPresent()) {
            Toast.makeText(activity, DeviceInfo.getString(R.string.updater_error_while_downloading), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setTitle(DeviceInfo.getString(R.string.updater_downloading));
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Back presses do not close the progress dialog, so its cancel button is the way out, and
        // that button also stops the download.
        progress.setCancelable(false);

        // Ion streams the response into the file, reports progress through updateDownloadProgress,
        // and returns a future that can be cancelled.
        Future<File> loadTask = Ion.with(activity)
                .load(url)
                .progress((downloaded, total) -> updateDownloadProgress(progress, downloaded, total))
                .write(file.get());

        // The callback receives either an exception or the written file.
        loadTask.setCallback((throwable, result) -> finishDownload(progress, activity, throwable, result));

        progress.setButton(ProgressDialog.BUTTON_NEGATIVE,
                DeviceInfo.getString(R.string.str_cancel),
                (dialog, which) -> cancelDownload(loadTask, dialog, which));
        // The download and its dialog end with the activity, so a destroyed or recreated one
        // leaves no shown window behind and is not held by the download's callbacks.
        ((LifecycleOwner) activity).getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
            // The cast requires the activity to implement LifecycleOwner. On destroy, the same
            // cancel routine as the button runs.
            if (event == Lifecycle.Event.ON_DESTROY) {
                cancelDownload(loadTask, progress, DialogInterface.BUTTON_NEGATIVE);
            }
        });

        progress.show();
    }

    /**
     * Byte counts are divided by 1000 before the int cast so large files fit the progress bar's
     * int range. For example, 5,000,000 of 12,000,000 bytes shows as 5000 of 12000.
     */
    private static void updateDownloadProgress(ProgressDialog progress, long downloaded, long total) {
        progress.setMax((int) (total / 1000));
        progress.setProgress((int) (downloaded / 1000));
    }

    private void finishDownload(ProgressDialog progress, Activity activity, Exception throwable, File result) {
        // The progress dialog is closed first on both success and failure, then either the
        // installer opens or an error toast appears.
        progress.cancel();
        if (throwable == null) {
            installApk(result);
        } else {
            Toast.makeText(activity, DeviceInfo.getString(R.string.updater_connection_error), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Cancels the transfer first, then closes the dialog. The which argument is unused.
     */
    private static void cancelDownload(Future<File> loadTask, DialogInterface dialog, int which) {
        loadTask.cancel(true);
        dialog.cancel();
    }

    private void installApk(File file) {
        if (!isActivityAlive()) {
            return;
        }
        Activity activity = activityRef.get();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            installWithFileUri(file, activity);
        } else {
            installWithFileProvider(file, activity);
        }
    }

    private void installWithFileProvider(File file, Activity activity) {
        // The authority string must match a FileProvider declared in the manifest that covers the
        // external files directory.
        Uri uri = FileProvider.getUriForFile(activity, "com.solritra.murglar.fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Lets the installer read the content URI without holding storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    private void installWithFileUri(File file, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

    /**
     * Opens the store listing in the Play Store app when it resolves the market URI. Otherwise it
     * opens the web listing in whatever app handles https.
     */
    private void openMarket() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.solritra.murglar"));
        PackageManager packageManager = activityRef.get().getPackageManager();

        Optional<ResolveInfo> playStoreInfo = Stream.of(packageManager.queryIntentActivities(intent, 0))
                .filter(AppUpdater::isPlayStoreInfo)
                .findFirst();

        if (playStoreInfo.isPresent()) {
            ActivityInfo applicationInfo = playStoreInfo.get().activityInfo;
            ComponentName componentName = new ComponentName(applicationInfo.applicationInfo.packageName,
                    applicationInfo.name);
            // Launches the store in its own task and clears anything above it, so the listing
            // appears on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setComponent(componentName);
            activityRef.get().startActivity(intent);
        } else {
            activityRef.get().startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.solritra.murglar")));
        }
    }

    /**
     * com.android.vending is the Play Store package name, which picks its activity out of the
     * resolved matches.
     */
    private static boolean isPlayStoreInfo(ResolveInfo info) {
        return info.activityInfo.applicationInfo.packageName
                .equals("com.android.vending");
    }

    /**
     * LinkMovementMethod makes the anchors in the message respond to taps. If no message view is
     * found, the dialog is left unchanged.
     */
    private void setLinksClickable(AlertDialog dialog) {
        TextView textView = dialog.findViewById(android.R.id.message);
        if (textView == null) {
            return;
        }
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Each flavor default has versionCode 0 and empty updateSources, so with no fetched config no
     * update dialog appears. forceUpdateDatetime is written with Instant.MIN's toString form.
     */
    private static Map<String, Object> createDefaults() {
        Map<String, Object> map = new HashMap<>();
        map.put("newsEn", "[]");
        map.put("newsRu", "[]");

        Instant minDatetime = Instant.MIN;

        map.put("beta", "{" +
                "\"apkFileName\":\"\"," +
                "\"apkUrl\":\"\"," +
                "\"changeLogRu\":\"[]\"," +
                "\"changeLogEn\":\"[]\"," +
                "\"versionName\":\"0\"," +
                "\"updateSources\":\"\"," +
                "\"minSdk\":17," +
                "\"maxSdk\":100," +
                "\"forceUpdate\":false," +
                "\"forceUpdateDatetime\":\"" + minDatetime + "\"," +
                "\"versionCode\":0" +
                "}");

        map.put("stable", "{" +
                "\"apkFileName\":\"\"," +
                "\"apkUrl\":\"\"," +
                "\"changeLogRu\":\"[]\"," +
                "\"changeLogEn\":\"[]\"," +
                "\"versionName\":\"0\"," +
                "\"updateSources\":\"\"," +
                "\"minSdk\":17," +
                "\"maxSdk\":100," +
                "\"forceUpdate\":false," +
                "\"forceUpdateDatetime\":\"" + minDatetime + "\"," +
                "\"versionCode\":0" +
                "}");
        // The subscription default has no "available" field, so the subscription dialog's
        // condition depends on how UpdateConfig treats a missing value.
        map.put("stable2", "{" +
                "\"apkUrl\":\"\"," +
                "\"versionCode\":0," +
                "\"minSdk\":21" +
                "}");
        // Links shown by the about dialog when no fetched "about" value exists.
        map.put("about", "{" +
                "\"contactEmail\":\"contact@mail.example\"," +
                "\"fourPda\":\"https://forum.example/topic\"," +
                "\"market\":\"\"," +
                "\"telegramDiscuss\":\"https://chat.example/discuss\"," +
                "\"telegramNews\":\"https://news.example/channel\"" +
                "}");

        return map;
    }

    /**
     * Can be called at any time. It reads whichever "about" value is active, or the default.
     */
    public void showAbout() {
        if (!isActivityAlive()) {
            return;
        }
        CharSequence aboutText = buildAboutText();
        AlertDialog dialog = new AlertDialog.Builder(activityRef.get())
                .setTitle(DeviceInfo.getString(R.string.updater_about_app))
                .setMessage(aboutText)
                .setNegativeButton(DeviceInfo.getString(R.string.updater_ok),
                        (dialog1, id) -> dialog1.cancel())
                .show();

        setLinksClickable(dialog);
    }

    /**
     * Each link is added only when its value is non-null and non-empty. Any failure while parsing
     * or formatting yields an empty message.
     */
    private CharSequence buildAboutText() {
        try {
            Gson gson = SystemUtils.createGson();
            String aboutJson = remoteConfig.getString("about");
            About about = gson.fromJson(aboutJson, About.class);

            String telegramNews = about.getTelegramNews();
            String telegramDiscuss;
            // The chat link has separate Russian and English fields.
            if (DeviceInfo.isRussianLocale()) {
                telegramDiscuss = about.getTelegramDiscuss();
            } else {
                telegramDiscuss = about.getTelegramDiscussEn();
            }
            String fourPda = about.getFourPda();
            String market = about.getMarket();
            String contactEmail = about.getContactEmail();

            StringBuilder html = new StringBuilder();
            html.append(String.format("<h5>%s</h5>", DeviceInfo.getString(R.string.updater_about_murglar)))
                    .append(DeviceInfo.getString(R.string.version)).append(": ").append(currentVersionName).append("<br><br>");

            if (telegramNews != null && !telegramNews.isEmpty()) {
                html.append(String.format("<a href=%s>%s</a><br><br>", telegramNews, DeviceInfo.getString(R.string.updater_news_in_telegram)));
            }
            if (telegramDiscuss != null && !telegramDiscuss.isEmpty()) {
                html.append(String.format("<a href=%s>%s</a><br><br>", telegramDiscuss, DeviceInfo.getString(R.string.updater_chat_in_telegram)));
            }
            if (fourPda != null && !fourPda.isEmpty()) {
                html.append(String.format("<a href=%s>%s</a><br><br>", fourPda, DeviceInfo.getString(R.string.updater_fourpda)));
            }
            if (market != null && !market.isEmpty()) {
                html.append(String.format("<a href=%s>Google Play</a><br><br>", market));
            }
            if (contactEmail != null && !contactEmail.isEmpty()) {
                html.append(String.format("<a href=mailto:%s>%s</a>", contactEmail, contactEmail));
            }
            return Html.fromHtml(html.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Expects a JSON array of entry objects. Malformed JSON or any entry that fails to format
     * yields an empty message instead of an exception.
     */
    private CharSequence buildChangelogHtml(String changelogJson) {
        try {
            return Html.fromHtml(
                    Stream.of(new JsonParser().parse(changelogJson).getAsJsonArray())
                .map(JsonElement::getAsJsonObject)
                .map(this::formatChangelogEntry)
                .collect(Collectors.joining())
            );
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * An empty array adds nothing, not even the heading. A null title marks the untitled info
     * section.
     */
    private void appendChangelogSection(JsonArray info, String sectionTitle, StringBuilder html) {
        if (info.size() > 0) {
            if (sectionTitle != null) {
                html.append("<h6>").append(sectionTitle).append(':').append("</h6>");
            }
            Stream.of(info)
                .map(JsonElement::getAsString)
                .forEach(section -> appendChangelogItem(sectionTitle, html, section));
        }
    }

    /**
     * Before checkUpdate has chosen a flavor, this shows the no-internet message instead of a
     * changelog.
     */
    public void showChangelog() {
        if (!isActivityAlive()) {
            return;
        }
        final CharSequence changelog;
        if (flavorData == null) {
            changelog = DeviceInfo.getString(R.string.updater_no_internet);
        } else {
            if (DeviceInfo.isRussianLocale()) {
                changelog = buildChangelogHtml(flavorData.getChangeLogRu());
            } else {
                changelog = buildChangelogHtml(flavorData.getChangeLogEn());
            }
        }

        AlertDialog dialog = new AlertDialog.Builder(activityRef.get())
                .setTitle(DeviceInfo.getString(R.string.changelog))
                .setMessage(changelog)
                .setNegativeButton(DeviceInfo.getString(R.string.updater_ok),
                        (dialog1, id) -> dialog1.cancel())
                .show();

        setLinksClickable(dialog);
    }

    /**
     * Only the OK button records the acknowledgment. If the dialog is dismissed any other way, the
     * news shows again at the next check.
     */
    public void showNews() {
        if (!isActivityAlive()) {
            return;
        }
        AlertDialog.Builder newsDialog = new AlertDialog.Builder(activityRef.get())
                .setTitle(DeviceInfo.getString(R.string.updater_news_header));

        final CharSequence newsHtml;
        if (news == null) {
            newsHtml = DeviceInfo.getString(R.string.updater_no_internet);
        } else {
            newsHtml = buildNewsHtml(news);
        }

        AlertDialog dialog = newsDialog.setMessage(newsHtml)
                .setNegativeButton(DeviceInfo.getString(R.string.updater_ok),
                        (dialog1, id) -> {
                            dialog1.cancel();
                            // Stored as a zone-less local date-time taken at the fixed offset
                            // +03:00, and later compared directly with news dates.
                            saveLastSeenNewsDate(LocalDateTime.now(ZoneId.of("+03:00")));
                        }
                )
                .show();

        setLinksClickable(dialog);
    }

    /**
     * Concatenates every item's HTML. If formatting fails, the no-internet message is returned
     * instead.
     */
    private CharSequence buildNewsHtml(List<News> newsList) {
        try {
            return Html.fromHtml(
                    Stream.of(newsList)
                .map(AppUpdater::formatNewsItem)
                .collect(Collectors.joining()));
        } catch (Exception e) {
            e.printStackTrace();
            return DeviceInfo.getString(R.string.updater_no_internet);
        }
    }

    /**
     * Empty when getExternalFilesDir returns null, as happens when shared storage is unavailable.
     */
    private Optional<File> getExternalApkFile() {
        File externalFilesDir = activityRef.get().getExternalFilesDir(null);
        if (externalFilesDir != null) {
            return Optional.of(new File(externalFilesDir.getAbsolutePath() + "/ota.apk"));
        }
        return Optional.empty();
    }

    /**
     * Uses the application context, so the preferences are reachable without a live activity.
     */
    private SharedPreferences getPrefs() {
        return MurglarApplication.getContext().getSharedPreferences("updater", Context.MODE_PRIVATE);
    }

    private void saveLastSeenNewsDate(LocalDateTime date) {
        getPrefs()
                .edit()
                .putString("last-seen-news-date", date.toString())
                .apply();
    }

    private LocalDateTime getLastSeenNewsDate() {
        return LocalDateTime.parse(getPrefs().getString("last-seen-news-date", LocalDateTime.MIN.toString()));
    }

    /**
     * Update notifications default to on, the subscription prompt to on, and beta to off. The
     * setters below write the same keys asynchronously with apply().
     */
    public boolean isUpdateNotificationsEnabled() {
        return getPrefs().getBoolean("show-notifications", true);
    }

    public boolean isTwoNotificationsEnabled() {
        return getPrefs().getBoolean("subscription-for-2", true);
    }

    public boolean isBetaNotificationsEnabled() {
        return getPrefs().getBoolean("subscription-for-beta", false);
    }

    public void setUpdateNotificationsEnabled(boolean enabled) {
        getPrefs()
                .edit()
                .putBoolean("show-notifications", enabled)
                .apply();
    }

    public void setTwoNotificationsEnabled(boolean enabled) {
        getPrefs()
                .edit()
                .putBoolean("subscription-for-2", enabled)
                .apply();
    }

    public void setBetaNotificationsEnabled(boolean enabled) {
        getPrefs()
                .edit()
                .putBoolean("subscription-for-beta", enabled)
                .apply();
    }

    /**
     * Names are matched exactly, case included, against the parsed source strings.
     */
    enum UpdateSource {
        MARKET, FIREBASE, URL;

        /**
         * parseUpdateSources calls this before valueOf, which would throw IllegalArgumentException
         * on an unknown name.
         */
        public static boolean isKnownSource(String name) {
            return Stream.of(UpdateSource.values())
                    .anyMatch(source -> nameEquals(name, source));
        }

        private static boolean nameEquals(String name, UpdateSource source) {
            return source.name().equals(name);
        }
    }
}
