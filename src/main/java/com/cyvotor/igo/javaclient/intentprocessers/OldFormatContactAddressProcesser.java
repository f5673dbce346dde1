package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;
import android.net.Uri;

import com.cyvotor.igo.javaclient.IgoActivity;

import java.util.List;

/**
 * ACTION_VIEW on a postal address of the old contacts provider, e.g.
 * content://contacts/contact_methods/5 or content://contacts/people/1/contact_methods/5: the
 * "data" column (the old ContactMethods.DATA) goes to the engine.
 */
public class OldFormatContactAddressProcesser extends ViewContactAddressProcesser {

	/**
	 * Authority and address column of the old android.provider.Contacts API.
	 */
	private static final String AUTHORITY = "contacts";
	private static final String DATA = "data";

	public OldFormatContactAddressProcesser(IgoActivity activity) {
		super(activity, DATA);
	}

	@Override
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
}
