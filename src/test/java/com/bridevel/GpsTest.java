/*
 * Robolectric tests of the GPS feed that NavigationService starts. Fixes and satellite status are
 * fed in through ShadowLocationManager, and the NMEA sentences the engine receives are read back
 * from the Navi.ENGINE log. nmea checks each sentence's framing and checksum and returns the
 * bodies, grouped by tag. The tags used are 0 for GGA, 1 for RMC, 2 for GSA and 3 for GSV. The
 * remaining tests check that disconnects reach the service and that a stopped service removes its
 * listeners.
 */
package com.bridevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.bridevel.gps.GPSNMEA;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

/** The GPS feed: NMEA sentences to the engine, and disconnects. */
public class GpsTest extends NaviTest {

	private static ShadowLocationManager location() {
		return shadowOf((LocationManager) Navi.app().getSystemService(Context.LOCATION_SERVICE));
	}

	/** The sentences the engine got under the tag, each checked for its checksum and CR LF. */
	private static List<String> nmea(int tag) {
		List<String> sentences = new ArrayList<String>();
		for (String message : Navi.log(Navi.ENGINE)) {
			if (message.startsWith("sendGPSNmeaData " + tag + " ")) {
				// "sendGPSNmeaData " plus a one-digit tag and a space is 18 characters, so this
				// holds only for single-digit tags.
				String sentence = message.substring(18);
				assertTrue(sentence, sentence.startsWith("$") && sentence.endsWith("\r\n"));
				String body = sentence.substring(1, sentence.indexOf('*'));
				int checksum = 0;
				for (char c : body.toCharArray()) {
					checksum ^= c;
				}
				// The two hex digits after * must equal the XOR recomputed over the body.
				assertEquals(sentence, checksum, Integer.parseInt(sentence.substring(body.length() + 2, body.length() + 4), 16));
				sentences.add(body);
			}
		}
		return sentences;
	}

	private static Location fix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAltitude(12);
		fix.setSpeed(10);
		fix.setBearing(90);
		fix.setAccuracy(5);
		// The tests expect this time to appear as 083015.250 UTC, with the date 161226.
		fix.setTime(1797409815250L);
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		Bundle extras = new Bundle();
		// Gives the GGA satellite count field "07".
		extras.putInt("satellites", 7);
		fix.setExtras(extras);
		return fix;
	}

	/** Satellites PRN 1 to count, the first used of them in the fix. */
	private static GnssStatus satellites(int count, int used) {
		GnssStatus.Builder builder = new GnssStatus.Builder();
		for (int prn = 1; prn <= count; prn++) {
			// Argument three is the C/N0 value, 30+prn, which GSV reports as SNR 31 to 35.
			// Elevation is 45 and azimuth is 90, and only PRNs up to used are marked as used in
			// the fix.
			builder.addSatellite(GnssStatus.CONSTELLATION_GPS, prn, 30 + prn, 45, 90, true, true, prn <= used,
					false, 0, false, 0);
		}
		return builder.build();
	}

	@Test
	public void aFixReachesTheEngineAsGgaAndRmc() {
		Navi.launch();
		location().simulateLocation(fix(31.2304, 121.4737));
		Navi.idle();
		assertEquals(Arrays.asList("GPGGA,083015.250,3113.8240,N,12128.4220,E,1,07,5.0,12.0,M,,,,"), nmea(0));
		assertEquals(Arrays.asList("GPRMC,083015.250,A,3113.8240,N,12128.4220,E,19.4,90.0,161226,,"), nmea(1));
		// Splitting with -1 keeps trailing empty fields, so the exact field counts are checked.
		assertEquals(15, nmea(0).get(0).split(",", -1).length);
		assertEquals(12, nmea(1).get(0).split(",", -1).length);
	}

	@Test
	public void aFixAt00SendsNothingAndSouthAndWestAreMarked() {
		Navi.launch();
		location().simulateLocation(fix(0, 0));
		Navi.idle();
		// A fix at exactly (0,0) produces no GGA sentence.
		assertEquals(Collections.emptyList(), nmea(0));
		// Updates come at most once a second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		location().simulateLocation(fix(-33.5, -70.25));
		Navi.idle();
		// -33.5 is 33°30' and -70.25 is 070°15'. The negative values select S and W.
		assertTrue(nmea(1).get(0).startsWith("GPRMC,083015.250,A,3330.0000,S,07015.0000,W,"));
	}

	@Test
	public void satelliteStatusSendsGsaAndGsvInPartsOfFour() {
		Navi.launch();
		location().simulateGnssStatus(satellites(5, 4));
		// Four used satellites give fix 3, with twelve PRN slots of which eight are empty.
		assertEquals(Arrays.asList("GPGSA,A,3,01,02,03,04,,,,,,,,,,,"), nmea(2));
		assertEquals(18, nmea(2).get(0).split(",", -1).length);
		// Five satellites in view give two parts, "2,1" and "2,2". The second part holds only PRN
		// 5.
		assertEquals(Arrays.asList("GPGSV,2,1,05,01,45,090,31,02,45,090,32,03,45,090,33,04,45,090,34",
				"GPGSV,2,2,05,05,45,090,35"), nmea(3));
	}

	@Test
	public void gsaFixIs2DWithThreeUsedAndNoneWithFewer() {
		Navi.launch();
		location().simulateGnssStatus(satellites(3, 3));
		location().simulateGnssStatus(satellites(3, 2));
		// Three used satellites give 2D, and two give 1, meaning no fix.
		assertEquals(Arrays.asList("GPGSA,A,2,01,02,03,,,,,,,,,,,,", "GPGSA,A,1,01,02,,,,,,,,,,,,,"), nmea(2));
	}

	@Test
	public void providerOffOutOfServiceAndGpsStoppedDisconnect() {
		Navi.launch();
		location().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Navi.idle();
		location().getLocationUpdateListeners().get(0)
				.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.OUT_OF_SERVICE, null);
		location().simulateGnssStatusStopped();
		// Each of the three routes logs one disconnect in the service: the provider being turned
		// off, OUT_OF_SERVICE status, and GNSS stopping.
		assertEquals(3, Collections.frequency(Navi.log("NavigationService"), "onGPSDisconnect"));
	}

	@Test
	public void aFeedMadeWithoutTheServiceDropsItsFixes() {
		Navi.launch();
		new GPSNMEA().init((LocationManager) Navi.app().getSystemService(Context.LOCATION_SERVICE), null);
		location().simulateLocation(fix(31.2304, 121.4737));
		Navi.idle();
		// Only the service's own feed sends a GGA. The extra feed, built with a null service, adds
		// none.
		assertEquals(1, nmea(0).size());
	}

	@Test
	public void theStoppedServiceRemovesItsGpsListeners() {
		Navi navi = Navi.launch();
		navi.service.destroy();
		assertEquals(0, location().getLocationUpdateListeners().size());
		location().simulateGnssStatusStopped();
		// After destroy, a GNSS stop event no longer reaches GPSNMEA.
		assertFalse(Navi.log("GPSNMEA").contains("onGpsStatusChanged"));
	}
}
