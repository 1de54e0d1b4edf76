import javax.microedition.midlet.MIDlet;

/** The MIDlet: starts the game controller and its thread, and forwards pause and exit. */
public final class Amped extends MIDlet {
    public static Amped instance;
    public static GameMain game;

    protected void startApp() {
        // startApp runs again after every pause; only the first call creates the controller and
        // its thread, and later calls just restart it.
        if (instance == null) {
            instance = this;
            game = new GameMain();
            GameMain.start();
            new Thread(game).start();
        } else {
            GameMain.start();
        }
    }

    protected void pauseApp() {
        GameMain.requestPause();
    }

    protected void destroyApp(boolean unconditional) {
        // Only raises GameMain's exit flag.
        GameMain.exitRequested = true;
    }
}
