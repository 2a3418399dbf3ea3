/*
 * Runs PlaylistScreenTest for Audio488576 with owl.wav and night_chime.wav tracks.
 */
package com.mivorio.dev800077.app920601;

public class Audio488576Test extends PlaylistScreenTest {
    public Audio488576Test() {
        super(5, "Audio488576", "owl.wav", "Owl", "night_chime.wav", "Night chime");
    }
}
