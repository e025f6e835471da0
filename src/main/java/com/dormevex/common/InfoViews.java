/*
 * Overlays a clock at the bottom left and a battery percentage at the bottom right of a
 * FrameLayout. The constructor builds and places both TextViews. start() creates the Handler,
 * shows the time and schedules the next update every 5 seconds through handleMessage, then
 * registers a receiver for battery broadcasts. stop() unregisters that receiver and drops pending
 * clock messages. start must come before stop, because stop uses the handler and the registration
 * that start creates.
 */
package com.dormevex.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/**
 * このクラスは、ゲーム画面に重ねて表示する時間、バッテリー残量の表示を行う
 * 
 * 
 */
public class InfoViews
{
    private TextView timeView; // 時刻を表示するTextView

    private TextView batteryView; // バッテリー残量を表示するTextView

    private Handler handler; // 時刻を更新するためのハンドラ

    private DateFormat timeFormat = null; // 時間のフォーマット

    /**
     * Last computed percentage; it stays -1 until a usable battery broadcast arrives.
     */
    private int batteryLevel = -1;

    /**
     * コンストラクタ
     * 
     * 時間及びバッテリー残量を表示するTextViewを初期化する。
     * 
     * @param context
     *            コンテキスト
     * @param density
     *            dpからピクセルへの変換値
     * @param parent
     *            InfoViewsクラスのViewをAddするコンテナ
     */
    @SuppressWarnings("deprecation")
    public InfoViews(Context context, float density, FrameLayout parent)
    {
        // 時間表示のフォーマットを決定
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        // ----------------------------------------------------------------------
        // コントロール作成
        // ----------------------------------------------------------------------

        // 時間表示用のコントロール
        timeView = new TextView(context);
        timeView.setGravity(Gravity.LEFT);
        // An alpha of 224 out of 255 leaves the light grey text slightly see-through over the game
        // image.
        timeView.setTextColor(Color.argb(224, 192, 192, 192));

        // 電池の残量表示用のコントロール
        batteryView = new TextView(context);
        batteryView.setGravity(Gravity.RIGHT);
        batteryView.setTextColor(Color.argb(224, 192, 192, 192));

        // On displays with rounded corners both labels are moved 16 dp in from their edges, for
        // example 32 px at density 2.0.
        boolean round = EmuEnvironment.hasRoundedCornersDisplay(context);

        // ----------------------------------------------------------------------
        // コントロールの位置を調整
        // ----------------------------------------------------------------------

        FrameLayout.LayoutParams timeViewLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        timeViewLayout.gravity = Gravity.BOTTOM | Gravity.LEFT;
        if(round)
            timeViewLayout.leftMargin = (int)(density * 16.0f);
        parent.addView(timeView, timeViewLayout);

        FrameLayout.LayoutParams batteryViewLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        batteryViewLayout.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        if(round)
            batteryViewLayout.rightMargin = (int)(density * 16.0f);
        parent.addView(batteryView, batteryViewLayout);
    }

    /**
     * 時間及びバッテリー残量の表示処理を開始する
     * 
     * @param context
     */
    public final void start(Context context)
    {
        // Created on the thread that calls start, so every clock update runs there; each message
        // just calls updateTime, which sends the next one.
        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                updateTime();
            }
        };

        // 各コントロールに表示するテキストを初期化
        timeView.setText("");
        batteryView.setText("");

        // Starts the loop immediately; stop() unregisters the receiver and ends this loop.
        updateTime(); // 時間の表示処理（数秒毎に呼び出される）

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // The battery broadcast is sticky, so the last one is delivered soon after registering and
        // the percentage appears without waiting for a change.
        context.registerReceiver(batteryReceiver, filter);
    }

    /**
     * 時間及びバッテリー残量の表示処理を停止する
     * 
     * @param context
     *            コンテキスト
     */
    public final void stop(Context context)
    {
        context.unregisterReceiver(batteryReceiver);
        // A null token removes every pending message, which ends the updateTime loop.
        handler.removeCallbacksAndMessages(null);
    }

    public final void setViewsVisibility(int visibility)
    {
        timeView.setVisibility(visibility);
        batteryView.setVisibility(visibility);
    }

    /**
     * 時間表示の更新
     * 
     * 数秒毎に呼び出される。
     */
    private void updateTime()
    {
        // 時間を表示
        timeView.setText(timeFormat.format(new Date()));
        // 次を予約
        handler.sendMessageDelayed(new Message(), 5000);
    }

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_BATTERY_CHANGED))
            {
                boolean present = intent.getBooleanExtra(
                        BatteryManager.EXTRA_PRESENT, false);
                // Nothing is shown when no battery is reported or its status is unknown.
                if (!present)
                    return;
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                        BatteryManager.BATTERY_STATUS_UNKNOWN);
                if (status == BatteryManager.BATTERY_STATUS_UNKNOWN)
                    return;
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Scales the raw level to a percentage; level 50 of scale 200 gives 25. With the
                // default scale of 100, a missing level stays -1 and the text is left unchanged.
                batteryLevel = (int) (level * 100.0f / scale);
                if (batteryLevel != -1)
                    batteryView.setText(batteryLevel + "%");
            }
        }
    };
}
