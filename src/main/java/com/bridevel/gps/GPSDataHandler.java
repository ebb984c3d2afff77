/*
 * Callbacks reporting GPS connect, disconnect and received messages, each with a time.
 */
package com.bridevel.gps;

public interface GPSDataHandler{
	public void onGPSConnect(String fileName,int time);
	public void onGPSDisconnect(int time);
	public void onGPSReceiveMsg(String msg,int type,int time);
}
