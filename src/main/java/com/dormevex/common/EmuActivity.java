/*
 * Runs one emulation session as an Android screen. It opens the ROM named by the "Path" extra,
 * builds the view, audio, keypad, cheat and frame-pacing helpers, and drives GbaEngine one frame
 * at a time through the EmuThread.Callback methods init and stepFrame. Work is split between two
 * threads: the UI thread handles lifecycle events, menus and messages posted to handler, and the
 * emulation thread calls stepFrame in a loop. The two threads share paused, pendingPause and lock,
 * and a pause request made on the UI thread takes effect at the start of the next frame.
 * Auto-save, undo and backup state files are written around pauses, resets, loads and exit.
 */
package com.dormevex.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.solravia.ROMManager;
import com.fire.gba.red.poke.monster.gameboy.emulator.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.engine.GbaEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The protected fields and the protected dispatchMessage, openCheatList and onGameLoaded are the
 * points a subclass can reach; everything else stays private to the session logic here.
 */
public class EmuActivity extends Activity implements EmuThread.Callback {
    /**
     * Counts non-paused frames since openRom last opened a fresh ROM. The exit dialog shows it as
     * elapsed play time.
     */
    private long frameCount;
    private boolean showClockBattery;
    private boolean hideNavBar;
    /**
     * Index i here must match entry i of R.array.title_array_speed, because the speed dialog and
     * setFastForwardSpeed use one index for both. Speeds are compared with ==, so only these exact
     * values find a title.
     */
    protected final float[] speedLevels = {
            0.25f,
            0.5f,
            1.0f,
            2.0f,
            4.0f,
            8.0f,
            16.0f
    };
    /**
     * Passed to setScreenMode in onCreate, which forwards it to both the keypad and the virtual
     * pad.
     */
    protected int displayMode;
    protected boolean menuOpen;
    protected EmuThread emuThread;
    protected EmuView emuView;
    private EmuLayout layout;
    private FrameLayout frameLayout;
    private InfoViews infoViews;
    private View navBarSpacer;
    private EmuAudio audio;
    private EmuCheat cheat;
    private EmuKeyPad keyPad;
    private FrameSkipHelper frameSkipHelper;
    protected PopupMenu popupMenu;
    private DisplayMetrics displayMetrics;
    private int orientation;
    /**
     * Speed used when message 103 turns fast forward on. It is replaced and persisted whenever the
     * speed dialog picks a value other than 1.
     */
    protected float fastForwardSpeed;
    private boolean fullscreen;
    private boolean autoHideVirtualPad;
    private boolean inputHidden;
    protected boolean cheatEnabled;
    private Toast speedToast;
    /**
     * Only read in onCreate, where it is passed to setPadAutoHide.
     */
    protected boolean renderSuspended;
    /**
     * Read by stepFrame on the emulation thread. It is written there by applyPendingPause, or
     * directly by setPaused when the thread is not running. It starts true, so early frames only
     * sleep until resumeEmulation clears it.
     */
    protected boolean paused;
    /**
     * Pause state requested by the UI thread and guarded by lock. It differs from paused only
     * while a request is waiting for the emulation thread.
     */
    private boolean pendingPause;
    /**
     * Set by every non-paused frame and cleared by autoSaveState. An auto-save is therefore
     * written only if emulation advanced since the previous one.
     */
    private boolean autoSavePending;
    /**
     * Monitor for the pause handshake between setPaused on the UI thread and applyPendingPause on
     * the emulation thread.
     */
    private Object lock;
    protected Handler handler;

    public EmuActivity() {
        super();
        final EmuActivity activity = this;
        frameCount = 0;
        displayMode = 0;
        menuOpen = false;
        showClockBattery = true;
        emuThread = null;
        emuView = null;
        layout = null;
        frameLayout = null;
        infoViews = null;
        navBarSpacer = null;
        audio = null;
        cheat = null;
        keyPad = null;
        frameSkipHelper = null;
        popupMenu = null;
        displayMetrics = new DisplayMetrics();
        orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        fullscreen = true;
        autoHideVirtualPad = true;
        inputHidden = false;
        cheatEnabled = true;
        fastForwardSpeed = 2.0f;
        speedToast = null;
        renderSuspended = false;
        paused = true;
        pendingPause = true;
        autoSavePending = false;
        hideNavBar = true;
        lock = new Object();
        // Handler() binds to the looper of the constructing thread, which for an Activity is the
        // main thread. Messages posted from the emulation thread, the views and the keypad are
        // therefore handled on the UI thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                activity.dispatchMessage(msg);
            }
        };
    }

    /**
     * Handles messages posted to handler; unknown codes reach default and are ignored. Actions in
     * the 100 range touch engine state, so each is wrapped in suspendEmulation and
     * resumeEmulation. Suspending also flushes save RAM and writes an auto-save if frames ran
     * since the last one.
     */
    protected void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 2: // re-layout the screen if needed
                if (emuThread != null) {
                    // Not forced, so the screen is laid out again only when the frame layout's
                    // size actually changed.
                    applyScreenLayout(false);
                }
                break;
            case 3: // lay out the screen and start emulation
                if (emuThread != null) {
                    // Sent once by onResume after buffers are reset. Forcing the layout before
                    // start gives the first frame a laid-out display.
                    applyScreenLayout(true);
                    emuThread.start();
                }
                break;
            case 4: // request a render
                if (emuView != null) {
                    emuView.requestRender();
                }
                break;
            case 200: // auto-hide the virtual pad
                // Acts only when the auto-hide preference is on. menuOpen becomes true and
                // setStretch(false) disables the pad and forces a relayout.
                if (autoHideVirtualPad) {
                    menuOpen = true;
                    setStretch(!menuOpen);
                }
                break;
            case 100: // screenshot
                suspendEmulation();
                takeScreenshot();
                resumeEmulation();
                break;
            case 101: // quick save
                suspendEmulation();
                // Quick save and quick load both use slot 0 under the first slot's title. Through
                // loadStateFromSlot, a quick load also saves the current state as undo first.
                saveStateToSlot(getString(R.string.title_state_slot1), 0);
                resumeEmulation();
                break;
            case 102: // quick load
                suspendEmulation();
                loadStateFromSlot(getString(R.string.title_state_slot1), 0);
                resumeEmulation();
                break;
            case 103: // toggle fast forward
                suspendEmulation();
                // A speed of exactly 1.0 switches to fastForwardSpeed (2.0 by default). Any other
                // speed, including 0.5, goes back to 1.0.
                setFastForwardSpeed(
                        (frameSkipHelper.getSpeed() == 1.0f) ?
                                fastForwardSpeed : 1.0f);
                resumeEmulation();
                break;
            case 104: // show menu
                // Ignored while paused. Because showMenu suspends first, a second menu request
                // arriving while a menu is shown is ignored as well.
                if (!paused) {
                    showMenu();
                }
                break;
            case -2: // emulation error
                // Posted by stepFrame when the engine returns -1. The session ends with
                // RESULT_CANCELED.
                Toast.makeText(this, R.string.msg_main_error_emulation,
                        Toast.LENGTH_SHORT).show();
                finishWithResult(false);
                break;
            default:
                break;
        }
    }

    /**
     * Must run after setContentView, because it looks up R.id.FrameLayout_main. The display
     * metrics are read before InfoViews receives the density. The frame and EmuLayout exist before
     * EmuView receives them, and frameLayout is set before updateNavBarMargin adds the spacer to
     * it.
     */
    @SuppressLint("NewApi")
    protected void initViews() {
        /* Base View and layout */
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        FrameLayout wrapLayout = (FrameLayout)findViewById(
                R.id.FrameLayout_main);
        frameLayout = wrapLayout;
        layout = new EmuLayout(this, 4);
        emuView = new EmuView(this, frameLayout, handler, layout, false);

        /* Audio, input and cheats */
        audio = new EmuAudio();
        keyPad = new EmuKeyPad(this, handler);
        cheat = new EmuCheat();

        /* Emulation thread */
        emuThread = new EmuThread(this);
        frameSkipHelper = new FrameSkipHelper(this, frameLayout);

        /* Overlay views */
        infoViews = new InfoViews(this, displayMetrics.density, frameLayout);
        navBarSpacer = new View(this);

        // First insertion of navBarSpacer into the frame; later calls remove it and add it back
        // with a new margin.
        updateNavBarMargin();

        if (EmuEnvironment.isHoneycombOrLater()) {
            final EmuActivity activity = this;
            frameLayout.setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        public void onSystemUiVisibilityChange(int visibility) {
                            // When the system bars reappear while emulation is running and
                            // unpaused, the bar-hiding flags are applied again. While paused, the
                            // bars are left as they are.
                            if ((visibility == View.SYSTEM_UI_FLAG_VISIBLE)
                                    && activity.emuThread != null) {
                                if (!activity.paused) {
                                    updateSystemUiVisibility(true);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Drops references only; the helpers must already be released, as onDestroy does first. With
     * emuThread and emuView null, the guarded handler cases become no-ops.
     */
    protected void releaseViews() {
        emuView = null;
        audio = null;
        keyPad = null;
        cheat = null;
        emuThread = null;
        frameSkipHelper = null;
    }

    /**
     * Returns true without reopening when GbaEngine already holds a ROM, as happens when the
     * activity is recreated. A fresh open deletes any undo state left from an earlier session and
     * restarts frameCount. On failure only a toast is shown; onCreate then finishes, because
     * isOpened stays false.
     */
    private boolean openRom(String path) {
        if (GbaEngine.isOpened()) {
            return true;
        }
        if (EmuService.openROM(
                        getApplicationContext(),
                        path,
                        SaveFileName.getCurrentSaveDir())) {
            deleteUndoState();
            frameCount = 0;
        } else {
            Toast.makeText(
                    this,
                    R.string.msg_main_error_open_file,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Reads the ROM path before EmuService.closeROM and then passes it to
     * DbxConnect.startDlUlService. With no ROM open it does nothing, so a second call has no
     * effect.
     */
    private void closeRomAndSync() {
        if (GbaEngine.isOpened()) {
            deleteUndoState();

            String path = EmuEngine.getROMFullPath();

            EmuService.closeROM(this);

            DbxConnect.startDlUlService(this, path, true);
        }
    }

    /**
     * Returns the incoming Path extra unchanged in the result intent; save selects RESULT_OK,
     * otherwise RESULT_CANCELED.
     */
    private void finishWithResult(boolean save) {
        /* Set intent */
        String romPath = getIntent().getStringExtra("Path");
        Intent intent = new Intent();
        intent.putExtra("Path", romPath);
        /* Finish */
        setResult(save ? RESULT_OK : RESULT_CANCELED, intent);
        finish();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        /* Set the UI thread priority to maximum. */
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        /* Start opening file. */
        String filepath = getIntent().getStringExtra("Path");
        Boolean auto_load = getIntent().getBooleanExtra("AutoLoad", true);
        // A null bundle means a fresh start. Before the ROM is opened, each existing auto-save
        // file is renamed to its previous-state name and then copied back. The session starts with
        // both copies, which lets the exit-without-save choice restore the backup.
        if (savedInstanceState == null) {
            // onCreate
            if (!GbaEngine.isOpened()) {
                /* Back up the auto-save states to the previous-state files. */
                ArrayList<String> newList = SaveFileName
                        .getAutoSaveStateFileList(filepath);
                ArrayList<String> oldList = SaveFileName
                        .getPrevAutoSaveStateFileList(filepath);
                // The two lists are walked by one index, so entry i of the previous list must be
                // the backup name for entry i of the auto-save list. An exception on one file
                // skips only that file.
                for (int i = 0; i < newList.size(); i++) {
                    try {
                        File normal = new File(newList.get(i));
                        if (normal.exists()) {
                            File old = new File(oldList.get(i));
                            if (old.exists()) {
                                old.delete();
                            }
                            // The rename is tried at most three times and stops at the first
                            // success.
                            for (int k = 0; k < 3; k++) {
                                if (normal.renameTo(old)) {
                                    break;
                                }
                            }
                            /* Keep a copy under the original name. */
                            DataImporter.copyFile(old, normal);
                        }
                    } catch (Exception e) {
                        /* ignore */
                    }
                }
            }
            openRom(filepath);
        } else {
            // onRestoreInstanceState
            auto_load = true;
            openRom(filepath);
        }
        /* Initialize views. */
        initViews();
        // Preferences are loaded before the screen mode and pad are set. If the ROM failed to
        // open, the activity finishes with RESULT_CANCELED instead.
        if (GbaEngine.isOpened()) {
            loadPreferences();
            displayMode = 0;
            setScreenMode(displayMode);
            renderSuspended = false;
            emuView.setPadAutoHide(renderSuspended);
            inputHidden = false;
            emuView.setPadVisible(false);
        } else {
            finishWithResult(false);
        }

        // AutoLoad defaults to true when the extra is missing; it needs the ROM open.
        if (auto_load && GbaEngine.isOpened()) {
            loadStateFile(SaveFileName.getAutoSaveStatePath(
                    EmuEngine.getROMFullPath()));
        }
        infoViews.start(this);
    }

    @SuppressLint("NewApi")
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // Resumes only when this window has focus; without focus, onWindowFocusChanged resumes
        // later.
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if (hasWindowFocus()) {
            resumeEmulation();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // pauseEmulation comes first, so save RAM is flushed and the auto-save is written while
        // the ROM is still open. closeRomAndSync comes last because it closes the ROM.
        super.onDestroy();
        pauseEmulation();
        releaseRendering();
        keyPad.release();
        releaseViews();
        infoViews.stop(this);
        closeRomAndSync();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the emulation thread completely, with an auto-save, rather than just suspending
        // it. onResume then sees an inactive thread and rebuilds the session.
        pauseEmulation();
        emuView.onPause();
        keyPad.onPause();
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        super.onResume();
        emuView.onResume();
        keyPad.onResume();
        // Rebuilds only when a ROM is open and the thread is not active, so settings changed in
        // EmuPrefActivity are picked up here. Pad, layout density, audio, keypad, frame pacing and
        // cheats are reconfigured before the start message is posted.
        if (GbaEngine.isOpened() && !emuThread.isActive()) {
            loadPreferences();
            setRequestedOrientation(orientation);
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            emuView.releasePad();
            layout.setDensity(displayMetrics.density);
            emuView.applySettings(this);
            audio.loadPreferences(this);
            keyPad.loadPreferences(this);
            frameSkipHelper.configure(this, audio);
            applyCheats();
            updateFullscreen(true);
            updateSystemUiVisibility(true);
            // Do not start emulation until layout has completed
            emuView.resetBuffers();
            emuView.setKeepScreenOn(true);
            handler.sendEmptyMessage(3);
        }
    }

    /**
     * showMenu also calls this to fill a PopupMenu. Clearing first stops items from doubling when
     * a menu is prepared again. The cheat entry is hidden when cheats are disabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        /* Initialize menu. */
        menu.clear();
        getMenuInflater().inflate(R.menu.main, menu);
        menu.findItem(R.id.menu_main_cheat).setVisible(cheatEnabled);
        return true;
    }

    /**
     * Shared by the options menu and the popup menu. It returns true for every known item, even
     * when a guard such as isOpened makes it do nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consume = false;

        switch (item.getItemId()) {
            case R.id.menu_main_load_state:
                startStateList(2);
                consume = true;
                break;
            case R.id.menu_main_save_state:
                startStateList(3);
                consume = true;
                break;
            case R.id.menu_main_screenshot:
                takeScreenshot();
                consume = true;
                break;
            case R.id.menu_main_fastforward:
                if (GbaEngine.isOpened()) {
                    // If the current speed is not one of speedLevels, index stays 0 and the dialog
                    // marks 0.25 as selected.
                    int index = 0;
                    float current_speed = frameSkipHelper.getSpeed();
                    for (int i = 0; i < speedLevels.length; i++) {
                        if (current_speed == speedLevels[i]) {
                            index = i;
                            break;
                        }
                    }
                    AlertDialog.Builder builder
                            = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.menu_main_speed);
                    builder.setNegativeButton(R.string.button_cancel, null);
                    builder.setSingleChoiceItems(R.array.title_array_speed,
                            index,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    setFastForwardSpeed(speedLevels[which]);
                                    // Choosing 1.0 only changes the current speed. Any other
                                    // choice also becomes the toggle speed for message 103 and is
                                    // stored under pref_key_other_ff_speed2.
                                    if (speedLevels[which] != 1) {
                                        fastForwardSpeed = speedLevels[which];
                                        EmuPreferences.setFloat(
                                                EmuActivity.this,
                                                R.string.pref_key_other_ff_speed2,
                                                fastForwardSpeed);
                                    }
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                }
                consume = true;
                break;
            case R.id.menu_main_cheat:
                openCheatList();
                consume = true;
                break;
            case R.id.menu_main_controller:
                // The controller entry only calls the onGameLoaded hook.
                onGameLoaded();
                consume = true;
                break;
            case R.id.menu_main_reset:
                if (GbaEngine.isOpened()) {
                    AlertDialog.Builder builder
                            = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.menu_main_reset);
                    builder.setMessage(R.string.msg_main_reset);
                    builder.setPositiveButton(R.string.button_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    resetEmulator();
                                }
                            });
                    builder.setNegativeButton(R.string.button_cancel, null);
                    builder.show();
                }
                consume = true;
                break;
            case R.id.menu_main_preferences:
                // Request code 1 is ignored in onActivityResult; new preferences take effect when
                // onResume rebuilds the session.
                startActivityForResult(
                        new Intent(this, EmuPrefActivity.class),
                        1);
                consume = true;
                break;
            case R.id.menu_main_exit:
                confirmExit();
                consume = true;
                break;
            default:
                break;
        }
        return consume;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The keypad sees every key first and consumes the ones it handles, so such a key never
        // reaches the Back handling below. On touch devices Back opens the exit dialog, otherwise
        // it opens the menu; in both cases it returns false without calling super.
        if (keyPad.onKeyDown(keyCode, event)) {
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (EmuEnvironment.isExistTouchScreen(this)) {
                    confirmExit();
                } else {
                    showMenu();
                }
                return false;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyPad.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus is lost when a dialog, popup menu or other window covers this one, so all of them
        // suspend emulation. On regaining focus, the frame buffers and keypad state are reset
        // before resuming.
        if (hasFocus) {
            emuView.resetBuffers();
            keyPad.reset();
            resumeEmulation();
        } else {
            suspendEmulation();
        }
    }

    /* type 2 opens the list for loading, 3 for saving. */
    private void startStateList(int type) {
        // The type doubles as the request code, which onActivityResult routes to
        // handleStateResult. Only type 3 asks StateListActivity for saving.
        if (GbaEngine.isOpened()) {
            boolean save = false;
            switch (type) {
                case 3:
                    save = true;
                    break;
                default:
                    break;
            }
            Intent intent = new Intent(this, StateListActivity.class);
            intent.putExtra("save", save);
            intent.putExtra("path", EmuEngine.getROMFullPath());
            startActivityForResult(intent, type);
        }
    }

    protected void openCheatList() {
        // Request code 4 comes back to onActivityResult and is ignored; the cheat file is read
        // again by applyCheats on the next onResume or state load.
        if (GbaEngine.isOpened() && cheatEnabled) {
            Intent intent = new Intent(this, CheatListActivity.class);
            intent.putExtra("path", EmuEngine.getROMFullPath());
            startActivityForResult(intent, 4);
        }
    }

    private void confirmExit() {
        // With no ROM open, the activity finishes at once. Otherwise a three-way dialog shows the
        // play time: save and exit, exit without save, or cancel.
        if (GbaEngine.isOpened()) {
            /* Exit dialog. */
            final EmuActivity activity = this;
            // Worked example: frameCount 220000 gives 220000 / 216000 = 1, so the three-field
            // format is used. The remainder 4000 gives 4000 / 3600 = 1 and (4000 % 3600) / 60 = 6,
            // so the text is "1:01:06". Below 216000 frames, only the last two fields are shown.
            final long minutes = ((frameCount % 216000) / 3600);
            final long seconds = (((frameCount % 216000) % 3600) / 60);
            final String playTime =
                    ((frameCount / 216000) > 0 ?
                            String.format("%1$d:%2$02d:%3$02d",
                                    (frameCount / 216000), minutes, seconds) :
                            String.format("%1$d:%2$02d",
                                    minutes, seconds));
            AlertDialog.Builder builder
                    = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setMessage(getString(R.string.msg_main_exit) + " "
                    + playTime);
            builder.setPositiveButton(R.string.button_main_exit_with_save,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // Keeps the current auto-save and deletes the backups made in
                            // onCreate. The engine is still open here, so the later onPause stops
                            // the thread and writes the auto-save for this point.
                            if (GbaEngine.isOpened()) {
                                /* Delete backup. */
                                ArrayList<String> oldList
                                        = SaveFileName.getPrevAutoSaveStateFileList(
                                        EmuEngine.getROMFullPath());
                                for (int i = 0; i < oldList.size(); i++) {
                                    try {
                                        new File(oldList.get(i)).delete();
                                    } catch (Exception e) {
                                        /* ignore */
                                    }
                                }
                            }
                            ROMManager.exit(activity);
                            finishWithResult(true);
                        }
                    });
            builder.setNeutralButton(R.string.button_main_exit_without_save,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // pauseEmulation writes a final auto-save, and the ROM is then closed.
                            // After that, each auto-save file is deleted and its backup renamed
                            // back, returning to the files present when onCreate ran. Because the
                            // ROM is already closed, the later onPause and onDestroy find no open
                            // ROM and write nothing over the restored files.
                            if (GbaEngine.isOpened()) {
                                String path = EmuEngine.getROMFullPath();
                                activity.pauseEmulation();
                                activity.closeRomAndSync();
                                ArrayList<String> oldList
                                        = SaveFileName.getPrevAutoSaveStateFileList(
                                        path);
                                ArrayList<String> newList
                                        = SaveFileName.getAutoSaveStateFileList(
                                        path);
                                for (int i = 0; i < oldList.size(); i++) {
                                    try {
                                        File file_old
                                                = new File(oldList.get(i));
                                        File file_new
                                                = new File(newList.get(i));
                                        /* Restore backup. */
                                        if (file_new.exists()) {
                                            // Delete and rename are each tried at most three times
                                            // and stop at the first success.
                                            for (int k = 0; k < 3; k++) {
                                                if (file_new.delete()) {
                                                    break;
                                                }
                                            }
                                        }
                                        if (file_old.exists()) {
                                            for (int k = 0; k < 3; k++) {
                                                if (file_old.renameTo(
                                                        file_new)) {
                                                    break;
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        /* ignore */
                                    }
                                }
                            }
                            ROMManager.exit(activity);
                            finishWithResult(false);
                        }
                    });
            builder.setNegativeButton(R.string.button_cancel, null);
            builder.show();
        } else {
            finishWithResult(false);
        }
    }

    /**
     * Captures the current frame and returns false if there is none. JPEG at quality 80 is used
     * for state thumbnails and lossless PNG for screenshots. The stream is closed and the bitmap
     * recycled whether or not compression succeeded.
     */
    private boolean saveBitmap(String path, boolean jpeg) {
        boolean result = false;
        Bitmap bitmap = emuView.captureBitmap();
        if (bitmap == null) {
            return false;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            if (jpeg) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            } else {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            fos.flush();
            result = true;
        } catch (Exception e) {
            result = false;
        }
        if (fos != null) {
            try {
                fos.close();
            } catch (Exception e) {
                /* ignore */
            }
        }
        bitmap.recycle();
        return result;
    }

    /**
     * Writes PNG screenshots into a screenshot folder on external storage and creates the folder
     * if it is missing. The result is reported with a toast.
     */
    private void takeScreenshot() {
        if (GbaEngine.isOpened()) {
            String folder
                    = Environment.getExternalStorageDirectory() + "/screenshot";
            File dir = new File(folder);
            if (!dir.exists() && !dir.mkdir()) {
                /* error */
                Toast.makeText(this, getString(R.string.msg_main_error_screenshot),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            /* Find unique file name. */
            String name = null;
            // Numbering starts at 1 and takes the first free name. With Game-1.png and Game-2.png
            // present, the shot becomes Game-3.png. The loop has no upper bound.
            for (int i = 1; ; i++) {
                name = GbaEngine.getROMName() + "-"
                        + i + ".png";
                if (!(new File(folder + "/" + name).exists())) {
                    break;
                }
            }
            /* Save bitmap. */
            if (saveBitmap(folder + "/" + name, false)) {
                String[] paths = new String[]{
                        folder + "/" + name
                };
                String[] mimeTypes = new String[]{
                        "image/png"
                };
                // Registers the new file with the media scanner so that gallery apps can list it.
                MediaScannerConnection.scanFile(getApplicationContext(),
                        paths,
                        mimeTypes,
                        null);
                Toast.makeText(this,
                        String.format(getString(
                                R.string.msg_main_format_save_screenshot),
                                name),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this,
                        getString(R.string.msg_main_error_screenshot),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        // Only the state list results (codes 2 and 3) act here; codes 1 and 4 need no handling.
        switch (requestCode) {
            case 1: // preferences
                break;
            case 2: // load state
                handleStateResult(requestCode, resultCode, data);
                break;
            case 3: // save state
                handleStateResult(requestCode, resultCode, data);
                break;
            case 4: // cheats
                break;
            default:
                break;
        }
    }

    private void handleStateResult(
            int requestCode, int resultCode, Intent data) {
        // Acts only on RESULT_OK with a ROM still open. The -100 default marks a result without a
        // state_id, which is then ignored.
        if (resultCode == RESULT_OK && GbaEngine.isOpened()) {
            String name = data.getStringExtra("state_name");
            int slot = data.getIntExtra(
                    "state_id", -100);
            if (slot != -100) {
                switch (requestCode) {
                    case 3:
                        saveStateToSlot(name, slot);
                        break;
                    case 2:
                        loadStateFromSlot(name, slot);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /* Slot -100 is invalid, -1 is the auto-save slot. */
    private void saveStateToSlot(String name, int state_slot) {
        if (state_slot != -100
                && state_slot != -1) {
            String path_state = SaveFileName.getSaveStatePath(
                    EmuEngine.getROMFullPath(),
                    state_slot);
            String path_bmp = SaveFileName.getSaveStateBitmapPath(
                    EmuEngine.getROMFullPath(),
                    state_slot);
            if (saveStateFile(path_state)) {
                saveBitmap(path_bmp, true);
                /* Toast at top of screen. */
                Toast toast = Toast.makeText(
                        this,
                        String.format(getString(R.string.msg_format_state_save),
                                name),
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
            } else {
                /* Toast at top of screen. */
                Toast toast = Toast.makeText(
                        this,
                        String.format(getString(
                                R.string.msg_format_state_save_error),
                                name),
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
            }
        }
    }

    /* Slot -100 is invalid, -2 is the undo slot, -1 the previous auto-save. */
    private boolean loadStateFromSlot(String name, int state_slot) {
        boolean result = false;

        if (state_slot != -100) {
            String path_state = "";

            switch (state_slot) {
                case -2:
                    path_state = SaveFileName.getUndoSaveStatePath(this, EmuEngine.getROMFullPath());
                    break;
                case -1:
                    path_state = SaveFileName.getPrevAutoSaveStatePath(EmuEngine.getROMFullPath());
                    saveUndoState();
                    break;
                default:
                    path_state = SaveFileName.getSaveStatePath(
                            EmuEngine.getROMFullPath(),
                            state_slot);
                    saveUndoState();
                    break;
            }

            if (loadStateFile(path_state)) {
                result = true;
            } else {
                /* Toast at top of screen. */
                Toast toast = Toast.makeText(
                        this,
                        String.format(getString(
                                R.string.msg_format_state_load_error),
                                name),
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
            }
        }

        return result;
    }

    private void releaseRendering() {
        // Called from both pauseEmulation and onDestroy; it releases the pad and uninitializes the
        // shared EmuLayout.
        emuView.releasePad();
        EmuLayout.uninit();
    }

    @SuppressLint("NewApi")
    private void applyScreenLayout(boolean force) {
        // A non-forced call returns early unless checkSizeChanged reports a change, and an
        // exception from it counts as no change. A real layout pass resets frame pacing and moves
        // the nav-bar spacer. While paused, it asks for a render so the resized screen is redrawn.
        // Open menus are closed because their anchors may have moved.
        if (!force) {
            boolean result = false;
            try {
                result = layout.checkSizeChanged(frameLayout);
            } catch (Exception e) {
                result = false;
            }
            if (!result) {
                return;
            }
        }
        layout.updateLayout(this, frameLayout.getWidth(), frameLayout.getHeight());
        emuView.layoutDisplay();
        frameSkipHelper.reset();

        updateNavBarMargin();

        if (paused) {
            handler.sendEmptyMessage(4);
        }
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
        closeOptionsMenu();
    }

    private void updateNavBarMargin() {
        // The spacer is a 0x0 view pinned to the top right. Its right margin equals the navigation
        // bar width only on KitKat or later with a right-side bar and hideNavBar set; for example,
        // a 48-pixel bar gives rightMargin 48, and every other case gives 0.
        int width = EmuEnvironment.getNavigationBarWidth(this);
        boolean hasRight = EmuEnvironment.hasRightNavigationBar(this);
        /* Re-add the spacer with the current margin. */
        frameLayout.removeView(navBarSpacer);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0,0);
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        params.rightMargin = ((EmuEnvironment.isKitkatOrLater()
                && hasRight && hideNavBar) ? width : 0);
        frameLayout.addView(navBarSpacer, params);
    }

    /**
     * Full stop, unlike suspendEmulation. The thread is stopped before save RAM is flushed and the
     * auto-save written, so the engine does not advance while they run. Then the renderer, cheats,
     * audio and keypad are torn down and the window leaves fullscreen, and onResume rebuilds all
     * of these.
     */
    private void pauseEmulation() {
        if (GbaEngine.isOpened()) {
            if (emuThread.isActive()) {
                /* Stop emulation thread. */
                emuThread.stop();

                flushSaveRam();

                /* Auto save. */
                autoSaveState();

                /* Remove renderer. */
                releaseRendering();

                /* Release all cheat codes. */
                cheat.clearCheats(true);

                /* Release audio play system. */
                audio.release();

                EmuKeyPad.uninit();

                /* Finish speed view. */
                frameSkipHelper.hideOverlay();

                updateFullscreen(false);
                updateSystemUiVisibility(false);

                emuView.setKeepScreenOn(false);
            }
        }
    }

    /**
     * Light pause: the thread keeps looping while stepFrame sleeps. setPaused blocks until the
     * emulation thread has taken the pause, so the flush and auto-save after it happen between
     * frames. Does nothing if already paused or if the views were released.
     */
    private void suspendEmulation() {
        if (emuThread != null) {
            if (!paused) {
                setPaused(true);
                audio.pause();

                flushSaveRam();

                autoSaveState();

                updateSystemUiVisibility(false);
                emuView.setKeepScreenOn(false);
            }
        }
    }

    /**
     * The pause flag is cleared last, after audio resumes and a skip pattern is chosen, so the
     * first resumed frame finds both ready.
     */
    private void resumeEmulation() {
        if (emuThread != null) {
            if (paused) {
                emuView.setKeepScreenOn(true);
                updateSystemUiVisibility(true);

                audio.resume();
                frameSkipHelper.selectSkipPattern();
                setPaused(false);
            }
        }
    }

    /**
     * Callers pass only a value different from paused, since suspendEmulation and resumeEmulation
     * check this first. That matters because applyPendingPause notifies only when the two differ.
     * While the thread runs, the caller blocks until the next stepFrame applies the request;
     * otherwise the flag is set directly.
     */
    private void setPaused(boolean pause) {
        synchronized (lock) {
            /* While the emulation thread runs, it applies the flag; wait for it. */
            if (emuThread.isRunning()) {
                try {
                    pendingPause = pause;
                    lock.wait();
                } catch (Exception e) {
                    /* ignore */
                }
            } else {
                pendingPause = pause;
                paused = pendingPause;
            }
        }
    }

    /**
     * Runs at the start of every stepFrame on the emulation thread. It returns true only when it
     * changed paused and woke the waiting UI thread.
     */
    private boolean applyPendingPause() {
        boolean result = true;

        synchronized (lock) {
            if (paused != pendingPause) {
                paused = pendingPause;
                lock.notify();
            } else {
                result = false;
            }
        }

        return result;
    }

    protected final void resetEmulator() {
        // Undo is saved first so a reset can be reverted through slot -2. Buffers, audio, keys and
        // frame pacing are reset before the engine itself.
        saveUndoState();
        emuView.resetBuffers();
        audio.flushAndWrite();
        keyPad.reset();
        frameSkipHelper.selectSkipPattern();
        GbaEngine.reset();
    }

    /**
     * After a successful load, the cheats are cleared and reloaded from the cheat file; a failed
     * load leaves them as they were.
     */
    private boolean loadStateFile(String path) {
        if (GbaEngine.loadState(path)) {
            applyCheats();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tries GbaEngine.saveState up to three times and returns at the first success.
     */
    private static boolean saveStateFile(String path) {
        for (int i = 0; i < 3; i++) {
            if (GbaEngine.saveState(path)) {
                return true;
            }
        }
        return false;
    }

    private void autoSaveState() {
        // Writes the auto-save state and its JPEG thumbnail, then broadcasts
        // EmuService.SYNC_ACTION so the service learns of the new file. Failures of either write
        // are ignored, and the pending flag is cleared regardless.
        if (GbaEngine.isOpened() && autoSavePending) {
            saveStateFile(
                    SaveFileName.getAutoSaveStatePath(
                            EmuEngine.getROMFullPath()));
            saveBitmap(
                    SaveFileName.getAutoSaveBitmapPath(
                            EmuEngine.getROMFullPath()),
                    true);
            autoSavePending = false;

            // Notify EmuService of the new auto-save
            Intent intent = new Intent();
            intent.setAction(EmuService.SYNC_ACTION);
            sendBroadcast(intent);
        }
    }

    /**
     * Overwrites the single undo slot with the current state and a JPEG thumbnail; failures are
     * ignored.
     */
    private void saveUndoState() {
        saveStateFile(SaveFileName.getUndoSaveStatePath(this,
                EmuEngine.getROMFullPath()));
        saveBitmap(SaveFileName.getUndoSaveStateBitmapPath(this,
                EmuEngine.getROMFullPath()),
                true);
    }

    /**
     * Builds both paths from the current ROM path, so it must run while that ROM is open: openRom
     * calls it after opening and closeRomAndSync before closing.
     */
    private void deleteUndoState() {
        new File(SaveFileName.getUndoSaveStatePath(this,
                EmuEngine.getROMFullPath())).delete();
        new File(SaveFileName.getUndoSaveStateBitmapPath(this,
                EmuEngine.getROMFullPath())).delete();
    }

    @Override
    public final void init() {
        // Registers the calling thread with GbaEngine and sets its priority to NORM_PRIORITY + 1,
        // below the MAX_PRIORITY the UI thread gets in onCreate.
        GbaEngine.setEmulationThread();
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 1);
    }

    @Override
    public final boolean stepFrame() {
        // A pending pause change is applied before anything else, so a frame never runs after
        // suspendEmulation has returned. While paused, each call only sleeps 10 ms and reports
        // success.
        applyPendingPause();

        /* Check pause. */
        if (paused) {
            /* Sleep to decrease system load. */
            FrameSkipHelper.sleep(10);
            return true;
        }

        /* Synchronize event. */
        frameSkipHelper.beginFrame();

        /* Get input. */
        int key_state = emuView.getVirtualPadState()
                | keyPad.getKeyState();
        /* Do emulation. */
        boolean render = frameSkipHelper.shouldDrawFrame();
        ByteBuffer buffer = null;

        if (render) {
            buffer = emuView.getPixelBuffer();
        }

        // Sound buffers are handed over only when audio output is active and the sound is due.
        // Otherwise the buffers stay null and the limit 0.
        boolean sound = audio.isOutputActive()
                && frameSkipHelper.isSoundDue();
        byte[] audioBuffer = null;
        ByteBuffer nativeBuffer = null;
        int bufferLimit = 0;

        if (sound) {
            audioBuffer = audio.getBuffer();
            nativeBuffer = audio.getNativeBuffer();
            bufferLimit = audio.getSoundBufferLength();
        }

        int result;

        // A running audio system receives samples through its native ByteBuffer; otherwise they go
        // into the byte array.
        if (audio.isRunning()) {
            result = GbaEngine.doFrameDirect2(
                    key_state, buffer, nativeBuffer, bufferLimit);
        } else {
            result = GbaEngine.doFrameDirect(
                    key_state, buffer, audioBuffer, bufferLimit);
        }

        if (result < 0) {
            // Engine error -1 ends the session through message -2, and -100 posts message -1.
            // Other negative values post nothing.
            switch (result) {
                case -100:
                    handler.sendEmptyMessage(-1);
                    break;
                case -1:
                    handler.sendEmptyMessage(-2);
                    break;
                default:
                    break;
            }
        }

        /* Bit 1: audio written, bit 0: frame drawn; an error result has neither. */
        if (frameSkipHelper.isSoundDue()) {
            if (result >= 0 && (result & 2) == 2) {
                audio.writeBuffer();
            }
        }
        if (result >= 0 && (result & 1) == 1) {
            emuView.renderAndWait();
        }
        // Counted and marked for auto-save whether or not the frame was drawn; the raw result then
        // goes to frame pacing.
        ++frameCount;
        autoSavePending = true;
        /* Synchronize event */
        frameSkipHelper.endFrame(result);

        // Any negative engine result returns false.
        return (result >= 0);
    }

    /**
     * Inactive clears FLAG_FULLSCREEN and hides the clock and battery views. Active with
     * fullscreen adds the flag and shows those views if showClockBattery is set. Active without
     * fullscreen leaves the window flags as they are and hides the views.
     */
    private void updateFullscreen(boolean active) {
        if (!active) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            infoViews.setViewsVisibility(
                    showClockBattery ? View.VISIBLE : View.INVISIBLE);
            return;
        }
        infoViews.setViewsVisibility(View.INVISIBLE);
    }

    @SuppressLint("NewApi")
    protected final void updateSystemUiVisibility(boolean active) {
        // Before Honeycomb, nothing changes. From Honeycomb up to KitKat, only low-profile mode is
        // used. On KitKat and later with hideNavBar and fullscreen, the bar is hidden in sticky
        // immersive mode; turning inactive with hideNavBar set leaves the bars as they are.
        if (!EmuEnvironment.isHoneycombOrLater()) {
            return;
        }
        if (!EmuEnvironment.isKitkatOrLater()) {
            if (!active) {
                frameLayout.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_VISIBLE);
            } else if (fullscreen) {
                frameLayout.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        } else {
            if (active) {
                int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
                if (hideNavBar && fullscreen) {
                    uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // 2
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION // 512
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; // 4096
                    getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                } else {
                    getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    if (!fullscreen) {
                        uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
                    }
                }
                frameLayout.setSystemUiVisibility(uiOptions);
            } else if (!hideNavBar) {
                getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                frameLayout.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
    }

    public final void setScreenMode(int mode) {
        // Forwards one mode value to both the keypad and the virtual pad so they agree.
        keyPad.setScreenMode(mode);
        emuView.setPadMode(mode);
    }

    public final void setFastForwardSpeed(float speed) {
        // A toast appears only for speeds in speedLevels. For example, 4.0 matches index 4 and
        // shows entry 4 of title_array_speed. The previous speed toast is cancelled first so that
        // only the newest one shows, and the speed is applied to frame pacing and the pad scale in
        // every case.
        for (int i = 0; i < speedLevels.length; i++) {
            if (speed == speedLevels[i]) {
                final String[] titles
                        = getResources().getStringArray(R.array.title_array_speed);
                if (speedToast != null) {
                    speedToast.cancel();
                    speedToast = null;
                }
                speedToast = Toast.makeText(this,
                        getString(R.string.menu_main_speed) + ": " + titles[i],
                        Toast.LENGTH_SHORT);
                speedToast.setGravity(Gravity.TOP, 0, 0);
                speedToast.show();
                frameSkipHelper.setSpeed(speed);
                emuView.setPadScale(speed);
                break;
            }
        }
        frameSkipHelper.setSpeed(speed);
        emuView.setPadScale(speed);
    }

    public final void setStretch(boolean enabled) {
        // Always relays out with force, because enabling or disabling the pad changes the screen
        // area.
        emuView.setPadEnabled(enabled);
        applyScreenLayout(true);
    }

    private static void flushSaveRam() {

        // Does nothing unless a ROM is open.
        if (GbaEngine.isOpened()) {
            GbaEngine.flushSaveRAM();
        }
    }

    private void applyCheats() {
        // Cheats are cleared before reloading so entries from an earlier load do not remain.
        // cheatEnabled is passed through to loadCheatFile.
        cheat.clearCheats(true);
        cheat.loadCheatFile(EmuEngine.getROMFullPath(), cheatEnabled);
    }

    protected static boolean isAutoLoadEnabled(Context context) {
        // Reads the auto-load preference, defaulting to true like setDefaultPreferences.
        return EmuPreferences.getBoolean(context,
                R.string.pref_key_other_auto_load_state, true);
    }

    /**
     * Defaults here match those in setDefaultPreferences. onCreate and onResume call it before
     * applying window, orientation and speed settings.
     */
    private void loadPreferences() {
        fullscreen = EmuPreferences.getBoolean(this,
                R.string.pref_key_other_fullscreen, true);
        orientation = EmuPreferences.getInt(this,
                R.string.pref_key_other_orientation,
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        cheatEnabled = EmuPreferences.getBoolean(this,
                R.string.pref_key_other_enable_cheat, true);
        fastForwardSpeed = EmuPreferences.getFloat(this,
                R.string.pref_key_other_ff_speed2, 2.00f);
        autoHideVirtualPad = EmuPreferences.getBoolean(this,
                R.string.pref_key_input_auto_hide_vpad, true);
        hideNavBar = EmuPreferences.getBoolean(this,
                R.string.pref_key_other_hide_navbar, true);
        showClockBattery = EmuPreferences.getBoolean(this,
                R.string.pref_key_other_clock_battery, true);
    }

    public static void setDefaultPreferences(Context context) {
        // Registers defaults for this screen's keys, then lets each helper class register its own.
        EmuPreferences.setDefBoolean(context,
                R.string.pref_key_other_fullscreen, true);
        EmuPreferences.setDefInt(context,
                R.string.pref_key_other_orientation,
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        EmuPreferences.setDefBoolean(context,
                R.string.pref_key_other_auto_load_state, true);
        EmuPreferences.setDefBoolean(context,
                R.string.pref_key_other_enable_cheat, true);
        EmuPreferences.setDefFloat(context,
                R.string.pref_key_other_ff_speed2, 2.0f);
        EmuPreferences.setDefBoolean(context,
                R.string.pref_key_input_auto_hide_vpad, true);
        EmuPreferences.setDefBoolean(context,
                R.string.pref_key_other_hide_navbar, true);
        EmuPreferences.setDefBoolean(context,
                R.string.pref_key_other_clock_battery, true);
        EmuLayout.setDefaultPreferences(context);
        EmuView.setDefaultPreferences(context);
        EmuVirtualPad.setDefaultPreferences(context);
        EmuAudio.setDefaultPreferences(context);
        FrameSkipHelper.setDefaultPreferences(context);
    }

    @SuppressLint("NewApi")
    private void showMenu() {
        View padView = emuView.getVirtualPadView();

        // Suspends first, so the game is still while the menu is open. The popup or menu key then
        // takes focus, which keeps it suspended until focus returns.
        suspendEmulation();

        if (padView != null && EmuEnvironment.isHoneycombOrLater()) {
            // The layout decides whether the menu hangs from the right-edge spacer or from the
            // virtual pad view.
            View anchor = layout.anchorsMenuToEdge() ? navBarSpacer : padView;
            PopupMenu m = new PopupMenu(this, anchor);
            if (EmuEnvironment.isMarshmallowOrLater()) {
                m.setGravity(Gravity.RIGHT);
            }
            // calls activity.onPrepareOptionsMenu
            onPrepareOptionsMenu(m.getMenu());
            final EmuActivity activity = this;
            m.setOnMenuItemClickListener(
                    new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            return activity.onOptionsItemSelected(item);
                        }
                    });
            // Only from Ice Cream Sandwich on is the popup tracked in popupMenu, where a dismiss
            // listener clears it. applyScreenLayout uses that reference to close the popup on
            // relayout.
            if (EmuEnvironment.isIceCreamSandwichOrLater()) {
                popupMenu = m;
                m.setOnDismissListener(
                        new PopupMenu.OnDismissListener() {
                            public void onDismiss(PopupMenu menu) {
                                activity.popupMenu = null;
                            }
                        });
            }
            m.show();
        }
        else {
            // Fall back to sending a menu key event
            (new MenuKeyEventSender()).execute();
        }
    }

    /**
     * Does nothing here; the controller menu entry calls it.
     */
    protected void onGameLoaded(){

    }
}
