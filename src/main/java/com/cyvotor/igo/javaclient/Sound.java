package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;
import com.cyvotor.igo.javaclient.receiver.ReceiverBase;

/**
 * Sound functors of the engine (mute, unmute, speak) and the headset-plug receiver that sets the
 * audio path again.
 * The functors are found by method name (first match), so the names below must stay unique in
 * this class.
 */
public class Sound extends ReceiverBase implements IFunctorCollection {
	/**
	 * A single instance of this class (use it as Singleton).
	 */
	public static final Sound instance = new Sound();
	private static final String logname = "Sound";

	private Sound() {
		super(AudioManager.ACTION_HEADSET_PLUG);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Application.D5(logname, intent.toString());
		if (AudioManager.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
			Application.setupAudioPath((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
		}
	}

	@Override
	public void registerFunctors() {
		Application.D5(logname, "registerFunctors");
		AndroidGo go = AndroidGo.getInstance();
		go.registerFunctor("android.sound.mute", this, "mute");
		go.registerFunctor("android.sound.unmute", this, "unmute");
		go.registerFunctor("android.sound.speak", this, "speak");
	}

	/**
	 * Functor android.sound.mute.
	 */
	public void mute() {
		IgoActivity activity = Application.getIgoActivity();
		if (activity == null) {
			Application.D5(logname, "mute: no activity");
			return;
		}
		Application.D5(logname, "mute");
		activity.getMutingDevice().Mute();
	}

	/**
	 * Functor android.sound.unmute.
	 */
	public void unmute() {
		IgoActivity activity = Application.getIgoActivity();
		if (activity == null) {
			Application.D5(logname, "unmute: no activity");
			return;
		}
		Application.D5(logname, "unmute");
		activity.getMutingDevice().Unmute();
	}

	/**
	 * Functor android.sound.speak(text).
	 */
	public void speak(String text) {
		TextToSpeech tts = Application.tts;
		if (tts == null) {
			Application.D5(logname, "speak: no TTS, dropped: " + text);
			return;
		}
		Application.D5(logname, "speak: " + text);
		tts.speak(text, TextToSpeech.QUEUE_ADD, null, "speak");
	}
}
