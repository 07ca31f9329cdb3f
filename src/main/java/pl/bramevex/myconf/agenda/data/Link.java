package pl.bramevex.myconf.agenda.data;

public class Link {
	private int id;
	private String label;
	
	public Link(int id, String label){
		this.id = id;
		this.label = label;
	}
	public String getLabel(){
		return label;
	}

}
