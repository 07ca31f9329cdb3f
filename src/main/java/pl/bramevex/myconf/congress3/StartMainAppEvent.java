/*
 * Declares an event type with no fields; its class alone is what it conveys.
 */
package pl.bramevex.myconf.congress3;

public class StartMainAppEvent {

}
