/*
 * Runs ScreenTest for Audio488511 with birdsong.wav and sunrise_chime.wav tracks.
 */
package com.mivorio.dev800077.app920601;

public class Audio488511Test extends ScreenTest {
    public Audio488511Test() {
        super(1, "Audio488511", "birdsong.wav", "Birdsong", "sunrise_chime.wav", "Sunrise chime");
    }
}
