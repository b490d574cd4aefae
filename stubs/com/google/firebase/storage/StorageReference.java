// Stand-in for a Firebase Storage file (an outside service): see FirebaseStorage.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class StorageReference {
    private final String url;

    StorageReference(String url) {
        this.url = url;
    }

    /** As the service does, gives the address only of a file the host holds, and fails for any other. */
    public Task<Uri> getDownloadUrl() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            int status = connection.getResponseCode();
            connection.disconnect();
            return status == HttpURLConnection.HTTP_OK ? Task.forResult(Uri.parse(url)) : Task.failed();
        } catch (IOException e) {
            return Task.failed();
        }
    }
}
