/*
 * Starts the game. The constructor keeps the first instance, creates the puzzle canvas and shows
 * it. startApp runs a launch-count trial check and then hands on to mas_startAppienwpkdoz.
 */
import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet {
	private static boolean isMasTrialStarted = false;
    private static GameMIDlet instance = null;
    private static PuzzleCanvas gameScreen;
    private static Display display;
    
    protected void startApp() throws MIDletStateChangeException {
	    	// The check runs at most once per process. If the trial has expired, startApp returns
	    	// early and the flag stays false, so the next startApp checks again.
	    	if(!isMasTrialStarted) {
	    		if(TrialOnLaunches.expirationOnLaunches(this)) {
	    			return;
	    		}
	    		isMasTrialStarted = true;
	    		TrialOnLaunches.setIsCheckedExpiration();
	    	}
    		mas_startAppienwpkdoz();
    }
    
    public void mas_startAppienwpkdoz() throws MIDletStateChangeException {}

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        instance = null;
    }

    public GameMIDlet() {
        if (instance == null) {
            instance = this;
        }

        display = Display.getDisplay(instance);

        gameScreen = new PuzzleCanvas(instance);

        display.setCurrent(gameScreen);
    }
}
