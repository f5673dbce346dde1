package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.igo.javaclient.androidgo.types.CString;
import com.cyvotor.igo.javaclient.utils.FunctorMapper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

/**
 * The Java end of the engine's functor calls. The engine calls registered functors through
 * FunctorMapper.callFunctor; calls the other way are queued here and handed to the engine by the
 * status thread (process()) once the engine runs and its intro has ended.
 */
public final class AndroidGo {
	private static final String logname = "AndroidGo";

	private static AndroidGo instance = null;

	/**
	 * Queued calls: the stream of each, in FunctorMapper's format, and whether it goes to the UI.
	 */
	private final Queue<byte[]> mCalls = new LinkedList<byte[]>();
	private final Queue<Boolean> mUICalls = new LinkedList<Boolean>();

	private AndroidGo() {
		FunctorMapper.init();
	}

	public static synchronized AndroidGo getInstance() {
		if (instance == null) {
			instance = new AndroidGo();
		}
		return instance;
	}

	/**
	 * Drops the instance with its functors and queued calls; the next getInstance() starts empty.
	 */
	public static synchronized void destroy() {
		instance = null;
	}

	public void registerFunctor(String functorName, Object obj, String methodName) {
		FunctorMapper.registerFunctor(functorName, obj, methodName);
	}

	public void callIgo(String name, OutArgs outArgs, CString... args) {
		queue(false, name, args);
	}

	public void callUI(String name, OutArgs outArgs, CString... args) {
		queue(true, name, args);
	}

	private void queue(boolean ui, String name, CString... args) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeUTF(name);
			out.writeByte(args.length);
			for (CString arg : args) {
				out.writeByte(FunctorMapper.TYP_STRING);
				out.writeUTF(arg.value);
			}
		} catch (IOException e) {
			Application.D1(logname, "cannot queue " + name, e);
			return;
		}
		Application.D5(logname, (ui ? "callUI " : "callIgo ") + name);
		synchronized (this) {
			mCalls.add(bytes.toByteArray());
			mUICalls.add(ui);
		}
		// wakes the status thread, which delivers the call when the engine can take it
		ServerRunner.notifyStatusThread();
	}

	public synchronized boolean hasActionsToProcess() {
		return !mCalls.isEmpty();
	}

	/**
	 * Hands every queued call to the engine, in order.
	 */
	public void process() {
		for (;;) {
			byte[] call;
			boolean ui;
			synchronized (this) {
				call = mCalls.poll();
				if (call == null)
					return;
				ui = mUICalls.poll();
			}
			if (ui)
				NNG.CallUI(call);
			else
				NNG.CallIgo(call);
		}
	}
}
