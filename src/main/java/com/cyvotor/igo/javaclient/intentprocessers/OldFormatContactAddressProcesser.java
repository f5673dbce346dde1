package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.types.CString;

import java.util.List;

/**
 * ACTION_VIEW on a postal address of the old contacts provider, e.g.
 * content://contacts/contact_methods/5 or content://contacts/people/1/contact_methods/5: the
 * "data" column (the old ContactMethods.DATA) goes to the engine.
 */
public class OldFormatContactAddressProcesser implements IIntentProcesser {

	private static final String logname = "OldFormatContactAddressProcesser";

	/**
	 * Authority and address column of the old android.provider.Contacts API.
	 */
	private static final String AUTHORITY = "contacts";
	private static final String DATA = "data";

	private final IgoActivity mActivity;

	public OldFormatContactAddressProcesser(IgoActivity activity) {
		mActivity = activity;
	}

	public boolean matchesIntent(Intent intent) {
		if (!Intent.ACTION_VIEW.equals(intent.getAction()))
			return false;
		Uri uri = intent.getData();
		if (uri == null || !AUTHORITY.equals(uri.getAuthority()))
			return false;
		List<String> segments = uri.getPathSegments();
		if (segments.isEmpty())
			return false;
		String first = segments.get(0);
		return "contact_methods".equals(first) || "people".equals(first);
	}

	public boolean processIntent(Intent intent) {
		Uri uri = intent.getData();
		String address = uri == null ? null : readAddress(uri);
		if (address == null || address.length() == 0) {
			Application.D2(logname, "processIntent: no address in " + uri);
			return false;
		}
		Application.D3(logname, "processIntent: address read from " + uri);
		AndroidGo.getInstance().callIgo("onAddressReceived", null, new CString(address));
		return true;
	}

	/**
	 * @return the "data" column of the first row of uri, or null.
	 */
	private String readAddress(Uri uri) {
		Cursor cursor = null;
		try {
			cursor = mActivity.getContentResolver().query(uri, new String[] { DATA }, null, null, null);
			if (cursor == null || !cursor.moveToFirst())
				return null;
			int column = cursor.getColumnIndex(DATA);
			return column < 0 || cursor.isNull(column) ? null : cursor.getString(column);
		} catch (Exception e) {
			// e.g. SecurityException without the contacts permission, or a provider without
			// that column
			Application.D1(logname, "readAddress: cannot query " + uri, e);
			return null;
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
