package com.bridevel;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's LocationManager for an app that targets 22: a GpsStatus listener gets the GNSS status
 * as a satellite status (getGpsStatus reads it) and its stop. Robolectric refuses such listeners
 * from API 31 on, whatever the app targets.
 */
@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {
	@Implementation
	protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
		return registerGnssStatusCallback(Runnable::run, new GnssStatus.Callback() {
			@Override
			public void onSatelliteStatusChanged(GnssStatus status) {
				ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(),
						"android.location.LocationManager$GpsStatusTransport"), "sGnssStatus", status);
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
			}

			@Override
			public void onStopped() {
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
			}
		});
	}
}
