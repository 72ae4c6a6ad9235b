/*
 * Drives a tutorial whose steps run in tens from 0 to 210, where 210 means finished. onUpdate
 * shows the dialog text for text steps, and handleCommand advances steps on dialog closes and
 * matching game events. onMessage rejects out-of-step player commands with a notice. Each frame,
 * onDraw queries the game scenes through sceneManager messages; replies that arrive during those
 * sends set stepSatisfied and the pointer target, and the pointer is drawn there. setStep stores
 * every change in the application's tutorial progress.
 */
package com.ralvevo.themepark;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

/**
 * tutorial overlay scene.
 */
public final class TutorialScene extends Scene
{
    /**
     * Only read in create, where it lets a finished step of 210 restart at 0.
     */
    private static boolean tutorialInstanceFlag = false; // static flag
    
    // progress
    private int                tutorialStep     = 0;
    /**
     * Cleared at the start of every onDraw and set by a position message, so the pointer shows
     * only when a target is reported during that frame's queries.
     */
    private boolean            indicatorVisible = false;
    /**
     * Answer slot for onDraw's queries: cleared before each query and set by message 70912.
     */
    private boolean            stepSatisfied    = false;
    
    // shared resource
    private ParkGame       messageBox       = null;
    
    // states
    private Paint              debugPaint       = null;
    
    // graphics
    private Sprite             pointerSprite    = null;
    
    // indicator position
    private float              indicatorX       = 0F;
    private float              indicatorY       = 0F;
    
    //
    // statics
    //
    
    public static TutorialScene create(int step, ApplicationMain app, ActivityMain activity)
    {
        // restart a finished tutorial when the flag is set
        if (tutorialInstanceFlag && step == 210)
        {
            step = 0;
        }
        
        // check range
        if (step < 210)
        {
            // Any step below 210, negatives included, gets a new scene; 210 or above returns null.
            // So create(210) returns null unless the flag is set, in which case it returns a scene
            // at step 0.
            TutorialScene tutorial = new TutorialScene(app, activity);
            tutorial.tutorialStep = step;
            
            return tutorial;
        }
        else
        {
            return null;
        }
    }
    
    public static void skipTutorial(ApplicationMain app)
    {
        if (app != null)
        {
            // Jumps the stored progress straight to the finished step without creating a scene.
            app.setTutorialProgress(210);
        }
    }
    
    //
    // constructor and initializer
    //
    
    private TutorialScene(ApplicationMain app, ActivityMain activity)
    {
        super(app, activity);
    }
    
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
        // The pointer bobs: it rises by 30 scaled pixels over 500 ms, then drops back over the
        // next 500 ms, and the sprite loops the pair.
        float dropDistance = 30F * scale;
        
        AnimationSet animation = new AnimationSet(false);
        Animation anim;
        
        anim = new TranslateAnimation(0F, 0F, 0F, -dropDistance);
        anim.setDuration(500L);
        
        animation.addAnimation(anim);
        
        anim = new TranslateAnimation(0F, 0F, -dropDistance, 0F);
        // The start offset makes the return move play after the rise rather than alongside it.
        anim.setStartOffset(500L);
        anim.setDuration(500L);
        
        animation.addAnimation(anim);
        
        pointerSprite = new Sprite(loadBitmap(R.drawable.ui_turorial_pointer));
        pointerSprite.setAnimation(animation);
        pointerSprite.enableLooping();
        pointerSprite.restart();
        
        // onDraw does nothing until fading is set here.
        fading = true;
    }
    
    @Override
    protected final void onMessage(int messageId, Object data)
    {
        // Command checks apply only before step 210. The allowed value depends on the step; a
        // rejected command is reported to the matching scene slot under the same message id, and
        // the tutorial notice is shown.
        int cmd = 0;
        boolean isReplaceTarget = false;
        
        switch (messageId)
        {
            case 70927:
                // For this id only step 100 restricts commands; at every other step all commands
                // pass.
                if (data != null && data instanceof Integer)
                {
                    if (tutorialStep < 210)
                    {
                        cmd = ((Integer)data).intValue();
                        
                        switch (tutorialStep)
                        {
                            // At step 100 only command 4001 passes. Any other command is reported
                            // to SLOT_BUILD_MENU and the notice is shown.
                            case 100:
                                if (cmd != 4001)
                                {
                                    // notify the scene and show the tutorial notice
                                    sceneManager.sendMessage(GameScene.SLOT_BUILD_MENU, 70927, null);
                                    showTutorialText(R.string.tutorial_notice);
                                }
                                break;
                        }
                    }
                }
                
                break;
            
            case 70928:
                if (data != null && data instanceof Integer)
                {
                    if (tutorialStep < 210)
                    {
                        cmd = ((Integer)data).intValue();
                        
                        switch (tutorialStep)
                        {
                            // At 40 and 70 only 7001 is allowed, at 130 and 180 only 4001, and at
                            // any other step every command is rejected.
                            case 40:
                                if (cmd != 7001)
                                {
                                    isReplaceTarget = true;
                                }
                                break;
                            case 70:
                                if (cmd != 7001)
                                {
                                    isReplaceTarget = true;
                                }
                                break;
                            case 130:
                                if (cmd != 4001)
                                {
                                    isReplaceTarget = true;
                                }
                                break;
                            case 180:
                                if (cmd != 4001)
                                {
                                    isReplaceTarget = true;
                                }
                                break;
                            default:
                                isReplaceTarget = true;
                                break;
                        }
                        
                        if (isReplaceTarget)
                        {
                            // notify the scene and show the tutorial notice
                            sceneManager.sendMessage(GameScene.SLOT_BUILDING_INFO, 70928, null);
                            showTutorialText(R.string.tutorial_notice);
                        }
                    }
                }
                
                break;
            
            case 70919:
                if (data != null && data instanceof Long)
                {
                    long message = ((Long)data).longValue();
                    if (message != 0L)
                    {
                        // The long packs x in its high int and y in its low int; zero means no
                        // target and is ignored.
                        float x = ParkUtils.getHighInt(message);
                        float y = ParkUtils.getLowInt(message);
                        
                        indicatorX = x;
                        indicatorY = y;
                        indicatorVisible = true;
                    }
                }
                
                break;
            
            case 70912:
                stepSatisfied = true;
                break;
            
            case 70929:
                if (data != null && data instanceof Integer)
                {
                    if (tutorialStep < 210)
                    {
                        cmd = ((Integer)data).intValue();
                        
                        // The step does not matter here: before 210, any value other than 4001 is
                        // rejected.
                        if (cmd != 4001)
                        {
                            isReplaceTarget = true;
                        }
                        
                        if (isReplaceTarget)
                        {
                            // notify main scene and show the tutorial notice
                            sceneManager.sendMessage(GameScene.SLOT_MAIN, 70929, null);
                            showTutorialText(R.string.tutorial_notice);
                        }
                    }
                }
                
                break;
            
            // tutorial cancelled in game.
            case 70993:
                // set exit step
                setStep(210);
                break;
        }
    }
    
    @Override
    public final void onUpdate(long nowTime)
    {
        // Step 0 moves to 10 on the first update. Text steps request their dialog on every update,
        // but showTutorialText does nothing while a dialog is open, so each text appears once and
        // stays until closed; handleCommand then advances the step. Action steps have no case
        // here.
        switch (tutorialStep)
        {
            case 0:
                setStep(10);
                break;
            
            case 10:
                showTutorialText(R.string.tutorial_01);
                break;
                
            case 20:
                showTutorialText(R.string.tutorial_02);
                break;
                
            case 30:
                showTutorialText(R.string.tutorial_03);
                break;
                
            case 50:
                showTutorialText(R.string.tutorial_05);
                break;
                
            case 60:
                showTutorialText(R.string.tutorial_06);
                break;
                
            case 80:
                showTutorialText(R.string.tutorial_10);
                break;
                
            case 90:
                showTutorialText(R.string.tutorial_11);
                break;
                
            case 110:
                showTutorialText(R.string.tutorial_16);
                break;
                
            case 120:
                showTutorialText(R.string.tutorial_17);
                break;
                
            case 140:
                showTutorialText(R.string.tutorial_21);
                break;
                
            case 160:
                showTutorialText(R.string.tutorial_23);
                break;
            
            case 170:
                showTutorialText(R.string.tutorial_24);
                break;
            
            case 190:
                showTutorialText(R.string.tutorial_28);
                break;
            
            case 200:
                showTutorialText(R.string.tutorial_29);
                break;
        }
    }
    
    /**
     * handle a command bundle and advance the tutorial step.
     */
    public final void handleCommand(Bundle message)
    {
        String subCommand = null;
        // A bundle without a subcommand is ignored. A missing category reads as 0 and matches no
        // event case.
        subCommand = message.getString("subcommand");
        if (subCommand == null)
        {
            return;
        }
        
        int uniqueId = message.getInt("category");
        
        if (subCommand.compareTo("dialog_closed") == 0)
        {
            // Closing a dialog advances each text step by 10; at the action steps 40, 70, 100,
            // 130, 150 and 180 a close has no effect.
            switch (tutorialStep)
            {
                case 10:
                    setStep(20);
                    break;
                    
                case 20:
                    setStep(30);
                    break;
                    
                case 30:
                    setStep(40);
                    break;
                    
                case 50:
                    setStep(60);
                    break;
                    
                case 60:
                    setStep(70);
                    break;
                    
                case 80:
                    setStep(90);
                    break;
                    
                case 90:
                    setStep(100);
                    break;
                    
                case 110:
                    setStep(120);
                    break;
                    
                case 120:
                    setStep(130);
                    break;
                    
                case 140:
                    setStep(150);
                    break;
                    
                case 160:
                    setStep(170);
                    break;
                
                case 170:
                    setStep(180);
                    break;
                
                case 190:
                    setStep(200);
                    break;
                
                case 200:
                    setStep(210);
                    break;
            }
        }
        else if (subCommand.compareTo("construct_started") == 0)
        {
            // Events advance an action step only when both step and category match: 100300 at 40
            // and 70, and 100200 at 100, 130, 150 and 180. For example, construct_started with
            // category 100200 at step 100 moves to 110.
            if (uniqueId == 100200 && tutorialStep == 100)
            {
                setStep(110);
            }
        }
        else if (subCommand.compareTo("construct_finished") == 0)
        {
            if (uniqueId == 100200 && tutorialStep == 130)
            {
                setStep(140);
            }
        }
        else if (subCommand.compareTo("operate_begin") == 0)
        {
            if (uniqueId == 100300 && tutorialStep == 40)
            {
                setStep(50);
            }
            else if (uniqueId == 100200 && tutorialStep == 150)
            {
                setStep(160);
            }
        }
        else if (subCommand.compareTo("collect_done") == 0)
        {
            if (uniqueId == 100300 && tutorialStep == 70)
            {
                setStep(80);
            }
            else if (uniqueId == 100200 && tutorialStep == 180)
            {
                setStep(190);
            }
        }
    }
    
    /**
     * set local data and commit.
     * @param step new tutorial step
     */
    private void setStep(int step)
    {
        // The stored progress is updated on every change, including the jump to 210 when the
        // tutorial is cancelled in game.
        this.tutorialStep = step;
        
        if (app != null)
        {
            app.setTutorialProgress(tutorialStep);
        }
    }
    
    /**
     * show specified tutorial text.
     * @param resourceId string resource id
     */
    private void showTutorialText(int resourceId)
    {
        String text = null;
        
        // Shows nothing while a dialog is already open, or when the app or message box is missing;
        // this is what lets onUpdate call it on every update.
        if (app != null && messageBox != null && !messageBox.hasDialog())
        {
            text = app.getResources().getString(resourceId);
            
            messageBox.showDialog(ParkGame.TYPE_LEVELUP, ParkGame.DIALOG_TUTORIAL);
            messageBox.setDialogText(text);
            messageBox.showTutorial();
        }
    }
    
    @Override
    protected final void onDraw(Canvas canvas, long nowTime)
    {
        if (!fading)
        {
            return;
        }

        // pointer is hidden while any dialog or panel is shown.
        if (messageBox != null)
        {
            if (!messageBox.hasDialog() && !messageBox.isPanelVisible())
            {
                pointerSprite.setVisible(true);
            }
            else
            {
                pointerSprite.setVisible(false);
            }
        }

        // Reset each frame; a position message sent back during the queries below sets it again
        // before drawPointer runs.
        indicatorVisible = false;

        switch (tutorialStep)
        {
            case 40:
                // Each action step clears stepSatisfied and then sends a query, so the test right
                // after the send sees only a 70912 reply delivered within that send.
                stepSatisfied = false;
                sceneManager.sendMessage(GameScene.SLOT_BUILDING_INFO, 70909, "is_building_detail_open");

                // At 40, with the building detail open, the building info scene is sent this
                // scene. Otherwise, when the main scene is current, the main scene gets a mascot
                // target request.
                if (stepSatisfied)
                {
                    sceneManager.sendMessage(GameScene.SLOT_BUILDING_INFO, 70931, this);
                }
                else if (sceneManager.isCurrentScene(GameScene.SLOT_MAIN))
                {
                    sceneManager.sendMessage(GameScene.SLOT_MAIN, 70917, "mascot_ready");
                    drawPointer(canvas, nowTime);
                }

                drawPointer(canvas, nowTime);
                break;

            case 70:
                stepSatisfied = false;
                sceneManager.sendMessage(GameScene.SLOT_BUILDING_INFO, 70909, "is_building_detail_open");

                if (stepSatisfied)
                {
                    sceneManager.sendMessage(GameScene.SLOT_BUILDING_INFO, 70976, "mascot_operating");
                    drawPointer(canvas, nowTime);
                }
                else if (sceneManager.isCurrentScene(GameScene.SLOT_MAIN))
                {
                    sceneManager.sendMessage(GameScene.SLOT_MAIN, 70917, "mascot_operating");
                    drawPointer(canvas, nowTime);
                }
                
                break;

            case 100:
                stepSatisfied = false;
                // If the is_ride_not_exist query gets no 70912 reply, the step jumps to 110
                // without waiting for a construction event.
                sceneManager.sendMessage(GameScene.SLOT_MAIN, 70909, "is_ride_not_exist");

                if (stepSatisfied)
                {
                    // While a ride is still needed, the pointer request goes to the build menu
                    // when it is current, or to the front slot when the main scene is current.
                    if (sceneManager.isCurrentScene(GameScene.SLOT_BUILD_MENU))
                    {
                        sceneManager.sendMessage(GameScene.SLOT_BUILD_MENU, 70956, this);
                        drawPointer(canvas, nowTime);
                    }
                    else if (sceneManager.isCurrentScene(GameScene.SLOT_MAIN))
                    {
                        sceneManager.sendMessage(GameScene.SLOT_FRONT, 70954, this);
                        drawPointer(canvas, nowTime);
                    }
                }
                else
                {
                    setStep(110);
                }

                break;

            case 130:
                stepSatisfied = false;
                sceneManager.sendMessage(GameScene.SLOT_BUILDING_INFO, 70909, "is_building_detail_open");

                if (stepSatisfied)
                {
                    sceneManager.sendMessage(GameScene.SLOT_BUILDING_INFO, 70976, "ride_construction");
                    drawPointer(canvas, nowTime);
                }
                else if (sceneManager.isCurrentScene(GameScene.SLOT_MAIN))
                {
                    sceneManager.sendMessage(GameScene.SLOT_MAIN, 70917, "ride_construction");
                    drawPointer(canvas, nowTime);
                }
                
                break;

            case 150:
                stepSatisfied = false;
                sceneManager.sendMessage(GameScene.SLOT_BUILDING_INFO, 70909, "is_building_detail_open");

                // At 150 the pointer shows only while the building detail is closed and the main
                // scene is current; the operate_begin event then advances the step.
                if (!stepSatisfied && sceneManager.isCurrentScene(GameScene.SLOT_MAIN))
                {
                    sceneManager.sendMessage(GameScene.SLOT_MAIN, 70917, "ride_ready");
                    drawPointer(canvas, nowTime);
                }

                break;

            case 180:
                stepSatisfied = false;
                sceneManager.sendMessage(GameScene.SLOT_BUILDING_INFO, 70909, "is_building_detail_open");

                if (stepSatisfied)
                {
                    sceneManager.sendMessage(GameScene.SLOT_BUILDING_INFO, 70976, "ride_operating");
                    drawPointer(canvas, nowTime);
                }
                else if (sceneManager.isCurrentScene(GameScene.SLOT_MAIN))
                {
                    sceneManager.sendMessage(GameScene.SLOT_MAIN, 70917, "ride_operating");
                    drawPointer(canvas, nowTime);
                }

                break;
        }

        // draw tutorial progress indicator text
        if (SurfaceViewMain.paused)
        {
            // Drawn only while SurfaceViewMain.paused is set: the current step and this frame's
            // indicator position.
            if (debugPaint == null)
            {
                debugPaint = new Paint();
                debugPaint.setAntiAlias(true);
                debugPaint.setColor(0xFF660022);
                debugPaint.setTextSize(scaleToScreen(20F));
            }

            float y = scaleToScreen(340F);
            float step = scaleToScreen(20F);

            canvas.drawText("tutorial prog. " + tutorialStep, 0F, y, debugPaint);
            y += step;
            if (!indicatorVisible)
            {
                canvas.drawText("tutorial indicator. none.", 0F, y, debugPaint);
            }
            else
            {
                canvas.drawText("tutorial indicator. " + indicatorX + " " + indicatorY, 0F, y, debugPaint);
            }
        }
    }

    /**
     * draw the pointer at the indicator position.
     * @param canvas target canvas
     * @param nowTime current time
     */
    private void drawPointer(Canvas canvas, long nowTime)
    {
        // Draws nothing without a reported target. On the left half of the screen the sprite is
        // drawn as is, offset by (-18, -50) scaled. On the right half it is mirrored and offset by
        // -73 in x instead; with width 800 and scale 1, x 500 puts it at 427.
        if (indicatorVisible)
        {
            if (indicatorX < screenWidth * 0.5F)
            {
                pointerSprite.setScale(1F, 1F);
                pointerSprite.setPosition(indicatorX - 18F * scale, indicatorY - 50F * scale);
            }
            else
            {
                pointerSprite.setPosition(indicatorX - 73F * scale, indicatorY - 50F * scale);
                pointerSprite.setScale(-1F, 1F);
            }

            pointerSprite.draw(canvas, nowTime);
        }
    }
}
