import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

/**
 * Drives the game that GameMidlet started: the frame loop is held and each frame is drawn by
 * GameScreen.drawScreen, with keys going in through the canvas as the device sends them.
 */
final class Play {

	// GameScreen's screen states
	static final int LOADING = 0, MENU = 2, HELP = 6, ABOUT = 8, GAME = 18, PAUSE = 20;

	// the default device's key codes
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, NUM3 = 51;

	static final GameScreen canvas = AFlet.gameCanvas;

	private static final Image screen = Image.createImage(176, 220);

	/** Stops the frame loop, so that the test draws each frame. */
	static void holdLoop() throws InterruptedException {
		GameScreen.paused = true;
		Thread.sleep(150);
	}

	static void frames(int count) {
		while (count-- > 0)
			GameScreen.drawScreen(screen.getGraphics());
	}

	/** Holds a key down for the given frames, then lets it go. */
	static void press(int key, int frames) {
		canvas.keyPressed(key);
		frames(frames);
		canvas.keyReleased(key);
	}

	static int state() throws Exception {
		return ((Integer) get(GameScreen.class, "state")).intValue();
	}

	static void menu() throws Exception {
		holdLoop();
		GameScreen.setScreenState(MENU);
		frames(1);
	}

	/** Picks 进入游戏 on the menu and lets the player land. */
	static GameScene newGame() throws Exception {
		menu();
		GameScreen.menuIndex = 1;
		press(FIRE, 1);
		frames(4);
		return GameScreen.gameWorld;
	}

	/** Reads a field, private ones too; a class as target reads a static field. */
	static Object get(Object target, String name) throws Exception {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target instanceof Class ? null : target);
	}

	/** Calls a method, private ones too, by its name. */
	static Object call(Object target, String name, Object... args) throws Exception {
		for (Method method : target.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
