/*
 * Decides whether a VIEW intent points at a postal address in the contacts provider, then reads
 * one address column from it and queues it to the engine as onAddressReceived. matchesIntent
 * checks the authority, then the URI prefix, and only then the MIME type. processIntent queries
 * the provider and sends nothing when the column is empty. A subclass chooses another column
 * through the protected constructor.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.types.CString;

/**
 * ACTION_VIEW on a postal address of the contacts provider, e.g.
 * content://com.android.contacts/data/5 of type StructuredPostal.CONTENT_ITEM_TYPE: the formatted
 * address goes to the engine.
 */
public class ViewContactAddressProcesser implements IIntentProcesser {

	private static final String logname = "ViewContactAddressProcesser";

	private final IgoActivity mActivity;
	/**
	 * The column that holds the address.
	 */
	private final String mColumn;

	public ViewContactAddressProcesser(IgoActivity activity) {
		this(activity, StructuredPostal.FORMATTED_ADDRESS);
	}

	protected ViewContactAddressProcesser(IgoActivity activity, String column) {
		mActivity = activity;
		mColumn = column;
	}

	public boolean matchesIntent(Intent intent) {
		if (!Intent.ACTION_VIEW.equals(intent.getAction()))
			return false;
		Uri uri = intent.getData();
		if (uri == null || !ContactsContract.AUTHORITY.equals(uri.getAuthority()))
			return false;
		String postals = StructuredPostal.CONTENT_URI.toString();
		String s = uri.toString();
		if (s.equals(postals) || s.startsWith(postals + "/"))
			return true;
		String type = intent.getType();
		// The provider is asked only when the intent carries no MIME type; if that lookup throws,
		// the intent does not match.
		if (type == null) {
			try {
				type = mActivity.getContentResolver().getType(uri);
			} catch (Exception e) {
				Application.D2(logname, "matchesIntent: no type for " + uri, e);
				return false;
			}
		}
		return StructuredPostal.CONTENT_ITEM_TYPE.equals(type);
	}

	public boolean processIntent(Intent intent) {
		Uri uri = intent.getData();
		// A missing URI and a failed query both give null, and an empty string is rejected too, so
		// the engine never gets a blank address.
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
	 * @return the address column of the first row of uri, or null.
	 */
	private String readAddress(Uri uri) {
		Cursor cursor = null;
		try {
			// Only mColumn is projected, and only the first row is read even when the URI covers
			// several rows.
			cursor = mActivity.getContentResolver().query(uri, new String[] { mColumn }, null, null, null);
			if (cursor == null || !cursor.moveToFirst())
				return null;
			int column = cursor.getColumnIndex(mColumn);
			// getColumnIndex returns -1 when the provider left the column out, and a NULL cell
			// also counts as no address.
			return column < 0 || cursor.isNull(column) ? null : cursor.getString(column);
		} catch (Exception e) {
			// e.g. SecurityException without the contacts permission
			Application.D1(logname, "readAddress: cannot query " + uri, e);
			return null;
		}
		finally {
			// The cursor is closed on every path, including the early returns and the exception.
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
