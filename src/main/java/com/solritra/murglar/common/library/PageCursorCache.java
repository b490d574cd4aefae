package com.solritra.murglar.common.library;

import com.annimon.stream.Optional;

import java.util.HashMap;
import java.util.Map;

/**
 * The paging cursors of lists that VK pages by an opaque cursor instead of a number: for each key
 * (a search query, a catalog section id), the cursor that loads each page.
 */
class PageCursorCache {
    private final Map<String, Map<Integer, String>> cursors = new HashMap<>();

    /**
     * Page 0 always starts at "0". A later page has a cursor only once the answer for the page
     * before it was stored; an absent or null cursor means there is no such page.
     */
    Optional<String> getCursor(String key, int page) {
        if (page == 0) {
            return Optional.of("0");
        }
        Map<Integer, String> pages = cursors.get(key);
        return pages == null ? Optional.empty() : Optional.ofNullable(pages.get(page));
    }

    /**
     * Stores the cursor that an answer for page gave for the next page; null marks the end.
     */
    void putCursor(String key, int page, String nextOffset) {
        Map<Integer, String> pages = cursors.get(key);
        if (pages == null) {
            pages = new HashMap<>();
            cursors.put(key, pages);
        }
        pages.put(page + 1, nextOffset);
    }
}
