/*
 * Mutes and unmutes through the Application-wide Mute and Unmute, logging the configured
 * navigation audio stream.
 */
package com.cyvotor.igo.javaclient.ebp;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;

public class AndroidMutingDevice implements IMutingDevice{

	public void Mute() {
		Application.D3("AndroidMutingDevice", "Mute(" + Config.navigation_audio_stream + ")");
		Application.Mute();
	}

	public void Unmute() {
		Application.D3("AndroidMutingDevice", "Unmute(" + Config.navigation_audio_stream + ")");
		Application.Unmute();
	}

}
