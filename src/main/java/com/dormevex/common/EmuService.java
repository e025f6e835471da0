/*
 * Ties the service's lifetime to the engine's open ROM: openROM starts the service only after the
 * engine accepts the file, and closeROM closes the engine before stopping it. Each start checks
 * the engine again, posting a low-importance ongoing notification titled with the ROM name, or
 * stopping itself when no ROM is open; onDestroy removes that notification.
 */
package com.dormevex.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.dormevex.engine.GbaEngine;

/**
 * Opens and closes the ROM in the engine, and runs while a ROM is open with an ongoing
 * notification naming it.
 */
public class EmuService extends Service {
    public static final String SYNC_ACTION = EmuService.class.getName() + ".SYNC";
    /**
     * Used both to create the channel and by the builder on Oreo and later.
     */
    private static final String CHANNEL_ID = "play";
    private static final int NOTIFICATION_ID = 1;

    /** False for a file that is not a ROM; save RAM is read from SaveFileName's save path. */
    public static boolean openROM(Context context, String path, String saveDir) {
        if (!GbaEngine.openROM(path)) {
            return false;
        }
        // Started only after a successful open, so onStartCommand finds the ROM open and can name
        // it.
        context.startService(new Intent(context, EmuService.class));
        return true;
    }

    /** Flushes save RAM, closes the ROM and ends the service. */
    public static void closeROM(Context context) {
        GbaEngine.closeROM();
        context.stopService(new Intent(context, EmuService.class));
    }

    public static void createNotificationChannel(Context context) {
        // Notification channels exist only from Android 8.0 (Oreo); earlier versions need none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID,
                            context.getApplicationInfo().loadLabel(context.getPackageManager()),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!GbaEngine.isOpened()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        createNotificationChannel(this);
        // The constructor without a channel, deprecated from Oreo, is used only below it, hence
        // the SuppressWarnings.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(GbaEngine.getROMName())
                .setContentText(getApplicationInfo().loadLabel(getPackageManager()))
                .setOngoing(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(NOTIFICATION_ID, builder.build());
        // START_NOT_STICKY: a service the system kills is not recreated on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
