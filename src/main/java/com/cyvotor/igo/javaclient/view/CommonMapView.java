/*
 * Translates the surface lifecycle, touch and key callbacks of a view into calls on ServerRunner,
 * and keeps the input state those translations need. The owning object must be both an IMapView
 * and a View. Its mapMousePoints converts each touch coordinate, and its superonKeyUp and
 * superonKeyDown give unhandled keys back to default View handling. Modifier flags are set on key
 * down and read when the next character key is converted. paintTaskActive records whether a
 * surface exists, and the owning view reads it before painting.
 */
package com.cyvotor.igo.javaclient.view;

import android.content.Context;
import android.graphics.PointF;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.ServerRunner;

/**
 * Surface, touch and key handling shared by the map views; forwards input to the native server.
 */
class CommonMapView {
	private static final String logname = "CommonMapView";
	/**
	 * Written by the surface callbacks and read by painting code on another thread, so it is
	 * volatile.
	 */
	volatile boolean paintTaskActive = false;
	/**
	 * Set when Alt or Shift goes down, and cleared after the next non-system character key goes
	 * up; charToSend gives Alt priority over Shift.
	 */
	public boolean altPressed = false; 
	public boolean shiftPressed = false;
    /**
     * The built-in keyboard map, used to look up the character for a keycode when Alt or Shift is
     * held.
     */
    private KeyCharacterMap km = KeyCharacterMap.load(KeyCharacterMap.BUILT_IN_KEYBOARD);
 	/**
 	 * Elapsed realtime of the last ACTION_MOVE in milliseconds; it is 0 before the first move,
 	 * which makes the first throttle difference negative, so no sleep happens.
 	 */
 	private long last_drag=0;

	private final IMapView mIOwner;
	private final View mVOwner;

	/**
	 * Both casts throw ClassCastException unless obj is an IMapView and also a View.
	 */
	CommonMapView(final Object obj) {
		mIOwner = (IMapView) obj;
		mVOwner = (View) obj;
		mVOwner.setId(1234);

    }

	/**
	 * Registers the owner with Application and takes focus so that key events reach it.
	 */
	void init() {
		Application.setMapView(mIOwner);
		mVOwner.setFocusable(true);
		mVOwner.setFocusableInTouchMode(true);
		mVOwner.requestFocus();
	}

	public void surfaceCreated(final SurfaceHolder holder) {
		paintTaskActive = true;
	}

	public void surfaceChanged(final SurfaceHolder holder,final int format, final int w, final int h) {
		Application.D4(logname,String.format("SurfaceChanged. w,h = (%d, %d) format = %d", w, h, format));
	}

	public void surfaceDestroyed(final SurfaceHolder holder) {
		this.paintTaskActive = false;
	}

	public synchronized void onDetachedFromWindow() {
		Application.D4(logname, "onDetachedFromWindow");
		// Clears the registration made in init.
		Application.setMapView(null);
	}

	/**
	 * Every coordinate passes through the owner's mapMousePoints before SendTouch. The method
	 * always returns true, so the view keeps receiving the rest of each gesture.
	 */
	public boolean onTouchEvent(final MotionEvent event) {
		PointF point;
		point = mIOwner.mapMousePoints(event.getX(0), event.getY(0));
		final int x = (int) point.x;
		final int y = (int) point.y;

		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			{
			// Index of the pointer that went down or up; for ACTION_DOWN and ACTION_UP it is 0.
			int i = event.getActionIndex();
			// Primary and secondary pointer variants collapse into a single ACTION_UP or
			// ACTION_DOWN; the pointer id tells them apart.
			final ServerRunner.TouchAction action = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
		         || event.getActionMasked() == MotionEvent.ACTION_UP 
	         ? ServerRunner.TouchAction.ACTION_UP
		         : ServerRunner.TouchAction.ACTION_DOWN;
	
				point = mIOwner.mapMousePoints(event.getX(i), event.getY(i));
				ServerRunner.SendTouch(event.getPointerId(i), action, (int) point.x, (int) point.y,
		                event.getEventTime());
			}
			break;
	 	case MotionEvent.ACTION_MOVE:
			// A move event carries every active pointer, so each one is sent with its own id.
			for (int n = 0; n < event.getPointerCount(); ++n)
			{
				point = mIOwner.mapMousePoints(event.getX(n), event.getY(n));
				ServerRunner.SendTouch(event.getPointerId(n), ServerRunner.TouchAction.ACTION_MOVE,
		                (int) point.x, (int) point.y, event.getEventTime());
			}
			
		 	// throttle drag events to the configured processing time
		 	long now=SystemClock.elapsedRealtime();
			// For example, last_drag 1000, dragprocesstime 50 and now 1030 give dif 20, so the
			// thread sleeps 20 ms; a dif of 1000 or more is not waited out.
			long dif = (last_drag+Config.dragprocesstime-now);
		 	if ((dif > 0) && (dif<1000))
		 	{
		 		try 
		 		{
					Thread.sleep(dif);
				} 
		 		catch (InterruptedException e) 
				{
					
				}
		 	}
		 	// Stamped with the time read before the sleep, so the next window is measured from the
		 	// start of this event.
		 	last_drag=now;
			break;
		case MotionEvent.ACTION_CANCEL:
			// Every pointer still down is reported as cancelled.
			for (int n = 0; n < event.getPointerCount(); ++n)
			{
				point = mIOwner.mapMousePoints(event.getX(n), event.getY(n));
				ServerRunner.SendTouch(event.getPointerId(n), ServerRunner.TouchAction.ACTION_CANCEL,
						(int) point.x, (int) point.y, event.getEventTime());
			}
			break;
	 	}
	 	return true;
	}

	/**
	 * Codes passed to ServerRunner.Key instead of Android keycodes; IGO_KEYCODE_UNICODE is ORed
	 * onto each character key.
	 */
	public static final int IGO_KEYCODE_PREVSCREEN = 4;
	public static final int IGO_KEYCODE_MENU = 200;

	public static final int IGO_KEYCODE_ENTER = 13;
	public static final int IGO_KEYCODE_BACKSPACE = 8;
	public static final int IGO_KEYCODE_LEFT = 37;
	public static final int IGO_KEYCODE_RIGHT = 39;
	public static final int IGO_KEYCODE_UP = 38;
	public static final int IGO_KEYCODE_DOWN = 40;
	public static final int IGO_KEYCODE_UNICODE = 0x10000;

	public boolean onKeyUp(int keyCode, final KeyEvent event)
	{
		Application.D4(logname, "onKeyUp: " + keyCode + "," + event);
		boolean consumed = true;
		// Only events carrying FLAG_FROM_SYSTEM are translated; any other event goes to default
		// View handling.
		if ((event.getFlags() & KeyEvent.FLAG_FROM_SYSTEM) != 0)
		{
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_BACK:
				ServerRunner.Key(IGO_KEYCODE_PREVSCREEN, false);
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				ServerRunner.Key(IGO_KEYCODE_LEFT, false);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				ServerRunner.Key(IGO_KEYCODE_RIGHT, false);
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				ServerRunner.Key(IGO_KEYCODE_UP, false);
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				ServerRunner.Key(IGO_KEYCODE_DOWN, false);
				break;
			case KeyEvent.KEYCODE_ENTER:
				ServerRunner.Key(IGO_KEYCODE_ENTER, false);
				break;
			case KeyEvent.KEYCODE_DEL:
				ServerRunner.Key(IGO_KEYCODE_BACKSPACE, false);
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// The level was already changed on key down; ADJUST_SAME here only shows the
				// volume UI and plays the feedback sound.
				adjustVolume(0);
				break;
			case KeyEvent.KEYCODE_ALT_LEFT:
			case KeyEvent.KEYCODE_ALT_RIGHT:
			case KeyEvent.KEYCODE_SHIFT_LEFT:
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				// Modifier releases go to default handling and do not clear the flags; they stay
				// set until a character key goes up.
				consumed = mIOwner.superonKeyUp(keyCode, event);
				break;
			case KeyEvent.KEYCODE_MENU:
				ServerRunner.Key(IGO_KEYCODE_MENU, false);
				break;
			default:
				// Unlisted system keys go to default handling. Other keys are sent as characters,
				// and then both modifier flags are reset, so a modifier applies to one character
				// only.
				if (event.isSystem())
					consumed = mIOwner.superonKeyUp(keyCode, event);
				else
				{
					ServerRunner.Key(this.charToSend(keyCode, event), false);
					altPressed = false;
					shiftPressed = false;
				}
			}
		}
		else
			consumed = mIOwner.superonKeyUp(keyCode, event);
		return consumed;
	}

	/**
	 * Mirrors onKeyUp with the pressed argument true. Volume keys change the level here, and the
	 * Alt and Shift keys set the flags that charToSend reads.
	 */
	public boolean onKeyDown(int keyCode, final KeyEvent event) {
		Application.D4(logname, "onKeyDown: " + keyCode + "," + event);
		boolean consumed = true;
	 	if ((event.getFlags() & KeyEvent.FLAG_FROM_SYSTEM) != 0)
	 	{
	 		switch (keyCode)
	 		{
	 		case KeyEvent.KEYCODE_BACK:
	 			ServerRunner.Key(IGO_KEYCODE_PREVSCREEN,  true);
	 			break;
	 		case KeyEvent.KEYCODE_DPAD_LEFT:
				ServerRunner.Key(IGO_KEYCODE_LEFT,  true);
				break;
	 		case KeyEvent.KEYCODE_DPAD_RIGHT:
	 			ServerRunner.Key(IGO_KEYCODE_RIGHT,  true);
	 			break;
	 		case KeyEvent.KEYCODE_DPAD_UP:
	 			ServerRunner.Key(IGO_KEYCODE_UP,  true);
	 			break;
	 		case KeyEvent.KEYCODE_DPAD_DOWN:
	 			ServerRunner.Key(IGO_KEYCODE_DOWN,  true);
	 			break;
	 		case KeyEvent.KEYCODE_ENTER:
	 			ServerRunner.Key(IGO_KEYCODE_ENTER,  true);
	 			break;
	 		case KeyEvent.KEYCODE_DEL:
	 			ServerRunner.Key(IGO_KEYCODE_BACKSPACE,  true);
	 			break;
			case KeyEvent.KEYCODE_VOLUME_UP:
				adjustVolume(1);
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				adjustVolume(-1);
				break;
		case KeyEvent.KEYCODE_ALT_LEFT:
			case KeyEvent.KEYCODE_ALT_RIGHT:
				altPressed = true;
				consumed = mIOwner.superonKeyDown(keyCode, event);
				break;
			case KeyEvent.KEYCODE_SHIFT_LEFT:
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				shiftPressed = true;
				consumed = mIOwner.superonKeyDown(keyCode, event);
				break;
			case KeyEvent.KEYCODE_MENU:
				ServerRunner.Key(IGO_KEYCODE_MENU, true);
				break;
			default:
	 			if (event.isSystem())
					consumed = mIOwner.superonKeyDown(keyCode, event);
				else
				{
					// The modifier flags are not reset here, so the matching key up resolves the
					// same character.
					ServerRunner.Key(this.charToSend(keyCode, event), true);
				}
	 		}
	 	}
	 	else consumed = mIOwner.superonKeyDown(keyCode, event);
	 	return consumed;
	}

	/**
	 * Alt, then Shift, chooses the meta state looked up in km; with neither, the event's own
	 * character is used. For example, a character 0x61 is sent as 0x10061.
	 */
	private int charToSend(int keyCode, final  KeyEvent event) {
		int unicode;
		if (altPressed)
			unicode = km.get(keyCode, KeyEvent.META_ALT_ON);
		else if (shiftPressed)
	        unicode = km.get(keyCode, KeyEvent.META_SHIFT_ON);
		else
			unicode = event.getUnicodeChar();  
		return unicode | IGO_KEYCODE_UNICODE;
	}

	/**
	 * A positive sign raises the stream volume, a negative one lowers it and zero keeps it; each
	 * call shows the system volume UI.
	 */
	private void adjustVolume(final int sign)
	{
	 	final AudioManager am = ((AudioManager) mVOwner.getContext().
	 			getSystemService(Context.AUDIO_SERVICE));
	 	am.adjustStreamVolume(Application.getSoundStream(), 
	 			sign > 0 ? AudioManager.ADJUST_RAISE : sign < 0 ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_SAME, 
	 			AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
	}
}
