/*
 * STREAM is the only mode, and it is the value getStreamMode falls back to.
 */
package com.dratatec.mcdavomusicas;

/**
 * How remote tracks are played.
 */
public enum StreamMode {
    STREAM
}
