/*
 * Plain holder that readMetadata fills with the retriever's raw strings, so the year, for one,
 * isn't parsed.
 */
package com.dratatec.mcdavomusicas;

/**
 * A file's metadata; a field is null when the file doesn't have it.
 */
public class TrackResult {
    public String artist;
    public String album;
    public String year;
}
