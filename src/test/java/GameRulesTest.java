/*
 * Checks single rules of GameScreen, ScrollingText and GameScene inside the emulator. Key tests
 * hold the frame loop first, so no frame of the game's own consumes the keys they feed; scene
 * tests work on a fresh 176 by 220 GameScene from scene(), apart from the running game. Private
 * methods and fields are reached through Play.call and Play.get.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules that the jobs rest on: keys, text, collisions, hits, pickups and enemy moves. */
@RunWith(InEmulator.class)
public class GameRulesTest {

	/**
	 * isHeld and wasPressed take arrays of actions, so each key is wrapped alone.
	 */
	private static final int[] FIRE = { GameScreen.KEY_FIRE }, SOFT_LEFT = { GameScreen.KEY_SOFT_LEFT },
			SOFT_RIGHT = { GameScreen.KEY_SOFT_RIGHT };

	private static GameScene scene() {
		return new GameScene(176, 220, GameScreen.font);
	}

	@Test
	public void keyIsStruckOnceAndHeldUntilCleared() throws Exception {
		Play.holdLoop();
		GameScreen.clearKeys();
		Play.canvas.keyPressed(Play.FIRE);
		GameScreen.updateKeyStates();
		assertTrue(GameScreen.isHeld(FIRE));
		assertTrue(GameScreen.wasPressed(FIRE));
		// A second press without a release is no new stroke, yet the key stays pressed until
		// clearKeys.
		Play.canvas.keyPressed(Play.FIRE);
		GameScreen.updateKeyStates();
		assertFalse("a repeat is no new stroke", GameScreen.isHeld(FIRE));
		assertTrue(GameScreen.wasPressed(FIRE));
		GameScreen.clearKeys();
		assertFalse(GameScreen.wasPressed(FIRE));
	}

	@Test
	public void refreshResetsTheSoftKeys() throws Exception {
		Play.holdLoop();
		GameScreen.clearKeys();
		Play.canvas.keyPressed(Play.FIRE);
		Play.canvas.keyPressed(Play.SOFT_RIGHT);
		// A refresh strikes a pending soft key alone and drops FIRE; the soft key is gone by the
		// next update.
		GameScreen.requestRefresh();
		GameScreen.updateKeyStates();
		assertTrue("a pending soft key is struck alone", GameScreen.isHeld(SOFT_RIGHT));
		assertFalse(GameScreen.wasPressed(FIRE));
		GameScreen.updateKeyStates();
		assertFalse(GameScreen.wasPressed(SOFT_RIGHT));

		Play.canvas.keyPressed(Play.SOFT_LEFT);
		GameScreen.updateKeyStates();
		// A soft key that was already seen is cleared by the refresh.
		GameScreen.requestRefresh();
		GameScreen.updateKeyStates();
		assertFalse(GameScreen.wasPressed(SOFT_LEFT));
	}

	@Test
	public void keyCodesMapToActions() {
		assertEquals(GameScreen.KEY_SOFT_LEFT, GameScreen.keyToAction(-6));
		assertEquals(GameScreen.KEY_SOFT_RIGHT, GameScreen.keyToAction(-7));
		assertEquals(GameScreen.KEY_UP, GameScreen.keyToAction(Play.UP));
		assertEquals(GameScreen.KEY_DOWN, GameScreen.keyToAction(Play.DOWN));
		assertEquals(GameScreen.KEY_LEFT, GameScreen.keyToAction(Play.LEFT));
		assertEquals(GameScreen.KEY_RIGHT, GameScreen.keyToAction(Play.RIGHT));
		assertEquals(GameScreen.KEY_FIRE, GameScreen.keyToAction(Play.FIRE));
		assertEquals(GameScreen.KEY_NUM_3, GameScreen.keyToAction(Play.NUM3));
		assertEquals(GameScreen.KEY_STAR, GameScreen.keyToAction('*'));
		assertEquals(GameScreen.KEY_POUND, GameScreen.keyToAction('#'));
		assertEquals(-1, GameScreen.keyToAction('a'));
	}

	@Test
	public void textWrapsAndPages() throws Exception {
		Font font = GameScreen.font;
		// The box is as wide as abcd and three lines high.
		ScrollingText text = new ScrollingText(font, font.stringWidth("abcd"), 3 * (font.getHeight() + 3));
		text.setText("abcdefgh\n\nij\n");
		// A blank line is kept and the trailing newline adds none; entries past the last line are
		// null.
		assertArrayEquals(new Object[] { "abcd", "efgh", "", "ij", null }, java.util.Arrays.copyOf((String[]) Play.get(text, "lines"), 5));

		text.setText("a\nb\nc\nd\ne\nf\ng");
		// Seven lines at three a page: scrollTop goes 0, 3, 6, and scrolling up stops at 0.
		assertTrue(text.scrollDown());
		assertTrue(text.scrollDown());
		assertFalse("no page after the last", text.scrollDown());
		assertEquals(6, Play.get(text, "scrollTop"));
		text.scrollUp();
		text.scrollUp();
		text.scrollUp();
		assertEquals(0, Play.get(text, "scrollTop"));
		text.scrollDown();
		// setText starts at the top again and leaves no old line behind.
		text.setText("x");
		assertEquals(0, Play.get(text, "scrollTop"));
		assertNull(((String[]) Play.get(text, "lines"))[1]);

		StringBuffer longText = new StringBuffer();
		for (int i = 0; i < 60; i++)
			longText.append(i).append('\n');
		text.setText(longText.toString());
		while (text.scrollDown())
			;
		// Sixty lines end on the page that starts at 57, that is 60 minus 3.
		assertEquals("the last page", 57, Play.get(text, "scrollTop"));
		assertEquals("59", ((String[]) Play.get(text, "lines"))[59]);
	}

	@Test
	public void enemiesStopAtWallsAndLedges() {
		GameScene scene = scene();
		assertTrue(scene.canMoveRight(700, 192, 25, 28, 1, 0));
		assertFalse("right wall", scene.canMoveRight(754, 192, 25, 28, 1, 0));
		assertTrue(scene.canMoveLeft(21, 192, 25, 28, 1, 0));
		assertFalse("left wall", scene.canMoveLeft(20, 192, 25, 28, 1, 0));
		// Setting row 11, columns 20 to 22, to tile 3 makes a ledge that refuses the move from x
		// 374 on.
		scene.tileMap[11][20] = scene.tileMap[11][21] = scene.tileMap[11][22] = 3;
		assertTrue(scene.canMoveRight(373, 192, 25, 28, 1, 0));
		assertFalse("ledge", scene.canMoveRight(374, 192, 25, 28, 1, 0));
	}

	@Test
	public void playerStopsAtWallsAndCeilings() {
		GameScene scene = scene();
		for (int i = 0; i < 10; i++)
			scene.moveLeft();
		assertEquals("left wall", 19, scene.playerX);

		// handleKey(1) starts the jump and handleKey(-1) steps the frames; under the tiles set to
		// 5 the peak is 159 instead of a free jump's 76, and the player lands back at 188.
		scene.tileMap[7][2] = scene.tileMap[7][3] = 5;
		scene.playerX = 40;
		scene.frameIndex = 7;
		for (int i = 0; i < 5; i++)
			scene.handleKey(-1);
		int top = scene.playerY;
		scene.handleKey(1);
		for (int i = 0; i < 30; i++) {
			scene.handleKey(-1);
			top = Math.min(top, scene.playerY);
		}
		assertEquals("ceiling", 159, top);
		assertEquals("floor", 188, scene.playerY);

		scene.playerX = 740;
		for (int i = 0; i < 10; i++)
			scene.moveRight();
		assertEquals("right wall", 759, scene.playerX);
	}

	@Test
	public void boxesIntersectOnlyWhenTheyOverlap() {
		GameScene scene = scene();
		// Arguments are two boxes as x, y, width and height; edges that only touch do not count.
		assertTrue(scene.intersects(0, 0, 10, 10, 5, 5, 10, 10));
		assertTrue("inside", scene.intersects(0, 0, 30, 30, 5, 5, 10, 10));
		assertFalse("touching", scene.intersects(0, 0, 10, 10, 10, 0, 10, 10));
		assertFalse("touching", scene.intersects(0, 0, 10, 10, 0, 10, 10, 10));
		assertFalse(scene.intersects(0, 0, 10, 10, 30, 30, 10, 10));
	}

	@Test
	public void linesAreReadAsUtf8() throws Exception {
		GameScene scene = scene();
		ByteArrayInputStream in = new ByteArrayInputStream("ab\r\n\n中文".getBytes("UTF-8"));
		// Both CRLF and LF end a line, an empty line reads as an empty string, multi-byte UTF-8 is
		// decoded, and the end of the stream gives null.
		assertEquals("ab", scene.readLine(in));
		assertEquals("", scene.readLine(in));
		assertEquals("中文", scene.readLine(in));
		assertNull(scene.readLine(in));
		assertNull(scene.decodeUtf(null));
		// A lead byte followed by a plain ASCII byte is not valid UTF-8, so decodeUtf gives null.
		assertNull("not UTF-8", scene.decodeUtf(new byte[] { (byte) 0xE4, 'a' }));
	}

	@Test
	public void hitsDamageByBallAndBox() throws Exception {
		GameScene scene = scene();
		// Two enemy records of ten ints: health at 5, 1 or 0 at 6, and 9 set by a hit; the second,
		// with 0 at 6, is never hit.
		int[] enemies = { 100, 100, 0, 0, 0, 5, 1, 0, 0, 0, 100, 100, 0, 0, 0, 5, 0, 0, 0, 0 };
		int[] box = { 0, 0, 20, 10 };
		Play.call(scene, "applyHits", enemies, 10, 25, 28, 0, 90, 105, box, 1, 45);
		assertEquals(4, enemies[5]);
		assertEquals("stagger", 15, enemies[9]);
		assertEquals("idle enemies are not hit", 5, enemies[15]);

		// Changing 90 to 70 makes the same call miss; with big bullets and the hard ball the hit
		// does 11 damage, 4 to -7, kills the enemy and leaves 45 in slot 9 instead of the
		// stagger's 15.
		Play.call(scene, "applyHits", enemies, 10, 25, 28, 0, 70, 105, box, 1, 45);
		assertEquals("missed", 4, enemies[5]);
		scene.bigBulletMode = true;
		scene.hardBallMode = true;
		Play.call(scene, "applyHits", enemies, 10, 25, 28, 0, 70, 105, box, 1, 45);
		assertEquals(4 - 11, enemies[5]);
		assertEquals("dead", -1, enemies[6]);
		assertEquals(45, enemies[9]);
	}

	@Test
	public void circleRunsOutOnlyInPlay() {
		GameScene scene = scene();
		Image screen = Image.createImage(176, 220);
		scene.circleMode = true;
		// circleTimer counts painted frames only while no dialog is open; from 3, the third such
		// paint ends the circle mode.
		scene.circleTimer = 3;
		scene.dialogBox = new ScrollingText(GameScreen.font, 100, 100);
		scene.paint(screen.getGraphics());
		assertEquals("a dialog stops it", 3, scene.circleTimer);
		scene.dialogBox = null;
		scene.paint(screen.getGraphics());
		scene.paint(screen.getGraphics());
		assertTrue(scene.circleMode);
		scene.paint(screen.getGraphics());
		assertFalse(scene.circleMode);
	}

	@Test
	public void enemiesChaseAtTheirStepAndPatrolsTurn() throws Exception {
		GameScene scene = scene();
		int[] boss = { 300, 170, 0, 0, 0, 10, 1, 0, 0, 0 };
		// Chasing moves the boss by its step, 2, toward the player: left to 298 while the player
		// is to its left, back to 300 once playerX is 400.
		Play.call(scene, "moveEnemy", boss, 0, 53, 50, 2, 3);
		assertEquals(298, boss[0]);
		scene.playerX = 400;
		Play.call(scene, "moveEnemy", boss, 0, 53, 50, 2, 3);
		assertEquals(300, boss[0]);

		int[] golem = { 754, 192, 0, 0, 5, 3, 1, 1, 0, 0 };
		// At x 754 the golem is blocked by the right wall, so the first call leaves it in place
		// and the second walks it back by 1: being blocked turns the patrol around.
		Play.call(scene, "moveEnemy", golem, 0, 25, 28, 1, 5);
		assertEquals("blocked", 754, golem[0]);
		Play.call(scene, "moveEnemy", golem, 0, 25, 28, 1, 5);
		assertEquals("walks back", 753, golem[0]);
	}
}
