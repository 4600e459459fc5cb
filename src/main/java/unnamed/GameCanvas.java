/*
 * Draws the game and routes keys into it. A background thread repaints about every 60 ms for as
 * long as it is the current thread. paint clears the screen once when backgroundColor is set, then
 * centers a 120 by 96 drawing area and hands it to the shared SokobanGame's drawState. Keys go to
 * the game's move, fire and loseLife methods, and the Exit command calls back to the MIDlet's
 * quit.
 */
package unnamed;

import example.formike.ForMikeMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements CommandListener, Runnable {
    
    public ForMikeMIDlet midlet;
    public final boolean color;
    /**
     * Identifies the one loop thread allowed to run: startLoop replaces it and stopLoop clears it,
     * and volatile makes the change visible to the running loop.
     */
    public volatile Thread thread = null;
    public final SokobanGame game;
    public final Command exitCommand;
    
    /**
     * Positive while a full background fill is pending; paint fills with its negation and then
     * sets it to -1.
     */
    public int backgroundColor = 1;
    
    /**
     * Set by the game: 1 while a splash screen shows, 0 on the menu and the result screens.
     */
    public int lockKeys;
    
    /**
     * Read once at construction, so paint uses these sizes even if the canvas size later changes.
     */
    public int width=getWidth();
    public int height=getHeight();
    
    public GameCanvas(ForMikeMIDlet midlet, Display display) {
        this.midlet = midlet;
        color = display.isColor();
        game = new SokobanGame(color, this);
        setCommandListener(this);
        
        exitCommand = new Command("Exit", Command.EXIT, 1);
        addCommand(exitCommand);
        
    }
    
    public void showHelp() {
        midlet.showHelp();
    }
    
    synchronized public void startLoop() {
        thread = new Thread(this);
        thread.start();
    }
    
    synchronized public void stopLoop() {
        thread = null;
    }
    
    public void run() {
        
        final Thread t = Thread.currentThread();
        long timeBegin, timeTaken;

        try {
            // Ends when stopLoop or a newer startLoop changes thread; since nothing in this class
            // notifies the wait, exit can lag by up to one frame.
            while (t == thread) {
                timeBegin = System.currentTimeMillis();

                repaint(0, 0, getWidth(), getHeight());
                
                // repaint only queues a request, so timeTaken is usually small. For example, 10 ms
                // taken leaves a 50 ms wait, while a frame over 60 ms starts the next one at once.
                timeTaken = System.currentTimeMillis() - timeBegin;
                int timeOneFrame = 60;

                //Wait out the rest of the frame
                if (timeTaken < timeOneFrame) {
                    synchronized(this) {
                        wait(timeOneFrame - timeTaken);
                    }
                }
                
            }
        }
        catch (InterruptedException ie) {
            
        }
        catch (Exception e) {
            
        }
        
    }
    
    public void paint(Graphics g) {
        try {
            
            if(backgroundColor != -1) {
                
                //Move origin back to 0,0
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                
                //Fill background with appropriate
                //color
                g.setColor(-backgroundColor);
                g.fillRect(0,0, width, height);
                g.setColor(0);

                backgroundColor = -1;
            }
            
            //Center the origin
            g.translate(((width - 120) >>1) - g.getTranslateX(), ((height - 96) >> 1) - g.getTranslateY());
            
            game.drawState(g);
            
        }
        catch (Exception e) {
            
        }
    }
    
    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            midlet.quit();
        }
        
    }
    
    
    public void showNotify() {
        if(game != null) {
            game.needsRedraw = true;
        }
    }
    
    public void hideNotify() {
        if(game != null) {
            game.needsRedraw = true;
        }
    }
    
    public void keyPressed(int keyCode) {
        
        try {
            
            switch(keyCode) {
                case KEY_STAR:
                    
                    // Star acts only when game.state is 2, moving it to 3 and asking for a redraw.
                    if(game.state == 2) {
                        game.state = 3;
                        game.needsRedraw = true;
                    }
                    
                    break;
                    
                case KEY_NUM2:
                    game.moveUp();
                    break;
                case KEY_NUM4:
                    game.moveLeft();
                    break;
                case KEY_NUM5:
                    game.fire();
                    break;
                case KEY_NUM6:
                    game.moveRight();
                    break;
                case KEY_POUND:
                    
                    game.loseLife();
                    
                    break;
                    
                case KEY_NUM8:
                    game.moveDown();
                    break;
                default:
                    // Keys not matched as digits fall through to game actions, so a directional
                    // keypad drives the same moves and fire.
                    switch(getGameAction(keyCode)) {
                        case UP:
                            game.moveUp();
                            break;
                        case DOWN:
                            game.moveDown();
                            break;
                        case LEFT:
                            game.moveLeft();
                            break;
                        case RIGHT:
                            game.moveRight();
                            break;
                        case FIRE:
                            game.fire();
                            break;
                    }
                    break;
            }
            
        }
        catch (Exception e) {
            
        }
        
    }
    
}
