/*
 * Stores one congress's feed settings: its name, enabled flag, TwitterType kind, the fetched posts
 * and the newest post id. getLastId recomputes that id from the posts whenever any are present, so
 * the stored lastId matters only when the list is null or empty.
 */
package pl.bramevex.myconf.gson.model.news;

import java.util.Collections;
import java.util.List;

public class TwitterMetadata {
    private int congressId;
    private String name;
    private boolean enabled;
    private List<Tweet> posts;
    private long lastId;
    private TwitterType type;

    public TwitterMetadata(int congressId, String name, boolean enabled, List<Tweet> posts,
                           long lastId, TwitterType type) {
        this.congressId = congressId;
        this.name = name;
        this.enabled = enabled;
        this.posts = posts;
        this.lastId = lastId;
        this.type = type;
    }

    public TwitterType getType() {
        return type;
    }

    public void setType(TwitterType type) {
        this.type = type;
    }

    public int getCongressId() {
        return congressId;
    }

    public void setCongressId(int congressId) {
        this.congressId = congressId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<Tweet> getPosts() {
        return posts;
    }

    public void setPosts(List<Tweet> posts) {
        this.posts = posts;
    }

    /**
     * Sorts posts in place and overwrites lastId with the id of the post that ranks highest in
     * Tweet's natural order. For example, if that order follows ids, posts 5, 9, 7 are reordered
     * to 5, 7, 9 and 9 is returned.
     */
    public long getLastId() {
        if (posts != null && posts.size() > 0) {
            Collections.sort(posts);
            lastId = Collections.max(posts).getId();
        }
        return lastId;
    }

    public void setLastId(long lastId) {
        this.lastId = lastId;
    }
}
