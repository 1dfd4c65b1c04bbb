/*
 * Stand-in for the Nokia sound API, which no package registry serves. Sound output is a device:
 * a Sound here takes its tone data and the calls to play and stop, and makes no noise.
 */
package com.nokia.mid.sound;

public class Sound
{
	public Sound(byte[] data, int type)
	{
	}

	/** Loops of 0 repeat without end. */
	public void play(int loops)
	{
	}

	public void stop()
	{
	}
}
