// Stand-in for the SDK's native bridge com.alvivan.voiceengine.NativeEngine (SDK not served):
// the engine's log line and its event thread, here the main looper, from which events reach
// api's EventCallback.
package com.alvivan.voiceengine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class NativeEngine {
    private static Context sContext;
    private static Handler sHandler;

    public static void init(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void uninit() {
        api.reset();
        ScreenRecorder.stopScreenRecorder();
        sContext = null;
    }

    static boolean isInit() {
        return sContext != null;
    }

    static synchronized Handler handler() {
        if (sHandler == null) sHandler = new Handler(Looper.getMainLooper());
        return sHandler;
    }

    static void postEvent(final int event, final int errorCode, final String roomId, final Object param) {
        handler().post(new Runnable() {
            @Override
            public void run() {
                api.EventCallback callback = api.eventCallback();
                if (callback != null) callback.onEvent(event, errorCode, roomId, param);
            }
        });
    }

    public static void logcat(int level, String tag, String message) {
        Log.println(Math.min(Log.ASSERT, Log.VERBOSE + Math.max(0, level)), tag, message);
    }
}
