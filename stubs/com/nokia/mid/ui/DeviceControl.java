/*
 * Stand-in for the Nokia UI API, which no package registry serves. The backlight is a device:
 * setting it does nothing here.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void setLights(int light, int level)
	{
	}
}
