package com.cyvotor.igo.javaclient.functors;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

/**
 * Application-level events the engine sends: exit, and whether navigation goes on in the
 * background.
 */
public class IgoEvents implements IFunctorCollection {

	private static final String logname = "IgoEvents";

	public void registerFunctors() {
		AndroidGo androidPart = AndroidGo.getInstance();
		androidPart.registerFunctor("android.exit", this, "exit");
		androidPart.registerFunctor("android.background_navigation", this, "backgroundNavigation");
	}

	/**
	 * Java part of the "android.exit" functor.
	 */
	public void exit() {
		Application.D3(logname, "exit");
		Application.exit(true);
	}

	/**
	 * Java part of the "android.background_navigation" functor.
	 *
	 * @param on	non-zero: the engine keeps navigating while the activity is paused.
	 */
	public void backgroundNavigation(int on) {
		Application.D3(logname, "backgroundNavigation: " + on);
		ServerRunner.background_navigation = on != 0;
	}
}
