/*
 * Runs PlaylistScreenTest for Audio488533 with dusk_bell.wav and low_gong.wav tracks.
 */
package com.mivorio.dev800077.app920601;

public class Audio488533Test extends PlaylistScreenTest {
    public Audio488533Test() {
        super(2, "Audio488533", "dusk_bell.wav", "Dusk bell", "low_gong.wav", "Low gong");
    }
}
