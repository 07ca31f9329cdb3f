/*
 * Implemented by host activities so congress fragments can fetch the current congress when
 * attached.
 */
package pl.bramevex.myconf.common;

import pl.bramevex.myconf.congress.CurrentCongress;

public interface CongressProvider {

    CurrentCongress getCongress();
}
