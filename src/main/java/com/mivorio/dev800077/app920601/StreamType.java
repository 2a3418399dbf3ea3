package com.mivorio.dev800077.app920601;

/**
 * How the player takes remote tracks: streamed.
 */
public enum StreamType {
    STREAM
}
