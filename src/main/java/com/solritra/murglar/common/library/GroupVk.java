package com.solritra.murglar.common.library;

/**
 * A VK group from VkApi. The id carries a leading "-", so it can be passed on as the owner id of
 * the group's audio, wall and playlists.
 */
public class GroupVk {
    private final String id;
    private final String name;
    private final String photoUrl;
    private final String status;

    GroupVk(String id, String name, String photoUrl, String status) {
        this.id = id;
        this.name = name;
        this.photoUrl = photoUrl;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCoverUrl() {
        return photoUrl;
    }
}
