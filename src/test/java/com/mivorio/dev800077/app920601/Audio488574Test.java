/*
 * Runs ScreenTest for Audio488574 with brook.wav "Brook" and wind.wav "Wind".
 */
package com.mivorio.dev800077.app920601;

public class Audio488574Test extends ScreenTest {
    public Audio488574Test() {
        super(3, "Audio488574", "brook.wav", "Brook", "wind.wav", "Wind");
    }
}
