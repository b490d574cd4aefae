/*
 * Android helpers for diagnostics and networking. setProxyEnabled, setProxy and clearProxy change
 * the JVM-wide http and https proxy system properties, and each path ends in notifyProxyChange,
 * which uses reflection to push a proxy-change intent into listeners that are already registered.
 * showLogcat and showRequestsLog load log text and show its tail in a scrollable dialog. Their
 * Copy and Share buttons go through clipboardListener and shareListener, which call
 * copyToClipboard and shareFile. readFile and appendToFile do line-based file I/O, and createGson
 * builds a Gson that handles threetenbp time types.
 */
package mpegts2;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Proxy;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.ArrayMap;
import android.util.Log;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import com.solritra.murglar.R;
import com.solritra.murglar.common.app.MurglarApplication;
import com.solritra.murglar.common.library.AppUtils;

import com.solritra.murglar.common.utils.gson.InstantSerializerDeserializer;
import com.solritra.murglar.common.utils.gson.LocalDateTimeSerializerDeserializer;
import com.annimon.stream.Optional;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import androidx.appcompat.app.AlertDialog;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SystemUtils {
    private static boolean debug;

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    /**
     * Uses the application context, so no caller Context is needed; notifyProxyChange requires
     * this, because it reads a field declared on Application. Enabling points both HTTP and HTTPS
     * at one fixed host on port 3128, and disabling removes all four properties.
     */
    public static void setProxyEnabled(boolean enabled) {
        if (enabled) {
            setProxy(MurglarApplication.getContext(), "relay.example", 3128);
        } else {
            clearProxy(MurglarApplication.getContext());
        }
    }

    public static void disableFileUriExposure() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call returns a new Gson in which Instant and LocalDateTime values are written and read
     * through the registered custom adapters.
     */
    public static Gson createGson() {
        return new GsonBuilder().registerTypeAdapter(Instant.class, new InstantSerializerDeserializer())
                .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeSerializerDeserializer()).create();
    }

    /**
     * The dialog and which parameters are ignored; they exist only so the method fits
     * DialogInterface.OnClickListener through clipboardListener. If the clipboard service is
     * unavailable, nothing is copied and no toast appears.
     */
    private static void copyToClipboard(Context context, String text, DialogInterface dialog, int which) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("", text));
            Toast.makeText(context, DeviceInfo.getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
        }
    }

    private static void shareFile(File file, Context context, DialogInterface dialog, int which) {
        if (file == null) return;
        SystemUtils.disableFileUriExposure();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/*");
        share.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
        context.startActivity(Intent.createChooser(share, DeviceInfo.getString(R.string.menu_item_share)));
    }

    /**
     * Appends each line followed by '\n', so CRLF endings become LF and a last line without a
     * terminator gains one; an empty file yields an empty builder. Bytes are decoded with the
     * platform default charset. The streams are closed in finally, and any read exception still
     * reaches the caller.
     */
    public static StringBuilder readFile(File file) throws IOException {
        StringBuilder contents = new StringBuilder();
        FileInputStream fis = new FileInputStream(file);
        InputStreamReader isr = new InputStreamReader(fis);
        BufferedReader reader = new BufferedReader(isr);
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                contents.append(line).append('\n');
            }
        } finally {
            reader.close();
            isr.close();
            fis.close();
        }
        return contents;
    }

    /**
     * Does nothing below API 19. Otherwise it removes the host and port properties for both
     * schemes, then notifies listeners so they re-read the now empty settings.
     */
    @SuppressWarnings({"deprecation", "JavaReflectionInvocation"})
    public static void clearProxy(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        notifyProxyChange(context);
    }

    /**
     * Uses the same API 19 guard as clearProxy. The port is stored as its decimal string because
     * system properties hold only strings; for example, 3128 becomes "3128".
     */
    @SuppressWarnings({"deprecation", "JavaReflectionInvocation"})
    public static void setProxy(Context context, String proxyHost, int proxyPort) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        System.setProperty("http.proxyHost", proxyHost);
        System.setProperty("http.proxyPort", String.valueOf(proxyPort));
        System.setProperty("https.proxyHost", proxyHost);
        System.setProperty("https.proxyPort", String.valueOf(proxyPort));
        notifyProxyChange(context);
    }

    /**
     * Reads the private mLoadedApk field of the Application and then that object's mReceivers
     * ArrayMap, whose values are ArrayMaps keyed by registered receivers. It calls onReceive
     * directly, with a PROXY_CHANGE_ACTION intent, on each receiver whose class name contains
     * ProxyChangeListener or that declares a field of such a type, as the system broadcast would.
     * The context must be an Application instance for the field read to work. Every exception is
     * only logged, so the properties the caller set stay in place either way.
     */
    @SuppressWarnings("JavaReflectionInvocation")
    private static void notifyProxyChange(Context context) {
        Log.d("SET_PROXY", "Setting proxy with >= 4.4 API.");
        try {
            Class applictionCls = Class
                    .forName("android.app.Application");
            Field loadedApkField = applictionCls
                    .getDeclaredField("mLoadedApk");
            loadedApkField.setAccessible(true);
            Object loadedApk = loadedApkField.get(context);
            Class loadedApkCls = Class.forName("android.app.LoadedApk");
            Field receiversField = loadedApkCls
                    .getDeclaredField("mReceivers");
            receiversField.setAccessible(true);
            ArrayMap receivers = (ArrayMap) receiversField.get(loadedApk);
            for (Object receiverMap : receivers.values()) {
                for (Object rec : ((ArrayMap) receiverMap).keySet()) {
                    Class clazz = rec.getClass();
                    if (clazz.getName().contains("ProxyChangeListener")) {
                        Method onReceiveMethod = clazz.getDeclaredMethod(
                                "onReceive", Context.class, Intent.class);

                        Intent intent = new Intent(Proxy.PROXY_CHANGE_ACTION);

                        onReceiveMethod.invoke(rec, context, intent);
                    } else {
                        // A receiver that only holds a listener has onReceive invoked once for
                        // each matching field, so a class with two such fields is called twice.
                        Field[] fields = clazz.getDeclaredFields();
                        for (Field f : fields) {
                            if (f.getType().getName().contains("ProxyChangeListener")) {
                                Method onReceiveMethod = clazz.getDeclaredMethod(
                                        "onReceive", Context.class, Intent.class);

                                Intent intent = new Intent(Proxy.PROXY_CHANGE_ACTION);

                                onReceiveMethod.invoke(rec, context, intent);
                            }
                        }
                    }
                }
            }
            Log.d("SET_PROXY", "Setting proxy with >= 4.4 API successful!");
        } catch (Exception e) {
            Log.d("SET_PROXY", "Exception: " + e);
        }
    }


    /**
     * Runs logcat -d, which dumps the current log buffer and exits, and collects all of its
     * output. It appends that output to debugLogFile.txt, a file that grows with every call, and
     * shows at most the last 1,000,000 characters in an editable dialog. Copy takes the shown
     * text, and Share sends the whole accumulated file. An IOException is shown as a long toast.
     */
    public static void showLogcat(Context context) {
        try {
            Process process = Runtime.getRuntime().exec(
                    new String[]{"logcat", "-d"}
            );
            InputStream is = process.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuilder logcat = new StringBuilder();
            try {
                while ((line = reader.readLine()) != null) {
                    logcat.append(line).append('\n');
                }
            } finally {
                // Runs even when reading throws, so the stream and the process are always
                // released.
                is.close();
                process.destroy();
            }
            File debugLogFile = null;
            // This is null when external storage is unavailable; nothing is then written,
            // debugLogFile stays null, and the Share button does nothing.
            File rootDir = context.getExternalFilesDir(null);
            if (rootDir != null) {
                debugLogFile = new File(rootDir, "debugLogFile.txt");
                appendToFile(debugLogFile, logcat.toString());
            }
            String message;
            // Keeps only the tail: a 1,200,000-character dump is cut at offset 200,000, leaving
            // the newest 1,000,000 characters.
            if (logcat.length() > 1000000) {
                message = logcat.substring(logcat.length() - 1000000);
            } else {
                message = logcat.toString();
            }
            EditText logcatSource = new EditText(context);
            logcatSource.setText(message);
            ScrollView scrollView = new ScrollView(context);
            scrollView.addView(logcatSource);
            new AlertDialog.Builder(context)
                    .setView(scrollView)
                    .setPositiveButton(DeviceInfo.getString(R.string.copy), clipboardListener(context, message))
                    .setNeutralButton(DeviceInfo.getString(R.string.menu_item_share), shareListener(context, debugLogFile))
                    .setNegativeButton(DeviceInfo.getString(R.string.close), (dialog, which) -> dismissDialog(dialog, which))
                    .show();
        } catch (IOException exc) {
            Toast.makeText(context, exc.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Closes each path listed in AppUtils.debugLogPaths and empties the list before reading. If no
     * debug log file exists, it returns without showing a dialog. The dialog shows at most the
     * last 490,000 characters, but Copy puts the whole log on the clipboard and Share sends the
     * file itself.
     */
    public static void showRequestsLog(Context context) {
        try {
            for (String path : AppUtils.debugLogPaths) {
                AppUtils.closeLogFile(context, path);
            }
            AppUtils.debugLogPaths.clear();

            Optional<File> logFile = AppUtils.getDebugLogFile(context);
            if (!logFile.isPresent()) return;

            StringBuilder logData = readFile(logFile.get());
            // For example, a 500,000-character log is shown from offset 10,000, which keeps its
            // newest 490,000 characters.
            int maxShownLength = 490000;
            String message;
            if (logData.length() > maxShownLength) {
                message = logData.substring(logData.length() - maxShownLength);
            } else {
                message = logData.toString();
            }
            EditText logcatSource = new EditText(context);
            logcatSource.setText(message);
            ScrollView scrollView = new ScrollView(context);
            scrollView.addView(logcatSource);
            new AlertDialog.Builder(context)
                    .setView(scrollView)
                    .setPositiveButton(DeviceInfo.getString(R.string.copy), clipboardListener(context, logData.toString()))
                    .setNeutralButton(DeviceInfo.getString(R.string.menu_item_share), shareListener(context, logFile.get()))
                    .setNegativeButton(DeviceInfo.getString(R.string.close), (dialog, which) -> closeDialog(dialog, which))
                    .show();
        } catch (IOException exc) {
            Toast.makeText(context, exc.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the file if it is missing, then appends data followed by the platform line
     * separator, so repeated calls stack entries one after another. Any IOException is printed and
     * swallowed, so callers such as showLogcat carry on whether or not the write succeeded.
     */
    public static void appendToFile(File file, String data) {
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            FileWriter fileWriter = new FileWriter(file, true);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            try {
                bufferedWriter.append(data);
                bufferedWriter.newLine();
            } finally {
                bufferedWriter.close();
                fileWriter.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the device's ANDROID_ID to the clipboard and shows the copied toast. It calls the
     * listener directly with a null dialog, which copyToClipboard ignores.
     */
    public static void showCrashlyticsInfo(Context context) {
        String deviceId = getAndroidId(context.getContentResolver());
        clipboardListener(context, deviceId).onClick(null, 0);
    }

    /**
     * The text is captured when the listener is built, and every click copies that same string.
     */
    private static DialogInterface.OnClickListener clipboardListener(Context context, String text) {
        return (dialog, which) -> SystemUtils.copyToClipboard(context, text, dialog, which);
    }

    private static DialogInterface.OnClickListener shareListener(Context context, File file) {
        return (dialog, which) -> SystemUtils.shareFile(file, context, dialog, which);
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(ContentResolver contentResolver) {
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
    }

    /**
     * Uses cancel rather than dismiss, so any cancel listener on the dialog also runs; closeDialog
     * behaves the same way.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private static void closeDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    public static boolean isNotNull(Object object) {
        return object != null;
    }

    /**
     * Always throws an unchecked IllegalStateException; nothing in this class catches it.
     */
    public static void triggerCrash() {
        throw new IllegalStateException("Here's Johnny!");
    }
}
