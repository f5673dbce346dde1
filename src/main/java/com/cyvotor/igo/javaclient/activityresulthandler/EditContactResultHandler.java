/*
 * Reports how the new-contact screen ended to the engine function kept by
 * MailSmsContacts.addContact. RESULT_OK maps to "OK", and any other result code maps to
 * "CANCELLED".
 */
package com.cyvotor.igo.javaclient.activityresulthandler;

import android.app.Activity;
import android.content.Intent;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.types.CString;
import com.cyvotor.igo.javaclient.functors.MailSmsContacts;

/**
 * Result of "android.addcontact": tells the callback kept by MailSmsContacts "OK" or "CANCELLED".
 */
public class EditContactResultHandler implements IActivityResultHandler {

	private static final String logname = "EditContactResultHandler";

	public static final int REQUEST_CODE = 1002;

	private final MailSmsContacts mMailSmsContacts;

	/**
	 * The activity argument is not kept; this must be the same MailSmsContacts instance whose
	 * addContact ran, or the callback read here is wrong.
	 */
	public EditContactResultHandler(IgoActivity activity, MailSmsContacts mailSmsContacts) {
		mMailSmsContacts = mailSmsContacts;
	}

	public int getHandledRequestCode() {
		return REQUEST_CODE;
	}

	public void handleActivityResult(int resultCode, Intent data) {
		// The callback is read when the result arrives, so a later addContact replaces it; null
		// means addContact got a null or empty callback.
		String callback = mMailSmsContacts.getAddContactCallback();
		String result = resultCode == Activity.RESULT_OK ? "OK" : "CANCELLED";
		if (callback == null) {
			Application.D2(logname, "handleActivityResult: " + result + ", but no callback kept");
			return;
		}
		Application.D3(logname, "handleActivityResult: " + callback + "(" + result + ")");
		// The call is only queued by AndroidGo and reaches the engine later, from the status
		// thread.
		AndroidGo.getInstance().callIgo(callback, null, new CString(result));
	}
}
