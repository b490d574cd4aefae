/*
 * Runs one HTTP request per AsyncTask and reports the outcome to a ResponseHandler on the main
 * thread. The static executeRequest overloads build a task and hand it to startRequest, which
 * queues it on the serial executor. doInBackground opens the connection, sets headers, writes the
 * body and reads the status and body; onPostExecute then picks onSuccess or onError from them.
 * statusCode carries the result between the two steps. getAdId is also used by JsonLoader to add a
 * device identifier to request URLs.
 */
package co.welvito.requests;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import co.welvito.logger.AdsATALog;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

public class AsyncHttpRequest extends AsyncTask<String,String,String> {

    public static final String POST = "POST";
    public static final String GET = "GET";
    public static final String DELETE = "DELETE";
    public static final String PUT = "PUT";

    /**
     * doInBackground appends the device identifier to the URL only when this is set.
     */
    public Context context = null;
    public String method;
    public String serviceUrl;
    public Map<String,String> headers;
    public String content;
    public ResponseHandler listener;
    /**
     * Written in doInBackground and read in onPostExecute or onCancelled; it stays 0 when the
     * request fails before a response code is read.
     */
    public int statusCode;

    public interface ResponseHandler {
        void onSuccess (int statusCode, String responseMessage);
        /**
         * Called with the status code, an "HTTP <code>" or cancel text, and the response body,
         * which is null when no body could be read.
         */
        void onError (int responseCode, String errorMessage,String errorMessage2);

    }

    public AsyncHttpRequest(String method, String serviceUrl, Map<String,String> headers, String content, ResponseHandler listener) {
        this.method = method;
        this.serviceUrl = serviceUrl;
        this.headers = headers;
        this.content = content;
        this.listener = listener;
    }

    /**
     * The only constructor that keeps a context, which enables the identifier query parameter.
     */
    public AsyncHttpRequest(String method, String serviceUrl, Map<String,String> headers, String content, Context context, ResponseHandler listener) {
        this.method = method;
        this.serviceUrl = serviceUrl;
        this.headers = headers;
        this.content = content;
        this.listener = listener;
        this.context = context;
    }

    public static void executeRequest(String method, String serviceUrl, Map<String,String> headers, String content, ResponseHandler handler) {
        AdsATALog.d("AsyncHttpRequest executeRequest");
        AsyncHttpRequest.startRequest(new AsyncHttpRequest(method,serviceUrl,headers,content, handler));
    }

    public static void executeRequest(Context context, String method, String serviceUrl, Map<String,String> headers, String content, ResponseHandler handler) {
        AdsATALog.d("AsyncHttpRequest executeRequest");
        AsyncHttpRequest.startRequest(new AsyncHttpRequest(method,serviceUrl,headers,content, context, handler));
    }

    /**
     * Sends content with no extra headers.
     */
    public static void executeRequest(String method, String serviceUrl, String content, ResponseHandler handler) {
        executeRequest(method, serviceUrl, null, content, handler);

    }

    /**
     * A plain GET with no headers and no body.
     */
    public static void executeRequest(String serviceUrl, ResponseHandler handler) {
        executeRequest(GET, serviceUrl, null, null, handler);
    }

    /**
     * SERIAL_EXECUTOR is shared across the process, so requests started here run one at a time in
     * start order, and a slow request delays the next one.
     */
    public static void startRequest(AsyncHttpRequest request) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            request.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        else
            request.execute();
    }

    @Override
    public String doInBackground(String... strings) {
        AdsATALog.d("AsyncHttpRequest doInBackground");

        HttpURLConnection urlConnection = null;
        try {
            // getAdId can block on Play services, which is allowed here because this runs off the
            // main thread.
            if (context != null) {
                String adId = getAdId(context);
                // The identifier is appended after "&", which assumes serviceUrl already has a
                // query string.
                if (adId != null)
                    serviceUrl += "&adid=" + adId;
            }

            URL url = new URL(serviceUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod(method);
            if (headers != null){
                for (Map.Entry<String, String> entry : headers.entrySet()){
                    urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // A body is written only when content is non-null; setDoOutput makes HttpURLConnection
            // turn a GET into a POST.
            if (content != null) {
                urlConnection.setDoOutput(true);
                OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                out.write(content);
                out.close();
            }

            // The response code is read before the body, so it is known even when getInputStream
            // then throws, as it does for statuses of 400 and above.
            statusCode = urlConnection.getResponseCode();
            Log.v("===HTTPREQUEST", "httpStatus " + statusCode);

            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            return getResponseText(in);
        } catch (MalformedURLException e) {
            return null;
        } catch (SocketTimeoutException e) {
            return null;
        } catch (IOException e) {
            return null;
        } catch (Throwable e) {
            // Every failure ends as null. onPostExecute then decides by statusCode and the body.
            return null;
        } finally {
            // Runs on every path, including the null returns above.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    @Override
    public void onPostExecute(String s) {
        // Success needs both a 200 and a body; a 200 whose body read failed, or any other status
        // such as 204, goes to onError.
        if (statusCode == 200 && s != null) {
            listener.onSuccess(statusCode,s);
        } else {
            listener.onError(statusCode, "HTTP " + statusCode, s);
        }
    }

    @Override
    public void onCancelled() {
        listener.onError(statusCode, "Task was Cancelled", "");
        super.onCancelled();
    }

    /**
     * Joins the lines without their line breaks, so a multi-line body comes back as one line.
     */
    public static String getResponseText(InputStream inStream) {
        StringBuilder response = new StringBuilder();
        try {
            BufferedReader buff = new BufferedReader(new InputStreamReader(inStream));
            try {
                String line = "";
                while ((line = buff.readLine()) != null){
                    response.append(line);
                }
            } finally {
                buff.close();
            }
        } catch (IOException e) {
            // A read error gives null, so a cut-off body is not taken for the whole one.
            return null;
        }
        return response.toString();
    }


    /**
     * Returns null only when Play services are unavailable; otherwise it returns the advertising
     * ID when that can be read, else the Settings ANDROID_ID value.
     */
    public static String getAdId(Context context) {
        if (!isGooglePlayServicesAvailable(context)) return null;

        String adId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (adInfo != null) adId = adInfo.getId();
        } catch (Throwable ignored) { }

        return adId;
    }

    /**
     * Only ConnectionResult.SUCCESS counts; states such as an update being required count as
     * unavailable.
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS;
    }
}
