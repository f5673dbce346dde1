package com.cyvotor.igo.javaclient;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The notification that asks for the SD card when the external storage is not mounted.
 */
public final class InsertSDCard {
	private static final String logname = "InsertSDCard";
	private static final int NOTIFICATION_ID = 1;

	public static void show() {
		Application.D2(logname, "show");
		Context context = Application.anApplication;
		Notification notification = new Notification.Builder(context, Application.CHANNEL_ID)
				.setSmallIcon(R.drawable.sbicon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.insert_sd_card))
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
		Application.setSDNotification(true);
	}

	/**
	 * Removes the notification once the storage is mounted again.
	 */
	static void cancel() {
		Application.D4(logname, "cancel");
		((NotificationManager) Application.anApplication.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		Application.setSDNotification(false);
	}
}
