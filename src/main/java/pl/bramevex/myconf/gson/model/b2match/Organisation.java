/*
 * Empty model class in the b2match package, with no fields or methods.
 */
package pl.bramevex.myconf.gson.model.b2match;

public class Organisation {
}
