// Stand-in for the Firebase SDK's start-up (an outside service): the stand-ins need no set-up.
package com.google.firebase;

import android.content.Context;

public class Firebase {
    public static void initialize(Context context) {
    }
}
