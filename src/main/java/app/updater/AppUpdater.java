package app.updater;

import a6.d_2;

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

import e5.j_2;

import j0.b_2;
import j0.e_2;

import j5.i_2;
import j5.l_2;
import j5.n_2;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mpegts2.DeviceInfo;
import mpegts2.SystemUtils;

import pa.p_2;

public class AppUpdater {
    private static final Map<String, Object> DEFAULTS = createDefaults();
    private final WeakReference<Activity> activityRef;
    private final int currentVersionCode;
    private final String currentVersionName;
    private FirebaseRemoteConfig remoteConfig;
    private List<News> news;
    private FlavorData flavorData;
    private UpdateConfig updateConfig;

    public AppUpdater(Activity activity) {
        activityRef = new WeakReference<>(activity);
        currentVersionCode = 165;
        currentVersionName = "1.8.1_165_stable";

        Firebase.initialize(activity);

        deleteOldApk();

        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
        remoteConfig.setConfigSettings(settings);
        remoteConfig.setDefaults(DEFAULTS);
        remoteConfig.fetch(20 * 60)
                .addOnCompleteListener(activity, this::onRemoteConfigFetched);
    }

    private void onRemoteConfigFetched(j_2 task) {
        if (task.isSuccessful()) {
            remoteConfig.activateFetched();
        }
        checkNews();
        checkUpdate();
    }

    private void checkNews() {
        try {
            String newsKey;
            if (DeviceInfo.isRussianLocale()) {
                newsKey = "newsRu";
            } else {
                newsKey = "newsEn";
            }

            j5.f_2 api = SystemUtils.createGson();
            String newsJson = remoteConfig.getString(newsKey);
            news = api.i(newsJson, new p5.a_2<List<News>>() {
            }.e());
            if (news.size() < 1) {
                return;
            }

            pa.f_2 lastSeenNewsDate = getLastSeenNewsDate();
            if (news.get(0).getDate().C(lastSeenNewsDate)) {
                showNews();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private Set<UpdateSource> parseUpdateSources(FlavorData flav) {
        /*
          if any source that is not known to the current application version is encountered,
          it is skipped
         */
        String updateSourcesString = flav.getUpdateSources();
        if (updateSourcesString == null) {
            return Collections.emptySet();
        }
        return e_2.e0(updateSourcesString.replaceAll("[^\\w,]", "").split(","))
                .v(UpdateSource::isKnownSource)
                .Z(UpdateSource::valueOf)
                .e(b_2.g());
    }

    private void checkUpdate() {
        FlavorData stable;
        FlavorData beta;

        try {
            j5.f_2 api = SystemUtils.createGson();
            stable = api.h(remoteConfig.getString("stable"), FlavorData.class);
            beta = api.h(remoteConfig.getString("beta"), FlavorData.class);
            updateConfig = api.h(remoteConfig.getString("stable2"), UpdateConfig.class);

            String flavorName;
            if (isSubscribedToBeta() && beta.getVersionCode() > stable.getVersionCode()) {
                flavorName = "beta";
                flavorData = beta;
            } else {
                flavorName = "stable";
                flavorData = stable;
            }
            if (updateConfig.isAvailable()
                    && isSubscribedToTwo()
                    && !isOldAppInstalled()) {
                showSubscriptionDialog();
                return;
            }

            // if notifications are disabled, but update is forced - show update

            if (!areNotificationsEnabled() && !flavorData.isForceUpdate()) {
                return;
            }

            int currentSdk = Build.VERSION.SDK_INT;
            if (currentSdk < flavorData.getMinSdk() || currentSdk > flavorData.getMaxSdk()) {
                return;
            }
            if (flavorData.getVersionCode() > currentVersionCode) {
                showUpdateDialog(flavorName, flavorData);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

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

    private String formatChangelogEntry(n_2 entry) {
        pa.f_2 releaseDate = pa.f_2.d0(entry.y("date").r());
        String versionName = entry.y("version").r();
        StringBuilder html = new StringBuilder();
        html.append("<h5>")
                .append(versionName)
                .append(" - ")
                .append(releaseDate.A(ra.b_2.h("yyyy-MM-dd HH:mm")))
                .append("</h5>");

        if (entry.B("info")) {
            appendChangelogSection(entry.z("info"), null, html);
        }
        appendChangelogSection(entry.z("added"), DeviceInfo.getString(R.string.updater_added), html);
        appendChangelogSection(entry.z("fixed"), DeviceInfo.getString(R.string.updater_fixed), html);
        appendChangelogSection(entry.z("changed"), DeviceInfo.getString(R.string.updater_changed), html);
        appendChangelogSection(entry.z("removed"), DeviceInfo.getString(R.string.updater_removed), html);

        return html.toString();
    }

    private static void deleteFile(File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    private static void appendChangelogItem(String title, StringBuilder html, String item) {
        if (title != null) {
            html.append(" - ");
        }
        html.append(item).append("<br>");
    }

    private static String formatNewsItem(News news) {
        pa.f_2 date = news.getDate();
        String text = news.getText();
        return "<h5>" + date.A(ra.b_2.h("yyyy-MM-dd HH:mm")) + "</h5>" + text;
    }

    @SuppressLint("DefaultLocale")
    private void showUpdateDialog(String flavorName, FlavorData flavor) {
        Set<UpdateSource> updateSources = parseUpdateSources(flavor);
        if (updateSources.isEmpty() || !isActivityAlive()) {
            return;
        }
        String changeLog;
        String mainInfo = String.format("%s: %s_%d_%s\n%s: %s\n\n%s:\n\n",
                DeviceInfo.getString(R.string.updater_version),
                flavor.getVersionName(),
                flavor.getVersionCode(),
                flavorName,

                DeviceInfo.getString(R.string.updater_current),
                currentVersionName,

                DeviceInfo.getString(R.string.updater_changelog));
        if (DeviceInfo.isRussianLocale()) {
            changeLog = flavorData.getChangeLogRu();
        } else {
            changeLog = flavorData.getChangeLogEn();
        }

        AlertDialog.Builder updDialog = new AlertDialog.Builder(activityRef.get())
                .o(DeviceInfo.getString(R.string.updater_the_new_update));
        SpannableStringBuilder infoBuilder = new SpannableStringBuilder(mainInfo);
        updDialog.g(infoBuilder.append(buildChangelogHtml(changeLog)));

        if (flavor.isForceUpdate() && flavor.getForceUpdateDatetime().D(pa.d_2.G())) {
            updDialog.d(false);
        } else {
            updDialog.j(DeviceInfo.getString(R.string.str_cancel), (dialog, id) -> dialog.cancel())
                    .d(true);
        }

        if (updateSources.contains(UpdateSource.MARKET)) {
            updDialog.m(DeviceInfo.getString(R.string.updater_open_play_store),
                    (dialog, which) -> startUpdate(flavor, UpdateSource.MARKET));
        }

        if (updateSources.contains(UpdateSource.FIREBASE) ||
                updateSources.contains(UpdateSource.URL)) {
            updDialog.i(DeviceInfo.getString(R.string.updater_download_apk),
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

        setLinksClickable(updDialog.q());
    }

    private void showSubscriptionDialog() {
        if (!isActivityAlive()) {
            return;
        }
        new AlertDialog.Builder(activityRef.get())
                .o(DeviceInfo.getString(R.string.updater_the_new_update))
                .g(new SpannableStringBuilder(Html.fromHtml(activityRef.get().getString(R.string.updater_subscribing_for_2)))).d(true)
                .j(DeviceInfo.getString(R.string.str_cancel),
                        (dialog, id) -> dialog.cancel())
                .m(DeviceInfo.getString(R.string.updater_download_apk),
                        (dialog, id) -> downloadFromUrl(updateConfig.getApkUrl()))
                .q();
    }

    private boolean isActivityAlive() {
        return activityRef.get() != null
                && !activityRef.get().isDestroyed()
                && !activityRef.get().isFinishing();
    }

    private void deleteOldApk() {
        getExternalApkFile()
                .d(file -> deleteFile(file));
    }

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

    private void downloadFromUrl(String url) {
        if (url == null || !isActivityAlive()) {
            return;
        }
        Activity activity = activityRef.get();
        j0.d_2<File> file = getExternalApkFile();
        if (!file.g()) {
            Toast.makeText(activity, DeviceInfo.getString(R.string.updater_error_while_downloading), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setTitle(DeviceInfo.getString(R.string.updater_downloading));
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setCancelable(false);

        d_2<File> loadTask = k6.j_2.p(activity)
                .r(url)
                .h((downloaded, total) -> updateDownloadProgress(progress, downloaded, total))
                .a(file.c());

        loadTask.d((throwable, result) -> finishDownload(progress, activity, throwable, result));

        progress.setButton(ProgressDialog.BUTTON_NEGATIVE,
                DeviceInfo.getString(R.string.str_cancel),
                (dialog, which) -> cancelDownload(loadTask, dialog, which));

        progress.show();
    }

    private static void updateDownloadProgress(ProgressDialog progress, long downloaded, long total) {
        progress.setMax((int) (total / 1000));
        progress.setProgress((int) (downloaded / 1000));
    }

    private void finishDownload(ProgressDialog progress, Activity activity, Exception throwable, File result) {
        progress.cancel();
        if (throwable == null) {
            installApk(result);
        } else {
            Toast.makeText(activity, DeviceInfo.getString(R.string.updater_connection_error), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private static void cancelDownload(d_2<File> loadTask, DialogInterface dialog, int which) {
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
        Uri uri = FileProvider.getUriForFile(activity, "com.solritra.murglar.fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    private void installWithFileUri(File file, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

    private void openMarket() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.solritra.murglar"));
        PackageManager packageManager = activityRef.get().getPackageManager();

        j0.d_2<ResolveInfo> playStoreInfo = e_2.c0(packageManager.queryIntentActivities(intent, 0))
                .v(AppUpdater::isPlayStoreInfo)
                .F();

        if (playStoreInfo.g()) {
            ActivityInfo applicationInfo = playStoreInfo.c().activityInfo;
            ComponentName componentName = new ComponentName(applicationInfo.applicationInfo.packageName,
                    applicationInfo.name);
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

    private static boolean isPlayStoreInfo(ResolveInfo info) {
        return info.activityInfo.applicationInfo.packageName
                .equals("com.android.vending");
    }

    private void setLinksClickable(AlertDialog dialog) {
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        if (textView == null) {
            return;
        }
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static Map<String, Object> createDefaults() {
        Map<String, Object> map = new HashMap<>();
        map.put("newsEn", "[]");
        map.put("newsRu", "[]");

        pa.d_2 minDatetime = pa.d_2.f;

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
        map.put("stable2", "{" +
                "\"apkUrl\":\"\"," +
                "\"versionCode\":0," +
                "\"minSdk\":21" +
                "}");
        map.put("about", "{" +
                "\"contactEmail\":\"contact@mail.example\"," +
                "\"fourPda\":\"https://forum.example/topic\"," +
                "\"market\":\"\"," +
                "\"telegramDiscuss\":\"https://chat.example/discuss\"," +
                "\"telegramNews\":\"https://news.example/channel\"" +
                "}");

        return map;
    }

    public void showAbout() {
        if (!isActivityAlive()) {
            return;
        }
        CharSequence aboutText = buildAboutText();
        AlertDialog dialog = new AlertDialog.Builder(activityRef.get())
                .o(DeviceInfo.getString(R.string.updater_about_app))
                .g(aboutText)
                .i(DeviceInfo.getString(R.string.updater_ok),
                        (dialog1, id) -> dialog1.cancel())
                .q();

        setLinksClickable(dialog);
    }

    private CharSequence buildAboutText() {
        try {
            j5.f_2 api = SystemUtils.createGson();
            String aboutJson = remoteConfig.getString("about");
            About about = api.h(aboutJson, About.class);

            String telegramNews = about.getTelegramNews();
            String telegramDiscuss;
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
                    .append(DeviceInfo.getString(2131690030)).append(": ").append(currentVersionName).append("<br><br>");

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

    private CharSequence buildChangelogHtml(String changelogJson) {
        try {
            return Html.fromHtml(
                    e_2.c0(new j5.o_2().b(changelogJson).f())
                .Z(l_2::o)
                .Z(this::formatChangelogEntry)
                .e(b_2.b())
            );
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private void appendChangelogSection(i_2 info, String sectionTitle, StringBuilder html) {
        if (info.size() > 0) {
            if (sectionTitle != null) {
                html.append("<h6>").append(sectionTitle).append(':').append("</h6>");
            }
            e_2.c0(info)
                .Z(l_2::r)
                .W(section -> appendChangelogItem(sectionTitle, html, section));
        }
    }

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
                .o(DeviceInfo.getString(2131689551))
                .g(changelog)
                .i(DeviceInfo.getString(R.string.updater_ok),
                        (dialog1, id) -> dialog1.cancel())
                .q();

        setLinksClickable(dialog);
    }

    public void showNews() {
        if (!isActivityAlive()) {
            return;
        }
        AlertDialog.Builder newsDialog = new AlertDialog.Builder(activityRef.get())
                .o(DeviceInfo.getString(R.string.updater_news_header));

        final CharSequence newsHtml;
        if (news == null) {
            newsHtml = DeviceInfo.getString(R.string.updater_no_internet);
        } else {
            newsHtml = buildNewsHtml(news);
        }

        AlertDialog dialog = newsDialog.g(newsHtml)
                .i(DeviceInfo.getString(R.string.updater_ok),
                        (dialog1, id) -> {
                            dialog1.cancel();
                            saveLastSeenNewsDate(pa.f_2.Z(p_2.y("+03:00")));
                        }
                )
                .q();

        setLinksClickable(dialog);
    }

    private CharSequence buildNewsHtml(List<News> newsList) {
        try {
            return Html.fromHtml(
                    e_2.c0(newsList)
                .Z(AppUpdater::formatNewsItem)
                .e(b_2.b()));
        } catch (Exception e) {
            e.printStackTrace();
            return DeviceInfo.getString(R.string.updater_no_internet);
        }
    }

    private j0.d_2<File> getExternalApkFile() {
        File externalFilesDir = activityRef.get().getExternalFilesDir(null);
        if (externalFilesDir != null) {
            return j0.d_2.i(new File(externalFilesDir.getAbsolutePath() + "/ota.apk"));
        }
        return j0.d_2.a();
    }

    private SharedPreferences getPrefs() {
        return MurglarApplication.getContext().getSharedPreferences("updater", Context.MODE_PRIVATE);
    }

    private void saveLastSeenNewsDate(pa.f_2 date) {
        getPrefs()
                .edit()
                .putString("last-seen-news-date", date.toString())
                .apply();
    }

    private pa.f_2 getLastSeenNewsDate() {
        return pa.f_2.d0(getPrefs().getString("last-seen-news-date", pa.f_2.e.toString()));
    }

    public boolean areNotificationsEnabled() {
        return getPrefs().getBoolean("show-notifications", true);
    }

    public boolean isSubscribedToTwo() {
        return getPrefs().getBoolean("subscription-for-2", true);
    }

    public boolean isSubscribedToBeta() {
        return getPrefs().getBoolean("subscription-for-beta", false);
    }

    public void setNotificationsEnabled(boolean enabled) {
        getPrefs()
                .edit()
                .putBoolean("show-notifications", enabled)
                .apply();
    }

    public void setSubscribedToTwo(boolean enabled) {
        getPrefs()
                .edit()
                .putBoolean("subscription-for-2", enabled)
                .apply();
    }

    public void setSubscribedToBeta(boolean enabled) {
        getPrefs()
                .edit()
                .putBoolean("subscription-for-beta", enabled)
                .apply();
    }

    enum UpdateSource {
        MARKET, FIREBASE, URL;

        public static boolean isKnownSource(String name) {
            return e_2.e0(UpdateSource.values())
                    .d(source -> nameEquals(name, source));
        }

        private static boolean nameEquals(String name, UpdateSource source) {
            return source.name().equals(name);
        }
    }
}
