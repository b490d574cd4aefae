/*
 * Read-only holder of six string values exposed by getters. It has no setters or constructor
 * arguments, so its private fields stay null unless something outside sets them reflectively.
 */
package com.solritra.murglar.common.utils.updater;

public class About {
    private String contactEmail;
    private String fourPda;
    private String market;
    private String telegramDiscuss;
    private String telegramDiscussEn;
    private String telegramNews;

    public String getContactEmail() {
        return contactEmail;
    }

    public String getFourPda() {
        return fourPda;
    }

    public String getMarket() {
        return market;
    }

    public String getTelegramDiscuss() {
        return telegramDiscuss;
    }

    public String getTelegramDiscussEn() {
        return telegramDiscussEn;
    }

    public String getTelegramNews() {
        return telegramNews;
    }
}
