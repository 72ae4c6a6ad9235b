package com.ralvevo.themepark;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 기본 표면 보기를 사용하는 클래스.
 */
public class SurfaceViewMain extends SurfaceView implements SurfaceHolder.Callback {
    public static boolean multiTouchSupported = false;

    public static boolean paused = false;

    /**
     * 멀티 터치 사용 여부.
     */
    private static boolean multiTouch = false;

    /**
     * 멀티 터치 최대 동시 관리 개수.
     */
    static int maxTouchPoints = 3;

    /**
     * 재사용하기 위해 멤버 변수로 선언.
     */
    public static PoolHolder touchState = new PoolHolder();

    ViewScene inputListener = null;

    private int surfaceWidth = 0;

    private int surfaceHeight = 0;

    /**
     * 그리기 스레드.
     */
    private RenderThread drawThread = null;

    public SurfaceViewMain(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 멀티 터치 상태를 받을 슬롯.
        for (int i = 0; i < maxTouchPoints; i++)
            touchState.slots[i] = new PoolSlot();

        // Multi-touch needs API 5 or later, where MotionEvent pointer ids exist.
        multiTouch = (ApplicationMain.sdkVersion >= 5);

        getHolder().addCallback(this);
    }

    /**
     * 터치 이벤트 객체의 터치 포인터 정보를 액션 값과 조합해서 정보를 추출한다.
     * <p>
     * 여러 번 메서드를 사용할 경우 전에 구한 값이 새로운 값으로 계속 갱신된다.
     *
     * @param ev 터치 이벤트.
     */
    public static PoolHolder translateTouchEvent(MotionEvent ev) {
        if (multiTouch)
            touchState = TouchUtil.updatePointers(touchState, ev);
        else {
            touchState.count = 1;
            // The size field carries the raw action code, which onTouch receives as its first
            // argument.
            touchState.size = ev.getAction();
            touchState.slots[0].id = 0;
            touchState.slots[0].x = ev.getX();
            touchState.slots[0].y = ev.getY();
        }

        return touchState;
    }

    /**
     * 상태 메소드들을 처리하는 리스너 설정.
     *
     * @param listener
     */
    public void setInputListener(ViewScene listener) {
        inputListener = listener;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (inputListener != null) {
            PoolHolder touchState = translateTouchEvent(ev);

            // One onTouch call per pointer, all with the same action code.
            for (int i = 0; i < touchState.count; i++)
                inputListener.onTouch(touchState.size,
                        touchState.slots[i].id,
                        touchState.slots[i].x, touchState.slots[i].y);

            try {
                // Sleeps the UI thread 10 ms per handled event, which throttles how fast touches
                // arrive.
                Thread.sleep(10L);
            } catch (Exception e) {
            }
        }

        return true;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // 편집 모드에서는 그리기 스레드를 만들지 않는다.
        if (!this.isInEditMode()) {
            // Created only on the first focus gain. It lives until surfaceDestroyed, and later
            // focus changes only pause or resume it.
            if (drawThread == null && hasWindowFocus) {
                drawThread = new RenderThread(this);
                drawThread.requestYield();
                drawThread.setName("surface_draw");
                drawThread.setSurfaceHolder(getHolder());
                drawThread.start();
            }
        }

        if (drawThread != null)
            drawThread.setPaused(!hasWindowFocus);

        // Precondition: setInputListener must run before the window first gains or loses focus.
        inputListener.setPaused(!hasWindowFocus);
    }

    /*
     * (non-Javadoc)
     * @see
     * android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder
     * )
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /*
     * (non-Javadoc)
     * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.
     * SurfaceHolder , int, int, int)
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        surfaceWidth = width;
        surfaceHeight = height;

        Log.d("ThemePark", "surfaceChanged " + surfaceWidth
                + " " + surfaceHeight);

        if (inputListener != null)
            inputListener.onCreate();

    }

    /*
     * (non-Javadoc)
     * @see
     * android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder
     * )
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (drawThread != null) {
            // Dropped so that the next focus gain starts a new draw thread.
            drawThread.stopThread(false);
            drawThread = null;
        }

        if (inputListener != null)
            inputListener.onDetach();
    }
}
