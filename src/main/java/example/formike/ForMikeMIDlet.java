/*
 * Connects the MIDlet lifecycle to a single GameCanvas. The constructor builds the canvas, and
 * startApp shows it and starts its repaint loop. pauseApp, destroyApp and showHelp stop that loop
 * before anything else takes the screen. The help screen returns control by calling startApp
 * again, so startApp must be safe to run many times.
 */
package example.formike;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.HelpForm;
import unnamed.GameCanvas;

public class ForMikeMIDlet extends MIDlet {
    
    public GameCanvas gameCanvas;    
    public HelpForm helpForm;
    
    public ForMikeMIDlet() {
        gameCanvas = new GameCanvas(this, Display.getDisplay(this));
    }
    
    /**
     * Stops the repaint loop first so no frame is drawn while the form is shown; a new HelpForm is
     * built on every call.
     */
    public void showHelp() {
        
        gameCanvas.stopLoop();
        
        helpForm = new HelpForm(this, "Super Bloc Bloc", new String[]{ "You are stuck in a 24-level maze filled with blocks, and it looks like you'll have to clear your own path to the exit! There are two types of maze levels: Levels where your goal is to reach the exit (marked with an X), and levels where your goal is to cover every diamond-shaped pad to progress. You can stand on pads if necessary, but remember, blocks can only be pushed, not pulled, and only one at time. Use keys '2', '4', '6' and '8' on your phone's keypad (or the directional keypad, if available) to move and push the blocks. Use '5' to undo your last move, and '#' to restart the level at the cost of one life. Your progress will be saved throughout the game allowing you to continue play from wherever you last left off. Press the star key, '*', to restart the game."});
        
        Display.getDisplay(this).setCurrent(helpForm);
        
    }
    
    public void startApp() {
        Display.getDisplay(this).setCurrent(gameCanvas);
        // Each call starts a fresh loop thread, and any earlier thread sees it is no longer the
        // current one and ends.
        gameCanvas.startLoop();
    }
    
    public void pauseApp() {
        
        gameCanvas.stopLoop();
        
        gameCanvas.game.transitionTimer = 2;
        
    }
    
    public void destroyApp(boolean unconditional) {
        gameCanvas.stopLoop();
    }
    
    public void quit() {
        // Stops the loop before telling the platform the MIDlet is finished.
        destroyApp(false);
        notifyDestroyed();
    }
    
}
