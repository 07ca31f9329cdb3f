/*
 * Kinds of feed a TwitterMetadata tracks: a channel or a tag.
 */
package pl.bramevex.myconf.gson.model.news;

public enum TwitterType {
    CHANNEL,
    TAG
}
