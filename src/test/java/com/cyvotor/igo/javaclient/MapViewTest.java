/*
 * Robolectric tests, with native graphics, of the map views: the software MapView drawing engine
 * frames on its surface, the GLMapView chosen by driver=gles and its surface lock, touch events
 * forwarded with pointer ids and throttled moves, and key events turned into engine key codes,
 * with the volume keys stepping the audio stream. A shadow SurfaceView hands out a holder whose
 * canvas draws into the static screen bitmap, so pixels painted by the paint thread can be read
 * back. Every test starts with App.start and ends with App.finish.
 */
package com.cyvotor.igo.javaclient;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cyvotor.igo.javaclient.view.GLMapView;
import com.cyvotor.igo.javaclient.view.IMapView;
import com.cyvotor.igo.javaclient.view.MapView;
import com.cyvotor.igo.primo.PrimoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Method;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest {
	/**
	 * Shared between the test and the shadow holder; it must be created before the surface is
	 * locked.
	 */
	static Bitmap screen;

	/** A surface whose canvas draws on the screen bitmap. */
	@Implements(SurfaceView.class)
	public static class Surface extends ShadowSurfaceView {
		/**
		 * The holder is created once per shadow, so every getHolder call returns the same one with
		 * its registered callbacks.
		 */
		final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				// Every lock gets a new Canvas on the current screen bitmap.
				return new Canvas(screen);
			}
		};

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	@Test
	@Config(shadows = Surface.class)
	public void engineFrameIsDrawnOnTheSurfaceByThePaintThread() throws Exception {
		screen = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
		ActivityController<PrimoActivity> controller = App.start("");
		MapView view = (MapView) Application.getMapView();
		Surface.FakeSurfaceHolder holder = (Surface.FakeSurfaceHolder) view.getHolder();
		// Robolectric creates no real surface, so the view's callbacks are told by hand that it
		// exists.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		// Entries 4 and 5 of the engine's start parameters are taken as the frame's width and
		// height.
		int w = NNG.intParams[4], h = NNG.intParams[5];
		// an opaque frame is drawn through RGB 565: a colour exact in it
		Arrays.fill(Application.bufferB_ARGB8888, 0xff844108);
		// The dirty rectangle covers the whole frame.
		view.onPaintCallback(w, h, 0, 0, w, h);
		// Painting happens on the paint thread, so the bottom-right pixel is polled until it shows
		// the colour.
		App.waitFor(() -> screen.getPixel(w - 1, h - 1) == 0xff844108);
		view.surfaceDestroyed(holder);
		App.finish(controller);
	}

	@Test
	public void glesDriverTakesTheGlPath() throws Exception {
		ActivityController<PrimoActivity> controller = App.start("[rawdisplay]\ndriver=gles\n");
		IMapView view = Application.getMapView();
		// The GL view is the one placed in the activity under id 1234.
		assertSame(view, controller.get().findViewById(1234));
		assertTrue(view instanceof GLMapView);
		// no surface yet: no context, and the engine's software frames are ignored
		assertFalse(view.OpenGL_CreateBuffers());
		view.onPaintCallback(4, 4, 0, 0, 4, 4);
		assertTrue(App.logged("GLMapView", "onPaintCallback: should not be called"));
		// the surface lock is held by a thread: another thread's swap after a failed prepare does
		// not release it, and its lock waits for the holder's unlock
		Method lock = GLMapView.class.getDeclaredMethod("lockSurface", SurfaceHolder.class);
		Method unlock = GLMapView.class.getDeclaredMethod("unlockSurface", SurfaceHolder.class);
		lock.setAccessible(true);
		unlock.setAccessible(true);
		SurfaceHolder holder = ((GLMapView) view).getHolder();
		// The main thread takes the surface lock first.
		lock.invoke(view, holder);
		Thread painter = new Thread(() -> {
			view.OpenGL_PrepareBuffers();
			view.OpenGL_SwapBuffers(4, 4);
			try {
				lock.invoke(view, holder);
				unlock.invoke(view, holder);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		painter.start();
		// After 300 ms the painter is still alive, blocked in its own lockSurface call.
		painter.join(300);
		assertTrue(painter.isAlive());
		// Releasing the main thread's lock lets the painter finish, so join returns.
		unlock.invoke(view, holder);
		painter.join();
		App.finish(controller);
	}

	/**
	 * idXY holds id, x, y triples, one per pointer; any leftover values are ignored.
	 */
	static MotionEvent touch(int action, long time, int... idXY) {
		int n = idXY.length / 3;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] xy = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = idXY[3 * i];
			xy[i] = new MotionEvent.PointerCoords();
			xy[i].x = idXY[3 * i + 1];
			xy[i].y = idXY[3 * i + 2];
		}
		// Down time 0, the given event time, and defaults for the remaining fields.
		return MotionEvent.obtain(0, time, action, n, ids, xy, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchReachesTheEngineWithPointerIdsAndDragsAreThrottled() throws Exception {
		ActivityController<PrimoActivity> controller = App.start("");
		View view = Application.getMapView().asView();
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 2, 10, 20));
		// The pointer index 1 is placed above bit 8 of the action, as Android encodes a second
		// pointer going down.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 101, 2, 10, 20, 5, 30, 40));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 102, 2, 11, 21, 5, 31, 41));
		// The second move is dispatched right after the first; its dispatch must take at least 50
		// ms, showing drags are throttled by waiting.
		long start = System.nanoTime();
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 103, 2, 12, 22, 5, 32, 42));
		assertTrue(System.nanoTime() - start >= 50000000L);
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << 8, 104, 2, 12, 22, 5, 33, 43));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 105, 2, 13, 23));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 106, 2, 14, 24));
		// Each entry reads pointer id, engine action, x, y, time: down and pointer-down give 4,
		// move 3, up and pointer-up 5, cancel 9; a move reports every pointer, a pointer-up only
		// the lifted one.
		for (String call : new String[] { "2 4 10 20 100", "5 4 30 40 101", "2 3 11 21 102", "5 3 31 41 102",
				"2 3 12 22 103", "5 3 32 42 103", "5 5 33 43 104", "2 5 13 23 105", "2 9 14 24 106" })
			assertTrue(call, App.engineGot("SendTouch " + call));
		App.finish(controller);
	}

	/**
	 * Sends a down and an up with the given flags and returns whether the down was consumed.
	 */
	static boolean key(View view, int code, int flags) {
		boolean down = view.dispatchKeyEvent(new KeyEvent(0, 0, ACTION_DOWN, code, 0, 0, -1, 0, flags));
		view.dispatchKeyEvent(new KeyEvent(0, 0, ACTION_UP, code, 0, 0, -1, 0, flags));
		return down;
	}

	@Test
	public void systemKeysReachTheEngineAndVolumeKeysSetTheNavigationStream() throws Exception {
		ActivityController<PrimoActivity> controller = App.start("");
		View view = Application.getMapView().asView();
		// without the flag, and system keys with no engine code: the view's default handling
		assertFalse(key(view, KEYCODE_BACK, 0) | key(view, KEYCODE_A, 0) | key(view, KEYCODE_CAMERA, FLAG_FROM_SYSTEM));
		assertFalse(App.engineGot("Key"));
		// Pairs of Android key code and engine code; characters are sent as 0x10000 plus the
		// character, so A gives 0x10061.
		int[] keys = { KEYCODE_BACK, 4, KEYCODE_DPAD_LEFT, 37, KEYCODE_DPAD_UP, 38, KEYCODE_DPAD_RIGHT, 39,
				KEYCODE_DPAD_DOWN, 40, KEYCODE_ENTER, 13, KEYCODE_DEL, 8, KEYCODE_MENU, 200, KEYCODE_A, 0x10061 };
		for (int i = 0; i < keys.length; i += 2) {
			assertTrue(key(view, keys[i], FLAG_FROM_SYSTEM));
			assertTrue(App.engineGot("KeyDown " + keys[i + 1]) && App.engineGot("KeyUp " + keys[i + 1]));
		}
		// shift is released by the character; alt wins over shift (Robolectric's key map has no alt
		// characters: alt gives the base one)
		for (int code : new int[] { KEYCODE_SHIFT_LEFT, KEYCODE_B, KEYCODE_D, KEYCODE_SHIFT_LEFT, KEYCODE_ALT_LEFT, KEYCODE_C })
			key(view, code, FLAG_FROM_SYSTEM);
		assertTrue(App.engineGot("KeyDown " + (0x10000 | 'B')) && App.engineGot("KeyUp " + (0x10000 | 'd'))
				&& App.engineGot("KeyDown " + (0x10000 | 'c')));
		// the volume keys step the navigation stream (music by default)
		AudioManager audio = (AudioManager) Application.anApplication.getSystemService(Context.AUDIO_SERVICE);
		// Starting at 5, one up gives 6 and two downs give 4.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		key(view, KEYCODE_VOLUME_UP, FLAG_FROM_SYSTEM);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		key(view, KEYCODE_VOLUME_DOWN, FLAG_FROM_SYSTEM);
		key(view, KEYCODE_VOLUME_DOWN, FLAG_FROM_SYSTEM);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		App.finish(controller);
	}
}
