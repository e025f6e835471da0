package com.bda.controller;

/** Stand-in for the gamepad controller SDK's ControllerListener. */
public interface ControllerListener {
    /** A key event from a controller. */
    void onKeyEvent(KeyEvent event);
}
