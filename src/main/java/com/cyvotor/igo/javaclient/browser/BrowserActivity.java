/*
 * A full-screen activity that shows the URL held by InAppBrowser in a WebView with JavaScript on,
 * under a bar of buttons built from the "buttonData" intent extra. On creation it registers itself
 * with InAppBrowser. Page starts, button taps and cancellation are all reported through
 * InAppBrowser to the single open-page callback. finishBrowser sets a flag so that the later
 * onDestroy stays silent. Any other destruction, except a configuration change, reports CANCELLED.
 * The Back key walks the WebView history before it leaves the activity.
 */
package com.cyvotor.igo.javaclient.browser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.R;

import java.io.Serializable;
import java.util.ArrayList;

public class BrowserActivity extends Activity {

	private static final String logname = "BrowserActivity";

	private String      urlToLoad = null;
	
	WebView webView;

	WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onLoadResource (WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Application.D4(logname, "onPageStarted " + url);
			// Every page start, including the first load from onCreate, passes its URL to the
			// open-page callback.
			InAppBrowser.INSTANCE.callOpenPageCallback(url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Application.D4(logname, "onPageFinished " + url);
		}

		@Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
			Application.D4(logname, "onReceivedError " + description);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
			Application.D4(logname, String.format("onReceivedHttpAuthRequest handler = '%s', realm = '%s'", handler, realm));
		}
		
	};
	
	
	WebChromeClient webChromeClient = new WebChromeClient() {
		public void onProgressChanged(WebView view, int progress) {
			super.onProgressChanged(view, progress);
			Application.D4(logname, String.format("progress = %d", progress));
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
			Application.D4(logname, String.format("onCreateWindow"));
			return super.onCreateWindow(view, dialog, userGesture, resultMsg);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			Application.D4(logname, String.format("onJsAlert"));
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			Application.D4(logname, String.format("onJsPrompt"));
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFinishedManually = false;

		// InAppBrowser.show stores the URL before it starts this activity; if the activity is
		// started any other way, creation fails here.
		urlToLoad = InAppBrowser.INSTANCE.getUrl();
		if (urlToLoad == null)
			throw new IllegalStateException("No URL specified");
		
		// This registration lets InAppBrowser.close find and finish this instance; a browser
		// created later replaces it.
		InAppBrowser.INSTANCE.setBrowser(this);
		
		// Android requires window features to be requested before setContentView, which comes a
		// few steps below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Application.D4(logname, "Url to load: " + urlToLoad);

		LayoutInflater inflater = getLayoutInflater();
		View content = inflater.inflate(R.layout.inapp_browser, null);
		CookieSyncManager.createInstance(this);
		webView = (WebView) content.findViewById(R.id.webView);

		setContentView(content);
		
        @SuppressWarnings("unchecked")
		ArrayList<ButtonData> buttons = (ArrayList<ButtonData>) getIntent().getSerializableExtra("buttonData");
        
		if (buttons != null && buttons.size() > 0) {
        	// Add buttons
        	RelativeLayout buttonBar = (RelativeLayout) content.findViewById(R.id.buttonBar);
        	
          	// Each button is aligned only to the top of the bar and not to its siblings, so two
          	// buttons with the same position overlap.
          	for (int i = 0; i < buttons.size(); i++) {
				ButtonData bd = buttons.get(i);
				Button button = new Button(this, null, android.R.attr.buttonStyleSmall);
				button.setText(bd.buttonText);
				button.setMinimumWidth(100);
				LayoutParams layoutParams =
					new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutParams.leftMargin = 1;
				layoutParams.rightMargin = 1;
				layoutParams.topMargin = 3;
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				// TopRight pins to the right edge, and TopCenter adds no horizontal rule. Any
				// other value, TopLeft or an unknown one, pins to the left edge.
				switch(bd.positionID) {
				case ButtonData.TopCenter :
					// no horizontal alignment rule
					break;
				case ButtonData.TopRight :
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					break;
				default :
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					break;
				}
				button.setLayoutParams(layoutParams);
				// The tag carries the callback ID to the click handler, which sends it to the
				// open-page callback in place of a URL.
				button.setTag(bd.callbackID);
				
				button.setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							InAppBrowser.INSTANCE.onButtonPressed((String) v.getTag());
						}
					});
				
				buttonBar.addView(button);
			}
		}
      	
		// CookieManager is shared by the whole app, so this clears cookies for every WebView in
		// the process, not just this one.
		CookieManager.getInstance().removeAllCookie();

		webView.getSettings().setJavaScriptEnabled(true);
		
		Application.D4(logname, "User agent: " + webView.getSettings().getUserAgentString());
		
		webView.setWebViewClient(webViewClient);

		// The URL is loaded only after the client is set, so onPageStarted also fires for this
		// first page.
		webView.loadUrl(urlToLoad);

	}


	/**
	 * Returns true when Back is used for history navigation. Otherwise the default handling runs,
	 * and for Back this finishes the activity, so onDestroy reports CANCELLED.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean result = true;
	    if((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()){
	        webView.goBack();
	    } else {
	        result = super.onKeyDown(keyCode, event);
	    }
	    return result;
	}	
	
	/**
	 * Set to true only by finishBrowser; onDestroy reads it to tell a requested close from the
	 * user leaving.
	 */
	private boolean mFinishedManually = false;
	
	/**
	 * Serializable so that InAppBrowser can pass the button list as an intent extra.
	 */
	public static class ButtonData implements  Serializable {
		public final static int TopLeft = 1;
		public final static int TopCenter = 2;
		public final static int TopRight = 3;
		
		// Position in the button bar
		public final int positionID;
		// Text to be shown on button
		public final String buttonText;
		// Callback to be executed when button is pressed
		public final String callbackID;
		
		public ButtonData(int positionID, String buttonText, String callbackID) {
			this.positionID = positionID;
			this.buttonText = buttonText;
			this.callbackID = callbackID;
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any destruction that did not go through finishBrowser() sends CANCELLED to the open-page
		// callback, except a recreation for a configuration change such as a rotation.
		if (!mFinishedManually && !isChangingConfigurations())
			InAppBrowser.INSTANCE.onBrowserCancelled(this);
	}

	
	
	/**
	 * Called from InAppBrowser.close. The flag is set before finish so the later onDestroy sees
	 * it, and the isFinishing check avoids a second finish call.
	 */
	void finishBrowser() {
		mFinishedManually = true;
		Application.D4(logname, "Finishing browser");
		if (!isFinishing())
			finish();
	}
	
}
