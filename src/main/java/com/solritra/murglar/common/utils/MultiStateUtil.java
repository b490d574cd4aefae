/*
 * Switches a MultiStateView to the error, empty or content state, depending on how a load ended.
 */
package com.solritra.murglar.common.utils;

import com.kennyc.view.MultiStateView;

import java.util.List;

public class MultiStateUtil {
    public static void handleMultiStateView(MultiStateView multiStateView, Exception e, List<?> list) {
        // This check comes first, so list is read only when e is null, and must then be non-null.
        if (e != null) {
            multiStateView.setViewState(MultiStateView.VIEW_STATE_ERROR);
        } else if (list.size() == 0) {
            multiStateView.setViewState(MultiStateView.VIEW_STATE_EMPTY);
        } else {
            multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT);
        }
    }
}
