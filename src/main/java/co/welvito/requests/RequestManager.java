/*
 * Builds the SDK's server URLs and starts the credentials request. baseUrlBuilder produces the
 * scheme and host, the sdk, version and path segments, and the platform, bundle and format
 * parameters. formActualCredentialsUrl adds request-type parameters, the plugin name and a
 * first-open timestamp kept in storage. getCredentials parses the user and password and runs a
 * JsonLoader with the resulting URL; its outcome reaches the listener. The STAGING_MODE constant
 * picks the host and scheme for every URL built here.
 */
package co.welvito.requests;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import co.welvito.common.WelviToContext;
import co.welvito.common.Utilities;
import co.welvito.logger.AdsATALog;

import java.util.Date;
import java.util.Scanner;

import org.json.JSONObject;

public class RequestManager {
    /**
     * A compile-time constant, so switching hosts needs a rebuild; getHost and getScheme read it.
     */
    public final static boolean STAGING_MODE  = false;
    public final static String API_VER        = "v4";
    public final static String STAGING_HOST   = "rtb.staging.adcelexchange.com";
    public final static String PROD_HOST      = "rtb.welvito.co";
    public final static String STAGING_SCHEME = "http";
    public final static String PROD_SCHEME    = "https";

    public final static String REQUEST_TYPE_CREDEDENTIALS = "credentials";
    public final static String REQUEST_TYPE_INHOUSE = "inhouse";

    public static String getHost() {
        return STAGING_MODE ? STAGING_HOST : PROD_HOST;
    }

    public static String getScheme() {
        return STAGING_MODE ? STAGING_SCHEME : PROD_SCHEME;
    }

    public static String getVersion() {
        return API_VER;
    }

    public static Uri.Builder baseUrlBuilder(Context context, String path, int format) {
        String appBundle = Utilities.getAppPackageName(context);

        Uri.Builder builder = new Uri.Builder().scheme(getScheme()).authority(getHost())
                .appendPath("sdk").appendPath(getVersion());

        // path is added as one encoded segment after sdk and the version.
        builder = builder.appendPath(path);

        builder = builder.appendQueryParameter("platform", "android")
                .appendQueryParameter("bundle", appBundle);

        // format is a set of bit flags, one query parameter per flag
        if ((format & 1) == 1)
            builder.appendQueryParameter("format", "image");
        if ((format & 2) == 2)
            builder.appendQueryParameter("format", "video");
        if ((format & 4) == 4)
            builder.appendQueryParameter("format", "interstitial");
        if ((format & 8) == 8)
            builder.appendQueryParameter("format", "reward");
        // 32 is tested before 16, so format 48 lists banner before native; 5 (1|4) gives image,
        // then interstitial, and bits other than 1 to 64 add nothing.
        if ((format & 32) == 32)
            builder.appendQueryParameter("format", "banner");
        if ((format & 16) == 16)
            builder.appendQueryParameter("format", "native");
        if ((format & 64) == 64)
            builder.appendQueryParameter("format", "audio");

        return builder;
    }

    /**
     * Always returns null; the result reaches the listener through the JsonLoader task.
     */
    public static JSONObject getCredentials(WelviToContext context, String pair, int format,
                                            ServerRequestCallback listener) {
        Context androidContext = context.getContext();
        try {
            // pair must be "user:password". If either part is missing, next() throws, the catch
            // below reports it to the listener, and no request is made.
            Scanner s = new Scanner(pair);
            s.useDelimiter(":");
            // For "u:p" this gives user "u" and password "p"; with "u:p:q" the password is "p" and
            // the rest is ignored.
            String user = s.next();
            String password = s.next();
            s.close();

            // With no connection, the method returns without calling the listener.
            if (!Utilities.isNetworkConnected(androidContext)) {
                AdsATALog.i("WARNING: No Internet Connection! WelviToSDK do not initialized.");
                return null;
            }

            // The plugin name comes from the WelviToContext; a null name makes
            // formActualCredentialsUrl read it from the manifest.
            AsyncTask<String, String, JSONObject> task = new JsonLoader(context, listener,
                    formActualCredentialsUrl(androidContext, format, REQUEST_TYPE_CREDEDENTIALS,
                            context.getSdkPlugin().getName()), user, password);

            // The thread pool is used, so this task is not queued behind AsyncHttpRequest's serial
            // requests.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                task.execute();

        } catch (Exception e) {
            // Without this the listener would wait for a result that never comes.
            listener.onTaskError(String.format("The credentials request was not made: %s", e),
                    ServerResponseStatus.STATUS_UNKNOWN);
        }
        return null;
    }

    /**
     * Passes gdpr_consent as 1, which only inhouse URLs carry.
     */
    public static String formActualCredentialsUrl(Context context, int format, String requestType,
                                                   String sdkPlugin) {
        return formActualCredentialsUrl(context, format, requestType, sdkPlugin, true);
    }

    public static String formActualCredentialsUrl(Context context, int format, String requestType,
                                                   String sdkPlugin, boolean gdprConsent) {
        Uri.Builder builder = null;
        // Any requestType other than the two constants builds a credentials path.
        switch (requestType) {
            case REQUEST_TYPE_CREDEDENTIALS: builder = baseUrlBuilder(context, "credentials", format); break;
            case REQUEST_TYPE_INHOUSE: builder = baseUrlBuilder(context, "inhouse", format); break;
            default: builder = baseUrlBuilder(context, "credentials", format); break;
        }

        // A null plugin is read from the manifest meta-data; with no meta-data bundle the lookup
        // throws and "android" is used, while a missing key leaves the plugin null.
        if (sdkPlugin == null) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                sdkPlugin = bundle.getString("welvito.sdk.plugin");
            } catch (Exception e) {
                sdkPlugin = "android";
            }
        }

        switch (requestType) {
            case REQUEST_TYPE_CREDEDENTIALS:
                break;

            // Only inhouse URLs get the device and consent parameters, with gdpr_consent as 1 or
            // 0.
            case REQUEST_TYPE_INHOUSE:
                builder.appendQueryParameter("device_version", Build.VERSION.RELEASE)
                        .appendQueryParameter("device_type", "android")
                        .appendQueryParameter("device_network", Utilities.isConnectedWifi(context) ? "wifi":"cellular")
                        .appendQueryParameter("gdpr_consent", String.valueOf(gdprConsent ? 1 : 0));
                break;

            default:
                break;
        }

        builder
            .appendQueryParameter("version", "1.9.15")
            .appendQueryParameter("plugin", sdkPlugin);

        // The first-open time is saved once and reused, so every later URL sends the same value;
        // it is in whole seconds, so 12,345 ms gives "12".
        String openDate = Utilities.getOpenDate(context);
        if (openDate == null || openDate.length() == 0) {
            openDate = String.valueOf(new Date().getTime() / 1000);
            Utilities.saveOpenDate(context, openDate);
        }
        builder.appendQueryParameter("open_date", openDate);

        return builder.build().toString();
    }

    /**
     * The same base as the int version, but with a single format parameter taken as given.
     */
    public static Uri.Builder baseUrlBuilder(Context context, String path, String format) {
        String appBundle = Utilities.getAppPackageName(context);

        Uri.Builder builder = new Uri.Builder().scheme(getScheme()).authority(getHost())
                .appendPath("sdk").appendPath(getVersion());

        builder = builder.appendPath(path);

        builder = builder.appendQueryParameter("platform", "android")
                .appendQueryParameter("bundle", appBundle)
                .appendQueryParameter("format", format);

        return builder;
    }

    /**
     * Only the scheme and host, with no path or query parameters.
     */
    public static String getBaseUrl() {
        Uri.Builder builder = new Uri.Builder().scheme(getScheme()).authority(getHost());
        return builder.build().toString();
    }
}
