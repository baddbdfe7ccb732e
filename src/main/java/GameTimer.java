/**
 * The game clock (GameMidlet.local): a timer thread keeps ticks, the game time in milliseconds,
 * current while the clock runs. Pausing holds it, so getGameTime() and everything timed from it
 * stand still while the game is paused.
 */
final class GameTimer implements Runnable {
    /** Game time in milliseconds, without the paused spans. */
    public volatile int ticks;
    private Thread thread;
    private boolean running;
    // Wall time up to which ticks has been counted.
    private long mark;

    /** Starts the clock, or goes on counting after pause(). */
    public synchronized void start() {
        if (!running) {
            running = true;
            // mark moves only when the clock was held, so the held span is never counted. start()
            // while running keeps counting on.
            mark = System.currentTimeMillis();
        }
        // One thread at a time. After stop() the old thread sees a different thread field and
        // ends.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public synchronized void pause() {
        // Counts the time up to now before the clock is held, so no span is lost.
        advance();
        running = false;
    }

    /** Holds the clock and ends the timer thread; start() makes a new one. */
    public synchronized void stop() {
        pause();
        thread = null;
    }

    public synchronized void reset() {
        ticks = 0;
        // Moving mark drops the time before the reset as well.
        mark = System.currentTimeMillis();
    }

    private void advance() {
        if (running) {
            long now = System.currentTimeMillis();
            // ticks is an int and wraps after 2^31 ms of game time, about 24.8 days.
            ticks += (int) (now - mark);
            mark = now;
        }
    }

    public void run() {
        Thread self = Thread.currentThread();
        while (true) {
            synchronized (this) {
                // stop() or a newer start() took the clock from this thread.
                if (thread != self) {
                    return;
                }
                advance();
            }
            try {
                // ticks moves in steps of roughly 10 ms or more.
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
    }
}
