package pl.bramevex.myconf.contacts;

import java.util.ArrayList;

/**
 * Sponsored event (in meaning of financing conference or exhibition)
 */
public interface Sponsored {

    String getName();

    /**
     * Conference and Exhibition return their stored list itself, so callers share it.
     */
    ArrayList<Sponsor> getSponsors();
}
