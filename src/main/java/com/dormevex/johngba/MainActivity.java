package com.dormevex.johngba;

import com.dormevex.common.EmuActivity;

/**
 * The GBA emulator screen, started with the extras "Path" and "AutoLoad". EmuActivity does all
 * the work; this flavour needs nothing more.
 */
public class MainActivity extends EmuActivity {
}
