/** Background thread that sends a queued request and hands the result to Config. */
public final class MessagePump implements Runnable {
    /** When set, a pump only runs its task if its forceRun flag is set. */
    public static boolean sequential = false;
    /**
     * Set by setTask(), and cleared after each send.
     */
    private HttpRequest pendingTask;
    /**
     * True while a send is in progress, so the loop never starts a second one.
     */
    public boolean busy;
    public boolean forceRun;
    public volatile boolean stopRequested;
    public volatile boolean shutdownRequested;

    public MessagePump() {
        pendingTask = null;
        stopRequested = false;
        shutdownRequested = false;
        currentResult = -1;
        created = 0;
        // The thread starts here, so the pump begins polling for tasks as soon as it is
        // constructed.
        new Thread(this).start();
    }

    public final void setTask(HttpRequest m) {
        stopRequested = false;
        pendingTask = m;
    }

    public final void stop() {
        stopRequested = true;
    }

    public static volatile int activeThreads;
    public static int created;
    public int currentResult;
    public static long lastTaskTime;
    public static long taskStartTime;

    public final void run() {
        synchronized (MessagePump.class) {
            activeThreads++;
        }
        while (!stopRequested) {
            // A task is sent only when none is in flight, and while sequential is set only by a
            // pump whose forceRun is set.
            if (pendingTask != null && ((!sequential || forceRun) && !busy)) {
                busy = true;
                taskStartTime = System.currentTimeMillis();
                // send() blocks this pump's thread, and the stop flag is checked only after it
                // returns.
                currentResult = pendingTask.send();
                // result 42 is not passed on
                if (!stopRequested && currentResult != 42) {
                    Config.handleResponse(pendingTask);
                }
                currentResult = -1;
                busy = false;
                pendingTask = null;
            }
            try {
                Thread.sleep(50L);
            } catch (InterruptedException _ex) {
            }
            if (shutdownRequested) {
                // A shutdown request becomes a stop after the current 50 ms sleep, which ends the
                // loop and decrements activeThreads.
                stopRequested = true;
            }
        }
        synchronized (MessagePump.class) {
            activeThreads--;
        }
    }
}
