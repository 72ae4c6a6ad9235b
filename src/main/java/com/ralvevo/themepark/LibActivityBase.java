package com.ralvevo.themepark;

import android.app.Activity;

/**
 * 게임 액티비티의 기저 클래스.
 */
public abstract class LibActivityBase extends Activity {
    /**
     * 게임 루프를 담당하는 스레드.
     */
    private ActivityLoopThread gameThread = null;

    /**
     * 현재 어플리케이션의 생명주기 상태값.
     */
    protected int lifecycleState = 0;

    /**
     * 현재 어플리케이션의 생명주기 상태를 나타내는 값.
     *
     * @see #lifecycleState
     */
    protected int lifecycleFlags = 0;

    public LibActivityBase() {
        super();
    }

    /**
     * 게임에 사용하는 자원들을 초기화한다.
     */
    protected abstract void initGame();

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();

        // 이 클래스에서 계속 독립적으로 실행할 스레드. 생성과 동시에 실행.
        gameThread = new ActivityLoopThread(this);
        // A new loop thread is created on every onStart and dropped in onStop, so each visible
        // period owns exactly one thread.
        gameThread.requestYield();
        gameThread.setThreadName("game_proc");
        gameThread.start();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Relies on onStart having created gameThread. The activity lifecycle always runs onStart
        // before onResume.
        gameThread.setPaused(false);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        // 루프 스레드 중지 요청.
        gameThread.setPaused(true);

        super.onPause();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
        // Stopped before super.onStop. Nulling the field makes the next onStart build a fresh
        // thread.
        gameThread.stopThread(false);
        gameThread = null;

        super.onStop();
    }
}
