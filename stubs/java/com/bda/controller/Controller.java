package com.bda.controller;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the gamepad controller SDK's Controller, a device:
 * no controller is attached. Each instance keeps its listener; deliver(KeyEvent) plays the device
 * and hands an event to every instance between init and exit that is not paused, on its
 * listener's Handler (or at once when none was given).
 */
public class Controller {
    private static final List<Controller> active = new ArrayList<Controller>();

    private ControllerListener listener;
    private Handler handler;
    private boolean paused;

    private Controller() {
    }

    /** A controller manager for a context. */
    public static Controller getInstance(Context context) {
        return new Controller();
    }

    public void init() {
        synchronized (active) {
            paused = false;
            if (!active.contains(this)) active.add(this);
        }
    }

    public void setListener(ControllerListener listener, Handler handler) {
        synchronized (active) {
            this.listener = listener;
            this.handler = handler;
        }
    }

    /** No more events. */
    public void exit() {
        synchronized (active) {
            active.remove(this);
            listener = null;
            handler = null;
        }
    }

    public void onResume() {
        synchronized (active) {
            paused = false;
        }
    }

    public void onPause() {
        synchronized (active) {
            paused = true;
        }
    }

    /** No controller is attached, so every state (connection, power, version) is 0. */
    public int getState(int state) {
        return 0;
    }

    /** The device sends an event: returns how many listeners it was handed to (none while paused, before init or after exit). */
    public static int deliver(final KeyEvent event) {
        List<ControllerListener> listeners = new ArrayList<ControllerListener>();
        List<Handler> handlers = new ArrayList<Handler>();
        synchronized (active) {
            for (Controller c : active) {
                if (c.paused || c.listener == null) continue;
                listeners.add(c.listener);
                handlers.add(c.handler);
            }
        }
        for (int i = 0; i < listeners.size(); i++) {
            final ControllerListener target = listeners.get(i);
            Handler h = handlers.get(i);
            if (h == null) {
                target.onKeyEvent(event);
            } else {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        target.onKeyEvent(event);
                    }
                });
            }
        }
        return listeners.size();
    }
}
