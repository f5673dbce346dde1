/*
 * Tracks whether the screen is on by listening for screen-off and screen-on broadcasts and storing
 * the latest one in a flag. register and unregister add and remove the shared instance from the
 * application context, and a static flag makes repeated calls do nothing. isScreenOn reads under
 * the same lock that setScreenOn writes under.
 */
package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.receiver.IReceiver;

/**
 * Broadcast receiver for screen on/off events.
 */
public class ScreenReceiver extends BroadcastReceiver implements IReceiver {
    /**
     * A single instance of this class (use it as Singleton).
     */
    public static final ScreenReceiver instance = new ScreenReceiver();
    private static final String logname = "ScreenReceiver";
    private static final IntentFilter intentfilter = new IntentFilter(android.content.Intent.ACTION_SCREEN_OFF);
    static {
        // One filter holds both actions, so a single registration delivers either event.
        intentfilter.addAction(android.content.Intent.ACTION_SCREEN_ON);
    }
    /**
     * Static, so it tracks the shared instance whichever object calls register.
     */
    private static boolean registered = false;

    /**
     * Registers this receiver.
     */
    public synchronized void register() {
        if (!registered) {
            Application.anApplication.registerReceiver(instance, intentfilter);
            registered = true;
        }
    }

    /**
     * Starts true, so the screen counts as on until the first broadcast arrives.
     */
    private boolean screenOn = true;

    private synchronized void setScreenOn(boolean value) {
        Application.D5(logname, "setScreenOn " + value);
        this.screenOn = value;
    }
    
    /**
     * Unregisters receiver (used for teardown).
     */
    public synchronized void unregister() {
        if (registered) {
            Application.anApplication.unregisterReceiver(instance);
            registered = false;
        }
    }

    /**
     * Current state of the screen.
     * @return true if screen is on.
     */
    public synchronized boolean isScreenOn() {
        return screenOn;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Application.D5(logname, intent.toString());
        String action = intent.getAction();
        // Any other action leaves the flag unchanged.
        if (action.equals(android.content.Intent.ACTION_SCREEN_OFF)) {
            setScreenOn(false);
        } else if (action.equals(android.content.Intent.ACTION_SCREEN_ON)) {
            setScreenOn(true);
        }
    }
}
