package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.types.CString;

/**
 * ACTION_VIEW whose extras carry the address itself as text (Intent.EXTRA_TEXT), as HTC's
 * contacts app sends it: that text goes to the engine.
 */
public class HTCContactAddressProcesser implements IIntentProcesser {

	private static final String logname = "HTCContactAddressProcesser";

	public HTCContactAddressProcesser(IgoActivity activity) {
	}

	public boolean matchesIntent(Intent intent) {
		return Intent.ACTION_VIEW.equals(intent.getAction()) && getAddress(intent) != null;
	}

	public boolean processIntent(Intent intent) {
		String address = getAddress(intent);
		if (address == null) {
			Application.D2(logname, "processIntent: no address text in " + intent);
			return false;
		}
		Application.D3(logname, "processIntent: address from the extras");
		AndroidGo.getInstance().callIgo("onAddressReceived", null, new CString(address));
		return true;
	}

	/**
	 * @return the non-empty String in Intent.EXTRA_TEXT, or null.
	 */
	private static String getAddress(Intent intent) {
		String text;
		try {
			// null when the extra is missing or is not a String
			text = intent.getStringExtra(Intent.EXTRA_TEXT);
		} catch (RuntimeException e) {
			// extras that cannot be unparcelled
			Application.D2(logname, "getAddress: unreadable extras", e);
			return null;
		}
		return text == null || text.length() == 0 ? null : text;
	}
}
