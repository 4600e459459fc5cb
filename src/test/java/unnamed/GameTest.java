/*
 * Each job of the game, through the MIDlet as MicroEmulator starts it without a window. The
 * canvas's repaint loop is stopped, so each test steps the frames and presses the keys itself.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import example.formike.ForMikeMIDlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * All tests share one MIDlet, canvas and game for the class, started once in startEmulator; toMenu
 * puts the game back at the menu before each test, so a test's order of presses and frames is the
 * only thing driving it.
 */
public class GameTest {

    static ForMikeMIDlet midlet;
    static GameCanvas canvas;
    static SokobanGame game;
    /**
     * Graphics of an off-screen image the size of the canvas: the tests call paint on it directly,
     * so frames are drawn without the repaint loop or a visible screen.
     */
    static Graphics graphics;

    /**
     * Starts the MIDlet in MicroEmulator, with no window and record stores in memory, and waits
     * until its startApp has started the repaint loop.
     */
    static ForMikeMIDlet start() throws InterruptedException {
        // Remembered so that a MIDlet still current from an earlier start, as ExitTest starts two
        // in one JVM, is not taken for the new one.
        Object before = MIDletBridge.getCurrentMIDlet();
        // Launched on a thread of its own so this thread can poll for the start; record stores
        // live in memory, and the system class loader is asked for, which lets the instanceof
        // check and cast below match the ForMikeMIDlet class this test sees.
        new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "example.formike.ForMikeMIDlet"})).start();
        // Polls every 10 ms until a ForMikeMIDlet other than the earlier one is current and its
        // canvas has a loop thread, the sign that startApp ran.
        while (!(MIDletBridge.getCurrentMIDlet() instanceof ForMikeMIDlet) || MIDletBridge.getCurrentMIDlet() == before
                || ((ForMikeMIDlet) MIDletBridge.getCurrentMIDlet()).gameCanvas.thread == null) {
            Thread.sleep(10);
        }
        return (ForMikeMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    @BeforeClass
    public static void startEmulator() throws InterruptedException {
        midlet = start();
        canvas = midlet.gameCanvas;
        game = canvas.game;
        // Stopped before any test runs, so only the tests' own paint calls advance the game.
        stopLoop();
        graphics = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
    }

    /** Stops the repaint loop and lets a frame it may have queued pass. */
    static void stopLoop() throws InterruptedException {
        canvas.stopLoop();
        // The 200 ms let a paint the loop may already have asked for happen now rather than in the
        // middle of a test's counted frames.
        Thread.sleep(200);
    }

    /** The menu as a first start shows it: nothing saved, no score. */
    @Before
    public void toMenu() {
        try {
            // Deleting the store means the rebuilt menu finds no saved level or hiscore; when no
            // store exists the exception is ignored.
            RecordStore.deleteRecordStore("superbbdata");
        } catch (Exception noStore) {
        }
        game.hiscore = game.score = 0;
        // With menuInitialized back at 0, the frame below rebuilds the menu from the saved data,
        // which is how the menu starts with "New game" selected.
        game.menuInitialized = 0;
        game.state = 1;
        frames(1);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // One paint is one game step: the splash test shows a timer of 30 taking exactly 30 of
            // these calls.
            canvas.paint(graphics);
        }
    }

    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        // A frame follows each key so that whatever the game applies while painting has happened
        // before the test asserts.
        frames(1);
    }

    static void pressAction(int gameAction) {
        // getKeyCode turns a game action into this device's key code, so tests press the action
        // keys as well as the keypad digits.
        press(canvas.getKeyCode(gameAction));
    }

    /** Walks U, D, L and R on the keypad's 2, 8, 4 and 6, a frame each. */
    static void play(String moves) {
        for (char move : moves.toCharArray()) {
            // The move's position in "UDLR" picks the key, e.g. 'L' is index 2 and gives KEY_NUM4;
            // any other letter gives index -1 and throws.
            press(new int[] {Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6}["UDLR".indexOf(move)]);
        }
    }

    static void newGame() {
        // Index 0 is the "New game" entry, so the FIRE that follows starts level 1 whatever was
        // selected.
        game.menuIndex = 0;
        pressAction(Canvas.FIRE);
    }

    static byte[] savedRecord() throws Exception {
        // Opened with createIfNecessary false, so this throws if the game has saved nothing;
        // record 1 holds the whole save.
        RecordStore store = RecordStore.openRecordStore("superbbdata", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /** Display.setCurrent takes effect on the emulator's event thread. */
    static void awaitCurrent(Displayable shown) throws InterruptedException {
        // Waits up to 100 tries of 20 ms, about two seconds, before the assert reports the wrong
        // screen.
        for (int wait = 0; wait < 100 && Display.getDisplay(midlet).getCurrent() != shown; wait++) {
            Thread.sleep(20);
        }
        assertSame(shown, Display.getDisplay(midlet).getCurrent());
    }

    static void assertPlayerAt(int x, int y) {
        assertEquals("player x", x, game.playerX);
        assertEquals("player y", y, game.playerY);
    }

    @Test
    public void splashesCountDownIntoTheMenuAndSelectSkipsThem() {
        game.state = 0;
        game.timer = 30;
        // With the timer at 30, 29 frames leave state 0 and the 30th moves on to 88; state 88
        // takes another 30 frames to reach the menu, state 1.
        frames(29);
        assertEquals(0, game.state);
        frames(1);
        assertEquals(88, game.state);
        frames(29);
        assertEquals(88, game.state);
        frames(1);
        assertEquals(1, game.state);

        game.state = 0;
        game.timer = 30;
        pressAction(Canvas.FIRE);
        assertEquals(88, game.state);
        pressAction(Canvas.FIRE);
        assertEquals(1, game.state);
    }

    /**
     * A resource stream may give fewer bytes than asked for in one read, as one from a jar can;
     * the game still loads all of its art. Its classes here come from a loader whose /d gives at
     * most 1000 bytes a read.
     */
    @Test
    public void artLoadsWholeFromAStreamThatGivesItInParts() throws Exception {
        // The art as built into target/classes, so the test needs the resources compiled first.
        byte[] art = Files.readAllBytes(Paths.get("target/classes/d"));
        ClassLoader inParts = new ClassLoader(GameTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Only classes in this test's package are defined again; ForMikeMIDlet and the
                // platform still come from the parent, so the constructor below takes the same
                // ForMikeMIDlet.class.
                if (!name.startsWith("unnamed.")) {
                    return super.loadClass(name, resolve);
                }
                // A class already defined by this loader is reused, since defining the same name
                // twice throws a LinkageError.
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    try (InputStream code = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] bytes = code.readAllBytes();
                        loaded = defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException error) {
                        throw new ClassNotFoundException(name, error);
                    }
                }
                return loaded;
            }

            @Override
            public InputStream getResourceAsStream(String name) {
                // Every resource asked of this loader, whatever its name, is the art file.
                return new ByteArrayInputStream(art) {
                    @Override
                    public synchronized int read(byte[] buffer, int offset, int length) {
                        // Each read is cut to at most 1000 bytes, so an art file longer than that
                        // reaches the game in several parts.
                        return super.read(buffer, offset, Math.min(length, 1000));
                    }
                };
            }
        };
        Class<?> canvasClass = inParts.loadClass("unnamed.GameCanvas");
        // The canvas is built with a null MIDlet; only the art it loads on construction is
        // checked.
        Object otherCanvas = canvasClass.getConstructor(ForMikeMIDlet.class, Display.class)
                .newInstance(null, Display.getDisplay(midlet));
        Object otherGame = canvasClass.getField("game").get(otherCanvas);
        // The whole file must arrive: a loader that trusted one read would hold at most 1000
        // bytes.
        assertArrayEquals(art, (byte[]) otherGame.getClass().getField("resourceBytes").get(otherGame));
    }

    @Test
    public void menuWrapsAroundAndSkipsContinueWithNothingSaved() {
        assertEquals("New game", game.menuLabel);
        // From "New game", 6 goes to "Instructions", passing over "Continue" because level 1 means
        // nothing to continue.
        press(Canvas.KEY_NUM6);
        assertEquals("Instructions", game.menuLabel);
        game.hiscore = 420;
        pressAction(Canvas.RIGHT);
        assertEquals("Hiscore: 420", game.menuLabel);
        press(Canvas.KEY_NUM6);
        assertEquals("Exit game", game.menuLabel);
        press(Canvas.KEY_NUM6);
        assertEquals("New game", game.menuLabel);
        // 4 from "New game" wraps to the last entry, and three more steps left bring it back
        // round.
        press(Canvas.KEY_NUM4);
        assertEquals("Exit game", game.menuLabel);
        press(Canvas.KEY_NUM4);
        press(Canvas.KEY_NUM4);
        pressAction(Canvas.LEFT);
        assertEquals("New game", game.menuLabel);

        // At level 2 the "Continue" entry appears right after "New game".
        game.level = 2;
        press(Canvas.KEY_NUM6);
        assertEquals("Continue", game.menuLabel);
    }

    @Test
    public void newGameStartsLevelOne() {
        // A leftover score and zero lives show that a new game resets both.
        game.score = 300;
        game.lives = 0;
        newGame();
        assertEquals(2, game.state);
        assertEquals(1, game.level);
        assertEquals(3, game.lives);
        assertEquals(0, game.score);
        assertPlayerAt(4, 7);
    }

    @Test
    public void keysMoveAndPushAndEveryTryCountsAMove() {
        newGame();
        // The grid is indexed [y][x]. Of the eleven presses that follow, this first one leaves the
        // player in place and is not counted, while the two blocked pushes are, hence ten moves.
        press(Canvas.KEY_NUM8);
        assertPlayerAt(4, 7);
        press(Canvas.KEY_NUM2);
        pressAction(Canvas.UP);
        assertPlayerAt(4, 5);
        press(Canvas.KEY_NUM2);
        assertPlayerAt(4, 5);
        assertEquals("the exit stops a box", 3, game.grid[4][4]);
        press(Canvas.KEY_NUM4);
        pressAction(Canvas.DOWN);
        pressAction(Canvas.UP);
        press(Canvas.KEY_NUM2);
        assertPlayerAt(3, 4);
        press(Canvas.KEY_NUM6);
        pressAction(Canvas.RIGHT);
        assertPlayerAt(5, 4);
        assertEquals(3, game.grid[4][6]);
        press(Canvas.KEY_NUM6);
        assertPlayerAt(5, 4);
        assertEquals("a wall stops a box", 3, game.grid[4][6]);
        assertEquals("a step into a wall is no move", 10, game.moves);

        // From level 2's start at (7,5), three steps left push a box into a second one; the last,
        // blocked push still counts.
        game.loadLevel(2);
        pressAction(Canvas.LEFT);
        press(Canvas.KEY_NUM4);
        press(Canvas.KEY_NUM4);
        assertPlayerAt(5, 5);
        assertEquals("a second box stops a box", 3, game.grid[5][4]);
        assertEquals(3, game.grid[5][3]);
        assertEquals(3, game.moves);
    }

    @Test
    public void undoPutsPlayerAndBoxBackOncePerMove() {
        newGame();
        // Starting at (4,7), the last R pushes the box from x 4 to x 5 in row 4.
        play("UULUR");
        assertEquals(3, game.grid[4][5]);
        // Undo takes back the push and itself counts as a move, 5 + 1 = 6; the second undo finds
        // nothing left to take back and counts nothing.
        press(Canvas.KEY_NUM5);
        assertPlayerAt(3, 4);
        assertEquals(3, game.grid[4][4]);
        assertEquals(0, game.grid[4][5]);
        assertEquals(6, game.moves);
        press(Canvas.KEY_NUM5);
        assertPlayerAt(3, 4);
        assertEquals(6, game.moves);

        play("R");
        // In play FIRE undoes too: R makes 7 moves and the undo 8.
        pressAction(Canvas.FIRE);
        assertPlayerAt(3, 4);
        assertEquals(3, game.grid[4][4]);
        assertEquals(8, game.moves);
    }

    @Test
    public void finishingALevelScoresAndGoesOn() {
        newGame();
        play("UULURU");
        // State 7 is the finished level; it waits 29 frames before level 2 starts.
        assertEquals(7, game.state);
        frames(28);
        assertEquals(7, game.state);
        frames(1);
        assertEquals(2, game.state);
        assertEquals(2, game.level);
        assertEquals(100, game.score);
        assertPlayerAt(7, 5);

        toMenu();
        newGame();
        // Two moves over level 1's par of 6 give 95*6/(16-6)+5 = 57+5 = 62 instead of 100.
        play("UDUULURU");
        frames(29);
        assertEquals("over par: 95*6/(2*8-6)+5", 62, game.score);

        game.loadLevel(15);
        String solution = "RDUURRDLDLUDDRR";
        // Level 15 is done only when its last box reaches a pad, not while one pad is still bare.
        play(solution.substring(0, solution.length() - 1));
        assertEquals("a pad is still uncovered", 2, game.state);
        play(solution.substring(solution.length() - 1));
        assertEquals("every pad holds a box", 7, game.state);
    }

    @Test
    public void poundRestartsForALifeUntilTheResults() {
        newGame();
        play("UULURU");
        frames(29);
        play("UU");
        // # restarts the level at a cost of a life, resetting moves and position; at 0 lives the
        // next # goes to the results, state 3.
        press(Canvas.KEY_POUND);
        assertEquals(2, game.lives);
        assertEquals(0, game.moves);
        assertPlayerAt(7, 5);
        press(Canvas.KEY_POUND);
        press(Canvas.KEY_POUND);
        assertEquals(2, game.state);
        press(Canvas.KEY_POUND);
        assertEquals(3, game.state);

        // Leaving the results keeps the best score as hiscore and zeroes the score.
        pressAction(Canvas.FIRE);
        assertEquals(1, game.state);
        assertEquals(0, game.score);
        assertEquals(100, game.hiscore);
    }

    @Test
    public void starEndsTheGameOnlyInPlay() {
        // * does nothing in the menu; in play it ends the game at the results.
        press(Canvas.KEY_STAR);
        assertEquals(1, game.state);
        newGame();
        press(Canvas.KEY_STAR);
        assertEquals(3, game.state);
        pressAction(Canvas.FIRE);
        assertEquals(1, game.state);
    }

    @Test
    public void lastLevelShowsTheCompletionAndSavesLevelOne() throws Exception {
        game.level = 24;
        // With level 24 set, index 1 is "Continue", which resumes at 24 instead of starting over.
        game.menuIndex = 1;
        pressAction(Canvas.FIRE);
        assertEquals(24, game.level);
        play("LUDRDURLDRRRUURUULLDLLLDLUDRDRRRLLLULLDDLDDRRURRRURDUULLLLRRDDLDLLLUURURULURRRRURRRDDLDDULLLUDRRRURUULLDLLLL");
        frames(29);
        assertEquals(4, game.state);
        assertEquals(24, game.level);
        // Finishing the last level saves level 1 as the place to continue; the overlay image is
        // made only on the next frame.
        assertEquals(1, savedRecord()[4]);
        frames(1);
        assertNotNull(game.overlayImage);

        // FIRE leaves the completion screen for the menu at level 1 and drops the overlay image.
        pressAction(Canvas.FIRE);
        assertEquals(1, game.state);
        assertEquals(1, game.level);
        assertNull(game.overlayImage);
    }

    @Test
    public void progressIsSavedAndContinueStartsThere() throws Exception {
        newGame();
        play("UULURU");
        frames(29);
        press(Canvas.KEY_STAR);
        game.score = 70100;
        pressAction(Canvas.FIRE);
        // 70100 is 0x000111D4, written high byte first in bytes 0 to 3, then the level in byte 4
        // and a zero byte.
        assertArrayEquals("hiscore 70100 big-endian, level 2, flag", new byte[] {0, 1, 0x11, (byte) 0xd4, 2, 0}, savedRecord());

        game.hiscore = 0;
        game.level = 1;
        // Clearing hiscore and level in memory and rebuilding the menu proves both come back from
        // the store.
        game.menuInitialized = 0;
        frames(1);
        assertEquals(70100, game.hiscore);
        assertEquals("Continue", game.menuLabel);
        pressAction(Canvas.FIRE);
        assertEquals(2, game.state);
        assertEquals(2, game.level);
        assertPlayerAt(7, 5);
    }

    @Test
    public void instructionsShowTheHelpAndBackReturnsToTheCanvas() throws Exception {
        game.level = 2;
        // At level 2 the menu has "Continue" at index 1, so index 2 is "Instructions".
        game.menuIndex = 2;
        pressAction(Canvas.FIRE);
        HelpForm help = midlet.helpForm;
        awaitCurrent(help);
        // Showing the help stops the canvas loop; going back starts it again, so the test stops it
        // once more.
        assertNull(canvas.thread);
        assertTrue(help.items[0].getText().startsWith("You are stuck in a 24-level maze"));

        help.commandAction(help.backCommand, help);
        awaitCurrent(canvas);
        assertNotNull(canvas.thread);
        stopLoop();
        assertEquals(1, game.state);
        assertEquals("Continue", game.menuLabel);
    }

    @Test
    public void pauseStopsTheLoopAndResumeRedrawsTheBoard() throws Exception {
        newGame();
        midlet.pauseApp();
        assertNull(canvas.thread);
        // Pausing stops the loop and sets transitionTimer to 2; after startApp, the running loop
        // brings it to -1 with no redraw pending, awaited for up to about two seconds.
        assertEquals(2, game.transitionTimer);

        midlet.startApp();
        awaitCurrent(canvas);
        for (int wait = 0; wait < 100 && game.transitionTimer > -1; wait++) {
            Thread.sleep(20);
        }
        stopLoop();
        assertEquals(-1, game.transitionTimer);
        assertFalse(game.needsRedraw);
    }

    @Test
    public void progressBarFollowsMovesOverParUpToItsLastFrame() {
        newGame();
        // The bar frame grows as moves pass par: 7 moves give 1, 13 give 6 and 43 give 11; one
        // more move still walks the player, so a full bar does not end play.
        play("UDUDUDU");
        assertEquals(1, game.barIndex);
        play("DUDUDU");
        assertEquals(6, game.barIndex);
        play("DUDUDUDUDUDUDUDUDUDUDUDUDUDUDU");
        assertEquals(11, game.barIndex);
        play("D");
        assertPlayerAt(4, 7);
    }

    @Test
    public void everyLevelHasAStartAParAndAGoal() {
        for (int level = 1; level <= 24; level++) {
            // Zeroing the player's x and the par first makes a level that sets neither fail,
            // rather than pass on the previous level's values.
            game.playerX = game.parMoves = 0;
            game.loadLevel(level);
            int boxes = 0;
            boolean exit = false;
            for (int[] row : game.grid) {
                for (int cell : row) {
                    exit |= cell == 2;
                    boxes += cell == 3 ? 1 : 0;
                }
            }
            assertTrue("start of level " + level, game.playerX > 0 && game.grid[game.playerY][game.playerX] == 0);
            assertTrue("par of level " + level, game.parMoves > 0);
            // A cell of 2 is an exit and 3 a box; a level is winnable by its exit or by having at
            // least as many boxes as pads.
            assertTrue("goal of level " + level, exit || game.totalPads > 0 && boxes >= game.totalPads);
        }
    }

    @Test
    public void applyColorGivesTheSmallestChannelAsGreyWithoutColour() {
        // 174, 26, 148 are 0xae, 0x1a, 0x94; without colour the smallest, 26, is used for all
        // three channels as grey.
        game.applyColor(graphics, 174, 26, 148);
        assertEquals(0xae1a94, graphics.getColor());
        game.colorMode = false;
        try {
            game.applyColor(graphics, 174, 26, 148);
        } finally {
            // Restored in finally so later tests draw in the canvas's own mode even if applyColor
            // throws.
            game.colorMode = canvas.color;
        }
        assertEquals(0x1a1a1a, graphics.getColor());
    }
}
