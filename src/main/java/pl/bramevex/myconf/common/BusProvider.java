/*
 * Hands every caller the same Otto Bus, created once at class load.
 */
package pl.bramevex.myconf.common;

import com.squareup.otto.Bus;

public class BusProvider {

    private static final Bus bus = new Bus();

    public static Bus getInstance() {
        return bus;
    }
}
