/*
 * Ending the MIDlet, on starts of its own: surefire runs each test class in a new JVM.
 */
package unnamed;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import example.formike.ForMikeMIDlet;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    /** After notifyDestroyed MicroEmulator puts its own launcher in the MIDlet's place. */
    static void assertEnded(ForMikeMIDlet midlet) throws InterruptedException {
        for (int wait = 0; wait < 100 && MIDletBridge.getCurrentMIDlet() == midlet; wait++) {
            Thread.sleep(20);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        assertNull(midlet.gameCanvas.thread);
    }

    @Test
    public void exitGameAndTheExitCommandEndTheMidlet() throws InterruptedException {
        ForMikeMIDlet midlet = GameTest.start();
        GameCanvas canvas = midlet.gameCanvas;
        canvas.stopLoop();
        canvas.game.state = 1;
        canvas.game.menuIndex = 4;
        canvas.keyPressed(Canvas.KEY_NUM5);
        assertEnded(midlet);

        midlet = GameTest.start();
        midlet.gameCanvas.commandAction(midlet.gameCanvas.exitCommand, midlet.gameCanvas);
        assertEnded(midlet);
    }
}
