/*
 * Holds process-wide state for the game: screen density, options and identity stored in the
 * "preference-option" shared preferences, a device identifier, and helper objects built once in
 * onCreate. onCreate sets density, installs a crash handler, builds the XML factory and managers,
 * then calls loadPreferences; preloadSounds rereads preferences before preparing music and sound
 * effects, so the stored on/off options decide what gets loaded. Each save or set method assigns
 * its field and then commits the matching key. Bitmaps are decoded through one shared options
 * object, and local notifications are scheduled and cancelled here for AlarmNotificationReceiver
 * to show.
 */
package com.ralvevo.themepark;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 프로세스를 통틀어 사용하는 값을 가진 클래스.
 */
public class ApplicationMain extends LibApplication {
    /**
     * Read once when the class loads; SurfaceViewMain compares it with 5 to decide whether to
     * track several touch pointers.
     */
    public static int sdkVersion = Build.VERSION.SDK_INT;   // android.os.Build.VERSION.SDK_INT

    /**
     * 전용 랜덤 인스턴스.
     */
    public Random random = new Random(System.nanoTime());

    /**
     * @see DisplayMetrics#density
     */
    public float density = 1.0f;

    /**
     * @see DisplayMetrics#densityDpi
     */
    public float densityDpi = DisplayMetrics.DENSITY_DEFAULT;

    /**
     * bitmap out of memory 여부.
     */
    public boolean outOfMemory = false;

    /**
     * 메모리 회수 필요 여부.
     */
    public boolean memoryPressure = false;

    public boolean adsEnabled = false;

    public boolean customOptionDisabled = false;

    public boolean vibrationEnabled = false;

    public boolean tutorialDone = false;

    public boolean purchasePending = false;

    public boolean serverSyncNeeded = false;

    /**
     * true = OutOfMemory 강제 발생.
     */
    public boolean forceOutOfMemory = false;

    public long lastPlayTime = 0L;

    /**
     * Set to the current time by loadPreferences when still zero; no preference key is read or
     * written for it.
     */
    public long installTime = 0L;

    /**
     * 재생 예정인 음악.
     *
     * @see #startBgm(int)
     */
    public int bgmResId = 0;

    /**
     * ANDROID_ID, 또는 S1 + hash, 또는 S2 + UUID.
     */
    public String androidId = "";

    public String memberSid = "";

    public String memberPassword = "";

    public String playerName = "";

    public String phoneNumber = "";

    public String emailAddress = "";

    /**
     * 도움말 보여준 횟수.
     */
    public int helpSceneCount = 0;

    /**
     * 튜토리얼 진행 상태.
     */
    public int tutorialProgress = 0;

    /**
     * true = 로컬 노티피케이션 활성화.
     */
    public boolean notificationEnabled = false;

    /**
     * 게루 소비시 확인 안내 보여줄 지.
     */
    public boolean confirmCashUse = false;

    /**
     * 도로 배치 보조 실행할 지.
     */
    public boolean roadBuildSnap = false;

    /**
     * 마지막 인앱 결제 트랜젝션 id.
     */
    public int lastTransactionId = 0;

    /**
     * 비트맵 로딩 실패 시 다시 시도할 시각.
     */
    public long bitmapRetryTime = 0L;

    /**
     * Created in onCreate with namespace awareness on; it stays null if newInstance throws.
     */
    public XmlPullParserFactory xmlFactory = null;

    /**
     * 게임 데이터 매니저.
     */
    public ParkSession gameDataManager = null;

    /**
     * 리소스 이름 확인 용도.
     */
    public GameDataLoader gameDataLoader = null;

    public FieldManager serverManager = null;

    public FloatingLabels floatingLabels = null;

    public AdManager adManager;

    /**
     * obb 압축 파일.
     */
    public ZipFile apkZip = null;

    /**
     * 비트맵 디코딩 옵션.
     */
    private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    /**
     * AdManager is built in the constructor, before onCreate, so it exists before the other
     * managers are created.
     */
    public ApplicationMain() {
        super();

        adManager = new AdManager();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Application#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // If no metrics are returned, density keeps 1.0 and densityDpi keeps DENSITY_DEFAULT; for
        // example density 2.0 gives densityDpi 2.0 * 160 = 320.
        if (dm != null) {
            // 이 값은 단위가 1f.
            density = dm.density;

            // 이 값이 단위가 dp.
            densityDpi = density * DisplayMetrics.DENSITY_DEFAULT;
        }

        // 내부 오류 잡기 위해서.
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashReportHandler(this));

        ParkUtils.initDateFormatting();

        // The track is only recorded here; preloadSounds later passes it to startBgm, which
        // prepares a looping player without starting playback.
        bgmResId = R.raw.music_bgm;

        // A factory failure is only printed, and onCreate goes on with xmlFactory left null.
        try {
            xmlFactory = XmlPullParserFactory.newInstance();
            xmlFactory.setNamespaceAware(true);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        // These managers receive this application before loadPreferences runs, so
        // preference-backed fields still hold their defaults while their constructors execute.
        gameDataManager = new ParkSession(this);
        gameDataLoader = new GameDataLoader(this);
        serverManager = new FieldManager(this);
        floatingLabels = new FloatingLabels();

        // 텍스처 사용에 반복적으로 사용하는 임시 바이트 배열
        decodeOptions.inTempStorage = new byte[128 * 1024];

        // Loads saved options and builds the device identifier on first run; preloadSounds calls
        // it again and rereads the same keys.
        loadPreferences();
    }

    /**
     * 어플리케이션 종료시 호출된다. 백드라운드 상태가 된경우에는 보장되지 않는다.
     *
     * @see android.app.Application#onTerminate()
     */
    @Override
    public void onTerminate() {
    }

    /**
     * 상태 초기화 및 효과음 로딩.
     */
    public final void preloadSounds() {
        // Clears both flags that createBitmapFromResource sets on OutOfMemoryError.
        outOfMemory = false;
        memoryPressure = false;

        // Rereading first makes musicEnabled and soundEnabled match the stored options before
        // startBgm and loadSound check them; with music off no player is created, and with sound
        // off each loadSound returns 0 and caches nothing.
        loadPreferences();

        startBgm(bgmResId);

        // loadSound caches ids by resource id, so later playSound calls reuse these loaded
        // samples.
        loadSound(R.raw.sound_balloon_pop);
        loadSound(R.raw.sound_build_exit);
        loadSound(R.raw.sound_button_click);
        loadSound(R.raw.sound_edit_cancel);
        loadSound(R.raw.sound_edit_complete);
        loadSound(R.raw.sound_edit_rotate);
        loadSound(R.raw.sound_edit_sell);
        loadSound(R.raw.sound_garu_spend);
        loadSound(R.raw.sound_levelup);
        loadSound(R.raw.sound_popup);
        loadSound(R.raw.sound_ride_all);
        loadSound(R.raw.sound_ride_coaster);
        loadSound(R.raw.sound_ride_drop);
        loadSound(R.raw.sound_ride_viking);
    }

    /**
     * 환경 설정값 불러오기.
     */
    private void loadPreferences() {
        // All save and set methods write to this same file; toggles are stored as ints 1 or 0,
        // while player_custom_option_disabled is read as a boolean and is never written by this
        // class.
        SharedPreferences pref = getSharedPreferences("preference-option", MODE_PRIVATE);

        customOptionDisabled = pref.getBoolean("player_custom_option_disabled", false);

        // A default of 1 turns music, sound, notifications and cash-use confirmation on for a new
        // install, while road_build_snap defaults to 0, off.
        musicEnabled = (pref.getInt("music_enabled", 1) == 1);
        soundEnabled = (pref.getInt("sound_enabled", 1) == 1);

        // 해시처리된 디바이스 식별값이 저장되는 부분.
        androidId = pref.getString("android_id", "");

        memberSid = pref.getString("member_sid", "");
        memberPassword = pref.getString("member_pwd", "");

        playerName = pref.getString("player_name", "");
        phoneNumber = pref.getString("phone_number", "");
        emailAddress = pref.getString("email_address", "");

        helpSceneCount = pref.getInt("help_scene_count", 0);

        tutorialProgress = pref.getInt("tutorial_progress", 0);

        notificationEnabled = (pref.getInt("notification_enabled", 1) == 1);

        confirmCashUse = (pref.getInt("confirm_cash_use", 1) == 1);

        roadBuildSnap = (pref.getInt("road_build_snap", 0) == 1);

        lastTransactionId = pref.getInt("last_transaction_id", 0);

        if (installTime == 0L) {
            installTime = System.currentTimeMillis();
        }

        // Runs only when no android_id is stored, so once a key is saved every later call keeps
        // it.
        if (androidId.length() == 0) {
            String key = null;

            // 고유값 얻기.
            String aid = Settings.Secure.getString(
                    getContentResolver(), Settings.Secure.ANDROID_ID);

            // 9774d56d682e549c는 사용하지 않는다.
            if (aid != null && aid.equalsIgnoreCase("9774d56d682e549c"))
                aid = null;

            // 유효한 값을 얻지 못했다면 MAC 주소를 사용한다.
            if (aid == null || aid.length() == 0) {
                // The network hardware address is used only when ANDROID_ID is null, empty or the
                // excluded value.
                String macAddress = ParkUtils.readEthernetAddress();

                // 일정한 접두어를 붙여서 해시한다.
                if (macAddress != null) {
                    // The prefixed address is hashed and the first 14 hex characters follow S1,
                    // giving a 16-character key.
                    byte[] array = ParkUtils.md5("Exception" + macAddress);

                    if (array != null) {
                        String hash = ParkUtils.toHex(array);
                        if (hash != null)
                            key = "S1" + hash.substring(0, 14);
                    }
                }
            } else {
                // A usable ANDROID_ID is kept as is, without a prefix.
                key = aid;
            }

            // 모든 값을 가져올 수 없다면 UUID를 생성한다.
            if (key == null || key.length() == 0) {
                // Last resort: a random UUID without dashes is 32 hex characters, of which the
                // first 14 follow S2, again 16 characters; being random, it differs each time this
                // branch runs.
                final UUID uuid = UUID.randomUUID();

                aid = uuid.toString().replace("-", "");

                key = "S2" + aid.substring(0, 14);
            }

            // Committed at once so the next loadPreferences finds a stored value and skips this
            // block.
            androidId = key;

            // 설정값에 저장.
            SharedPreferences.Editor pe = getSharedPreferences("preference-option", MODE_PRIVATE).edit();
            pe.putString("android_id", androidId);
            pe.commit();
        }
    }

    /**
     * 환경 설정값 저장.
     */
    public final void savePreferences() {
        // Writes only the five toggles; identity, credentials and counters go through their own
        // methods.
        SharedPreferences.Editor pe = getSharedPreferences("preference-option", MODE_PRIVATE).edit();
        pe.putInt("music_enabled", musicEnabled ? 1 : 0);
        pe.putInt("sound_enabled", soundEnabled ? 1 : 0);
        pe.putInt("notification_enabled", notificationEnabled ? 1 : 0);
        pe.putInt("confirm_cash_use", confirmCashUse ? 1 : 0);
        pe.putInt("road_build_snap", roadBuildSnap ? 1 : 0);
        pe.commit();
    }

    /**
     * 멤버 인증 정보 저장.
     */
    public final void saveMemberCredentials(String sid, String password) {
        // Updates the fields and the stored keys together, so a later loadPreferences returns
        // these same values.
        memberSid = sid;
        memberPassword = password;

        SharedPreferences.Editor pe = getSharedPreferences("preference-option", MODE_PRIVATE).edit();
        pe.putString("member_sid", memberSid);
        pe.putString("member_pwd", memberPassword);
        pe.commit();
    }

    /**
     * 플레이어의 이름/전화번호/이메일 정보 저장.
     */
    public final void savePlayerInfo(String playerName, String phoneNum, String emailAddr) {
        this.playerName = playerName;
        this.phoneNumber = phoneNum;
        this.emailAddress = emailAddr;

        SharedPreferences.Editor pe = getSharedPreferences("preference-option", MODE_PRIVATE).edit();
        pe.putString("player_name", this.playerName);
        pe.putString("phone_number", this.phoneNumber);
        pe.putString("email_address", this.emailAddress);
        pe.commit();

    }

    /**
     * Like setTutorialProgress and setLastTransactionId, assigns the field and then synchronously
     * commits its single key on the calling thread.
     */
    public final void setHelpSceneCount(int cnt) {
        helpSceneCount = cnt;

        SharedPreferences.Editor pe = getSharedPreferences("preference-option", MODE_PRIVATE).edit();
        pe.putInt("help_scene_count", helpSceneCount);
        pe.commit();
    }

    public final void setTutorialProgress(int progress) {
        tutorialProgress = progress;

        SharedPreferences.Editor pe = getSharedPreferences("preference-option", MODE_PRIVATE).edit();
        pe.putInt("tutorial_progress", tutorialProgress);
        pe.commit();
    }

    public final void setLastTransactionId(int id) {
        lastTransactionId = id;

        SharedPreferences.Editor pe = getSharedPreferences("preference-option", MODE_PRIVATE).edit();
        pe.putInt("last_transaction_id", lastTransactionId);
        pe.commit();
    }

    /**
     * 외부 저장소의 /Android/data/패키지명/ 경로.
     */
    public final String getExternalDataDir() {
        // Built from the external storage root and ending in a slash so a file name can be
        // appended directly; no folder is created here.
        String filesDir = Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/Android/data/" + getPackageName() + "/";

        return filesDir;
    }

    /**
     * 외부 저장소의 /Android/obb/패키지명/ 경로.
     */
    public final String getExternalObbDir() {
        // Same construction as getExternalDataDir with obb in place of data.
        String obbDir = Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/Android/obb/" + getPackageName() + "/";

        return obbDir;
    }

    /**
     * 비트맵을 저장한다.
     *
     * @param bmp
     * @return 저장 성공 여부.
     */
    public final boolean saveUploadPhoto(Bitmap bmp) {
        boolean result = false;

        // The name is fixed, so each save overwrites the previous photo.
        String path = getExternalDataDir() + "upload_photo";

        File file = new File(path);
        File parent = file.getParentFile();
        // If the folders cannot be made, opening the stream throws FileNotFoundException and the
        // method returns false.
        if (parent != null) {
            if (!parent.exists())
                parent.mkdirs();
        }

        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            // Encoded as JPEG at quality 95 before the stream is synced and closed.
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, os);
            ParkUtils.syncAndClose(os);
            result = true;
        } catch (FileNotFoundException e) {
        }

        return result;
    }

    /**
     * raw 리소스를 이름으로 연다.
     */
    public final InputStream openRawByName(String name) {
        // getIdentifier returns 0 for an unknown name, so a missing raw resource yields null
        // instead of an exception.
        int id = getResources().getIdentifier(name, "raw", getPackageName());
        InputStream stream = (id > 0) ? getResources().openRawResource(id) : null;
        return stream;
    }

    /**
     * 비트맵 생성 핸들러.
     */
    public final Bitmap createBitmapFromResource(int resId, int minDp, float uiScale) {
        Bitmap bitmap = null;

        if (resId != 0) {
            decodeOptions.inJustDecodeBounds = false;
            decodeOptions.inSampleSize = 1;
            decodeOptions.inDensity = 320;

            // BitmapFactory scales by inTargetDensity / inDensity: minDp 160 with uiScale 2.0
            // gives 320, full size, while uiScale 1.0 gives 160, half size.
            int size = (int) (minDp * uiScale);
            decodeOptions.inTargetDensity = size;
            decodeOptions.inScaled = true;

            try {
                // Throwing here runs exactly the same handling as a real allocation failure.
                if (forceOutOfMemory)
                    throw new OutOfMemoryError();

                InputStream stream = null;
                // Ids with every bit of mask 0x7f800000 set are not ordinary resources;
                // resourceNameById maps them to a file name read from a packaged file.
                if ((resId & 0x7f800000) == 0x7f800000) {
                    String imgFileName = gameDataLoader.resourceNameById(resId);

                    // If apkZip is null or has no such entry, stream stays null and the result is
                    // null.
                    if (ResourceIds.IS_DEFAULT_TYPE) {
                        if (apkZip != null) {
                            ZipEntry zipEntry = apkZip.getEntry(imgFileName);
                            if (zipEntry != null)
                                stream = apkZip.getInputStream(zipEntry);
                        }
                    } else {
                        // The last four characters of the name are replaced with .isb, so a name
                        // such as tile.png opens tile.isb from assets.
                        AssetManager assetMgr = getAssets();
                        if (assetMgr != null && imgFileName != null)
                            stream = assetMgr.open(imgFileName.substring(0, imgFileName.length() - 4) + ".isb");
                    }

                    if (stream != null) {
                        // The finally block closes the wrapper even when decodeStream throws
                        // OutOfMemoryError.
                        PngHeaderStream pngStream = new PngHeaderStream(stream);

                        try {
                            // 첫 바이트를 건너뛴다.
                            pngStream.read();

                            bitmap = BitmapFactory.decodeStream(pngStream, null, decodeOptions);
                        } finally {
                            // Closes stream too.
                            pngStream.close();
                        }
                    }
                } else {
                    // Ordinary resource ids use decodeResource with the same scaling options.
                    bitmap = BitmapFactory.decodeResource(this.getResources(), resId, decodeOptions);
                }

                // A successful decode clears outOfMemory but leaves memoryPressure set until
                // preloadSounds resets it.
                if (bitmap != null)
                    outOfMemory = false;
            } catch (OutOfMemoryError e) {
                // Catching the error hands the caller null instead of ending the process, and both
                // flags stay set for other code to read.
                outOfMemory = true;
                memoryPressure = true;
            } catch (Exception e) {
                // getAssets().open()에서 파일이 없을 때 FileNotFoundException이 발생.
                Log.d("ThemePark", "createBitmapFromResource. " + e.toString());
            }

            // out of memory or other reason.
            if (bitmap == null) {
                // 3초 뒤에 다시 시도하는 것으로 설정.
                bitmapRetryTime = System.currentTimeMillis() + 3000L;
            }
        }

        // resId 0 returns null at once without setting bitmapRetryTime.
        return bitmap;
    }

    /**
     * 로컬 노티피케이션을 스케줄링 한다.
     *
     * @param ticker 상태 바와 노티피케이션 제목에 보여지는 내용.
     * @param desc   노티피케이션 세부 정보에 보여지는 내용.
     * @param millis 알람 시각.
     */
    public final void scheduleNotification(String ticker, String desc, long millis) {
        // The extra keys must match those AlarmNotificationReceiver reads; ticker is used as the
        // title as well.
        Intent intent = new Intent(ApplicationMain.this, AlarmNotificationReceiver.class);

        intent.putExtra("noti_ticker", ticker);
        intent.putExtra("noti_title", ticker);
        intent.putExtra("noti_text", desc);

        // Request code 0 means one alarm slot. set() with an equal PendingIntent replaces the
        // earlier alarm; FLAG_UPDATE_CURRENT puts this call's extras into a PendingIntent that
        // already exists (cancelNotifications makes one without extras).
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Context appContext = getApplicationContext();
        AlarmManager manager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP treats millis as wall-clock time since the epoch and wakes the device at that
        // moment.
        manager.set(AlarmManager.RTC_WAKEUP, millis, pending);
    }

    /**
     * 노티피케이션 취소 요청을 처리한다.
     */
    public final void cancelNotifications() {
        // Removes every notification this app has posted, then cancels the pending alarm;
        // exceptions from cancelAll are swallowed so the alarm is still cancelled.
        Object obj = getSystemService(Context.NOTIFICATION_SERVICE);
        if (obj != null && obj instanceof NotificationManager) {
            NotificationManager manager = (NotificationManager) obj;

            try {
                manager.cancelAll();
            } catch (NullPointerException | SecurityException e) {
            }
        }

        // Intent matching ignores extras, so this intent with the same component and request code
        // 0 finds the PendingIntent made by scheduleNotification.
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmNotificationReceiver.class),
                0);

        AlarmManager manager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        manager.cancel(pending);
    }
}
