/*
 * Gson model of one tweet with its author and media entities. Tweets order by numeric id, so
 * sorting a list puts lower ids first.
 */
package pl.bramevex.myconf.gson.model.news;

public class Tweet implements Comparable<Tweet> {
    private long id;
    private String text;
    private String created_at;
    private TwitterUser user;
    private TweetEntities entities;

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getCreated_at() {
        return created_at;
    }

    public TwitterUser getUser() {
        return user;
    }

    public TweetEntities getEntities() {
        return entities;
    }

    @Override
    public int compareTo(Tweet another) {
        // Compares rather than subtracts, since a long difference cast to int could overflow or
        // flip sign.
        return id < another.id ? -1 : (id == another.id ? 0 : 1);
    }
}
