package com.nokia.mid.sound;

/**
 * Plain stand-in for the phone's sound (Nokia sound): there is no audio output here, so a clip
 * made from data is over as soon as it is played and always reports itself stopped.
 */
public class Sound {

	public static final int FORMAT_WAV = 1;

	public static final int SOUND_PLAYING = 0;

	public static final int SOUND_UNINITIALIZED = 2;

	private static final int SOUND_STOPPED = 1;

	public Sound(byte[] data, int type) {
	}

	public int getState() {
		return SOUND_STOPPED;
	}

	public void play(int loop) {
		// nothing to play on: the clip is over at once
	}

	public void stop() {
	}

	public void setGain(int gain) {
	}
}
