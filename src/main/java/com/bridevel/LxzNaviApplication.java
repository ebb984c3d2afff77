/*
 * Turns Toolkit debug logging off at process start; BuloOnAND.onCreate then applies its D flag.
 */
package com.bridevel;

import android.app.Application;

import com.bridevel.common.Toolkit;

public class LxzNaviApplication extends Application {
	
	private static final String TAG ="LxzNaviApplication";
	
	public void onCreate(){
		Toolkit.setDebuggable(false);
	}

}
