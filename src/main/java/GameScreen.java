import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that runs the frame loop on its own thread. Key events only set bits in pendingKeys;
 * updateKeyStates turns them into keyStates once per frame, so every screen sees one key snapshot
 * per frame. keyCount (19) covers action indices 0 to 18 and must stay below 32, since each action
 * is one bit of an int.
 */
public final class GameScreen extends FullCanvas
		implements Runnable {

	// Number of key actions tracked in keyStates
	public static int keyCount = 19;

	// Keys used to skip the loading screen
	public static int[] loadingSkipKeys = new int[] { GameScreen.KEY_FIRE, GameScreen.KEY_SOFT_LEFT, GameScreen.KEY_SOFT_RIGHT };

	// Key groups, given as indices into keyStates
	public static int[] upKeys = new int[] { GameScreen.KEY_UP, GameScreen.KEY_NUM_2 };

	/**
	 * Each group lists action indices into keyStates, not key codes. isHeld and wasPressed are
	 * true if any listed index qualifies.
	 */
	public static int[] downKeys = new int[] { GameScreen.KEY_DOWN, GameScreen.KEY_NUM_8 };

	public static int[] leftKeys = new int[] { GameScreen.KEY_LEFT, GameScreen.KEY_NUM_4 };

	public static int[] rightKeys = new int[] { GameScreen.KEY_RIGHT, GameScreen.KEY_NUM_6 };

	public static int[] confirmKeys = new int[] { GameScreen.KEY_FIRE, GameScreen.KEY_SOFT_LEFT };

	public static int[] softKeyLeftKeys = new int[] { GameScreen.KEY_SOFT_LEFT };

	public static int[] softKeyRightKeys = new int[] { GameScreen.KEY_SOFT_RIGHT, GameScreen.KEY_NUM_9 };

	public static int[] specialAttackKeys = new int[] { GameScreen.KEY_NUM_3 };

	public static int[] normalAttackKeys = new int[] { GameScreen.KEY_FIRE };

	public static int[] actionKeys = new int[] { GameScreen.KEY_FIRE, GameScreen.KEY_DOWN };

	// Per-key state flags (KEY_HELD / KEY_PRESSED), indexed by key action
	public static int[] keyStates;

	// Keys pressed since the last key state update
	private static int pendingKeys;
	// Keys whose state is reset on the next key state update
	private static int heldKeys;

	// Key state values
	public static final int KEY_NONE = 0;
	/**
	 * KEY_HELD is set only on the frame a key is struck and is aged away on the next update.
	 * KEY_PRESSED then stays until the keys are cleared. So isHeld fires once per stroke, and
	 * wasPressed stays true while the key is down.
	 */
	public static final int KEY_HELD = 2;
	public static final int KEY_PRESSED = 4;
	public static final int KEY_STROKE = KEY_PRESSED | KEY_HELD;

	// Key action indices returned by keyToAction()
	public static final int KEY_NUM_0 = 0;
	public static final int KEY_NUM_1 = 1;
	public static final int KEY_NUM_2 = 2;
	public static final int KEY_NUM_3 = 3;
	public static final int KEY_NUM_4 = 4;
	public static final int KEY_NUM_5 = 5;
	public static final int KEY_NUM_6 = 6;
	public static final int KEY_NUM_7 = 7;
	public static final int KEY_NUM_8 = 8;
	public static final int KEY_NUM_9 = 9;
	public static final int KEY_STAR = 10;
	public static final int KEY_POUND = 11;
	public static final int KEY_SOFT_LEFT = 12;
	public static final int KEY_SOFT_RIGHT = 13;
	public static final int KEY_UP = 14;
	public static final int KEY_DOWN = 15;
	public static final int KEY_LEFT = 16;
	public static final int KEY_RIGHT = 17;
	public static final int KEY_FIRE = 18;

	public static ScrollingText textBox;
	
	public static String storyText;
	public static String aboutText;

	public static Font font;

	// Screen resolution
	public static int screenWidth;
	public static int screenHeight;

	public static GameScene gameWorld;

	private static Image arrowImage;
	private static boolean arrowBlink = false;
	private static boolean firstShow = true;
	public static Command leftCommand, rightCommand;

	public static boolean soundOn = true;

	public static String[] menuItems = { "继续游戏", "进入游戏", "音乐:",
		"帮助信息", "关于我们", "退出游戏" };
	public static int menuIndex = 0;
	public static Image backgroundImage;
	// flag to pause the game thread
	public static boolean paused;

	private static boolean running;

	// Game states
	private static final int STATE_FIRST = 0;
	/**
	 * Equal to STATE_FIRST, so either name selects the loading screen.
	 */
	private static final int STATE_LOGOSPLASH = 0;
	private static final int STATE_PROMO = 2;
	private static final int STATE_HELP = 6;
	private static final int STATE_ABOUT = 8;
	private static final int STATE_EXIT = 10;
	private static final int STATE_GAME = 18;
	private static final int STATE_PAUSE = 20;

	// Current game state
	private static volatile int state = STATE_LOGOSPLASH;

	// Logo loading progress
	private static int loadProgress = 0;

	private static GameScreen instance;

	// Constructor for the Canvas object
	public GameScreen(final Display display) {
		// Must be set first, because setScreenState and keyToAction call through instance.
		instance = this;

		// Cache screen width, height
		screenWidth = getWidth();
		screenHeight = getHeight();

		// Default the font
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		// Initialise key arrays
		keyStates = new int[keyCount];

		new Form("");
		// Ten pixels narrower and shorter than the screen, matching the 5 px offset used by
		// drawText(g, 5, 5).
		textBox = new ScrollingText(font, screenWidth-10, screenHeight-10);
		textBox.showBackLabel = true;

		storyText = "        \u6545\u4e8b\u53d1\u751f\u5728\u660e\u672b\u6e05\u521d\uff0c\u660e\u7687\u540e\u88d4\u6731\u7531\u7a46\u7acb\u5fd7\u8981\u5b9e\u73b0\u53cd\u6e05\u590d\u660e\u5927\u4e1a\u3002\u4f46\u53cd\u6e05\u4e49\u519b\u5404\u81ea\u4e3a\u653f\uff0c\u5982\u540c\u4e00\u76d8\u6563\u6c99\u3002\u6731\u7531\u7a46\u6e38\u8bf4\u5931\u8d25\u540e\uff0c\u51b3\u5b9a\u6df1\u5165\u5ddd\u5317\u96ea\u4e0a\uff0c\u53bb\u5bfb\u627e\u660e\u7687\u4fe1\u7269-\u9f99\u714c\u7389\u4f69\u3002\u5e0c\u671b\u80fd\u4ee5\u7687\u65cf\u540e\u88d4\u7684\u8eab\u4efd\u518d\u6b21\u8054\u5408\u53cd\u6e05\u4e49\u519b\u3002\n        \u6e05\u5ef7\u5f97\u77e5\u6731\u7531\u7a46\u7684\u8ba1\u5212\u540e\uff0c\u6d3e\u51fa\u7cbe\u9510\u90e8\u961f-\u8840\u6ef4\u5b50\uff0c\u524d\u5f80\u5ddd\u5317\u622a\u6740\u6731\u7531\u7a46\u5e76\u610f\u56fe\u6bc1\u706d\u9f99\u714c\u7389\u4f69\u3002\u6731\u7531\u7a46\u7a76\u7adf\u80fd\u4e0d\u80fd\u987a\u5229\u627e\u5230\u9f99\u714c\u7389\u4f69\uff0c\u5b8c\u6210\u4ed6\u53cd\u6e05\u590d\u660e\u7684\u5927\u4e1a\uff1f\n\n\u64cd\u4f5c\u65b9\u6cd5\uff1a\n\u5bfc\u822a\u952e\u5de6/4:\u5de6\n\u5bfc\u822a\u952e\u53f3/6:\u53f3\n\u5bfc\u822a\u952e\u4e0a/2:\u8df3\u8dc3\n5:\u666e\u901a\u653b\u51fb\n3:\u7279\u6b8a\u653b\u51fb ";
		aboutText = "示例运营商\n客服电话:000-00000000\n客服信箱\nsupport@publisher.example\n公司网址\nwww.publisher.example\n内容提供\n样本工作室\n公司网址\nwww.studio.example" ;
		
		
		try {
			arrowImage = Image.createImage("/arrow.png");
		} catch (final IOException ex) {
			ex.printStackTrace();
		}

		// State is static, so a state left from an earlier canvas is kept; only STATE_FIRST restarts
		// the loading screen.
		if (state == STATE_FIRST)
			setScreenState(STATE_FIRST);
		// Must be true before the thread starts, or run() exits at once and destroys the MIDlet.
		running = true;
	}

	// Thread run method to set this object as running
	public final void run() {
		long fpsTimer = 0;
		int frames = 0;
		// About 15 frames a second. Each frame waits until 66 ms after its own start, so paint
		// time counts toward the 66 ms; a slower frame lets the next one begin at once.
		while (running) {
			long tick = System.currentTimeMillis();

			// Paint the canvas if the game is running
			if (!paused) {
				try {
					repaint();
					// Blocks until paint returns, so frames never overlap. A RuntimeException is
					// only logged, and the loop continues.
					serviceRepaints();
				} catch (final RuntimeException e) {
					e.printStackTrace();
				}
			}
			// Wait until 66 ms have passed since the start of this frame
			try {
				while (System.currentTimeMillis() - tick < 66L) {
					Thread.sleep(0L);
				}
			} catch (final Exception e) {
			}
		}

		// Destroy this MIDlet
		AFlet.midlet.destroyApp(true);
	}

	public final void showNotify() {
		// Set that the game continues
		paused = false;

		// Clear any existing key data
		clearKeys();

		if (firstShow)
			firstShow = false;
	}

	public final void hideNotify() {
		// Pause the game
		paused = true;
		// A game hidden in play waits under the pause box until the player confirms
		if (state == STATE_GAME)
			setScreenState(STATE_PAUSE);

		// Clear any existing key data
		clearKeys();
	}

	// Maps a Canvas key code to a key action index, or -1 if unmapped
	public final static int keyToAction(final int key) {
		// The raw codes -6 and -7 are matched first as the soft keys. Game actions are checked
		// before digits, so on devices that give 2, 4, 6, 8 or 5 a game action, those keys yield a
		// direction or KEY_FIRE index rather than a KEY_NUM index.
		final int gameAction = instance.getGameAction(key);
		switch (key) {
		case -7:
			return KEY_SOFT_RIGHT;

		case -6:
			return KEY_SOFT_LEFT;
		default: switch (gameAction) {
			case Canvas.LEFT:
				return KEY_LEFT;

			case Canvas.RIGHT:
				return KEY_RIGHT;

			case Canvas.UP:
				return KEY_UP;

			case Canvas.DOWN:
				return KEY_DOWN;

			case Canvas.FIRE:
				return KEY_FIRE;
			default: switch (key) {
				case Canvas.KEY_POUND:
					return KEY_POUND;

				case Canvas.KEY_STAR:
					return KEY_STAR;

				case Canvas.KEY_NUM0:
					return KEY_NUM_0;

				case Canvas.KEY_NUM1:
					return KEY_NUM_1;

				case Canvas.KEY_NUM2:
					return KEY_NUM_2;

				case Canvas.KEY_NUM3:
					return KEY_NUM_3;

				case Canvas.KEY_NUM4:
					return KEY_NUM_4;

				case Canvas.KEY_NUM5:
					return KEY_NUM_5;

				case Canvas.KEY_NUM6:
					return KEY_NUM_6;

				case Canvas.KEY_NUM7:
					return KEY_NUM_7;

				case Canvas.KEY_NUM8:
					return KEY_NUM_8;

				case Canvas.KEY_NUM9:
					return KEY_NUM_9;
			default:
				return -1;
			}
		}
		}
	}

	/**
	 * A repeated press of a key already in KEY_PRESSED does not strike it again; see
	 * updateKeyStates.
	 */
	public final void keyPressed(int keyCode) {
		// Convert key to action index
		final int action = keyToAction(keyCode);
		// Set bit in pending keys if legal
		if (action != -1) 
			pendingKeys |= 1 << action; 
		
	}

	/**
	 * Releasing any key clears every key state, so releasing one of two held keys ends both.
	 */
	public final void keyReleased(final int key) {
		// Call to clear all queued key states
		clearKeys();
	}

	public final void paint(Graphics g) {
		drawScreen(g);
		g.setColor(0xff00);
	}

	// Main gameEngine call to draw the screen
	public final static void drawScreen(final Graphics g) {
		// Any exception aborts the current frame
		try {
			// Exceptions are swallowed, so a failure ends only this frame's drawing and the loop
			// keeps running.
			String label = null;

			// update the keyStates array with held/pressed keys
			updateKeyStates();
			g.setFont(font);
			g.setClip(0, 0, screenWidth, screenHeight);
			// Decide what to do based on which state the game is in
			switch (state) {
			case STATE_FIRST: {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight);
				// loadProgress grows 5 per frame and passes 99 after 20 frames, about 1.3 s at 66
				// ms a frame. A skip key leaves sooner.
				if (isHeld(loadingSkipKeys) || loadProgress > 99) {
					backgroundImage = null;
					setScreenState(STATE_PROMO);
					break;
				}
				if (backgroundImage != null)
					drawImageAt(g, backgroundImage, screenWidth >> 1,
							screenHeight >> 1, Graphics.HCENTER
									| Graphics.VCENTER);

				final int space = screenWidth >> 3;
				final int by = screenHeight - (screenHeight >> 3);
				final int bw = screenWidth - (space << 1);

				g.setColor(0xFF0000);
				g.drawString("加载中...", space, by - 16,
						Graphics.TOP | Graphics.LEFT);
				// For a width of 176: space is 22 and bw is 132, so at loadProgress 50 the fill is
				// 66 px.
				g.fillRect(space, by, (loadProgress * bw) / 100, 5);
				g.setColor(0x0000FF);
				g.drawRect(space, by, bw, 5);
				loadProgress += 5;
				break;
			}

			case STATE_PROMO:
				// Paint the top menu
			{
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				int items = menuItems.length;
				// A cleared level drops the scene, so continue is no longer offered and index 1 is
				// selected.
				if(gameWorld != null && gameWorld.levelCleared){
					gameWorld = null;
	                System.gc();
	                menuIndex = 1;
	            
				}
				if (isHeld(leftKeys)) {
					// leftKeys step back and rightKeys step forward. Without a scene, index 0 is
					// unreachable because stepping back stops at 1.
					if(gameWorld == null){
						if (menuIndex > 1)
							menuIndex--;
					}
					else
						if (menuIndex > 0)
							menuIndex--;

				}
				if (isHeld(rightKeys) && menuIndex < items - 1)
					menuIndex++;

				if (isHeld(upKeys) || isHeld(downKeys)) {
					switch (menuIndex) {

					case 2:
						soundOn = !soundOn;
						break;

					}
				}
				// Act on the selected menu item
				if (isHeld(confirmKeys)) {
					switch (menuIndex) {

					case 0:
						// Reachable only with a non-null gameWorld, given the index floor. Images
						// are reloaded because leaving the game disposes the scene but keeps the
						// reference.
						setScreenState(STATE_GAME);
						System.gc();
						gameWorld.loadImages();
						break;

					case 1:
						// The next return to the menu lands on index 0, the continue item.
						menuIndex = 0;
						System.out.println("i");
						// The old scene is dropped and collection requested before the new one is
						// allocated.
						gameWorld = null;
                		System.gc();
                		gameWorld = new GameScene(screenWidth, screenHeight, font);
                		
                		System.out.println("j");
						setScreenState(STATE_GAME);
						break;

					case 2:
						soundOn = !soundOn;
						break;
					case 3:
						// Instructions
						textBox.setText(storyText);
						textBox.drawText(g, 5, 5);
						setScreenState(STATE_HELP);
						break;

					case 4:
						// About
						textBox.setText(aboutText);
						textBox.drawText(g, 5, 5);
						setScreenState(STATE_ABOUT);
						break;

					case 5:
						setScreenState(STATE_EXIT);
						running = false;
						break;

					}
					// Resets the soft key states on the next update, so the key that confirmed is
					// not seen by the new screen.
					requestRefresh();
					// Skips painting the menu on the frame the choice is made.
					break;
				}
				// Paint background image
				if (backgroundImage != null)
					drawImageAt(g, backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

				int startX = screenWidth >> 1;
				// The label is centred 30 px left of the screen middle, 5 px below the last
				// quarter line.
				int startY = screenHeight - (screenHeight >> 2)
						+ 5;
				startX = startX - 30;
				g.setColor(0, 0, 0);
				label = menuItems[menuIndex];
				if(menuIndex == 2)
					label = label + ((soundOn)? "开": "关");
				g.fillRect(startX - font.stringWidth(label) / 2 - 1,
						startY - 3, font.stringWidth(label) + 2,
						font.getHeight() + 5);
				g.setColor(0xffffff);
				g.drawString(label, startX, startY, Graphics.TOP
						| Graphics.HCENTER);
				int leftArrowPos = startX - font.stringWidth(label)/ 2 - arrowImage.getWidth()*2/3 - 2;
				int rightArrowPos = startX + font.stringWidth(label)/2 + 5;		
						
				// A left arrow is shown when a lower index is reachable, and a right arrow unless
				// the last item is selected.
				boolean paintLeftArrow = false;
				if(gameWorld == null){
					if (menuIndex > 1)
						paintLeftArrow = true;
				}
				else
					if (menuIndex > 0)
						paintLeftArrow = true;
				boolean paintRightArrow = false;
				if(menuIndex <= menuItems.length - 2)
					paintRightArrow = true;
				// Alternate between two arrow frames every paint
				if (arrowBlink) {
					g.setClip(leftArrowPos, startY, 13, 10);
					if(paintLeftArrow)					
						drawImageAt(g, arrowImage, leftArrowPos, startY-16,
								Graphics.TOP | Graphics.LEFT);
					g.setClip(rightArrowPos, startY, 13, 10);
					if(paintRightArrow)						
						drawImageAt(g, arrowImage, rightArrowPos-16, startY-12,
								Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, screenWidth, screenHeight);
				} else {
					g.setClip(leftArrowPos, startY, 16, 12);
					if(paintLeftArrow)					
						drawImageAt(g, arrowImage, leftArrowPos, startY-26,
								Graphics.TOP | Graphics.LEFT);
					g.setClip(rightArrowPos, startY, 16, 12);
					if(paintRightArrow)						
						drawImageAt(g, arrowImage, rightArrowPos-12, startY-0,
								Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, screenWidth, screenHeight);
				}

				arrowBlink = !arrowBlink;
				break;
			}
			case STATE_HELP: {
				// scroll up or down or back return to home
				
				if (isHeld(downKeys))
					textBox.scrollDown();
				if (isHeld(upKeys))
					textBox.scrollUp();
				if (wasPressed(softKeyRightKeys)) {
					System.out.println("press back");
					// back to home
					setScreenState(STATE_PROMO);
					// Update the menu bar
					requestRefresh();
					break;
				}
				g.setColor(0xFF9F55);
				g.fillRect(0, 0, screenWidth, screenHeight);
				textBox.drawText(g, 5, 5);

				break;
			}
			case STATE_ABOUT: {
				// scroll up or down or back return to home
				if (isHeld(downKeys))
					textBox.scrollDown();
				if (isHeld(upKeys))
					textBox.scrollUp();
				if (wasPressed(softKeyRightKeys)) {
					System.out.println("press back");
					// back to home
					setScreenState(STATE_PROMO);
					
					// Update the menu bar
					requestRefresh();
					break;
				}
				g.setColor(0xFF9F55);
				g.fillRect(0, 0, screenWidth, screenHeight);

				textBox.drawText(g, 5, 5);
				break;
			}

			case STATE_GAME:
				// Paint the game scene
				if (wasPressed(softKeyLeftKeys)) {
					System.out.println("press back");
					// back to home
                	gameWorld.dispose();
                	System.gc();
					setScreenState(STATE_PROMO);
					// Update the menu bar
					requestRefresh();
					break;
				}
				// State 2 returns to the menu. It is reset to 0 so the next continue does not
				// leave again at once.
				if (gameWorld.gameState == 2) {
					setScreenState(STATE_PROMO);
					System.out.println("change");
					gameWorld.gameState = 0;
					requestRefresh();
					break;
				}
				// handleKey(-1) runs every frame, followed by exactly one code chosen in this
				// priority order. wasPressed repeats that code on every frame the key stays down.
				gameWorld.handleKey(-1);
				if (isHeld(actionKeys)) 
					gameWorld.advanceDialog(0);
				if (wasPressed(upKeys))
					gameWorld.handleKey(1);
				else if (wasPressed(downKeys))
					gameWorld.handleKey(6);
				else if (wasPressed(leftKeys))
					gameWorld.handleKey(2);			
				else if (wasPressed(rightKeys))
					gameWorld.handleKey(5);
				else if (wasPressed(specialAttackKeys))
					gameWorld.handleKey(-2);
				else if (wasPressed(normalAttackKeys))
					gameWorld.handleKey(-3);
				else
					gameWorld.handleKey(-4);
				gameWorld.paint(g);
				break;
			case STATE_PAUSE:
				// Game is paused, show the pause box
				System.out.println("resume");

				g.setClip(0, 0, screenWidth, screenHeight);
				gameWorld.drawBackground(g);
				
				g.setClip((screenWidth - 60) / 2, screenHeight / 2 - 20, 60, 23);
				g.setColor(0x0);
				g.fillRect((screenWidth - 60) / 2, screenHeight / 2 - 20, 60, 23);
				g.setColor(0xFFFFFF);
				g.drawString("暂停中", screenWidth / 2, screenHeight / 2 - 15, Graphics.TOP | Graphics.HCENTER);		
				
				if( isHeld(confirmKeys) ){	
					setScreenState( STATE_GAME );
					requestRefresh();
					// Clears the confirm stroke so the game does not see it.
					clearKeys();
				}
				
				break;
			}
		} catch (final Exception ex) {
			}
	}

	// Method called after a key press to request the screen be updated (used by
	// menus etc.)
	public static final void requestRefresh() {
		// The next update sets the soft key states to KEY_NONE.
		heldKeys |= 1 << KEY_SOFT_LEFT;
		heldKeys |= 1 << KEY_SOFT_RIGHT;
	}

	// Reset all key state data to none
	public static final void clearKeys() {
		
		pendingKeys = 0;
		heldKeys = 0;
		int i = 0;
		while(i < keyCount)
			keyStates[i++] = KEY_NONE;
	}

	// Called each frame to update held/pressed key states
	public static final void updateKeyStates() {
		// Example: with heldKeys 0x3000 and pending 0x1000, index 12 gets KEY_STROKE and heldKeys
		// becomes 0x1000, so index 12 is cleared on the next update. Other pending keys are
		// dropped.
		int presses = heldKeys & pendingKeys;
		// A pending key that is also marked for reset is handled alone this frame
		if (presses != 0 ){
			int load = presses;
			int key = -1;
			// Index of the highest set bit
			do {
				// Finds the highest set bit: 0x3000 gives 13.
				key++;
			} while (0 != (presses >>= 1));
			keyStates[key] = KEY_STROKE;
			heldKeys = load;
			pendingKeys = 0;
			return;
		}
		int fb = 1;
		// Loop thru the keyStates[] array to reset, age and set key states
		for (int k = 0; k < keyCount; k++, fb <<= 1) {
			if( (heldKeys & fb) != 0)	
				keyStates[k] = KEY_NONE;
			else {
				// A key pressed last frame is now only held
				if( (keyStates[k] & KEY_HELD) != 0 )
					keyStates[k] = KEY_PRESSED;

				// And check for pending keys.
				if( (pendingKeys & fb) != 0 && (keyStates[k] & KEY_PRESSED) == 0 )
					keyStates[k] = KEY_STROKE;
			}
		}
		// Reset all pending/held bitsets.
		heldKeys = 0;
		pendingKeys = 0;
	}

	// Returns true if any of the keys in the supplied key array
	// has the KEY_PRESSED flag
	public static final boolean wasPressed(final int[] keys) {
		// Every listed index must be below keyCount.
		for(int k=0; k < keys.length; k++)
			if( (keyStates[keys[k]] & KEY_PRESSED ) != 0 )
				return true;
		return false;
	}

	// Returns true if any of the keys in the supplied key array
	// has the KEY_HELD flag
	public static final boolean isHeld(final int[] keys) {
		for(int k=0; k < keys.length; k++)
		{
			if( (keyStates[keys[k]] & KEY_HELD) != 0 )
				return true;
		}
		return false;
	}

	// Set new soft key labels, keeping an existing command with the same label
	public final void setSoftLabels(final String left, final String right) {
		// A non-null label keeps an existing command with the same label and otherwise builds a
		// new one. A null label drops the command.
		boolean same = false;
		if (null != left) {
			if (null != leftCommand)
				if (!(same = leftCommand.getLabel().equals(left)))
					leftCommand = null;
			if (!same)
				leftCommand = new Command(left,
						Command.OK, 1);
		} else if (null != leftCommand)
			leftCommand = null;
		
		boolean sameRight = false;
		if(null != right) {
			if( null != rightCommand)
				if(! (sameRight = rightCommand.getLabel().equals(right) ) )
					rightCommand = null;
			if(!sameRight)
				rightCommand = new Command(right,
							Command.BACK, 1);
		} else if (null != rightCommand) 
				rightCommand = null;
		
	}
	// Set the current screen state
	public static final void setScreenState(final int newState) {
		// Update the screen state
		state = newState;

		// Each entry into a state runs its setup again. STATE_FIRST restarts progress and
		// preselects index 1.
		switch (state) {
		case STATE_FIRST:
			loadProgress = 0;
			instance.setSoftLabels(null, "跳过");
			backgroundImage = loadImage("logo.png");
			menuIndex = 1;
			return;
		case STATE_PROMO:
			instance.setSoftLabels("确定", null);
			backgroundImage = loadImage("theme.png");
			return;
		case STATE_HELP:
			instance.setSoftLabels(null, "返回");
			return;
		case STATE_ABOUT:
			instance.setSoftLabels(null, "返回");
			return;
		case STATE_PAUSE:
			instance.setSoftLabels("继续", null);
			return;
		case STATE_GAME:
			backgroundImage = null;
		}
	}

	// Loads an image from the jar root, or returns null on failure
	public static final Image loadImage(final String filename) {
		// Collection is requested before decoding. Any failure returns null, which callers check
		// before drawing.
		System.gc();
		Image img = null;
		try {
			img = Image.createImage("/" + filename);
		} catch (final Exception ex) {
		}
		return img;
	}

	public static final void drawImageAt(final Graphics g,
			final Image image, final int x, final int y, final int anchor) {
		g.drawImage(image, x, y, anchor);	
	}

}
