/*
 * Holds an Android Context passed in at construction and exposes nothing else.
 */
package app.auth;

import android.annotation.SuppressLint;
import android.content.Context;

@SuppressLint({"HardwareIds", "PrivateApi"})
public class ContextHolder {
    private Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
