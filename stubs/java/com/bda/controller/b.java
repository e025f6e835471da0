package com.bda.controller;

/** Stand-in for the gamepad controller SDK's ControllerListener (obfuscated name in the app). */
public interface b {
    /** A key event from a controller. */
    void a(KeyEvent event);
}
