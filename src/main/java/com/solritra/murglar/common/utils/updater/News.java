package com.solritra.murglar.common.utils.updater;

import time.DateValue;

/**
 * A read-only pair of a date and a text. Unset fields read as null.
 */
public class News {
    private DateValue date;
    private String text;

    public DateValue getDate() {
        return date;
    }

    public String getText() {
        return text;
    }
}
