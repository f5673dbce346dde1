package com.cyvotor.igo.javaclient.receiver;

/**
 * A broadcast receiver that IgoActivity registers and, in onDestroy, unregisters.
 */
public interface IReceiver {
	void register();
	void unregister();
}
