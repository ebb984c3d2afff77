/*
 * Operations BuloOnAND calls on the bound service: reading frame bytes after lockBipmap,
 * forwarding touches, GBK text and delete keys, initialising audio, passing the UI handler, and
 * quitting.
 */
package com.bridevel;

import android.content.Context;
import android.os.Handler;

public interface INavigetionService {

	public void initAudio(Context context);
	
	public void setHandler(Handler handler);
	
	public void lockBipmap();
	
	public void releaseBipmap();
	
	public byte[] getBitmap();

	public void setAudioRaiseOrLower(int rate);
	
	public void setupInputText(byte[] text);
	
	public void putDeleteKey();

	public void sendNmeaData(byte[] nmeaData, int nmeaLength);
	
	public void sendMessageToSystem(int flag, int Message, int wParam, int lParam);

	public void systemQuit();

	public void setDisplayWidthAndHeight(int width, int height);

}
