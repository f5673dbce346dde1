/*
 * Mute and Unmute are what Sound's mute and unmute functors call on the activity's muting device.
 */
package com.cyvotor.igo.javaclient.ebp;

public interface IMutingDevice {
	void Mute();
	void Unmute();
}
