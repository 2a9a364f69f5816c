package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's full-screen canvas (Nokia UI): a Canvas that puts itself in
 * full-screen mode, so the game gets the whole display.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
