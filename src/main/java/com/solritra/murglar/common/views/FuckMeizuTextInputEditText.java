/*
 * Text input field whose getHint returns TextView's private mHint value through reflection on
 * devices before Android P whose manufacturer name contains MEIZU, in any letter case; everywhere
 * else it behaves like its parent.
 */
package com.solritra.murglar.common.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import java.lang.reflect.Field;

public class FuckMeizuTextInputEditText extends TextInputEditText {

    public FuckMeizuTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // On Meizu devices before Android P the hint is read directly from TextView's field
    public CharSequence getHint() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P && Build.MANUFACTURER.toUpperCase().contains("MEIZU")){
            try {
                Field f = TextView.class.getDeclaredField("mHint");
                f.setAccessible(true);
                CharSequence mHint = (CharSequence)f.get(this);
                return mHint;
            } catch (Exception e) {
                return super.getHint();
            }
        } else {
            return super.getHint();
        }
    }
}
