/*
 * Callback interface with one method taking an IgoActivity.
 */
package com.cyvotor.igo.javaclient;

public interface OnActivityDestroyedListener {
	void onActivityDestroyed(IgoActivity activity);
}
