/*
 * Runs one side-scrolling platform level: it reads a tile map and per-level tables of enemies,
 * pickups, dialogs, gates and start points from resources, keeps the visible tiles in a back
 * buffer that wraps like a ring, and moves and draws the player, enemies and pickups. Setup runs
 * the constructor, then loadLevel (which ends in loadImages), then renderTileMap and resetState.
 * handleKey(-1) is the per-tick step for gravity and attack timing, other handleKey codes are
 * input, and advanceDialog(0) pages dialog text. paint draws a frame and also runs enemy movement,
 * contact damage, pickups and level changes. All of them share the map-pixel player, scroll and
 * camera fields.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions of the player, enemies and pickups are map pixels; drawing subtracts scrollX and
 * scrollY to get screen pixels, and tile lookups divide by tileWidth and tileHeight.
 */
public final class GameScene {

	/**
	 * Map x of the screen's left edge. After each horizontal move it stays within one tile of
	 * cameraX (cameraX <= scrollX < cameraX + tileWidth), unless the map edge stops the back
	 * buffer from advancing.
	 */
	private int scrollX;

	private int scrollY;

	/**
	 * Back-buffer column that holds map column cameraX / tileWidth; the columns after it, wrapping
	 * past the end to column 0, hold the following map columns. Kept in 0..viewColumns - 1.
	 */
	public int tileColOffset;

	/**
	 * Same ring index for buffer rows, paired with cameraY.
	 */
	public int tileRowOffset;

	public int tileWidth;

	public int tileHeight;

	/**
	 * Map size in pixels, recomputed after every loadLevel; the move methods stop scrolling when
	 * the view reaches it.
	 */
	public int mapWidth;

	public int mapHeight;

	public int screenWidth;

	public int screenHeight;

	/**
	 * Tile columns held in the back buffer: the screen width in tiles plus one spare, plus one
	 * more when the width is not a whole number of tiles. A 176-px screen gives 176 / 20 + 2 = 10;
	 * a 240-px screen gives 240 / 20 + 1 = 13.
	 */
	public int viewColumns;

	public int viewRows;

	/**
	 * Map x of the tile column stored at tileColOffset. It only changes in whole tiles and starts
	 * at a tile multiple, so it stays a multiple of tileWidth and is never negative.
	 */
	public int cameraX;

	public int cameraY;

	/**
	 * Ticks of invulnerability after contact damage. drawPlayer lowers it every frame, contact
	 * checks need it at or below zero, and the player blinks while it is positive.
	 */
	public int hitCooldown = 0;

	/**
	 * Added to verticalSpeed on every moveUp or moveDown step.
	 */
	public int gravity = 4;

	public Image tileImage;

	public int[] tileOffsets;

	public boolean[] tileSolid;

	public int[][] tileMap;

	public Image backBuffer;

	public Graphics backGraphics;

	public Image playerImage;

	public Image playerSprite;

	public int playerX = 0;

	public int playerY = 0;

	public int playerHeight = 31;

	public int playerWidth = 22;

	public int stepSize = 4;

	/**
	 * Negative while rising. The tick zeroes it when the player stands on ground, and a jump
	 * requires it to be zero.
	 */
	public int verticalSpeed = 0;

	public int jumpSpeed = -30;

	/**
	 * 0 or 1 while walking or standing, -2 during a beam attack, -3 during a circle attack;
	 * handleKey returns it to 0 on the attack's last frame.
	 */
	public int actionState = 0;

	public boolean jumping = false;

	/**
	 * Sheet positions of ten player frames: 0-4 face left, 5-9 face right, matching the halves of
	 * frameIndex.
	 */
	public int[] walkFrameOffsets;

	public int[] attackFrameOffsets;

	/**
	 * Beam attack length per direction: animIndex runs 0-9 to the left or 10-19 to the right, two
	 * ticks per row of attackOffsets.
	 */
	public int attackFrames = 10;

	/**
	 * Circle attack length per direction: animIndex runs 0-3 to the left or 4-7 to the right.
	 */
	public int chargeFrames = 4;

	/**
	 * Attack frame, or -1 / -2 while waiting animDuration ticks before a left or right attack
	 * begins.
	 */
	public int animIndex = 0;

	public int animDuration = 3;

	public int animTimer = 0;

	public boolean bigBulletMode = false;

	/**
	 * Extra beam length in pixels while bigBulletMode is on; added both to the drawn beam and to
	 * the hit box in applyHits.
	 */
	public int bigBulletBonus = 20;

	public boolean circleMode = false;

	public int circleTimer = -1;

	/**
	 * Ticks the circle attack stays available after pickup; drawPowerups counts circleTimer down
	 * from this.
	 */
	public int circleDuration = 15 * 30;

	public boolean hardBallMode = false;

	/**
	 * Added to the base damage in applyHits while hardBallMode is on: 2 + 10 - 1 = 11 per hit
	 * instead of 2 - 1 = 1 against an enemy with a reduction of 1.
	 */
	public int hardBallBonus = 10;

	public Image headImage;

	public int baseDamage = 2;

	/**
	 * Subtracted from each enemy's contact damage: golems and wood golems cost 2 - 1 = 1 health,
	 * the boss 3 - 1 = 2.
	 */
	public int unitDamage = 1;

	public int maxHealth = 10;

	public int health = 10;

	/**
	 * Current walk frame. Values below frameCycle face left and frameCycle or more face right, so
	 * every method reads the facing direction from this field.
	 */
	public int frameIndex = 7;

	public int frameCycle = 5;

	/**
	 * Five beam rows of x offset, y offset, width and height, chosen by animIndex / 2; the widths
	 * 0, 20, 40, 20, 0 make the beam grow and shrink over one attack.
	 */
	public int[] attackOffsets = {
			0, 15, 0, 2,
			0, 15, 20, 2,
			0, 15, 40, 2,
			0, 15, 20, 2,
			0, 15, 0, 2
	};

	/**
	 * Only the first pair is read: the ball centre relative to the player, 22 px right and 20 px
	 * down when facing right.
	 */
	public int[] circleBallRight = {
			22, 20, 30, 0,
			22, 20, 0, 30,
			22, 20, -30, 0,
			22, 20, 0, -30,
			22, 20, 30, 0
	};

	/**
	 * Left-facing counterpart: the ball is centred on the player's left edge, 20 px down.
	 */
	public int[] circleBallLeft = {
			0, 20, -30, 0,
			0, 20, 0, 30,
			0, 20, 30, 0,
			0, 20, 0, -30,
			0, 20, -30, 0
	};

	/**
	 * Circle hit box as x offset, y offset, width and height relative to the player: 75 by 50 px,
	 * starting 18 px left of the player when facing left.
	 */
	public int[] circleHitBoxLeft = {-18, -7, 75, 50};

	public int[] circleHitBoxRight = {-16, -7, 75, 50};

	public Image golemImage;

	/**
	 * Ten ints per golem in the record layout given above applyHits; loadGolems turns the tile
	 * coordinates into pixels.
	 */
	public int[] golems;

	public int golemStride = 10;

	public int golemHeight = 28;

	public int golemWidth = 25;

	public int golemMoveStep = 1;

	/**
	 * Ten 25-px frames; moveEnemy uses 0-4 for leftward and 5-9 for rightward movement.
	 */
	public int[] golemFrameOffsets;

	public int golemAnimFrames = 5;

	public int golemDamage = 2;

	public int golemShotDamage = 1;

	/**
	 * Written into the hit-point slot when a golem respawns, so a respawned golem has this many
	 * hit points.
	 */
	public int golemRespawnDelay = 1;

	/**
	 * Death timer threshold: a killed enemy blinks while its timer is above this value and then
	 * counts down the rest before it may respawn.
	 */
	public int golemHitDelay = 30;

	public Image eagleImage;

	public int[] eagles;

	public int eagleStride = 10;

	public int eagleWidth = 26;

	public int eagleHeight = 17;

	public int eagleMoveStep = 1;

	public int[] eagleFrameOffsets;

	public int eagleAnimFrames = 4;

	public int eagleShotDamage = 1;

	public int eagleRespawnDelay = 1;

	public int eagleHitDelay = 30;

	public Image woodGolemImage;

	public int[] woodGolems;

	public int woodGolemStride = 10;

	public int woodGolemHeight = 31;

	public int woodGolemWidth = 30;

	public int woodGolemMoveStep = 1;

	/**
	 * Per frame x, y, width and height on the wood golem sheet. Unlike the other enemies, the
	 * width also sets the clip and collision box, so it changes with the frame.
	 */
	public int[] woodGolemBoxes;

	public int woodGolemAnimFrames = 5;

	public int woodGolemDamage = 2;

	public int woodGolemShotDamage = 1;

	/**
	 * Hit points given back when a wood golem respawns.
	 */
	public int woodGolemRespawnDelay = 3;

	public int woodGolemHitDelay = 30;

	public Image bossImage;

	public int[] bosses;

	public int bossStride = 10;

	public int bossHeight = 50;

	public int bossWidth = 53;

	public int bossMoveStep = 2;

	public int[] bossFrameOffsets;

	public int bossAnimFrames = 3;

	public int bossDamage = 3;

	public int bossShotDamage = 1;

	public int bossRespawnDelay = 10;

	public int bossHitDelay = 30;

	/**
	 * Pairs of map-pixel x, y of health bottles; a collected bottle is set to -1, -1, which
	 * isOnScreen never accepts.
	 */
	public int[] bottles;

	/**
	 * Shared animation state of current frame and frame count; all bottles show the same frame,
	 * advanced once per paint.
	 */
	public int[] bottleFrameState = {0, 2};

	public int[] bottleFrameOffsets;

	public Image bottleImage;

	public int bottleWidth = 11;

	public int bottleHeight = 13;

	public int healthPerBottle = 2;

	/**
	 * Dialog lines by index; loadDialogs replaces these defaults with the level's text file.
	 */
	public String[] dialogTexts = {
			"",
			"Hello,three",
			"a4"
	};

	public ScrollingText dialogBox;

	/**
	 * Triples of x, y and a flag; drawBlinkingSprites hides triggers whose flag is 0, and a fired
	 * trigger's position becomes -1, -1.
	 */
	public int[] dialogTriggers;

	public int[] dialogTriggerState = {0, 2};

	public int[] dialogTriggerFrameOffsets;

	public Image diapImage;

	public Image diabImage;

	public int dialogTriggerWidth = 6;

	public int dialogTriggerHeight = 20;

	public int dialogTriggerStride = 3;

	/**
	 * One block per trigger, in trigger order: a line count followed by speaker and text-index
	 * pairs. dialogIndex points at the current block's count and dialogLine selects the pair.
	 */
	public int[] dialogScript = {
			3,
			0,
			0,
			1,
			1,
			2,
			2
	};

	public int dialogIndex = 0;

	public int dialogLine = 0;

	/**
	 * Counts down once per dialog frame from dialogDuration; while positive, every third frame
	 * draws the speaker's mouth overlay.
	 */
	public int dialogTimer = 0;

	public int dialogDuration = 30;

	/**
	 * Added to each enemy's hit delay to form its death timer: 30 + 15 = 45, of which the first 15
	 * ticks blink.
	 */
	public int shotCooldown = 15;

	/**
	 * Map-pixel positions of tiles 0, 1 and 2, which paint redraws over the background in a
	 * three-frame cycle; tileSolid does not mark these tiles as blocking.
	 */
	public int[] solidTileCoords;

	public int[] solidFrameState = {0, 3};

	public int[] solidFrameOffsets;

	/**
	 * Positions of tiles 22 and 23, redrawn in a two-frame cycle.
	 */
	public int[] specialTileCoords;

	public int[] specialFrameState = {0, 2};

	public int[] specialFrameOffsets;

	public Image ballImage;

	public Image panelImage;

	public Image itemImage;

	public Image circleBallImage;

	public Image circleBall2Image;

	/**
	 * Triples of x, y and type (0 big bullet, 1 hard ball, 2 circle); the type also selects the
	 * drawn frame.
	 */
	public int[] items;

	public int itemStride = 3;

	public int[] itemFrameOffsets;

	public int[] itemFrameState = {0, 6};

	public int itemHeight = 19;

	public int itemWidth = 19;

	public Sound attackSound;

	public Sound shotSound;

	/**
	 * Set once the beam attack plays its shot sound and cleared while the player is not attacking,
	 * so each beam attack plays it at most once.
	 */
	public boolean soundPlayed;

	/**
	 * Four ints per gate: x, y, target level index and start index; paint tests only the first
	 * gate.
	 */
	public int[] gates;

	public int gateStride = 4;

	public int startIndex = 0;

	/**
	 * Four ints per start point: player column, player row, view column and view row; startIndex
	 * selects one.
	 */
	public int[] startPositions;

	public int startStride = 4;

	/**
	 * Output of hitsSolidRight and hitsSolidLeft: how far the mover may go before touching the
	 * blocking column. Callers read it right after the call, before another probe overwrites it.
	 */
	private int collisionOffsetX;

	/**
	 * Same output for hitsFloor and hitsCeiling.
	 */
	private int collisionOffsetY;

	/**
	 * Zero-based level; resource names use levelIndex + 1. The value -1 marks the closing dialog
	 * after the boss.
	 */
	private int levelIndex;

	private Font font;

	/**
	 * 0 playing, 1 showing the game-over banner, 2 drawing only the background.
	 */
	public int gameState = 0;

	public boolean levelCleared = false;

	/**
	 * Width of the player's collision box, narrower than the 22-px sprite; playerHitX gives its
	 * left edge.
	 */
	public int playerCollisionWidth = 16;

	/**
	 * Order matters: tileSolid must exist before initAnimationFrames sizes tileOffsets from it,
	 * loadLevel must fill tileMap before mapWidth and renderTileMap use it, and the back buffer
	 * must exist before rendering. Any exception skips the remaining steps and is only printed.
	 */
	public GameScene(int screenWidth, int screenHeight, Font font) {
		try {
			// Level 10 reads the resources numbered 11.
			levelIndex = 10;
			initSolidTiles();
			this.font = font;
			tileWidth = 20;
			tileHeight = 20;
			this.screenHeight = screenHeight;
			this.screenWidth = screenWidth;

			if (screenWidth % tileWidth == 0) {
				viewColumns = screenWidth / tileWidth + 1;
			} else {
				viewColumns = screenWidth / tileWidth + 2;
			}
			if (screenHeight % tileHeight == 0) {
				viewRows = screenHeight / tileHeight + 1;
			} else {
				viewRows = screenHeight / tileHeight + 2;
			}
			try {
				playerImage = Image.createImage("/player1.png");
				// Here the attack frames share the walk sheet image; loadImages later loads a
				// separate copy.
				playerSprite = playerImage;
				tileImage = Image.createImage("/snowtile.png");
				golemImage = Image.createImage("/golem.png");
				eagleImage = Image.createImage("/eagle.png");
				ballImage = Image.createImage("/ball.png");
				itemImage = Image.createImage("/item.png");
			} catch (IOException e) {
				e.printStackTrace();
			}

			initAnimationFrames();
			loadLevel(levelIndex + 1);
			mapWidth = tileWidth * tileMap[0].length;
			mapHeight = tileHeight * tileMap.length;
			// The buffer is exactly viewColumns by viewRows tiles; drawBackground and isOnScreen
			// use its size for wrapping and visibility.
			backBuffer = Image.createImage(viewColumns * tileWidth, viewRows * tileHeight);
			backGraphics = backBuffer.getGraphics();
			renderTileMap();
			resetState();
			System.out.println("init end");
		} catch (Exception e) {
			System.out.println(e.toString());
		}

	}

	/**
	 * Drops the image and sound references. An attack clip still playing keeps its reference. Both
	 * sounds must have been created by loadImages first, since getState is called on them.
	 */
	public final void dispose() {
		playerImage = null;
		playerSprite = null;
		tileImage = null;
		diapImage = null;
		diabImage = null;
		golemImage = null;
		eagleImage = null;
		ballImage = null;
		circleBallImage = null;
		circleBall2Image = null;
		itemImage = null;
		bottleImage = null;
		bossImage = null;
		headImage = null;
		panelImage = null;
		if (attackSound.getState() != Sound.SOUND_PLAYING) {
			attackSound = null;
		}

		// A shot clip that is playing is stopped before its reference is dropped.
		if (shotSound.getState() == Sound.SOUND_PLAYING) {
			shotSound.stop();
			shotSound = null;
		} else {
			shotSound = null;
		}

	}

	/**
	 * Loads the images that the current level and power-ups need and nulls the rest, so sheets of
	 * absent enemies are released. The head, panel and both sounds load once and are reused across
	 * levels. Called at the end of loadLevel, after the entity arrays it checks are filled.
	 */
	public final void loadImages() {
		try {
			playerImage = Image.createImage("/player1.png");
			// A separate image for the attack frames, drawn by drawPlayer in actionState -2 and
			// -3.
			playerSprite = Image.createImage("/player1.png");
			tileImage = Image.createImage("/snowtile.png");
			if (golems.length != 0) {
				golemImage = Image.createImage("/golem.png");
			} else {
				golemImage = null;
			}

			if (eagles.length != 0) {
				eagleImage = Image.createImage("/eagle.png");
			} else {
				eagleImage = null;
			}

			if (hardBallMode) {
				ballImage = Image.createImage("/hardball.png");
			} else {
				ballImage = Image.createImage("/ball.png");
			}

			if (circleMode) {
				circleBallImage = Image.createImage("/circleball.png");
				circleBall2Image = Image.createImage("/circleball2.png");
			} else {
				circleBallImage = null;
				circleBall2Image = null;
			}

			// The item sheet also holds the power-up icons, so it stays loaded while any power-up
			// is active even when the level has no items.
			if (items.length == 0 && !hardBallMode && !bigBulletMode && !circleMode) {
				itemImage = null;
			} else {
				itemImage = Image.createImage("/item.png");
			}

			if (bottles.length != 0) {
				// Bottles are drawn from the tile sheet.
				bottleImage = tileImage;
			} else {
				bottleImage = null;
			}

			if (bosses.length != 0) {
				bossImage = Image.createImage("/bossGolem.png");
			} else {
				bossImage = null;
			}

			if (headImage == null) {
				headImage = Image.createImage("/head.png");
			}

			if (panelImage == null) {
				panelImage = Image.createImage("/panel.png");
			}

			if (attackSound == null) {
				// The 5000- and 1000-byte sizes bound how much of each clip loadSound reads.
				attackSound = loadSound("/attack.wav", Sound.FORMAT_WAV, 5000);
				attackSound.setGain(200);
			}

			if (shotSound == null) {
				shotSound = loadSound("/at1.wav", Sound.FORMAT_WAV, 1000);
				shotSound.setGain(80);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads with one read call into a buffer of exactly size bytes and builds the Sound from the
	 * whole buffer. Any failure, including a missing resource, is printed and null is returned.
	 */
	private Sound loadSound(String path, int format, int size) {
		Sound sound = null;

		try {
			InputStream stream;
			// The path starts with a slash, so it resolves from the resource root whichever class
			// performs the lookup.
			if ((stream = path.getClass().getResourceAsStream(path)) == null) {
				throw new Exception("InputStream is null!");
			}

			byte[] data = new byte[size];
			stream.read(data, 0, data.length);
			sound = new Sound(data, format);
			stream.close();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sound;
	}

	/**
	 * Redraws the whole back buffer from the map starting at cameraX, cameraY; cells past the
	 * map's right or bottom edge stay white. Map column cameraX / tileWidth + c goes to buffer
	 * column c + tileColOffset without wrapping, and every call follows loadLevel, whose
	 * loadStartPosition sets both offsets to 0.
	 */
	private void renderTileMap() {
		backGraphics.setClip(0, 0, viewColumns * tileWidth, viewRows * tileHeight);
		backGraphics.setColor(0xFFFFFF);
		backGraphics.fillRect(0, 0, viewColumns * tileWidth, viewRows * tileHeight);

		for (int column = 0; column < viewColumns; ++column) {
			for (int row = 0; row < viewRows; ++row) {
				if (column + cameraX / tileWidth < tileMap[0].length && row + cameraY / tileHeight < tileMap.length) {
					int x = (column + tileColOffset) * tileWidth;
					int y = (row + tileRowOffset) * tileHeight;
					backGraphics.setClip(x, y, tileWidth, tileHeight);
					int offsetIndex = tileMap[row + cameraY / tileHeight][column + cameraX / tileWidth] * 2;
					// The tile's sheet position is at tileOffsets[tile * 2], and the whole sheet
					// is drawn shifted so the tile lands in the clipped cell.
					backGraphics.drawImage(tileImage, x - tileOffsets[offsetIndex], y - tileOffsets[offsetIndex + 1], Graphics.TOP | Graphics.LEFT);
				}
			}
		}

	}

	/**
	 * Clears power-ups, restores full health, faces the player right (frame 7) and ends any attack
	 * or invulnerability; position and map are left to loadLevel.
	 */
	public final void resetState() {
		circleMode = false;
		hardBallMode = false;
		bigBulletMode = false;
		health = maxHealth;
		frameIndex = 7;
		hitCooldown = 0;
		actionState = 0;
	}

	/**
	 * Draws one frame and advances the world: enemy movement, contact damage, pickups, dialog
	 * triggers and gates run here, while gravity and attack timing run in handleKey(-1). The
	 * background is drawn first in every state.
	 */
	public final void paint(Graphics graphics) {
		drawBackground(graphics);
		// Health at or below zero switches to game over; from then on health keeps dropping once
		// per frame and serves as the banner timer.
		if (health <= 0) {
			gameState = 1;
		}

		if (gameState == 1) {
			// Starting from 0, the banner shows for 30 frames (health 0 to -29); at -30 the
			// current level reloads with full health, gameState 2 and power-ups cleared.
			if (health <= -30) {
				gameState = 2;
				health = maxHealth;
				loadLevel(levelIndex + 1);
				mapWidth = tileWidth * tileMap[0].length;
				mapHeight = tileHeight * tileMap.length;
				renderTileMap();
				resetState();
			} else {
				--health;
				// The message is drawn in white, centred on a 60 by 23 black box in the middle of
				// the screen.
				graphics.setClip((screenWidth - 60) / 2, screenHeight / 2 - 20, 60, 23);
				graphics.setColor(0);
				graphics.fillRect((screenWidth - 60) / 2, screenHeight / 2 - 20, 60, 23);
				graphics.setColor(0xFFFFFF);
				graphics.drawString("游戏结束", screenWidth / 2, screenHeight / 2 - 15, Graphics.TOP | Graphics.HCENTER);
			}
		} else if (gameState == 2) {
			return;
		} else {
			// Pickups, animated tiles and dialog triggers are drawn before the dialog box or the
			// actors, so they appear behind them.
			drawSprites(graphics, bottles, bottleWidth, bottleHeight, bottleImage, bottleFrameOffsets, bottleFrameState);
			drawSprites(graphics, specialTileCoords, tileWidth, tileHeight, tileImage, specialFrameOffsets, specialFrameState);
			drawSprites(graphics, solidTileCoords, tileWidth, tileHeight, tileImage, solidFrameOffsets, solidFrameState);
			drawAnimatedSprites(graphics, items, itemWidth, itemHeight, itemImage, itemFrameOffsets, itemFrameState);
			drawBlinkingSprites(graphics, dialogTriggers, dialogTriggerWidth, dialogTriggerHeight, tileImage, dialogTriggerFrameOffsets, dialogTriggerState);
			// While a dialog is open, enemies and the player are neither moved nor drawn.
			if (dialogBox != null) {
				--dialogTimer;
				graphics.setClip(0, 0, screenWidth, screenHeight);
				int boxWidth = screenWidth - 12;
				// The box starts 4 px above the 25% line of the screen and is 50% of the screen
				// tall: on a 208-px screen boxHeight is 156, boxTop 48 and the filled height 104.
				int boxHeight = screenHeight * 75 / 100;
				int boxTop = screenHeight - boxHeight - 4;
				int red;
				int green;
				int blue;
				int speaker;
				// The speaker comes from the current line's pair; 0 and any unlisted value get the
				// default colour.
				switch (speaker = dialogScript[dialogIndex + dialogLine * 2 + 1]) {
					case 1:
						red = 29;
						green = 88;
						blue = 95;
						break;
					case 2:
						red = 115;
						green = 22;
						blue = 112;
						break;
					default:
						red = 110;
						green = 36;
						blue = 50;
				}

				// half-transparent dialog background in the speaker's colour
				DirectUtils.getDirectGraphics(graphics).setARGBColor(red << 16 | green << 8 | blue | 0x80000000);
				graphics.fillRect(6, boxTop, boxWidth, boxHeight - screenHeight * 25 / 100);
				graphics.setColor(255, 255, 255);
				graphics.drawRect(6, boxTop, boxWidth - 1, boxHeight - 1 - screenHeight * 25 / 100);
				dialogBox.drawText(graphics, 10, boxTop + 4 + 7);
				// Portraits start 14 px above the box, so their 24-px strip overlaps its top 10
				// px.
				int portraitY = boxTop - 14;
				if (speaker == 0) {
					if (diapImage == null) {
						try {
							diapImage = Image.createImage("/diap.png");
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// Speaker 0's portrait sits on the left, indented by a fifth of its width, and
					// speaker 1's on the right; speaker 2 gets a box colour but no portrait.
					drawPanelImage(graphics, 6 + diapImage.getWidth() / 5, portraitY, diapImage, 24, 10, 11, 7, 3, 13, 16, 8, 5);
					return;
				}

				if (speaker == 1) {
					if (diabImage == null) {
						try {
							diabImage = Image.createImage("/diab.png");
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					drawPanelImage(graphics, 6 + boxWidth - diabImage.getWidth() / 5 - diabImage.getWidth(), portraitY, diabImage, 24, 4, 8, 11, 2, 7, 16, 12, 5);
				}
			} else {
				// Each enemy list is moved, checked for contact and drawn in one pass, before the
				// player so the player is drawn on top.
				drawEagles(graphics);
				logMessage("eagle ok");
				drawGolems(graphics);
				logMessage("golem ok");
				drawWoodGolems(graphics);
				drawBosses(graphics);
				triggerDialogs();
				collectBottles();
				collectItems();
				drawPlayer(graphics);
				// The first gate is tested as a tile-sized box. Touching it loads the target level
				// at its start point; health and power-ups carry over because resetState is not
				// called.
				if (gates.length > 0) {
					if (intersects(gates[0], gates[1], tileWidth, tileHeight, playerX, playerY, playerWidth, playerHeight)) {
						levelIndex = gates[2];
						startIndex = gates[3];
						loadLevel(levelIndex + 1);
						mapWidth = tileWidth * tileMap[0].length;
						mapHeight = tileHeight * tileMap.length;
						renderTileMap();
						return;
					}
				} else if (bosses.length > 0 && bosses[6] == -1) {
					// the boss is dead: play the closing dialog
					levelIndex = -1;
					loadDialogs(0);
					dialogIndex = 0;
					dialogLine = 0;
					dialogBox = new ScrollingText(font, screenWidth - 12 - 8, screenHeight * 70 / 100 - 9 - 8 - screenHeight * 25 / 100);
					dialogBox.setText(dialogTexts[dialogScript[dialogIndex + 2]]);
					dialogTriggers[1] = -1;
					dialogTriggers[0] = -1;
					dialogTimer = dialogDuration;
				}

				drawHud(graphics);
				drawPowerups(graphics);
			}
		}
	}

	/**
	 * Draws the player for the current actionState and, during an attack, the projectile and its
	 * damage to every enemy list. hitCooldown is lowered here, so invulnerability is counted in
	 * frames.
	 */
	private void drawPlayer(Graphics graphics) {
		--hitCooldown;
		if (actionState == 0 || actionState == 1) {
			soundPlayed = false;
			// While invulnerable, the sprite is drawn only on even cooldown values, so it blinks.
			if (hitCooldown <= 0 || hitCooldown % 2 == 0) {
				drawFrame(graphics, playerX, playerY + 1, playerWidth, playerHeight, playerImage, walkFrameOffsets, frameIndex, 2);
			}
		} else if (actionState == -3) {
			// -1 and -2 are the wind-up before a left or right attack, shown as attack frame 0 or
			// 3.
			if (animIndex == -1) {
				drawFrame(graphics, playerX, playerY + 1, playerWidth, playerHeight, playerSprite, attackFrameOffsets, 0, 2);
			} else if (animIndex == -2) {
				drawFrame(graphics, playerX, playerY + 1, playerWidth, playerHeight, playerSprite, attackFrameOffsets, 3, 2);
			} else {
				int state;
				// Unlike the beam attack, the circle attack replays the shot sound on every frame
				// the clip is not playing.
				if (GameScreen.soundOn && shotSound != null && (state = shotSound.getState()) != Sound.SOUND_UNINITIALIZED && state != Sound.SOUND_PLAYING) {
					shotSound.play(1);
				}

				int ballX;
				int ballY;
				if (animIndex < chargeFrames) {
					ballX = playerX + circleBallLeft[0];
					ballY = playerY + circleBallLeft[1];
				} else {
					ballX = playerX + circleBallRight[0];
					ballY = playerY + circleBallRight[1];
				}

				if (hitCooldown <= 0 || hitCooldown % 2 == 0) {
					drawFrame(graphics, playerX, playerY + 1, playerWidth, playerHeight, playerSprite, attackFrameOffsets, animIndex < chargeFrames ? 1 : 2, 2);
				}

				// The ball switches between its two images every two frames; both are centred
				// using the first image's size.
				if (animIndex / 2 % 2 == 0) {
					graphics.drawImage(circleBallImage, ballX - scrollX - circleBallImage.getWidth() / 2, ballY - scrollY - circleBallImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.drawImage(circleBall2Image, ballX - scrollX - circleBallImage.getWidth() / 2, ballY - scrollY - circleBallImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
				}

				int hitX;
				int hitY;
				if (animIndex < chargeFrames) {
					hitX = playerX + circleHitBoxLeft[0];
					hitY = playerY + circleHitBoxLeft[1];
				} else {
					hitX = playerX + circleHitBoxRight[0];
					hitY = playerY + circleHitBoxRight[1];
				}

				// Every frame of the circle attack damages each live enemy inside the box, so an
				// enemy that stays in it is hit again on each frame.
				if (animIndex < chargeFrames) {
					applyHits(golems, golemStride, golemWidth, golemHeight, 0, hitX, hitY, circleHitBoxLeft, golemShotDamage, golemHitDelay + shotCooldown);
					applyHits(eagles, eagleStride, eagleWidth, eagleHeight, 0, hitX, hitY, circleHitBoxLeft, eagleShotDamage, eagleHitDelay + shotCooldown);
					applyHits(woodGolems, woodGolemStride, woodGolemWidth, woodGolemHeight, 0, hitX, hitY, circleHitBoxLeft, woodGolemShotDamage, woodGolemHitDelay + shotCooldown);
					applyHits(bosses, bossStride, bossWidth, bossHeight, 0, hitX, hitY, circleHitBoxLeft, bossShotDamage, bossHitDelay + shotCooldown);
				} else {
					applyHits(golems, golemStride, golemWidth, golemHeight, 0, hitX, hitY, circleHitBoxRight, golemShotDamage, golemHitDelay + shotCooldown);
					applyHits(eagles, eagleStride, eagleWidth, eagleHeight, 0, hitX, hitY, circleHitBoxRight, eagleShotDamage, eagleHitDelay + shotCooldown);
					applyHits(woodGolems, woodGolemStride, woodGolemWidth, woodGolemHeight, 0, hitX, hitY, circleHitBoxRight, woodGolemShotDamage, woodGolemHitDelay + shotCooldown);
					applyHits(bosses, bossStride, bossWidth, bossHeight, 0, hitX, hitY, circleHitBoxRight, bossShotDamage, bossHitDelay + shotCooldown);
				}
			}
		} else if (actionState == -2) {
			if (animIndex == -1) {
				drawFrame(graphics, playerX, playerY + 1, playerWidth, playerHeight, playerSprite, attackFrameOffsets, 0, 2);
			} else if (animIndex == -2) {
				drawFrame(graphics, playerX, playerY + 1, playerWidth, playerHeight, playerSprite, attackFrameOffsets, 3, 2);
			} else {
				int state;
				if (!soundPlayed && GameScreen.soundOn && shotSound != null && (state = shotSound.getState()) != Sound.SOUND_UNINITIALIZED && state != Sound.SOUND_PLAYING) {
					shotSound.play(1);
					soundPlayed = true;
				}

				int offset;
				int hitX;
				int hitY;
				// Facing left (animIndex below attackFrames), the beam extends left from the
				// player's left edge; facing right, it starts at the right edge. For animIndex 4
				// facing left the row offset is 8, the 40-by-2 row, so hitX = playerX - 40 and
				// hitY = playerY + 15.
				if (animIndex < attackFrames) {
					offset = animIndex / 2 * 4;
					hitX = playerX - attackOffsets[offset] - (attackOffsets[offset + 2] + (bigBulletMode ? bigBulletBonus : 0));
					hitY = playerY + attackOffsets[offset + 1];
				} else {
					offset = (animIndex - attackFrames) / 2 * 4;
					hitX = playerX + playerWidth + attackOffsets[offset];
					hitY = playerY + attackOffsets[offset + 1];
				}

				if (hitCooldown <= 0 || hitCooldown % 2 == 0) {
					drawFrame(graphics, playerX, playerY + 1, playerWidth, playerHeight, playerSprite, attackFrameOffsets, animIndex < attackFrames ? 1 : 2, 2);
				}

				// The beam is a filled rectangle in the current colour; the ball is centred on its
				// outer end.
				graphics.fillRect(hitX - scrollX, hitY - scrollY, attackOffsets[offset + 2] + (bigBulletMode ? bigBulletBonus : 0), attackOffsets[offset + 3]);
				if (animIndex >= attackFrames) {
					graphics.drawImage(ballImage, hitX - scrollX + attackOffsets[offset + 2] + (bigBulletMode ? bigBulletBonus : 0) - ballImage.getWidth() / 2, hitY - scrollY - ballImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.drawImage(ballImage, hitX - scrollX - ballImage.getWidth() / 2, hitY - scrollY - ballImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
				}

				// Each call passes the current attackOffsets row, so the hit box matches the drawn
				// beam; an enemy overlapping it is damaged on every such frame.
				applyHits(golems, golemStride, golemWidth, golemHeight, offset, hitX, hitY, attackOffsets, golemShotDamage, golemHitDelay + shotCooldown);
				applyHits(eagles, eagleStride, eagleWidth, eagleHeight, offset, hitX, hitY, attackOffsets, eagleShotDamage, eagleHitDelay + shotCooldown);
				applyHits(woodGolems, woodGolemStride, woodGolemWidth, woodGolemHeight, offset, hitX, hitY, attackOffsets, woodGolemShotDamage, woodGolemHitDelay + shotCooldown);
				applyHits(bosses, bossStride, bossWidth, bossHeight, offset, hitX, hitY, attackOffsets, bossShotDamage, bossHitDelay + shotCooldown);
			}
		}

	}

	/**
	 * Applies the power-up of each touched item. Big bullet and circle switch each other off; hard
	 * ball combines with either and swaps the ball image.
	 */
	private void collectItems() {
		for (int index = 0; index < items.length; index += itemStride) {
			if (isOnScreen(items[index], items[index + 1]) && intersects(items[index], items[index + 1], itemWidth, itemHeight, playerX, playerY, playerWidth, playerHeight)) {
				int type;
				if ((type = items[index + 2]) == 0) {
					bigBulletMode = true;
					circleMode = false;
				} else if (type == 1) {
					hardBallMode = true;
					try {
						ballImage = Image.createImage("/hardball.png");
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else if (type == 2) {
					bigBulletMode = false;
					circleMode = true;
					circleTimer = circleDuration;
					if (circleBallImage == null) {
						try {
							circleBallImage = Image.createImage("/circleball.png");
							circleBall2Image = Image.createImage("/circleball2.png");
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				// A collected item moves to -1, -1, so it is neither drawn nor collected again.
				items[index + 1] = -1;
				items[index] = -1;
			}
		}

	}

	/**
	 * Each touched bottle heals healthPerBottle, capped at maxHealth: health 9 plus 2 becomes 10.
	 */
	private void collectBottles() {
		for (int index = 0; index < bottles.length; index += 2) {
			if (isOnScreen(bottles[index], bottles[index + 1]) && intersects(bottles[index], bottles[index + 1], bottleWidth, bottleHeight, playerX, playerY, playerWidth, playerHeight)) {
				bottles[index + 1] = -1;
				bottles[index] = -1;
				health += healthPerBottle;
				if (health > maxHealth) {
					health = maxHealth;
				}
			}
		}

	}

	/**
	 * Opens the dialog of a touched trigger. Its script block is found by stepping past each
	 * earlier trigger's block of count * 2 + 1 ints: with blocks of 2 and 1 lines, trigger 1
	 * starts at 2 * 2 + 1 = 5.
	 */
	private void triggerDialogs() {
		for (int index = 0; index < dialogTriggers.length; index += dialogTriggerStride) {
			if (isOnScreen(dialogTriggers[index], dialogTriggers[index + 1]) && intersects(dialogTriggers[index], dialogTriggers[index + 1], dialogTriggerWidth, dialogTriggerHeight, playerX, playerY, playerWidth, playerHeight)) {
				dialogIndex = 0;

				// skip the script entries of the preceding triggers
				for (int trigger = 0; trigger < index / dialogTriggerStride; ++trigger) {
					dialogIndex += dialogScript[dialogIndex] * 2 + 1;
				}

				dialogLine = 0;
				// The text area is 8 px narrower than the box and 70% minus 25% of the screen
				// height less 17 px tall: 156 by 76 on a 176 by 208 screen.
				dialogBox = new ScrollingText(font, screenWidth - 12 - 8, screenHeight * 70 / 100 - 9 - 8 - screenHeight * 25 / 100);
				dialogBox.setText(dialogTexts[dialogScript[dialogIndex + 2]]);
				// The trigger moves off the map, so it fires only once.
				dialogTriggers[index + 1] = -1;
				dialogTriggers[index] = -1;
				dialogTimer = dialogDuration;
			}
		}

	}

	/**
	 * Wood golems follow the same life cycle as golems, but each frame has its own size from
	 * woodGolemBoxes, read with stride 4.
	 */
	private void drawWoodGolems(Graphics graphics) {
		for (int index = 0; index < woodGolems.length; index += woodGolemStride) {
			boolean visible;
			// By operator precedence this means (visible and dormant) or active: a dormant enemy
			// wakes when its position enters the buffered area, and an active one keeps moving off
			// screen. visible is always assigned because it is evaluated first.
			if ((visible = isOnScreen(woodGolems[index], woodGolems[index + 1])) && woodGolems[index + 6] == 0 || woodGolems[index + 6] == 1) {
				woodGolems[index + 6] = 1;
				int frame = woodGolems[index + 4];
				// A positive timer on a live enemy is the 15-tick stun from a non-lethal hit: the
				// enemy stands still but still hurts on contact.
				if (woodGolems[index + 9] > 0) {
					--woodGolems[index + 9];
				} else {
					moveEnemy(woodGolems, index, woodGolemBoxes[frame * 4 + 2], woodGolemBoxes[frame * 4 + 3], woodGolemMoveStep, woodGolemAnimFrames);
				}

				if (hitCooldown <= 0 && intersects(woodGolems[index], woodGolems[index + 1], woodGolemBoxes[frame * 4 + 2], woodGolemBoxes[frame * 4 + 3], playerX, playerY, playerWidth, playerHeight)) {
					health -= woodGolemDamage - unitDamage;
					hitCooldown = 30;
				}

				drawFrame(graphics, woodGolems[index], woodGolems[index + 1], woodGolemBoxes[frame * 4 + 2], woodGolemBoxes[frame * 4 + 3], woodGolemImage, woodGolemBoxes, frame, 4);
			} else if (woodGolems[index + 9] > woodGolemHitDelay) {
				--woodGolems[index + 9];
				if (woodGolems[index + 9] % 2 == 1 && visible) {
					int frame = woodGolems[index + 4];
					drawFrame(graphics, woodGolems[index], woodGolems[index + 1], woodGolemBoxes[frame * 4 + 2], woodGolemBoxes[frame * 4 + 3], woodGolemImage, woodGolemBoxes, frame, 4);
				}
			} else if (!isOnScreen(woodGolems[index + 2], woodGolems[index + 3]) && woodGolems[index + 5] <= 0 && woodGolems[index + 8] == 1) {
				--woodGolems[index + 9];
				if (woodGolems[index + 9] <= 0) {
					woodGolems[index] = woodGolems[index + 2];
					woodGolems[index + 1] = woodGolems[index + 3];
					woodGolems[index + 6] = 0;
					woodGolems[index + 5] = woodGolemRespawnDelay;
				}
			}
		}

	}

	/**
	 * Bosses move every frame with no stun pause and use the fixed boss size.
	 */
	private void drawBosses(Graphics graphics) {
		for (int index = 0; index < bosses.length; index += bossStride) {
			boolean visible;
			if ((visible = isOnScreen(bosses[index], bosses[index + 1])) && bosses[index + 6] == 0 || bosses[index + 6] == 1) {
				bosses[index + 6] = 1;
				moveEnemy(bosses, index, bossWidth, bossHeight, bossMoveStep, bossAnimFrames);
				if (hitCooldown <= 0 && intersects(bosses[index], bosses[index + 1], bossWidth, bossHeight, playerX, playerY, playerWidth, playerHeight)) {
					health -= bossDamage - unitDamage;
					hitCooldown = 30;
				}

				drawFrame(graphics, bosses[index], bosses[index + 1], bossWidth, bossHeight, bossImage, bossFrameOffsets, bosses[index + 4], 2);
			} else if (bosses[index + 9] > bossHitDelay) {
				--bosses[index + 9];
				if (bosses[index + 9] % 2 == 1 && visible) {
					drawFrame(graphics, bosses[index], bosses[index + 1], bossWidth, bossHeight, bossImage, bossFrameOffsets, bosses[index + 4], 2);
				}
			} else if (!isOnScreen(bosses[index + 2], bosses[index + 3]) && bosses[index + 5] <= 0 && bosses[index + 8] == 1) {
				System.gc();
				--bosses[index + 9];
				if (bosses[index + 9] <= 0) {
					bosses[index] = bosses[index + 2];
					bosses[index + 1] = bosses[index + 3];
					bosses[index + 6] = 0;
					bosses[index + 5] = bossRespawnDelay;
				}
			}
		}

	}

	/**
	 * Golems use the wood golem life cycle with a fixed 25 by 28 box.
	 */
	private void drawGolems(Graphics graphics) {
		for (int index = 0; index < golems.length; index += golemStride) {
			boolean visible;
			if ((visible = isOnScreen(golems[index], golems[index + 1])) && golems[index + 6] == 0 || golems[index + 6] == 1) {
				golems[index + 6] = 1;
				if (golems[index + 9] > 0) {
					--golems[index + 9];
				} else {
					moveEnemy(golems, index, golemWidth, golemHeight, golemMoveStep, golemAnimFrames);
				}

				if (hitCooldown <= 0 && intersects(golems[index], golems[index + 1], golemWidth, golemHeight, playerX, playerY, playerWidth, playerHeight)) {
					health -= golemDamage - unitDamage;
					hitCooldown = 30;
				}

				drawFrame(graphics, golems[index], golems[index + 1], golemWidth, golemHeight, golemImage, golemFrameOffsets, golems[index + 4], 2);
			} else if (golems[index + 9] > golemHitDelay) {
				--golems[index + 9];
				if (golems[index + 9] % 2 == 1 && visible) {
					drawFrame(graphics, golems[index], golems[index + 1], golemWidth, golemHeight, golemImage, golemFrameOffsets, golems[index + 4], 2);
				}
			} else if (!isOnScreen(golems[index + 2], golems[index + 3]) && golems[index + 5] <= 0 && golems[index + 8] == 1) {
				System.gc();
				--golems[index + 9];
				if (golems[index + 9] <= 0) {
					golems[index] = golems[index + 2];
					golems[index + 1] = golems[index + 3];
					golems[index + 6] = 0;
					golems[index + 5] = golemRespawnDelay;
				}
			}
		}

	}

	/**
	 * Eagles fly straight at the player through moveEagle, ignore tiles and always cost one health
	 * on contact; the frame 0-7 is halved to pick one of four sheet frames.
	 */
	private void drawEagles(Graphics graphics) {
		for (int index = 0; index < eagles.length; index += eagleStride) {
			boolean visible;
			if ((visible = isOnScreen(eagles[index], eagles[index + 1])) && eagles[index + 6] == 0 || eagles[index + 6] == 1) {
				eagles[index + 6] = 1;
				if (eagles[index + 9] > 0) {
					--eagles[index + 9];
				} else {
					moveEagle(eagles, index);
				}

				if (hitCooldown <= 0 && intersects(eagles[index], eagles[index + 1], eagleWidth, eagleHeight, playerX, playerY, playerWidth, playerHeight)) {
					--health;
					hitCooldown = 30;
				}

				drawFrame(graphics, eagles[index], eagles[index + 1], eagleWidth, eagleHeight, eagleImage, eagleFrameOffsets, eagles[index + 4] / 2, 2);
			} else if (eagles[index + 9] > eagleHitDelay) {
				--eagles[index + 9];
				if (eagles[index + 9] % 2 == 1 && visible) {
					drawFrame(graphics, eagles[index], eagles[index + 1], eagleWidth, eagleHeight, eagleImage, eagleFrameOffsets, eagles[index + 4] / 2, 2);
				}
			} else if (!isOnScreen(eagles[index + 2], eagles[index + 3]) && eagles[index + 5] <= 0 && eagles[index + 8] == 1) {
				--eagles[index + 9];
				if (eagles[index + 9] <= 0) {
					eagles[index] = eagles[index + 2];
					eagles[index + 1] = eagles[index + 3];
					eagles[index + 6] = 0;
					eagles[index + 5] = eagleRespawnDelay;
				}
			}
		}

	}

	// enemy records: x, y, spawn x, spawn y, frame, hit points, state (1 active, -1 dead), move mode, respawns, timer
	private void applyHits(int[] enemies, int stride, int enemyWidth, int enemyHeight, int boxIndex, int hitX, int hitY, int[] boxes, int damageReduction, int deathDelay) {
		for (int index = 0; index < enemies.length; index += stride) {
			if (enemies[index + 6] == 1) {
				if (intersects(hitX, hitY, boxes[boxIndex + 2] + (bigBulletMode ? bigBulletBonus : 0), boxes[boxIndex + 3], enemies[index], enemies[index + 1], enemyWidth, enemyHeight)) {
					int damage = baseDamage + (hardBallMode ? hardBallBonus : 0) - damageReduction;
					enemies[index + 5] -= damage;
					if (enemies[index + 5] <= 0) {
						enemies[index + 6] = -1;
						enemies[index + 9] = deathDelay;
					} else {
						enemies[index + 9] = 15;
					}
				}
			}
		}

	}

	/**
	 * Copies the ring-shaped back buffer to the screen. offsetX is the buffer x of the screen's
	 * left edge; the buffer from there to its end is drawn first, and its start, holding the
	 * wrapped following columns, fills the rest. A 200-px buffer, tileColOffset 8 and scrollX 5
	 * past cameraX give offsetX 165: 35 px come from the buffer's end, the next 141 from its
	 * start.
	 */
	public final void drawBackground(Graphics graphics) {
		int offsetX = tileColOffset * tileWidth + scrollX - cameraX;
		int offsetY = tileRowOffset * tileHeight + scrollY - cameraY;
		// the back buffer wraps around, so it may have to be drawn in up to four parts
		if (screenWidth < backBuffer.getWidth() - offsetX) {
			if (screenHeight < backBuffer.getHeight() - offsetY) {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.drawImage(backBuffer, 0 - offsetX, 0 - offsetY, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.setClip(0, 0, screenWidth, backBuffer.getHeight() - offsetY);
				graphics.drawImage(backBuffer, 0 - offsetX, 0 - offsetY, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(0, backBuffer.getHeight() - offsetY, screenWidth, screenHeight - (backBuffer.getHeight() - offsetY));
				graphics.drawImage(backBuffer, 0 - offsetX, backBuffer.getHeight() - offsetY, Graphics.TOP | Graphics.LEFT);
			}
		} else if (screenHeight < backBuffer.getHeight() - offsetY) {
			graphics.setClip(0, 0, backBuffer.getWidth() - offsetX, screenHeight);
			graphics.drawImage(backBuffer, 0 - offsetX, 0 - offsetY, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(backBuffer.getWidth() - offsetX, 0, screenWidth - (backBuffer.getWidth() - offsetX), screenHeight);
			graphics.drawImage(backBuffer, backBuffer.getWidth() - offsetX, 0 - offsetY, Graphics.TOP | Graphics.LEFT);
		} else {
			graphics.setClip(0, 0, backBuffer.getWidth() - offsetX, backBuffer.getHeight() - offsetY);
			graphics.drawImage(backBuffer, 0 - offsetX, 0 - offsetY, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, backBuffer.getHeight() - offsetY, backBuffer.getWidth() - offsetX, screenHeight - (backBuffer.getHeight() - offsetY));
			graphics.drawImage(backBuffer, 0 - offsetX, backBuffer.getHeight() - offsetY, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(backBuffer.getWidth() - offsetX, 0, screenWidth - (backBuffer.getWidth() - offsetX), backBuffer.getHeight() - offsetY);
			graphics.drawImage(backBuffer, backBuffer.getWidth() - offsetX, 0 - offsetY, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(backBuffer.getWidth() - offsetX, backBuffer.getHeight() - offsetY, screenWidth - (backBuffer.getWidth() - offsetX), screenHeight - (backBuffer.getHeight() - offsetY));
			graphics.drawImage(backBuffer, backBuffer.getWidth() - offsetX, backBuffer.getHeight() - offsetY, Graphics.TOP | Graphics.LEFT);
		}

		// Later drawing expects the full-screen clip.
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Health bar: a white track maxHealth * 10 px wide with a red fill of health * 10 px, framed
	 * by panelImage.
	 */
	private void drawHud(Graphics graphics) {
		if (diapImage == null) {
			try {
				diapImage = Image.createImage("/diap.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		graphics.drawImage(headImage, 5, 5, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(36, 6, maxHealth * 10, 5);
		graphics.setColor(0xFF0000);
		graphics.fillRect(36, 6, health * 10, 5);
		graphics.drawImage(panelImage, 36, 5, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Active power-up icons go left to right from x 42, each cut from the item sheet by its
	 * column: 0 big bullet, 1 hard ball, 2 circle. circleTimer counts down here, so the circle
	 * lasts 450 HUD frames and pauses while a dialog is open.
	 */
	private void drawPowerups(Graphics graphics) {
		int x = 42;
		if (bigBulletMode) {
			graphics.setClip(x, 13, itemWidth, itemHeight);
			graphics.drawImage(itemImage, x, 13, Graphics.TOP | Graphics.LEFT);
			x += itemWidth;
		}

		if (hardBallMode) {
			graphics.setClip(x, 13, itemWidth, itemHeight);
			graphics.drawImage(itemImage, x - itemWidth * 1, 13, Graphics.TOP | Graphics.LEFT);
			x += itemWidth;
		}

		if (circleMode) {
			--circleTimer;
			if (circleTimer == 0) {
				circleMode = false;
			} else if (circleTimer > 75 || circleTimer % 4 / 2 == 0) {
				graphics.setClip(x, 13, itemWidth, itemHeight);
				graphics.drawImage(itemImage, x - itemWidth * 2, 13, Graphics.TOP | Graphics.LEFT);
			}
		}

	}

	/**
	 * Moves an enemy one step per call. Mode 0 (slot 7) chases the player's x; mode 1 patrols.
	 * Frames 0..frames - 1 face left and frames..2 * frames - 1 face right; each call advances
	 * within the chosen half, and a step is taken only if canMoveLeft or canMoveRight allows it.
	 */
	private void moveEnemy(int[] enemies, int index, int width, int height, int step, int frames) {
		if (enemies[index + 7] == 0) {
			if (enemies[index] <= playerX) {
				if (canMoveRight(enemies[index], enemies[index + 1], width, height, step, 0)) {
					enemies[index] += step;
					enemies[index + 4] = (enemies[index + 4] + 1) % frames + frames;
				} else {
					// A chasing enemy that is blocked animates in place.
					enemies[index + 4] = (enemies[index + 4] + 1) % frames + frames;
				}
			} else if (enemies[index] > playerX) {
				if (canMoveLeft(enemies[index], enemies[index + 1], width, height, step, 0)) {
					enemies[index] -= step;
					enemies[index + 4] = (enemies[index + 4] + 1) % frames;
				} else {
					enemies[index + 4] = (enemies[index + 4] + 1) % frames;
				}
			}
		} else if (enemies[index + 7] == 1) {
			// A patrolling enemy keeps the direction of its frame half; when blocked, it switches
			// halves and walks the other way next call. With 5 frames, a blocked right-facing
			// frame 7 becomes (7 + 1) % 5 = 3.
			if (enemies[index + 4] >= frames) {
				if (canMoveRight(enemies[index], enemies[index + 1], width, height, step, 0)) {
					enemies[index] += step;
					enemies[index + 4] = (enemies[index + 4] + 1) % frames + frames;
				} else {
					enemies[index + 4] = (enemies[index + 4] + 1) % frames;
				}
			} else if (enemies[index + 4] < frames) {
				if (canMoveLeft(enemies[index], enemies[index + 1], width, height, step, 0)) {
					enemies[index] -= step;
					enemies[index + 4] = (enemies[index + 4] + 1) % frames;
				} else {
					enemies[index + 4] = (enemies[index + 4] + 1) % frames + frames;
				}
			}
		}

	}

	/**
	 * An enemy may step left when no solid tile lies within step px of its left side (probed from
	 * one pixel higher) and ground lies within 2 px under the body-width strip just beyond its new
	 * left edge, so it stops at walls and ledges.
	 */
	public final boolean canMoveLeft(int x, int y, int width, int height, int step, int stepY) {
		return !hitsSolidLeft(x, y - 1, width, height, step, stepY) && hitsFloor(x - step - width, y, width, height, step, 2);
	}

	/**
	 * Mirror of canMoveLeft; the floor strip starts step + width px right of x, just beyond the
	 * new right edge.
	 */
	public final boolean canMoveRight(int x, int y, int width, int height, int step, int stepY) {
		return !hitsSolidRight(x, y - 1, width, height, step, stepY) && hitsFloor(x + step + width, y, width, height, step, 2);
	}

	/**
	 * Advances the flap frame within its half, then moves eagleMoveStep toward the player on x,
	 * switching to frames 4-7 when flying left and 0-3 when flying right, and on y toward 10 px
	 * below the player's top. Tiles are not checked.
	 */
	private void moveEagle(int[] enemies, int index) {
		if (enemies[index + 4] < eagleAnimFrames) {
			enemies[index + 4] = (enemies[index + 4] + 1) % eagleAnimFrames;
		} else {
			enemies[index + 4] = (enemies[index + 4] + 1) % eagleAnimFrames + eagleAnimFrames;
		}

		if (enemies[index] > playerX) {
			enemies[index] -= eagleMoveStep;
			if (enemies[index + 4] < eagleAnimFrames) {
				enemies[index + 4] += eagleAnimFrames;
			}
		} else if (enemies[index] < playerX) {
			enemies[index] += eagleMoveStep;
			if (enemies[index + 4] >= eagleAnimFrames) {
				enemies[index + 4] -= eagleAnimFrames;
			}
		}

		if (enemies[index + 1] < playerY + 10) {
			enemies[index + 1] += eagleMoveStep;
		} else if (enemies[index + 1] > playerY + 10) {
			enemies[index + 1] -= eagleMoveStep;
		}

	}

	/**
	 * Draws the top height rows of a portrait sheet. While dialogTimer is positive and a multiple
	 * of 3, the mouth rectangle is overdrawn with the sheet rows starting at row height, so the
	 * mouth moves during the 30 frames after each line opens.
	 */
	private void drawPanelImage(Graphics graphics, int x, int y, Image image, int height, int eyeX, int eyeY, int eyeWidth, int eyeHeight, int mouthX, int mouthY, int mouthWidth, int mouthHeight) {
		graphics.setClip(x, y, image.getWidth(), height);
		graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		if (dialogTimer % 3 == 0 && dialogTimer > 0) {
			graphics.setClip(x + mouthX, y + mouthY, mouthWidth, mouthHeight);
			graphics.drawImage(image, x, y - height + mouthY, Graphics.TOP | Graphics.LEFT);
		}

	}

	/**
	 * True when the point lies in the area covered by the back buffer, measured from cameraX,
	 * cameraY; that area is larger than the screen, so points slightly beyond the screen edges
	 * count. Removed entries at -1, -1 always fail because the camera is never negative.
	 */
	private boolean isOnScreen(int x, int y) {
		return x - cameraX < backBuffer.getWidth() && y - cameraY < backBuffer.getHeight() && x - cameraX >= 0 && y - cameraY >= 0;
	}

	/**
	 * Draws each visible pair with the list's shared frame, then advances that frame once per
	 * call, so all entries animate in step.
	 */
	private void drawSprites(Graphics graphics, int[] positions, int width, int height, Image image, int[] frameOffsets, int[] frameState) {
		for (int index = 0; index < positions.length; index += 2) {
			if (isOnScreen(positions[index], positions[index + 1])) {
				drawFrame(graphics, positions[index], positions[index + 1], width, height, image, frameOffsets, frameState[0], 2);
			}
		}

		frameState[0] = (frameState[0] + 1) % frameState[1];
	}

	/**
	 * For triples: each entry's frame comes from its type, and the whole list bobs 2 px up for
	 * three ticks out of six.
	 */
	private void drawAnimatedSprites(Graphics graphics, int[] positions, int width, int height, Image image, int[] frameOffsets, int[] frameState) {
		for (int index = 0; index < positions.length; index += 3) {
			if (isOnScreen(positions[index], positions[index + 1])) {
				drawFrame(graphics, positions[index], positions[index + 1] - (frameState[0] % 6 < 3 ? 2 : 0), width, height, image, frameOffsets, positions[index + 2], 2);
			}
		}

		frameState[0] = (frameState[0] + 1) % frameState[1];
	}

	/**
	 * For triples with a non-zero flag: frame 0, raised 2 px on alternate ticks.
	 */
	private void drawBlinkingSprites(Graphics graphics, int[] positions, int width, int height, Image image, int[] frameOffsets, int[] frameState) {
		for (int index = 0; index < positions.length; index += 3) {
			if (positions[index + 2] != 0 && isOnScreen(positions[index], positions[index + 1])) {
				drawFrame(graphics, positions[index], positions[index + 1] - frameState[0] * 2, width, height, image, frameOffsets, 0, 2);
			}
		}

		frameState[0] = (frameState[0] + 1) % frameState[1];
	}

	/**
	 * Clips to the target box and draws the whole sheet shifted by the frame's sheet offsets, then
	 * restores the full-screen clip. Stride 2 reads x, y pairs; stride 4 reads the wood golem
	 * boxes, whose frame 4 is drawn 5 px further left.
	 */
	private void drawFrame(Graphics graphics, int x, int y, int width, int height, Image image, int[] offsets, int frame, int stride) {
		int screenX = x - scrollX;
		int screenY = y - scrollY;
		if (stride == 4 && frame == 4) {
			screenX -= 5;
		}

		graphics.setClip(screenX, screenY, width, height);
		graphics.drawImage(image, screenX - offsets[stride * frame], screenY - offsets[stride * frame + 1], Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private void logMessage(String message) {
		System.out.println(message);
	}

	/**
	 * Scans tile columns from the one holding the right edge to the one holding the right edge
	 * plus stepX, each over rows y to y + height, and stops at the first with a solid tile or past
	 * the map's right edge. collisionOffsetX is then the gap minus one: x 20, width 16 and step 4
	 * reach column 2 at 40, giving 40 - 20 - 16 - 1 = 3.
	 */
	private boolean hitsSolidRight(int x, int y, int width, int height, int stepX, int stepY) {
		int startColumn = (x + width) / tileWidth;
		int startRow = y / tileHeight;
		int endColumn = (x + width + stepX) / tileWidth;
		int endRow = (y + height) / tileHeight;
		collisionOffsetX = 0;
		boolean hit = false;

		for (int column = startColumn; column <= endColumn && !hit; ++column) {
			int blocked = 0;

			for (int row = startRow; row <= endRow; ++row) {
				if (column >= tileMap[0].length || tileSolid[tileMap[row][column]]) {
					blocked = 1;
					hit = true;
					break;
				}
			}

			if (blocked != 0) {
				collisionOffsetX = column * tileWidth - x - width - 1;
				break;
			}

			collisionOffsetX += tileWidth;
		}

		return hit;
	}

	/**
	 * Mirror scan to the left; column -1 counts as solid, so the map's left edge is a wall. The
	 * offset is the gap to the blocking column's right edge minus one.
	 */
	private boolean hitsSolidLeft(int x, int y, int width, int height, int stepX, int stepY) {
		int startColumn = x / tileWidth;
		int startRow = y / tileHeight;
		int endColumn = (x - stepX) / tileWidth;
		int endRow = (y + height) / tileHeight;
		collisionOffsetX = 0;
		boolean hit = false;

		for (int column = startColumn; column >= endColumn && !hit; --column) {
			int blocked = 0;

			for (int row = startRow; row <= endRow; ++row) {
				if (column < 0 || tileSolid[tileMap[row][column]]) {
					blocked = 1;
					hit = true;
					break;
				}
			}

			if (blocked != 0) {
				collisionOffsetX = x - (column + 1) * tileWidth - 1;
				break;
			}

			collisionOffsetX += tileWidth;
		}

		return hit;
	}

	/**
	 * Scans tile rows from the one at y + height down to y + height + stepY across columns x to x
	 * + width; rows below the map and negative columns count as solid. A bottom at 95 with step 10
	 * and a solid row at 100 gives 100 - 95 - 1 = 4, so after landing y + height sits one pixel
	 * above the ground, where handleKey's one-pixel probe finds it.
	 */
	private boolean hitsFloor(int x, int y, int width, int height, int stepX, int stepY) {
		int startColumn = x / tileWidth;
		int startRow = (y + height) / tileHeight;
		int endColumn = (x + width) / tileWidth;
		int endRow = (y + height + stepY) / tileHeight;
		collisionOffsetY = 0;
		boolean hit = false;

		for (int row = startRow; row <= endRow && !hit; ++row) {
			int blocked = 0;

			for (int column = startColumn; column <= endColumn; ++column) {
				if (row >= tileMap.length || column < 0 || tileSolid[tileMap[row][column]]) {
					blocked = 1;
					hit = true;
					break;
				}
			}

			if (blocked != 0) {
				collisionOffsetY = row * tileHeight - y - height - 1;
				break;
			}

			collisionOffsetY += tileHeight;
		}

		return hit;
	}

	/**
	 * Upward counterpart: rows from y up to y - stepY, with row -1 solid so the map's top acts as
	 * a ceiling; collisionOffsetY is the gap below the blocking row minus one.
	 */
	private boolean hitsCeiling(int x, int y, int width, int height, int stepX, int stepY) {
		int startColumn = x / tileWidth;
		int startRow = y / tileHeight;
		int endColumn = (x + width) / tileWidth;
		int endRow = (y - stepY) / tileHeight;
		collisionOffsetY = 0;
		boolean hit = false;

		for (int row = startRow; row >= endRow && !hit; --row) {
			int blocked = 0;

			for (int column = startColumn; column <= endColumn; ++column) {
				if (row < 0 || tileSolid[tileMap[row][column]]) {
					blocked = 1;
					hit = true;
					break;
				}
			}

			if (blocked != 0) {
				collisionOffsetY = y - (row + 1) * tileHeight - 1;
				break;
			}

			collisionOffsetY += tileHeight;
		}

		return hit;
	}

	/**
	 * Key 0 pages the open dialog. While dialogBox.scrollDown reports true, only the mouth timer
	 * restarts; when it reports false, the block's next line is shown, or after the last line the
	 * dialog closes and its portraits are released. Closing the dialog that follows the boss sets
	 * the cleared state.
	 */
	public final void advanceDialog(int key) {
		if (key == 0 && dialogBox != null) {
			if (!dialogBox.scrollDown()) {
				if (dialogScript[dialogIndex] > dialogLine + 1) {
					++dialogTimer;
					++dialogLine;
					dialogBox.setText(dialogTexts[dialogScript[dialogIndex + dialogLine * 2 + 2]]);
					dialogTimer = dialogDuration;
				} else {
					dialogBox = null;
					diapImage = null;
					diabImage = null;
					if (levelIndex == -1) {
						gameState = 2;
						levelIndex = 10;
						levelCleared = true;
					}
				}
			} else {
				dialogTimer = dialogDuration;
			}
		}

	}

	/**
	 * Key -1 is the per-tick step: gravity, landing and attack timing. Outside attacks, 1 jumps,
	 * -2 starts the beam or circle attack, -3 the beam attack, -4 picks a standing frame, 2 and 5
	 * walk and 6 moves down. Nothing runs during game over, and only the tick runs while a dialog
	 * is open.
	 */
	public final void handleKey(int key) {
		if (gameState == 1) {
			return;
		}

		if (key == -1) {
			// A one-pixel probe under the collision box decides whether the player stands.
			if (hitsFloor(playerHitX(), playerY, playerCollisionWidth, playerHeight, 0, 1)) {
				verticalSpeed = 0;
				jumping = false;
			} else {
				// Each tick without ground underneath applies gravity. The velocity is the
				// vertical speed plus gravity / 2, and its sign picks moveUp or moveDown. Each of
				// those moves adds gravity to the vertical speed.
				if ((verticalSpeed * 2 + gravity) / 2 >= 0) {
					moveDown();
				} else {
					moveUp();
				}
			}

			if (actionState == -2 || actionState == -3) {
				int frames = attackFrames;
				if (actionState == -3) {
					frames = chargeFrames;
				}

				// The attack ends on its last frame in either direction (9 or 19 for the beam, 3
				// or 7 for the circle), leaving frame 0 when facing left or frameCycle when facing
				// right.
				if (animIndex % frames == frames - 1) {
					frameIndex = animIndex < frames ? 0 : frameCycle;
					actionState = 0;
				} else if (animIndex == -1) {
					// Wind-up: after animDuration ticks, -1 starts the left frames at 0 and -2 the
					// right frames at frames.
					--animTimer;
					if (animTimer == 0) {
						animIndex = 0;
					}
				} else if (animIndex == -2) {
					--animTimer;
					if (animTimer == 0) {
						animIndex = frames;
					}
				} else {
					++animIndex;
				}
			}
		} else if (dialogBox != null) {
			return;
		}

		if (actionState == 0) {
			if (verticalSpeed == 0 && key == 1 && !jumping) {
				// A jump starts from an upward speed. With -30 and a step of 4, the player rises
				// 28, 24, 20, 16, 12, 8 and 4 px, 112 in all. The vertical speed is then -2, and the
				// tick switches to falling.
				verticalSpeed = jumpSpeed;
				jumping = true;
				moveUp();
				return;
			}

			if (key == -2) {
				startAttackOrCircle();
				return;
			}

			if (key == -3) {
				startAttack();
				return;
			}
		}

		if (actionState == -2 || actionState == -3) {
			return;
		}

		// Picks frame 2 of the current facing half.
		if (key == -4) {
			if (frameIndex < frameCycle) {
				frameIndex = 2;
			} else {
				frameIndex = 2 + frameCycle;
			}
		}

		if (key == 2) {
			moveLeft();
		} else if (key == 5) {
			moveRight();
		} else if (key == 1) {
			;
		} else if (key == 6) {
			moveDown();
		}

	}

	/**
	 * With the circle power-up the attack key starts the circle attack instead of the beam; both
	 * begin with an animDuration-tick wind-up in the current facing direction.
	 */
	private void startAttackOrCircle() {
		if (!circleMode) {
			startAttack();
		} else {
			actionState = -3;
			animIndex = frameIndex < frameCycle ? -1 : -2;
			animTimer = animDuration;
		}

	}

	/**
	 * Left edge of the 16-px collision box inside the 22-px sprite: 2 px in when facing left, 4 px
	 * when facing right.
	 */
	private int playerHitX() {
		return playerX + (frameIndex < frameCycle ? 2 : 4);
	}

	/**
	 * Starts the beam wind-up; animIndex -1 or -2 holds the facing direction until the tick
	 * replaces it.
	 */
	public final void startAttack() {
		actionState = -2;
		animIndex = frameIndex < frameCycle ? -1 : -2;
		animTimer = animDuration;
	}

	/**
	 * Moves down by verticalSpeed + gravity / 2 and then adds gravity: from rest the steps are 2,
	 * 6, 10, 14 px and so on, with no cap. Landing zeroes the speed and shortens the step to the
	 * gap. The walk frame advances within its facing half.
	 */
	private void moveDown() {
		int distance = (verticalSpeed * 2 + gravity) / 2;
		verticalSpeed += gravity;
		if (hitsFloor(playerHitX(), playerY, playerCollisionWidth, playerHeight, 0, distance)) {
			verticalSpeed = 0;
			distance = collisionOffsetY;
		}

		// The view scrolls only when the player would pass 5 px below mid-screen; at the map's
		// bottom only the player moves, clamped so it ends at mapHeight.
		if (playerY - scrollY + distance < screenHeight / 2 + 5) {
			playerY += distance;
			frameIndex = frameIndex < frameCycle ? (frameIndex + 1) % frameCycle : (frameIndex + 1) % frameCycle + frameCycle;
		} else {
			int newScrollY;
			if ((newScrollY = scrollY + distance) >= mapHeight - screenHeight) {
				if (playerY + playerHeight + distance < mapHeight) {
					playerY += distance;
				} else {
					playerY = mapHeight - playerHeight;
				}

				frameIndex = frameIndex < frameCycle ? (frameIndex + 1) % frameCycle : (frameIndex + 1) % frameCycle + frameCycle;
			} else {
				// Rows are drawn into the ring one at a time until cameraY is within one tile
				// above the new scrollY; scrollRows returns false at the map's last row, which
				// ends the loop.
				while (newScrollY >= cameraY + tileHeight && scrollRows(false)) {
					;
				}

				scrollY = newScrollY;
				playerY += distance;
				frameIndex = frameIndex < frameCycle ? (frameIndex + 1) % frameCycle : (frameIndex + 1) % frameCycle + frameCycle;
			}

		}
	}

	/**
	 * Rising counterpart: with verticalSpeed -30 the first step is 28 px. A ceiling hit zeroes the
	 * speed so the next tick falls; the view scrolls when the player would rise more than 5 px
	 * above mid-screen and stops at the map's top, where playerY is clamped to 0.
	 */
	public final void moveUp() {
		int velocity = (verticalSpeed * 2 + gravity) / 2;
		verticalSpeed += gravity;
		int distance = -velocity;
		// The probe starts 2 px below the sprite's top and is 2 px shorter, keeping its bottom at
		// playerY + playerHeight.
		if (hitsCeiling(playerHitX(), playerY + 2, playerCollisionWidth, playerHeight - 2, 0, distance)) {
			verticalSpeed = 0;
			distance = collisionOffsetY;
		}

		if (playerY - scrollY - distance > screenHeight / 2 - 5) {
			playerY -= distance;
			frameIndex = frameIndex < frameCycle ? (frameIndex + 1) % frameCycle : (frameIndex + 1) % frameCycle + frameCycle;
		} else {
			int newScrollY;
			if ((newScrollY = scrollY - distance) < 0) {
				if (playerY - distance >= 0) {
					playerY -= distance;
				} else {
					playerY = 0;
				}

				frameIndex = frameIndex < frameCycle ? (frameIndex + 1) % frameCycle : (frameIndex + 1) % frameCycle + frameCycle;
			} else {
				while (newScrollY < cameraY && scrollRows(true)) {
					;
				}

				scrollY = newScrollY;
				playerY -= distance;
				frameIndex = frameIndex < frameCycle ? (frameIndex + 1) % frameCycle : (frameIndex + 1) % frameCycle + frameCycle;
			}

		}
	}

	/**
	 * Walks stepSize px right, or only up to a wall. The player moves alone until its screen x
	 * would reach 5 px past mid-screen; after that the view scrolls with it, until the view would
	 * pass the map's end, where only the player moves, clamped so its collision box stays inside.
	 * Walk frames cycle within 5-9.
	 */
	public final void moveRight() {
		int distance = stepSize;
		if (hitsSolidRight(playerHitX(), playerY + 2, playerCollisionWidth, playerHeight - 2, stepSize, 0)) {
			distance = collisionOffsetX;
		}

		// On a 176-px screen the threshold is 93: a player at screen x 90 stepping 4 px keeps its
		// screen position while the view scrolls.
		if (playerX - scrollX + distance < screenWidth / 2 + 5) {
			playerX += distance;
			frameIndex = (frameIndex + 1) % frameCycle + frameCycle;
		} else {
			int newScrollX;
			if ((newScrollX = scrollX + distance) >= mapWidth - screenWidth) {
				if (playerX + playerCollisionWidth + distance < mapWidth) {
					playerX += distance;
				} else {
					playerX = mapWidth - playerCollisionWidth;
				}

				frameIndex = (frameIndex + 1) % frameCycle + frameCycle;
			} else {
				// New columns are drawn into the ring one at a time until cameraX is within one
				// tile of the new scrollX.
				while (newScrollX >= cameraX + tileWidth && scrollColumns(false)) {
					;
				}

				scrollX = newScrollX;
				playerX += distance;
				frameIndex = (frameIndex + 1) % frameCycle + frameCycle;
			}

		}
	}

	/**
	 * Mirror of moveRight: scrolling stops at map x 0, playerX is clamped at 0, and walk frames
	 * cycle within 0-4.
	 */
	public final void moveLeft() {
		int distance = stepSize;
		if (hitsSolidLeft(playerHitX(), playerY + 2, playerCollisionWidth, playerHeight - 2, stepSize, 0)) {
			distance = collisionOffsetX;
		}

		if (playerX - scrollX - distance > screenWidth / 2 - 5) {
			playerX -= distance;
			frameIndex = (frameIndex + 1) % frameCycle;
		} else {
			int newScrollX;
			if ((newScrollX = scrollX - distance) < 0) {
				if (playerX - distance >= 0) {
					playerX -= distance;
				} else {
					playerX = 0;
				}

				frameIndex = (frameIndex + 1) % frameCycle;
			} else {
				while (newScrollX < cameraX && scrollColumns(true)) {
					;
				}

				scrollX = newScrollX;
				playerX -= distance;
				frameIndex = (frameIndex + 1) % frameCycle;
			}

		}
	}

	// draws the next tile row into the wrapping back buffer and moves the camera by one row
	private boolean scrollRows(boolean up) {
		int firstColumn = cameraX / tileWidth;
		int row = cameraY / tileHeight;
		// Up fetches the map row above the buffer, down the row just below it.
		if (up) {
			--row;
		} else {
			row += viewRows;
		}

		if (row >= 0 && row < tileMap.length) {
			// rightCount buffer columns from tileColOffset hold the first map columns and the
			// leftCount columns before it hold the rest, so the new row is drawn in those two
			// runs.
			int rightCount = viewColumns - tileColOffset;
			int leftCount = tileColOffset;
			int y = 0;
			int bufferRow;
			// Up writes into the buffer row before tileRowOffset, which holds the bottom map row
			// that is leaving; down writes into tileRowOffset itself, which holds the top row that
			// is leaving.
			if (up) {
				if ((bufferRow = tileRowOffset - 1) < 0) {
					bufferRow = viewRows - 1;
				}
			} else if ((bufferRow = tileRowOffset) >= viewRows) {
				bufferRow = 0;
			}

			int index;
			int x;
			for (index = 0; index < rightCount; ++index) {
				x = (tileColOffset + index) * tileWidth;
				y = bufferRow * tileHeight;
				backGraphics.setClip(x, y, tileWidth, tileHeight);
				if (row < tileMap.length && firstColumn + index < tileMap[0].length) {
					backGraphics.drawImage(tileImage, x - tileOffsets[tileMap[row][firstColumn + index] * 2], y - tileOffsets[tileMap[row][firstColumn + index] * 2 + 1], Graphics.TOP | Graphics.LEFT);
				}
			}

			for (index = 0; index < leftCount; ++index) {
				x = index * tileWidth;
				y = bufferRow * tileHeight;
				backGraphics.setClip(x, y, tileWidth, tileHeight);
				if (row < tileMap.length && firstColumn + rightCount + index < tileMap[0].length) {
					backGraphics.drawImage(tileImage, x - tileOffsets[tileMap[row][firstColumn + rightCount + index] * 2], y - tileOffsets[tileMap[row][firstColumn + rightCount + index] * 2 + 1], Graphics.TOP | Graphics.LEFT);
				}
			}

			// cameraY then moves one tile and the ring start follows, wrapping at 0 and viewRows.
			// With 12 rows, offset 0 and cameraY 0, scrolling down draws map row 12 into buffer
			// row 0, sets cameraY to 20 and the offset to 1.
			if (up) {
				cameraY -= tileHeight;
			} else {
				cameraY += tileHeight;
			}

			int nextRow;
			if (up) {
				if ((nextRow = tileRowOffset - 1) < 0) {
					nextRow = viewRows - 1;
				}
			} else if ((nextRow = tileRowOffset + 1) >= viewRows) {
				nextRow = 0;
			}

			tileRowOffset = nextRow;
			return true;
		} else {
			return false;
		}
	}

	// draws the next tile column into the wrapping back buffer and moves the camera by one column
	private boolean scrollColumns(boolean left) {
		// Left fetches the map column left of the buffer, right the column just past it.
		int column = cameraX / tileWidth;
		int firstRow = cameraY / tileHeight;
		if (left) {
			--column;
		} else {
			column += viewColumns;
		}

		if (column >= 0 && column < tileMap[0].length) {
			// The column is drawn in two runs: lowerCount cells from tileRowOffset down for the
			// first map rows, then upperCount cells from buffer row 0 for the rest.
			int lowerCount = viewRows - tileRowOffset;
			int upperCount = tileRowOffset;
			int y = 0;
			int bufferColumn;
			// Left overwrites the slot holding the buffer's rightmost map column, right the slot
			// holding its leftmost.
			if (left) {
				if ((bufferColumn = tileColOffset - 1) < 0) {
					bufferColumn = viewColumns - 1;
				}
			} else if ((bufferColumn = tileColOffset) >= viewColumns) {
				bufferColumn = 0;
			}

			int index;
			int x;
			for (index = 0; index < lowerCount; ++index) {
				x = bufferColumn * tileWidth;
				y = (tileRowOffset + index) * tileHeight;
				backGraphics.setClip(x, y, tileWidth, tileHeight);
				if (firstRow + index < tileMap.length && column < tileMap[0].length) {
					backGraphics.drawImage(tileImage, x - tileOffsets[tileMap[firstRow + index][column] * 2], y - tileOffsets[tileMap[firstRow + index][column] * 2 + 1], Graphics.TOP | Graphics.LEFT);
				}
			}

			for (index = 0; index < upperCount; ++index) {
				x = bufferColumn * tileWidth;
				y = index * tileHeight;
				backGraphics.setClip(x, y, tileWidth, tileHeight);
				if (firstRow + lowerCount + index < tileMap.length && column < tileMap[0].length) {
					backGraphics.drawImage(tileImage, x - tileOffsets[tileMap[firstRow + lowerCount + index][column] * 2], y - tileOffsets[tileMap[firstRow + lowerCount + index][column] * 2 + 1], Graphics.TOP | Graphics.LEFT);
				}
			}

			// With 10 columns, offset 0 and cameraX 0, scrolling right draws map column 10 into
			// buffer column 0, then cameraX becomes 20 and the offset 1.
			if (left) {
				cameraX -= tileWidth;
			} else {
				cameraX += tileWidth;
			}

			int nextColumn;
			if (left) {
				if ((nextColumn = tileColOffset - 1) < 0) {
					nextColumn = viewColumns - 1;
				}
			} else if ((nextColumn = tileColOffset + 1) >= viewColumns) {
				nextColumn = 0;
			}

			tileColOffset = nextColumn;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads the map resource: a column count byte, a row count byte, then one tile byte per cell,
	 * row by row. A first pass counts the animated tiles (22 and 23, and 0 to 2) to size their
	 * position arrays; a second pass fills them with pixel positions. The other loaders use the
	 * same level number, and loadImages comes last because it checks their array lengths.
	 */
	public final void loadLevel(int level) {
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/map" + level + ".MAP"));
		int specialCount = 0;
		int solidCount = 0;

		try {
			int columns = stream.readUnsignedByte();
			int rows = stream.readUnsignedByte();
			tileMap = new int[rows][columns];

			int row;
			int column;
			for (row = 0; row < rows; ++row) {
				for (column = 0; column < columns; ++column) {
					tileMap[row][column] = stream.readUnsignedByte();
					if (tileMap[row][column] != 22 && tileMap[row][column] != 23) {
						if (tileMap[row][column] == 0 || tileMap[row][column] == 1 || tileMap[row][column] == 2) {
							++solidCount;
						}
					} else {
						++specialCount;
					}
				}
			}

			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		specialTileCoords = new int[specialCount * 2];
		solidTileCoords = new int[solidCount * 2];
		int specialIndex = 0;
		int solidIndex = 0;

		for (int row = 0; row < tileMap.length; ++row) {
			for (int column = 0; column < tileMap[0].length; ++column) {
				if (tileMap[row][column] != 22 && tileMap[row][column] != 23) {
					if (tileMap[row][column] == 0 || tileMap[row][column] == 1 || tileMap[row][column] == 2) {
						solidTileCoords[solidIndex * 2] = tileWidth * column;
						solidTileCoords[solidIndex * 2 + 1] = tileHeight * row;
						++solidIndex;
					}
				} else {
					specialTileCoords[specialIndex * 2] = tileWidth * column;
					specialTileCoords[specialIndex * 2 + 1] = tileHeight * row;
					++specialIndex;
				}
			}
		}

		// loadStartPosition resets scroll, camera and ring offsets, which renderTileMap relies on
		// afterwards.
		loadStartPosition(level);
		loadDialogs(level);
		loadGolems(level);
		loadEagles(level);
		loadWoodGolems(level);
		loadBosses(level);
		loadBottles(level);
		loadItems(level);
		loadGates(level);
		loadImages();
	}

	/**
	 * Builds the sheet offset tables for tiles, the player and most sprites from fixed layouts;
	 * tileSolid must exist first.
	 */
	public final void initAnimationFrames() {
		int index = 0;
		int tile = 0;
		tileOffsets = new int[tileSolid.length * 2];

		int column;
		// The tile sheet is read as 5 columns of 20 px tiles, 9 rows for the 45 tiles of tileSolid:
		// tile n sits at column n % 5, row n / 5, so tile 7 is at (40, 20) and tile 22 at (40, 80).
		for (index = 0; index < tileSolid.length / 5; ++index) {
			for (column = 0; column < 5; ++column) {
				tile = index * 5 + column;
				tileOffsets[tile * 2] = column * tileWidth;
				tileOffsets[tile * 2 + 1] = index * tileHeight;
			}
		}

		// Player sheet of 22-px frames: walk left at columns 0-4, attack at 5-8, walk right at
		// 9-13.
		walkFrameOffsets = new int[20];

		for (index = 0; index < 5; ++index) {
			walkFrameOffsets[index * 2] = index * playerWidth;
			walkFrameOffsets[index * 2 + 1] = 0;
		}

		for (index = 5; index < 10; ++index) {
			walkFrameOffsets[index * 2] = (index + 4) * playerWidth;
			walkFrameOffsets[index * 2 + 1] = 0;
		}

		attackFrameOffsets = new int[8];

		for (index = 0; index < 4; ++index) {
			attackFrameOffsets[index * 2] = (index + 5) * playerWidth;
			attackFrameOffsets[index * 2 + 1] = 0;
		}

		// loadBottles and loadDialogs replace bottleFrameOffsets and dialogTriggerFrameOffsets.
		bottleFrameOffsets = new int[4];

		for (index = 0; index < 2; ++index) {
			bottleFrameOffsets[index * 2] = (index + 6) * tileWidth;
			bottleFrameOffsets[index * 2 + 1] = 3 * tileHeight;
		}

		// Tiles 0-2 occupy the first three cells of the tile sheet's top row.
		solidFrameOffsets = new int[6];

		for (index = 0; index < 3; ++index) {
			solidFrameOffsets[index * 2] = index * tileWidth;
			solidFrameOffsets[index * 2 + 1] = 0;
		}

		// Cells (40, 80) and (60, 80), the sheet positions of tiles 22 and 23.
		specialFrameOffsets = new int[4];

		for (index = 0; index < 2; ++index) {
			specialFrameOffsets[index * 2] = (index + 2) * tileWidth;
			specialFrameOffsets[index * 2 + 1] = tileHeight * 4;
		}

		dialogTriggerFrameOffsets = new int[4];

		for (index = 0; index < 2; ++index) {
			dialogTriggerFrameOffsets[index * 2] = index * tileWidth;
			dialogTriggerFrameOffsets[index * 2 + 1] = 4 * tileHeight;
		}

		golemFrameOffsets = new int[20];

		for (index = 0; index < 10; ++index) {
			golemFrameOffsets[index * 2] = index * golemWidth;
			golemFrameOffsets[index * 2 + 1] = 0;
		}

		eagleFrameOffsets = new int[8];

		for (index = 0; index < 4; ++index) {
			eagleFrameOffsets[index * 2] = index * eagleWidth;
			eagleFrameOffsets[index * 2 + 1] = 0;
		}

	}

	/**
	 * Reads a count byte, then that many bytes forming ten-int golem records, each value 0-255. x
	 * and y arrive in tiles: x becomes pixels and y the top of a golem standing on tile row y, so
	 * (3, 10) gives (60, 200 - 28 = 172). The spawn slots copy both.
	 */
	private void loadGolems(int level) {
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/g" + level + ".bin"));

		try {
			int size = stream.readUnsignedByte();
			golems = new int[size];

			for (int index = 0; index < size; ++index) {
				golems[index] = stream.readUnsignedByte();
			}

			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		System.out.println(golems.length);

		for (int index = 0; index < golems.length; index += golemStride) {
			golems[index] = golems[index] * tileWidth;
			golems[index + 2] = golems[index];
			golems[index + 1] = golems[index + 1] * tileHeight - golemHeight;
			golems[index + 3] = golems[index + 1];
		}

		logMessage("end init golem");
	}

	/**
	 * Same format and placement as loadGolems, using the eagle height.
	 */
	private void loadEagles(int level) {
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/e" + level + ".bin"));

		try {
			int size = stream.readUnsignedByte();
			eagles = new int[size];

			for (int index = 0; index < size; ++index) {
				eagles[index] = stream.readUnsignedByte();
			}

			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		for (int index = 0; index < eagles.length; index += eagleStride) {
			eagles[index] = eagles[index] * tileWidth;
			eagles[index + 2] = eagles[index];
			eagles[index + 1] = eagles[index + 1] * tileHeight - eagleHeight;
			eagles[index + 3] = eagles[index + 1];
		}

		logMessage("end init eagle");
	}

	// prefixes the byte length so the data can be read back as modified UTF-8
	public final String decodeUtf(byte[] data) {
		// Returns null for null input or when readUTF rejects the bytes.
		if (data == null) {
			return null;
		} else {
			try {
				int length = data.length;
				byte[] buffer = new byte[length + 2];
				buffer[0] = (byte) (length >>> 8);
				buffer[1] = (byte) length;
				System.arraycopy(data, 0, buffer, 2, length);
				return new DataInputStream(new ByteArrayInputStream(buffer)).readUTF();
			} catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * Reads bytes up to a newline or the end of the stream, dropping carriage returns, and decodes
	 * them with decodeUtf. A line ab ending in CR LF gives ab, an empty line gives an empty
	 * string, and the end of the stream with nothing read gives null; any exception also gives
	 * null.
	 */
	public final String readLine(InputStream stream) throws IOException {
		try {
			String line = null;
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			int read = 0;
			while ((read = stream.read()) != -1 && read != '\n') {
				if (read != '\r') {
					buffer.write(read);
				}
			}

			buffer.close();
			byte[] bytes;
			if ((bytes = buffer.toByteArray()).length > 0) {
				line = decodeUtf(bytes);
			} else if (read != -1) {
				line = "";
			} else {
				line = null;
			}

			return line;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Marks the blocking tile numbers: 5, 6, 10, 11, 12, 15 and 42. The array's 45 entries also
	 * set how many tiles initAnimationFrames lays out.
	 */
	public final void initSolidTiles() {
		tileSolid = new boolean[]{false, false, false, false, false, true, true, false, false, false, true, true, true, false,
				false, true, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false, false, false, false, true, false,
				false};
	}

	/**
	 * On each axis the smaller of the two edge differences is the overlap length, and both must be
	 * positive. Spans 0-10 and 8-18 overlap by min(2, 18) = 2; spans that only touch give 0 and do
	 * not count.
	 */
	public final boolean intersects(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
		int overlapX = x2 + width2 - x1 > x1 + width1 - x2 ? x1 + width1 - x2 : x2 + width2 - x1;
		int overlapY = y2 + height2 - y1 > y1 + height1 - y2 ? y1 + height1 - y2 : y2 + height2 - y1;
		return overlapX > 0 && overlapY > 0;
	}

	/**
	 * Reads wood golem records like loadGolems, loads or drops the wood golem sheet, and rebuilds
	 * the fixed ten-frame box table on every call.
	 */
	private void loadWoodGolems(int level) {
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/w" + level + ".bin"));

		try {
			int size = stream.readUnsignedByte();
			woodGolems = new int[size];

			for (int index = 0; index < size; ++index) {
				woodGolems[index] = stream.readUnsignedByte();
			}

			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (woodGolems.length == 0) {
			woodGolemImage = null;
		} else if (woodGolemImage == null) {
			try {
				woodGolemImage = Image.createImage("/woodGolem.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		int height = woodGolemHeight;
		// per frame: x offset in the sheet, y offset, width, height
		woodGolemBoxes = new int[40];
		int index = 0;
		woodGolemBoxes[index++] = 8;
		woodGolemBoxes[index++] = 0;
		woodGolemBoxes[index++] = 30;
		woodGolemBoxes[index++] = height;
		woodGolemBoxes[index++] = 44;
		woodGolemBoxes[index++] = 0;
		woodGolemBoxes[index++] = 30;
		woodGolemBoxes[index++] = height;
		woodGolemBoxes[index++] = 84;
		woodGolemBoxes[index++] = 0;
		woodGolemBoxes[index++] = 26;
		woodGolemBoxes[index++] = height;
		woodGolemBoxes[index++] = 122;
		woodGolemBoxes[index++] = 0;
		woodGolemBoxes[index++] = 24;
		woodGolemBoxes[index++] = height;
		woodGolemBoxes[index++] = 146;
		woodGolemBoxes[index++] = 0;
		woodGolemBoxes[index++] = 36;
		woodGolemBoxes[index++] = height;
		woodGolemBoxes[index++] = 187;
		woodGolemBoxes[index++] = 0;
		woodGolemBoxes[index++] = 36;
		woodGolemBoxes[index++] = height;
		woodGolemBoxes[index++] = 223;
		woodGolemBoxes[index++] = 0;
		woodGolemBoxes[index++] = 24;
		woodGolemBoxes[index++] = height;
		woodGolemBoxes[index++] = 259;
		woodGolemBoxes[index++] = 0;
		woodGolemBoxes[index++] = 26;
		woodGolemBoxes[index++] = height;
		woodGolemBoxes[index++] = 295;
		woodGolemBoxes[index++] = 0;
		woodGolemBoxes[index++] = 30;
		woodGolemBoxes[index++] = height;
		woodGolemBoxes[index++] = 331;
		woodGolemBoxes[index++] = 0;
		woodGolemBoxes[index++] = 30;
		woodGolemBoxes[index++] = height;

		for (index = 0; index < woodGolems.length; index += woodGolemStride) {
			woodGolems[index] = woodGolems[index] * tileWidth;
			woodGolems[index + 2] = woodGolems[index];
			woodGolems[index + 1] = woodGolems[index + 1] * tileHeight - woodGolemHeight;
			woodGolems[index + 3] = woodGolems[index + 1];
		}

		logMessage("end init woodgolem");
	}

	/**
	 * Reads x, y pairs in tiles, placed so each bottle stands on its tile row. Its two frames are
	 * 11-px cells at y 80 of the tile sheet, replacing the table from initAnimationFrames.
	 */
	public final void loadBottles(int level) {
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/h" + level + ".bin"));

		try {
			int size = stream.readUnsignedByte();
			bottles = new int[size];

			for (int index = 0; index < size; ++index) {
				bottles[index] = stream.readUnsignedByte();
			}

			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		bottleImage = tileImage;
		bottleFrameOffsets = new int[4];

		for (int index = 0; index < 2; ++index) {
			bottleFrameOffsets[index * 2] = index * bottleWidth;
			bottleFrameOffsets[index * 2 + 1] = 4 * tileHeight;
		}

		for (int index = 0; index < bottles.length; index += 2) {
			bottles[index] = bottles[index] * tileWidth;
			bottles[index + 1] = bottles[index + 1] * tileHeight - bottleHeight;
		}

		logMessage("end init bottle");
	}

	/**
	 * Reads x, y, type triples; positions become pixels and types stay raw. The item sheet is
	 * dropped only when neither this level nor an active power-up needs it.
	 */
	public final void loadItems(int level) {
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/i" + level + ".bin"));

		try {
			int size = stream.readUnsignedByte();
			items = new int[size];

			for (int index = 0; index < size; ++index) {
				items[index] = stream.readUnsignedByte();
			}

			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (items.length == 0 && !hardBallMode && !bigBulletMode && !circleMode) {
			itemImage = null;
		} else if (itemImage == null) {
			try {
				itemImage = Image.createImage("/item.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		itemFrameOffsets = new int[6];

		// Three 19-px frames, one per item type; drawPowerups uses the same columns for icons.
		for (int index = 0; index < 3; ++index) {
			itemFrameOffsets[index * 2] = index * itemWidth;
			itemFrameOffsets[index * 2 + 1] = 0;
		}

		for (int index = 0; index < items.length; index += itemStride) {
			items[index] = items[index] * tileWidth;
			items[index + 1] = items[index + 1] * tileHeight - itemHeight;
		}

		logMessage("end init item");
	}

	/**
	 * Reads a total byte count and a trigger count, then the trigger records with their script
	 * blocks. The script array gets the total minus three per trigger: one trigger with 3 lines
	 * has 3 + 1 + 6 = 10 bytes and a 7-int script. A second resource then supplies the texts, one
	 * per line.
	 */
	public final void loadDialogs(int level) {
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/d" + level + ".bin"));

		try {
			int size = stream.readUnsignedByte();
			int triggerCount = stream.readUnsignedByte();
			dialogTriggers = new int[triggerCount * dialogTriggerStride];
			dialogScript = new int[size - triggerCount * dialogTriggerStride];
			int scriptIndex = 0;
			logMessage("dialogcount" + triggerCount);

			// each trigger: x, y, flag; then a line count and (speaker, text index) pairs
			for (int trigger = 0; trigger < triggerCount; ++trigger) {
				dialogTriggers[trigger * dialogTriggerStride] = stream.readUnsignedByte();
				dialogTriggers[trigger * dialogTriggerStride + 1] = stream.readUnsignedByte();
				dialogTriggers[trigger * dialogTriggerStride + 2] = stream.readUnsignedByte();
				dialogScript[scriptIndex] = stream.readUnsignedByte();
				logMessage("dialoginfo" + dialogScript[scriptIndex]);

				for (int entry = 0; entry < dialogScript[scriptIndex] * 2; ++entry) {
					dialogScript[scriptIndex + 1 + entry] = stream.readUnsignedByte();
				}

				// Moves to the next block's count, past this block's count * 2 pair values.
				scriptIndex = dialogScript[scriptIndex] * 2 + scriptIndex + 1;
			}

			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// A single frame at (48, 36), replacing the two-frame table from initAnimationFrames;
		// drawBlinkingSprites only uses frame 0.
		dialogTriggerFrameOffsets = new int[2];
		dialogTriggerFrameOffsets[0] = 48;
		dialogTriggerFrameOffsets[1] = 36;

		for (int index = 0; index < dialogTriggers.length; index += dialogTriggerStride) {
			dialogTriggers[index] = dialogTriggers[index] * tileWidth;
			dialogTriggers[index + 1] = dialogTriggers[index + 1] * tileHeight - dialogTriggerHeight;
		}

		DataInputStream textStream = new DataInputStream(this.getClass().getResourceAsStream("/d" + level + "t.bin"));

		try {
			String header = readLine(textStream);
			System.out.println("count:" + header.length());
			// The header's text after its first character is the number of text lines that follow.
			int textCount = Integer.parseInt(header.substring(1));
			dialogTexts = new String[textCount];

			for (int index = 0; index < textCount; ++index) {
				dialogTexts[index] = readLine(textStream);
			}

			textStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		logMessage("end init Dialog");
	}

	/**
	 * Places the player at start record startIndex: x on the start column, feet 3 px above the top
	 * of the start row so gravity settles it. The view starts at the given tile, with the camera
	 * equal to the scroll and both ring offsets 0, matching a freshly rendered buffer.
	 */
	public final void loadStartPosition(int level) {
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/p" + level + ".bin"));

		try {
			int size = stream.readUnsignedByte();
			startPositions = new int[size];

			for (int index = 0; index < size; ++index) {
				startPositions[index] = stream.readUnsignedByte();
			}

			int startColumn = startPositions[startIndex * startStride];
			int startRow = startPositions[startIndex * startStride + 1];
			int viewColumn = startPositions[startIndex * startStride + 2];
			int viewRow = startPositions[startIndex * startStride + 3];
			playerX = startColumn * tileWidth;
			playerY = startRow * tileHeight - playerHeight - 3;
			scrollX = viewColumn * tileWidth;
			scrollY = viewRow * tileHeight;
			tileColOffset = 0;
			tileRowOffset = 0;
			cameraX = viewColumn * tileWidth;
			cameraY = viewRow * tileHeight;
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		logMessage("end initPos");
	}

	/**
	 * Reads four-byte gate records; x and y become pixels with y one tile above the given row,
	 * while the target level and start index stay raw.
	 */
	public final void loadGates(int level) {
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/m" + level + ".bin"));

		try {
			int size = stream.readUnsignedByte();
			gates = new int[size];

			for (int index = 0; index < size; ++index) {
				gates[index] = stream.readUnsignedByte();
			}

			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		for (int index = 0; index < gates.length; index += gateStride) {
			gates[index] = gates[index] * tileWidth;
			gates[index + 1] = gates[index + 1] * tileHeight - tileHeight;
		}

		logMessage("end initgate");
	}

	/**
	 * Reads boss records like loadGolems, loads or drops the boss sheet, and lays out six 53-px
	 * frames: 0-2 for leftward and 3-5 for rightward movement.
	 */
	private void loadBosses(int level) {
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/b" + level + ".bin"));

		try {
			int size = stream.readUnsignedByte();
			bosses = new int[size];

			for (int index = 0; index < size; ++index) {
				bosses[index] = stream.readUnsignedByte();
			}

			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (bosses.length == 0) {
			bossImage = null;
		} else if (bossImage == null) {
			try {
				bossImage = Image.createImage("/bossGolem.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		bossFrameOffsets = new int[12];

		for (int index = 0; index < 6; ++index) {
			bossFrameOffsets[index * 2] = index * bossWidth;
			bossFrameOffsets[index * 2 + 1] = 0;
		}

		for (int index = 0; index < bosses.length; index += bossStride) {
			bosses[index] = bosses[index] * tileWidth;
			bosses[index + 2] = bosses[index];
			bosses[index + 1] = bosses[index + 1] * tileHeight - bossHeight;
			bosses[index + 3] = bosses[index + 1];
		}

		logMessage("end init boss");
	}
}
