package com.dormevex.common;

/**
 * Runs the emulation loop on its own thread: init once, then stepFrame until stop() or until it
 * returns false. It can be started again after stop().
 */
public class EmuThread {
    public interface Callback {
        void init();

        boolean stepFrame();
    }

    private final Callback callback;
    private volatile Thread thread = null;
    private volatile boolean active = false;
    private volatile boolean quit = false;

    public EmuThread(Callback callback) {
        this.callback = callback;
    }

    public final synchronized void start() {
        if (active) {
            return;
        }
        active = true;
        quit = false;
        thread = new Thread(new Runnable() {
            public void run() {
                callback.init();
                while (!quit && callback.stepFrame()) {
                }
            }
        }, "EmuThread");
        thread.start();
    }

    /** Ends the loop and waits for the thread; true from start until here. */
    public final void stop() {
        Thread t;
        synchronized (this) {
            active = false;
            quit = true;
            t = thread;
            thread = null;
        }
        while (t != null && t != Thread.currentThread() && t.isAlive()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                /* keep waiting */
            }
        }
    }

    public final boolean isActive() {
        return active;
    }

    /** True while the loop thread lives. */
    public final boolean isRunning() {
        Thread t = thread;
        return t != null && t.isAlive();
    }
}
