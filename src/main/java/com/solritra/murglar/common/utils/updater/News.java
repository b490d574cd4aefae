/*
 * Read-only pair of a zone-less LocalDateTime and a text, available only through getters.
 */
package com.solritra.murglar.common.utils.updater;

import org.threeten.bp.LocalDateTime;

public class News {
    private LocalDateTime date;
    private String text;

    public LocalDateTime getDate() {
        return date;
    }

    public String getText() {
        return text;
    }
}
