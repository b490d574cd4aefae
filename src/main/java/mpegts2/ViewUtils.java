package mpegts2;

import androidx.recyclerview.widget.RecyclerView;

/**
 * View helpers of the list screens.
 */
public final class ViewUtils {
    private ViewUtils() {
    }

    /**
     * Detaches the adapter, which lives as long as its fragment, so the destroyed view and its
     * holders are not kept by it.
     */
    public static void clearRecyclerView(RecyclerView recyclerView) {
        recyclerView.setAdapter(null);
    }
}
