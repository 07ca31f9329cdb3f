/*
 * Mutable holder for a text, a span object and the start and end offsets it applies to.
 */
package pl.bramevex.myconf.common;

public class SpanInfo {
    public CharSequence text;
    public Object span;
    public int start;
    public int end;
}
