/*
 * Passes the call state to the engine's onPhoneStateChanged as the string idle, ringing or
 * offhook. onReceive maps the broadcast's EXTRA_STATE string to a CALL_STATE constant and hands it
 * to processState. getState reads the current state directly, and its result can also be passed to
 * processState. States it does not know are logged and not sent.
 */
package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.types.CString;
import com.cyvotor.igo.javaclient.receiver.ReceiverBase;

/**
 * Tells the engine the phone's call state: idle, ringing or offhook.
 */
public class PhoneIntentReceiver extends ReceiverBase {
	/**
	 * A single instance of this class (use it as Singleton).
	 */
	public static final PhoneIntentReceiver instance = new PhoneIntentReceiver();
	private static final String logname = "PhoneIntentReceiver";

	private PhoneIntentReceiver() {
		super(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
	}

	/**
	 * The current call state (TelephonyManager.CALL_STATE_*). Idle when there is no telephony or
	 * the state may not be read.
	 */
	public static int getState() {
		int state = TelephonyManager.CALL_STATE_IDLE;
		// Uses anApplication, so the Application must be created first.
		TelephonyManager tm = (TelephonyManager) Application.anApplication.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			try {
				state = tm.getCallState();
			} catch (SecurityException e) {
				Application.D2(logname, "getState: call state not readable", e);
			}
		}
		Application.D5(logname, "getState " + state);
		return state;
	}

	/**
	 * Tells the engine the given call state (TelephonyManager.CALL_STATE_*).
	 */
	public static void processState(int state) {
		String name;
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			name = "idle";
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			name = "ringing";
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			name = "offhook";
			break;
		// Any other value, for example -1, is logged and the engine is not called.
		default:
			Application.D2(logname, "processState: unknown state " + state);
			return;
		}
		Application.D5(logname, "onPhoneStateChanged " + name);
		AndroidGo.getInstance().callIgo("onPhoneStateChanged", null, new CString(name));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Application.D5(logname, intent.toString());
		if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
			return;
		}
		// Null when the extra is absent, which falls through to the unknown case below.
		String extra = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		int state;
		if (TelephonyManager.EXTRA_STATE_IDLE.equals(extra)) {
			state = TelephonyManager.CALL_STATE_IDLE;
		} else if (TelephonyManager.EXTRA_STATE_RINGING.equals(extra)) {
			state = TelephonyManager.CALL_STATE_RINGING;
		} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(extra)) {
			state = TelephonyManager.CALL_STATE_OFFHOOK;
		} else {
			Application.D2(logname, "onReceive: unknown state " + extra);
			return;
		}
		processState(state);
	}
}
