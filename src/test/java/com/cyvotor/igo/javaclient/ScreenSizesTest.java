/*
 * Tests of how the rawdisplay screen_xy setting decides the four sizes handed to the engine at
 * start, read from NNG.intParams 4 to 7, together with the requested orientation and the
 * fullscreen window flag. They cover auto sizing from the display, picking from a list of sizes by
 * fit, a single size fixing landscape, and detect, which hands off once to ScreenMeasurerActivity
 * and keeps the result in shared preferences for later starts. start runs a whole activity cycle
 * and returns one string, so each case is a single comparison.
 */
package com.cyvotor.igo.javaclient;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cyvotor.igo.javaclient.view.MeasurerView;
import com.cyvotor.igo.primo.PrimoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreenSizesTest {
	static String sizes() {
		// Portrait width and height, then landscape width and height, as passed to the engine.
		return Arrays.toString(Arrays.copyOfRange(NNG.intParams, 4, 8));
	}

	/** The sizes the engine got at start, the requested orientation and whether the window is fullscreen. */
	static String start(String rawdisplay) throws Exception {
		ActivityController<PrimoActivity> controller = App.start("[rawdisplay]\n" + rawdisplay);
		Activity activity = controller.get();
		String got = sizes() + " " + activity.getRequestedOrientation() + " "
				+ ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		App.finish(controller);
		return got;
	}

	@Test
	@Config(qualifiers = "w321dp-h471dp")
	public void autoTakesTheDisplayRoundedUpLessTheStatusBarUnlessFullscreen() throws Exception {
		// The 321x471 display is rounded up to 322x472; without fullscreen 24 is taken off the
		// height in each orientation, giving 322x448 and 472x298, and the orientation stays
		// unspecified (-1).
		assertEquals("[322, 448, 472, 298] -1 false", start(""));
		assertEquals("[322, 472, 472, 322] -1 true", start("screen_xy=auto\nfullscreen=1\n"));
	}

	@Test
	public void sizeListTakesTheBestFitByAreaOrTheFirstAndOneSizeFixesTheOrientation() throws Exception {
		String list = "screen_xy=bad,480_320:480x320/320x480,800_480:800x480/480x800:fullscreen,640_360:640x360/360x640\n";
		// a portrait 320x470 display: none fits, the first is taken, pairs swapped back
		assertEquals("[320, 480, 480, 320] -1 false", start(list));
		RuntimeEnvironment.setQualifiers("w480dp-h800dp");
		// On a 480x800 display the 800_480 entry fits exactly, and its fullscreen mark sets the
		// window flag.
		assertEquals("[480, 800, 800, 480] -1 true", start(list));
		// a first entry too large is only a fallback: a smaller entry that fits replaces it
		assertEquals("[480, 800, 800, 480] -1 false", start("screen_xy=1024_600:1024x600/600x1024,800_480:800x480/480x800\n"));
		// A size of 0x0 for portrait leaves only landscape, so that orientation is requested.
		assertEquals("[0, 0, 800, 480] " + SCREEN_ORIENTATION_LANDSCAPE + " false", start("screen_xy=0_0:800x480/0x0\n"));
	}

	@Test
	public void detectMeasuresBothOrientationsOnceAndTheNextStartUsesTheSavedSizes() throws Exception {
		// The measured sizes are cached in static fields; they are cleared here and restored in
		// the finally block so other tests see them unchanged.
		Field portrait = MeasurerView.class.getDeclaredField("portraitSize");
		Field landscape = MeasurerView.class.getDeclaredField("landscapeSize");
		portrait.setAccessible(true);
		landscape.setAccessible(true);
		Object portrait0 = portrait.get(null), landscape0 = landscape.get(null);
		try {
			portrait.set(null, null);
			landscape.set(null, null);
			App.phone("[rawdisplay]\nscreen_xy=detect\n");
			PrimoActivity primo = Robolectric.buildActivity(PrimoActivity.class).create().get();
			Intent measure = shadowOf(primo).getNextStartedActivity();
			assertEquals(ScreenMeasurerActivity.class.getName(), measure.getComponent().getClassName());
			// With detect and nothing saved, creating PrimoActivity starts the measurer and
			// finishes itself.
			assertTrue(primo.isFinishing());
			Activity measurer = Robolectric.buildActivity(ScreenMeasurerActivity.class, measure).setup().get();
			// measured in portrait, then turned to landscape
			assertEquals(SCREEN_ORIENTATION_LANDSCAPE, measurer.getRequestedOrientation());
			((ViewGroup) measurer.findViewById(android.R.id.content)).getChildAt(0)
					.measure(makeMeasureSpec(470, EXACTLY), makeMeasureSpec(296, EXACTLY));
			// Once the view has been measured at 470x296, the measurer launches PrimoActivity as a
			// launcher start and finishes.
			Intent launch = shadowOf(measurer).getNextStartedActivity();
			assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER) && measurer.isFinishing());
			assertEquals(PrimoActivity.class.getName(), launch.getComponent().getClassName());
			Point size = MeasurerView.getPortraitSize();
			// the next start loads the saved sizes
			portrait.set(null, null);
			landscape.set(null, null);
			ActivityController<PrimoActivity> controller = App.start("[rawdisplay]\nscreen_xy=detect\n");
			// The landscape pair is the measured 470x296, and the portrait pair the one measured
			// before.
			assertEquals("[" + size.x + ", " + size.y + ", 470, 296]", sizes());
			App.finish(controller);
			// sizes saved by another OS build are measured again
			measurer.getSharedPreferences("screenSizes", 0).edit().putString("OSVersion", "other").commit();
			portrait.set(null, null);
			landscape.set(null, null);
			// The OS build saved no longer matches, so PrimoActivity again finishes to measure
			// anew.
			assertTrue(Robolectric.buildActivity(PrimoActivity.class).create().get().isFinishing());
		} finally {
			// Restores the static caches even when an assertion fails.
			portrait.set(null, portrait0);
			landscape.set(null, landscape0);
		}
	}
}
