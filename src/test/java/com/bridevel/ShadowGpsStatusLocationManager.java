package com.bridevel;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's LocationManager for an app that targets 22: a GpsStatus listener gets the GNSS status
 * as a satellite status (getGpsStatus reads it) and its stop, until it is removed. Robolectric
 * refuses such listeners from API 31 on, whatever the app targets.
 */
@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {
	private final Map<GpsStatus.Listener, GnssStatus.Callback> callbacks = new HashMap<GpsStatus.Listener, GnssStatus.Callback>();

	@Implementation
	protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
		GnssStatus.Callback callback = new GnssStatus.Callback() {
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
		};
		callbacks.put(listener, callback);
		return registerGnssStatusCallback(Runnable::run, callback);
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		unregisterGnssStatusCallback(callbacks.remove(listener));
	}
}
