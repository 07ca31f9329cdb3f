package pl.bramevex.myconf.common;

import com.squareup.otto.Bus;

public class InstanceHolder {

    private static final Bus bus = new Bus();

    public static Bus getInstance() {
        return bus;
    }
}
