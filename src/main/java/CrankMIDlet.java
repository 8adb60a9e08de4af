import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet entry point that launches the game by kicking off the
 * {@link CrankCanvas}.
 */
public class CrankMIDlet extends MIDlet {

    /**
     * Static references let other classes reach the running MIDlet and its canvas without passing
     * them around.
     */
    static CrankMIDlet instance;
    static CrankCanvas gameManager;

    public CrankMIDlet() {
        instance = this;
        // The canvas is built here, so startApp can use it on every call, including a restart
        // after pause.
        gameManager = new CrankCanvas();
    }

    /**
     * Called by the platform to start the app.  
     */
    public void startApp() {
        gameManager.startGame();
    }

    /**
     * Called when the app is paused (e.g., another app takes focus).
     */
    public void pauseApp() {
    }

    /**
     * Clean‑up before the MIDlet exits.  
     */
    public void destroyApp(boolean unconditional) {
        gameManager.requestExit();
    }
}
