package app.updater;

import android.os.Build;

/**
 * The release of the "2" app that Remote Config announces under "stable2". Unset fields read as
 * null and 0, so a config without a version is never available.
 */
public class UpdateConfig {
    private String apkUrl;
    private int versionCode;
    private int minSdk;

    public String getApkUrl() {
        return apkUrl;
    }

    /**
     * A release is there when it has a version and this device's SDK is at least its minimum.
     */
    public boolean isAvailable() {
        return versionCode > 0 && Build.VERSION.SDK_INT >= minSdk;
    }
}
