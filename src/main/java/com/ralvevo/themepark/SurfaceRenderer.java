package com.ralvevo.themepark;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Plain stand-in for GLSurfaceViewMain's renderer. The game draws through SurfaceViewMain (ActivityMain never
 * creates the GL view), so this only keeps the viewport at the surface size and clears each frame.
 */
final class SurfaceRenderer implements GLSurfaceView.Renderer {
    final GLSurfaceViewMain view;

    SurfaceRenderer(GLSurfaceViewMain view) {
        this.view = view;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        view.surfaceWidth = width;
        view.surfaceHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
