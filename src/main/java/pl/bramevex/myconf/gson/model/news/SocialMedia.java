/*
 * Gson model of one media entry; the field name mirrors its JSON key.
 */
package pl.bramevex.myconf.gson.model.news;

public class SocialMedia {
    private String media_url;

    public String getMedia_url() {
        return media_url;
    }
}
