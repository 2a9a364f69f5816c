import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The tests' MIDlet: the suite's AFlet, started behind its launch-trial check, as the tests
 * begin there.
 */
public class GameMidlet extends AFlet {

	protected void startApp() throws MIDletStateChangeException {
		startGame();
	}
}
