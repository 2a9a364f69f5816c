/*
 * Runs the game's jobs end to end in the emulator: through Play the frame loop is held, frames are
 * drawn one at a time and keys go in through the canvas, then GameScreen statics and GameScene
 * fields are checked. The jobs share GameScreen's and AFlet's static state, so name order is
 * fixed: job01 restores what it clears, and job13, which ends the MIDlet, must stay last.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** One short test a job, through AFlet, GameScreen and GameScene as the program joins them. */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

	@Test
	public void job01TrialOverStartsNoGame() throws Exception {
		// Both statics are cleared so that anything startApp sets would show; finally puts them
		// back for the later jobs.
		AFlet running = AFlet.midlet;
		GameScreen canvas = AFlet.gameCanvas;
		AFlet.midlet = null;
		AFlet.gameCanvas = null;
		try {
			// This is the trial-over path, so startApp must set neither static.
			new AFlet().startApp();
			assertNull(AFlet.gameCanvas);
			assertNull(AFlet.midlet);
		} finally {
			AFlet.midlet = running;
			AFlet.gameCanvas = canvas;
		}
	}

	@Test
	public void job02LoadingScreenLeadsToMenu() throws Exception {
		GameScreen.setScreenState(Play.LOADING);
		// Only this job lets the game's own loop run; the poll allows it 5 s to leave LOADING, and
		// holdLoop stops it again before the checks.
		GameScreen.paused = false;
		long start = System.currentTimeMillis();
		while (Play.state() == Play.LOADING && System.currentTimeMillis() - start < 5000)
			Thread.sleep(20);
		long took = System.currentTimeMillis() - start;
		Play.holdLoop();
		assertEquals(Play.MENU, Play.state());
		// Loading must last over a second, so a straight jump to the menu fails here.
		assertTrue("took " + took, took > 1000);

		GameScreen.setScreenState(Play.LOADING);
		// With the loop held, three frames do not finish loading; the right soft key skips it.
		Play.frames(3);
		assertEquals(Play.LOADING, Play.state());
		Play.press(Play.SOFT_RIGHT, 1);
		assertEquals(Play.MENU, Play.state());
	}

	@Test
	public void job03MenuChoiceAndMusic() throws Exception {
		// No game world means nothing to continue, so LEFT cannot leave entry 1.
		GameScreen.gameWorld = null;
		Play.menu();
		GameScreen.menuIndex = 1;
		Play.press(Play.LEFT, 1);
		assertEquals("继续游戏 needs a game", 1, GameScreen.menuIndex);
		Play.press(Play.RIGHT, 1);
		assertEquals(2, GameScreen.menuIndex);
		boolean music = GameScreen.soundOn;
		// UP and FIRE both flip the sound on entry 2, so the second press restores it.
		Play.press(Play.UP, 1);
		assertEquals(!music, GameScreen.soundOn);
		Play.press(Play.FIRE, 1);
		assertEquals(music, GameScreen.soundOn);
		// Five presses from entry 2 would reach 7; the index stops at 5.
		for (int i = 0; i < 5; i++)
			Play.press(Play.RIGHT, 1);
		assertEquals(5, GameScreen.menuIndex);
		Play.press(Play.LEFT, 1);
		assertEquals(4, GameScreen.menuIndex);
	}

	@Test
	public void job04HelpAndAbout() throws Exception {
		ScrollingText box = GameScreen.textBox;
		// a small box, so that the story takes pages whatever the font
		GameScreen.textBox = new ScrollingText(GameScreen.font, 60, 60);
		try {
			Play.menu();
			GameScreen.menuIndex = 3;
			Play.press(Play.FIRE, 1);
			assertEquals(Play.HELP, Play.state());
			String[] lines = (String[]) Play.get(GameScreen.textBox, "lines");
			assertTrue(GameScreen.storyText.startsWith(lines[0]));
			int page = ((Integer) Play.get(GameScreen.textBox, "linesPerPage")).intValue();
			// DOWN moves scrollTop by one whole page and UP brings it back to 0.
			Play.press(Play.DOWN, 1);
			assertEquals(page, Play.get(GameScreen.textBox, "scrollTop"));
			Play.press(Play.UP, 1);
			assertEquals(0, Play.get(GameScreen.textBox, "scrollTop"));
			Play.press(Play.SOFT_RIGHT, 1);
			assertEquals(Play.MENU, Play.state());

			GameScreen.menuIndex = 4;
			Play.press(Play.FIRE, 1);
			assertEquals(Play.ABOUT, Play.state());
			assertTrue(GameScreen.aboutText.startsWith(lines[0]));
			Play.press(Play.SOFT_RIGHT, 1);
			assertEquals(Play.MENU, Play.state());
		} finally {
			GameScreen.textBox = box;
		}
	}

	@Test
	public void job05NewGameWalkAndJump() throws Exception {
		GameScene scene = Play.newGame();
		assertEquals(Play.GAME, Play.state());
		assertEquals(40, scene.tileMap[0].length);
		// On the ground the player's top is 220 minus its height minus 1; the jump checks below
		// put it at 188.
		assertEquals("on the ground", 220 - scene.playerHeight - 1, scene.playerY);

		Play.press(Play.RIGHT, 20);
		assertEquals("walks on as tile 22 scrolls in", 120, scene.playerX);
		assertTrue(((Integer) Play.get(scene, "scrollX")).intValue() > 0);

		int top = scene.playerY;
		// One UP frame starts the jump; the lowest y seen over 30 frames is the peak, 188 - 112 =
		// 76.
		Play.press(Play.UP, 1);
		for (int i = 0; i < 30; i++) {
			Play.frames(1);
			top = Math.min(top, scene.playerY);
		}
		assertEquals("rises 112 px", 188 - 112, top);
		assertEquals("falls back", 188, scene.playerY);
	}

	@Test
	public void job06AttacksHurtAndKill() throws Exception {
		GameScene scene = Play.newGame();
		// A golem record keeps x at 0, y at 1, health at 5, and 6 set to -1 once dead.
		int[] golem = scene.golems;
		golem[0] = scene.playerX + 30;
		golem[1] = scene.playerY + 3;
		golem[5] = 10;
		Play.press(Play.FIRE, 1);
		Play.frames(20);
		assertTrue("hurt: " + golem[5], golem[5] > 0 && golem[5] < 10);
		Play.press(Play.FIRE, 1);
		Play.frames(20);
		assertEquals("dead", -1, golem[6]);

		// Items slots 6 and 7 are the circle pickup's x and y, so moving it onto the player turns
		// the plain attack, -2, into the circle attack, -3.
		Play.press(Play.NUM3, 1);
		assertEquals("without the circle: a plain attack", -2, scene.actionState);
		Play.frames(20);
		scene.items[6] = scene.playerX;
		scene.items[7] = scene.playerY;
		Play.frames(1);
		Play.press(Play.NUM3, 1);
		assertEquals("circle attack", -3, scene.actionState);
	}

	@Test
	public void job07BottlesAndItems() throws Exception {
		GameScene scene = Play.newGame();
		// Each bottle gives 2 health: 7 becomes 9, and a second bottle's 11 is held to 10.
		scene.health = 7;
		scene.bottles[0] = scene.playerX;
		Play.frames(1);
		assertEquals(9, scene.health);
		Play.frames(1);
		assertEquals("no hurt while blinking", 9, scene.health);
		scene.bottles[2] = scene.playerX;
		Play.frames(1);
		assertEquals("up to the maximum", 10, scene.health);

		// big bullets and the circle exclude each other; the hard ball stays
		boolean[][] modes = { { true, false, false }, { true, true, false }, { false, true, true }, { true, true, false } };
		// items holds x, y and type at type times 3; per modes, type 0 sets big bullets and clears
		// the circle, type 2 does the reverse, and type 1 sets the hard ball, which stays.
		for (int pick = 0; pick < 4; pick++) {
			int type = pick % 3;
			scene.items[type * 3] = scene.playerX;
			scene.items[type * 3 + 1] = scene.playerY;
			scene.items[type * 3 + 2] = type;
			Play.frames(1);
			assertEquals(modes[pick][0], scene.bigBulletMode);
			assertEquals(modes[pick][1], scene.hardBallMode);
			assertEquals(modes[pick][2], scene.circleMode);
		}
	}

	@Test
	public void job08ContactAndGameOver() throws Exception {
		GameScene scene = Play.newGame();
		scene.golems[0] = scene.playerX;
		scene.golems[1] = scene.playerY + 3;
		Play.frames(1);
		assertEquals(9, scene.health);
		Play.frames(1);
		assertEquals("no hurt while blinking", 9, scene.health);

		// The game-over countdown lasts more than 20 frames and at most 33 before the menu, where
		// entry 0 continues.
		scene.health = 0;
		Play.frames(20);
		assertEquals("counting down", Play.GAME, Play.state());
		Play.frames(13);
		assertEquals(Play.MENU, Play.state());
		assertEquals(0, GameScreen.menuIndex);
		Play.press(Play.FIRE, 1);
		assertEquals(Play.GAME, Play.state());
		assertSame(scene, GameScreen.gameWorld);
		assertEquals(10, scene.health);
		assertEquals("level reloaded", 280, scene.golems[0]);
		assertEquals(40, scene.playerX);
	}

	@Test
	public void job09Dialog() throws Exception {
		GameScene scene = Play.newGame();
		Play.press(Play.RIGHT, 40);
		assertNotNull(scene.dialogBox);
		assertEquals(0, scene.dialogLine);
		int x = scene.playerX;
		Play.press(Play.RIGHT, 3);
		assertEquals("play waits", x, scene.playerX);

		// A text longer than the box makes FIRE turn pages before it moves to the next dialog
		// line.
		scene.dialogBox.setText(GameScreen.storyText);
		Play.press(Play.FIRE, 1);
		assertEquals("pages first", 0, scene.dialogLine);
		for (int i = 0; i < 20 && scene.dialogLine == 0; i++)
			Play.press(Play.FIRE, 1);
		assertEquals(1, scene.dialogLine);
		assertEquals(scene.dialogTexts[1], ((String[]) Play.get(scene.dialogBox, "lines"))[0]);
		Play.press(Play.FIRE, 1);
		assertNull(scene.dialogBox);
	}

	@Test
	public void job10GateBossAndClosingDialog() throws Exception {
		GameScene scene = Play.newGame();
		// A gate on the player loads another level, 20 columns wide with no gates.
		scene.gates[0] = scene.playerX;
		Play.frames(2);
		assertEquals("level 12", 20, scene.tileMap[0].length);
		assertEquals(0, scene.gates.length);

		Play.frames(4);
		int[] boss = scene.bosses;
		boss[0] = scene.playerX + 30;
		boss[5] = 1;
		Play.press(Play.FIRE, 1);
		for (int i = 0; i < 20 && scene.dialogBox == null; i++)
			Play.frames(1);
		assertEquals(-1, boss[6]);
		assertNotNull("closing dialog", scene.dialogBox);
		assertEquals(scene.dialogTexts[0], ((String[]) Play.get(scene.dialogBox, "lines"))[0]);

		// Two presses end the closing dialog; the cleared level then drops its world and the menu
		// offers entry 1.
		Play.press(Play.FIRE, 1);
		Play.press(Play.FIRE, 1);
		Play.frames(2);
		assertTrue(scene.levelCleared);
		assertEquals(Play.MENU, Play.state());
		assertNull(GameScreen.gameWorld);
		assertEquals(1, GameScreen.menuIndex);
	}

	@Test
	public void job11SoftKeyToMenuAndContinue() throws Exception {
		GameScene scene = Play.newGame();
		Play.press(Play.RIGHT, 5);
		int x = scene.playerX;
		// SOFT_LEFT frees the scene's images; continuing reloads them and keeps the player's x.
		Play.press(Play.SOFT_LEFT, 1);
		assertEquals(Play.MENU, Play.state());
		assertNull("images let go", scene.playerImage);
		assertEquals(0, GameScreen.menuIndex);
		Play.press(Play.FIRE, 1);
		assertEquals(Play.GAME, Play.state());
		assertSame(scene, GameScreen.gameWorld);
		assertEquals(x, scene.playerX);
		assertNotNull(scene.playerImage);
	}

	@Test
	public void job12HiddenGamePauses() throws Exception {
		GameScene scene = Play.newGame();
		scene.golems[0] = scene.playerX + 60;
		Play.frames(1);
		// The loop is held again after showNotify so the test keeps drawing the frames itself.
		Play.canvas.hideNotify();
		assertEquals(Play.PAUSE, Play.state());
		Play.canvas.showNotify();
		Play.holdLoop();
		int x = scene.golems[0];
		// Paused frames leave the golem in place; after FIRE it walks left toward the player.
		Play.frames(5);
		assertEquals(Play.PAUSE, Play.state());
		assertEquals("no enemy moves", x, scene.golems[0]);
		Play.press(Play.FIRE, 1);
		Play.frames(2);
		assertEquals(Play.GAME, Play.state());
		assertTrue(scene.golems[0] < x);
	}

	@Test
	public void job13ExitEndsLoopAndMidlet() throws Exception {
		Play.menu();
		GameScreen.menuIndex = 5;
		Play.press(Play.FIRE, 1);
		// The MIDlet gets up to a second, in 20 ms sleeps, to end.
		for (int i = 0; i < 50 && AFlet.midlet != null; i++)
			Thread.sleep(20);
		assertNull(AFlet.midlet);
		assertNull(AFlet.gameCanvas);
	}
}
