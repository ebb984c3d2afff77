package com.bridevel;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;

/**
 * Starts and binds NavigationService. The service is started as well as bound, so it outlives the
 * screen that binds it until stopService is called.
 */
public class LxzNavigationUtil {

	/**
	 * The Binder that NavigationService returns from onBind. It hands its client the service.
	 */
	public static abstract class NavigationBinder extends Binder {
		public abstract INavigetionService getService();
	}

	/**
	 * One binding made by bindToService, for unbindFromService to undo.
	 */
	public static class ServiceToken {
		private final Context mContext;
		private final ServiceConnection mConnection;

		ServiceToken(Context context, ServiceConnection connection) {
			mContext = context;
			mConnection = connection;
		}
	}

	/**
	 * Returns null when the service cannot be bound.
	 */
	public static ServiceToken bindToService(Context context, ServiceConnection connection) {
		Intent intent = new Intent(context, NavigationService.class);
		context.startService(intent);
		if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			return new ServiceToken(context, connection);
		}
		return null;
	}

	public static void unbindFromService(ServiceToken token) {
		if (token != null) {
			token.mContext.unbindService(token.mConnection);
		}
	}
}
