/*
 * Mutes by broadcasting configured intents and, if app_mute is set, also mutes the app. The
 * action, category and component come from the "intent_muting_device" config section, with Config
 * defaults. The constructor registers onExitPressed as "android.on_exit_pressed", which broadcasts
 * the exit action.
 */
package com.cyvotor.igo.javaclient.ebp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class IntentMutingDevice implements IMutingDevice {

	private static void SendIntent(String action) {
		Context context=Application.getIgoActivity().getApplicationContext();
		Intent intent=new Intent(action);
		String category=Config.getString("intent_muting_device","category", Config.IMD_category);
		// An empty category or component setting leaves that part off the intent.
		if (category.length()>0)
			intent.addCategory(category);
		String component=Config.getString("intent_muting_device","component", Config.IMD_component);
		if (component.length()>0) {
			// The setting is read as a flattened "package/class" name, and it makes the broadcast
			// explicit to that component.
			intent.setComponent(ComponentName.unflattenFromString(component));
		}
		context.sendBroadcast(intent);
	}
	
	public static void onExitPressed() {
		Application.D4("IntentMutingDevice","onExitPressed");
		String action=Config.getString("intent_muting_device","exit_action", Config.IMD_exit_action);
		SendIntent(action);
	}

	public IntentMutingDevice() {
		AndroidGo.getInstance().registerFunctor("android.on_exit_pressed", this, "onExitPressed");		
	}

	
	public void Mute() {
		String action=Config.getString("intent_muting_device","start_action", Config.IMD_start_action);
		Application.D4("IntentMutingDevice","Mute Intent: " + action);
		SendIntent(action);
		// The intent is broadcast first, whatever app_mute says; this flag adds in-app muting as
		// well.
		if (Config.getBool("intent_muting_device", "app_mute", Config.IMD_app_mute))
			Application.Mute();
	}

	public void Unmute() {
		String action=Config.getString("intent_muting_device","stop_action", Config.IMD_stop_action);
		Application.D4("IntentMutingDevice","Unmute Intent: " + action);
		SendIntent(action);
		if (Config.getBool("intent_muting_device", "app_mute", Config.IMD_app_mute))
			Application.Unmute();
	}

}
