/*
 * Holds a link's id and URL; only the URL is readable.
 */
package pl.bramevex.myconf.agenda.data;

public class Link {
	private int id;
	private String url;
	
	public Link(int id, String url){
		this.id = id;
		this.url = url;
	}
	public String getUrl(){
		return url;
	}

}
