/*
 * Looks up a color attribute in the theme that the app's manifest declares for the whole
 * application, not in the theme of the context passed in.
 */
package com.solritra.murglar.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;

public class ResourceHelper {
    public static int getThemeColor(Context context, int attrId, int defaultColor) {
        int themeColor = 0;
        String packageName = context.getPackageName();
        try {
            Context packageContext = context.createPackageContext(packageName, 0);
            ApplicationInfo packageInfo = context.getPackageManager().
                    getApplicationInfo(packageName, 0);
            packageContext.setTheme(packageInfo.theme);
            Resources.Theme theme = packageContext.getTheme();
            TypedArray ta = theme.obtainStyledAttributes(new int[]{attrId});
            themeColor = ta.getColor(0, defaultColor);
            // Recycling hands the TypedArray back for reuse, so it must not be read after this.
            ta.recycle();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return themeColor;
    }
}
