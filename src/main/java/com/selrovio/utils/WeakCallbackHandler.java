/*
 * Forwards each message to a callback held only weakly, so the handler does not keep it alive;
 * once it is collected, messages are silently dropped.
 */
package com.selrovio.utils;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakCallbackHandler extends Handler {
    private WeakReference<Handler.Callback> callbackRef;

    public WeakCallbackHandler(Handler.Callback callback)
    {
        callbackRef = new WeakReference<>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        Handler.Callback c = callbackRef.get();
        if (c != null) {
            c.handleMessage(msg);
        }
    }
}
