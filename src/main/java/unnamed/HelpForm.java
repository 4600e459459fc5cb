/*
 * Shows help text on a Form with a Back command. Pressing Back adjusts the shared game's menuIndex
 * and state, then calls the MIDlet's startApp to put the game canvas back and restart its loop.
 */
package unnamed;

import example.formike.ForMikeMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class HelpForm extends Form implements CommandListener {
    
    public final ForMikeMIDlet midlet;
    public final Command backCommand;
    
    public StringItem[] items;
    public int index;
    
    public HelpForm(ForMikeMIDlet midlet, String title, String[] contentTexts) {
        super(title);
        this.midlet = midlet;
        
        items = new StringItem[contentTexts.length];
        for(int k = 0; k < contentTexts.length; k++) items[k] = new StringItem("", contentTexts[k]);
        
        index = 0;
        
        // Only items[index], the first text, is appended, and an empty contentTexts array throws
        // here.
        append(items[index]);
        
        backCommand=new Command("Back", Command.BACK, 2);
        addCommand(backCommand);
        
        setCommandListener(this);
    }
    
    public void commandAction(Command c, Displayable s) {
        if(c == backCommand) {
            // menuIndex becomes 1 once the game is past level 1, otherwise 0.
            if(midlet.gameCanvas.game.level > 1) {
                midlet.gameCanvas.game.menuIndex = 1;
            } else {
                midlet.gameCanvas.game.menuIndex = 0;
            }
            
            // A negative state is reset to 1 before returning to the canvas.
            if(midlet.gameCanvas.game.state < 0) {
                midlet.gameCanvas.game.state = 1;
            }
            
            midlet.startApp();
            
        }
    }
    
}
