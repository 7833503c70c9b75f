/*
 * Starts the game. The constructor publishes the MIDlet, the game canvas and the Display through
 * static fields that other classes read, and startApp shows the canvas. exitGame closes whichever
 * music players exist, then destroys the MIDlet and notifies the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet
{
    public static GameCanvas gameScreen;
    public static Display display;
    public static MainMidlet instance;
   
    public MainMidlet() {
        instance = this;
        // The canvas is created before display is assigned, so MainMidlet.display is still null
        // while GameCanvas is constructed.
        gameScreen = new GameCanvas();
        display = Display.getDisplay(this);
    }

    public void startApp() throws MIDletStateChangeException {
        display.setCurrent(gameScreen);
    }

    public void pauseApp() {
   
    }

    public void destroyApp(boolean unconditional) {
 

    }
   
    /**
     * Closes mapMusic and battleMusic when present, then ends the MIDlet. instance is cleared
     * afterwards, so this must run only once.
     */
    public static void exitGame() {
        if (gameScreen.mapMusic != null)
            gameScreen.mapMusic.close();
        if (gameScreen.battleMusic != null) {
            gameScreen.battleMusic.close();
        }
       
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
        
    }

}
