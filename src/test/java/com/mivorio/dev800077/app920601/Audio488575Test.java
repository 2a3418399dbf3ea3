/*
 * Runs ScreenTest for Audio488575 with tram_bell.wav and crossing_tone.wav tracks.
 */
package com.mivorio.dev800077.app920601;

public class Audio488575Test extends ScreenTest {
    public Audio488575Test() {
        super(4, "Audio488575", "tram_bell.wav", "Tram bell", "crossing_tone.wav", "Crossing tone");
    }
}
