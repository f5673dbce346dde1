package com.cyvotor.igo.javaclient.androidgo.types;

/**
 * A string argument of a call to the engine.
 */
public class CString {
	public final String value;

	public CString(String value) {
		this.value = value;
	}
}
