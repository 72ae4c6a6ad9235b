/*
 * Sets up an OpenGL ES 2.0 surface driven by a SurfaceRenderer and, in the constructor, fills
 * direct native-order buffers for one unit square drawn as two indexed triangles with texture
 * coordinates. The class also holds matrix arrays, shader source strings and program and attribute
 * handle fields. onTouchEvent marks every touch as handled, and two static helpers finish an
 * activity and turn a pending GL error into a RuntimeException.
 */
package com.ralvevo.themepark;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class GLSurfaceViewMain extends GLSurfaceView {
    ApplicationMain application = null;

    private SurfaceRenderer renderer = null;

    FpsCounter fpsCounter = new FpsCounter(this);

    Matrix transformMatrix = null;

    float viewScale = 1.0f;

    // 현재 뷰에 터치하고 있는 포인터 숫자
    int pointerCount = 0;

    // 현재 터치하고 있는 포인터의 id
    int activePointer = 0;

    // 프로젝션(투영) 매트릭스
    float[] projectionMatrix = new float[16];

    // 뷰 매트릭스
    float[] viewMatrix = new float[16];

    // 모델 매트릭스
    float[] modelMatrix = new float[16];

    // MVP 매트릭스
    float[] mvpMatrix = new float[16];

    // 사각형을 그리는 삼각형의 인덱스들
    short[] drawOrder = {0, 1, 2, 0, 2, 3};

    /**
     * Corners go (0,0), (0,1), (1,1), (1,0); drawOrder splits them into triangles 0-1-2 and 0-2-3.
     */
    private float[] quadVertices = { // X, Y
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
            1.0f, 0.0f
    };

    /**
     * Paired with quadVertices by index with V flipped, so position (0,0) samples (0,1) and
     * position (0,1) samples (0,0).
     */
    private float[] quadTexCoords = { // U, V
            0.0f, 1.0f,
            0.f, 0f,
            1.f, 0f,
            1.f, 1f,
    };

    /**
     * Takes a vec4 position, whereas simpleVertexShader takes a vec2 and fills z = 0 and w = 1,
     * matching the two floats per vertex in quadVertices.
     */
    final private String vertexShaderSource = "" // <-
            + "uniform mat4 uMVPMatrix;\n" + "attribute vec4 aPosition;\n"
            + "attribute vec2 aTextureCoord;\n" + "varying vec2 vTextureCoord;\n" + "void main() {\n"
            + "  gl_Position = uMVPMatrix * aPosition;\n"
            + "  vTextureCoord = aTextureCoord;\n" + "}\n";

    final private String simpleVertexShader = "" // <-
            + "attribute vec2 a_position;\n"
            + "attribute vec2 a_texcoord;\n"
            + "uniform mat4 u_MVPMatrix;\n"
            + "varying vec2 v_texcoord;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_Position = u_MVPMatrix * vec4(a_position, 0.0, 1.0);\n"
            + "    v_texcoord = a_texcoord;\n" + "}\n";
    // → 이것은 fragment shader
    final private String simpleFragmentShader = ""
            + "precision mediump float;" + "uniform sampler2D u_texture;"
            + "varying vec2 v_texcoord;"
            + "void main()"
            + "{"
            + "    gl_FragColor = texture2D(u_texture, v_texcoord);"
            + "}";

    int surfaceWidth;
    int surfaceHeight;
    FloatBuffer vertexBuffer;
    FloatBuffer texCoordBuffer;
    ShortBuffer indexBuffer;
    int programHandle;
    int positionHandle;
    int texCoordHandle;

    public GLSurfaceViewMain(Context context, AttributeSet attrs) {
        super(context, attrs);

        Log.d("ThemePark", "GLSurfaceViewMain. context. " + context);

        // Must come before setRenderer, which starts the GL thread and creates the context with
        // this version.
        setEGLContextClientVersion(2);

        renderer = new SurfaceRenderer(this);
        setRenderer(renderer);

        //
        // Buffers.
        //

        ByteBuffer bb = ByteBuffer.allocateDirect(quadTexCoords.length * 4);
        // GL reads these direct buffers as raw memory, so native byte order is required; each
        // float takes 4 bytes.
        bb.order(ByteOrder.nativeOrder());
        texCoordBuffer = bb.asFloatBuffer();
        texCoordBuffer.put(quadTexCoords);
        ((Buffer) texCoordBuffer).position(0);

        bb = ByteBuffer.allocateDirect(quadVertices.length * 4);
        // use the device hardware's native byte order
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        // put leaves the position at the end of the data, so it is reset to 0 or GL would start
        // reading past the last value.
        vertexBuffer.put(quadVertices);
        ((Buffer) vertexBuffer).position(0);

        // Each short takes 2 bytes, so six indices need 12 bytes.
        ByteBuffer dlb = ByteBuffer.allocateDirect(drawOrder.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        indexBuffer = dlb.asShortBuffer();
        indexBuffer.put(drawOrder);
        ((Buffer) indexBuffer).position(0);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.opengl.GLSurfaceView#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is reported as handled without being used.
        return true;
    }

    /**
     * Activity를 종료시킨다.
     *
     * @param activity
     * @return 결과 코드. true면 성공.
     */
    public static boolean finishActivity(Activity activity) {
        // finish only asks for the activity to close, so true is returned as soon as the request
        // is made.
        boolean result = false;

        // finish() 호출 -> onPause() -> onStop() -> onDestroy()
        activity.finish();

        result = true;

        return result;
    }

    /**
     * GL 오류가 있으면 로그를 남기고 예외를 던진다.
     */
    static void checkGlError(String op) {
        // A nonzero code is logged with the operation name and thrown, which stops the calling
        // thread unless caught.
        int error = GLES20.glGetError();
        if (error != 0) {
            Log.e("ThemePark", op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }
}
