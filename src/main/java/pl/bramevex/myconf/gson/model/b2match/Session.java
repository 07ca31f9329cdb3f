/*
 * Gson model of a titled session that holds an array of meetings.
 */
package pl.bramevex.myconf.gson.model.b2match;

public class Session {
    private String title;
    private Meeting[] meetings;

    public String getTitle() {
        return title;
    }

    public Meeting[] getMeetings() {
        return meetings;
    }
}
