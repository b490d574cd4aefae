/*
 * Holds two static callbacks with TextWatcher-style signatures plus a leading watcher argument;
 * both do nothing.
 */
package mpegts2;

import com.solritra.murglar.common.utils.SimpleTextWatcher;

public final class TextWatchers {
    public static void beforeTextChanged(SimpleTextWatcher simpleTextWatcher, CharSequence s, int start, int count, int after) {

    }

    public static void onTextChanged(SimpleTextWatcher simpleTextWatcher, CharSequence s, int start, int before, int count) {

    }
}
