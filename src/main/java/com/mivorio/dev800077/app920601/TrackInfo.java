package com.mivorio.dev800077.app920601;

/**
 * What a track's metadata says of it; empty where it says nothing.
 */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
}
