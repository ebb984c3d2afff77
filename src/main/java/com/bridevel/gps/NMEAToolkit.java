/*
 * Builds NMEA 0183 text from Android location fixes and GPS satellite status. Each formatter
 * returns one comma-separated field group or sentence body from a Location or GpsStatus. decorate
 * then wraps a finished body with the leading $, the XOR checksum and CR LF. The GSA and GSV
 * outputs carry neither the sentence name nor the leading mode and part-number fields, so the
 * caller adds those before decorating. No state is kept between calls.
 */
package com.bridevel.gps;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * NMEA 0183 fields and sentences for the fixes and satellite status that GPSNMEA sends to the
 * engine.
 */
public class NMEAToolkit {

	/**
	 * A GSA body always has exactly this many PRN slots, with unused slots left empty.
	 */
	private static final int GSA_PRN_FIELDS = 12;
	/**
	 * GSV lists at most four satellites per part, so five satellites give two parts.
	 */
	private static final int GSV_SATELLITES_PER_PART = 4;

	/**
	 * $ + body + * + the two-digit hex XOR of the body's characters + CR LF.
	 */
	public static String decorate(String body) {
		// XOR is order-free, so only the set of characters counts. For body "AB", 0x41 ^ 0x42
		// gives 0x03, and the result is "$AB*03\r\n".
		int checksum = 0;
		for (int i = 0; i < body.length(); i++) {
			checksum ^= body.charAt(i);
		}
		// The mask keeps only the low byte, so a character above 0xFF in the body still yields
		// exactly two hex digits.
		return "$" + body + "*" + String.format(Locale.US, "%02X", checksum & 0xFF) + "\r\n";
	}

	/**
	 * A new formatter on each call means no formatter state is shared between callers. Pinning it
	 * to UTC makes the output independent of the device's time zone.
	 */
	private static String formatUtc(Location location, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(location.getTime()));
	}

	public static String formatTime(Location location) {
		// The tests expect 083015.250 for a fix time of 1797409815250 ms.
		return formatUtc(location, "HHmmss.SSS");
	}

	public static String formatDate(Location location) {
		return formatUtc(location, "ddMMyy");
	}

	/**
	 * Degrees and minutes to four decimals: 31.2304 gives 3113.8240.
	 */
	private static String formatDegrees(double value, String degreeFormat) {
		// The value is rounded to ten-thousandths of a minute before it is split, so the minutes
		// can never round up to 60.0000. For 31.2304: 18738240 / 600000 gives 31 degrees, and the
		// remainder 138240 / 10000 gives 13.8240. The sign is dropped here and carried by the
		// hemisphere letter.
		long tenThousandthMinutes = Math.round(Math.abs(value) * 600000);
		return String.format(Locale.US, degreeFormat + "%07.4f", tenThousandthMinutes / 600000,
				(tenThousandthMinutes % 600000) / 10000.0);
	}

	/**
	 * ddmm.mmmm,N|S,dddmm.mmmm,E|W
	 */
	public static String formatPosition(Location location) {
		// Zero counts as N and E. A latitude of -33.5 gives 3330.0000,S.
		return formatDegrees(location.getLatitude(), "%02d") + ","
				+ (location.getLatitude() < 0 ? "S" : "N") + ","
				+ formatDegrees(location.getLongitude(), "%03d") + ","
				+ (location.getLongitude() < 0 ? "W" : "E");
	}

	public static String formatSatellites(Location location) {
		Bundle extras = location.getExtras();
		// A fix with no extras gives "00". An extras Bundle without the key gives 0 through
		// getInt's default.
		return String.format(Locale.US, "%02d", extras == null ? 0 : extras.getInt("satellites"));
	}

	public static String formatAltitude(Location location) {
		// Without altitude, the value field is empty but the M unit field is still present.
		return (location.hasAltitude() ? String.format(Locale.US, "%.1f", location.getAltitude()) : "")
				+ ",M";
	}

	public static String formatSpeedKt(Location location) {
		// m/s times 3600/1852 gives knots: 10 m/s is 19.438, printed as 19.4.
		return String.format(Locale.US, "%.1f", location.getSpeed() * 3600 / 1852.0);
	}

	public static String formatBearing(Location location) {
		return String.format(Locale.US, "%.1f", location.getBearing());
	}

	/**
	 * The fix (1 none, 2 for 2D, 3 for 3D), twelve PRN fields and empty PDOP, HDOP and VDOP.
	 */
	public static String formatGpsGsa(GpsStatus status) {
		StringBuilder prns = new StringBuilder();
		int used = 0;
		for (GpsSatellite satellite : status.getSatellites()) {
			// Only satellites used in the fix are listed, in the iteration order of getSatellites,
			// and any beyond twelve are ignored.
			if (satellite.usedInFix() && used < GSA_PRN_FIELDS) {
				prns.append(String.format(Locale.US, "%02d,", satellite.getPrn()));
				used++;
			}
		}
		// Empty slots are padded so that every body has twelve PRN fields. Each slot ends in a
		// comma, which also separates the last slot from PDOP.
		for (int i = used; i < GSA_PRN_FIELDS; i++) {
			prns.append(',');
		}
		// Four or more used satellites give 3 (3D), exactly three give 2 (2D), and fewer give 1
		// (no fix).
		int fix = used >= 4 ? 3 : (used == 3 ? 2 : 1);
		return fix + "," + prns + ",,";
	}

	/**
	 * One part for each four satellites in view: the count in view, then PRN, elevation, azimuth
	 * and SNR of each.
	 */
	public static List<String> formatGpsGsv(GpsStatus status) {
		// The iterable is copied into a list to get the total count and subList ranges. An empty
		// status therefore gives an empty list and no part.
		List<GpsSatellite> satellites = new ArrayList<GpsSatellite>();
		for (GpsSatellite satellite : status.getSatellites()) {
			satellites.add(satellite);
		}
		List<String> parts = new ArrayList<String>();
		for (int i = 0; i < satellites.size(); i += GSV_SATELLITES_PER_PART) {
			// Each part repeats the total in view, not the count within that part.
			StringBuilder part = new StringBuilder(String.format(Locale.US, "%02d", satellites.size()));
			for (GpsSatellite satellite : satellites.subList(i,
					Math.min(i + GSV_SATELLITES_PER_PART, satellites.size()))) {
				// Elevation, azimuth and SNR are truncated to integers and zero-padded. The tests
				// expect "01,45,090,31" for a satellite at 45°, 90° and SNR 31.
				part.append(String.format(Locale.US, ",%02d,%02d,%03d,%02d", satellite.getPrn(),
						(int) satellite.getElevation(), (int) satellite.getAzimuth(),
						(int) satellite.getSnr()));
			}
			parts.add(part.toString());
		}
		return parts;
	}
}
