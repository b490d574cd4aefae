/*
 * Fetches the SDK's credentials response as a JSON object and maps the server's status text to a
 * ServerResponseStatus for the callback. doInBackground adds the device identifier and a stored
 * click id to the URL, sets Basic authentication from the user id and password, sends the
 * installed providers list as the body when there is one, and parses the body of a 200 reply.
 * onPostExecute then calls onTaskDone for status "ok" and onTaskError for everything else,
 * including a missing or unparsable reply.
 */
package co.welvito.requests;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import co.welvito.common.WelviToContext;
import co.welvito.common.Utilities;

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

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonLoader extends AsyncTask<String,String,JSONObject> {
    public ServerRequestCallback listener;
    public String serviceUrl;
    public WelviToContext aContext = null;
    public Context context;
    public String userId;
    public String userPassword;

    public int statusCode;


    /**
     * All fields must be set before the task runs, since doInBackground and the callbacks use
     * aContext and listener without null checks.
     */
    public JsonLoader() {}

    /**
     * context.getContext() is called here, so a null WelviToContext fails at construction.
     */
    public JsonLoader(WelviToContext context, ServerRequestCallback listener, String serviceUrl, String userId, String userPassword) {
        this.aContext = context;
        this.context = context.getContext();
        this.serviceUrl = serviceUrl;
        this.listener = listener;
        this.userId = userId;
        this.userPassword = userPassword;
    }

    /**
     * Unlike AsyncHttpRequest's reader, this one returns the text read so far on an IOException; a
     * cut-off body then usually fails JSON parsing and the task yields null.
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
            // do nothing
        }
        return response.toString();
    }

    @Override
    public void onCancelled() {
        listener.onTaskError("Task was Cancelled", ServerResponseStatus.CANCELED);
        super.onCancelled();
    }

    @Override
    public JSONObject doInBackground(String... strings) {

        HttpURLConnection urlConnection = null;
        try {
            // The identifier is stored on aContext as well, when one is set.
            String adId = AsyncHttpRequest.getAdId(context);
            if (adId != null) {
                if (aContext != null)
                    aContext.setAdId(adId);
                serviceUrl += "&adid="+ adId;
            }
            String inHouseClickId = Utilities.getInHouseClickId(context);
            // An empty stored click id adds nothing to the URL.
            if (inHouseClickId != null && inHouseClickId.length() != 0)
                serviceUrl += "&click_id=" + inHouseClickId;

            URL url = new URL(serviceUrl);
            String data = userId + ":" + userPassword;
            // NO_WRAP keeps the header value on one line; the default flags would add a trailing
            // newline.
            String encodedData = Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Authorization", "Basic " + encodedData);

            // add providers
            String providersJson = Utilities.getInstalledProvidersJson(aContext.getContext());
            // When a providers list exists, it becomes the body and setDoOutput turns the default
            // GET into a POST; otherwise the request stays a GET with no body.
            if (providersJson != null) {
                urlConnection.setDoOutput(true);
                OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                out.write(providersJson);
                out.close();
            }

            statusCode = urlConnection.getResponseCode();
            Log.v("===HTTPREQUEST", "httpStatus " + statusCode);
            // Only a 200 body is parsed; any other status returns null, which onPostExecute
            // reports together with the code.
            if(statusCode ==  200)
                return new JSONObject(getResponseText(new BufferedInputStream(urlConnection.getInputStream())));
            else
                return null;

        } catch (MalformedURLException e) {
            return null;
        } catch (SocketTimeoutException e) {
            return null;
        } catch (IOException e) {
            return null;
        } catch (JSONException e) {
            return null;
        } finally {
            // The body is read inside the return expression above, so it is fully consumed before
            // this disconnect.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    @Override
    public void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        if (jsonObject == null) {
            // statusCode is 0 here when the request failed before a response arrived.
            listener.onTaskError(String.format("There is no data downloaded, http status code: %d", statusCode),
                    ServerResponseStatus.HTTP_CODE_ERROR);
            return;
        }
        // optString gives an empty string for a missing status, which falls through to
        // STATUS_UNKNOWN.
        String status = jsonObject.optString("status");
        if (status.equals("ok")) {
            listener.onTaskDone(jsonObject);
        } else {
            ServerResponseStatus responseStatus = ServerResponseStatus.STATUS_UNKNOWN;
            // Only these exact texts map to a specific status; any other, differently cased or
            // reworded text stays STATUS_UNKNOWN.
            switch (status) {

                case "missing app_id":
                    responseStatus = ServerResponseStatus.STATUS_MISSING_APP_ID;
                    break;

                case "secret mismatch":
                    responseStatus = ServerResponseStatus.STATUS_SECRET_MISMATCH;
                    break;

                case "banned":
                    responseStatus = ServerResponseStatus.STATUS_BANNED;
                    break;

                case "platform (android) mismatch":
                    responseStatus = ServerResponseStatus.STATUS_PLATFORM_ANDROID_MISMATCH;
                    break;

                case "bundle (test) mismatch":
                    responseStatus = ServerResponseStatus.STATUS_BUNDLE_TEST_MISMATCH;
                    break;
            }
            listener.onTaskError(String.format("There is no data downloaded, status: %s", status), responseStatus);
        }
    }
}
