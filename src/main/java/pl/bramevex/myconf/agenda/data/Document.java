/*
 * Immutable pair of a document's title and URL, both set by the constructor and only read back.
 */
package pl.bramevex.myconf.agenda.data;

public class Document {
    private String title;
    private String url;

    public Document(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
