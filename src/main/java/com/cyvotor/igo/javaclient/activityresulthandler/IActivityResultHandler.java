package com.cyvotor.igo.javaclient.activityresulthandler;

import android.content.Intent;

/**
 * Handles the result of the activity started with its request code.
 */
public interface IActivityResultHandler {
	int getHandledRequestCode();
	void handleActivityResult(int resultCode, Intent data);
}
