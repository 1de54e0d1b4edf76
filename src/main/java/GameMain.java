/*
 * Runs the game's one loop thread and routes its work between menu scenes and the race game. The
 * constructor reads the two URL properties, and start() attaches the canvas to the display on its
 * first call. run() then initialises and requests screen 0, and loops until exitRequested is set.
 * Each pass applies the pause and resume flags that other calls set, ticks unless paused, repaints
 * synchronously and paces the frame. Screen switches are deferred: setScreen() only records
 * pendingScreen, and the next tick loads it. Screens below 100 go to SceneManager and the rest go
 * to RaceGame.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/** Central game controller: screen router, tick/render loop. */
public final class GameMain implements Runnable {
    public static Display display;
    /**
     * Only read by the loop's stall check, which requests a pause when more than 1500 ms passed
     * since lastFrameTime while this is set.
     */
    public static boolean stalled = false;
    public static boolean paused;
    /**
     * pauseRequested and resumeRequested are applied at the top of the next loop pass, so outside
     * the constructor paused changes only inside run().
     */
    public static boolean pauseRequested;
    public static boolean resumeRequested;
    public static boolean initialized;
    public static boolean exitRequested = false;
    /** Localised string table, indexed by key position. */
    public static String[] strings = new String[GameData.textCount];
    public static String[] resourcePaths = {"/lng"};
    public static boolean hasMoreGames = false;
    public static boolean hasScores = false;
    public static String moreGamesUrl;
    public static String scoresUrl;
    public static long lastFocusTime = -1L;
    public static boolean firstRun = true;
    public static boolean textsLoaded = false;
    /**
     * Becomes 1 when a pause is applied, except on screens 23 and 26, and returns to 0 on resume.
     */
    public static int pauseState;
    public static int screen;
    /**
     * Target screen recorded by setScreen() and loaded by the next tick().
     */
    public static int pendingScreen;
    public static int previousScreen;
    public static int elapsedTicks;
    public static int updateCount;
    public static boolean screenChanged;
    public static boolean loading = true;
    /**
     * Counts unpaused loop passes; OptionMenu uses its low three bits to blink the selection
     * arrows.
     */
    public static int logicTicks;
    /**
     * Whole frame periods elapsed since the last paced frame, kept between 1 and 4 and used to
     * advance the tick counters.
     */
    public static int frameSkip;
    public static long now;
    public static long lastFrameTime;
    public static int fps = 30;
    /**
     * Integer division: 30 fps gives 33 ms per frame.
     */
    public static int frameMillis = 1000 / fps;

    public GameMain() {
        System.gc();

        paused = false;
        pauseRequested = false;
        logicTicks = 0;
        initialized = false;
        System.gc();
        moreGamesUrl = Amped.instance.getAppProperty("URL-MoreGames");
        // Any value other than the literal "false" enables the link.
        if (moreGamesUrl != null && !moreGamesUrl.equals("false")) {
            hasMoreGames = true;
        }
        scoresUrl = Amped.instance.getAppProperty("URL-Scores");
        // Unlike the link above, scores are enabled only by the literal "true".
        if (scoresUrl != null && scoresUrl.equals("true")) {
            hasScores = true;
        }

        new GameCanvas();

    }

    /** Sets up the display on the first call; later calls request a resume. */
    public static void start() {
        System.gc();
        if (!initialized) {
            initialized = true;
            display = Display.getDisplay(Amped.instance);
            GameCanvas.numColors = display.numColors();
            display.setCurrent(GameCanvas.instance);
            System.gc();
        } else {
            // Later calls only ask to resume, and requestResume() grants that only on screens 23
            // and 26.
            requestResume();
        }
    }

    private static void quit() {
        try {
            MusicPlayer.stop();
            Amped.instance.notifyDestroyed();
            Amped.game = null;
        } catch (Exception e) {
        }
    }

    public static void setFps(int fps) {
        GameMain.fps = fps;
        // For example, setFps(25) gives 40 ms frames; an fps of 0 throws ArithmeticException here.
        frameMillis = 1000 / GameMain.fps;
    }

    public static void openUrl(String url) {
        try {
            Amped.instance.platformRequest(url);
        } catch (Exception e) {
        }
        // The exit flag is set whether or not the platform request succeeded, so the loop ends on
        // its next pass.
        exitRequested = true;
    }

    /** Main thread. */
    public final void run() {
        System.gc();
        initGame();
        // Screen 0 is only requested here; the first tick() loads it.
        setScreen(0);
        while (!exitRequested) {

            if (pauseRequested) {
                paused = true;
                pauseRequested = false;
                pauseState = 1;
                if (screen == 23 || screen == 26) {
                    pauseState = 0;
                }
            }
            if (resumeRequested) {
                paused = false;
                resumeRequested = false;
                pauseState = 0;
                // Music restarts only on screens 3 to 98, and only if music is enabled.
                if ((screen > 2) && (screen < 99) && MusicPlayer.musicEnabled) {
                    MusicPlayer.play((byte) 0, true, 0); // restart music on resume
                }
            }
            if (!paused) {
                try {
                    // An exception skips the rest of that tick, but logicTicks still advances and
                    // the loop continues.
                    tick();
                } catch (Exception e) {
                    // a failing tick is skipped
                }
                logicTicks++;
            } // if not paused


            GameCanvas.instance.repaint();
            // serviceRepaints() waits for the paint to finish, so render() always sees the state
            // left by this tick.
            GameCanvas.instance.serviceRepaints();

            now = System.currentTimeMillis();

            if (((now - lastFrameTime) > 1500) && stalled) {
                frameSkip = 1;
                requestPause(); // pause when the loop has stalled for too long
            }
            // Pace the loop to the target fps with 1..4-frame deltas.
            frameSkip = (int) ((now - lastFrameTime) / frameMillis);
            if (frameSkip > 4) {
                frameSkip = 4;
            }
            if (frameSkip <= 0) {
                frameSkip = 1;
                while ((System.currentTimeMillis() - lastFrameTime) < frameMillis) {
                    Thread.yield();
                }
            }
            try { // relax
                Thread.sleep(25); // ms
            } catch (InterruptedException ie) {
                /* continue */
            }
            // lastFrameTime moves by whole frame periods, not to now, so any remainder carries
            // into the next gap: a 100 ms gap moves it by 99 ms and leaves 1 ms.
            lastFrameTime += (frameSkip * frameMillis);
        }//loop while not exiting
        quit();
        Amped.game = null;
    }

    /**
     * Initialises the renderer, frame timing, music players and the starting game state.
     */
    private static void initGame() {
        Renderer.init();
        frameSkip = 1;
        lastFrameTime = System.currentTimeMillis();
        // This resets any earlier setFps() value to 30.
        setFps(30);
        MusicPlayer.loadPlayers();
        SceneManager.outfitCount = 2;
        SceneManager.outfitIndex = 0;
        RaceGame.raceStage = 0;
        RaceGame.tricksUnlocked = 0;
    }

    public static void requestPause() {
        pauseRequested = true;
        // Keys are cleared and music stops at once, while the paused flag is only applied by the
        // loop.
        GameCanvas.clearKeys();
        MusicPlayer.stop();
    }

    public static void requestResume() {
        GameCanvas.clearKeys();
        // On any other screen this call only clears keys; while paused, handleKey() can still
        // resume with key 6.
        if (screen == 23 || screen == 26) {
            resumeRequested = true;
        }
    }

    public static void setScreen(int newScreen) {
        if (newScreen == 2) {
            textsLoaded = true;
        }
        pendingScreen = newScreen;
        // Setting the flag makes tick() reload even when the same screen number is requested
        // again.
        screenChanged = true;
    }

    /**
     * Switches to a screen: screens below 100 are scenes, the others start the race game.
     */
    private static void loadScreen(int newScreen) {
        try {

            System.gc();
            loading = true;
            previousScreen = screen;
            pendingScreen = newScreen;
            screen = newScreen;

            updateCount = 0;
            elapsedTicks = 0;
            // The flag is cleared before the scene is entered, so a setScreen() made during entry
            // is still picked up by the next tick.
            screenChanged = false;

            System.gc(); // leave room for big new assets

            if (screen < 100) {
                SceneManager.enterScene(newScreen);

            } else {
                RaceGame.enterScreen();
            }
        } catch (Exception e) {
        }

        // This runs even after an exception, so render() starts drawing again.
        loading = false;
        GameCanvas.clearKeys();
    }

    /** One game tick: switches screen if requested, updates the active screen and music. */
    private static void tick() {
        if (screenChanged || screen != pendingScreen) {
            loadScreen(pendingScreen);
            // Restarting the frame clock keeps the time spent loading from being counted as
            // skipped frames.
            lastFrameTime = System.currentTimeMillis();
        }
        if (screen < 100) {
            SceneManager.update();
        } else {
            RaceGame.handleInput();
        }
        MusicPlayer.update();
        // Both counters advance by frameSkip, so they measure frame periods rather than loop
        // passes.
        SceneManager.elapsedFrames += frameSkip;
        elapsedTicks += frameSkip;
        updateCount++;
    }

    /** Render the active screen. */
    public static void render(Graphics g) {
        // Nothing is drawn while GameData.ready is true or a screen is loading.
        if (GameData.ready) {
            return;
        }
        if (loading) {
            return;
        }
        if (screen < 100) {
            SceneManager.paint(g);
        } else {
            RaceGame.paint(g);
        }
    }

    /**
     * Routes key presses to the active screen; while paused, key 6 requests a resume.
     */
    public static void handleKey(int key) {
        if (paused) {
            // While paused, every key except a consumed key 6 is ignored, and key 6 only sets the
            // flag that the loop applies on its next pass.
            if (!resumeRequested && GameCanvas.consumeKey((byte) 6, false)) {
                resumeRequested = true; // start = resume
            }
            return;
        }
        if (screen < 100) {
            SceneManager.handleInput();
        } else {
            RaceGame.onKey(key);
        }
    }
}
