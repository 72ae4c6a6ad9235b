/*
 * Draws and runs the in-park heads-up layer. It shows a top bar with gold, cash, guest and
 * experience readouts, a bottom row of menu buttons, a column of up to three notification slots, a
 * friend-park name panel and a tiled construction banner. onAttach builds every sprite and layout
 * position once, and the other methods assume it has already run. Flags set by onMessage, onEvent
 * and onTouch decide which buttons appear, and refreshButtons turns those flags into sprite
 * visibility, so each flag change is followed by a call to it. onTouch turns taps into scene
 * switches, messages and network requests, while onDraw reads game data every frame to paint the
 * readouts.
 */
package com.ralvevo.themepark;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public final class ParkHudLayer extends Scene
{
    // -------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------

    private static final String MAX_LABEL = "MAX";

    /**
     * Length of the three parallel slot arrays, and the bound of every slot loop in this class.
     */
    private static final int SLOT_COUNT = 3;

    /**
     * Slot type codes stored in slotTypes. Zero is not among them and marks an empty slot, and
     * onDraw maps each code to its own side-panel icon.
     */
    private static final int SLOT_ID_COIN = 11;
    private static final int SLOT_ID_CANDY = 12;
    private static final int SLOT_ID_FRIEND_RECOMMEND = 21;
    private static final int SLOT_ID_NEW_POST = 31;

    // -------------------------------------------------------------------
    // State
    // -------------------------------------------------------------------

    private boolean menuOpen = false;
    /**
     * When false, refreshButtons hides every button and onDraw skips the top bar, the slots and
     * the friend panel. The edit button and message 70713 clear it, and message 70712, event 70005
     * and each onAttach set it again.
     */
    private boolean hudVisible = true;
    /**
     * Shows editNewBadge over the inventory button while the own-park menu is open. Messages 70823
     * and 70826 set and clear it.
     */
    private boolean hasNewPost = false;
    /**
     * socialOpen and addFriendOpen matter only while visiting a friend's park. socialOpen adds the
     * board and send-gift buttons, addFriendOpen adds the add-friend button, and message 70391
     * clears both.
     */
    private boolean socialOpen = false;
    private boolean addFriendOpen = false;
    /**
     * Shared by all text and panel drawing in onDraw. Its text size, colour, alignment and style
     * carry over from one draw call to the next.
     */
    private Paint paint = null;

    // Reusable string holders
    private FormattedLong goldText = new FormattedLong("%d");
    private FormattedLong garuText = new FormattedLong("%d");
    private FormattedLong guestText = new FormattedLong("%d");
    private FormattedLong capacityText = new FormattedLong("%d");
    /**
     * Percent holder formatted with "%d%%", so an experience value of 40 renders as "40%".
     */
    private FormattedLong percentText = new FormattedLong("%d%%");

    // Slot arrays (indexed 0-2)
    private Integer[] slotTypes = new Integer[SLOT_COUNT];
    /**
     * Amount passed with a coin or candy message, sent later with requestPlayerGift. Other slot
     * types store 0. Filled slots stay packed at the front of both arrays because addSlot fills
     * the first empty index and removeSlot shifts later entries left.
     */
    private Integer[] slotValues = new Integer[SLOT_COUNT];
    /**
     * Hit areas and draw positions for the three slots. They are allocated in the constructor, set
     * in onAttach and not moved afterwards.
     */
    private RectF[] slotRects = new RectF[SLOT_COUNT];

    /**
     * Scratch rectangle reused for every border and plate drawn in the friend panel.
     */
    private RectF panelRect = new RectF();
    /**
     * Friend thumbnail kept once loadThumbnail succeeds. Null means onDraw tries to load it again,
     * and message 70379 resets it to null.
     */
    private Bitmap cachedBitmap = null;

    // Top status bar elements
    private Sprite goldIcon = null;
    private Sprite garuIcon = null;
    private Sprite touristIcon = null;
    /**
     * guestBar and expBar are drawn clipped to a fill fraction, so only the filled part of each
     * bar appears.
     */
    private Sprite guestBar = null;
    private Sprite levelBg = null;
    private Sprite expBar = null;
    private NumberSprite levelText = null;

    // Bottom area
    private StateSprite constructionBanner = null;

    // Bottom menu buttons
    private Sprite friendButton = null;
    private Sprite goHomeButton = null;
    private Sprite boardButton = null;
    private Sprite addFriendButton = null;
    private Sprite sendGiftButton = null;
    private Sprite systemButton = null;
    private Sprite boardButtonAlt = null;
    private Sprite inventoryButton = null;
    private Sprite editNewBadge = null;
    private Sprite editButton = null;
    private Sprite buildButton = null;
    private Sprite mapButton = null;
    /**
     * Frame 0 is shown while the menu is closed and frame 1 while it is open. refreshButtons picks
     * between them.
     */
    private AnimatedSprite menuToggle = null;
    /**
     * One sprite reused to draw a badge at the top-right corner of every filled slot.
     */
    private Sprite newBadge = null;

    // Side panel item icons
    private Sprite goldItemIcon = null;
    private Sprite candyItemIcon = null;
    private Sprite recommendItemIcon = null;
    private Sprite newPostItemIcon = null;

    // Animations
    private Animation slideInRight = null;
    /**
     * The four slide animations are built in onAttach and used only by animateButtons.
     */
    private Animation slideOutRight = null;
    private Animation slideInBottom = null;
    private Animation slideOutBottom = null;

    // -------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------

    public ParkHudLayer(ApplicationMain app, ActivityMain activity)
    {
        super(app, activity);

        // Every slot starts as type 0 and value 0, so the intValue calls elsewhere never see a
        // null. Each rectangle is allocated once here, and onAttach fills in its coordinates.
        for (int i = 0; i < SLOT_COUNT; i++)
        {
            this.slotTypes[i] = 0;
            this.slotValues[i] = 0;
            this.slotRects[i] = new RectF();
        }

        this.paint = new Paint();
        this.paint.setAntiAlias(true);
    }

    // -------------------------------------------------------------------
    // onAttach
    // -------------------------------------------------------------------

    @Override
    protected void onAttach()
    {
        // Only the HUD visibility is reset on attach. menuOpen, socialOpen, addFriendOpen,
        // hasNewPost and the slot contents keep their earlier values.
        this.hudVisible = true;

        // --- Top status bar ---
        this.goldIcon = new Sprite(this.loadBitmap(R.drawable.ui_main_info_gold));
        this.garuIcon = new Sprite(this.loadBitmap(R.drawable.ui_main_info_garu));
        this.touristIcon = new Sprite(this.loadBitmap(R.drawable.ui_main_info_tourist));
        this.levelBg = new Sprite(this.loadBitmap(R.drawable.ui_main_info_levelbg));

        // The four icon widths are summed, and the leftover screen width is split into five equal
        // gaps: one before each icon and one after the last. For an 800-wide screen and 600 of
        // icons, each gap is 40, gold sits at x 40 and garu at 40 + goldWidth + 40.
        float topW = this.goldIcon.getWidth() + this.garuIcon.getWidth()
                + this.touristIcon.getWidth() + this.levelBg.getWidth();
        float topSpacing = (this.screenWidth - topW) / 5.0F;
        float topY = this.scaleToScreen(4.0F);

        this.goldIcon.setPosition(topSpacing, topY);
        // Each icon's x is its count of gaps, one per icon up to and including itself, plus the
        // widths of the icons to its left.
        this.garuIcon.setPosition(this.goldIcon.getWidth() + 2.0F * topSpacing, topY);
        this.touristIcon.setPosition(3.0F * topSpacing + this.goldIcon.getWidth() + this.garuIcon.getWidth(), topY);
        this.levelBg.setPosition(4.0F * topSpacing + this.goldIcon.getWidth() + this.garuIcon.getWidth() + this.touristIcon.getWidth(), topY);

        this.guestBar = new Sprite(this.loadBitmap(R.drawable.ui_main_info_guestbar));
        // The guest bar is placed at a fixed scaled offset inside the tourist icon, on the same
        // top line as the icons. The experience bar below is placed the same way inside levelBg.
        this.guestBar.setPosition(this.touristIcon.getX() + this.scaleToScreen(33.0F), this.scaleToScreen(4.0F));

        this.expBar = new Sprite(this.loadBitmap(R.drawable.ui_main_info_expbar));
        this.expBar.setPosition(this.levelBg.getX() + this.scaleToScreen(7.0F), this.scaleToScreen(4.0F));

        this.levelText = new NumberSprite(this.loadBitmap(R.drawable.ui_main_info_font), 10);
        this.levelText.setCentered();
        this.levelText.setTightSpacing();
        // The level number is centred at a scaled offset of 190 from the left of levelBg.
        this.levelText.setPosition(this.levelBg.getX() + this.scaleToScreen(190.0F), this.scaleToScreen(16.5F));

        // --- Construction banner (bottom) ---
        this.constructionBanner = new StateSprite(this.loadBitmap(R.drawable.ui_edit_underconstruction_zwoptex_bg));
        this.constructionBanner.setScaleFactor(this.uiScale);
        this.constructionBanner.setPrimaryLayer(this.loadBitmap(R.drawable.ui_edit_underconstruction_zwoptex), 800L);
        this.constructionBanner.loadPrimaryLayer(this.app.getResources(), R.raw.ui_edit_underconstruction_zwoptex, this.app.xmlFactory);
        // The banner is aligned to the bottom edge. onDraw changes only its x when tiling it
        // across the width.
        this.constructionBanner.setPosition(0.0F, this.screenHeight - this.constructionBanner.getHeight());

        // --- Bottom menu buttons ---
        float menuBtnSize = 90.0F * this.scale;
        float menuBtnW = menuBtnSize;
        float menuBtnH = menuBtnSize;
        // Together with the next line, this makes menuSpacing the step between the left edges of
        // seven equal buttons that span the whole width: the gap (width - 7W) / 6 plus W. With
        // width 800 and scale 1, W is 90, the gap is 28.33 and the step is 118.33, so position 6
        // lands at 710, flush with the right edge.
        float menuSpacing = (this.screenWidth - 7.0F * menuBtnW) / 6.0F;
        menuSpacing += menuBtnW;
        float menuBtnY = (this.screenHeight - menuBtnH);

        this.friendButton = new Sprite(this.loadBitmap(R.drawable.ui_play_menu_friend));
        // The friend button takes position 0 in both the own-park and the friend-park layouts.
        this.friendButton.setPosition(0.0F, menuBtnY);

        this.goHomeButton = new Sprite(this.loadBitmap(R.drawable.ui_friend_button_gohome));
        // The go-home button sits on the same spot as the menu toggle at position 6.
        // refreshButtons shows go-home only while visiting and the toggle only in the own park, so
        // the two never appear together.
        this.goHomeButton.setPosition(this.screenWidth - menuBtnW, menuBtnY);

        this.boardButton = new Sprite(this.loadBitmap(R.drawable.ui_play_menu_board));
        // The board and add-friend buttons share position 1 and can both be visible while
        // visiting. onTouch tests the board button first, so it takes a tap on the shared spot.
        this.boardButton.setPosition(menuSpacing, menuBtnY);

        this.addFriendButton = new Sprite(this.loadBitmap(R.drawable.ui_play_menu_addfriend));
        this.addFriendButton.setPosition(menuSpacing, menuBtnY);

        this.sendGiftButton = new Sprite(this.loadBitmap(R.drawable.ui_play_menu_sendgift));
        this.sendGiftButton.setPosition(2.0F * menuSpacing, menuBtnY);

        this.systemButton = new Sprite(this.loadBitmap(R.drawable.ui_play_menu_system));
        // System and the second board button are the own-park buttons at positions 1 and 2. They
        // share those spots with the board and send-gift buttons, which appear only while
        // visiting.
        this.systemButton.setPosition(menuSpacing, menuBtnY);

        this.boardButtonAlt = new Sprite(this.loadBitmap(R.drawable.ui_play_menu_board));
        this.boardButtonAlt.setPosition(2.0F * menuSpacing, menuBtnY);

        this.inventoryButton = new Sprite(this.loadBitmap(R.drawable.ui_play_menu_inventory));
        this.inventoryButton.setPosition(3.0F * menuSpacing, menuBtnY);

        this.editNewBadge = new Sprite(this.sceneManager.getBitmap(R.drawable.ui_play_menu_new));
        // The badge is aligned to the top-right corner of the inventory button.
        this.editNewBadge.setPosition(this.inventoryButton.getX() + this.inventoryButton.getWidth() - this.editNewBadge.getWidth(), this.inventoryButton.getY());

        this.editButton = new Sprite(this.loadBitmap(R.drawable.ui_play_menu_edit));
        this.editButton.setPosition(4.0F * menuSpacing, menuBtnY);

        this.buildButton = new Sprite(this.loadBitmap(R.drawable.ui_play_menu_build));
        this.buildButton.setPosition(5.0F * menuSpacing, menuBtnY);

        this.mapButton = new Sprite(this.loadBitmap(R.drawable.ui_zone_icon_map));
        // The map button is right-aligned, one button height above the bottom row.
        this.mapButton.setPosition(this.screenWidth - this.mapButton.getWidth(), menuBtnY - menuBtnH);

        this.menuToggle = new AnimatedSprite();
        this.menuToggle.addFrame(this.loadBitmap(R.drawable.ui_play_menu_menuopen));
        this.menuToggle.addFrame(this.loadBitmap(R.drawable.ui_play_menu_menuclose));
        this.menuToggle.setPosition(6.0F * menuSpacing, menuBtnY);

        // --- Side panel badges and item icons ---
        this.newBadge = new Sprite(this.sceneManager.getBitmap(R.drawable.ui_play_menu_new));
        this.goldItemIcon = new Sprite(this.loadBitmap(R.drawable.ui_leftmenu_gold));
        this.candyItemIcon = new Sprite(this.loadBitmap(R.drawable.ui_leftmenu_candy));
        this.recommendItemIcon = new Sprite(this.loadBitmap(R.drawable.ui_leftmenu_recommendfriend));
        this.newPostItemIcon = new Sprite(this.loadBitmap(R.drawable.ui_leftmenu_newposting));

        for (int i = 0; i < SLOT_COUNT; i++)
        {
            this.slotRects[i].left = 0.0F;
            // Slots stack downward from the bottom of the gold icon, and each one is the size of
            // the candy icon. With the gold icon's bottom at 60 and an icon 80 tall, the slot tops
            // are 60, 140 and 220.
            this.slotRects[i].top = this.goldIcon.getY() + this.goldIcon.getHeight() + i * this.candyItemIcon.getHeight();
            this.slotRects[i].right = this.slotRects[i].left + this.candyItemIcon.getWidth();
            this.slotRects[i].bottom = this.slotRects[i].top + this.candyItemIcon.getHeight();
        }

        // --- Animations ---
        float slideX = this.menuToggle.getX();
        float slideY = menuBtnH * 2.0F;

        // TranslateAnimation takes fromX, toX, fromY, toY as offsets from each sprite's position.
        // The "in" animations end at offset 0, and the "out" animations start there.
        this.slideInRight = new TranslateAnimation(slideX, 0.0F, 0.0F, 0.0F);
        this.slideInRight.setDuration(200L);
        this.slideOutRight = new TranslateAnimation(0.0F, slideX, 0.0F, 0.0F);
        this.slideOutRight.setDuration(200L);
        this.slideInBottom = new TranslateAnimation(0.0F, 0.0F, slideY, 0.0F);
        this.slideInBottom.setDuration(200L);
        this.slideOutBottom = new TranslateAnimation(0.0F, 0.0F, 0.0F, slideY);
        this.slideOutBottom.setDuration(200L);

        // Visibility is set to match the flags before fading turns on, and fading is what onTouch
        // and onDraw check before doing any work.
        this.refreshButtons();
        this.fading = true;
    }

    @Override
    public void onUpdate(long elapsed)
    {
        if (!this.fading)
        {
        }
    }

    // -------------------------------------------------------------------
    // Internal helpers
    // -------------------------------------------------------------------

    private void refreshButtons()
    {
        // All thirteen button sprites are hidden first, and the branches below only switch sprites
        // on, so any combination of flags starts from a clean state. The slot icons and newBadge
        // are not affected.
        this.friendButton.setVisible(false);
        this.goHomeButton.setVisible(false);
        this.boardButton.setVisible(false);
        this.addFriendButton.setVisible(false);
        this.sendGiftButton.setVisible(false);
        this.systemButton.setVisible(false);
        this.boardButtonAlt.setVisible(false);
        this.inventoryButton.setVisible(false);
        this.editNewBadge.setVisible(false);
        this.editButton.setVisible(false);
        this.buildButton.setVisible(false);
        this.mapButton.setVisible(false);
        this.menuToggle.setVisible(false);

        // No buttons are shown while FieldEditScene.mode is not idle or the HUD is hidden.
        if (FieldEditScene.mode == FieldEditScene.MODE_IDLE && this.hudVisible)
        {
            this.friendButton.setVisible(true);

            // A positive visitedPlayerId means a friend's park is being viewed. onDraw uses the
            // same test, and the slot-tap check in onTouch requires it to be 0.
            if (this.app.gameDataManager.visitedPlayerId > 0)
            {
                // Viewing a friend's park
                this.goHomeButton.setVisible(true);

                if (this.socialOpen)
                {
                    this.boardButton.setVisible(true);
                    this.sendGiftButton.setVisible(true);
                }

                if (this.addFriendOpen)
                {
                    this.addFriendButton.setVisible(true);
                }

                this.mapButton.setVisible(true);
            }
            else
            {
                // Own park
                if (this.menuOpen)
                {
                    this.systemButton.setVisible(true);
                    this.boardButtonAlt.setVisible(true);
                    this.inventoryButton.setVisible(true);

                    if (this.hasNewPost)
                    {
                        this.editNewBadge.setVisible(true);
                    }

                    this.editButton.setVisible(true);
                    this.buildButton.setVisible(true);
                    this.mapButton.setVisible(true);
                }

                // The toggle is shown in the own park whether or not the menu is open. Only its
                // frame changes.
                this.menuToggle.setVisible(true);

                if (!this.menuOpen)
                {
                    this.menuToggle.setCurrentFrame(0);
                }
                else
                {
                    this.menuToggle.setCurrentFrame(1);
                }
            }
        }
    }

    // -------------------------------------------------------------------
    // onMessage
    // -------------------------------------------------------------------

    @Override
    protected void onMessage(int msgId, Object obj)
    {
        // Message ids are compared one by one, and an id not listed here is ignored.
        if (msgId == 70712)
        {
            this.hudVisible = true;
            this.refreshButtons();
        }
        else if (msgId == 70713)
        {
            this.hudVisible = false;
            // Hiding the HUD also closes the menu, so the menu starts closed when the HUD is shown
            // again.
            this.menuOpen = false;
            this.refreshButtons();
        }
        else if (msgId == 70725)
        {
            // A payload that is not an Integer adds no slot.
            if (obj != null && obj instanceof Integer)
            {
                this.addSlot(SLOT_ID_COIN, ((Integer) obj).intValue());
            }
        }
        else if (msgId == 70728)
        {
            if (obj != null && obj instanceof Integer)
            {
                this.addSlot(SLOT_ID_CANDY, ((Integer) obj).intValue());
            }
        }
        else if (msgId == 70730)
        {
            this.addSlot(SLOT_ID_FRIEND_RECOMMEND, 0);
        }
        else if (msgId == 70733)
        {
            // New post - replace existing new-post slot
            for (int i = 0; i < SLOT_COUNT; i++)
            {
                // The scan can stop at the first empty slot because filled slots are packed.
                // Removing the old new-post slot and then adding a fresh one moves it to the end.
                // For example, [31,11,0] becomes [11,0,0] and then [11,31,0]. If all three slots
                // are full of other types, the add drops the new entry.
                if (this.slotTypes[i].intValue() == 0) break;
                int sType = this.slotTypes[i].intValue();
                if (sType == SLOT_ID_NEW_POST)
                {
                    this.removeSlot(i);
                    break;
                }
            }

            this.addSlot(SLOT_ID_NEW_POST, 0);

            // The board-post flag is written, and the profile marked dirty, only when the flag
            // changes from 0 to 1.
            if (this.app.gameDataManager.newBoardPostExist == 0)
            {
                this.app.gameDataManager.newBoardPostExist = 1;
                this.app.gameDataManager.markProfileDirty();
            }
        }
        else if (msgId == 70379)
        {
            // The next friend-panel draw calls loadThumbnail again.
            this.cachedBitmap = null;
        }
        else if (msgId == 70386)
        {
            this.socialOpen = true;
            this.refreshButtons();
        }
        else if (msgId == 70389)
        {
            this.addFriendOpen = true;
            this.refreshButtons();
        }
        else if (msgId == 70391)
        {
            this.socialOpen = false;
            this.addFriendOpen = false;
            this.refreshButtons();
        }
        else if (msgId == 70823)
        {
            this.hasNewPost = true;
            this.refreshButtons();
        }
        else if (msgId == 70826)
        {
            this.hasNewPost = false;
            this.refreshButtons();
        }
        else if (msgId == 70954)
        {
            // Reports the screen centre of the build button, or failing that the menu toggle, to
            // SLOT_TUTORIAL as a packed point. Nothing is sent when neither is visible. The build
            // button is visible only in the player's own park with the menu open.
            Long pos = null;
            if (this.buildButton.isVisible())
            {
                pos = ParkUtils.packInts((int) this.buildButton.getCenterX(), (int) this.buildButton.getCenterY());
                this.sceneManager.sendMessage(GameScene.SLOT_TUTORIAL, 70919, pos);
            }
            else if (this.menuToggle.isVisible())
            {
                pos = ParkUtils.packInts((int) this.menuToggle.getCenterX(), (int) this.menuToggle.getCenterY());
                this.sceneManager.sendMessage(GameScene.SLOT_TUTORIAL, 70919, pos);
            }
        }
    }

    // -------------------------------------------------------------------
    // onEvent
    // -------------------------------------------------------------------

    public void onEvent(int eventType, long data)
    {
        // For event 70005, any nonzero data opens the menu, and the event also shows the HUD.
        // Unlike a toggle tap, this path plays no slide animation.
        if (eventType == 70005)
        {
            if (data == 0L)
            {
                this.menuOpen = false;
            }
            else
            {
                this.menuOpen = true;
            }

            this.hudVisible = true;
            this.refreshButtons();
        }
        else if (eventType == 70109)
        {
            // Re-applies button visibility for the current flags without changing any of them.
            this.refreshButtons();
        }
    }

    /**
     * Callers run refreshButtons first. open tells which way the own-park menu buttons slide, and
     * the map button slides vertically.
     */
    private void animateButtons(boolean open)
    {
        if (open)
        {
            this.systemButton.setAnimation(this.slideInRight);
            this.boardButtonAlt.setAnimation(this.slideInRight);
            this.inventoryButton.setAnimation(this.slideInRight);
            this.editNewBadge.setAnimation(this.slideInRight);
            this.editButton.setAnimation(this.slideInRight);
            this.buildButton.setAnimation(this.slideInRight);
            this.mapButton.setAnimation(this.slideInBottom);
        }
        else
        {
            // By this point refreshButtons has already set these buttons invisible, because
            // menuOpen is false. Each one is given its slide-out animation and then show.
            this.systemButton.setAnimation(this.slideOutRight);
            this.systemButton.show();
            this.boardButtonAlt.setAnimation(this.slideOutRight);
            this.boardButtonAlt.show();
            this.inventoryButton.setAnimation(this.slideOutRight);
            this.inventoryButton.show();

            // The badge gets a slide-out only when hasNewPost is set, since only then was it part
            // of the open menu.
            if (this.hasNewPost)
            {
                this.editNewBadge.setAnimation(this.slideOutRight);
                this.editNewBadge.show();
            }

            this.editButton.setAnimation(this.slideOutRight);
            this.editButton.show();
            this.buildButton.setAnimation(this.slideOutRight);
            this.buildButton.show();
            this.mapButton.setAnimation(this.slideOutBottom);
            this.mapButton.show();
        }

        // All seven sprites are restarted whichever branch ran, including editNewBadge when it was
        // given no new animation.
        this.systemButton.restart();
        this.boardButtonAlt.restart();
        this.inventoryButton.restart();
        this.editNewBadge.restart();
        this.editButton.restart();
        this.buildButton.restart();
        this.mapButton.restart();
    }

    // -------------------------------------------------------------------
    // onTouch
    // -------------------------------------------------------------------

    @Override
    public boolean onTouch(int action, int pointerId, float x, float y)
    {
        // Touches are ignored until onAttach has set fading, and while fadeBitmap is present.
        // Returning false leaves the touch unhandled.
        if (!this.fading || this.fadeBitmap != null)
        {
            return false;
        }

        // Only action 0 is handled. Every other action falls through to return false.
        if (action == 0)
        {
            // Buttons are tested in a fixed order, and the first visible button containing the
            // point handles the tap and returns true. Hidden buttons are skipped, so buttons that
            // share a position never compete unless both are visible.
            if (this.friendButton.isVisible() && this.friendButton.containsPoint(x, y))
            {
                this.app.playSound(R.raw.sound_button_click);

                // The click sound plays and the tap is consumed even when checkActionAllowed
                // refuses. Only the menu change and the scene switch are skipped.
                if (this.activity.checkActionAllowed())
                {
                    this.menuOpen = false;
                    this.sceneManager.switchScene(GameScene.SLOT_FRIENDS);
                    this.refreshButtons();
                }

                return true;
            }

            if (this.goHomeButton.isVisible() && this.goHomeButton.containsPoint(x, y))
            {
                this.app.playSound(R.raw.sound_button_click);
                // Leaves menuOpen and the other flags as they are.
                this.activity.switchTheme(0);
                return true;
            }

            if (this.boardButton.isVisible() && this.boardButton.containsPoint(x, y))
            {
                this.menuOpen = false;
                this.sceneManager.switchScene(GameScene.SLOT_BOARD);
                this.refreshButtons();
                this.app.playSound(R.raw.sound_button_click);
                return true;
            }

            if (this.addFriendButton.isVisible() && this.addFriendButton.containsPoint(x, y))
            {
                this.menuOpen = false;
                // The wait dialog goes up before the request is made. addFriendOpen is cleared, so
                // the add-friend button disappears after one tap.
                this.activity.showWaitDialog();

                NetworkClient netThread = this.activity.getNetworkThread();

                if (netThread != null)
                {
                    netThread.requestFriendAdd(1L);
                }

                this.addFriendOpen = false;
                this.refreshButtons();
                this.app.playSound(R.raw.sound_button_click);
                return true;
            }

            if (this.sendGiftButton.isVisible() && this.sendGiftButton.containsPoint(x, y))
            {
                this.menuOpen = false;
                // The first message goes to SLOT_BUILD_MENU before the scene switch and 70631 after it.
                // This order is kept.
                this.sceneManager.sendMessage(GameScene.SLOT_BUILD_MENU, 70628, Integer.valueOf(ResourceIds.TAB_CASH));
                this.sceneManager.switchScene(GameScene.SLOT_BUILD_MENU);
                this.sceneManager.sendMessage(GameScene.SLOT_BUILD_MENU, 70631, null);
                this.refreshButtons();
                this.app.playSound(R.raw.sound_button_click);
                return true;
            }

            if (this.systemButton.isVisible() && this.systemButton.containsPoint(x, y))
            {
                this.menuOpen = false;
                this.sceneManager.switchScene(GameScene.SLOT_OPTIONS);
                this.refreshButtons();
                this.app.playSound(R.raw.sound_button_click);
                return true;
            }

            if (this.boardButtonAlt.isVisible() && this.boardButtonAlt.containsPoint(x, y))
            {
                this.app.playSound(R.raw.sound_button_click);

                if (this.activity.checkActionAllowed())
                {
                    this.menuOpen = false;
                    this.sceneManager.switchScene(GameScene.SLOT_BOARD);
                    this.refreshButtons();
                }

                return true;
            }

            if (this.inventoryButton.isVisible() && this.inventoryButton.containsPoint(x, y))
            {
                this.menuOpen = false;
                // Inventory and build both message SLOT_BUILD_MENU before switching to it, with
                // 70625 and 70623 respectively.
                this.sceneManager.sendMessage(GameScene.SLOT_BUILD_MENU, 70625, null);
                this.sceneManager.switchScene(GameScene.SLOT_BUILD_MENU);
                this.refreshButtons();
                this.app.playSound(R.raw.sound_button_click);
                return true;
            }

            if (this.editButton.isVisible() && this.editButton.containsPoint(x, y))
            {
                this.menuOpen = false;
                // The edit button hides the HUD and messages SLOT_MAIN. The buttons return through
                // message 70712 or event 70005.
                this.hudVisible = false;
                this.sceneManager.sendMessage(GameScene.SLOT_MAIN, 70003, null);
                this.refreshButtons();
                this.app.playSound(R.raw.sound_button_click);
                return true;
            }

            if (this.buildButton.isVisible() && this.buildButton.containsPoint(x, y))
            {
                this.menuOpen = false;
                this.sceneManager.sendMessage(GameScene.SLOT_BUILD_MENU, 70623, null);
                this.sceneManager.switchScene(GameScene.SLOT_BUILD_MENU);
                this.refreshButtons();
                this.app.playSound(R.raw.sound_button_click);
                return true;
            }

            if (this.mapButton.isVisible() && this.mapButton.containsPoint(x, y))
            {
                this.app.playSound(R.raw.sound_button_click);
                // The map button opens nothing itself. It messages SLOT_DIALOGS and closes the
                // menu.
                this.sceneManager.sendMessage(GameScene.SLOT_DIALOGS, 70461, null);
                this.menuOpen = false;
                this.refreshButtons();
                return true;
            }

            if (this.menuToggle.isVisible() && this.menuToggle.containsPoint(x, y))
            {
                this.app.playSound(R.raw.sound_button_click);

                // The flag flips first, then refreshButtons sets visibility for the new state,
                // then animateButtons runs. The close animation relies on that order.
                if (this.menuOpen)
                {
                    this.menuOpen = false;
                }
                else
                {
                    this.menuOpen = true;
                }

                this.refreshButtons();
                this.animateButtons(this.menuOpen);
                return true;
            }

            // Check side panel slot taps
            if (this.hudVisible && this.app.gameDataManager.visitedPlayerId == 0)
            {
                for (int i = 0; i < SLOT_COUNT; i++)
                {
                    // The first empty slot ends the scan, because nothing filled lies after it.
                    if (this.slotTypes[i].intValue() == 0) break;

                    if (!this.slotRects[i].contains(x, y)) continue;

                    int sType = this.slotTypes[i].intValue();

                    if (sType == SLOT_ID_COIN || sType == SLOT_ID_CANDY)
                    {
                        // If the action is refused, the tap is consumed and the slot is kept, so
                        // it can be tapped again later.
                        if (!this.activity.checkActionAllowed()) return true;

                        this.activity.showWaitDialog();

                        NetworkClient netThread = this.activity.getNetworkThread();

                        if (netThread != null)
                        {
                            // The gift request carries the amount stored when the slot was added.
                            netThread.requestPlayerGift(this.slotValues[i].intValue());
                        }
                    }

                    // These ifs are separate, but the slot types are distinct, so at most one of
                    // the three blocks runs for a slot.
                    if (sType == SLOT_ID_FRIEND_RECOMMEND)
                    {
                        if (!this.activity.checkActionAllowed()) return true;

                        this.sceneManager.switchScene(GameScene.SLOT_FRIENDS);
                        this.sceneManager.sendMessage(GameScene.SLOT_FRIENDS, 70422, null);
                    }

                    if (sType == SLOT_ID_NEW_POST)
                    {
                        if (!this.activity.checkActionAllowed()) return true;

                        this.sceneManager.switchScene(GameScene.SLOT_BOARD);
                    }

                    // After the action, the slot is removed and later slots shift up one place.
                    this.removeSlot(i);
                    return true;
                }
            }

            // Tap elsewhere: toggle menu closed if open
            if (this.menuOpen)
            {
                // Inside this branch menuOpen is true, so the expression always sets it to false
                // and the close animation plays. The method then falls through and returns false,
                // so the tap is still left unhandled.
                this.menuOpen = this.menuOpen ? false : true;
                this.refreshButtons();
                this.animateButtons(this.menuOpen);
            }
        }

        return false;
    }

    // -------------------------------------------------------------------
    // Slot management
    // -------------------------------------------------------------------

    private void addSlot(int slotType, int value)
    {
        // The entry goes into the first empty index. When all three are full, it is dropped
        // without notice. For example, [11,0,0] plus a candy entry gives [11,12,0].
        for (int i = 0; i < SLOT_COUNT; i++)
        {
            if (this.slotTypes[i].intValue() == 0)
            {
                this.slotTypes[i] = slotType;
                this.slotValues[i] = value;
                break;
            }
        }
    }

    /**
     * Each slot from index onward takes the next one's contents, and the last slot becomes empty.
     * For example, [11,12,21] with index 0 gives [12,21,0]. An index of 3 or more changes nothing.
     */
    private void removeSlot(int index)
    {
        for (int i = index; i < SLOT_COUNT; i++)
        {
            if (i + 1 < SLOT_COUNT)
            {
                this.slotTypes[i] = this.slotTypes[i + 1];
                this.slotValues[i] = this.slotValues[i + 1];
            }
            else
            {
                this.slotTypes[i] = 0;
                this.slotValues[i] = 0;
            }
        }
    }

    // -------------------------------------------------------------------
    // onDraw
    // -------------------------------------------------------------------

    @Override
    public void onDraw(Canvas canvas, long time)
    {
        // With ads enabled, nothing from this layer is drawn, including the construction banner.
        if (this.app.adsEnabled) return;

        if (this.fadeBitmap != null)
        {
            // While a fade bitmap exists, the fade replaces all of this layer's drawing.
            this.drawFade(canvas, time);
            return;
        }

        if (!this.fading) return;

        // Every button's draw is called each frame, and refreshButtons controls which are visible.
        // Later calls paint over earlier ones, so the badge appears above the inventory button.
        this.systemButton.draw(canvas, time);
        this.boardButtonAlt.draw(canvas, time);
        this.inventoryButton.draw(canvas, time);
        this.editNewBadge.draw(canvas, time);
        this.editButton.draw(canvas, time);
        this.buildButton.draw(canvas, time);
        this.mapButton.draw(canvas, time);
        this.goHomeButton.draw(canvas, time);
        this.boardButton.draw(canvas, time);
        this.addFriendButton.draw(canvas, time);
        this.sendGiftButton.draw(canvas, time);
        this.friendButton.draw(canvas, time);
        this.menuToggle.draw(canvas, time);

        // 1 while visiting a friend's park, 0 in the own park.
        int friendVisit = (0 < this.app.gameDataManager.visitedPlayerId) ? 1 : 0;

        if (this.hudVisible && friendVisit == 0)
        {
            this.goldIcon.draw(canvas, time);
            this.garuIcon.draw(canvas, time);
            this.touristIcon.draw(canvas, time);
            this.levelBg.draw(canvas, time);

            // Text baselines sit 31 scaled units below each icon's top, and the x offsets centre
            // each number inside its icon.
            float textY = 31.0F * this.scale;

            this.paint.setColor(Color.BLACK);
            this.paint.setTextSize(20.0F * this.scale);
            this.paint.setTextAlign(Paint.Align.CENTER);

            // Gold
            this.goldText.update(this.app.gameDataManager.gold.getValue());
            canvas.drawText(this.goldText.toString(), this.goldIcon.getX() + this.scaleToScreen(102.0F), this.goldIcon.getY() + textY, this.paint);

            // Garu
            this.garuText.update(this.app.gameDataManager.getCash());
            canvas.drawText(this.garuText.toString(), this.garuIcon.getX() + this.scaleToScreen(96.0F), this.garuIcon.getY() + textY, this.paint);

            // Guest count
            this.guestText.update(this.app.gameDataManager.touristActive);
            this.capacityText.update(this.app.gameDataManager.getMaxTourists());
            this.paint.setColor(Color.WHITE);

            // The guest count is first drawn in white with no clip. The clipped pass below then
            // draws the bar and redraws the count in black, so the digits over the filled part of
            // the bar turn black.
            canvas.drawText(this.guestText.toString(), this.touristIcon.getX() + this.scaleToScreen(79.5F), this.touristIcon.getY() + textY, this.paint);

            // The float cast makes this a float division, so 30 of 120 guests gives 0.25 rather
            // than 0, and the clip below covers a quarter of the bar.
            float fillPercent = (float) this.app.gameDataManager.touristActive / this.app.gameDataManager.getMaxTourists();

            canvas.save();
            canvas.clipRect(this.guestBar.getX(), this.guestBar.getY(),
                    this.guestBar.getX() + fillPercent * this.guestBar.getWidth(),
                    this.guestBar.getY() + this.guestBar.getHeight());
            this.guestBar.draw(canvas, time);
            this.paint.setColor(Color.BLACK);

            canvas.drawText(this.guestText.toString(), this.touristIcon.getX() + this.scaleToScreen(79.5F), this.touristIcon.getY() + textY, this.paint);

            // Restoring drops the clip before the capacity text is drawn.
            canvas.restore();

            // Capacity text
            this.paint.setTextSize(16.0F * this.scale);
            this.paint.setColor(Color.WHITE);
            canvas.drawText(this.capacityText.toString(), this.touristIcon.getX() + this.scaleToScreen(28.5F), this.touristIcon.getY() + this.scaleToScreen(52.5F), this.paint);

            // EXP percent
            this.paint.setTextSize(20.0F * this.scale);
            this.percentText.update(this.app.gameDataManager.playerExpPercent);

            // A value of -1 shows the MAX label in place of a percentage.
            String percentStr = this.app.gameDataManager.playerExpPercent == -1 ? MAX_LABEL : this.percentText.toString();

            this.paint.setColor(Color.WHITE);
            canvas.drawText(percentStr, this.levelBg.getX() + 81.0F * this.scale, this.levelBg.getY() + textY, this.paint);

            // Turns the percent into a fill fraction. For example, 40 becomes 0.4 of the bar's
            // width.
            float expFill = this.app.gameDataManager.playerExpPercent * 0.01F;

            canvas.save();
            canvas.clipRect(this.expBar.getX(), this.expBar.getY(),
                    this.expBar.getX() + expFill * this.expBar.getWidth(),
                    this.expBar.getY() + this.expBar.getHeight());
            this.expBar.draw(canvas, time);
            this.paint.setColor(Color.BLACK);

            canvas.drawText(percentStr, this.levelBg.getX() + 81.0F * this.scale, textY + this.levelBg.getY(), this.paint);
            canvas.restore();

            // Level number
            this.levelText.setValue(this.app.gameDataManager.playerLevel);
            this.levelText.draw(canvas, time);

            // Side panel items
            for (int i = 0; i < SLOT_COUNT; i++)
            {
                // One shared icon sprite per type is moved to each slot in turn. Drawing stops at
                // the first empty slot, or at any type not listed below.
                Sprite itemSprite = null;

                if (this.slotTypes[i].intValue() == SLOT_ID_COIN)
                {
                    itemSprite = this.goldItemIcon;
                }
                else if (this.slotTypes[i].intValue() == SLOT_ID_CANDY)
                {
                    itemSprite = this.candyItemIcon;
                }
                else if (this.slotTypes[i].intValue() == SLOT_ID_FRIEND_RECOMMEND)
                {
                    itemSprite = this.recommendItemIcon;
                }
                else if (this.slotTypes[i].intValue() == SLOT_ID_NEW_POST)
                {
                    itemSprite = this.newPostItemIcon;
                }

                if (itemSprite == null) break;

                itemSprite.setPosition(this.slotRects[i].left, this.slotRects[i].top);
                itemSprite.draw(canvas, time);

                // The badge is drawn at the top-right corner of every filled slot.
                this.newBadge.setPosition(this.slotRects[i].right - this.newBadge.getWidth(), this.slotRects[i].top);
                this.newBadge.draw(canvas, time);
            }
        }

        if (this.hudVisible && friendVisit != 0)
        {
            // Friend park info panel
            Bitmap thumbnail = this.cachedBitmap;

            // The loaded bitmap arrives in sceneManager.background.value and is cached only when
            // loadThumbnail returns true. The result is cleared each time. When the load reports
            // false, whatever result holds is still drawn this frame, and the load is tried again
            // on the next one.
            if (thumbnail == null)
            {
                // The photo uid and the facebook id of the visited player are both passed, and
                // sceneManager.background receives the result.
                if (this.activity.loadThumbnail(this.app.gameDataManager.visitedPlayerPhotoUid, this.app.gameDataManager.visitedPlayerFacebookId, this.scale, this.sceneManager.background))
                {
                    this.cachedBitmap = (Bitmap) this.sceneManager.background.value;
                }

                thumbnail = (Bitmap) this.sceneManager.background.value;
                this.sceneManager.background.value = null;
            }

            if (thumbnail != null)
            {
                // The thumbnail is drawn inside the frame drawn next, whose outer box runs from
                // 13.5 to 79.5 scaled.
                canvas.drawBitmap(thumbnail, this.scaleToScreen(19.5F), this.scaleToScreen(15.0F), null);
            }

            // Border panels
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setARGB(255, 61, 36, 23);
            this.paint.setStrokeWidth(this.scaleToScreen(6.0F));
            this.panelRect.set(this.scaleToScreen(13.5F), this.scaleToScreen(9.0F), this.scaleToScreen(79.5F), this.scaleToScreen(75.0F));
            // The outer frame box from (13.5,9) to (79.5,75) is inset by 3 to (16.5,12)-(76.5,72)
            // and stroked dark at width 6. A further inset by 2, to (18.5,14)-(74.5,70), gets the
            // lighter stroke of width 4.
            this.panelRect.inset(this.scaleToScreen(3.0F), this.scaleToScreen(3.0F));
            canvas.drawRoundRect(this.panelRect, this.scaleToScreen(8.0F), this.scaleToScreen(8.0F), this.paint);

            this.paint.setARGB(255, 122, 74, 30);
            this.paint.setStrokeWidth(this.scaleToScreen(4.0F));
            this.panelRect.inset(this.scaleToScreen(2.0F), this.scaleToScreen(2.0F));
            canvas.drawRoundRect(this.panelRect, this.scaleToScreen(6.0F), this.scaleToScreen(6.0F), this.paint);

            // The name plate is filled dark, then inset by 3 and filled light, giving it a dark
            // rim.
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setARGB(255, 61, 36, 23);
            this.panelRect.set(this.scaleToScreen(81.0F), this.scaleToScreen(27.0F), this.scaleToScreen(288.0F), this.scaleToScreen(58.5F));
            canvas.drawRoundRect(this.panelRect, this.scaleToScreen(8.0F), this.scaleToScreen(8.0F), this.paint);

            this.panelRect.inset(this.scaleToScreen(3.0F), this.scaleToScreen(3.0F));
            this.paint.setARGB(255, 232, 203, 167);
            canvas.drawRoundRect(this.panelRect, this.scaleToScreen(6.0F), this.scaleToScreen(6.0F), this.paint);

            // Park name
            String parkName = this.app.gameDataManager.visitedPlayerTag;

            // The title is built once and stored in visitedPlayerTag, and later frames reuse it. The
            // width test uses whatever text size the paint holds at that moment.
            if (parkName == null)
            {
                parkName = String.format("[Lv. %d] %s",
                        Integer.valueOf(this.app.gameDataManager.visitedPlayerLevel),
                        this.app.gameDataManager.visitedPlayerName);

                if (parkName != null)
                {
                    // The limit is 180 scaled units, measured with whatever text size the paint
                    // last held.
                    float maxWidth = this.scaleToScreen(180.0F);

                    if (this.paint.measureText(parkName) > maxWidth)
                    {
                        // Characters are removed one at a time until the shortened text plus "..."
                        // is narrower than the limit, or only four characters remain. "..." is
                        // then appended, so the result is never shorter than four characters plus
                        // the ellipsis.
                        while (parkName.length() > 4)
                        {
                            parkName = parkName.substring(0, parkName.length() - 1);
                            String testStr = parkName + "...";

                            if (this.paint.measureText(testStr) < maxWidth)
                                break;
                        }

                        parkName = parkName + "...";
                    }

                    // Storing the title in game data lets later frames skip the formatting and the
                    // measuring.
                    this.app.gameDataManager.visitedPlayerTag = parkName;
                    parkName = this.app.gameDataManager.visitedPlayerTag;
                }
            }

            if (parkName != null)
            {
                // The title is drawn at 22 scaled and centred at x 184.5, the midpoint of the name
                // plate's 81 to 288 span.
                this.paint.setTextSize(this.scaleToScreen(22.0F));
                this.paint.setTextAlign(Paint.Align.CENTER);
                this.paint.setColor(Color.BLACK);
                canvas.drawText(parkName, this.scaleToScreen(184.5F), this.scaleToScreen(50.0F), this.paint);
            }
        }

        // Construction banner (tiled horizontally)
        if (FieldEditScene.mode != FieldEditScene.MODE_IDLE)
        {
            // The banner shows whenever FieldEditScene.mode is not idle, whatever the HUD or visit
            // state.
            float bannerW = this.constructionBanner.getWidth();

            // Tiles start at x 0 and step by the banner width until they reach the screen width,
            // so the last tile may overhang. An 800-wide screen and a 300-wide banner give tiles
            // at 0, 300 and 600, each keeping the banner's own y.
            for (float bx = 0.0F; bx < this.screenWidth; bx += bannerW)
            {
                this.constructionBanner.setPosition(bx, this.constructionBanner.getY());
                this.constructionBanner.draw(canvas, time);
            }
        }
    }
}
