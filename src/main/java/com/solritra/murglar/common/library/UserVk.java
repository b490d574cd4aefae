package com.solritra.murglar.common.library;

/**
 * A VK user (a friend) from VkApi. The id is passed on as the owner id of the user's audio, wall
 * and playlists.
 */
public class UserVk {
    private final String id;
    private final String name;
    private final String photoUrl;
    private final String status;

    UserVk(String id, String name, String photoUrl, String status) {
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
