/*
 * Abstract CongressFragment adding no members; it inherits the congress lookup and the enabled
 * flag.
 */
package pl.bramevex.myconf.common;

public abstract class CongressSimpleFragment extends CongressFragment {
}
