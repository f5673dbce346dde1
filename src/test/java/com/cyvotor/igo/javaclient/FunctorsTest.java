/*
 * Robolectric tests drive PrimoActivity through the App helper and check the engine-facing
 * functors it answers: map view size, display density, moving the task back, GPS listener wishes,
 * HTTP GET, the location settings screen, background navigation and exit. One test checks the
 * functor registry itself: Integer, Long and String arguments, duplicate and unknown names, and a
 * hand-built serialized call given to FunctorMapper.callFunctor. Another test checks that calls
 * made while the intro is unfinished or the engine is stopped reach the engine in order once it
 * runs. Every test ends with App.finish, and static state the tests change
 * (ServerRunner.background_navigation, ShadowLog) is reset before they leave.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.OutArgs;
import com.cyvotor.igo.javaclient.androidgo.types.CString;
import com.cyvotor.igo.javaclient.utils.FunctorMapper;
import com.cyvotor.igo.primo.PrimoActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FunctorsTest {
	@Test
	@org.robolectric.annotation.Config(qualifiers = "xhdpi")
	public void activityFunctorsAnswerTheEngine() throws Exception {
		App.phone("");
		// Only create is run here, so the engine can be asked for the map view size before the
		// activity starts and shows it.
		ActivityController<PrimoActivity> controller = Robolectric.buildActivity(PrimoActivity.class).create();
		// the map view is made on the UI thread once loading has finished: not yet
		assertArrayEquals(new Object[] { 0, 0 }, ((OutArgs) App.call("android.getmapviewdimensions")).values);
		PrimoActivity activity = controller.start().resume().visible().get();
		// The view with id 1234 is polled until it has been laid out with a real width; until then
		// the engine would still read zero dimensions.
		App.waitFor(() -> activity.findViewById(1234) != null && activity.findViewById(1234).getWidth() > 0);
		android.view.View content = activity.findViewById(android.R.id.content);
		// The reported dimensions must equal the size of the activity's content frame, not a fixed
		// screen size.
		assertArrayEquals(new Object[] { content.getWidth(), content.getHeight() },
				((OutArgs) App.call("android.getmapviewdimensions")).values);
		// The xhdpi qualifier on this test makes the density 320, and the functor returns it as a
		// plain Integer.
		assertEquals(320, App.call("android.getdisplaydensity"));
		App.call("android.move_task_to_back");
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		// Listeners are on after start; a wish of 0 turns them off and 1 turns them back on, each
		// change picked up later by the status thread, hence the polling.
		listening(true);
		App.call("android.wantGpsListener", 0);
		listening(false);
		App.call("android.wantGpsListener", 1);
		listening(true);
		App.finish(controller);
	}

	// the status thread changes the listeners at most once a second (SystemClock)
	private static void listening(boolean on) {
		App.waitFor(() -> {
			// Each poll moves the clock 300 ms, so a once-a-second change is reached within about
			// four polls.
			ShadowSystemClock.advanceBy(Duration.ofMillis(300));
			return LocationListenerImpl.isListening() == on;
		});
	}

	/**
	 * Target object for registerFunctor: got joins its three boxed arguments with spaces, so the
	 * reply shows exactly which values and types arrived.
	 */
	public static class Args {
		public String got(Integer i, Long l, String s) {
			return i + " " + l + " " + s;
		}
	}

	@Test
	public void functorMapperTakesIntLongAndStringAndRejectsBadCalls() throws Exception {
		ActivityController<PrimoActivity> controller = App.start("");
		AndroidGo.getInstance().registerFunctor("test.args", new Args(), "got");
		// -7 checks a negative Integer, Long.MIN_VALUE the full 64-bit range, and the string a
		// non-ASCII character plus a space.
		assertEquals("-7 " + Long.MIN_VALUE + " \u00e9 x", App.call("test.args", -7, Long.MIN_VALUE, "\u00e9 x"));
		// a name registered twice fails and the first registration stays
		assertThrows(RuntimeException.class, () -> AndroidGo.getInstance().registerFunctor("android.getdisplaydensity", new Args(), "got"));
		assertTrue(App.call("android.getdisplaydensity") instanceof Integer);
		// A name that was never registered makes the call throw rather than return a default.
		assertThrows(RuntimeException.class, () -> App.call("android.nosuch"));
		// A call to test.args written in DataOutputStream form, a UTF name followed by two bytes
		// and an int, which callFunctor is expected to reject with a RuntimeException.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("test.args");
		out.writeByte(1);
		out.writeByte(3);
		out.writeInt(1);
		assertThrows(RuntimeException.class,
				() -> FunctorMapper.callFunctor(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
		App.finish(controller);
	}

	@Test
	public void callsToTheEngineWaitForARunningEngineWithItsIntroEnded() throws Exception {
		ActivityController<PrimoActivity> controller = App.start("");
		AndroidGo go = AndroidGo.getInstance();
		// With the intro not ended, callIgo is held in a queue instead of reaching the engine.
		NNG.SetIntroEnded(false);
		go.callIgo("held", null, new CString("1"));
		// a later request that the status thread takes after the queued call
		ServerRunner.requestTimeChange();
		App.waitEngineGot("SendTimeChangedEvent");
		ServerRunner.stopServer();
		App.waitFor(() -> App.logged("ServerRunner", "STOPPING -> NNG_ENGINE_STOPPED"));
		NNG.SetIntroEnded(true);
		go.callUI("held", null, new CString("2"), new CString("3"));
		// Two full waits of the status thread pass while the engine is stopped, so the held calls
		// have had their chance and must still be undelivered.
		ServerRunner.waitForWait(2000);
		ServerRunner.waitForWait(2000);
		assertFalse(App.engineGot("CallIgo held"));
		ServerRunner.startServer();
		// Starting the engine again releases the queue; the log check below requires the first
		// held call to arrive before the later one.
		App.waitEngineGot("CallUI held(2, 3)");
		List<String> log = ShadowLog.getLogsForTag("NNG").stream().map(item -> item.msg).collect(Collectors.toList());
		assertTrue(log.indexOf("CallIgo held(1)") >= 0 && log.indexOf("CallIgo held(1)") < log.indexOf("CallUI held(2, 3)"));
		ShadowLog.clear();
		App.finish(controller);
	}

	@Test
	public void exitBackgroundNavigationGpsSettingsAndHttpGet() throws Exception {
		// Local server on a free port; /ok replies with UTF-8 text containing a non-ASCII
		// character, so the client's decoding is checked, and /missing has no handler.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ok", exchange -> {
			byte[] body = "h\u00e9llo".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// A port that was bound and then closed, so connecting to it is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		ActivityController<PrimoActivity> controller = App.start("");
		PrimoActivity activity = controller.get();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			App.call("android.http.get", base + "/ok", "ok");
			App.call("android.http.get", base + "/missing", "missing");
			App.call("android.http.get", "http://127.0.0.1:" + closed.getLocalPort() + "/", "refused");
			// Replies arrive asynchronously as CallIgo with the tag passed as the second argument;
			// a missing page and a refused connection both report ERROR.
			App.waitEngineGot("CallIgo ok(h\u00e9llo)");
			App.waitEngineGot("CallIgo missing(ERROR)");
			App.waitEngineGot("CallIgo refused(ERROR)");
			App.call("android.gps.settings");
			assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
			App.call("android.background_navigation", 1);
			assertTrue(ServerRunner.background_navigation);
			App.call("android.background_navigation", 0);
			assertFalse(ServerRunner.background_navigation);
			// Cleared first so that the assertion below proves android.exit set it.
			Application.exitOnDestroy = false;
			App.call("android.exit");
			App.idle();
			assertTrue(activity.isFinishing() && Application.exitOnDestroy);
		} finally {
			// Restores the static flag and stops the server even when an assertion fails.
			ServerRunner.background_navigation = false;
			server.stop(0);
		}
		App.finish(controller);
	}
}
