// Stand-in for the Play services Task listener (part of the Firebase SDK, not served).
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
