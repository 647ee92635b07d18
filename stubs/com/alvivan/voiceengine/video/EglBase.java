// Stand-in for the SDK's com.alvivan.voiceengine.video.EglBase (SDK not served): wraps the
// engine's shared EGL context handle for a renderer. No EGL is set up.
package com.alvivan.voiceengine.video;

public class EglBase {
    public static class Context {
        private final Object sharedContext;

        Context(Object sharedContext) {
            this.sharedContext = sharedContext;
        }

        public Object getSharedContext() {
            return sharedContext;
        }
    }

    public static Context createContext(Object sharedContext) {
        return new Context(sharedContext);
    }
}
