/*
 * Sends a simulated Menu key press and release from a background thread, because Instrumentation's
 * synchronous key methods cannot run on the main thread; any failure is ignored.
 */
package com.dormevex.common;

import android.app.Instrumentation;
import android.os.AsyncTask;
import android.view.KeyEvent;

/**
 * メニュー押下イベントを偽造送信する
 * 
 * 
 */
public class MenuKeyEventSender extends AsyncTask<Object, Object, Object>
{
    @Override
    protected Object doInBackground(Object... params)
    {
        try
        {
            new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_MENU);
        }
        catch (Exception e)
        {
            // 送信に失敗しても無視する
        }
        return null;
    }
}
