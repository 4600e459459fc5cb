/*
 * Runs a tile-pushing puzzle game on a MIDP Graphics target. It holds all game state, draws each
 * frame into a 120 by 96 area and turns key presses into moves or menu choices. Each drawState
 * call advances an integer state machine through splash screens, menu, play, a level-complete
 * pause and the end screens. moveLeft, moveRight, moveUp, moveDown and fire only set request flags
 * or menu indices, and the next drawState call acts on them. loadLevel parses a level into grid
 * and padMap, drawMap repaints a window of cells and recounts uncovered pads, and loadProgress and
 * saveProgress keep the high score and level in a one-record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class SokobanGame {

	/**
	 * Supplies key locking, the help screen, the canvas size for clearing and the quit call.
	 */
	public GameCanvas canvas;

	/**
	 * When false, applyColor draws a gray level instead of the requested color.
	 */
	public boolean colorMode;

	public int anchor, centerAnchor;

	public String recordStoreName;

	public Image playerImage, wallImage, padImage, boxImage, exitImage, digitsImage, lettersImage;

	public Image[] progressImages;

	public Image screenImage, overlayImage;

	public int textX, textY;

	public String menuLabel, text;

	/**
	 * Written as the sixth byte of the saved record and read back by loadProgress; nothing else
	 * here changes it.
	 */
	public byte savedFlag = 0;

	/**
	 * While 0, the next menu frame decodes the menu image and reloads saved progress; the second
	 * splash screen and resetGame set it back to 0.
	 */
	public byte menuInitialized = 0;

	public byte menuMode;

	public int score, hiscore;

	/**
	 * grid holds cell codes indexed by row and then column. padMap holds 1 where a pad lies under
	 * a floor cell, which lets a box stand on a pad.
	 */
	public int[][] grid = null, padMap = null;

	/**
	 * Keeps the two cells ahead of the player as they were before the last move, so that undo can
	 * write them back.
	 */
	public int[] pushBuffer = null;

	/**
	 * Codes read by drawState: -1 help, 0 and 88 splash screens, 1 menu, 2 play, 3 after the last
	 * life, 4 after level 24, 7 level-complete pause.
	 */
	public int state;

	public byte level = 1;

	/**
	 * loseLife ends the game only when this drops below zero, so starting from 3 the fourth loss
	 * ends it.
	 */
	public int lives;

	/**
	 * moveRequested stays 1 from a direction key until the play frame applies the move, and it
	 * blocks further direction keys. parMoves is the level's target for scoring and the progress
	 * bar.
	 */
	public int moves, moveRequested, parMoves, padsLeft, totalPads;

	/**
	 * prevX, prevY, lastDx and lastDy record where the last move started and its direction, for
	 * undo. pendingDx and pendingDy hold the requested direction until the next play frame.
	 */
	public int playerX, playerY, prevX, prevY, lastDx, lastDy, pendingDx, pendingDy;

	public int mapCols, mapRows, tileSize;

	/**
	 * pushed becomes 1 after a move attempt into a non-wall cell and permits one undo.
	 * undoRequested asks the next play frame to carry it out.
	 */
	public int pushed, undoRequested;

	/**
	 * Inclusive cell range that drawMap repaints. Narrowing it to the cells around the player
	 * keeps the redraw after each move small.
	 */
	public int viewMinX, viewMinY, viewMaxX, viewMaxY;

	public byte menuIndex;

	public int barIndex;

	public boolean needsRedraw;

	/**
	 * transitionTimer counts frames down to a forced full redraw. numberValue, numberX, numberY
	 * and digitRow are the inputs to drawNumber. timer counts frames on the splash screens and
	 * during the level-complete pause.
	 */
	public int transitionTimer, numberValue, numberX, numberY, digitRow, digitPos, timer;

	public byte[] resourceBytes;

	/**
	 * Sets the fixed geometry (11 columns, 12 rows, 8-pixel tiles) and 30-frame timers, then reads
	 * the resource bytes and cuts each sprite out as a slice given by offset and length. Any
	 * exception is swallowed, so the images after a failing step stay null.
	 */
	public SokobanGame(boolean colorSupport, GameCanvas panel) {
		anchor = Graphics.TOP | Graphics.LEFT;
		centerAnchor = Graphics.HCENTER | Graphics.TOP;
		recordStoreName = "superbbdata";
		mapCols = 11;
		mapRows = 12;
		tileSize = 8;
		timer = 30;
		needsRedraw = true;
		colorMode = colorSupport;
		canvas = panel;
		try {
			loadResources();

			boxImage = createSpriteImage(0, 152);

			exitImage = createSpriteImage(4046, 156);

			lettersImage = createSpriteImage(8694, 1044);
			padImage = createSpriteImage(17399, 175);
			playerImage = createSpriteImage(19068, 170);

			digitsImage = createSpriteImage(14819, 982);

			wallImage = createSpriteImage(23172, 148);

			progressImages = new Image[12];
			progressImages[0] = createSpriteImage(4202, 380);
			progressImages[1] = createSpriteImage(4582, 370);
			progressImages[2] = createSpriteImage(4952, 367);
			progressImages[3] = createSpriteImage(5319, 365);
			progressImages[4] = createSpriteImage(5684, 374);
			progressImages[5] = createSpriteImage(6058, 385);
			progressImages[6] = createSpriteImage(6443, 349);
			progressImages[7] = createSpriteImage(6792, 347);
			progressImages[8] = createSpriteImage(7139, 382);
			progressImages[9] = createSpriteImage(7521, 386);
			progressImages[10] = createSpriteImage(7907, 398);
			progressImages[11] = createSpriteImage(8305, 389);

		} catch (Exception error) {
		}
	}

	/**
	 * Reads the six-byte record: a big-endian hiscore, then the level, then savedFlag. level is
	 * set to 1 first, so a missing store, which throws and is swallowed, leaves a new game at
	 * level 1 with hiscore unchanged.
	 */
	public final void loadProgress() {
		level = 1;
		try {
			RecordStore record = RecordStore.openRecordStore(recordStoreName, false);
			byte[] data = record.getRecord(1);
			record.closeRecordStore();
			ByteArrayInputStream buffer = new ByteArrayInputStream(data);
			// Each byte is masked to 0..255 and shifted into place; for example, bytes 0, 0, 1, 44
			// give 256 + 44 = 300.
			hiscore = ((buffer.read() & 0xff) << 24) + ((buffer.read() & 0xff) << 16) + ((buffer.read() & 0xff) << 8) + (buffer.read() & 0xff);
			level = (byte) buffer.read();
			savedFlag = (byte) buffer.read();
			buffer.close();
		} catch (Exception error) {
		}
	}

	/**
	 * Deletes and recreates the store so that the single added record gets id 1, the id that
	 * loadProgress reads. A failed delete, as when no store exists yet, is ignored.
	 */
	public final void saveProgress() {
		try {
			RecordStore.deleteRecordStore(recordStoreName);
		} catch (Exception error) {
		}
		try {
			RecordStore record = RecordStore.openRecordStore(recordStoreName, true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// write keeps only the low eight bits, so these four calls store hiscore most
			// significant byte first, matching the shifts in loadProgress.
			buffer.write(hiscore >> 24);
			buffer.write(hiscore >> 16);
			buffer.write(hiscore >> 8);
			buffer.write(hiscore);
			buffer.write(level);
			buffer.write(savedFlag);
			buffer.close();
			byte[] data = buffer.toByteArray();
			record.addRecord(data, 0, data.length);
			record.closeRecordStore();
		} catch (Exception error) {
		}
	}

	/**
	 * Resets the per-level counters, builds new grid, padMap and pushBuffer arrays from the text
	 * rows, and places the player on the S cell. Score, lives and state are left to the caller.
	 */
	public final void loadLevel(int levelNumber) {
		level = (byte) levelNumber;
		totalPads = 0;
		padsLeft = 0;
		moves = 0;
		needsRedraw = true;
		barIndex = 0;
		lastDx = lastDy = pendingDx = pendingDy = 0;

		// Each row starts as solid wall, and each level overwrites only the rows it uses. Grid
		// codes after parsing are 0 floor, 2 exit, 3 box and 4 wall. Pads are floor cells marked
		// in padMap.
		String[] layout = new String[mapRows];

		// Default rows are longer than mapCols; only their first 11 characters are read.
		for (int i = 0; i < mapRows; i++) {
			layout[i] = "###############";
		}

		// Legend: # wall, . floor, B box, P pad, X exit, S start
		if (level == 1) {
			// Lives are not reset here: New game and Continue set them, and a restart keeps the
			// lives left, on level 1 as on later levels.
			parMoves = 6;

			layout[3] = "####X######";
			layout[4] = "##..B..####";
			layout[5] = "##.....####";
			layout[6] = "##.....####";
			layout[7] = "###.S.#####";
		}
		if (level == 2) {
			parMoves = 7;

			layout[4] = "###X.B.####";
			layout[5] = "##.B.B.S###";
			layout[6] = "###..B.####";
		}
		if (level == 3) {
			parMoves = 11;

			layout[3] = "###.B...###";
			layout[4] = "###..BB.X##";
			layout[5] = "####..#.###";
			layout[6] = "##..B######";
			layout[7] = "##S..######";
		}
		if (level == 4) {
			parMoves = 21;

			layout[3] = "##P...P####";
			layout[4] = "##.BB..####";
			layout[5] = "##.BS..####";
			layout[6] = "##.B...####";
			layout[7] = "##P...P####";
		}
		if (level == 5) {
			parMoves = 33;

			layout[2] = "###..######";
			layout[3] = "###.S..####";
			layout[4] = "###..B.####";
			layout[5] = "####.######";
			layout[6] = "###..B.####";
			layout[7] = "###....####";
			layout[8] = "####PP#####";
		}
		if (level == 6) {
			parMoves = 13;
			layout[3] = "##S.B.#####";
			layout[4] = "##BB.B#####";
			layout[5] = "##B.BB..B##";
			layout[6] = "##..B....##";
			layout[7] = "##B.B..B.##";
			layout[8] = "########X##";
		}
		if (level == 7) {
			parMoves = 42;
			layout[2] = "##.....####";
			layout[3] = "##.#.B.####";
			layout[4] = "##.#.#.####";
			layout[5] = "##.B.#..###";
			layout[6] = "#P.......##";
			layout[7] = "#....#B..##";
			layout[8] = "#P..P#..S##";
		}
		if (level == 8) {
			parMoves = 65;
			layout[2] = "##...#.P###";
			layout[3] = "##.B...PP##";
			layout[4] = "##...#..###";
			layout[5] = "###.#######";
			layout[6] = "#..B.######";
			layout[7] = "#.B..######";
			layout[8] = "#.S..######";
		}
		if (level == 9) {
			parMoves = 42;
			layout[2] = "####..#####";
			layout[3] = "#.....#...#";
			layout[4] = "#..#......#";
			layout[5] = "##.#.##.###";
			layout[6] = "##.#....P##";
			layout[7] = "##.########";
			layout[8] = "##.B.######";
			layout[9] = "##S..######";
		}
		if (level == 10) {
			parMoves = 59;
			layout[2] = "##...B..P##";
			layout[3] = "###.###.###";
			layout[4] = "##.......##";
			layout[5] = "##P....B.##";
			layout[6] = "######.####";
			layout[7] = "##...B...##";
			layout[8] = "##P.....S##";
		}
		if (level == 11) {
			parMoves = 16;
			layout[2] = "#..B.##..##";
			layout[3] = "#.B.###..##";
			layout[4] = "#..B.X#.###";
			layout[5] = "#...##.BS##";
			layout[6] = "##B.#..BB##";
			layout[7] = "#.BB..#..##";
			layout[8] = "#.B...#..##";
		}
		if (level == 12) {
			parMoves = 46;
			layout[2] = "####...####";
			layout[3] = "####...####";
			layout[4] = "#..B...B..#";
			layout[5] = "#.###B###.#";
			layout[6] = "#...PPP...#";
			layout[7] = "####.B.####";
			layout[8] = "####.S.####";
		}
		if (level == 13) {
			parMoves = 35;
			layout[2] = "###...P####";
			layout[3] = "#...##P#S##";
			layout[4] = "#.#.##B.P##";
			layout[5] = "#...B..B.##";
			layout[6] = "#.#.#...###";
			layout[7] = "#.B..######";
		}
		if (level == 14) {
			parMoves = 32;
			layout[2] = "####.B...##";
			layout[3] = "####XB##.##";
			layout[4] = "#S..#.#.B.#";
			layout[5] = "###.#...#.#";
			layout[6] = "#..B##.B.B#";
			layout[7] = "#.#.###.#.#";
			layout[8] = "#.B.......#";
			layout[9] = "######..###";
		}
		if (level == 15) {
			parMoves = 15;
			layout[3] = "###P..#####";
			layout[4] = "##SB..#####";
			layout[5] = "##.BBB.####";
			layout[6] = "###...P####";
			layout[7] = "###P...####";
		}
		if (level == 16) {
			parMoves = 56;
			layout[2] = "##......P##";
			layout[3] = "##.##.#####";
			layout[4] = "##..#B#####";
			layout[5] = "##..BSB.P##";
			layout[6] = "##.P#B#.###";
			layout[7] = "##.##...###";
			layout[8] = "##P########";
		}
		if (level == 18) {
			parMoves = 21;
			layout[2] = "#.B......B#";
			layout[3] = "#BBBBB.B.B#";
			layout[4] = "#X...B...B#";
			layout[5] = "#BB.BB.BBB#";
			layout[6] = "#BBB.BBB.B#";
			layout[7] = "#.BSBB...B#";
			layout[8] = "#BB.B.BBBB#";
			layout[9] = "#.B.B...B.#";
		}
		if (level == 17) {
			parMoves = 85;
			layout[3] = "##..###..##";
			layout[4] = "##.B...B.##";
			layout[5] = "#..#.#.#.##";
			layout[6] = "#PSB.B.B.##";
			layout[7] = "###....#.##";
			layout[8] = "##P.P.P.P##";
		}
		if (level == 19) {
			parMoves = 51;
			layout[2] = "###.....###";
			layout[3] = "##..PSP..##";
			layout[4] = "##.B.#.B.##";
			layout[5] = "##.PBBBP.##";
			layout[6] = "##.BPPPB.##";
			layout[7] = "###.....###";
		}
		if (level == 20) {
			parMoves = 30;
			layout[2] = "#S.B.#...X#";
			layout[3] = "#..#.#.#B.#";
			layout[4] = "#B..B.B..B#";
			layout[5] = "#..#.#.#..#";
			layout[6] = "#.B#.#.#B.#";
			layout[7] = "#B..B.B..B#";
			layout[8] = "#.B#.#.#B.#";
			layout[9] = "#B.....B.B#";
		}
		if (level == 21) {
			parMoves = 30;
			layout[3] = "#####..PP##";
			layout[4] = "#####.BB###";
			layout[5] = "###..BS.###";
			layout[6] = "###BB.#####";
			layout[7] = "##PP..#####";
		}
		if (level == 24) {
			parMoves = 80;
			layout[2] = "###P##....#";
			layout[3] = "##P.....#.#";
			layout[4] = "#P..BB##..#";
			layout[5] = "##..BSB..##";
			layout[6] = "#..##BB..P#";
			layout[7] = "#.#.....P##";
			layout[8] = "#....##P###";
		}
		if (level == 23) {
			parMoves = 72;
			layout[4] = "#P...PPB.P#";
			layout[5] = "#.BBBSBBB.#";
			layout[6] = "#P.BPP...P#";
		}
		if (level == 22) {
			parMoves = 31;
			layout[3] = "###P.B.P###";
			layout[4] = "###.BBB.###";
			layout[5] = "###P.B.P###";
			layout[6] = "###.P.S.###";
		}
		// Fresh arrays mean nothing from the previous level survives. Each pad becomes floor with
		// padMap set to 1 and counts toward both padsLeft and totalPads.
		grid = new int[mapRows][mapCols];
		padMap = new int[mapRows][mapCols];
		pushBuffer = new int[2];
		for (int row = 0; row < mapRows; row++) {
			for (int col = 0; col < mapCols; col++) {
				grid[row][col] = layout[row].charAt(col);
				if (grid[row][col] == '.') {
					grid[row][col] = 0;
				} else if (grid[row][col] == 'P') {
					padMap[row][col] = 1;
					grid[row][col] = 0;
					padsLeft++;
					totalPads++;
				} else if (grid[row][col] == 'X') {
					grid[row][col] = 2;
				} else if (grid[row][col] == 'B') {
					grid[row][col] = 3;
				} else if (grid[row][col] == '#') {
					grid[row][col] = 4;
				} else if (grid[row][col] == 'S') {
					grid[row][col] = 0;
					playerX = col;
					playerY = row;
				}
			}

		}
		prevX = playerX;
		prevY = playerY;
		lastDx = 0;
		lastDy = 0;
	}

	/**
	 * Draws numberValue right-aligned, with its last digit at numberX and each earlier digit 6
	 * pixels further left; 37, for example, puts 7 at numberX and 3 at numberX - 6. Glyph d of the
	 * 6 by 7 digit sheet lands under the clip because the sheet is shifted left by d * 6, and
	 * digitRow picks a sheet row. The do-while still draws one 0 for zero. numberValue is
	 * consumed, and digitRow is reset to 0.
	 */
	public final void drawNumber(Graphics buffer) {
		digitPos = 0;
		do {
			buffer.setClip(numberX - digitPos * 6, numberY, 6, 7);
			buffer.drawImage(digitsImage, numberX - (numberValue % 10 + digitPos) * 6, numberY - digitRow * 7, anchor);
			numberValue /= 10;
			digitPos++;
		} while (numberValue > 0);
		digitRow = 0;
		buffer.setClip(0, 0, 120, 96);
	}

	/**
	 * Draws lowercase text from the letter sheet, with the glyph for a character at (char - 'a') *
	 * 5 shown through a clip of the glyph cell. Each 'm' or 'w' adds one to textX, so later
	 * letters move right a pixel and textX stays changed after the call; callers set it again
	 * before each use.
	 */
	public final void drawText(Graphics buffer) {
		for (int i = 0; i < text.length(); i++) {
			int symbol = text.charAt(i) - 'a';
			int width = 5;
			// 'm' and 'w' are one pixel wider
			if (symbol == 12 || symbol == 22) {
				width++;
			}
			buffer.setClip(textX + i * 5, textY, width, 9);
			buffer.drawImage(lettersImage, textX + i * 5 - symbol * 5, textY, anchor);
			if (symbol == 12 || symbol == 22) {
				textX++;
			}
		}
		buffer.setClip(0, 0, 120, 96);
	}

	/**
	 * The splash states decode their image on the frame where timer is 30, draw for 29 frames,
	 * then move on, and fire sets timer to 0 to skip ahead. The state 7 check is a separate if, so
	 * a level completed in a play frame starts its pause in the same call.
	 */
	public final void drawState(Graphics buffer) {

		// Help is requested on every frame while the state stays -1, since no branch below matches
		// -1.
		if (state == -1) {
			canvas.showHelp();
		}

		if (state == 0) {

			if (timer == 30) {
				screenImage = createSpriteImage(13471, 1348);
			}

			if (--timer <= 0) {
				state = 88;
				timer = 30;
			} else {
				canvas.lockKeys = 1;
				buffer.drawImage(screenImage, 60, 0, centerAnchor);
			}
		} else

		if (state == 88) {

			if (timer == 30) {
				screenImage = createSpriteImage(15801, 1598);
			}

			if (--timer <= 0) {
				state = 1;
				timer = 30;
				menuIndex = menuMode = 0;
			} else {
				menuIndex = menuMode = menuInitialized = 0;
				canvas.lockKeys = 1;
				buffer.drawImage(screenImage, 60, 48, Graphics.HCENTER | Graphics.VCENTER);
			}
		} else

		if (state == 1) {

			// On the first menu frame after a splash screen or reset, saved progress is reloaded,
			// and the cursor starts on Continue when a saved level above 1 exists.
			if (menuInitialized == 0) {
				screenImage = createSpriteImage(19238, 3934);
				menuInitialized = 1;
				loadProgress();
				if (level > 1) {
					menuIndex = 1;
				} else {
					menuIndex = 0;
				}
			}
			canvas.lockKeys = 0;
			buffer.setClip(0, 0, 120, 96);
			buffer.drawImage(screenImage, 60, 0, centerAnchor);
			// Wraps the cursor moved by the direction keys around the five entries.
			if (menuIndex < 0) {
				menuIndex = 4;
			} else if (menuIndex > 4) {
				menuIndex = 0;
			}

			// The labels are joined with concat and StringBuffer, not +: javac compiles + to
			// invokedynamic, which MicroEmulator's class loader cannot read, so the MIDlet would not
			// start in its phone window.
			switch (menuIndex) {
				case 0:
					menuLabel = "New game";
					break;
				case 1:
					menuLabel = "Continue";
					break;
				case 2:
					menuLabel = "Instructions";
					break;
				case 3:
					menuLabel = "Hiscore: ".concat(String.valueOf(hiscore));
					break;
				case 4:
					menuLabel = "Exit game";
					break;
			}
			drawShadowedText(buffer, String.valueOf(new StringBuffer("<< ").append(menuLabel).append(" >>")), 60, 87, centerAnchor);
		} else if (state == 2) {
			// Counts down only while non-negative. The post-decrement leaves -1 after reaching 0,
			// so the full clear and redraw happen once.
			if (transitionTimer > -1) {
				if (transitionTimer-- == 0) {
					buffer.setColor(0);
					// The negative y starts the fill above the 96-pixel play area, in the band
					// left by a taller canvas: (height - 96) / 2 rows.
					buffer.fillRect(0, -(canvas.height - 96 >> 1), canvas.width, canvas.height);
					needsRedraw = true;
				}
			}
			// A full redraw paints the sidebar, the level number, the lives slots, the whole map,
			// the progress bar and the player.
			if (needsRedraw) {

				buffer.setColor(0);
				buffer.fillRect(0, -(canvas.height - 96 >> 1), canvas.width, canvas.height);
				needsRedraw = false;
				buffer.setColor(0);
				buffer.fillRect(0, 0, 120, 96);
				viewMinX = 0;
				viewMaxX = mapCols - 2;
				viewMinY = 1;
				viewMaxY = mapRows - 1;
				screenImage = createSpriteImage(17574, 1494);
				buffer.drawImage(screenImage, 0, 0, anchor);
				text = "level";
				textX = 16 - text.length() * 5 / 2;
				textY = 14;
				drawText(buffer);
				text = "lives";
				textX = 16 - text.length() * 5 / 2;
				textY = 33;
				drawText(buffer);
				// Fills the slots of lost lives: with 1 life it starts at x 12 and is 20 wide,
				// covering the last two of three 10-pixel slots.
				applyColor(buffer, 174, 26, 148);
				buffer.fillRect(2 + lives * 10, 41, (3 - lives) * 10, 9);
				buffer.setColor(0);
				numberValue = level;
				// Adding 3 per digit keeps the number centered on x 18: one digit spans 15 to 21,
				// and two digits span 12 to 24.
				numberX = 12 + Integer.toString(numberValue).length() * 3;
				numberY = 22;
				drawNumber(buffer);
				drawMap(buffer);
				drawProgressBar(buffer);
				drawPlayer(buffer);
			}
			// Undo writes the two saved cells back at one and two steps from the move's start and
			// returns the player there. It then redraws the 5 by 5 cells around that point, which
			// reach a box pushed two cells away.
			if (undoRequested == 1) {
				grid[prevY + lastDy][prevX + lastDx] = pushBuffer[0];
				grid[prevY + lastDy * 2][prevX + lastDx * 2] = pushBuffer[1];
				playerX = prevX;
				playerY = prevY;
				viewMinX = prevX - 2;
				viewMaxX = prevX + 2;
				viewMinY = prevY - 2;
				viewMaxY = prevY + 2;
				drawMap(buffer);
				drawPlayer(buffer);
				undoRequested = 0;
			}
			// A wall directly ahead rejects the move outright. Any other target saves the two
			// cells ahead for undo, records the start and direction and counts a move before
			// deciding whether the player actually advances.
			if (moveRequested == 1) {
				if (grid[playerY + pendingDy][playerX + pendingDx] != 4) {
					pushed = 1;
					pushBuffer[0] = grid[playerY + pendingDy][playerX + pendingDx];
					pushBuffer[1] = grid[playerY + pendingDy * 2][playerX + pendingDx * 2];
					prevX = playerX;
					prevY = playerY;
					lastDx = pendingDx;
					lastDy = pendingDy;
					moves++;

					// A box moves only into a floor cell (code 0, with a pad or not). A box that
					// meets a wall, an exit or another box blocks the step. The move is still
					// counted and the undo buffer still filled.
					if (grid[playerY + pendingDy][playerX + pendingDx] == 3 && grid[playerY + pendingDy * 2][playerX + pendingDx * 2] <= 1) {
						grid[playerY + pendingDy][playerX + pendingDx] = 0;
						grid[playerY + pendingDy * 2][playerX + pendingDx * 2] = 3;
						playerX += pendingDx;
						playerY += pendingDy;
					} else if (grid[playerY + pendingDy][playerX + pendingDx] <= 2) {
						playerX += pendingDx;
						playerY += pendingDy;
					}
				}
				pendingDy = 0;
				pendingDx = 0;
				// Redrawing the 3 by 3 cells around the new position covers both the old player
				// cell and a pushed box.
				viewMinX = playerX - 1;
				viewMaxX = playerX + 1;
				viewMinY = playerY - 1;
				viewMaxY = playerY + 1;
				if (viewMinY == 0) {
					viewMinY = 1;
				}
				// padsLeft is reset here and recounted by drawMap, which only sees the cells
				// around the player. The full scan below runs only when that partial count reaches
				// zero.
				padsLeft = 0;
				drawMap(buffer);
				if (totalPads > 0 && padsLeft == 0) {
					for (int row = 1; row < mapRows; row++) {
						for (int col = 1; col < mapCols; col++) {
							if (padMap[row][col] == 1) {
								if (grid[row][col] != 3) {
									padsLeft++;
									// Setting both indices past their bounds ends both loops at
									// the first uncovered pad, because one is enough to know the
									// level is unfinished.
									col = row = 99;
								}
							}
						}
					}
				}
				drawProgressBar(buffer);
				drawPlayer(buffer);
				// A level ends either when the player stands on an exit or, on levels with pads,
				// when every pad holds a box.
				if (grid[playerY][playerX] == 2 || padsLeft <= 0 && totalPads > 0) {
					timer = 30;
					state = 7;
				}
				moveRequested = 0;
			}
			buffer.setClip(0, 0, 120, 96);
		} else if (state == 3) {
			if (needsRedraw) {
				// Decoded once on entry, because loseLife sets needsRedraw when the game ends.
				screenImage = createSpriteImage(9738, 3733);
				needsRedraw = false;
			}
			canvas.lockKeys = 0;
			buffer.drawImage(screenImage, 0, 0, anchor);
			drawResults(buffer);
		} else if (state == 4) {
			if (needsRedraw) {
				screenImage = createSpriteImage(1529, 2517);
				overlayImage = createSpriteImage(152, 1377);
				needsRedraw = false;
			}
			canvas.lockKeys = 0;
			buffer.drawImage(screenImage, 0, 0, anchor);
			buffer.drawImage(overlayImage, 0, 63, anchor);
			drawResults(buffer);
		}

		// Runs 30 frames after a level ends, then scores the level, updates hiscore and either
		// continues or shows the final screen.
		if (state == 7) {
			if (--timer == 0) {
				timer = 30;
				// At or under par the level gives 100. Above par the points fall with the excess:
				// par 6 and 9 moves gives 95 * 6 / (18 - 6) + 5 = 47 + 5 = 52. In that branch 2 *
				// moves - parMoves exceeds moves, so it is positive.
				score += moves <= parMoves ? 100 : 95 * parMoves / (2 * moves - parMoves) + 5;
				if (score > hiscore) {
					hiscore = score;
				}
				byte savedLevel;
				// After level 24, level 1 is saved so that Continue starts over, while level 24
				// stays in memory for the final screen.
				if (level != 24) {
					state = 2;
					// The next level is loaded before saving, so the saved level is the one about
					// to be played.
					loadLevel(++level);
					saveProgress();
				} else {
					savedLevel = level;
					level = 1;
					saveProgress();
					level = savedLevel;
					state = 4;
					needsRedraw = true;
				}
			}
		}
	}

	/**
	 * Draws score at the bottom left and level at the bottom right, labels at y 80 and numbers at
	 * y 88. The level number reuses numberY from the score.
	 */
	public final void drawResults(Graphics buffer) {
		text = "score";
		textX = 19 - text.length() * 6 / 2;
		textY = 80;
		drawText(buffer);
		numberValue = score;
		numberX = 12 + Integer.toString(numberValue).length() * 3;
		numberY = 88;
		drawNumber(buffer);
		text = "level";
		textX = 103 - text.length() * 6 / 2 + 2;
		textY = 80;
		drawText(buffer);
		numberValue = level;
		numberX = 100 + Integer.toString(numberValue).length() * 3 / 2;
		drawNumber(buffer);
	}

	/**
	 * Repaints the view range of cells, each at x = col * 8 + 36 and y = row * 8 + 3, inside an 80
	 * by 80 clip at (36, 11). Row 0 therefore falls outside the clip, and column mapCols - 1 is
	 * never drawn. Pads draw the pad and, if a box stands there, the box inset by one pixel. The
	 * view fields are clamped in place.
	 */
	public final void drawMap(Graphics buffer) {
		buffer.setClip(36, 11, 80, 80);
		if (viewMinX < 0) {
			viewMinX = 0;
		}
		if (viewMaxX > mapCols - 2) {
			viewMaxX = mapCols - 2;
		}
		if (viewMinY < 0) {
			viewMinY = 0;
		}
		if (viewMaxY > mapRows) {
			viewMaxY = mapRows;
		}

		for (int row = viewMinY; row <= viewMaxY; row++) {
			for (int col = viewMinX; col <= viewMaxX; col++) {
				int cell = grid[row][col];
				int isPad = padMap[row][col];
				int drawX = col * tileSize + 36;
				int drawY = row * tileSize + 3;
				if (isPad == 1) {
					buffer.drawImage(padImage, drawX, drawY, anchor);
					if (cell == 3) {
						buffer.setColor(0);
						buffer.drawImage(boxImage, drawX + 1, drawY + 1, anchor);
					} else {
						// Uncovered pads are counted while drawing, which is how the move handler
						// learns the pad count.
						padsLeft++;
					}
				} else {
					switch (cell) {
						case 0: {
							buffer.setColor(0);
							buffer.fillRect(drawX, drawY, tileSize, tileSize);
							break;
						}
						case 2: {
							buffer.drawImage(exitImage, drawX, drawY, anchor);
							break;
						}
						case 3: {
							buffer.setColor(0);
							buffer.fillRect(drawX, drawY, tileSize, tileSize);
							buffer.drawImage(boxImage, drawX + 1, drawY + 1, anchor);
							break;
						}
						case 4: {
							buffer.drawImage(wallImage, drawX, drawY, anchor);
							break;
						}
					}
				}
			}
		}
		buffer.setClip(0, 0, 120, 96);
	}

	/**
	 * Picks one of 12 bar images: 0 at or under par, then one step per 20 percent of par over it,
	 * capped at 11. With par 6, 7 moves gives 1 + 0 = 1, and 20 moves gives 1 + 1300 / 120 = 11.
	 */
	public final void drawProgressBar(Graphics buffer) {
		buffer.setColor(0);
		if (moves <= parMoves)
			barIndex = 0;
		else {
			barIndex = 1 + (moves - parMoves - 1) * 100 / (20 * parMoves);
			if (barIndex > 11)
				barIndex = 11;
		}
		buffer.drawImage(progressImages[barIndex], 5, 66, anchor);
	}

	public final void drawPlayer(Graphics buffer) {
		// Uses the same cell-to-pixel mapping as drawMap, so the player covers the cell just
		// painted.
		buffer.drawImage(playerImage, playerX * tileSize + 36, playerY * tileSize + 3, anchor);
	}

	/**
	 * Acts only during play. It takes a life and reloads the current level with its counters
	 * reset. If lives drop below zero it saves and switches to the game-over state first. Score is
	 * kept.
	 */
	public final void loseLife() {
		if (state == 2) {
			lives -= 1;
			if (lives < 0) {
				state = 3;
				needsRedraw = true;
				saveProgress();
			}
			loadLevel(level);
		}
	}

	/**
	 * Returns to the menu: folds score into hiscore before saving, then clears menuInitialized so
	 * the menu reloads its image and progress.
	 */
	public final void resetGame() {
		needsRedraw = true;
		timer = 30;
		if (score > hiscore) {
			hiscore = score;
		}
		saveProgress();
		score = 0;
		menuInitialized = 0;
		state = 1;
	}

	/**
	 * In play, fire is an undo: it is allowed only with no move pending and the last move attempt
	 * not yet undone, and the undo itself counts as a move. On the menu it acts on the cursor, and
	 * entry 3 does nothing. On the end screens it returns to the menu; on the splash screens it
	 * zeroes timer so the next frame moves on.
	 */
	public final void fire() {
		if (state == 2 && moveRequested == 0 && pushed == 1) {
			pushed = 0;
			undoRequested = 1;
			moves += 1;
		} else if (state == 1) {
			switch (menuMode) {
				case 0: {
					switch (menuIndex) {
						case 0: {
							needsRedraw = true;
							lives = 3;
							score = 0;
							level = 1;
							state = 2;
							loadLevel(1);
							menuIndex = 0;
							break;
						}
						case 1: {
							needsRedraw = true;
							lives = 3;
							score = 0;
							state = 2;
							// Continue plays the level that loadProgress read when the menu
							// opened.
							loadLevel(level);
							menuIndex = 0;
							break;
						}
						case 2: {
							canvas.showHelp();
							menuIndex = 0;
							break;
						}
						case 4: {
							canvas.midlet.quit();
							break;
						}
					}
					break;
				}
			}
		} else if (state != 0 && state != 88) {
			if (state == 3) {
				resetGame();
			} else if (state == 4) {
				// The finished screen puts level back to 1 before resetGame saves it.
				overlayImage = null;
				level = 1;
				resetGame();
			}
		} else {
			timer = 0;
		}
	}

	/**
	 * In play it sets only the horizontal delta, and moveRequested blocks other keys until the
	 * move is applied. On the menu it moves the cursor and skips Continue (entry 1) when no level
	 * above 1 is saved; drawState wraps the index.
	 */
	public final void moveLeft() {
		if (state == 2 && moveRequested == 0) {
			pendingDx = -1;
			moveRequested = 1;
		} else if (state == 1) {
			menuIndex--;
			if (menuMode == 0 && menuIndex == 1) {
				if (level <= 1) {
					menuIndex = 0;
				}
			}
			if (menuMode == 2) {
				fire();
			}
		}
	}

	/**
	 * Mirrors moveLeft: from entry 0 it jumps to entry 2 when Continue is unavailable.
	 */
	public final void moveRight() {
		if (state == 2 && moveRequested == 0) {
			pendingDx = 1;
			moveRequested = 1;
		} else if (state == 1) {
			menuIndex++;
			if (menuMode == 0 && menuIndex == 1) {
				if (level <= 1) {
					menuIndex = 2;
				}
			}
			if (menuMode == 2) {
				fire();
			}
		}
	}

	/**
	 * Sets only the vertical delta. pendingDx is cleared when each move is applied and on level
	 * load, so moves are not diagonal.
	 */
	public final void moveUp() {
		if (state == 2 && moveRequested == 0) {
			pendingDy = -1;
			moveRequested = 1;
		}
	}

	public final void moveDown() {
		if (state == 2 && moveRequested == 0) {
			pendingDy = 1;
			moveRequested = 1;
		}
	}

	/**
	 * Draws text in the small proportional font: three black copies offset left, down and
	 * down-left, then white on top, giving a dark edge. y is treated as the text's vertical
	 * center, while x goes straight to drawString, so the anchor decides horizontal placement.
	 * Returns the text width in pixels.
	 */
	public final int drawShadowedText(Graphics buffer, String text, int x, int y, int anchor) {
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		buffer.setFont(font);
		int fontHeight = font.getHeight();
		int fontWidth = font.stringWidth(text);
		int origX = x - fontWidth / 2;
		int origY = y - fontHeight / 2;

		buffer.setColor(0);
		buffer.drawString(text, x, origY + 2, anchor);
		buffer.drawString(text, x - 2, origY + 2, anchor);
		buffer.drawString(text, x - 1, origY + 3, anchor);
		buffer.setColor(0xffffffff);
		buffer.drawString(text, x - 1, origY + 2, anchor);
		return fontWidth;
	}

	/**
	 * In gray mode the smallest component becomes the gray level; for example, 174, 26, 148 gives
	 * 26, 26, 26.
	 */
	public final void applyColor(Graphics buffer, int red, int green, int blue) {
		if (colorMode) {
			buffer.setColor(red, green, blue);
		} else {
			int min = red;
			if (green < min) {
				min = green;
			}
			if (blue < min) {
				min = blue;
			}
			buffer.setColor(min, min, min);
		}
	}

	/**
	 * Decodes length bytes starting at offset in resourceBytes; Image.createImage throws if the
	 * slice is not a decodable image or lies outside the array.
	 */
	public final Image createSpriteImage(int offset, int length) {
		return Image.createImage(resourceBytes, offset, length);
	}

	public final void loadResources() {

		// Reads the bundled resource only once; later calls keep the existing array.
		if (resourceBytes == null) {
			try {
				InputStream stream = getClass().getResourceAsStream("/d");
				// The resource is read in full, even where one read gives only part of it, into a
				// buffer of fixed size. Every createSpriteImage offset plus length must stay inside it.
				resourceBytes = new byte[23320];
				try {
					new DataInputStream(stream).readFully(resourceBytes);
				} finally {
					stream.close();
				}
			} catch (Exception error) {
			}
		}
	}

}
