/*
 * Connects to MOGA game controllers through the com.bda.controller library and relays their key
 * presses to a Callback. start gets and initializes the Controller, registers this object as its
 * listener and stores the callback. onKeyEvent then wraps each event in a MogaEvent and posts it
 * to a Handler, which calls onMogaKeyDown or onMogaKeyUp on the thread that first called start.
 * resume and pause forward to the controller and stop releases it; all three do nothing while no
 * controller is held.
 */
package com.dormevex.common;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;

public class MogaHelper implements ControllerListener
{
    private Controller manager; //MOGA library

    private MogaHelper.Callback callback; //MOGA callback IF

    private android.os.Handler handler; //MOGA event handler

    public MogaHelper()
    {
        this.callback = null;
        this.manager = null;
        this.handler = null;
    }

    /**
     * MOGAライブラリを初期化
     *
     * @param context       アクティビティのコンテキスト
     * @param cb            呼出し先
     */
    public final void start(Context context, Callback cb)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
            return; // API 9未満ではMOGAは使わない

        manager = Controller.getInstance(context);
        if (manager == null)
            return; // MOGAが無いか初期化に失敗した

        // The handler is made only once and reused across restarts, so it stays bound to the
        // looper of the first start call.
        if (handler == null)
            handler = new android.os.Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    MogaEvent moga = (MogaEvent) msg.obj;
                    // controllerType 1 is reported as "MOGAPRO" and any other value as "MOGA".
                    String controllerName = (moga.controllerType != 1 ? "MOGA" : "MOGAPRO");

                    // msg.what carries the key event's action: 0 for a press and 1 for a release;
                    // any other action is dropped.
                    switch (msg.what)
                    {
                        case 0: //ボタン押下
                            callback.onMogaKeyDown(moga.controllerId, controllerName, moga.keyCode);
                            break;

                        case 1: //ボタン離した
                            callback.onMogaKeyUp(moga.controllerId, controllerName, moga.keyCode);
                            break;

                        default:
                            break;
                    }
                }
            };

        // If init or setListener throws, the controller is released and MOGA stays off. On a first
        // start the callback is then never set, so onKeyEvent ignores every event.
        try
        {
            manager.init();
            manager.setListener(this, null);// Listener registered
            callback = cb;// Callback registered
        }
        catch (Exception e)
        {
            manager.exit(); // Dispose the object data for MOGA
            manager = null;// Disable MOGA
        }
    }

    public final void stop()
    {
        if (manager != null)
        {
            manager.exit();
            manager = null;
        }
    }

    public final void resume()
    {
        if (manager != null)
        {
            manager.onResume();
        }
    }

    public final void pause()
    {
        if (manager != null)
        {
            manager.onPause();
        }
    }

    @Override
    /**
     * MOGAのボタン離した時/押下した時のコールバック
     */
    public final void onKeyEvent(KeyEvent event)
    {
        if (callback != null && manager != null)
        {
            MogaEvent mogaEvent = new MogaEvent();
            mogaEvent.keyCode = event.getKeyCode();
            // The type is read from the controller for each event rather than stored once.
            mogaEvent.controllerType = manager.getState(4);
            mogaEvent.controllerId = event.getControllerId();

            // Posting runs the callback on the handler's thread instead of the thread that
            // delivered the event.
            handler.sendMessage(handler.obtainMessage(event.getAction(), mogaEvent));
        }
    }

    /**
     * Carries one key event from onKeyEvent to the handler.
     */
    class MogaEvent
    {
        int keyCode; //キー

        int controllerType; //コントローラ種別(MOGA or MOGAPRO)

        int controllerId; //コントローラID
    }

    /**
     * MOGAが押下した時のコールバック呼出し先
     * 
     */
    public static interface Callback
    {
        public abstract void onMogaKeyUp(int controllerId, String controllerName,
                int keyCode);

        public abstract void onMogaKeyDown(int controllerId, String controllerName,
                int keyCode);
    }
}
