/*
 * Tests of the contact and messaging functors and of the intent processers that turn a contact
 * intent into an address for the engine. A fake contacts provider is registered under both the
 * ContactsContract authority and the older "contacts" one, so URIs in either format resolve to a
 * known address. Functors are invoked through App.call just as the engine would invoke them.
 * Results are checked through the intents the activity started and through "CallIgo ..." lines in
 * the NNG log.
 */
package com.cyvotor.igo.javaclient;

import static android.content.Intent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Intents.Insert;

import com.cyvotor.igo.javaclient.intentprocessers.*;
import com.cyvotor.igo.primo.PrimoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	// both authorities: the address in the column each format reads (no row for 404); data/8 is a phone
	public static class Contacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			boolean old = uri.getAuthority().equals("contacts");
			MatrixCursor cursor = new MatrixCursor(new String[] { old ? "data" : StructuredPostal.FORMATTED_ADDRESS });
			// An id of 404 gives an empty cursor, which lets tests try a matching intent that has
			// no address.
			if (!uri.getLastPathSegment().equals("404"))
				cursor.addRow(new Object[] { (old ? "Old St " : "Main St ") + uri.getLastPathSegment() });
			return cursor;
		}

		public String getType(Uri uri) {
			// A view intent without an explicit type is resolved through this method, so data/8
			// resolves to a non-postal type and no processer matches it.
			return uri.getLastPathSegment().equals("8") ? "x/phone" : StructuredPostal.CONTENT_ITEM_TYPE;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void contacts() {
		// Registered before every test so that both URI formats can be queried.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(Contacts.class, "contacts");
	}

	static Intent view(String uri) {
		return new Intent(ACTION_VIEW, Uri.parse(uri));
	}

	static long addresses() {
		// Counts address deliveries so far, so tests can check that an address reached the engine
		// exactly once.
		return ShadowLog.getLogsForTag("NNG").stream().filter(i -> i.msg.startsWith("CallIgo onAddressReceived")).count();
	}

	@Test
	public void sendMailAndSendSmsStartSendToWithTheText() throws Exception {
		ActivityController<PrimoActivity> controller = App.start("");
		ShadowActivity activity = shadowOf(controller.get());
		// The arguments are address, subject and text; they should become a SENDTO intent with a
		// mailto: URI and subject and text extras.
		App.call("android.sendmail", "ann@example.com", "Hello", "See you");
		Intent mail = activity.getNextStartedActivity();
		assertEquals(ACTION_SENDTO + " mailto ann@example.com Hello See you", mail.getAction() + " " + mail.getScheme() + " "
				+ mail.getData().getSchemeSpecificPart() + " " + mail.getStringExtra(EXTRA_SUBJECT) + " " + mail.getStringExtra(EXTRA_TEXT));
		// The arguments are number and body; they should become SENDTO smsto:<number> with an
		// sms_body extra.
		App.call("android.sendsms", "+3612345", "On my way");
		Intent sms = activity.getNextStartedActivity();
		assertEquals(ACTION_SENDTO + " smsto:+3612345 On my way", sms.getAction() + " " + sms.getData() + " " + sms.getStringExtra("sms_body"));
		App.finish(controller);
	}

	@Test
	public void pickContactHandsThePickedAddressToTheEngineUnlessCancelled() throws Exception {
		ActivityController<PrimoActivity> controller = App.start("");
		ShadowActivity activity = shadowOf(controller.get());
		App.call("android.pickcontact");
		Intent pick = activity.getNextStartedActivityForResult().intent;
		assertEquals(ACTION_PICK + " " + StructuredPostal.CONTENT_URI, pick.getAction() + " " + pick.getData());
		// A cancelled pick delivers nothing, even though the result carries a valid data URI.
		activity.receiveResult(pick, Activity.RESULT_CANCELED, new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
		App.call("android.pickcontact");
		// The second pick's result is delivered against the first pick's intent. The count of 1
		// that follows shows the cancelled data/7 never reached the engine.
		activity.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/9")));
		App.waitEngineGot("CallIgo onAddressReceived(Main St 9)");
		assertEquals(1, addresses());
		App.finish(controller);
	}

	@Test
	public void addContactStartsTheInsertScreenAndSendsTheCallbackOkOrCancelled() throws Exception {
		ActivityController<PrimoActivity> controller = App.start("");
		ShadowActivity activity = shadowOf(controller.get());
		// The arguments are name, postal address and the name of the engine callback that receives
		// OK or CANCELLED.
		App.call("android.addcontact", "Ann", "Main St 7", "onAdded");
		Intent insert = activity.getNextStartedActivityForResult().intent;
		assertEquals(Insert.ACTION + " Ann Main St 7", insert.getAction() + " " + insert.getStringExtra(Insert.NAME) + " "
				+ insert.getStringExtra(Insert.POSTAL));
		activity.receiveResult(insert, Activity.RESULT_OK, null);
		App.waitEngineGot("CallIgo onAdded(OK)");
		App.call("android.addcontact", "Bob", "Old St 5", "onAdded");
		activity.receiveResult(insert, Activity.RESULT_CANCELED, null);
		App.waitEngineGot("CallIgo onAdded(CANCELLED)");
		App.finish(controller);
	}

	@Test
	public void viewIntentsHandTheAddressToTheEngineAtLaunchOnceAndThroughOnNewIntent() throws Exception {
		Intent[] intents = { view("content://com.android.contacts/data/7"), view("content://contacts/contact_methods/5"),
				new Intent(ACTION_VIEW).putExtra(EXTRA_TEXT, "HTC St 3") };
		String[] addresses = { "Main St 7", "Old St 5", "HTC St 3" };
		// Each pass launches with one format, then sends a non-contact http view that must be
		// ignored, then sends the next format. Because (i + 1) % 3 wraps around, the pass with i =
		// 2 follows HTC St 3 with Main St 7. A count of 2 shows the launch intent was handled only
		// once.
		for (int i = 0; i < 3; i++) {
			// Clearing the log per pass keeps addresses() counting only this pass's deliveries.
			ShadowLog.clear();
			App.phone("");
			ActivityController<PrimoActivity> controller = Robolectric.buildActivity(PrimoActivity.class, intents[i]).setup();
			App.waitEngineGot("CallIgo onAddressReceived(" + addresses[i] + ")");
			controller.newIntent(view("http://example.com/x"));
			// The intent is copied, so the array entry is not reused.
			controller.newIntent(new Intent(intents[(i + 1) % 3]));
			App.waitEngineGot("CallIgo onAddressReceived(" + addresses[(i + 1) % 3] + ")");
			assertEquals(2, addresses());
			App.finish(controller);
		}
	}

	@Test
	public void anIntentReceivedBeforeTheLoaderChecksIsProcessedOnce() throws Exception {
		App.phone("");
		ActivityController<PrimoActivity> controller;
		// While the lock is held, both the launch intent and the newer intent arrive before the
		// loader picks up the latest one; only the HTC address should be delivered.
		synchronized ("IntentLock") { // the loader takes the latest intent under this lock
			controller = Robolectric.buildActivity(PrimoActivity.class, view("http://example.com/x")).setup();
			controller.newIntent(new Intent(ACTION_VIEW).putExtra(EXTRA_TEXT, "HTC St 3"));
		}
		App.waitFor(() -> Application.getMapView() != null);
		// A connectivity broadcast provides a later engine call to wait for before counting
		// deliveries.
		Application.anApplication.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		App.waitEngineGot("CallIgo onNetworkStatusChanged");
		assertEquals(1, addresses());
		App.finish(controller);
	}

	@Test
	public void eachProcesserMatchesItsOwnIntentsAndRefusesOthers() {
		PrimoActivity activity = Robolectric.buildActivity(PrimoActivity.class).get();
		// Each expected string holds one digit per processer, in this order, with 1 for a match.
		// data/7 with no type gives "100". data/8 gives "000" because the provider types it as a
		// phone, unless the intent sets the postal type itself.
		IIntentProcesser[] processers = { new ViewContactAddressProcesser(activity), new OldFormatContactAddressProcesser(activity),
				new HTCContactAddressProcesser(activity) };
		Object[][] cases = { { view("content://com.android.contacts/data/postals/8"), "100" },
				{ view("content://com.android.contacts/data/7"), "100" }, { view("content://com.android.contacts/data/8"), "000" },
				{ new Intent(ACTION_VIEW).setDataAndType(Uri.parse("content://com.android.contacts/data/8"), StructuredPostal.CONTENT_ITEM_TYPE), "100" },
				{ new Intent(ACTION_EDIT, Uri.parse("content://com.android.contacts/data/7")), "000" },
				{ view("content://contacts/contact_methods/5"), "010" }, { view("content://contacts/people/1/contact_methods/5"), "010" },
				{ view("content://contacts/phones/5"), "000" }, { view("content://contacts"), "000" },
				{ new Intent(ACTION_VIEW).putExtra(EXTRA_TEXT, "HTC St 3"), "001" }, { new Intent(ACTION_VIEW).putExtra(EXTRA_TEXT, ""), "000" },
				{ new Intent(ACTION_SEND).putExtra(EXTRA_TEXT, "HTC St 3"), "000" }, { new Intent(ACTION_VIEW), "000" } };
		for (Object[] c : cases) {
			String matched = "";
			for (IIntentProcesser p : processers)
				matched += p.matchesIntent((Intent) c[0]) ? 1 : 0;
			assertEquals(c[0].toString(), c[1], matched);
		}
		// a matching intent without an address is not handled
		assertFalse(processers[0].processIntent(view("content://com.android.contacts/data/404")));
		assertFalse(processers[1].processIntent(view("content://contacts/contact_methods/404")));
	}
}
