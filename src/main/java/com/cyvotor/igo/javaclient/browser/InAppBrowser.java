/*
 * A singleton that exposes the in-app browser to AndroidGo as four functors. Buttons from
 * addButton build up in one list, which is kept across shows until removeButtons clears it. show
 * stores the URL and callback, then starts BrowserActivity; the activity reads the URL through
 * getUrl and registers through setBrowser. Page URLs, button callback IDs and CANCELLED all reach
 * the caller through callOpenPageCallback as a single string argument.
 */
package com.cyvotor.igo.javaclient.browser;

import android.content.Intent;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.types.CString;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;

import java.util.ArrayList;

public enum InAppBrowser implements IFunctorCollection {
	INSTANCE;

	private static final String logname = "InAppBrowser";
	
	public void registerFunctors() {
		AndroidGo androidPart = AndroidGo.getInstance();
		androidPart.registerFunctor("android.browser.show", this, "show");
		androidPart.registerFunctor("android.browser.close", this, "close");
		androidPart.registerFunctor("android.browser.removeButtons", this, "removeButtons");
		androidPart.registerFunctor("android.browser.addButton", this, "addButton");	
	}
	
	private ArrayList<BrowserActivity.ButtonData> mButtonData = new ArrayList<BrowserActivity.ButtonData>();

	
	private String mUrl      = null;

	private String mCallbackFunc = null;
	/**
	 * Chooses whether the callback goes through callUI or callIgo; set on each show.
	 */
	private Boolean mUICall = true;
	private final static String CANCELLED = "CANCELLED";
	
	public void show(String url, String openPageCallback) 
		throws IllegalStateException {

		if (url == null)
			throw new NullPointerException("Url parameter can't be null");

		if (url.length() == 0)
			throw new IllegalArgumentException("Url can't be empty !");
		mUrl = url;

		if (openPageCallback == null || openPageCallback.length() == 0)
			throw new IllegalArgumentException("openPageCallback must be supplied !");

		mCallbackFunc = openPageCallback;
		
		mUICall = false;
		
		// For example, "ui.onPage" calls "onPage" through callUI, while "nav.onPage" is called
		// unchanged through callIgo.
		if (mCallbackFunc.startsWith("ui.")) {
			mCallbackFunc = mCallbackFunc.substring("ui.".length());
			mUICall = true;
		}

		Intent browserIntent = new Intent(Application.getIgoActivity(), BrowserActivity.class);
		// The buttons added so far go with the intent, so addButton calls made after show do not
		// reach the open browser.
		browserIntent.putExtra("buttonData", mButtonData);
		Application.getIgoActivity().startActivity(browserIntent);
}

	public void close() 
		throws IllegalStateException {

		if (mCurrentBrowser == null)
			throw new IllegalStateException("No browser to close");

		Application.D4(logname, "Closing browser");

		mCurrentBrowser.finishBrowser();
		// Clearing the reference makes a second close throw until another browser registers.
		mCurrentBrowser = null;
	}
	
	/**
	 * Adds button to browser UI. 
	 * Must be called before calling <code>android.browser.show</code>. 
	 *
	 * @param positionID     1 - top left, 2 - top center, 3 - top right
	 * @param buttonText     Text to show on button
	 * @param onButtonClickCallback  Callback to be executed when button is clicked
	 */
	public void addButton (int positionID, String buttonText, String onButtonClickCallback) {
		mButtonData.add(new BrowserActivity.ButtonData(positionID, buttonText, onButtonClickCallback));
	}

	/**
	 * Removes all buttons added via <code>android.browser.addButton</code> functor
	 */
	public void removeButtons () {
		mButtonData.clear();
	}
	
	String getUrl() {
		return mUrl;
	}
	
	private BrowserActivity mCurrentBrowser = null;
	void setBrowser(BrowserActivity activity) {
		mCurrentBrowser = activity;
	}

	void onBrowserCancelled(BrowserActivity activity) {
		// "CANCELLED" is sent in place of a URL. A newer browser opened since stays registered.
		callOpenPageCallback(CANCELLED);
		// Checking the instance keeps a newer browser registered when an older one is destroyed
		// after it.
		if (mCurrentBrowser == activity)
			mCurrentBrowser = null;
	}
	
	void onButtonPressed(String callback_id) {
		callOpenPageCallback(callback_id);
	}
	
	
	/**
	 * The argument is a page URL, a button callback ID or CANCELLED, depending on the caller.
	 */
	void callOpenPageCallback(String url) {
		AndroidGo androidPart = AndroidGo.getInstance();
		if (mUICall)
			androidPart.callUI(mCallbackFunc, null, new CString(url));
		else
			androidPart.callIgo(mCallbackFunc, null, new CString(url));
	}

}
