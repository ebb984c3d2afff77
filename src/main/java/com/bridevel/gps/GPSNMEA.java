/*
 * Turns Android location fixes and satellite status into NMEA text and forwards it as bytes to a
 * navigation service. connection picks a provider, GPS first and the network provider otherwise,
 * and registers a location listener and a GPS status listener. Each fix yields a GGA and an RMC
 * sentence, and each satellite update yields one GSA and a series of GSV sentences. All of them
 * pass through sendWithChecksum, which tags them by type. When the provider is lost, status turns
 * false and the handler gets a disconnect; disconnection needs the manager that connection stored.
 */
package com.bridevel.gps;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import com.bridevel.INavigetionService;
import com.bridevel.common.Toolkit;

import java.util.List;

/**
 * GPS数据接收及解析类
 * 
 * 用以GPS数据的接收及处理，实现数据的获取方式，连接方式，获取位置信息及数据解析等功能
 */
public class GPSNMEA implements GpsStatus.Listener {

	private static final String TAG = "GPSNMEA";

	private LocationManager mlocationManager;
	private INavigetionService mService;
	private GPSDataHandler mGPSDataHandler = null;
	/**
	 * Set true by a fix or an AVAILABLE status, and false when the provider is disabled, out of
	 * service, temporarily unavailable or the GPS engine stops.
	 */
	private boolean status = false;
	
	public GPSNMEA() {

	}
	
	/**
	 * The service stored here is what sendWithChecksum forwards every sentence to.
	 */
	public GPSNMEA(LocationManager locationManager,
            GPSDataHandler gpsDataHandler,INavigetionService service){
	    init(locationManager, gpsDataHandler);
	    mService = service;
	}
	
	/**
	 * The handler is set first because connection reports onGPSConnect through it.
	 */
	public void init(LocationManager locationManager,
						GPSDataHandler gpsDataHandler){
		this.setmGPSDataHandler(gpsDataHandler);
		connection(locationManager);
	}
	            

	/**
	 * 连接GPS设备
	 * 
	 * 定位设备的设置连接方式包括数据源的连接方式
	 * 
	 * @param locationManager
	 * 
	 */
	public void connection(LocationManager locationManager){		
		// On any failure the handler gets a disconnect, and updates and the status listener are
		// removed. A failure during
		// that cleanup is only logged.
		try {
			mlocationManager = locationManager;
			
			// With no usable provider nothing is registered, the handler gets no callback and no
			// exception occurs.
			String provider = getLocationProvider();
			

			if (provider != null) {
				// 获取定位服务源
				Toolkit.log(TAG,"provider = "+provider);
				// Updates come at most once every 1000 ms, with a minimum distance of 0 metres, so
				// a fix arrives even when the device has not moved.
				mlocationManager.requestLocationUpdates(provider, 1000, 0,
						mLocationListener);
				// 获取卫星状态
				mlocationManager.addGpsStatusListener(this);
				
				if(null != mGPSDataHandler){
					// The connect callback carries an empty file name and a time of 0.
					mGPSDataHandler.onGPSConnect("", 0);
				}
					
			} 
		} catch (Exception e) {
			Log.e(TAG, "GPSLocation Exception:" + e.getMessage());
			try {
				if(null != mGPSDataHandler){
					mGPSDataHandler.onGPSDisconnect(0);
				}
					
				// Both removals run even if the failure came before registration.
				mlocationManager.removeUpdates(mLocationListener);
				mlocationManager.removeGpsStatusListener(this);
			} catch (Exception ex) {
				Log.e(TAG, "GPSLocation remove Listener Exception:" + ex.getMessage());
			}
		}

	}

	/**
	 * 断开GPS设备
	 * 
	 * Removes the location and status listeners that connection registered.
	 */
	public void disconnection() {
		mlocationManager.removeUpdates(mLocationListener);
		mlocationManager.removeGpsStatusListener(this);
	}

	/**
	 * 设置地位位置源连接类型
	 * 
	 * 暂时默认连接类型为GPS连接
	 */
	private String getLocationProvider() {
		
		// The network provider is kept only as a fallback, and GPS wins and ends the loop. For
		// example, [passive, network, gps] gives gps, [network, passive] gives network, and a list
		// with neither gives null.
		List<String> provs = mlocationManager.getAllProviders();
		String bestProvider = null;
		for (String provider : provs) {
			if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
				bestProvider = provider;
			}
			if (LocationManager.GPS_PROVIDER.equals(provider)) {
				bestProvider = provider;
				break;
			}
		}

		return bestProvider;
	}

	@Override
	public void onGpsStatusChanged(int event) {
		Toolkit.log(TAG, "onGpsStatusChanged");

		// Passing null lets the manager create a new GpsStatus to fill. Events other than
		// satellite status and stopped are only logged.
		if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS)
			sendSatellite(mlocationManager.getGpsStatus(null));
		else if (event == GpsStatus.GPS_EVENT_STOPPED) {
			onGpsUnEnabled();
		}
	}

	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			Toolkit.log(TAG, "onLocationChanged");
			updateLocation(location);
			// Status becomes true only after the sentences for the fix have been sent.
			setStatus(true);
		}

		@Override
		public void onProviderDisabled(String provider) {
			Toolkit.log(TAG, "onProviderDisabled");
			onGpsUnEnabled();

		}

		@Override
		public void onProviderEnabled(String provider) {
			Toolkit.log(TAG, "onProviderEnabled");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Toolkit.log(TAG, "onStatusChanged");
			// Any status value other than these three is ignored.
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				onGpsUnEnabled();
				break;
			case LocationProvider.AVAILABLE:
				setStatus(true);
				break;
			}
		}
	};

	/**
	 * Can fire repeatedly, for example on a stop event followed by provider disabled, and the
	 * handler gets a disconnect each time.
	 */
	private void onGpsUnEnabled() {

		setStatus(false);
		if (null != mGPSDataHandler) {
			mGPSDataHandler.onGPSDisconnect(0);
		}
	}

	private void updateLocation(Location location) {
		if (location != null) {
			sendLocation(location);
		}
	}

	/**
	 * The second argument tags the sentence: 0 for GGA, 1 for RMC, 2 for GSA, 3 for GSV. A null or
	 * empty decorated result is dropped, and so is every sentence while no service is set (the
	 * no-argument constructor sets none).
	 */
	private void sendWithChecksum(String input,int tag) {
		String message = NMEAToolkit.decorate(input);
		if (message == null || message.length() == 0 || mService == null)
			return;
		mService.sendNmeaData(message.getBytes(),tag);
	}

	private void sendLocation(Location location) {

		String time = NMEAToolkit.formatTime(location);
		String date = NMEAToolkit.formatDate(location);
		String pos = NMEAToolkit.formatPosition(location);

		// A fix at exactly 0,0 produces no sentences. GGA and RMC share the same time and position
		// strings.
		if (location.getLatitude() != 0 || location.getLongitude() != 0) {
			// GGA fields hold fix quality 1, the satellite count, the accuracy in metres in the
			// place of HDOP, the altitude and empty trailing fields.
			String ggacmd = "GPGGA," + time + "," + pos + ",1,"
					+ NMEAToolkit.formatSatellites(location) + ","
					+ location.getAccuracy() + ","
					+ NMEAToolkit.formatAltitude(location) + ",,,,";
			sendWithChecksum(ggacmd,0);
			// The A marks the fix as valid, the speed is in knots, and the magnetic variation
			// fields are left empty.
			String rmccmd = "GPRMC," + time + ",A," + pos + ","
					+ NMEAToolkit.formatSpeedKt(location) + ","
					+ NMEAToolkit.formatBearing(location) + "," + date + ",,";
			sendWithChecksum(rmccmd,1);
		}
	}

	private void sendSatellite(GpsStatus status) {
		String active = NMEAToolkit.formatGpsGsa(status);
		// A selects automatic mode, followed by the active satellites.
		String sentence = "GPGSA,A," + active;
		sendWithChecksum(sentence,2);
		List<String> sentences = NMEAToolkit.formatGpsGsv(status);
		for (String sent : sentences) {
			// Each part gets the total count and its 1-based position, so three parts give
			// GPGSV,3,1 then GPGSV,3,2 then GPGSV,3,3.
			sentence = "GPGSV," + sentences.size() + ","
					+ Integer.toString(sentences.indexOf(sent) + 1) + "," + sent;
			sendWithChecksum(sentence,3);
		}
	}

	public GPSDataHandler getmGPSDataHandler() {
		return mGPSDataHandler;
	}

	public void setmGPSDataHandler(GPSDataHandler mGPSDataHandler) {
		this.mGPSDataHandler = mGPSDataHandler;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

}
