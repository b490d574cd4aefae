/*
 * Read-only description of one downloadable build: two changelog strings, an update-source string,
 * the APK URL and file name, version code and name, an SDK range, and a forced-update flag with an
 * instant. Only getters exist, so any value other than the field defaults must be set
 * reflectively: ints default to 0, the boolean to false and objects to null.
 */
package com.solritra.murglar.common.utils.updater;

import org.threeten.bp.Instant;

public class FlavorData {
    private String changeLogEn;
    private String changeLogRu;
    private String updateSources;
    private String apkUrl;

    private Instant forceUpdateDatetime;
    private boolean forceUpdate;
    private int maxSdk;
    private int minSdk;
    private String apkFileName;
    private int versionCode;
    private String versionName;

    public String getApkFileName() {
        return apkFileName;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public String getChangeLogEn() {
        return changeLogEn;
    }

    public String getChangeLogRu() {
        return changeLogRu;
    }

    public Instant getForceUpdateDatetime() {
        return forceUpdateDatetime;
    }

    public int getMaxSdk() {
        return maxSdk;
    }

    public int getMinSdk() {
        return minSdk;
    }

    public String getUpdateSources() {
        return updateSources;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }
}
