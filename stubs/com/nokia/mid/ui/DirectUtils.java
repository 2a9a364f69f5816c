package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Plain stand-in for the phone's renderer extension (Nokia UI): the DirectGraphics it hands
 * out sets the colour's RGB part on the Graphics it was made from, so the fill that follows
 * draws in that colour. There is no alpha blending.
 */
public final class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics graphics) {
		return new DirectGraphics() {
			public void setARGBColor(int argbColor) {
				graphics.setColor(argbColor & 0xFFFFFF);
			}
		};
	}
}
