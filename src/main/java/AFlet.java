/*
 * Starts the game: on the first startApp it runs the TrialOnLaunches check, and only if that
 * reports no expiration does it create one GameScreen canvas, show it and start its thread. The
 * static flag limits the check to one pass per process, and the null test on midlet in startGame
 * stops later resumes from building a second canvas.
 */
import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class AFlet extends MIDlet {
	public static GameScreen gameCanvas;
	public static AFlet midlet;
	private static boolean isMasTrialStarted=false;
	protected void startApp() throws MIDletStateChangeException {
		if (!isMasTrialStarted) {
			boolean byExpiration = TrialOnLaunches
					.expirationOnLaunches(this);
			
			if(byExpiration)
				return;
			isMasTrialStarted = true;
			TrialOnLaunches.setIsCheckedExpiration();
		}
		
		startGame();

	}

	public final void destroyApp(final boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
		gameCanvas = null;
		midlet = null;
		notifyDestroyed();
	}

	public final void pauseApp() {
		GameScreen.paused = true;
	}

	public final void startGame() throws MIDletStateChangeException {
		if (midlet == null) {
			midlet = this;
			gameCanvas = new GameScreen(Display.getDisplay(this));
			Display.getDisplay(this).setCurrent(gameCanvas);
			// Start the game thread
			new Thread(gameCanvas).start();
		}
	}

}
