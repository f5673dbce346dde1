/*
 * Receives connectivity broadcasts through ReceiverBase registered for CONNECTIVITY_ACTION, and is
 * used through its single instance. On each broadcast it asks ConnectivityManager for the active
 * network and passes "1" or "0" to the engine's onNetworkStatusChanged.
 */
package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.types.CString;
import com.cyvotor.igo.javaclient.receiver.ReceiverBase;

/**
 * Tells the engine whether the device has a network connection ("1") or not ("0").
 */
public class NetworkStatusReceiver extends ReceiverBase {
	/**
	 * A single instance of this class (use it as Singleton).
	 */
	public static final NetworkStatusReceiver instance = new NetworkStatusReceiver();
	private static final String logname = "NetworkStatusReceiver";

	private NetworkStatusReceiver() {
		super(ConnectivityManager.CONNECTIVITY_ACTION);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Application.D5(logname, intent.toString());
		if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			return;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No ConnectivityManager and no active network both count as disconnected. A network that
		// exists but is not yet connected also gives "0".
		NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
		boolean connected = info != null && info.isConnected();
		Application.D5(logname, "onNetworkStatusChanged connected=" + connected);
		AndroidGo.getInstance().callIgo("onNetworkStatusChanged", null, new CString(connected ? "1" : "0"));
	}
}
