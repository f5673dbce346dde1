/*
 * Robolectric tests of the engine's android.sound calls, which act on the muting device that the
 * [sound] settings select. The devices checked are: audio focus on the navigation stream, a device
 * that broadcasts configured intents, the empty device when muting is switched off, and speech
 * through the application's TTS. Each test starts PrimoActivity with an INI-style settings text
 * through App.start and issues calls by name through App.call. It then inspects the shadowed
 * AudioManager or application and finishes the controller.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.cyvotor.igo.javaclient.ebp.EmptyMutingDevice;
import com.cyvotor.igo.primo.PrimoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	/**
	 * Looks up the AudioManager from the running application on every call, so each assertion sees
	 * the shadow of the service that the app itself used.
	 */
	static ShadowAudioManager audio() {
		return shadowOf((AudioManager) Application.anApplication.getSystemService(Context.AUDIO_SERVICE));
	}

	@Test
	public void androidMutingDeviceTakesAudioFocusOnTheNavigationStream() throws Exception {
		// The setting 0 is the value of AudioManager.STREAM_VOICE_CALL, so the focus request below
		// must carry exactly the configured stream number.
		ActivityController<PrimoActivity> controller = App.start("[sound]\nnavigation_audio_stream=0");
		App.call("android.sound.mute");
		ShadowAudioManager.AudioFocusRequest focus = audio().getLastAudioFocusRequest();
		assertEquals(AudioManager.STREAM_VOICE_CALL, focus.streamType);
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, focus.durationHint);
		App.call("android.sound.unmute");
		// Unmute must abandon focus with the very listener object that mute registered; assertSame
		// checks identity, not equality.
		assertSame(focus.listener, audio().getLastAbandonedAudioFocusListener());
		App.finish(controller);
	}

	@Test
	public void intentMutingDeviceBroadcastsItsActionsAndMutesTheApp() throws Exception {
		// The intent device gets one action for each phase (start, stop, exit), plus the category
		// and component that every broadcast carries.
		ActivityController<PrimoActivity> controller = App.start("[sound]\nandroid_muting_device_name=intent\n"
				+ "[intent_muting_device]\nstart_action=m.START\nstop_action=m.STOP\nexit_action=m.EXIT\n"
				+ "category=m.CAT\ncomponent=m.pkg/.Rcv\napp_mute=1");
		App.call("android.sound.mute");
		// Even with the intent device selected, mute still requests audio focus and unmute still
		// abandons it.
		assertNotNull(audio().getLastAudioFocusRequest());
		App.call("android.sound.unmute");
		assertNotNull(audio().getLastAbandonedAudioFocusListener());
		App.call("android.on_exit_pressed");
		// Only broadcasts whose action starts with "m." are kept, so other intents from the app
		// are ignored. The order is START on mute, STOP on unmute, then EXIT on the exit key.
		assertEquals("[m.START m.CAT m.pkg/.Rcv, m.STOP m.CAT m.pkg/.Rcv, m.EXIT m.CAT m.pkg/.Rcv]",
				shadowOf(Application.anApplication).getBroadcastIntents().stream().filter(i -> i.getAction().startsWith("m."))
						.map(i -> i.getAction() + " " + i.getCategories().iterator().next() + " " + i.getComponent().flattenToShortString())
						.collect(Collectors.toList()).toString());
		App.finish(controller);
	}

	@Test
	public void mutingOffGivesTheEmptyDevice() throws Exception {
		// android_muting_device=0 wins over the device name: although the name says intent, the
		// empty device is used and no focus is requested.
		ActivityController<PrimoActivity> controller = App.start("[sound]\nandroid_muting_device=0\nandroid_muting_device_name=intent");
		App.call("android.sound.mute");
		assertTrue(controller.get().getMutingDevice() instanceof EmptyMutingDevice);
		assertNull(audio().getLastAudioFocusRequest());
		App.finish(controller);
	}

	@Test
	public void speakSpeaksThroughTheTtsOfLoading() throws Exception {
		ActivityController<PrimoActivity> controller = App.start("");
		App.call("android.sound.speak", "Turn left");
		assertEquals("Turn left", shadowOf(Application.tts).getLastSpokenText());
		App.finish(controller);
	}
}
