/*
 * Checks PageCursorCache: page 0 of any query starts at cursor "0", and page n uses the cursor
 * stored for page n − 1 of the same query. A cursor stored for one query is not seen by another,
 * and a stored null means there are no more pages.
 */
package com.solritra.murglar.common.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PageCursorCacheTest {
    @Test
    public void pagesFollowTheCursorsOfThePagesBefore() {
        PageCursorCache cache = new PageCursorCache();
        assertEquals("0", cache.getCursor("rock", 0).get());
        assertFalse(cache.getCursor("rock", 1).isPresent());

        cache.putCursor("rock", 0, "PUk10");
        // The cursor stored for page 0 becomes the start of page 1.
        assertEquals("PUk10", cache.getCursor("rock", 1).get());
        assertFalse(cache.getCursor("jazz", 1).isPresent());

        // a null cursor ends the list
        cache.putCursor("rock", 1, null);
        assertFalse(cache.getCursor("rock", 2).isPresent());
    }
}
