import org.microemu.app.Headless;

/** Test helper: boots the real MIDlet headless once per JVM and drives it through GameCanvas keys. */
public final class GameDriver {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean booted;

    public static synchronized void boot() throws Exception {
        // Set before booting, so a failed boot is not retried and later calls only wait.
        if (!booted) {
            booted = true;
            // The system class loader lets the tests read the same static fields the MIDlet uses.
            Headless.main(new String[]{"--appclassloader", "system", "--propertiesjad", "src/main/manifest/MANIFEST.MF", "Amped"});
        }
        waitFor(() -> GameMain.initialized && GameCanvas.instance != null, 20000);
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen " + GameMain.screen);
            }
            Thread.sleep(10);
        }
    }

    public static void waitScreen(int screen) throws Exception {
        // Settled means current, no change pending, the pending screen equals it, and not loading.
        waitFor(() -> GameMain.screen == screen && !GameMain.screenChanged && GameMain.pendingScreen == screen && !GameMain.loading, 20000);
    }

    public static void waitTicks(int n) throws Exception {
        int end = GameMain.logicTicks + n;
        waitFor(() -> GameMain.logicTicks >= end, 20000);
    }

    /** Presses and releases each key in turn the way the phone delivers it, letting the game see it. */
    public static void key(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            // Waiting three ticks on each side lets the game see the press and the release in
            // separate ticks.
            waitTicks(3);
            GameCanvas.instance.keyPressed(keyCode);
            waitTicks(3);
            GameCanvas.instance.keyReleased(keyCode);
        }
    }

    /** Presses and releases a key at once, for a game that is paused or about to end. */
    public static void tap(int keyCode) {
        // No tick waits: ticks stop while paused or ending.
        GameCanvas.instance.keyPressed(keyCode);
        GameCanvas.instance.keyReleased(keyCode);
    }

    /** Boots and walks from the intro through the language menu (English) and the sound prompt to the main menu. */
    public static void toMainMenu() throws Exception {
        boot();
        // The language menu and sound prompt come only at a start; afterwards screen 3 is set
        // directly.
        if (GameMain.screen < 3) {
            waitReady(1);
            key(FIRE);
            waitReady(2);
            key(FIRE);
        }
        GameMain.setScreen(3);
        waitScreen(3);
    }

    /** Holds a key down until release(keyCode). */
    public static void hold(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        GameCanvas.instance.keyReleased(keyCode);
    }

    /** Waits until the scene is shown in full and takes keys. */
    public static void waitReady(int screen) throws Exception {
        waitScreen(screen);
        waitFor(() -> SceneManager.sceneFrame > SceneManager.revealCount, 20000);
    }

    /** Starts over at scene 0, which reads the record stores back as a new start does, and walks on to the main menu. */
    public static void restart() throws Exception {
        // Resetting introIndex makes scene 0 run from its beginning; it hands over at screen 1.
        SceneManager.introIndex = 0;
        GameMain.setScreen(0);
        waitScreen(1);
        toMainMenu();
    }
}
