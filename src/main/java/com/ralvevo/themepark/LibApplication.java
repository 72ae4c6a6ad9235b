package com.ralvevo.themepark;

import android.app.Application;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.HashMap;

public class LibApplication extends Application {
    private static int defaultSoundPriority = 1;

    public String versionTag = "";

    private int bgmId = 0;

    private MediaPlayer bgmPlayer = null;

    /**
     * Plays up to 10 streams at once on the music stream.
     */
    private SoundPool soundPool = new SoundPool(10,
            AudioManager.STREAM_MUSIC, 0);

    /**
     * Maps a resource id to a SoundPool sound id. A resource that throws is not cached and is
     * retried on the next call.
     */
    private HashMap soundIdCache = new HashMap<>();

    /**
     * Game option.
     */
    public boolean musicEnabled = true;

    /**
     * Game option.
     */
    public boolean soundEnabled = true;

    public LibApplication() {
        super();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Application#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Worked example: versionCode 57 with neither TYPE_TSTORE nor TYPE_LGU gives "a57".
        String baseTag = ResourceIds.DEFAULT_TYPE == ResourceIds.TYPE_TSTORE ? "t" :
                ResourceIds.DEFAULT_TYPE == ResourceIds.TYPE_LGU ? "u" : "a";

        int versionCode = 0;
        try {
            // On failure the code stays 0, so the tag becomes, for example, "a0".
            versionCode = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }

        versionTag = baseTag + versionCode;
    }

    /**
     * 음악을 재생하지 않고 준비 상태로 만든다.
     *
     * @param resId
     */
    public final void startBgm(int resId) {
        // Stored even while music is off, so setBgmPlaying can create the player later.
        bgmId = resId;

        // Only creates the player, and playback starts in setBgmPlaying. A new resId does not
        // replace an existing player until stopBgm releases it.
        if (musicEnabled)
            if (bgmPlayer == null && bgmId > 0) {
                try {
                    bgmPlayer = MediaPlayer.create(this.getBaseContext(), bgmId);

                    if (bgmPlayer != null) {
                        bgmPlayer.setLooping(true);

                        bgmPlayer.setVolume(0.4f, 0.4f);
                    }
                } catch (Resources.NotFoundException e) {
                    // 리소스가 없으면 예외 발생.
                }
            }

    }

    /**
     * 음악이 일시적으로 정지됐을 때 다시 실행한다.
     */
    public final void resumeBgm() {
        if (bgmPlayer != null)
            setBgmPlaying(true);
    }

    /**
     * 플레이어를 재생하거나 일시 정지한다.
     *
     * @param playing
     */
    public final void setBgmPlaying(boolean playing) {
        if (playing) {
            // 플레이어가 준비되지 않았다면 생성.
            startBgm(bgmId);

            if (musicEnabled) {
                try {
                    if (bgmPlayer != null && !bgmPlayer.isPlaying())
                        bgmPlayer.start();
                } catch (IllegalStateException e) {
                    // 호출되면 안되는 시점에 이 메소드가 호출됐다면 예외 발생.
                }
            }
        } else {
            if (bgmPlayer != null)
                bgmPlayer.pause();
        }
    }

    /**
     * 음악을 멈춘다.
     */
    public final void stopBgm() {
        if (bgmPlayer != null) {
            bgmPlayer.stop();
            bgmPlayer.release();
            // Nulled so the next setBgmPlaying(true) builds a new player.
            bgmPlayer = null;
        }
    }

    /**
     * 효과음을 미리 로드해 둔다.
     *
     * @param resId 로드할 오디오 파일의 리소스 id.
     * @return 결과 코드. 0이면 실패.
     */
    public final int loadSound(int resId) {
        int result = 0;

        // With sound off, nothing is loaded and 0 is returned. Callers treat 0 as failure.
        if (soundEnabled)
            synchronized (soundIdCache) {
                // Holding the cache lock across the check and the load keeps one id from being
                // loaded twice by different threads.
                if (!soundIdCache.containsKey(resId)) {
                    try {
                        result = soundPool.load(this, resId, defaultSoundPriority);
                        soundIdCache.put(resId, result);
                    } catch (Resources.NotFoundException e) {
                        // resId의 리소스가 없으면 예외 발생.
                    }
                } else {
                    result = (Integer) soundIdCache.get(resId);
                }
            }

        return result;
    }

    /**
     * 주어진 오디오 파일의 리소스 id로 이전에 로드한 효과음을 재생한다.
     *
     * @param resId 로드할 오디오 파일의 리소스 id.
     */
    public final void playSound(int resId) {
        int soundId = loadSound(resId);
        if (soundId > 0)
            soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
    }

    /**
     * 맨 마지막 파라미터를 사용하여 -1을 지정해 주면 반복 재생.
     *
     * @param resId 로드할 오디오 파일의 리소스 id.
     * @return 반환한 id를 사용하여 {@link #stopSound(int)} 메서드로 중단 시킬 수 있다.
     */
    public final int playLoopingSound(int resId) {
        int result = 0;

        int soundId = loadSound(resId);
        if (soundId > 0)
            result = soundPool.play(soundId, 1.0f, 1.0f, 0, -1, 1.0f);

        return result;
    }

    /**
     * {@link #playLoopingSound(int)} 메서드로 반복 재생 중인 오디오를 중단한다.
     *
     * @param soundId {@link #playLoopingSound(int)} 메서드의 반환값.
     */
    public final void stopSound(int soundId) {
        // 0 means no looping stream was started.
        if (soundId > 0)
            soundPool.stop(soundId);
    }
}
