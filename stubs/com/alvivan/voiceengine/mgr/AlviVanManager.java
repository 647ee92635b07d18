// Stand-in for the SDK's com.alvivan.voiceengine.mgr.AlviVanManager (SDK not served): starts and
// ends the engine for the process.
package com.alvivan.voiceengine.mgr;

import android.content.Context;

import com.alvivan.voiceengine.NativeEngine;

public class AlviVanManager {
    public static void Init(Context context) {
        NativeEngine.init(context);
    }

    public static void Uninit() {
        NativeEngine.uninit();
    }
}
