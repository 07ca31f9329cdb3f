package pl.bramevex.myconf.agenda.data;

import java.util.ArrayList;

import pl.bramevex.myconf.exhibits.stand.StandPerson;

public class Event2 {
	
	private int id;
	private String title;
	private String subtitle;
	private String status;
	private String url;
	private ArrayList<StandPerson> partners;
	private ArrayList<Option> options;
	 
	public Event2(int id, String title, String subtitle,
			ArrayList<StandPerson> partners, String status,
			ArrayList<Option> options, String url) {
		this.id = id;
		this.title = title;
		this.subtitle = subtitle;
		this.partners = partners;
		this.status = status;
		this.options = options;
		this.url = url;
	}
	
	public int getId() {
		return id;
	}
	public String getTitle() {
		return title;
	}
	public String getSubtitle() {
		return subtitle;
	}
	public ArrayList<StandPerson> getPartners() {
		return partners;
	}
	public void setPartners(ArrayList<StandPerson> partners) {
		this.partners = partners;
	}
	public String getStatus() {
		return status;
	}
	public ArrayList<Option> getOptions() {
		return options;
	}

	public void setOptions(ArrayList<Option> options) {
		this.options = options;
	}

	public String getUrl() {
		return url;
	}


}
