/*
 * Runs PlaylistScreenTest for Audio487877 with chime.wav "Chime" and bell.wav "Bell".
 */
package com.mivorio.dev800077.app920601;

public class Audio487877Test extends PlaylistScreenTest {
    public Audio487877Test() {
        super(0, "Audio487877", "chime.wav", "Chime", "bell.wav", "Bell");
    }
}
