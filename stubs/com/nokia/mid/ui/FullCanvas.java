/*
 * Stand-in for the Nokia UI API, which no package registry serves: a MIDP 2.0 Canvas shown in
 * full-screen mode, so that the soft keys reach keyPressed as the codes -6 and -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
