/*
 * Robolectric tests of the location path: the app's location and NMEA listeners on the shadow
 * LocationManager, positions, NMEA sentences and GNSS status forwarded to the engine, provider on
 * and off, GPS loss timing and the choice between GPS and network fixes. The status thread times
 * everything by SystemClock, so the helpers advance the shadow clock and wake that thread while
 * polling, and every fix is stamped a second after the previous one. timeChangeProcessed acts as a
 * barrier: once the engine has logged the time change, every event already due has been handled,
 * which lets a test assert that something has not happened yet.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.cyvotor.igo.primo.PrimoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {
	/**
	 * Shadow of the application's LocationManager, used to inspect registered listeners and to
	 * inject fixes, NMEA and GNSS status.
	 */
	static ShadowLocationManager lm() {
		return shadowOf((LocationManager) Application.anApplication.getSystemService(Context.LOCATION_SERVICE));
	}

	// the status thread times by SystemClock; stamps of earlier tests may be ahead of this clock
	static void advanceUntil(BooleanSupplier condition) {
		App.waitFor(() -> {
			// Each poll moves the clock a second and wakes the status thread so it acts on the new
			// time now rather than at its own pace.
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			ServerRunner.notifyStatusThread();
			return condition.getAsBoolean();
		});
	}

	static void listening(boolean on) {
		// Both the location listener and the NMEA listener must reach the wanted state.
		advanceUntil(() -> LocationListenerImpl.isListening() == on && NmeaListenerImpl.isListening() == on);
	}

	static ActivityController<PrimoActivity> startListening(String config) throws Exception {
		ActivityController<PrimoActivity> controller = App.start(config);
		// Returns only once both listeners are registered, so fixes sent afterwards are not lost.
		listening(true);
		return controller;
	}

	// a second apart: the status thread and the location manager tell positions apart by time
	static void fix(String provider, double latitude) {
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		Location location = new Location(provider);
		location.setLatitude(latitude);
		// The fix is stamped with the shadow clock just advanced, so consecutive fixes differ by
		// one second.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		lm().simulateLocation(location);
	}

	// a time change is handled after any due GPS status, position or loss
	static void timeChangeProcessed() {
		Application.anApplication.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		App.waitEngineGot("SendTimeChangedEvent");
	}

	@Test
	public void listenersAreOnWhileRunningInTheForegroundAndDroppedOnDestroy() throws Exception {
		ActivityController<PrimoActivity> controller = startListening("");
		// Exactly one listener is registered for the GPS provider while running in the foreground.
		assertEquals(1, lm().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		controller.pause();
		listening(false);
		// Pausing removes the listeners of every provider, not only GPS.
		assertTrue(lm().getLocationUpdateListeners().isEmpty());
		controller.resume();
		listening(true);
		App.finish(controller);
		assertFalse(LocationListenerImpl.isListening() || NmeaListenerImpl.isListening());
	}

	@Test
	public void positionsNmeaAndSatellitesReachTheEngine() throws Exception {
		ActivityController<PrimoActivity> controller = startListening("");
		fix(LocationManager.GPS_PROVIDER, 47.5);
		App.waitEngineGot("onLocationChanged Location[gps 47.5");
		// Only the GPS and location log lines, cut to 15 characters, are kept: connecting must
		// come first and exactly one position must have been sent.
		assertEquals(List.of("GpsConnect true", "onLocationChang"), ShadowLog.getLogsForTag("NNG").stream().map(i -> i.msg)
				.filter(s -> s.startsWith("Gps") || s.startsWith("onLoc")).map(s -> s.substring(0, 15)).collect(Collectors.toList()));
		lm().simulateNmeaMessage("$GPGGA,1", 0);
		App.waitEngineGot("onNmeaReceived $GPGGA,1");
		lm().simulateGnssStatus(new GnssStatus.Builder().build());
		App.waitEngineGot("onSatellitesChanged");
		App.finish(controller);
	}

	@Test
	public void gpsProviderOffSendsGpsDeniedAndOnGpsEnabled() throws Exception {
		ActivityController<PrimoActivity> controller = startListening("");
		lm().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		App.waitEngineGot("GpsDenied");
		lm().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		App.waitEngineGot("GpsEnabled");
		App.finish(controller);
	}

	@Test
	public void noFixForGpsLostTimeoutSendsGpsLost() throws Exception {
		// The configuration sets a 60 s loss timeout for this test.
		ActivityController<PrimoActivity> controller = startListening("[gps]\ngps_lost_timeout=60000");
		fix(LocationManager.GPS_PROVIDER, 47.5);
		App.waitEngineGot("onLocationChanged");
		// The fix advanced the clock one second and this 55 s more, so only 55 s have passed since
		// the fix: below 60 s, no loss may be reported yet.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(55));
		timeChangeProcessed();
		assertFalse(App.engineGot("GpsLost"));
		advanceUntil(() -> App.engineGot("GpsLost"));
		App.finish(controller);
	}

	@Test
	public void networkPositionIsUsedOnlyWithoutAFreshGpsFix() throws Exception {
		ActivityController<PrimoActivity> controller = startListening("");
		// A network fix is accepted while no GPS fix exists; a network fix one second after a GPS
		// fix is dropped.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5)); // "on the road" is cached for 5 s from 0
		fix(LocationManager.NETWORK_PROVIDER, 1);
		App.waitEngineGot("onLocationChanged Location[network 1.0");
		fix(LocationManager.GPS_PROVIDER, 2);
		App.waitEngineGot("onLocationChanged Location[gps 2.0");
		fix(LocationManager.NETWORK_PROVIDER, 3);
		timeChangeProcessed();
		assertFalse(App.engineGot("onLocationChanged Location[network 3.0"));
		// After 10 s more the GPS fix no longer counts as fresh, so the next network fix is used
		// again.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		fix(LocationManager.NETWORK_PROVIDER, 4);
		App.waitEngineGot("onLocationChanged Location[network 4.0");
		App.finish(controller);
	}

	@Test
	public void gpsLostWaits30sAfterAResume() throws Exception {
		ActivityController<PrimoActivity> controller = startListening("");
		fix(LocationManager.GPS_PROVIDER, 47.5);
		App.waitEngineGot("onLocationChanged");
		// Pausing suspends the engine; after the resume the loss timer starts afresh rather than
		// from the old fix.
		controller.pause();
		advanceUntil(() -> App.engineGot("Suspend"));
		controller.resume();
		App.waitEngineGot("Resume");
		// The fix is well over 20 s old, yet 20 s after the resume no loss may be reported; only
		// later polling brings GpsLost.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
		timeChangeProcessed();
		assertFalse(App.engineGot("GpsLost"));
		advanceUntil(() -> App.engineGot("GpsLost"));
		App.finish(controller);
	}
}
