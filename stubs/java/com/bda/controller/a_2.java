package com.bda.controller;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the gamepad controller SDK's Controller (obfuscated name in the app), a device:
 * no controller is attached. Each instance keeps its listener; deliver(KeyEvent) plays the device
 * and hands an event to every instance between init and exit that is not paused, on its
 * listener's Handler (or at once when none was given).
 */
public class a_2 {
    private static final List<a_2> active = new ArrayList<a_2>();

    private b listener;
    private Handler handler;
    private boolean paused;

    private a_2() {
    }

    /** A controller manager for a context. */
    public static a_2 a(Context context) {
        return new a_2();
    }

    /** init. */
    public void b() {
        synchronized (active) {
            paused = false;
            if (!active.contains(this)) active.add(this);
        }
    }

    /** setListener. */
    public void a(b listener, Handler handler) {
        synchronized (active) {
            this.listener = listener;
            this.handler = handler;
        }
    }

    /** exit: no more events. */
    public void a() {
        synchronized (active) {
            active.remove(this);
            listener = null;
            handler = null;
        }
    }

    /** onResume. */
    public void c() {
        synchronized (active) {
            paused = false;
        }
    }

    /** onPause. */
    public void d() {
        synchronized (active) {
            paused = true;
        }
    }

    /** getState: no controller is attached, so every state (connection, power, version) is 0. */
    public int a(int state) {
        return 0;
    }

    /** The device sends an event: returns how many listeners it was handed to (none while paused, before init or after exit). */
    public static int deliver(final KeyEvent event) {
        List<b> listeners = new ArrayList<b>();
        List<Handler> handlers = new ArrayList<Handler>();
        synchronized (active) {
            for (a_2 c : active) {
                if (c.paused || c.listener == null) continue;
                listeners.add(c.listener);
                handlers.add(c.handler);
            }
        }
        for (int i = 0; i < listeners.size(); i++) {
            final b target = listeners.get(i);
            Handler h = handlers.get(i);
            if (h == null) {
                target.a(event);
            } else {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        target.a(event);
                    }
                });
            }
        }
        return listeners.size();
    }
}
