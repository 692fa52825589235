package com.jalvedex.game;

/**
 * The script callback stored for one posted notification, run once when the notification is
 * tapped (see ResumeGameService).
 */
public class NotificationCallback {
	public int id;
	public ObjNative func;
	public Object param;
}
