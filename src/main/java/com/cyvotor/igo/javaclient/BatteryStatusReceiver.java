package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.types.CString;
import com.cyvotor.igo.javaclient.receiver.IReceiver;
import com.cyvotor.igo.javaclient.receiver.ReceiverBase;

/**
 * Tells the engine the battery level (percent) and whether the device is charging.
 * An enum cannot extend BroadcastReceiver, so the receiver is a field. The battery broadcast is
 * sticky, so the current state arrives right after registering.
 */
public enum BatteryStatusReceiver implements IReceiver {
	INSTANCE;

	private static final String logname = "BatteryStatusReceiver";
	private final ReceiverBase receiver = new ReceiverBase(Intent.ACTION_BATTERY_CHANGED) {
		@Override
		public void onReceive(Context context, Intent intent) {
			Application.D5(logname, intent.toString());
			if (!Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				return;
			}
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			if (level < 0 || scale <= 0) {
				Application.D2(logname, "onReceive: no battery level (level " + level + ", scale " + scale + ")");
				return;
			}
			int percent = level * 100 / scale;
			boolean charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
			Application.D5(logname, "onBatteryStatusChanged " + percent + "% charging=" + charging);
			AndroidGo.getInstance().callIgo("onBatteryStatusChanged", null,
					new CString(Integer.toString(percent)), new CString(charging ? "1" : "0"));
		}
	};

	/**
	 * The battery broadcast is sticky, so the current state arrives right after registering.
	 */
	@Override
	public void register() {
		receiver.register();
	}

	@Override
	public void unregister() {
		receiver.unregister();
	}
}
