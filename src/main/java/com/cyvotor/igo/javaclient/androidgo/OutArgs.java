package com.cyvotor.igo.javaclient.androidgo;

/**
 * Values a functor returns to the engine.
 */
public class OutArgs {
	public final Object[] values;

	public OutArgs(Object... values) {
		this.values = values;
	}
}
