package com.cyvotor.igo.javaclient.ebp;

/**
 * Used when muting is turned off: muting and unmuting do nothing.
 */
public class EmptyMutingDevice implements IMutingDevice {

	public void Mute() {
	}

	public void Unmute() {
	}

}
