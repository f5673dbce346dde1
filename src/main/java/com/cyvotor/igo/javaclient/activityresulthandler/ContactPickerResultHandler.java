/*
 * Turns the contact picker's result into an address for the engine. The picked data URI is wrapped
 * in a new VIEW intent and handed to ViewContactAddressProcesser, so picked and viewed addresses
 * share one query and one engine call.
 */
package com.cyvotor.igo.javaclient.activityresulthandler;

import android.app.Activity;
import android.content.Intent;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.intentprocessers.ViewContactAddressProcesser;

/**
 * Result of "android.pickcontact": the picked postal address goes to the engine the same way as
 * a VIEW intent on it would.
 */
public class ContactPickerResultHandler implements IActivityResultHandler {

	private static final String logname = "ContactPickerResultHandler";

	/**
	 * Must equal the code MailSmsContacts.pickContact passes to startActivityForResult, since the
	 * result is routed here by getHandledRequestCode.
	 */
	public static final int REQUEST_CODE = 1001;

	private final IgoActivity mActivity;

	public ContactPickerResultHandler(IgoActivity activity) {
		mActivity = activity;
	}

	public int getHandledRequestCode() {
		return REQUEST_CODE;
	}

	public void handleActivityResult(int resultCode, Intent data) {
		// A cancelled pick, or a result without a data URI, stops here and nothing reaches the
		// engine.
		if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
			Application.D3(logname, "handleActivityResult: no contact picked, resultCode = " + resultCode);
			return;
		}
		Application.D3(logname, "handleActivityResult: picked " + data.getData());
		// processIntent is called without matchesIntent, so the URI's type is not checked; false
		// means the query gave no address.
		if (!new ViewContactAddressProcesser(mActivity).processIntent(new Intent(Intent.ACTION_VIEW, data.getData()))) {
			Application.D2(logname, "handleActivityResult: no address read from " + data.getData());
		}
	}
}
