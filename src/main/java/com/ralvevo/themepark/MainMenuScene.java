package com.ralvevo.themepark;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;

public final class MainMenuScene extends Scene
{
    // game logics
    private volatile boolean               logosLoaded      = false;
    /**
     * Phase flags are declared volatile, so a write made on one thread is seen by reads on
     * another. logoFadingIn and logoHolding mark the two logo phases; onDraw ends each phase and
     * raises the next.
     */
    private volatile boolean               logoFadingIn     = false;
    private volatile boolean               logoHolding      = false;
    /**
     * Raised by onDraw when the second logo phase ends and consumed once by onUpdate, which builds
     * the menu sprites and sends the load command.
     */
    private volatile boolean               buildPending     = false;
    /**
     * True between the menu build and the begin-menu message; meanwhile onDraw shows the
     * illustration with the loading bar.
     */
    private volatile boolean               loadingVisible   = false;
    /**
     * Set by the begin-menu message; together with buttonsVisible it gates both menu drawing and
     * touch handling.
     */
    private volatile boolean               menuReady        = false;
    /**
     * Once startGame sets this, onDraw leaves the screen black.
     */
    private volatile boolean               gameStarting     = false;
    private volatile boolean               buttonsVisible   = false;
    /**
     * Toggled by messages; while true, onDraw returns before drawing anything and onTouch returns
     * false.
     */
    private volatile boolean               paused           = false;
    /**
     * Set by onDownloadComplete; while true, each onUpdate polls the download status until it
     * reports the finished text.
     */
    private volatile boolean               downloadPending  = false;
    /**
     * Cached in the constructor, so touch handling and the download poll need no resource lookup.
     */
    private String                         memberNotExistText = null;
    private String                         downloadFinishedText = null;
    
    // shared resource
    private ParkGame                   messageBox       = null;
    
    // states
    private long                           fadeStartTime2   = 0L;
    /**
     * Guards the sprite bitmaps and gameStarting against onDraw; releaseBitmaps and startGame take
     * it as well.
     */
    private Object                         lock             = new Object();
    private Paint                          paint            = new Paint();
    
    // graphics
    private Sprite                         logoSprite       = null;
    private Sprite                         voozLogoSprite   = null;
    private Sprite                         copyrightSprite  = null;
    private Sprite                         illustSprite     = null;
    private StateSprite                    loadingBarSprite = null;
    private Sprite                         titleSprite      = null;
    private Sprite                         playButton       = null;
    private Sprite                         moreGamesButton  = null;
    private Sprite                         helpButton       = null;
    private Sprite                         noticeButton     = null;
    private Sprite                         serialButton     = null;
    
    public MainMenuScene(ApplicationMain app, ActivityMain activity)
    {
        super(app, activity);
        
        // cache some strings.
        Resources res = app.getResources();
        this.memberNotExistText = res.getString(R.string.dialog_alert_member_not_exist);
        this.downloadFinishedText = res.getString(R.string.expansion_resource_download_finished);
        
        paint.setAntiAlias(true);
    }
    
    /**
     * The message box is optional: every use below checks it for null, so dialogs and download
     * progress text are just skipped while it is unset.
     */
    public final void setMessageBox(ParkGame messageBox)
    {
        this.messageBox = messageBox;
    }
    
    //
    // overrides of Screen
    //
    
    @Override
    protected final void onAttach()
    {
        // Every phase flag is reset so a reattached scene replays the logos from the start; paused
        // and downloadPending keep their values.
        logosLoaded = false;
        logoFadingIn = false;
        logoHolding = false;
        loadingVisible = false;
        menuReady = false;
        buttonsVisible = false;
        gameStarting = false;
        
        // Sprites start without bitmaps; onUpdate fills them in as each phase begins, and onDraw
        // draws a sprite only once its phase flag is set.
        logoSprite = new Sprite(null);
        voozLogoSprite = new Sprite(null);
        copyrightSprite = new Sprite(null);
        illustSprite = new Sprite(null);
        loadingBarSprite = new StateSprite(null);
        titleSprite = new Sprite(null);
        playButton = new Sprite(null);
        
        // The more-games button exists only for TYPE_GOOGLE, so every other use checks it for null.
        if (ResourceIds.DEFAULT_TYPE == ResourceIds.TYPE_GOOGLE)
        {
            moreGamesButton = new Sprite(null);
        }
        
        helpButton = new Sprite(null);
        noticeButton = new Sprite(null);
        serialButton = new Sprite(null);
        
        // onUpdate does its loading only while fading is set.
        fading = true;
    }
    
    /**
     * Shows a confirm popup, refreshes the status strings and stops the download service, then
     * leaves the rest to onUpdate, which polls while downloadPending is set.
     */
    public final void onDownloadComplete()
    {
        if (messageBox != null)
        {
            messageBox.showDialog(ParkGame.TYPE_POPUP, ParkGame.ACTION_CONFIRM);
        }
        
        // update download status strings. used on onUpdate()
        ExpansionManager.loadStatusStrings(app.getResources());
        
        // cancel download service.
        ExpansionManager.cancelDownload();
        
        downloadPending = true;
    }
    
    /**
     * send a command message to main activity.
     */
    private void sendLoadGameCommand()
    {
        Bundle message = new Bundle();
        // startGame queues the same command number; only the subcommand tells the activity whether
        // to load or start.
        message.putInt("cmd", 50842);
        message.putString("subcommand", "load_game");
        activity.queueCommand(message);
    }
    
    //
    // overrides of Screen
    //
    
    @Override
    protected final void onMessage(int messageId, Object data)
    {
        // 70113 opens the menu, 70474 and 70476 pause and resume, and 70479 starts the game
        // directly; other ids are ignored.
        switch (messageId)
        {
            // begin game menu
            case 70113:
                if (illustSprite != null)
                {
                    illustSprite.getPaint().setColorFilter(null);
                }
                
                // The loading bar gives way to the menu, but the menu is drawn only once
                // buttonsVisible has also been set by the build in onUpdate.
                loadingVisible = false;
                menuReady = true;
                
                // A player who has finished the tutorial goes straight to the game without
                // touching Play.
                if (app.tutorialDone)
                {
                    // skip help scene.
                    startGame();
                }
                
                activity.setSurfaceActive(false);
                break;
            
            case 70474:
                paused = true;
                break;
            
            case 70476:
                paused = false;
                break;
            
            // start game without help scene.
            case 70479:
                startGame();
                break;
        }
    }
    
    @Override
    protected final void onUpdate(long nowTime)
    {
        // All work happens only while fading is set, and each block has its own guard: logo
        // loading runs once after attach, the menu build once per buildPending, and the download
        // poll on every update while pending.
        if (fading)
        {
            if (!logosLoaded)
            {
                logoSprite.setBitmap(loadBitmap(R.drawable.ui_logo_ralvevo));
                logoSprite.setPosition(screenWidth * 0.5F - logoSprite.getWidth() * 0.5F, scaleToScreen(90F));
                
                voozLogoSprite.setBitmap(loadBitmap(R.drawable.ui_logo_vooz2));
                voozLogoSprite.setCenter(screenWidth * 0.5F, screenHeight * 0.5F);
                
                copyrightSprite.setBitmap(loadBitmap(R.drawable.ui_logo_copyright));
                copyrightSprite.setCenter(screenWidth * 0.5F, screenHeight - copyrightSprite.getHeight() * 2);
                
                logoFadingIn = true;
                // Zero tells onDraw the fade has not started, so the first logo frame takes its
                // own time as the start.
                fadeStartTime2 = 0L;
                logosLoaded = true;
            }
            
            if (buildPending)
            {
                // Cleared before building, so one trigger builds the menu once.
                buildPending = false;
                
                Bitmap bitmap;
                // The illustration is decoded at 320/400 of the scene scale (scale 2 gives 1.6),
                // then placed flush with the right edge and centred vertically.
                bitmap = app.createBitmapFromResource(R.drawable.ui_main_illust_1424, baseSize, scale * 320F / 400F);
                
                illustSprite.setBitmap(bitmap);
                illustSprite.setPosition(screenWidth - illustSprite.getWidth(), (screenHeight - illustSprite.getHeight()) * 0.5F);
                
                loadingBarSprite.setBitmap(loadBitmap(R.drawable.ui_main_loading_bg));
                loadingBarSprite.setScaleFactor(uiScale);
                loadingBarSprite.setPrimaryLayer(loadBitmap(R.drawable.ui_main_loading_zwoptex), 200L);
                loadingBarSprite.loadPrimaryLayer(app.getResources(), R.raw.ui_main_loading_zwoptex, app.xmlFactory);
                // The loading bar is inset 7.5 scaled pixels from the left and bottom edges.
                loadingBarSprite.setPosition(7.5F * scale, screenHeight - 7.5F * scale - loadingBarSprite.getHeight());
                loadingVisible = true;
                
                titleSprite.setBitmap(loadBitmap(R.drawable.ui_main_icon_title));
                titleSprite.setPosition(scaleToScreen(18F), scaleToScreen(13.5F));
                
                playButton.setBitmap(loadBitmap(R.drawable.ui_main_button_play));
                playButton.setPosition(scaleToScreen(78F), scaleToScreen(223.5F));
                
                // The bottom buttons share one row at a scaled y of 405, each starting where the
                // previous one ended. Without the more-games button the row starts with help at x
                // 0; with widths of 120, help, notice and serial land at 0, 120 and 240.
                float x = 0F;
                
                if (moreGamesButton != null)
                {
                    moreGamesButton.setBitmap(loadBitmap(R.drawable.ui_main_button_moregames));
                    moreGamesButton.setPosition(x, scaleToScreen(405F));
                    x += moreGamesButton.getWidth();
                }
                
                helpButton.setBitmap(loadBitmap(R.drawable.ui_main_button_help));
                helpButton.setPosition(x, scaleToScreen(405F));
                x += helpButton.getWidth();
                
                noticeButton.setBitmap(loadBitmap(R.drawable.ui_main_button_notice));
                noticeButton.setPosition(x, scaleToScreen(405F));
                x += noticeButton.getWidth();
                
                serialButton.setBitmap(loadBitmap(R.drawable.ui_main_button_serial));
                serialButton.setPosition(x, scaleToScreen(405F));
                
                // Menu drawing and touch wait for both this flag and menuReady, so the build and
                // the begin-menu message may arrive in either order.
                buttonsVisible = true;
                
                // ask main activity to load the game.
                sendLoadGameCommand();
            }
            
            if (downloadPending)
            {
                String statusText = ExpansionManager.getDownloadStatus(app);
                
                // Only an exact match with this literal ends the poll; any other text, including
                // progress, goes to the message box instead.
                if (statusText.compareTo("Resource File Download Finished.") == 0)
                {
                    activity.showAlert(downloadFinishedText, true);
                    
                    // Clearing the pending flag here means the finished alert and the load command
                    // are sent only once.
                    ExpansionManager.cancelDownload();
                    downloadPending = false;
                    
                    sendLoadGameCommand();
                }
                else
                {
                    // informative progress
                    if (messageBox != null)
                    {
                        messageBox.setDialogText(statusText);
                    }
                }
            }
        }
    }
    
    /**
     * Drops every sprite bitmap under the lock, so this never runs while onDraw is drawing, then
     * clears the application's memory flags. It dereferences the sprites made in onAttach, so it
     * must not be called before that.
     */
    public final void releaseBitmaps()
    {
        synchronized (lock)
        {
            logoSprite.setBitmap((Bitmap)null);
            voozLogoSprite.setBitmap((Bitmap)null);
            copyrightSprite.setBitmap((Bitmap)null);
            illustSprite.setBitmap((Bitmap)null);
            loadingBarSprite.setBitmap((Bitmap)null);
            titleSprite.setBitmap((Bitmap)null);
            playButton.setBitmap((Bitmap)null);
            
            if (moreGamesButton != null)
            {
                moreGamesButton.setBitmap((Bitmap)null);
            }
            
            helpButton.setBitmap((Bitmap)null);
            noticeButton.setBitmap((Bitmap)null);
            serialButton.setBitmap((Bitmap)null);
        }
        
        app.outOfMemory = false;
        app.memoryPressure = false;
    }
    
    /**
     * Returns false only while paused; otherwise the event counts as handled, even when it is
     * dropped.
     */
    @Override
    public final boolean onTouch(int action, int id, float x, float y)
    {
        // input events are not handled while paused
        if (paused)
        {
            return false;
        }
        
        // drop input event until game is ready.
        if (!menuReady || !buttonsVisible)
        {
            // Touches before the menu is shown are consumed and ignored.
            return true;
        }
        
        // handle touch events here.
        switch (action)
        {
            // Only touch-down is acted on, and the else-if chain gives the touch to the first
            // matching button, so where buttons overlap the earlier check wins.
            case MotionEvent.ACTION_DOWN:
                if (moreGamesButton != null && moreGamesButton.containsPoint(x, y))
                {
                    app.playSound(R.raw.sound_button_click);
                    
                    try
                    {
                        // open publisher search in the store
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Opens a store search by publisher in a new task; if no activity handles
                        // the market scheme, a message is shown instead.
                        intent.setData(Uri.parse("market://search?q=pub:\"Sample Works\""));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        activity.showMessage("Google Play Store not found.");
                    }
                }
                else if (helpButton != null && helpButton.containsPoint(x, y))
                {
                    app.playSound(R.raw.sound_button_click);
                    openHelp(false);
                }
                else if (noticeButton != null && noticeButton.containsPoint(x, y))
                {
                    app.playSound(R.raw.sound_button_click);
                    
                    // The notice opens only when the activity allows an action and a notice URL is
                    // known; otherwise the touch only plays the click.
                    if (activity.checkActionAllowed() && app.gameDataManager.noticeLastUrl != null)
                    {
                        activity.showFloatingText(app.gameDataManager.noticeLastUrl, app.gameDataManager.noticeLastPageWidth);
                    }
                }
                else if (serialButton != null && serialButton.containsPoint(x, y))
                {
                    app.playSound(R.raw.sound_button_click);
                    
                    // open a wait dialog.
                    if (activity.checkActionAllowed())
                    {
                        activity.showWaitDialog();
                        
                        NetworkClient worker = activity.getNetworkThread();
                        if (worker != null)
                        {
                            worker.requestSynchronize(false, true, null, null);
                        }
                    }
                }
                else if (playButton != null && playButton.containsPoint(x, y))
                {
                    app.playSound(R.raw.sound_button_click);
                    
                    // Play requires the help scene to have been seen at least once, so a
                    // first-time player goes through help, which then starts the game. A positive
                    // memberSidNotExist blocks the start with an alert.
                    if (app.helpSceneCount > 0)
                    {
                        if (app.gameDataManager.memberSidNotExist > 0)
                        {
                            activity.showAlert(memberNotExistText, false);
                        }
                        else
                        {
                            startGame();
                        }
                    }
                    else
                    {
                        openHelp(true);
                    }
                }
                
                break;
        }
        
        return true;
    }
    
    /**
     * open help scene.
     */
    private void openHelp(boolean start)
    {
        // record that help is seen.
        if (app.helpSceneCount == 0)
        {
            // helpSceneCount only moves from 0 to 1 here; later calls leave it unchanged.
            app.setHelpSceneCount(app.helpSceneCount + 1);
        }
        
        // start help game scene.
        sceneManager.switchScene(GameScene.SLOT_HELP);
        
        if (start)
        {
            // With start set, the help scene receives the same message id that this scene handles
            // as a direct start request.
            sceneManager.sendMessage(GameScene.SLOT_HELP, 70479, null);
        }
    }
    
    /**
     * ask main activity to start the game.
     */
    private void startGame()
    {
        // Queues the start command, then marks gameStarting under the lock, so a frame already
        // being drawn finishes before the menu is blanked.
        Bundle message = new Bundle();
        message.putInt("cmd", 50842);
        message.putString("subcommand", "start_game");
        activity.queueCommand(message);
        
        synchronized (lock)
        {
            this.gameStarting = true;
        }
    }
    
    @Override
    protected final void onDraw(Canvas canvas, long nowTime)
    {
        // While paused nothing is drawn, not even the black clear.
        if (paused)
        {
            return;
        }
        
        canvas.drawColor(Color.BLACK);
        
        synchronized (lock)
        {
            int alpha;
            
            // Once the game is starting, only the black clear above remains.
            if (gameStarting)
            {
                // intentionally draw nothing.
            }
            else if (!logosLoaded)
            {
                // Before the logos load, the frame is plain white, matching the first logo phase's
                // background.
                canvas.drawColor(Color.WHITE);
            }
            else
            {
                if (logoFadingIn)
                {
                    // Each phase times itself from its first drawn frame, so a late first frame
                    // does not shorten the fade.
                    if (fadeStartTime2 == 0L)
                    {
                        fadeStartTime2 = nowTime;
                    }
                    
                    long elapsed = nowTime - fadeStartTime2;
                    if (app.tutorialDone)
                    {
                        // After the tutorial the logos run five times faster: the 3000 ms phase
                        // takes 600 ms of real time.
                        elapsed *= 5L;
                    }
                    
                    // fadeAlpha sets the opacity of the black overlay: opaque at the start and end
                    // of the phase, clear in the middle.
                    alpha = fadeAlpha(elapsed, 3000L);
                    
                    canvas.drawColor(Color.WHITE);
                    logoSprite.draw(canvas, nowTime);
                    canvas.drawARGB(alpha, 0, 0, 0);
                    
                    // Both phase checks run in the same frame, so the frame that ends this phase
                    // also starts the next. That next phase starts with elapsed 0 and is drawn
                    // fully covered by black.
                    if (elapsed > 3000L)
                    {
                        logoFadingIn = false;
                        logoHolding = true;
                        fadeStartTime2 = 0L;
                    }
                }
                
                if (logoHolding)
                {
                    if (fadeStartTime2 == 0L)
                    {
                        fadeStartTime2 = nowTime;
                    }
                    
                    long elapsed = nowTime - fadeStartTime2;
                    if (app.tutorialDone)
                    {
                        elapsed *= 5L;
                    }
                    
                    alpha = fadeAlpha(elapsed, 2000L);
                    
                    canvas.drawARGB(255, 37, 123, 231);
                    voozLogoSprite.draw(canvas, nowTime);
                    copyrightSprite.draw(canvas, nowTime);
                    canvas.drawARGB(alpha, 0, 0, 0);
                    
                    if (elapsed > 2000L)
                    {
                        logoHolding = false;
                        // Ending the second logo hands the work to onUpdate, which builds the menu
                        // on its next run.
                        buildPending = true;
                    }
                }
                
                // Each later layer clears to black first, so only the latest active phase shows.
                if (loadingVisible)
                {
                    canvas.drawColor(Color.BLACK);
                    illustSprite.draw(canvas, nowTime);
                    loadingBarSprite.draw(canvas, nowTime);
                }
                
                if (menuReady && buttonsVisible)
                {
                    canvas.drawColor(Color.BLACK);
                    illustSprite.draw(canvas, nowTime);
                    titleSprite.draw(canvas, nowTime);
                    
                    playButton.draw(canvas, nowTime);
                    
                    if (moreGamesButton != null)
                    {
                        moreGamesButton.draw(canvas, nowTime);
                    }
                    
                    helpButton.draw(canvas, nowTime);
                    noticeButton.draw(canvas, nowTime);
                    serialButton.draw(canvas, nowTime);
                }
            }
        }
    }
    
    /**
     * get fading amount.
     */
    private static int fadeAlpha(long time, long duration)
    {
        // Returns 0 to 255. The value ramps from 255 down to 0 over the first 600 ms, stays 0 in
        // the middle, then rises back to 255 over the last 600 ms and clamps at 255 past the
        // duration. For duration 3000: time 300 gives 255 - 127 = 128, time 1500 gives 0, time
        // 2700 gives 128 and time 3100 gives 255.
        final long base = 600L; // fade length in msec
        long fadeValue = 0L;
        
        // The end ramp is tested first, so when the duration is under 1200 ms and the two ramps
        // overlap, the end ramp decides.
        if (duration - time < base)
        {
            fadeValue = 255 - (int)((duration - time) * 255L / (float)base);
        }
        else if (time < base)
        {
            fadeValue = 255 - (int)(255L * time / (float)base);
        }
        
        fadeValue = Math.max(Math.min(fadeValue, 255L), 0L);
        
        return (int)fadeValue;
    }
}
