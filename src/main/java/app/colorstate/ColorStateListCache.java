/*
 * Resolves color state lists by resource ID. On API 23 and later it uses the framework call; below
 * that it inflates the XML itself and caches the result per Context. Each cached entry remembers
 * the Configuration it was inflated under and is dropped when that no longer matches, so a change
 * such as orientation or night mode forces re-inflation. Drawable lookups are handed to
 * AppCompat's ResourceManagerInternal.
 */
package app.colorstate;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.ResourceManagerInternal;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

public final class ColorStateListCache {
    /**
     * One TypedValue per thread, reused by isColorType so it doesn't allocate on each lookup.
     */
    private static final ThreadLocal<TypedValue> threadTypedValue = new ThreadLocal();
    /**
     * Weak keys let a Context and its entries be collected once nothing else references the
     * Context.
     */
    private static final WeakHashMap<Context, SparseArray<CacheEntry>> cache = new WeakHashMap(0);
    /**
     * Guards the map and the SparseArrays inside it, neither of which is thread-safe.
     */
    private static final Object lock = new Object();

    private static void store(Context context, int resId, ColorStateList colorStateList) {
        synchronized (lock) {
            SparseArray<CacheEntry> sparseArray = cache.get(context);
            if (sparseArray == null) {
                sparseArray = new SparseArray();
                cache.put(context, sparseArray);
            }
            // append is fastest for increasing IDs, but it still places out-of-order IDs correctly
            // and replaces any existing entry for resId.
            sparseArray.append(resId, new CacheEntry(colorStateList, context.getResources().getConfiguration()));
        }
    }

    private static ColorStateList load(Context context, int resId) {
        synchronized (lock) {
            SparseArray<CacheEntry> sparseArray = cache.get(context);
            if (sparseArray != null) {
                if (sparseArray.size() > 0) {
                    CacheEntry cacheEntry = sparseArray.get(resId);
                    if (cacheEntry != null) {
                        if (cacheEntry.configuration.equals(context.getResources().getConfiguration())) {
                            return cacheEntry.colorStateList;
                        }
                        // A stale entry is removed so that the caller inflates and stores a fresh
                        // one.
                        sparseArray.remove(resId);
                    }
                    return null;
                }
            }
            return null;
        }
    }

    public static ColorStateList getColorStateList(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(resId);
        }
        ColorStateList load = load(context, resId);
        if (load != null) {
            return load;
        }
        load = inflateColorStateList(context, resId);
        if (load != null) {
            store(context, resId, load);
            return load;
        }
        // Reached for plain color values and for XML that failed to parse, leaving them to
        // ContextCompat.
        return ContextCompat.getColorStateList(context, resId);
    }

    private static TypedValue obtainTypedValue() {
        TypedValue typedValue = threadTypedValue.get();
        if (typedValue != null) {
            return typedValue;
        }
        typedValue = new TypedValue();
        threadTypedValue.set(typedValue);
        return typedValue;
    }

    private static ColorStateList inflateColorStateList(Context context, int resId) {
        // A plain color value has no XML to parse, so null sends it to the fallback.
        if (isColorType(context, resId)) {
            return null;
        }
        Resources resources = context.getResources();
        XmlResourceParser xml = resources.getXml(resId);
        try {
            return ColorStateListInflaterCompat.createFromXml(resources, xml, context.getTheme());
        } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
        }
    }

    private static boolean isColorType(Context context, int resId) {
        Resources resources = context.getResources();
        TypedValue obtainTypedValue = obtainTypedValue();
        // With resolveRefs set to true, a reference to a color is classified by the value it
        // finally points to.
        resources.getValue(resId, obtainTypedValue, true);
        // 28..31 is the range of plain color value types
        if (obtainTypedValue.type < TypedValue.TYPE_FIRST_COLOR_INT || obtainTypedValue.type > TypedValue.TYPE_LAST_COLOR_INT) {
            return false;
        }
        return true;
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }

    private static class CacheEntry {
        final ColorStateList colorStateList;
        final Configuration configuration;

        CacheEntry(ColorStateList colorStateList, Configuration configuration) {
            this.colorStateList = colorStateList;
            this.configuration = configuration;
        }
    }
}
