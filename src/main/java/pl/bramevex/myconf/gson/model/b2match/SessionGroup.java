/*
 * Gson model wrapping the array of sessions in one group.
 */
package pl.bramevex.myconf.gson.model.b2match;

public class SessionGroup {
    private Session[] sessions;

    public Session[] getSessions() {
        return sessions;
    }
}
