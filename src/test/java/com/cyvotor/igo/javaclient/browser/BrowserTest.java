/*
 * Tests the in-app browser driven by the android.browser calls. show starts a BrowserActivity with
 * a URL and a callback name. Buttons added beforehand appear in its button bar, and clicks and
 * page starts are reported to the engine through the callback. A callback prefixed "ui." arrives
 * through CallUI without the prefix; any other callback arrives through CallIgo. A browser left
 * with the back key reports CANCELLED, while a rotation or close() does not. Bad arguments to
 * show, and close with no browser open, throw without starting anything.
 */
package com.cyvotor.igo.javaclient.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.cyvotor.igo.javaclient.App;
import com.cyvotor.igo.javaclient.R;
import com.cyvotor.igo.primo.PrimoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
	/**
	 * Robolectric only records the started intent, so the helper checks its target class and
	 * builds the BrowserActivity from that same intent.
	 */
	private static ActivityController<BrowserActivity> show(PrimoActivity activity, String url, String callback) throws Exception {
		App.call("android.browser.show", url, callback);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(BrowserActivity.class, intent).setup();
	}

	/**
	 * Sends a full key press, down then up, as the system would.
	 */
	private static void back(BrowserActivity browser) {
		browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void browserShowsThePageWithButtonsAndReportsToTheEngine() throws Exception {
		ActivityController<PrimoActivity> controller = App.start("");
		// InAppBrowser is a shared INSTANCE, so buttons from earlier calls are removed first.
		App.call("android.browser.removeButtons");
		App.call("android.browser.addButton", 1, "Back", "b1");
		App.call("android.browser.addButton", 3, "Done", "b3");
		ActivityController<BrowserActivity> first = show(controller.get(), "http://x/1", "ui.onPage");
		BrowserActivity browser = first.get();
		WebView web = browser.webView;
		assertEquals("http://x/1", shadowOf(web).getLastLoadedUrl());
		ViewGroup bar = browser.findViewById(R.id.buttonBar);
		// Child 0 of the bar is not one of the added buttons; the two added buttons follow at 1
		// and 2.
		Button left = (Button) bar.getChildAt(1), right = (Button) bar.getChildAt(2);
		assertEquals("Back Done", left.getText() + " " + right.getText());
		int[] leftRules = ((RelativeLayout.LayoutParams) left.getLayoutParams()).getRules();
		int[] rightRules = ((RelativeLayout.LayoutParams) right.getLayoutParams()).getRules();
		// Slot 1 aligns to the parent's left and top, slot 3 to its right and not its left.
		assertTrue(leftRules[RelativeLayout.ALIGN_PARENT_LEFT] != 0 && rightRules[RelativeLayout.ALIGN_PARENT_RIGHT] != 0);
		assertTrue(leftRules[RelativeLayout.ALIGN_PARENT_TOP] != 0 && rightRules[RelativeLayout.ALIGN_PARENT_LEFT] == 0);
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://x/2", null);
		right.performClick();
		App.waitEngineGot("CallUI onPage(b3)");
		// The page report was sent before the click, so it must already be there once b3 has
		// arrived.
		assertTrue(App.engineGot("CallUI onPage(http://x/2)"));
		// back walks the history, then leaves: a browser left by the user reports CANCELLED
		shadowOf(web).pushEntryToHistory("http://x/1");
		shadowOf(web).pushEntryToHistory("http://x/2");
		// With two history entries the first back goes back once and keeps the activity open.
		back(browser);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(browser.isFinishing());
		// The second back has no history left and finishes; CANCELLED follows only after the
		// activity is destroyed.
		back(browser);
		assertTrue(browser.isFinishing());
		first.pause().stop().destroy();
		App.waitEngineGot("CallUI onPage(CANCELLED)");

		// without "ui." the callback goes through CallIgo; neither a rotation nor close() reports
		// CANCELLED
		ActivityController<BrowserActivity> second = show(controller.get(), "http://x/3", "onPage");
		// recreate stands for a rotation; the WebView is read again from the new instance.
		second.recreate();
		web = second.get().webView;
		App.call("android.browser.close");
		assertTrue(second.get().isFinishing());
		second.pause().stop().destroy();
		// A page start after close and destroy is still reported, here through CallIgo because the
		// callback has no "ui." prefix.
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://x/4", null);
		App.waitEngineGot("CallIgo onPage(http://x/4)");
		assertFalse(App.engineGot("CallIgo onPage(CANCELLED)"));
		App.finish(controller);
	}

	@Test
	public void showAndCloseRejectBadCalls() throws Exception {
		ActivityController<PrimoActivity> controller = App.start("");
		InAppBrowser browser = InAppBrowser.INSTANCE;
		// A null URL throws NullPointerException; an empty URL and a null or empty callback throw
		// IllegalArgumentException. close() with no browser shown throws IllegalStateException,
		// and no activity is started by any of these.
		assertThrows(NullPointerException.class, () -> browser.show(null, "onPage"));
		assertThrows(IllegalArgumentException.class, () -> browser.show("", "onPage"));
		assertThrows(IllegalArgumentException.class, () -> browser.show("http://x", null));
		assertThrows(IllegalArgumentException.class, () -> browser.show("http://x", ""));
		assertThrows(IllegalStateException.class, () -> browser.close());
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		App.finish(controller);
	}
}
