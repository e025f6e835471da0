package com.bda.controller;

/** Stand-in for the gamepad controller SDK's KeyEvent. */
public class KeyEvent {
    private final int controllerId;
    private final int action;
    private final int keyCode;

    /** action: 0 down, 1 up. */
    public KeyEvent(int controllerId, int action, int keyCode) {
        this.controllerId = controllerId;
        this.action = action;
        this.keyCode = keyCode;
    }

    public int getKeyCode() {
        return keyCode;
    }

    /** Action: 0 down, 1 up. */
    public int getAction() {
        return action;
    }

    public int getControllerId() {
        return controllerId;
    }
}
