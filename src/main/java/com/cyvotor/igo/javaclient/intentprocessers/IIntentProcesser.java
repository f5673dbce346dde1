package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;

/**
 * Handles an intent the activity was started or resumed with.
 */
public interface IIntentProcesser {
	boolean matchesIntent(Intent intent);
	/**
	 * @return true if the intent was handled.
	 */
	boolean processIntent(Intent intent);
}
