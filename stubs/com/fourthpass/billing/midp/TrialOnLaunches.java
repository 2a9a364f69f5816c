package com.fourthpass.billing.midp;

import javax.microedition.midlet.MIDlet;

/**
 * Plain stand-in for the launch-trial billing library, which is not rebuilt. It answers as for
 * an unpaid copy whose trial is over: expirationOnLaunches is always true, so the MIDlet does
 * not start the game. Nothing changes that answer.
 */
public final class TrialOnLaunches {

	public static boolean expirationOnLaunches(MIDlet midlet) {
		return true;
	}

	public static void setIsCheckedExpiration() {
	}
}
