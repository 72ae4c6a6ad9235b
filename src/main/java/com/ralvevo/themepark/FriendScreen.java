/*
 * Shows a horizontally scrolling strip of friend entries, each drawn as a nameplate with a
 * ride-stage picture picked by level, a photo and a name. Dialogs on top of the strip handle
 * inviting, searching, recommendations, Facebook friends and editing the friend list. The int
 * state picks what is drawn and how onTouch routes a tap, and close steps back one dialog level or
 * leaves the scene. The search-type dialogs share searchResults: onMessage sizes it on code 70431
 * and fills it on code 70434, and FriendListPanel reads it through getFriendCards because the
 * constructor makes this screen its data source. onDraw asks for missing stage bitmaps through
 * pendingStageIndex and onUpdate loads them, with the stageSprites array as the lock that both
 * methods and close hold.
 */
package com.ralvevo.themepark;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * Extends DragScrollScene for dragging: onTouch passes every touch it has not consumed to
 * super.onTouch, and onDraw sets the scroll bounds from the number of friends.
 */
public final class FriendScreen
extends DragScrollScene {
    // Screen states: the friend strip, and the dialogs opened on top of it
    private static int STATE_MAIN;
    private static int STATE_INVITE;
    private static int STATE_SEARCH_RESULT;
    private static int STATE_RECOMMEND;
    private static int STATE_FACEBOOK;
    private static int STATE_FRIEND_LIST;
    /**
     * Current screen state, one of the STATE_ constants. STATE_MAIN shows the strip and its
     * buttons. Any other value draws the dialog panel over the strip and makes a press outside
     * dialogRect close one level.
     */
    private int state;
    /**
     * Set from outside through setFacebookLinked. When false, the Facebook row calls
     * activity.completeBilling instead of querying, and the logout button is neither drawn nor
     * hit-tested.
     */
    private boolean facebookLoggedIn;
    /**
     * Set by message 70768 and cleared by 70770. While true, the name-change button is hidden and
     * ignored by onTouch, although a press on nameRect still opens the name dialog.
     */
    private boolean nameChangePending;
    /**
     * Both Facebook flags are reset when the query is sent. Message 70431 in STATE_FACEBOOK clears
     * the loading flag and sets the empty flag on a zero count, and these two flags pick the text
     * onDraw shows.
     */
    private boolean facebookLoading;
    private boolean facebookResultEmpty;
    private String titleInvite;
    private String titleSearchResult;
    private String titleFacebook;
    private String titleFriendList;
    private String labelPlayerId;
    private String labelPlayerName;
    private String inviteText;
    private String recommendText;
    private String randomVisitText;
    private String photoChangeText;
    private String nameChangeText;
    private String searchText;
    private String facebookFriendsText;
    private String facebookLogoutText;
    private String kakaoTalkFriendsText;
    private String editFriendsText;
    private String searchEmptyText;
    private FriendListPanel listPanel;
    /**
     * Search text stored by message 70418; volatile makes a write on one thread visible to reads
     * on another. While it is empty, the search button reopens the input dialog instead of
     * searching.
     */
    private volatile String searchQuery;
    private float touchStartX;
    private float touchStartY;
    /**
     * Index into friends of the nameplate under the current press, or -1. It is cleared by
     * movement beyond 10 scaled units and used up on event 1.
     */
    private int pressedIndex;
    /**
     * Stage whose bitmap onDraw found missing, or -1. onUpdate loads that single bitmap and resets
     * the value, so each update loads at most one stage.
     */
    private int pendingStageIndex;
    /**
     * Friend array from gameDataManager, refreshed at the start of each onDraw. Each entry caches
     * its layout rectangle in cachedView and its photo in label.
     */
    private ImageInfo[] friends;
    /**
     * Rows for the list panel. Null means there is no result set, and a non-null array can still
     * hold null slots while rows arrive through message 70434.
     */
    private FriendEntry[] searchResults;
    private Paint shapePaint;
    private Paint textPaint;
    private Paint backgroundPaint;
    private Paint cloudPaint;
    private Paint viewPaint;
    private Sprite exitButton;
    /**
     * One sprite per ride stage, five in all, created without bitmaps. The array itself is the
     * lock used for loading, drawing and clearing them.
     */
    private Sprite[] stageSprites;
    private Sprite nameplateSprite;
    private Sprite photoFrameSprite;
    private Sprite photoSprite;
    private AnimatedSprite helpIcon;
    private Sprite inviteButton;
    private Sprite recommendButton;
    private Sprite randomButton;
    /**
     * Centered 720 by 480 area scaled by scale. Every dialog rectangle is placed relative to it,
     * and it also becomes the list panel's bounds.
     */
    private RectF dialogRect;
    private Sprite dialogExitButton;
    private RectF photoRect;
    /**
     * Thumbnail of the player's own photo for the invite dialog, kept between frames and cleared
     * when the scene is left.
     */
    private Bitmap ownPhoto;
    private RectF photoChangeRect;
    private RectF nameRect;
    private RectF nameChangeRect;
    private Sprite searchIcon;
    private RectF searchFieldRect;
    private RectF searchButtonRect;
    private Sprite facebookIcon;
    private RectF facebookRect;
    private RectF facebookLogoutRect;
    private Sprite kakaoIcon;
    private RectF kakaoRect;
    private Sprite deleteIcon;
    private RectF editFriendsRect;
    /**
     * Scratch rectangle overwritten by onDraw, drawTextField and drawButtonLabel. Its contents are
     * only meaningful within a single drawing step.
     */
    private RectF tempRect;

    /**
     * Fields get their starting values first. Strings are then read once from resources, and the
     * list panel is created with this screen as its data source, so getFriendCards feeds the
     * panel's rows.
     */
    public FriendScreen(ApplicationMain app, ActivityMain activity) {
        super(app, activity);
        this.state = STATE_MAIN;
        this.facebookLoggedIn = false;
        this.nameChangePending = false;
        this.facebookLoading = false;
        this.facebookResultEmpty = false;
        this.titleInvite = null;
        this.titleSearchResult = null;
        this.titleFacebook = null;
        this.titleFriendList = null;
        this.labelPlayerId = null;
        this.labelPlayerName = null;
        this.inviteText = null;
        this.recommendText = null;
        this.randomVisitText = null;
        this.photoChangeText = null;
        this.nameChangeText = null;
        this.searchText = null;
        this.facebookFriendsText = null;
        this.facebookLogoutText = null;
        this.kakaoTalkFriendsText = null;
        this.editFriendsText = null;
        this.searchEmptyText = null;
        this.listPanel = null;
        this.searchQuery = "";
        this.touchStartX = 0.0f;
        this.touchStartY = 0.0f;
        this.pressedIndex = -1;
        this.pendingStageIndex = -1;
        this.friends = null;
        this.searchResults = null;
        this.shapePaint = new Paint();
        this.textPaint = new Paint();
        this.backgroundPaint = new Paint();
        this.cloudPaint = new Paint();
        this.viewPaint = new Paint();
        this.exitButton = null;
        this.stageSprites = new Sprite[5];
        this.nameplateSprite = null;
        this.photoFrameSprite = null;
        this.photoSprite = null;
        this.helpIcon = null;
        this.inviteButton = null;
        this.recommendButton = null;
        this.randomButton = null;
        this.dialogRect = new RectF();
        this.dialogExitButton = null;
        this.photoRect = new RectF();
        this.ownPhoto = null;
        this.photoChangeRect = new RectF();
        this.nameRect = new RectF();
        this.nameChangeRect = new RectF();
        this.searchIcon = null;
        this.searchFieldRect = new RectF();
        this.searchButtonRect = new RectF();
        this.facebookIcon = null;
        this.facebookRect = new RectF();
        this.facebookLogoutRect = new RectF();
        this.kakaoIcon = null;
        this.kakaoRect = new RectF();
        this.deleteIcon = null;
        this.editFriendsRect = new RectF();
        this.tempRect = new RectF();
        // Only the first axis is enabled for dragging, which matches onDraw widening the bounds
        // only in x.
        super.setAxisEnabled(true, false);
        this.facebookLoggedIn = false;
        Resources resources = this.app.getResources();
        this.titleInvite = resources.getString(R.string.dialog_title_friend_invite);
        this.titleSearchResult = resources.getString(R.string.dialog_title_friend_searchresult);
        this.titleFacebook = resources.getString(R.string.dialog_title_friend_facebook);
        this.titleFriendList = resources.getString(R.string.dialog_title_friend_list);
        this.labelPlayerId = resources.getString(R.string.dialog_player_id);
        this.labelPlayerName = resources.getString(R.string.dialog_player_name);
        this.inviteText = resources.getString(R.string.button_friend_invite);
        this.recommendText = resources.getString(R.string.button_friend_recommend);
        this.randomVisitText = resources.getString(R.string.button_friend_randomvisit);
        this.photoChangeText = resources.getString(R.string.dialog_button_photo_change);
        this.nameChangeText = resources.getString(R.string.dialog_button_name_change);
        this.searchText = resources.getString(R.string.dialog_button_friend_search);
        this.facebookFriendsText = resources.getString(R.string.dialog_facebookfriends);
        this.facebookLogoutText = resources.getString(R.string.dialog_facebook_logout);
        this.kakaoTalkFriendsText = resources.getString(R.string.dialog_kakaotalkfriends);
        this.editFriendsText = resources.getString(R.string.dialog_editfriends);
        this.searchEmptyText = resources.getString(R.string.dialog_alert_search_result);
        this.listPanel = new FriendListPanel(this.app, this.activity);
        this.listPanel.setDataSource(this);
        this.shapePaint.setAntiAlias(true);
        this.textPaint.setAntiAlias(true);
        this.backgroundPaint.setAntiAlias(true);
        this.cloudPaint.setAntiAlias(true);
        this.viewPaint.setAntiAlias(true);
    }

    @Override
    public final void setSceneManager(SceneManager sceneManager) {
        // The list panel is given the same scene manager as this screen.
        super.setSceneManager(sceneManager);
        this.listPanel.setSceneManager(sceneManager);
    }

    public final void setFacebookLinked(boolean linked) {
        this.facebookLoggedIn = linked;
    }

    @Override
    public final void setScreenSize(int screenWidth, int screenHeight) {
        // Passes on the values the superclass stored, so the panel and this screen lay out against
        // the same size.
        super.setScreenSize(screenWidth, screenHeight);
        this.listPanel.setScreenSize(this.screenWidth, this.screenHeight);
    }

    @Override
    protected final void onAttach() {
        Bitmap bitmap = this.loadBitmap(R.drawable.ui_friend_bg);
        if (bitmap != null) {
            // REPEAT tiles the layer sideways and CLAMP repeats its edge pixels vertically, so the
            // layer continues in x however far the strip scrolls.
            BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
            this.backgroundPaint.setShader((Shader)bitmapShader);
        }
        if ((bitmap = this.loadBitmap(R.drawable.ui_friend_bg_cloud)) != null) {
            BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
            this.cloudPaint.setShader((Shader)bitmapShader);
        }
        if ((bitmap = this.loadBitmap(R.drawable.ui_friend_bg_view)) != null) {
            BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
            this.viewPaint.setShader((Shader)bitmapShader);
        }
        this.exitButton = new Sprite(this.sceneManager.getBitmap(R.drawable.ui_screen_exit));
        this.exitButton.setPosition((float)this.screenWidth - this.exitButton.getWidth(), 0.0f);
        // Stage sprites start empty. Their bitmaps are loaded by onUpdate only once onDraw needs a
        // stage.
        for (int i = 0;i < this.stageSprites.length;++i) {
            this.stageSprites[i] = new Sprite((Bitmap)null);
        }
        this.nameplateSprite = new Sprite(this.loadBitmap(R.drawable.ui_friend_bg_name));
        this.photoFrameSprite = new Sprite(this.loadBitmap(R.drawable.ui_friend_photoframe));
        this.photoSprite = new Sprite((Bitmap)null);
        this.helpIcon = new AnimatedSprite();
        this.helpIcon.addFrame(this.loadBitmap(R.drawable.ui_play_icon_operationhelp01));
        this.helpIcon.addFrame(this.loadBitmap(R.drawable.ui_play_icon_operationhelp02));
        this.helpIcon.resetTiming();
        this.helpIcon.setLooping();
        this.inviteButton = new Sprite(this.loadBitmap(R.drawable.ui_friend_button_invite));
        this.inviteButton.setPosition(this.scaleToScreen(6.0f), this.scaleToScreen(415.5f));
        this.recommendButton = new Sprite(this.loadBitmap(R.drawable.ui_friend_button_recommend));
        this.recommendButton.setPosition(this.scaleToScreen(199.5f), this.scaleToScreen(415.5f));
        this.randomButton = new Sprite(this.loadBitmap(R.drawable.ui_friend_button_random));
        this.randomButton.setPosition(this.scaleToScreen(393.0f), this.scaleToScreen(415.5f));
        // Example: a 1280 by 720 screen at scale 1.5 gives dialogRect from (100, 0) to (1180,
        // 720), since the half sizes 360 and 240 become 540 and 360.
        float centerX = 0.5f * (float)this.screenWidth;
        float centerY = 0.5f * (float)this.screenHeight;
        this.dialogRect.left = centerX - 360.0f * this.scale;
        this.dialogRect.top = centerY - 240.0f * this.scale;
        this.dialogRect.right = centerX + 360.0f * this.scale;
        this.dialogRect.bottom = centerY + 240.0f * this.scale;
        this.dialogExitButton = new Sprite(this.sceneManager.getBitmap(R.drawable.ui_screen_exit));
        this.dialogExitButton.setPosition(this.dialogRect.right - this.dialogExitButton.getWidth(), this.dialogRect.top + 8.0f * this.scale);
        // Dialog contents are offsets from dialogRect's corner in unscaled units times scale. The
        // photo square is 60 units wide, 85 units in and 94 units down.
        this.photoRect.left = 85.0f * this.scale + this.dialogRect.left;
        this.photoRect.top = 94.0f * this.scale + this.dialogRect.top;
        this.photoRect.right = this.photoRect.left + 60.0f * this.scale;
        this.photoRect.bottom = this.photoRect.top + 60.0f * this.scale;
        this.photoChangeRect.left = 561.0f * this.scale + this.dialogRect.left;
        this.photoChangeRect.top = 89.5f * this.scale + this.dialogRect.top;
        this.photoChangeRect.right = this.photoChangeRect.left + 127.5f * this.scale;
        this.photoChangeRect.bottom = this.photoChangeRect.top + 49.5f * this.scale;
        this.nameRect.left = 311.5f * this.scale + this.dialogRect.left;
        this.nameRect.top = 148.5f * this.scale + this.dialogRect.top;
        this.nameRect.right = this.nameRect.left + 230.0f * this.scale;
        this.nameRect.bottom = this.nameRect.top + 49.5f * this.scale;
        this.nameChangeRect.left = 561.0f * this.scale + this.dialogRect.left;
        this.nameChangeRect.top = 148.5f * this.scale + this.dialogRect.top;
        this.nameChangeRect.right = this.nameChangeRect.left + 127.5f * this.scale;
        this.nameChangeRect.bottom = this.nameChangeRect.top + 49.5f * this.scale;
        // The four action rows (search, Facebook, Kakao, edit friends) sit 61.5 units apart, from
        // 217.5 to 402 units below the dialog top, each 49.5 units tall.
        this.searchIcon = new Sprite(this.loadBitmap(R.drawable.ui_friend_icon_search));
        this.searchIcon.setPosition(this.dialogRect.left + 96.0f * this.scale, this.dialogRect.top + 217.5f * this.scale);
        this.searchFieldRect.left = this.dialogRect.left + 166.5f * this.scale;
        this.searchFieldRect.top = this.dialogRect.top + 217.5f * this.scale;
        this.searchFieldRect.right = this.searchFieldRect.left + 375.0f * this.scale;
        this.searchFieldRect.bottom = this.searchFieldRect.top + 49.5f * this.scale;
        this.searchButtonRect.left = this.dialogRect.left + 561.0f * this.scale;
        this.searchButtonRect.top = this.dialogRect.top + 217.5f * this.scale;
        this.searchButtonRect.right = this.searchButtonRect.left + 125.0f * this.scale;
        this.searchButtonRect.bottom = this.searchButtonRect.top + 49.5f * this.scale;
        this.facebookIcon = new Sprite(this.loadBitmap(R.drawable.ui_friend_icon_facebook));
        this.facebookIcon.setPosition(this.dialogRect.left + 96.0f * this.scale, this.dialogRect.top + 279.0f * this.scale);
        this.facebookRect.left = this.dialogRect.left + 166.5f * this.scale;
        this.facebookRect.top = this.dialogRect.top + 279.0f * this.scale;
        this.facebookRect.right = this.facebookRect.left + 375.0f * this.scale;
        this.facebookRect.bottom = this.facebookRect.top + 49.5f * this.scale;
        this.facebookLogoutRect.left = this.dialogRect.left + 561.0f * this.scale;
        this.facebookLogoutRect.top = this.dialogRect.top + 279.0f * this.scale;
        this.facebookLogoutRect.right = this.facebookLogoutRect.left + 75.0f * this.scale;
        this.facebookLogoutRect.bottom = this.facebookLogoutRect.top + 49.5f * this.scale;
        this.kakaoIcon = new Sprite(this.loadBitmap(R.drawable.ui_friend_icon_kakao));
        this.kakaoIcon.setPosition(this.dialogRect.left + 96.0f * this.scale, this.dialogRect.top + 340.5f * this.scale);
        this.kakaoRect.left = this.dialogRect.left + 166.5f * this.scale;
        this.kakaoRect.top = this.dialogRect.top + 340.5f * this.scale;
        this.kakaoRect.right = this.kakaoRect.left + 375.0f * this.scale;
        this.kakaoRect.bottom = this.kakaoRect.top + 49.5f * this.scale;
        this.deleteIcon = new Sprite(this.loadBitmap(R.drawable.ui_friend_icon_delete));
        this.deleteIcon.setPosition(this.dialogRect.left + 96.0f * this.scale, this.dialogRect.top + 402.0f * this.scale);
        this.editFriendsRect.left = this.dialogRect.left + 166.5f * this.scale;
        this.editFriendsRect.top = this.dialogRect.top + 402.0f * this.scale;
        this.editFriendsRect.right = this.editFriendsRect.left + 375.0f * this.scale;
        this.editFriendsRect.bottom = this.editFriendsRect.top + 49.5f * this.scale;
        // The list panel covers the whole dialog area, the same space the invite controls use, so
        // only one of the two is drawn in any state.
        this.listPanel.setBounds(this.dialogRect);
        this.listPanel.onAttach();
        this.fading = true;
    }

    @Override
    public final void onShow() {
        this.activity.updateCashPanel();
        this.pressedIndex = -1;
        this.searchQuery = "";
        this.state = STATE_MAIN;
        this.app.gameDataManager.updateSelfFriendEntry();
    }

    // True while a dialog that shows the friend list panel is open
    private boolean isListShown() {
        // True for STATE_SEARCH_RESULT, STATE_RECOMMEND, STATE_FACEBOOK and STATE_FRIEND_LIST.
        return this.state != STATE_MAIN && this.state != STATE_INVITE;
    }

    /**
     * Row source for FriendListPanel. It returns the live searchResults, which may be null or
     * still hold null slots while rows arrive.
     */
    public final FriendEntry[] getFriendCards() {
        return this.searchResults;
    }

    /**
     * Steps back one level and always returns true. A list dialog opened from the invite dialog
     * returns to STATE_INVITE. STATE_RECOMMEND, opened from the strip, drops its results and then
     * behaves like closing the invite dialog, so it ends on STATE_MAIN. STATE_INVITE goes to
     * STATE_MAIN, and STATE_MAIN leaves the scene. playSound decides whether the exit sound plays.
     */
    public final boolean close(boolean playSound) {
        int state = this.state;
        if (this.isListShown()) {
            if (state != STATE_RECOMMEND) {
                this.state = STATE_INVITE;
                this.searchResults = null;
                if (playSound) {
                    this.app.playSound(R.raw.sound_build_exit);
                }
                return true;
            }
            // Only the local copy is rewritten, so the next test treats recommend like the invite
            // dialog and sets STATE_MAIN.
            state = STATE_INVITE;
            this.searchResults = null;
        }
        if (state == STATE_INVITE) {
            this.state = STATE_MAIN;
            if (playSound) {
                this.app.playSound(R.raw.sound_build_exit);
            }
        } else {
            // Leaving the scene frees the stage bitmaps under the lock onDraw and onUpdate use,
            // and drops the cached friend photos and picture cache, so all of them load again on
            // the next visit.
            Sprite[] sprites = this.stageSprites;
            synchronized (sprites) {
                for (int i = 0; i < this.stageSprites.length; ++i) {
                    this.stageSprites[i].setBitmap(null);
                }
            }
            this.app.gameDataManager.clearFriendLabels();
            FacebookHelper facebookHelper = this.activity.getFacebookHelper();
            if (facebookHelper != null) {
                facebookHelper.clearPictureCache();
            }
            if (playSound) {
                this.app.playSound(R.raw.sound_build_exit);
            }
            // When visitedPlayerId is positive, activity.switchTheme(0) runs before the switch to
            // the main slot.
            if (this.app.gameDataManager.visitedPlayerId > 0) {
                this.activity.switchTheme(0);
            }
            this.sceneManager.switchScene(GameScene.SLOT_MAIN);
            this.ownPhoto = null;
        }
        return true;
    }

    @Override
    protected final void onMessage(int code, Object message) {
        if (code == 70768) {
            this.nameChangePending = true;
        } else if (code == 70770) {
            if (message == null || !(message instanceof String)) return;
            this.nameChangePending = false;
            this.app.savePlayerInfo((String)message, this.app.phoneNumber, this.app.emailAddress);
            this.activity.sendHeartbeat();
            this.app.gameDataManager.updateSelfFriendEntry();
        } else if (code == 70418) {
            if (message == null) return;
            if (!(message instanceof String)) return;
            this.searchQuery = (String)message;
        } else if (code == 70422) {
            this.searchFriends(null);
        } else if (code == 70431) {
            if (message == null) return;
            if (!(message instanceof Integer)) return;
            // The payload is the number of rows to expect. A new array of that size replaces any
            // earlier results, and the panel learns the row count before any row arrives. For
            // example, a count of 3 creates three null slots that the next three 70434 messages
            // fill.
            int count = (Integer)message;
            if (this.state == STATE_FACEBOOK) {
                this.facebookLoading = false;
                if (count == 0) {
                    this.facebookResultEmpty = true;
                }
            }
            this.searchResults = new FriendEntry[count];
            this.listPanel.setRowCount(this.searchResults.length);
        } else if (code == 70434) {
            if (message == null) return;
            if (!(message instanceof FriendEntry)) return;
            // Each row goes into the first null slot, so rows keep their arrival order. Rows
            // beyond the announced count, or rows that arrive while searchResults is null, are
            // dropped.
            FriendEntry card = (FriendEntry)message;
            FriendEntry[] cards = this.searchResults;
            if (cards == null) return;
            int length = cards.length;
            int index = 0;
            while (index < length) {
                if (cards[index] == null) {
                    cards[index] = card;
                    return;
                }
                ++index;
            }
        } else {
            // Code 70438 clears both arrays, so onDraw fetches friends again and an open
            // friend-list dialog has its rows rebuilt by onUpdate. A String payload replaces the
            // [name] marker in the alert text.
            if (code != 70438) return;
            this.friends = null;
            this.searchResults = null;
            if (message == null) return;
            if (!(message instanceof String)) return;
            String text = this.app.getResources().getString(R.string.dialog_friend_remove_done).replace("[name]", (String)message);
            this.activity.showAlert(text, true);
        }
    }

    @Override
    protected final void onUpdate(long deltaTimeMillis) {
        ImageInfo friendEntry;
        // Stage bitmaps are loaded here on request from onDraw
        if (this.pendingStageIndex >= 0) {
            int stage = this.pendingStageIndex;
            Sprite[] sprites = this.stageSprites;
            synchronized (sprites) {
                // Indexes 0 to 4 map to the five stage drawables in order. Any other value loads
                // nothing but is still reset to -1.
                switch (stage) {
                    case 0: {
                        this.stageSprites[stage].setBitmap(this.loadBitmap(R.drawable.ui_friend_ride_stage1));
                        break;
                    }
                    case 1: {
                        this.stageSprites[stage].setBitmap(this.loadBitmap(R.drawable.ui_friend_ride_stage2));
                        break;
                    }
                    case 2: {
                        this.stageSprites[stage].setBitmap(this.loadBitmap(R.drawable.ui_friend_ride_stage3));
                        break;
                    }
                    case 3: {
                        this.stageSprites[stage].setBitmap(this.loadBitmap(R.drawable.ui_friend_ride_stage4));
                        break;
                    }
                    case 4: {
                        this.stageSprites[stage].setBitmap(this.loadBitmap(R.drawable.ui_friend_ride_stage5));
                        break;
                    }
                    default:
                        break;
                }
            }
            this.pendingStageIndex = -1;
        }
        // Rows are built only while the friend list is open and searchResults is null. Any
        // non-null array, even one of length zero, stops further rebuilds.
        if (this.state != STATE_FRIEND_LIST || this.searchResults != null) return;
        ImageInfo[] entries = this.friends;
        if (entries == null) return;
        // Two passes apply the same filter: a positive playerId and a non-empty memberSid. This
        // keeps the count sent first equal to the number of rows sent after it. Example: three
        // friends, one with an empty memberSid, give a count of 2 and two row messages.
        int count = 0;
        int length = entries.length;
        int index = 0;
        while (index < length) {
            friendEntry = entries[index];
            if (friendEntry.playerId > 0 && friendEntry.memberSid != null && friendEntry.memberSid.length() > 0) {
                ++count;
            }
            ++index;
        }
        this.sceneManager.sendMessage(GameScene.SLOT_FRIENDS, 70431, (Object)count);
        index = 0;
        while (index < length) {
            friendEntry = entries[index];
            if (friendEntry.playerId > 0 && friendEntry.memberSid != null && friendEntry.memberSid.length() > 0) {
                FriendEntry friendSearchResult = new FriendEntry();
                friendSearchResult.playerId = friendEntry.playerId;
                friendSearchResult.playerName = friendEntry.playerName;
                friendSearchResult.avatarType = friendEntry.photoUid;
                friendSearchResult.avatarId = friendEntry.facebookId;
                // Rows are marked pendingRemove, with the photo uid and Facebook id copied into
                // avatarType and avatarId.
                friendSearchResult.pendingRemove = true;
                this.sceneManager.sendMessage(GameScene.SLOT_FRIENDS, 70434, (Object)friendSearchResult);
            }
            ++index;
        }
    }

    @Override
    protected final boolean onTouch(int event, int pointerId, float rawX, float rawY) {
        float x = this.offset.x + rawX;
        float y = this.offset.y + rawY;
        if (this.isListShown() && this.listPanel.onTouch(event, pointerId, rawX, rawY)) {
            return true;
        }
        // Event 0 hit-tests the buttons and records a possible nameplate press, together with its
        // starting point for the movement check.
        if (event == 0) {
            if (this.state == STATE_MAIN) {
                if (this.exitButton.containsPoint(rawX, rawY)) {
                    this.app.playSound(R.raw.sound_button_click);
                    this.close(false);
                    return true;
                }
                if (this.inviteButton.containsPoint(rawX, rawY)) {
                    this.state = STATE_INVITE;
                    this.app.playSound(R.raw.sound_button_click);
                    return true;
                }
                if (this.recommendButton.containsPoint(rawX, rawY)) {
                    this.app.playSound(R.raw.sound_button_click);
                    this.searchFriends(null);
                    return true;
                }
                if (this.randomButton.containsPoint(rawX, rawY)) {
                    this.app.playSound(R.raw.sound_button_click);
                    this.visitFriend(1);
                    return true;
                }
                ImageInfo[] entries = this.friends;
                if (entries != null) {
                    // The loop does not stop at a hit, so if cached rectangles overlap, the last
                    // match wins. The visit itself waits for event 1.
                    for (int i = 0; i < entries.length; ++i) {
                        RectF rectF = entries[i].cachedView;
                        if (rectF == null || !rectF.contains(x, y)) continue;
                        this.pressedIndex = i;
                        this.touchStartX = rawX;
                        this.touchStartY = rawY;
                    }
                }
            } else {
                if (this.dialogExitButton.containsPoint(rawX, rawY)) {
                    this.close(true);
                    return true;
                }
                // Any press outside the dialog closes one level, just like the dialog's exit
                // button.
                if (!this.dialogRect.contains(rawX, rawY)) {
                    this.close(true);
                    return true;
                }
            }
            // Invite-dialog tests run in this order: photo, name field, photo button, name button,
            // search field, search button, Facebook, logout, Kakao, edit friends. Both name
            // controls open the name dialog, but the button does so only while no change is
            // pending.
            if (this.state == STATE_INVITE) {
                if (this.photoRect.contains(rawX, rawY)) {
                    this.app.playSound(R.raw.sound_button_click);
                    this.activity.showErrorDialog(InputDialog.TYPE_PHOTO_CHOOSE, null);
                }
                if (this.nameRect.contains(rawX, rawY)) {
                    this.activity.showErrorDialog(InputDialog.TYPE_NAME_CHANGE, null);
                    this.app.playSound(R.raw.sound_button_click);
                } else {
                    if (this.photoChangeRect.contains(rawX, rawY)) {
                        this.app.playSound(R.raw.sound_button_click);
                        this.activity.showErrorDialog(InputDialog.TYPE_PHOTO_CHOOSE, null);
                        return true;
                    }
                    if (!this.nameChangePending && this.nameChangeRect.contains(rawX, rawY)) {
                        this.activity.showErrorDialog(InputDialog.TYPE_NAME_CHANGE, null);
                        this.app.playSound(R.raw.sound_button_click);
                    } else {
                        if (this.searchFieldRect.contains(rawX, rawY)) {
                            this.activity.showErrorDialog(InputDialog.TYPE_FRIEND_SEARCH, null);
                            this.app.playSound(R.raw.sound_button_click);
                            return true;
                        }
                        if (this.searchButtonRect.contains(rawX, rawY)) {
                            this.app.playSound(R.raw.sound_button_click);
                            // A non-empty query searches and shows STATE_SEARCH_RESULT. An empty
                            // one reopens the input dialog.
                            if (this.searchQuery.length() > 0) {
                                this.searchFriends(this.searchQuery);
                                return true;
                            }
                            this.activity.showErrorDialog(InputDialog.TYPE_FRIEND_SEARCH, null);
                            return true;
                        }
                        if (this.facebookRect.contains(rawX, rawY)) {
                            // When linked, the dialog switches to STATE_FACEBOOK in the loading
                            // state and sends an FQL query for friends who also use the app. The
                            // rows come back through messages 70431 and 70434.
                            if (this.facebookLoggedIn) {
                                this.facebookLoading = true;
                                this.facebookResultEmpty = false;
                                this.state = STATE_FACEBOOK;
                                String query = "select uid, name from user where uid in (select uid2 from friend where uid1=me())";
                                String appFriendsQuery = String.valueOf(query) + " and is_app_user=1";
                                FacebookHelper facebookHelper = this.activity.getFacebookHelper();
                                if (facebookHelper != null) {
                                    facebookHelper.sendQuery(appFriendsQuery, FacebookHelper.QUERY_APP_FRIENDS);
                                }
                            } else {
                                this.activity.completeBilling();
                            }
                            this.app.playSound(R.raw.sound_button_click);
                            return true;
                        }
                        if (this.facebookLoggedIn && this.facebookLogoutRect.contains(rawX, rawY)) {
                            FacebookHelper facebookHelper = this.activity.getFacebookHelper();
                            if (facebookHelper != null) {
                                facebookHelper.logout();
                            }
                            this.app.playSound(R.raw.sound_button_click);
                            return true;
                        }
                        if (this.kakaoRect.contains(rawX, rawY)) {
                            // The Kakao row is neither drawn nor handled when DEFAULT_TYPE is
                            // ResourceIds.TYPE_LGU.
                            if (ResourceIds.DEFAULT_TYPE != ResourceIds.TYPE_LGU) {
                                this.app.playSound(R.raw.sound_button_click);
                                // A false result means no invitation activity was started, so a
                                // not-found alert is shown instead.
                                if (!this.sendKakaoInvitation()) {
                                    String notFoundText = this.app.getResources().getString(R.string.kakaotalk_not_found);
                                    this.activity.showAlert(notFoundText, false);
                                    return true;
                                }
                                return true;
                            }
                        } else if (this.editFriendsRect.contains(rawX, rawY)) {
                            this.app.playSound(R.raw.sound_button_click);
                            // Switching state is all that is needed: onUpdate sees the null
                            // searchResults and builds the rows from friends.
                            this.state = STATE_FRIEND_LIST;
                        }
                    }
                }
            }
            // Presses inside an open dialog are consumed here, so they never reach the scroller
            // behind it.
            if (this.state != STATE_MAIN && this.dialogRect.contains(rawX, rawY)) {
                return true;
            }
        } else if (event == 2) {
            // Movement of more than 10 scaled units on either axis cancels the nameplate press, so
            // dragging the strip does not visit a friend.
            if (this.pressedIndex >= 0 && (Math.abs(this.touchStartX - rawX) > this.scaleToScreen(10.0f) || Math.abs(this.touchStartY - rawY) > this.scaleToScreen(10.0f))) {
                this.pressedIndex = -1;
            }
        } else if (event == 1 && this.pressedIndex >= 0) {
            ImageInfo[] entries = this.friends;
            // The bound check covers friends being replaced by a shorter array between the press
            // and event 1.
            if (entries != null && this.pressedIndex < entries.length) {
                ImageInfo friendEntry = entries[this.pressedIndex];
                this.app.playSound(R.raw.sound_button_click);
                this.visitFriend(friendEntry.playerId);
            }
            this.pressedIndex = -1;
        }
        // Every event that reaches this point goes to the drag scroller.
        super.onTouch(event, pointerId, rawX, rawY);
        return false;
    }

    /**
     * Shows the wait dialog, requests a search and changes state at once; the rows arrive later as
     * messages. A null query asks for recommendations and opens STATE_RECOMMEND, and any other
     * value opens STATE_SEARCH_RESULT. If there is no network client, the state still changes and
     * the wait dialog still shows.
     */
    private void searchFriends(String query) {
        this.activity.showWaitDialog();
        NetworkClient networkClient = this.activity.getNetworkThread();
        if (networkClient != null) {
            networkClient.requestFriendSearch(query);
        }
        if (query != null) {
            this.state = STATE_SEARCH_RESULT;
        } else {
            this.state = STATE_RECOMMEND;
        }
    }

    /**
     * playerId 0 only closes the screen, without sound. Any other id, including the 1 passed by
     * the random-visit button, queues command 50851 with that id and theme number 0, but only when
     * activity.checkActionAllowed returns true.
     */
    private void visitFriend(int playerId) {
        if (playerId == 0) {
            this.close(false);
            if (this.app.gameDataManager.visitedPlayerId > 0) {
                this.activity.switchTheme(0);
            }
        } else if (this.activity.checkActionAllowed()) {
            if (playerId != 1) {
                int visitedPlayerId = this.app.gameDataManager.visitedPlayerId;
            }
            this.activity.showWaitDialog();
            Bundle bundle = new Bundle();
            bundle.putInt("cmd", 50851);
            bundle.putInt("friend_player_id", playerId);
            bundle.putInt("target_theme_number", 0);
            this.activity.queueCommand(bundle);
        }
    }

    /**
     * Builds a KakaoTalk link invitation. The message and store URL depend on
     * ResourceIds.DEFAULT_TYPE, and the metadata list holds an Android entry and an iOS entry,
     * each using one URL for both install and execute. Returns true only after an activity is
     * started. A false from a() gives false, and so does any exception, which is printed first.
     */
    private boolean sendKakaoInvitation() {
        Resources resources = this.app.getResources();
        String appName = resources.getString(R.string.app_name);
        String message;
        String storeUrl;
        if (ResourceIds.DEFAULT_TYPE == ResourceIds.TYPE_TSTORE) {
            message = resources.getString(R.string.kakaotalk_tstore_invitation);
            storeUrl = "http://m.tstore.co.kr/userpoc/mp.jsp?pid=YOUR_PRODUCT_ID";
        } else {
            message = resources.getString(R.string.kakaotalk_invitation);
            storeUrl = "market://details?id=" + this.app.getPackageName();
        }
        try {
            ArrayList<Map<String, String>> metaInfo = new ArrayList<>();
            Map<String, String> androidInfo = new Hashtable<>(1);
            androidInfo.put("os", "android");
            androidInfo.put("installurl", storeUrl);
            androidInfo.put("executeurl", storeUrl);
            metaInfo.add(androidInfo);
            Map<String, String> iosInfo = new Hashtable<>(1);
            iosInfo.put("os", "ios");
            iosInfo.put("installurl", "http://itunes.apple.com/app/idYOUR_APP_ID");
            iosInfo.put("executeurl", "http://itunes.apple.com/app/idYOUR_APP_ID");
            metaInfo.add(iosInfo);
            com.b.a.a link = new com.b.a.a(this.activity, "com.kakao.android.image", "2.0", message, appName, metaInfo, "UTF-8");
            if (link.a()) {
                Intent intent = link.b();
                intent.addFlags(268435456);
                this.activity.startActivity(intent);
                return true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return false;
    }

    @Override
    protected final void onDraw(Canvas canvas, long timeOffsetMillis) {
        // A non-null array from getFriendArray(false) always replaces friends.
        // getFriendArray(true) is called only when there is no array at all yet.
        ImageInfo[] latest = this.app.gameDataManager.getFriendArray(false);
        if (latest != null) {
            this.friends = latest;
        } else if (this.friends == null) {
            this.friends = this.app.gameDataManager.getFriendArray(true);
        }
        float spacing = 60.0f * this.scale;
        ImageInfo[] entries = this.friends;
        if (entries != null) {
            // Content width is the sum of the nameplate widths plus 60-unit gaps between them.
            // Example with 300-wide nameplates, scale 1 and three friends: 900 + 2 × 60 = 1020.
            // The bounds never shrink below the screen width.
            float contentWidth = (float)entries.length * this.nameplateSprite.getWidth();
            if (entries.length > 1) {
                contentWidth += (float)(entries.length - 1) * spacing;
            }
            this.setBounds(0.0f, 0.0f, Math.max(contentWidth, (float)this.screenWidth), this.screenHeight);
        }
        canvas.drawPaint(this.backgroundPaint);
        this.applyCanvasOffset(canvas, timeOffsetMillis);
        if (this.cloudPaint != null) {
            // shiftX is offset.x minus a tenth of it, each truncated to int, so an offset.x of 500
            // gives 500 − 50 = 450. The clip is widened by that amount on both sides, and the band
            // is 144 scaled units tall, starting 211.5 units down.
            int shiftX = (int)this.offset.x - (int)(0.1f * this.offset.x);
            int extent = Math.abs(shiftX);
            int shiftY = (int)(211.5f * this.scale);
            canvas.translate(shiftX, shiftY);
            canvas.save();
            canvas.clipRect(-extent, 0.0f, (float)extent + (float)this.screenWidth, 144.0f * this.scale);
            canvas.drawPaint(this.cloudPaint);
            canvas.restore();
            canvas.translate(-shiftX, -shiftY);
        }
        if (this.viewPaint != null) {
            // Same as the layer above but keeping seven tenths of the offset: an offset.x of 500
            // gives 500 − 150 = 350. This band is 219 units tall and starts 196.5 units down.
            int shiftX = (int)this.offset.x - (int)(0.3f * this.offset.x);
            int extent = Math.abs(shiftX);
            int shiftY = (int)(196.5f * this.scale);
            canvas.translate(shiftX, shiftY);
            canvas.save();
            canvas.clipRect(-extent, 0.0f, (float)extent + (float)this.screenWidth, 219.0f * this.scale);
            canvas.drawPaint(this.viewPaint);
            canvas.restore();
            canvas.translate(-shiftX, -shiftY);
        }
        if (entries != null) {
            for (int i = 0; i < entries.length; ++i) {
                ImageInfo friendEntry = entries[i];
                RectF rectF = friendEntry.cachedView;
                // A nameplate rectangle is computed once and then cached on its entry. Nameplate i
                // starts after i widths plus i gaps; for example, i = 2 starts at 2 × 300 + 2 × 60
                // = 720 at scale 1.
                if (rectF == null) {
                    float left = (float)i * this.nameplateSprite.getWidth();
                    if (i > 0) {
                        left += (float)i * spacing;
                    }
                    rectF = friendEntry.cachedView = new RectF(left, 84.0f * this.scale, left + this.nameplateSprite.getWidth(), 415.5f * this.scale);
                }
                int frame = friendEntry.level;
                int stage = 0;
                float stageCenterX = rectF.centerX();
                float stageBottom = rectF.bottom - this.scaleToScreen(60.0f);
                // Levels up to 10 use stage 0, 11 to 20 stage 1, and so on, with anything above 40
                // using stage 4. A level of 15 shows stage 1.
                if (frame <= 10) {
                    stage = 0;
                } else if (frame <= 20) {
                    stage = 1;
                } else if (frame <= 30) {
                    stage = 2;
                } else if (frame <= 40) {
                    stage = 3;
                } else if (frame > 40) {
                    stage = 4;
                }
                Sprite[] sprites = this.stageSprites;
                synchronized (sprites) {
                    // A missing bitmap is not loaded here. The first missing stage found in the
                    // frame is recorded for onUpdate, and nameplates needing that stage draw
                    // without it until it is loaded.
                    if (this.stageSprites[stage].hasBitmap()) {
                        this.stageSprites[stage].setPosition(stageCenterX - 0.5f * this.stageSprites[stage].getWidth(), stageBottom - this.stageSprites[stage].getHeight());
                        this.stageSprites[stage].draw(canvas, timeOffsetMillis);
                    } else if (this.pendingStageIndex == -1) {
                        this.pendingStageIndex = stage;
                    }
                }
                this.nameplateSprite.setPosition(rectF.left, rectF.bottom - this.nameplateSprite.getHeight());
                this.nameplateSprite.draw(canvas, timeOffsetMillis);
                Bitmap bitmap = friendEntry.label;
                // loadThumbnail writes into sceneManager.background.value. The bitmap is cached on
                // the entry only when the call returns true, but whatever was written is drawn
                // this frame, and the slot is then cleared so the next entry starts empty.
                if (bitmap == null) {
                    if (this.activity.loadThumbnail(friendEntry.photoUid, friendEntry.facebookId, this.scale, this.sceneManager.background)) {
                        friendEntry.label = (Bitmap)this.sceneManager.background.value;
                    }
                    bitmap = (Bitmap)this.sceneManager.background.value;
                    this.sceneManager.background.value = null;
                }
                // A single photoSprite is rebound and moved for each entry in turn.
                this.photoSprite.setBitmap(bitmap);
                this.photoSprite.setPosition(rectF.left + 16.5f * this.scale, rectF.top + 183.0f * this.scale);
                this.photoSprite.draw(canvas, timeOffsetMillis);
                this.photoFrameSprite.setPosition(rectF.left + 7.5f * this.scale, rectF.top + 166.5f * this.scale);
                this.photoFrameSprite.draw(canvas, timeOffsetMillis);
                this.textPaint.setTextAlign(Paint.Align.CENTER);
                this.textPaint.setColor(-16777216);
                this.textPaint.setTextSize(26.0f * this.scale);
                canvas.drawText(friendEntry.levelText, rectF.left + 47.0f * this.scale, rectF.bottom - this.scaleToScreen(21.0f), this.textPaint);
                this.textPaint.setTextSize(20.0f * this.scale);
                canvas.drawText(friendEntry.playerName, rectF.left + 189.5f * this.scale, rectF.bottom - this.scaleToScreen(23.0f), this.textPaint);
                if (!friendEntry.helpEnabled) continue;
                this.helpIcon.setCenter(rectF.centerX(), rectF.top + this.scaleToScreen(50.0f));
                this.helpIcon.draw(canvas, timeOffsetMillis);
            }
        }
        this.restoreCanvas(canvas, timeOffsetMillis);
        // Buttons are drawn in screen coordinates. Each label is squeezed by fitTextScale to the
        // button width less a margin, and the text scale goes back to 1 after each label so the
        // next one starts unscaled.
        if (this.state == STATE_MAIN) {
            this.exitButton.draw(canvas, timeOffsetMillis);
            this.shapePaint.setTextSize(30.0f * this.scale);
            this.shapePaint.setTextAlign(Paint.Align.CENTER);
            this.inviteButton.draw(canvas, timeOffsetMillis);
            float inviteWidth = this.inviteButton.getWidth() - this.scaleToScreen(60.0f);
            float inviteX = this.inviteButton.getCenterX() + this.scaleToScreen(20.0f);
            ParkUtils.fitTextScale(this.shapePaint, this.inviteText, inviteWidth);
            ParkUtils.drawOutlinedText(canvas, this.inviteText, inviteX, this.inviteButton.getY() + this.scaleToScreen(42.0f), this.shapePaint, this.scale, -1, -16777216);
            this.shapePaint.setTextScaleX(1.0f);
            this.recommendButton.draw(canvas, timeOffsetMillis);
            float recommendWidth = this.recommendButton.getWidth() - this.scaleToScreen(52.0f);
            float recommendX = this.recommendButton.getCenterX() + this.scaleToScreen(29.0f);
            ParkUtils.fitTextScale(this.shapePaint, this.recommendText, recommendWidth);
            ParkUtils.drawOutlinedText(canvas, this.recommendText, recommendX, this.recommendButton.getY() + this.scaleToScreen(42.0f), this.shapePaint, this.scale, -1, -16777216);
            this.shapePaint.setTextScaleX(1.0f);
            this.randomButton.draw(canvas, timeOffsetMillis);
            float randomWidth = this.randomButton.getWidth() - this.scaleToScreen(66.0f);
            float randomX = this.randomButton.getCenterX() + this.scaleToScreen(22.0f);
            ParkUtils.fitTextScale(this.shapePaint, this.randomVisitText, randomWidth);
            ParkUtils.drawOutlinedText(canvas, this.randomVisitText, randomX, this.randomButton.getY() + this.scaleToScreen(42.0f), this.shapePaint, this.scale, -1, -16777216);
            this.shapePaint.setTextScaleX(1.0f);
        } else {
            // Every dialog state draws the panel, a two-tone inset area starting 80 units below
            // the top, the exit button and a title picked by state. STATE_RECOMMEND reuses the
            // recommend button's text as its title.
            ParkUtils.drawPanelWithState(canvas, this.dialogRect, this.tempRect, this.scale, this.shapePaint, true, false);
            this.shapePaint.setColor(-8224126);
            this.tempRect.set(this.dialogRect);
            this.tempRect.left += 12.0f * this.scale;
            this.tempRect.top += 80.0f * this.scale;
            this.tempRect.right -= 12.0f * this.scale;
            this.tempRect.bottom -= 12.0f * this.scale;
            canvas.drawRoundRect(this.tempRect, 9.0f * this.scale, 9.0f * this.scale, this.shapePaint);
            this.shapePaint.setColor(-394759);
            this.tempRect.inset(3.0f * this.scale, 3.0f * this.scale);
            canvas.drawRoundRect(this.tempRect, 6.0f * this.scale, 6.0f * this.scale, this.shapePaint);
            this.dialogExitButton.draw(canvas, timeOffsetMillis);
            this.textPaint.setColor(-1);
            this.textPaint.setTextAlign(Paint.Align.CENTER);
            this.textPaint.setTextSize(32.0f * this.scale);
            String title = null;
            if (this.state == STATE_INVITE) {
                title = this.titleInvite;
            }
            if (this.state == STATE_SEARCH_RESULT) {
                title = this.titleSearchResult;
            }
            if (this.state == STATE_RECOMMEND) {
                title = this.recommendText;
            }
            if (this.state == STATE_FACEBOOK) {
                title = this.titleFacebook;
            }
            if (this.state == STATE_FRIEND_LIST) {
                title = this.titleFriendList;
            }
            if (title != null) {
                canvas.drawText(title, this.dialogRect.centerX(), this.dialogRect.top + 49.0f * this.scale, this.textPaint);
            }
            if (this.state == STATE_INVITE) {
                // Uses the same thumbnail pattern as the nameplates, caching into ownPhoto only
                // when loadThumbnail reports success.
                Bitmap bitmap = this.ownPhoto;
                if (bitmap == null) {
                    if (this.activity.loadThumbnail(this.app.gameDataManager.photoUid, this.app.gameDataManager.facebookId, this.scale, this.sceneManager.background)) {
                        this.ownPhoto = (Bitmap)this.sceneManager.background.value;
                    }
                    bitmap = (Bitmap)this.sceneManager.background.value;
                    this.sceneManager.background.value = null;
                }
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, this.photoRect.left + this.scaleToScreen(3.0f), this.photoRect.top + this.scaleToScreen(3.0f), null);
                }
                this.shapePaint.setStyle(Paint.Style.STROKE);
                this.shapePaint.setStrokeWidth(this.scaleToScreen(4.0f));
                this.shapePaint.setARGB(255, 40, 111, 181);
                this.tempRect.set(this.photoRect);
                this.tempRect.inset(this.scaleToScreen(2.0f), this.scaleToScreen(2.0f));
                canvas.drawRoundRect(this.tempRect, this.scaleToScreen(8.0f), this.scaleToScreen(8.0f), this.shapePaint);
                this.textPaint.setColor(-16777216);
                this.textPaint.setTextSize(22.0f * this.scale);
                this.textPaint.setTextAlign(Paint.Align.LEFT);
                // The captions line up with searchFieldRect's left edge, matching the rows below,
                // while the values start at nameRect.left.
                canvas.drawText(this.labelPlayerId, this.searchFieldRect.left, this.nameRect.top - 22.0f * this.scale, this.textPaint);
                canvas.drawText(this.app.memberSid, this.nameRect.left, this.nameRect.top - 22.0f * this.scale, this.textPaint);
                canvas.drawText(this.labelPlayerName, this.searchFieldRect.left, this.nameRect.top + 33.0f * this.scale, this.textPaint);
                this.drawTextField(canvas, this.nameRect, this.app.playerName);
                ParkUtils.drawDepressedPanel(canvas, this.photoChangeRect, this.tempRect, this.scale, this.shapePaint);
                this.drawButtonLabel(canvas, this.photoChangeText, this.photoChangeRect);
                // The name-change button is hidden while a change is pending, in step with the
                // touch test that ignores it.
                if (!this.nameChangePending) {
                    ParkUtils.drawDepressedPanel(canvas, this.nameChangeRect, this.tempRect, this.scale, this.shapePaint);
                    this.drawButtonLabel(canvas, this.nameChangeText, this.nameChangeRect);
                }
                this.searchIcon.draw(canvas, timeOffsetMillis);
                this.drawTextField(canvas, this.searchFieldRect, this.searchQuery);
                ParkUtils.drawDepressedPanel(canvas, this.searchButtonRect, this.tempRect, this.scale, this.shapePaint);
                this.drawButtonLabel(canvas, this.searchText, this.searchButtonRect);
                this.facebookIcon.draw(canvas, timeOffsetMillis);
                ParkUtils.drawDepressedPanel(canvas, this.facebookRect, this.tempRect, this.scale, this.shapePaint);
                this.drawButtonLabel(canvas, this.facebookFriendsText, this.facebookRect);
                if (this.facebookLoggedIn) {
                    ParkUtils.drawDepressedPanel(canvas, this.facebookLogoutRect, this.tempRect, this.scale, this.shapePaint);
                    this.drawButtonLabel(canvas, this.facebookLogoutText, this.facebookLogoutRect);
                }
                // The Kakao row is drawn under the same condition onTouch uses to handle it.
                if (ResourceIds.DEFAULT_TYPE != ResourceIds.TYPE_LGU) {
                    this.kakaoIcon.draw(canvas, timeOffsetMillis);
                    ParkUtils.drawDepressedPanel(canvas, this.kakaoRect, this.tempRect, this.scale, this.shapePaint);
                    this.drawButtonLabel(canvas, this.kakaoTalkFriendsText, this.kakaoRect);
                }
                this.deleteIcon.draw(canvas, timeOffsetMillis);
                ParkUtils.drawDepressedPanel(canvas, this.editFriendsRect, this.tempRect, this.scale, this.shapePaint);
                this.drawButtonLabel(canvas, this.editFriendsText, this.editFriendsRect);
            }
            if (this.state == STATE_FACEBOOK) {
                this.textPaint.setColor(-16777216);
                this.textPaint.setTextAlign(Paint.Align.CENTER);
                this.textPaint.setTextSize(32.0f * this.scale);
                // The loading text takes priority over the empty-result text. With neither flag
                // set, nothing is drawn here and the rows come from the list panel.
                if (this.facebookLoading) {
                    canvas.drawText("Loading...", this.dialogRect.centerX(), this.dialogRect.top + this.scaleToScreen(140.0f), this.textPaint);
                } else if (this.facebookResultEmpty) {
                    canvas.drawText(this.searchEmptyText, this.dialogRect.centerX(), this.dialogRect.top + this.scaleToScreen(140.0f), this.textPaint);
                }
            }
            if (this.isListShown()) {
                this.listPanel.onDraw(canvas, timeOffsetMillis);
            }
        }
        super.onDraw(canvas, timeOffsetMillis);
    }

    /**
     * Draws a recessed field into tempRect with three rounded fills: the outer one, a second inset
     * by 4 units, and a third with its top lowered by 3 units so a strip of the second colour
     * shows along the top. The text is left-aligned, inset 4 more units and clipped to the field,
     * so long text is cut off at the edge. textPaint keeps the size 22 and left alignment set
     * here.
     */
    public final void drawTextField(Canvas canvas, RectF rectF, String text) {
        this.tempRect.set(rectF);
        this.shapePaint.setStyle(Paint.Style.FILL);
        this.shapePaint.setColor(-9408400);
        canvas.drawRoundRect(this.tempRect, 6.0f * this.scale, 6.0f * this.scale, this.shapePaint);
        this.tempRect.inset(4.0f * this.scale, 4.0f * this.scale);
        this.shapePaint.setColor(-7039852);
        canvas.drawRoundRect(this.tempRect, 3.0f * this.scale, 3.0f * this.scale, this.shapePaint);
        RectF innerRect = this.tempRect;
        innerRect.top += 3.0f * this.scale;
        this.shapePaint.setColor(-2236963);
        canvas.drawRoundRect(this.tempRect, 3.0f * this.scale, 3.0f * this.scale, this.shapePaint);
        this.textPaint.setColor(-16777216);
        this.textPaint.setTextSize(22.0f * this.scale);
        this.textPaint.setTextAlign(Paint.Align.LEFT);
        this.tempRect.inset(4.0f * this.scale, 0.0f);
        canvas.save();
        canvas.clipRect(this.tempRect);
        canvas.drawText(text, this.tempRect.left, rectF.top + 33.0f * this.scale, this.textPaint);
        canvas.restore();
    }

    /**
     * Centers text in rectF at textPaint's current size, compressing it horizontally only when it
     * is wider than the rect less 10 units. Example at scale 1: a 150-wide label on a 127.5-wide
     * button gets scaleX 117.5 / 150 ≈ 0.78. An empty label measures 0, the quotient becomes
     * infinite and min clamps it to 1. The scale is reset to 1 afterwards.
     */
    public final void drawButtonLabel(Canvas canvas, String text, RectF rectF) {
        float textWidth = this.textPaint.measureText(text);
        float scaleX = Math.min((rectF.width() - 10.0f * this.scale) / textWidth, 1.0f);
        this.textPaint.setTextScaleX(scaleX);
        this.textPaint.setColor(-1);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, rectF.centerX(), rectF.top + 33.0f * this.scale, this.textPaint);
        this.textPaint.setTextScaleX(1.0f);
    }

    static {
        // Values are assigned here rather than at declaration. The constructor reads STATE_MAIN
        // safely, because class initialization finishes before any instance is created.
        STATE_MAIN = 0;
        STATE_INVITE = 1;
        STATE_SEARCH_RESULT = 2;
        STATE_RECOMMEND = 3;
        STATE_FACEBOOK = 4;
        STATE_FRIEND_LIST = 5;
    }
}
