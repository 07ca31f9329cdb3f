/*
 * Gson model holding the list of media entries attached to a tweet.
 */
package pl.bramevex.myconf.gson.model.news;

import java.util.List;

public class TweetEntities {
    private List<SocialMedia> media;

    public List<SocialMedia> getMedia() {
        return media;
    }
}
