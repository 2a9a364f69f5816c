package com.nokia.mid.ui;

/**
 * Stand-in for the phone's renderer extension (Nokia UI): the colour setter that
 * GameScene.paint calls before it fills the dialog box.
 */
public interface DirectGraphics {

	void setARGBColor(int argbColor);
}
