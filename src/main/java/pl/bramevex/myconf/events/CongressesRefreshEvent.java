/*
 * Event class with no fields; its type alone carries the meaning.
 */
package pl.bramevex.myconf.events;

public class CongressesRefreshEvent {

}
