/*
 * Gson model of a tweet's author: display name and profile image URL, named after their JSON keys.
 */
package pl.bramevex.myconf.gson.model.news;

public class TwitterUser {
    private String name;
    private String profile_image_url;

    public String getName() {
        return name;
    }

    public String getProfile_image_url() {
        return profile_image_url;
    }
}
