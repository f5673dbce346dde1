package com.cyvotor.igo.javaclient.functors;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.activityresulthandler.ContactPickerResultHandler;
import com.cyvotor.igo.javaclient.activityresulthandler.EditContactResultHandler;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

/**
 * Mail, SMS and contact functors. The results of the contact screens come back through
 * ContactPickerResultHandler and EditContactResultHandler.
 */
public class MailSmsContacts implements IFunctorCollection {

	private static final String logname = "MailSmsContacts";

	private final IgoActivity mActivity;
	/**
	 * The engine function to tell how the last "android.addcontact" ended; null when none.
	 */
	private volatile String mAddContactCallback = null;

	public MailSmsContacts(IgoActivity activity) {
		mActivity = activity;
	}

	public void registerFunctors() {
		AndroidGo androidPart = AndroidGo.getInstance();
		androidPart.registerFunctor("android.sendmail", this, "sendMail");
		androidPart.registerFunctor("android.sendsms", this, "sendSms");
		androidPart.registerFunctor("android.pickcontact", this, "pickContact");
		androidPart.registerFunctor("android.addcontact", this, "addContact");
	}

	/**
	 * Java part of the "android.sendmail" functor: opens a mail app with the message filled in.
	 */
	public void sendMail(String to, String subject, String body) {
		Application.D3(logname, "sendMail: to " + to);
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (to == null ? "" : Uri.encode(to))));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		try {
			mActivity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Application.D2(logname, "sendMail: no mail app", e);
		}
	}

	/**
	 * Java part of the "android.sendsms" functor: opens a messaging app with the text filled in.
	 */
	public void sendSms(String number, String text) {
		Application.D3(logname, "sendSms: to " + number);
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (number == null ? "" : number)));
		intent.putExtra("sms_body", text);
		try {
			mActivity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Application.D2(logname, "sendSms: no messaging app", e);
		}
	}

	/**
	 * Java part of the "android.pickcontact" functor: lets the user pick a postal address; the
	 * result goes to ContactPickerResultHandler.
	 */
	public void pickContact() {
		Application.D3(logname, "pickContact");
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI);
		try {
			mActivity.startActivityForResult(intent, ContactPickerResultHandler.REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			Application.D2(logname, "pickContact: no contact picker", e);
		}
	}

	/**
	 * Java part of the "android.addcontact" functor: opens the new-contact screen with the name
	 * and postal address filled in. EditContactResultHandler tells callback "OK" or "CANCELLED".
	 */
	public void addContact(String name, String address, String callback) {
		Application.D3(logname, "addContact: " + name + ", callback: " + callback);
		mAddContactCallback = (callback == null || callback.length() == 0) ? null : callback;
		Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
		intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
		intent.putExtra(ContactsContract.Intents.Insert.POSTAL, address);
		try {
			mActivity.startActivityForResult(intent, EditContactResultHandler.REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			Application.D2(logname, "addContact: no contact editor", e);
		}
	}

	/**
	 * The callback of the last "android.addcontact", or null.
	 */
	public String getAddContactCallback() {
		return mAddContactCallback;
	}
}
