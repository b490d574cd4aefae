/*
 * Checks remote Firebase data for new app versions, news and about-screen links, and shows them to
 * the user in dialogs attached to a weakly held activity. The constructor runs each of three
 * checks at once, and each check reschedules itself on a single-thread executor, so the data keeps
 * refreshing. Listener callbacks store the latest snapshot or news array in fields that the dialog
 * and install methods read later. An accepted update leads to a dialog offering the store page or
 * a direct APK download, which is signature-checked before the system installer is opened. Beta
 * and notification choices live in private shared preferences.
 */
package com.solritra.murglar.common.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Collectors;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.solritra.murglar.common.app.MurglarApplication;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.Firebase;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;

public class Updater {

    private static final String SUBSCRIPTION_FOR_BETA_PREFERENCE = "subscription-for-beta";
    private static final String SHOW_NOTIFICATIONS_PREFERENCE = "show-notifications";
    private static final String LAST_SEEN_NEWS_DATE_PREFERENCE = "last-seen-news-date";

    private static final String CONTACT_EMAIL = "contact@mail.example";
    private static final String TELEGRAM_NEWS = "https://news.example/channel";
    private static final String TELEGRAM_DISCUSS = "https://chat.example/discuss";
    private static final String FOUR_PDA = "https://forum.example/topic";
    private static final String MARKET_LINK = "https://play.google.com/store/apps/details?id=com.solritra.murglar";

    /**
     * Where an update can come from; the remote "updateSources" string names these constants, and
     * the update dialog builds its buttons from them.
     */
    enum UpdateSource {
        MARKET,
        FIREBASE,
        URL;

        /**
         * Matches a name exactly and case-sensitively, so filtering with it first keeps valueOf
         * from throwing IllegalArgumentException on unknown or lower-case entries.
         */
        public static boolean isValid(String value) {
            return Stream.of(UpdateSource.values())
                    .anyMatch(instance -> instance.name().equals(value));
        }
    }

    /**
     * Held weakly so the activity can be collected while the executor still holds this object;
     * every UI path checks isAlive before calling get.
     */
    private final WeakReference<Activity> activity;

    /**
     * Compared with the remote versionCode to decide whether an update dialog is offered; the name
     * is only shown as text.
     */
    private final int currentVersionCode;
    private final String currentVersionName;

    /**
     * Gives each rescheduled check a random delay.
     */
    private Random random = new Random();

    /**
     * Runs every rescheduled check after the first; the first run of each check happens on the
     * constructor's thread.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Each runnable reschedules itself through its own field, and the lambda reads the field when
     * it runs, after the constructor has assigned it.
     */
    private Runnable getUpdatesRunnable;
    // The pending update check; a run started by a preference change replaces it.
    private ScheduledFuture<?> nextUpdatesCheck;
    private Runnable getNewsRunnable;
    private Runnable getAboutRunnable;

    /**
     * The version snapshot last accepted by the version listener, stable or beta; the changelog
     * dialog, the source list and the download step all read it.
     */
    private DataSnapshot lastUpdatesDataSnapshot;
    /**
     * Parsed news feed from the last news callback, kept even when it is empty, so showNews can
     * show the empty placeholder.
     */
    private JsonArray lastNews;
    /**
     * Stays null until the first about callback; formatAbout falls back to the constant links
     * while it is null.
     */
    private DataSnapshot aboutSnapshot;

    public Updater(Activity activity) {
        this.activity = new WeakReference<>(activity);
        currentVersionCode = 38;
        currentVersionName = "1.5.0_38_stable";

        // Firebase has to be initialized before the runnables below ask for FirebaseDatabase
        // instances.
        Firebase.initialize(activity);

        // Reads the stable branch always and the beta branch only when subscribed, both into the
        // same listener, which keeps whichever snapshot has the higher versionCode.
        getUpdatesRunnable = () -> {
            FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
            DatabaseReference refStable = firebaseDatabase.getReference("stable");
            DatabaseReference refBeta = firebaseDatabase.getReference("beta");

            // Dropping the listener first clears any single-value request from an earlier run that
            // has not fired yet, so one run gives at most one callback per branch.
            refStable.removeEventListener(onVersionChangeListener);
            refBeta.removeEventListener(onVersionChangeListener);

            if (isNotificationsEnabled()) {
                refStable.addListenerForSingleValueEvent(onVersionChangeListener);
                if (isSubscribedForBeta()) {
                    refBeta.addListenerForSingleValueEvent(onVersionChangeListener);
                }
            }

            // Each run schedules the next one, even when notifications are off, so the check keeps
            // going and picks up a later change of preference.
            // The pending check is cancelled first, so a run from subscribeForBeta or
            // showNotifications starts no second chain.
            if (nextUpdatesCheck != null) {
                nextUpdatesCheck.cancel(false);
            }
            nextUpdatesCheck = scheduleNextCheck(getUpdatesRunnable);
        };

        // Unlike the update check, this chain keeps no future to cancel, because only the
        // constructor starts it.
        getNewsRunnable = () -> {
            FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
            DatabaseReference ref = firebaseDatabase.getReference("news");

            ref.removeEventListener(onNewsChangeListener);
            ref.addListenerForSingleValueEvent(onNewsChangeListener);
            scheduleNextCheck(getNewsRunnable);
        };

        getAboutRunnable = () -> {
            FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
            DatabaseReference ref = firebaseDatabase.getReference("about");

            ref.removeEventListener(onAboutChangeListener);
            ref.addListenerForSingleValueEvent(onAboutChangeListener);
            scheduleNextCheck(getAboutRunnable);
        };

        // Removes an APK left over from an earlier download before any new download can write to
        // the same path.
        deletePreviousApk();

        // The listener fields are already set here, because instance field initializers run before
        // the constructor body.
        initNews();
        initUpdates();
        initAbout();
    }

    public boolean isSubscribedForBeta() {
        return getPreferences().getBoolean(SUBSCRIPTION_FOR_BETA_PREFERENCE, false);
    }

    /**
     * Saving the choice and then rerunning the check makes the beta branch be read, or left out,
     * straight away instead of on the next scheduled run.
     */
    public void subscribeForBeta(boolean subscribe) {
        getPreferences().edit().putBoolean(SUBSCRIPTION_FOR_BETA_PREFERENCE, subscribe).apply();
        initUpdates();
    }

    /**
     * Defaults to true, so update checks read the remote data until the user turns them off.
     */
    public boolean isNotificationsEnabled() {
        return getPreferences().getBoolean(SHOW_NOTIFICATIONS_PREFERENCE, true);
    }

    /**
     * Rerunning the check applies the new choice at once; when turned off, the run still
     * reschedules itself but reads nothing.
     */
    public void showNotifications(boolean show) {
        getPreferences().edit().putBoolean(SHOW_NOTIFICATIONS_PREFERENCE, show).apply();
        initUpdates();
    }

    // Public dialogs =============================================================================
    public void showNews() {
        if (!isAlive()) {
            return;
        }

        // Shows the placeholder text when no feed has arrived yet or the feed is an empty array.
        AlertDialog dialog = new AlertDialog.Builder(activity.get())
                .setTitle("Новости")
                .setMessage(lastNews == null || lastNews.size() < 1 ?
                        "Пусто." : formatNews(lastNews))
                .setNegativeButton("Закрыть", (dialogInterface, i) -> {
                    dialogInterface.cancel();
                    // Only tapping this button records the seen time; the time is taken at the
                    // fixed offset +03:00 and saved without a zone, and the news listener compares
                    // it as a plain local time with news dates.
                    setLastSeenNewsDate(LocalDateTime.now(ZoneId.of("+03:00")));
                })
                .show();

        tryEnableLinks(dialog);
    }

    public void showChangelog() {
        if (!isAlive()) {
            return;
        }

        // Shows the changelog of whichever version snapshot was last accepted, stable or beta, and
        // an empty message before any has arrived.
        AlertDialog dialog = new AlertDialog.Builder(activity.get())
                .setTitle("Список изменений")
                .setMessage(lastUpdatesDataSnapshot == null ? "" :
                        formatChangelog(
                                lastUpdatesDataSnapshot.child("changeLog")
                                        .getValue(String.class)))
                .setNegativeButton("Закрыть", (dialogInterface, i) -> dialogInterface.cancel())
                .show();

        tryEnableLinks(dialog);
    }

    public void showAbout() {
        if (!isAlive()) {
            return;
        }

        AlertDialog dialog = new AlertDialog.Builder(activity.get())
                .setTitle("О программе")
                .setMessage(formatAbout())
                .setNegativeButton("Закрыть", (dialogInterface, i) -> dialogInterface.cancel())
                .show();

        tryEnableLinks(dialog);
    }

    // Updates and news logic =====================================================================
    private void initUpdates() {
        getUpdatesRunnable.run();
    }

    private void initNews() {
        getNewsRunnable.run();
    }

    private void initAbout() {
        getAboutRunnable.run();
    }

    // Next check in 20 to 30 minutes
    private ScheduledFuture<?> scheduleNextCheck(Runnable runnable) {
        // nextInt(600) gives 0 to 599, so the delay is 1200 to 1799 seconds; for example 1200 +
        // 345 = 1545 seconds, about 25.75 minutes.
        return executor.schedule(runnable, 1200 + random.nextInt(600), TimeUnit.SECONDS);
    }

    private boolean isAlive() {
        // A dialog must not be built on a missing, finishing or destroyed activity, so every
        // dialog and intent path returns early when this is false.
        return activity.get() != null && !activity.get().isDestroyed() &&
                !activity.get().isFinishing();
    }

    /**
     * Both branch reads share this listener, so the snapshot with the highest code wins across
     * calls regardless of which branch answers first.
     */
    private ValueEventListener onVersionChangeListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            try {
                Integer newVersionCode = dataSnapshot.child("versionCode").getValue(Integer.class);
                String newVersionName = dataSnapshot.child("versionName").getValue(String.class);
                String changeLog = dataSnapshot.child("changeLog").getValue(String.class);

                // A snapshot without a code or a name cannot be compared or shown, so it is
                // ignored and the kept snapshot stays.
                if (newVersionCode == null || newVersionName == null) {
                    return;
                }

                if (lastUpdatesDataSnapshot != null) {
                    Integer lastVersionCode =
                            lastUpdatesDataSnapshot.child("versionCode").getValue(Integer.class);
                    // A lower code than the kept one is dropped, while an equal code replaces it;
                    // for example, with beta 40 kept, a stable 38 answer changes nothing, and a
                    // later beta 40 answer replaces the snapshot.
                    if (lastVersionCode != null && lastVersionCode > newVersionCode) {
                        return;
                    }
                }

                lastUpdatesDataSnapshot = dataSnapshot;

                // Each accepted snapshot above the current code opens its own dialog, so a stable
                // answer and a higher beta answer arriving in that order can both prompt.
                if (newVersionCode > currentVersionCode) {
                    // The snapshot key is the branch name read in the update check, "stable" or
                    // "beta", and ends up in the version text of the dialog.
                    proposeUpdate(newVersionCode, newVersionName, dataSnapshot.getKey(), changeLog);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {
        }
    };

    private ValueEventListener onNewsChangeListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            try {
                // The news node holds a JSON array as one string, not as a database tree.
                String rawNews = dataSnapshot.getValue(String.class);
                if (rawNews == null) {
                    return;
                }

                // Stored before the size check, so showNews still has the parsed, possibly empty,
                // array.
                lastNews = new JsonParser().parse(rawNews).getAsJsonArray();
                if (lastNews.size() < 1) {
                    return;
                }
                // Only the first entry's date is compared, so the feed is expected to list the
                // newest item first; a missing or malformed date throws and is logged by the catch
                // below.
                LocalDateTime lastNewsDate = LocalDateTime
                        .parse(lastNews.get(0).getAsJsonObject().get("date").getAsString());

                // Until a seen time is saved, the stored default is LocalDateTime.MIN, so any
                // parsed news date is after it and the dialog opens on first run.
                if (lastNewsDate.isAfter(getLastSeenNewsDate())) {
                    showNews();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {
        }
    };

    private ValueEventListener onAboutChangeListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            aboutSnapshot = dataSnapshot;
        }

        @Override
        public void onCancelled(DatabaseError error) {
        }
    };

    @SuppressLint("DefaultLocale")
    private void proposeUpdate(int newVersionCode, String newVersionName, String branch,
                               String changeLog) {
        // With no usable source there would be no way to update, so no dialog is shown.
        Set<UpdateSource> sources = getUpdateSources();
        if (sources.isEmpty()) {
            return;
        }

        // For example, name "1.6.0", code 40 and branch "beta" render as 1.6.0_40_beta, followed
        // by the current version name.
        String message = String.format("Доступна новая версия: %s_%d_%s\n"
                        + "Текущая версия: %s\n\nИзменения:\n\n",
                newVersionName, newVersionCode, branch, currentVersionName);

        if (!isAlive()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity.get())
                .setTitle("Обновить?")
                .setMessage(new SpannableStringBuilder(message).append(formatChangelog(changeLog)))
                .setNeutralButton("Отмена", (dialog, which) -> dialog.cancel());

        if (sources.contains(UpdateSource.MARKET)) {
            builder.setPositiveButton("Маркет",
                    (dialog, which) -> loadAndInstall(UpdateSource.MARKET));
        }

        // One direct button covers both direct sources and prefers FIREBASE when both are listed,
        // falling back to URL.
        if (sources.contains(UpdateSource.FIREBASE) || sources.contains(UpdateSource.URL)) {
            builder.setNegativeButton("Напрямую", (dialog, which) -> {
                UpdateSource firstSource = sources.contains(UpdateSource.FIREBASE) ?
                        UpdateSource.FIREBASE : UpdateSource.URL;
                loadAndInstall(firstSource);
            });
        }

        AlertDialog dialog = builder.show();
        tryEnableLinks(dialog);
    }

    private CharSequence formatAbout() {
        try {
            String telegramNews = TELEGRAM_NEWS;
            String telegramDiscuss = TELEGRAM_DISCUSS;
            String fourPda = FOUR_PDA;
            String market = MARKET_LINK;
            String contactEmail = CONTACT_EMAIL;

            // Once an about snapshot exists, every value is taken from it, so a field missing
            // there becomes null and its link is left out instead of using the constant.
            if (aboutSnapshot != null) {
                telegramNews = aboutSnapshot.child("telegramNews").getValue(String.class);
                telegramDiscuss = aboutSnapshot.child("telegramDiscuss").getValue(String.class);
                fourPda = aboutSnapshot.child("fourPda").getValue(String.class);
                market = aboutSnapshot.child("market").getValue(String.class);
                contactEmail = aboutSnapshot.child("contactEmail").getValue(String.class);
            }

            StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.append("<h5>Murglar</h5>");
            stringBuilder.append("Версия: ");
            stringBuilder.append(currentVersionName);

            stringBuilder.append("<br><br>");

            // Each link is added only when its value is non-null and non-empty, and each one
            // except the mail link ends with a blank line.
            if (telegramNews != null && !telegramNews.isEmpty()) {
                stringBuilder.append(String.format("<a href=%s>Новости в Telegram</a>",
                        telegramNews));
                stringBuilder.append("<br><br>");
            }

            if (telegramDiscuss != null && !telegramDiscuss.isEmpty()) {
                stringBuilder.append(String.format("<a href=%s>Обсуждение в Telegram</a>",
                        telegramDiscuss));
                stringBuilder.append("<br><br>");
            }

            if (fourPda != null && !fourPda.isEmpty()) {
                stringBuilder.append(String.format("<a href=%s>Обсуждение на форуме 4pda.ru</a>",
                        fourPda));
                stringBuilder.append("<br><br>");
            }

            if (market != null && !market.isEmpty()) {
                stringBuilder.append(String.format("<a href=%s>Google Play</a>", market));
                stringBuilder.append("<br><br>");
            }

            if (contactEmail != null && !contactEmail.isEmpty()) {
                stringBuilder.append(String.format("<a href=mailto:%s>%s</a>", contactEmail,
                        contactEmail));
            }

            // Any failure while building the HTML gives an empty text, so the about dialog still
            // opens.
            return Html.fromHtml(stringBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private CharSequence formatChangelog(String rawChangeLog) {
        try {
            // Expects a JSON array of objects; one bad entry, or a null input, throws, and the
            // whole changelog falls back to empty instead of showing only some entries.
            return Html.fromHtml(
                    Stream.of(new JsonParser().parse(rawChangeLog).getAsJsonArray())
                            .map(JsonElement::getAsJsonObject)
                            .map(this::jsonToStringBlock)
                            .collect(Collectors.joining()));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private String jsonToStringBlock(JsonObject json) {
        // The date must be an ISO local date-time such as 2020-05-01T12:30, which is shown as
        // 2020-05-01 12:30 in the heading.
        LocalDateTime date = LocalDateTime.parse(json.get("date").getAsString());
        String version = json.get("version").getAsString();

        StringBuilder builder = new StringBuilder();

        builder.append("<h5>").append(version).append(" - ")
                .append(date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))).append("</h5>");

        // All four arrays are required: a missing key gives a null array, whose size call throws,
        // and formatChangelog then returns an empty text.
        formatChangelogBlock(json.getAsJsonArray("added"), "Добавлено:", builder);
        formatChangelogBlock(json.getAsJsonArray("fixed"), "Исправлено:", builder);
        formatChangelogBlock(json.getAsJsonArray("changed"), "Изменено:", builder);
        formatChangelogBlock(json.getAsJsonArray("removed"), "Удалено:", builder);

        return builder.toString();
    }

    private void formatChangelogBlock(JsonArray jsonArray, String header, StringBuilder builder) {
        // Empty sections are skipped, so only the headings that have entries appear.
        if (jsonArray.size() > 0) {
            builder.append("<h6>").append(header).append("</h6>");
            // Each entry must be a JSON string; entries are added as raw HTML, so markup inside
            // them is rendered.
            Stream.of(jsonArray)
                    .map(JsonElement::getAsString)
                    .forEach(change -> builder.append(" - ").append(change).append("<br>"));
        }
    }

    private CharSequence formatNews(JsonArray news) {
        try {
            // Each item needs a date and a text; the text is added as raw HTML under its date
            // heading.
            return Html.fromHtml(
                    Stream.of(news)
                            .map(JsonElement::getAsJsonObject)
                            .map(json -> {
                                LocalDateTime date =
                                        LocalDateTime.parse(json.get("date").getAsString());
                                String text = json.get("text").getAsString();
                                return "<h5>" + date.format(DateTimeFormatter.ofPattern(
                                        "yyyy-MM-dd HH:mm")) + "</h5>" + text;
                            })
                            .collect(Collectors.joining()));
        } catch (Exception e) {
            e.printStackTrace();
            // A parse failure shows the same placeholder as an empty feed.
            return "Пусто.";
        }
    }

    private Set<UpdateSource> getUpdateSources() {
        // Only called from proposeUpdate, after the version listener has set the snapshot.
        String sources = lastUpdatesDataSnapshot.child("updateSources").getValue(String.class);

        if (sources == null) {
            return Collections.emptySet();
        }

        // Strips everything but word characters and commas, then splits; for example " MARKET ,
        // URL , ftp" becomes "MARKET,URL,ftp" and yields MARKET and URL, with ftp dropped by
        // isValid.
        return Stream.of(sources.replaceAll("[^\\w,]", "").split(","))
                .filter(UpdateSource::isValid)
                .map(UpdateSource::valueOf)
                .collect(Collectors.toSet());
    }

    private void loadAndInstall(UpdateSource source) {
        switch (source) {
            case FIREBASE:
                // The storage path comes from the kept snapshot; when it is absent,
                // loadFromFirebase returns at once.
                loadFromFirebase(lastUpdatesDataSnapshot.child("apkFileName").getValue(String.class));
                break;
            case URL:
                loadFromUrl(lastUpdatesDataSnapshot.child("apkUrl").getValue(String.class));
                break;
            case MARKET:
                openMarketPage();
                break;
            default:
                throw new IllegalStateException("Unknown update source: " + source.name());
        }
    }

    /**
     * Turns the storage path into a download URL asynchronously and hands it to the URL download;
     * only success is handled, so a failed lookup ends with no message.
     */
    private void loadFromFirebase(String firebasePath) {
        if (firebasePath == null) {
            return;
        }

        StorageReference ref = FirebaseStorage.getInstance().getReference(firebasePath);
        ref.getDownloadUrl().addOnSuccessListener(uri -> loadFromUrl(uri.toString()));
    }

    private void loadFromUrl(String url) {
        // A missing URL or a gone activity ends the download before any dialog is built.
        if (url == null || !isAlive()) {
            return;
        }

        Activity act = activity.get();

        // Without external storage there is nowhere to write the APK, so the user is told and
        // nothing is downloaded.
        Optional<File> apkFileOptional = getApkFilePath();
        if (!apkFileOptional.isPresent()) {
            Toast.makeText(act, "Файловое хранилище недоступно, невозможно сохранить файл " +
                    "обновления", Toast.LENGTH_SHORT).show();
            return;
        }

        final ProgressDialog dialog = new ProgressDialog(act);
        dialog.setTitle("Обновление...");
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Not cancelable by back, so the download can only be stopped with the cancel button set
        // below.
        dialog.setCancelable(false);

        final Future future = Ion.with(act)
                .load(url)
                .progressHandler((downloaded, total) -> {
                    // Both values are divided by 1000 before the int cast; for example 5,000,000
                    // of 20,000,000 bytes shows as 5000 of 20000.
                    dialog.setMax((int) (total / 1000));
                    dialog.setProgress((int) (downloaded / 1000));
                })
                .write(apkFileOptional.get())
                .setCallback((e, file) -> {
                    // The file is only handed to the installer after a clean download whose
                    // package name and signatures match the installed app; any other result shows
                    // the error message.
                    if (e == null && isSignedAsInstalledApp(file)) {
                        startInstallation(file);
                    } else {
                        Toast.makeText(act, "При обновлении произошла ошибка :(",
                                Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                });

        dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Отмена", (di, i) -> {
            // Cancelling the future with interruption stops the download.
            future.cancel(true);
            di.cancel();
        });

        dialog.show();
    }

    @SuppressLint("PackageManagerGetSignatures")
    private boolean isSignedAsInstalledApp(File apk) {
        try {
            Context context = MurglarApplication.getContext();
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
                    PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // Set equality ignores order but requires the same members, so an archive with one
            // extra or one missing signature is rejected.
            Set<Signature> archiveSignatures = new HashSet<>(Arrays.asList(archive.signatures));
            Set<Signature> installedSignatures = new HashSet<>(Arrays.asList(installed.signatures));
            return archiveSignatures.equals(installedSignatures);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void startInstallation(File file) {
        // Called before a file Uri to the downloaded APK is put into the installer intent.
        Utils.disableFileUriExposureCheck();
        Intent promptInstall = new Intent(Intent.ACTION_VIEW);
        promptInstall.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        if (isAlive()) {
            activity.get().startActivity(promptInstall);
        }
    }

    // Utils ======================================================================================
    private SharedPreferences getPreferences() {
        // Uses the application context, so preferences can still be read after the activity is
        // gone.
        return MurglarApplication.getContext().getSharedPreferences("updater", Context.MODE_PRIVATE);
    }

    private LocalDateTime getLastSeenNewsDate() {
        // The stored text is read back with parse, and the default is the text of
        // LocalDateTime.MIN, the earliest representable date.
        return LocalDateTime.parse(getPreferences()
                .getString(LAST_SEEN_NEWS_DATE_PREFERENCE, LocalDateTime.MIN.toString()));
    }

    private void setLastSeenNewsDate(LocalDateTime date) {
        getPreferences().edit().putString(LAST_SEEN_NEWS_DATE_PREFERENCE, date.toString()).apply();
    }

    private void tryEnableLinks(AlertDialog dialog) {
        // The message view can only be found after the dialog is shown; giving it a link movement
        // method makes the HTML anchors tappable.
        TextView text = ((TextView) dialog.findViewById(android.R.id.message));
        if (text != null) {
            text.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void deletePreviousApk() {
        getApkFilePath().ifPresent(file -> {
            if (file.exists()) {
                file.delete();
            }
        });
    }

    private Optional<File> getApkFilePath() {
        // getExternalFilesDir returns null when external storage is not available, which here
        // becomes an empty Optional.
        File dir = activity.get().getExternalFilesDir(null);
        // Every download writes to the same ota.apk, which deletePreviousApk removes on the next
        // start.
        return dir == null ? Optional.empty() :
                Optional.of(new File(dir.getAbsolutePath() + "/ota.apk"));
    }

    private void openMarketPage() {
        final String appPackageName = "com.solritra.murglar";
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                + appPackageName));
        Activity act = activity.get();

        // Looks for a handler of the market intent that belongs to the Play Store package, so the
        // page opens there and not in another store app.
        final Optional<ResolveInfo> marketInfo = Stream
                .of(act.getPackageManager().queryIntentActivities(marketIntent, 0))
                .filter(info -> info.activityInfo.applicationInfo.packageName
                        .equals("com.android.vending"))
                .findFirst();

        if (marketInfo.isPresent()) {
            ActivityInfo info = marketInfo.get().activityInfo;
            ComponentName comp = new ComponentName(info.applicationInfo.packageName, info.name);

            // NEW_TASK with reset and clear-top opens the store page in its own task instead of on
            // top of this app's back stack.
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            marketIntent.setComponent(comp);
            act.startActivity(marketIntent);
        } else {
            // Without the Play Store app, the same page is opened as a web link by whatever app
            // handles it.
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://" +
                    "play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }
}
