// Stand-in for Firebase Storage (an outside service): a file's download address is on the host
// the service uses, put after a base address that a run may point at a local server
// (setBaseUrl, e.g. "http://localhost:8089/").
package com.google.firebase.storage;

public class FirebaseStorage {
    static final String HOST = "firebasestorage.googleapis.com";
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private String baseUrl = "https://";

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public StorageReference getReference(String path) {
        return new StorageReference(baseUrl + HOST + "/" + path);
    }
}
