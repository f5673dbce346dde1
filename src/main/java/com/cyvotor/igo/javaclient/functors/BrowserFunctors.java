package com.cyvotor.igo.javaclient.functors;

import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.browser.InAppBrowser;

/**
 * Registers the "android.browser.*" functors of the in-app browser.
 */
public class BrowserFunctors implements IFunctorCollection {

	private static final String logname = "BrowserFunctors";

	/**
	 * The browser finds the activity through Application itself, so the activity is not kept.
	 */
	public BrowserFunctors(IgoActivity activity) {
	}

	public void registerFunctors() {
		InAppBrowser.INSTANCE.registerFunctors();
	}
}
