// Test-side stand-in for the missing GPU (see EGLImpl beside it): an EGL context with no GL driver behind it. The
// platform's one binds the native GL library as soon as EGL10's constants are read, which the host can't load.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long context) {
        mEGLContext = context;
    }

    @Override
    public GL getGL() {
        return null;
    }
}
