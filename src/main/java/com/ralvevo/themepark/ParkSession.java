/*
 * Holds the player's park session and keeps it on disk. It turns server JSON responses into state
 * changes, UI messages and network requests, and it keeps a queue of transaction log files that
 * are uploaded one at a time, oldest id first. It also loads and saves the profile, theme info,
 * attraction inventory, friend smile timers, notice state and pending friend help through
 * SharedPreferences. parseResponse splits a response into messages for dispatchMessage, which
 * ignores every message until setActivity has supplied an activity. Each saved group has its own
 * dirty flag: mutators set it and the matching save method clears it before writing, so a save
 * writes only what changed.
 */
package com.ralvevo.themepark;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.FloatMath;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its ServerMessageListener callbacks are parseResponse and onFailure.
 */
public final class ParkSession
	implements ServerMessageListener
{
	/**
	 * Supplies preferences, files, the game data tables, the server manager and the stored member
	 * credentials.
	 */
	private ApplicationMain app;
	
	/**
	 * Null until setActivity is called. While it is null, dispatchMessage ignores messages, and
	 * addExperience, refreshField and addInventoryItem skip their UI and server side effects.
	 */
	private ActivityMain activity;
	
	/**
	 * Set by onFailure, by tran_error and by a tran_ok that does not match. sendPendingTransaction
	 * clears it only once no transaction log is left in the queue.
	 */
	private boolean transactionRetryPending;
	
	/**
	 * Raised by a force_synchronize request and lowered only when synchronize_theme_complete
	 * arrives with the value 2.
	 */
	private boolean forceSynchronize;
	
	/**
	 * Dirty flags: each is set when its group of state changes and cleared by the matching save
	 * method just before that method writes.
	 */
	private boolean inventoryDirty;
	
	private boolean itemInventoryDirty;
	
	private boolean friendParkDirty;
	
	/**
	 * True once getFriendArray has handed out a snapshot. Adding, removing or refreshing friends
	 * clears it, so the next call builds a new array.
	 */
	private boolean friendListCached;
	
	private boolean profileDirty;
	
	private boolean noticeDirty;
	
	private boolean themeInfoDirty;
	
	private boolean friendFieldHelpDirty;
	
	/**
	 * Set when the inventory has been read from preferences or changed; clearInventoryLoaded
	 * resets it.
	 */
	private boolean inventoryLoaded;
	
	/**
	 * Ids of the tran_log_ files still waiting to upload, oldest first. Only the head is ever sent
	 * or removed singly. Access is guarded by synchronizing on the list itself.
	 */
	private LinkedList transactionLogIds;
	
	/**
	 * Id of the upload waiting for tran_ok or tran_error. 0 means nothing is in flight, and
	 * sendPendingTransaction sends nothing while this is positive.
	 */
	private volatile int pendingTransactionId;
	
	/**
	 * 0 while the player is in their own park; a positive id while visiting a friend. Smile
	 * timers, help handling and saveProfile branch on it.
	 */
	public volatile int visitedPlayerId;
	
	public volatile int visitedPlayerLevel;
	
	public volatile int visitThemeNumber;
	
	/**
	 * Must be positive, together with the server's friend_add_enabled, before the add-friend
	 * message is sent during a friend visit.
	 */
	public volatile int visitFlag;
	
	public volatile long visitedPlayerPhotoUid;
	
	public volatile long visitedPlayerFacebookId;
	
	public volatile int friendBoardEnabled;
	
	public volatile String visitedPlayerName;
	
	public volatile String visitedPlayerTag;
	
	public int playerLevel;
	
	public int playerExp;
	
	/**
	 * Computed by setExp: 0 to 99, or -1 when the level's demandExp is 0.
	 */
	public int playerExpPercent;
	
	/**
	 * Time in milliseconds when the current level began. At level-up it gives the seconds spent on
	 * the level.
	 */
	public long levelStartTime;
	
	public long friendRecommendTime;
	
	/**
	 * Gold balance, read and written through getValue and setValue. setGold and addGold also mark
	 * the profile dirty.
	 */
	public ObfuscatedLong gold;
	
	/**
	 * Cash balance, held as a long but exposed as an int through getCash and setCash.
	 */
	public ObfuscatedLong cash;
	
	/**
	 * Per-level statistics. addExperience sends them with the level-up request and then resets
	 * them to zero; loadProfile and saveProfile keep them across runs.
	 */
	public int statGameStartCount;
	
	public int statFriendVisitCount;
	
	public int statTransactionCount;
	
	public int statBalloonPopCount;
	
	public int statTouristNeedCount;
	
	public int statTouristFullCount;
	
	public long statGoldPlus;
	
	public long statGoldMinus;
	
	/**
	 * Current tourist count. addTourists keeps it at 0 or more, and it is set to getMaxTourists
	 * after a full synchronize completes.
	 */
	public int touristActive;
	
	/**
	 * touristNumber of the current level; getMaxTourists adds themeTouristBonus to it.
	 */
	public int fieldTouristBase;
	
	/**
	 * Sum of touristLimit over all stored themes, recomputed by updateThemeTourists.
	 */
	public int themeTouristBonus;
	
	/**
	 * Theme in view, starting at 1. It is also the key for currentThemeInfo and
	 * setThemeExpandLevel, so loops over themes assign it as they go and set it back to 1
	 * afterwards.
	 */
	public int currentThemeNumber;
	
	/**
	 * Bounds of the current theme's field at its expand level, filled in place by refreshField.
	 */
	public Rect fieldRect;
	
	public long photoUid;
	
	public long facebookId;
	
	public String facebookName;
	
	public String facebookPictureUrl;
	
	public int newBoardPostExist;
	
	/**
	 * Set to 1 when the server reports member_sid_not_match, and saved with the profile.
	 */
	public int memberSidNotExist;
	
	/**
	 * Number of item slots. fitItemSlots pads or trims itemInventoryList to exactly this many.
	 */
	public int inventorySlotCount;
	
	/**
	 * Smiles left in the player's own park. saveProfile refreshes it from the server manager when
	 * not visiting, and collectHarvest falls back to the level's smileNumber when it is 0.
	 */
	public int smileRemainCount;
	
	/**
	 * Absolute time in milliseconds when the next own-park smiles appear; 0 means no timer is
	 * running.
	 */
	public long smileSpawnTime;
	
	/**
	 * Last notice shown, together with its width, refresh interval and display time. These hold
	 * back a repeated notify notice until the interval has passed, and they are saved in a
	 * separate preference file.
	 */
	public String noticeLastUrl;
	
	public int noticeLastPageWidth;
	
	public int noticeRefreshIntervalMinute;
	
	public long noticeLastDisplayTime;
	
	public int giftTargetPlayerId;
	
	/**
	 * Theme number to ThemeInfo. Guarded by synchronizing on the map, and filled lazily by
	 * currentThemeInfo.
	 */
	private HashMap themeInfoMap;
	
	/**
	 * Attraction inventory as InventoryItem entries, one entry per code. Guarded by synchronizing
	 * on the list.
	 */
	private LinkedList inventoryList;
	
	/**
	 * List of FieldSlot entries, one per inventory slot, kept at inventorySlotCount by
	 * fitItemSlots.
	 */
	private ArrayList itemInventoryList;
	
	/**
	 * Friend player id to that friend's smile count and timer, saved as json_friend_park.
	 */
	private HashMap friendParkMap;
	
	/**
	 * Help received for themes not on screen, held as JSON objects until processFriendFieldHelp
	 * applies them.
	 */
	private ArrayList friendFieldHelpList;
	
	/**
	 * Friend entries, including the player's own entry with player id 0 added by
	 * refreshFriendList. addFriend never lets two entries share a player id.
	 */
	private LinkedList friendList;
	
	/**
	 * Starts with 15 item slots. resetState uses 25, and loadProfile keeps a stored "inven_slot"
	 * when one exists. A new player starts on theme 1, as after resetState.
	 */
	public ParkSession(ApplicationMain app) {
		this.app = null;
		this.activity = null;
		this.transactionRetryPending = false;
		this.forceSynchronize = false;
		this.inventoryDirty = false;
		this.itemInventoryDirty = false;
		this.friendParkDirty = false;
		this.friendListCached = false;
		this.profileDirty = false;
		this.noticeDirty = false;
		this.themeInfoDirty = false;
		this.friendFieldHelpDirty = false;
		this.inventoryLoaded = false;
		this.transactionLogIds = null;
		this.pendingTransactionId = 0;
		this.visitedPlayerId = 0;
		this.visitedPlayerLevel = 0;
		this.visitThemeNumber = 0;
		this.visitFlag = 0;
		this.visitedPlayerPhotoUid = 0L;
		this.visitedPlayerFacebookId = 0L;
		this.friendBoardEnabled = 0;
		this.visitedPlayerName = null;
		this.visitedPlayerTag = null;
		this.playerLevel = 0;
		this.playerExp = 0;
		this.playerExpPercent = 0;
		this.levelStartTime = 0L;
		this.friendRecommendTime = 0L;
		this.gold = new ObfuscatedLong();
		this.cash = new ObfuscatedLong();
		this.statGameStartCount = 0;
		this.statFriendVisitCount = 0;
		this.statTransactionCount = 0;
		this.statBalloonPopCount = 0;
		this.statTouristNeedCount = 0;
		this.statTouristFullCount = 0;
		this.statGoldPlus = 0L;
		this.statGoldMinus = 0L;
		this.touristActive = 0;
		this.fieldTouristBase = 0;
		this.themeTouristBonus = 0;
		this.currentThemeNumber = 1;
		this.fieldRect = new Rect();
		this.photoUid = 0L;
		this.facebookId = 0L;
		this.facebookName = "";
		this.facebookPictureUrl = "";
		this.newBoardPostExist = 0;
		this.memberSidNotExist = 0;
		this.inventorySlotCount = 15;
		this.smileRemainCount = 0;
		this.smileSpawnTime = 0L;
		this.noticeLastUrl = "";
		this.noticeLastPageWidth = 0;
		this.noticeRefreshIntervalMinute = 0;
		this.noticeLastDisplayTime = 0L;
		this.giftTargetPlayerId = 0;
		this.themeInfoMap = new HashMap();
		this.inventoryList = new LinkedList();
		this.itemInventoryList = new ArrayList();
		this.friendParkMap = new HashMap();
		this.friendFieldHelpList = new ArrayList();
		this.friendList = new LinkedList();
		// app is assigned only after the defaults are set; every load, save and message handler
		// reads it.
		this.app = app;
		// The transaction id queue starts empty; loadTransactionLogs fills it from the files on
		// disk.
		this.transactionLogIds = new LinkedList();
	}

    /**
     * Must be called before server messages can have any effect; passing null makes
     * dispatchMessage ignore them again.
     */
    public final void setActivity(ActivityMain activity) {
        this.activity = activity;
    }

    /**
     * Returns null for null text, or for text that fails to parse after logging it. parseResponse
     * treats null as an unusable response.
     */
    private static JSONObject parseJsonObject(String text) {
        try {
            return (text == null || text == "")?null:new JSONObject(text);
        } catch (JSONException e) {
            Log.d("ThemePark", "getJSONObject. " + text);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the object at index, or null when the array is null or that element is not an
     * object, so parseResponse skips such elements.
     */
    private static JSONObject getObjectAt(JSONArray array, int index) {
        JSONObject object = null;
        if(array != null) {
            try {
                object = array.getJSONObject(index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return object;
    }

    /**
     * Expects a root object holding a msgs array and dispatches each object element in order.
     * Returns the last nonzero code any message produced, 0 if none did, or 3229 when the root or
     * the msgs array is missing. For example, messages returning 0, 42205 and 0 give 42205.
     */
    @Override
    public final int parseResponse(String response) {
        JSONObject root;
        if((root = parseJsonObject(response)) != null) {
            JSONArray messages;
            if((messages = root.optJSONArray("msgs")) != null) {
                int result = 0;

                for(int index = 0; index < messages.length(); ++index) {
                    JSONObject message = getObjectAt(messages, index);
                    if(message != null) {
                        int code = this.dispatchMessage(message);
                        if(code != 0) {
                            // A later nonzero code overwrites an earlier one.
                            result = code;
                        }
                    }
                }

                return result;
            }
        }

        // Reached when the text is empty, is not JSON, or has no msgs array.
        return 3229;
    }

    /**
     * Forgets the in-flight transaction, so sendPendingTransaction may send the head log again,
     * and raises transactionRetryPending.
     */
    @Override
    public final void onFailure() {
        this.transactionRetryPending = true;
        this.pendingTransactionId = 0;
        ActivityMain activity = this.activity;
    }

    /**
     * Handles one server message, chosen by its msg_type string, by updating session state, the UI
     * and the network client. Returns 42205 only for an error message whose desc is
     * db_connect_failed. Every other case returns 0, including unknown types and any message
     * received while no activity is set.
     */
    private int dispatchMessage(JSONObject message) {
        int result;
        if(this.activity == null) {
            result = 0;
        } else {
            String type = message.optString("msg_type");
            type.compareTo("field_info");
            // A new account. Credentials and name are stored only when member_sid is nonempty, but
            // the profile is marked dirty and saved either way.
            if(type.compareTo("player_created") == 0) {
                String memberSid = message.optString("member_sid");
                String memberPwd = message.optString("member_pwd");
                String playerName = message.optString("player_name");
                if(memberSid.length() > 0) {
                    this.app.saveMemberCredentials(memberSid, memberPwd);
                    this.app.savePlayerInfo(playerName, "", "");
                    this.activity.sendStatusReport(false);
                }

                this.profileDirty = true;
                this.saveProfile();
            } else if(type.compareTo("login_ok") == 0) {
                // When no transaction logs wait to upload, the server's player_cash replaces a
                // different local value and is saved. While logs are pending, the local cash is
                // left as it is.
                this.activity.onGameReady();
                if(this.transactionLogIds.size() == 0) {
                    int serverCash = ParkUtils.parseIntOrZero(message.optString("player_cash"));
                    if(serverCash != this.getCash()) {
                        this.setCash(serverCash);
                        this.saveProfile();
                    }
                }

                Bundle bundle = new Bundle();
                bundle.putInt("cmd", 50867);
                this.activity.queueCommand(bundle);
            } else if(type.compareTo("fb_token_accepted") == 0) {
                // Stores the Facebook identity from the server, marks the profile dirty and saves
                // it after the greeting is shown.
                this.facebookId = ParkUtils.parseLongOrZero(message.optString("facebook_id"));
                this.facebookName = message.optString("facebook_name");
                this.facebookPictureUrl = message.optString("pic_square");
                this.profileDirty = true;
                ParkUtils.parseIntOrZero(message.optString("friend_list_changed"));
                this.activity.showFacebookGreeting();
                this.saveProfile();
            } else if(type.compareTo("friend_theme_select") == 0) {
                // Takes the visited player's details. The visit fields are updated only while
                // visitedPlayerId is already positive; otherwise the message has no effect.
                int playerId = ParkUtils.parseIntOrZero(message.optString("visited_player_id"));
                String playerName = message.optString("visited_player_name");
                int level = ParkUtils.parseIntOrZero(message.optString("visited_player_level"));
                long photoUid = ParkUtils.parseLongOrZero(message.optString("visited_player_photo_uid"));
                long facebookId = ParkUtils.parseLongOrZero(message.optString("visited_player_facebook_id"));
                int maxTheme = ParkUtils.parseIntOrZero(message.optString("max_theme_number"));
                if(this.visitedPlayerId > 0) {
                    this.visitedPlayerId = playerId;
                    this.visitedPlayerLevel = level;
                    this.visitedPlayerPhotoUid = photoUid;
                    this.visitedPlayerFacebookId = facebookId;
                    this.friendBoardEnabled = 0;
                    this.visitedPlayerName = playerName;
                    this.visitedPlayerTag = null;
                    GameScene ui = this.activity.getUiManager();
                    if(ui != null) {
                        // The dialog slot receives max_theme_number boxed as an Integer.
                        ui.sendMessage(GameScene.SLOT_DIALOGS, 70461, Integer.valueOf(maxTheme));
                    }

                    this.activity.sendHeartbeat();
                    // Each accepted message counts as one friend visit in the level statistics,
                    // saved on the next profile write.
                    ++this.statFriendVisitCount;
                    this.profileDirty = true;
                }
            } else if(type.compareTo("friend_visited") == 0) {
                // Like friend_theme_select, this applies only while visitedPlayerId is positive.
                // It also adopts the board flag, moves the viewport to the visited theme and shows
                // front and main buttons according to the server's flags.
                int playerId = ParkUtils.parseIntOrZero(message.optString("visited_player_id"));
                String playerName = message.optString("visited_player_name");
                int level = ParkUtils.parseIntOrZero(message.optString("visited_player_level"));
                long photoUid = ParkUtils.parseLongOrZero(message.optString("visited_player_photo_uid"));
                long facebookId = ParkUtils.parseLongOrZero(message.optString("visited_player_facebook_id"));
                int themeNumber = ParkUtils.parseIntOrZero(message.optString("visited_theme_number"));
                int expandLevel = ParkUtils.parseIntOrZero(message.optString("field_expand_level"));
                int helpEnabled = ParkUtils.parseIntOrZero(message.optString("friend_help_enabled"));
                int boardEnabled = ParkUtils.parseIntOrZero(message.optString("friend_board_enabled"));
                int addEnabled = ParkUtils.parseIntOrZero(message.optString("friend_add_enabled"));
                if(this.visitedPlayerId > 0) {
                    this.visitedPlayerId = playerId;
                    this.visitedPlayerLevel = level;
                    this.visitedPlayerPhotoUid = photoUid;
                    this.visitedPlayerFacebookId = facebookId;
                    this.friendBoardEnabled = boardEnabled;
                    this.visitedPlayerName = playerName;
                    this.visitedPlayerTag = null;
                    Rect rect = new Rect();
                    // The viewport is pushed only when getExpandRect returns true.
                    if(this.app.gameDataLoader.getExpandRect(themeNumber, expandLevel, rect)) {
                        this.activity.setViewportRect(themeNumber, rect);
                    }

                    GameScene ui = this.activity.getUiManager();
                    if(ui != null) {
                        if(boardEnabled > 0) {
                            ui.sendMessage(GameScene.SLOT_FRONT, 70386, (Object)null);
                        }

                        // The add button needs both the server's flag and the local
                        // visitFlag.
                        if(addEnabled > 0 && this.visitFlag > 0) {
                            ui.sendMessage(GameScene.SLOT_FRONT, 70389, (Object)null);
                        }

                        if(helpEnabled > 0) {
                            ui.sendMessage(GameScene.SLOT_MAIN, 70394, (Object)null);
                        }

                        // Switches to the main scene after the buttons have been queued to their
                        // slots.
                        ui.switchScene(GameScene.SLOT_MAIN);
                    }

                    // Queues command 50864 with the visited theme number, the same command sent
                    // after a synchronize completes.
                    Bundle bundle = new Bundle();
                    bundle.putInt("cmd", 50864);
                    bundle.putInt("theme_number", themeNumber);
                    this.activity.queueCommand(bundle);
                }
            } else if(type.compareTo("field_info") == 0) {
                // Only positive object codes are forwarded. The end of the field list arrives
                // separately as field_info_finished, which sends code 0 with zero coordinates.
                int objectCode = ParkUtils.parseIntOrZero(message.optString("obj_code"));
                if(objectCode > 0) {
                    int x = ParkUtils.parseIntOrZero(message.optString("x"));
                    int y = ParkUtils.parseIntOrZero(message.optString("y"));
                    int dir = ParkUtils.parseIntOrZero(message.optString("dir"));
                    this.activity.onSlotSelected(objectCode, x, y, dir);
                }
            } else if(type.compareTo("notice_info") == 0) {
                String noticeType = message.optString("notice_type");
                String pageUrl = message.optString("page_url");
                int pageWidth = ParkUtils.parseIntOrZero(message.optString("page_width"));
                int refreshInterval = ParkUtils.parseIntOrZero(message.optString("refresh_interval"));
                GameScene ui = this.activity.getUiManager();
                if(ui != null) {
                    // The page width is scaled by half the UI's scaleLarge; for example, width 300
                    // with scaleLarge 3.0 gives 450.
                    pageWidth = (int)(pageWidth * (ui.scaleLarge / 2.0F));
                }

                long now = System.currentTimeMillis();
                // A notify notice with the same URL is held back until refresh_interval minutes
                // after it was last shown. For example, interval 30 shown at time T stays hidden
                // until T plus 1,800,000 ms. A new URL or another notice type is always shown.
                if(pageUrl.compareTo(this.noticeLastUrl) == 0 && noticeType.compareTo("notify") == 0 && this.noticeLastDisplayTime + refreshInterval * 60 * 1000 > now) {
                    pageUrl = null;
                }

                if(pageUrl != null) {
                    this.activity.showFloatingText(pageUrl, pageWidth);
                    this.noticeLastUrl = pageUrl;
                    this.noticeLastPageWidth = pageWidth;
                    this.noticeRefreshIntervalMinute = refreshInterval;
                    this.noticeLastDisplayTime = now;
                }

                // noticeDirty is raised even when nothing was shown, so the next saveProfile
                // rewrites the notice preferences.
                this.noticeDirty = true;
            } else if(type.compareTo("server_notify") == 0) {
                // One server_notify message can carry many independent keys. Each is checked on
                // its own, so a single message may trigger several of the actions below.
                String requestInfo = message.optString("request_info");
                if(requestInfo.length() > 0) {
                    if(requestInfo.compareTo("device_info") == 0) {
                        NetworkClient network = this.activity.getNetworkThread();
                        if(network != null) {
                            network.requestDevice();
                        }
                    } else if(requestInfo.compareTo("force_synchronize") == 0) {
                        // A forced synchronize discards every queued transaction log, files
                        // included, before asking the server for fresh state.
                        if(this.transactionLogIds.size() > 0) {
                            this.clearTransactionLogs();
                        }

                        this.forceSynchronize = true;
                        this.activity.showWaitDialog();
                        NetworkClient network = this.activity.getNetworkThread();
                        if(network != null) {
                            network.requestSynchronize(false, false, this.app.memberSid, (String)null);
                        }
                    }
                }

                String notifiedInfo = message.optString("notified_info");
                if(notifiedInfo.length() > 0) {
                    notifiedInfo.compareTo("new_version_available");
                    if(notifiedInfo.compareTo("new_board_post_exist") == 0) {
                        GameScene ui = this.activity.getUiManager();
                        if(ui != null) {
                            ui.sendMessage(GameScene.SLOT_FRONT, 70733, (Object)null);
                        }
                    }

                    // The flag reaches the preferences only on the next saveProfile.
                    if(notifiedInfo.compareTo("member_sid_not_match") == 0) {
                        this.memberSidNotExist = 1;
                        this.profileDirty = true;
                    }

                    if(notifiedInfo.compareTo("invalid_recovery_code") == 0) {
                        Resources resources = this.app.getResources();
                        this.activity.showAlert(resources.getString(R.string.dialog_alert_recovery_code_invalid), true);
                    }
                }

                // A client_version_low of 1 hands control to the activity's version mismatch
                // handling.
                if(ParkUtils.parseIntOrZero(message.optString("client_version_low")) == 1) {
                    this.activity.onVersionMismatch();
                }

                // Signals the end of the field_info messages with an all-zero slot selection.
                if(ParkUtils.parseIntOrZero(message.optString("field_info_finished")) == 1) {
                    this.activity.onSlotSelected(0, 0, 0, 0);
                }

                String playerName = message.optString("player_name");
                if(playerName.length() > 0) {
                    GameScene ui = this.activity.getUiManager();
                    if(ui != null) {
                        ui.sendMessage(GameScene.SLOT_FRIENDS, 70770, playerName);
                    }
                }

                String recoveryCode = message.optString("recovery_code_issued");
                if(recoveryCode.length() > 0) {
                    this.activity.showErrorDialog(InputDialog.TYPE_RECOVERY_CODE_ISSUED, recoveryCode);
                    this.activity.sendHeartbeat();
                }

                // Only a positive photo uid replaces the stored one.
                long playerPhotoUid = ParkUtils.parseLongOrZero(message.optString("player_photo_uid"));
                if(playerPhotoUid > 0L) {
                    this.photoUid = playerPhotoUid;
                    this.profileDirty = true;
                }

                if(ParkUtils.parseIntOrZero(message.optString("gift_done")) == 1) {
                    this.activity.requestShopRefresh();
                }

                if(ParkUtils.parseIntOrZero(message.optString("board_view_finished")) == 1) {
                    GameScene ui = this.activity.getUiManager();
                    if(ui != null) {
                        ui.sendMessage(GameScene.SLOT_BOARD, 70556, (Object)null);
                    }
                }

                if(ParkUtils.parseIntOrZero(message.optString("board_view_has_more")) == 1) {
                    GameScene ui = this.activity.getUiManager();
                    if(ui != null) {
                        ui.sendMessage(GameScene.SLOT_BOARD, 70557, (Object)null);
                    }
                }

                if(ParkUtils.parseIntOrZero(message.optString("board_post_finished")) == 1) {
                    GameScene ui = this.activity.getUiManager();
                    if(ui != null) {
                        ui.sendMessage(GameScene.SLOT_BOARD, 70569, (Object)null);
                    }
                }

                int deletedBoardId = ParkUtils.parseIntOrZero(message.optString("board_deleted_id"));
                if(deletedBoardId > 0) {
                    GameScene ui = this.activity.getUiManager();
                    if(ui != null) {
                        ui.sendMessage(GameScene.SLOT_BOARD, 70575, Integer.valueOf(deletedBoardId));
                    }
                }

                // Not-found is reported to the friends UI as a result count of 0, through the same
                // message used for a positive count below.
                if(ParkUtils.parseIntOrZero(message.optString("friend_search_result_not_found")) == 1) {
                    GameScene ui = this.activity.getUiManager();
                    if(ui != null) {
                        ui.sendMessage(GameScene.SLOT_FRIENDS, 70431, Integer.valueOf(0));
                        this.activity.sendHeartbeat();
                    }
                }

                int searchResultCount = ParkUtils.parseIntOrZero(message.optString("friend_search_result_count"));
                if(searchResultCount > 0) {
                    GameScene ui = this.activity.getUiManager();
                    if(ui != null) {
                        ui.sendMessage(GameScene.SLOT_FRIENDS, 70431, Integer.valueOf(searchResultCount));
                        this.activity.sendHeartbeat();
                    }
                }

                if(ParkUtils.parseIntOrZero(message.optString("friend_add_ok")) == 1) {
                    Resources resources = this.app.getResources();
                    this.activity.showAlert(resources.getString(R.string.dialog_friend_add_ok), true);
                }

                // Failure codes 2 and 3 each have their own alert text; any other positive code
                // gets the generic failure text.
                int addFailed = ParkUtils.parseIntOrZero(message.optString("friend_add_failed"));
                if(addFailed > 0) {
                    Resources resources = this.app.getResources();
                    if(addFailed == 2) {
                        this.activity.showAlert(resources.getString(R.string.dialog_friend_addlimit), true);
                    } else if(addFailed == 3) {
                        this.activity.showAlert(resources.getString(R.string.dialog_friend_add_not_found), true);
                    } else {
                        this.activity.showAlert(resources.getString(R.string.dialog_friend_add_failed), true);
                    }
                }

                // The friends UI is told only when the id was in the local list, and it receives
                // that entry's name.
                int removedPlayerId = ParkUtils.parseIntOrZero(message.optString("friend_removed_player_id"));
                if(removedPlayerId > 0) {
                    String removedName = this.removeFriend(removedPlayerId);
                    if(removedName != null) {
                        GameScene ui = this.activity.getUiManager();
                        if(ui != null) {
                            ui.sendMessage(GameScene.SLOT_FRIENDS, 70438, removedName);
                        }
                    }
                }

                int removeFailed = ParkUtils.parseIntOrZero(message.optString("friend_remove_failed"));
                // Only failure code 1 shows an alert; other positive codes are ignored.
                if(removeFailed > 0) {
                    Resources resources = this.app.getResources();
                    if(removeFailed == 1) {
                        this.activity.showAlert(resources.getString(R.string.dialog_friend_remove_time), true);
                    }
                }

                // synchronize_theme_begin switches to that theme and redraws its field without
                // sending an expand request.
                int syncBegin = ParkUtils.parseIntOrZero(message.optString("synchronize_theme_begin"));
                if(syncBegin > 0) {
                    this.currentThemeNumber = syncBegin;
                    this.refreshField(false);
                    Log.d("ThemePark", "synchronize_theme_begin. " + syncBegin);
                }

                // At the end of a theme, the server manager's state is marked ready and saved,
                // then reset, loaded with no activity, and reset again.
                int syncEnd = ParkUtils.parseIntOrZero(message.optString("synchronize_theme_end"));
                if(syncEnd > 0) {
                    Log.d("ThemePark", "synchronize_theme_end. " + syncEnd);
                    this.app.serverManager.markReady();
                    this.app.serverManager.save(true);
                    this.app.serverManager.reset();
                    this.app.serverManager.load((ActivityMain)null);
                    this.app.serverManager.reset();
                }

                // After all themes, the session returns to theme 1, reloads it and queues the same
                // theme command as a friend visit. Only the value 2 ends a forced synchronize and
                // refills tourists to getMaxTourists.
                int syncComplete = ParkUtils.parseIntOrZero(message.optString("synchronize_theme_complete"));
                if(syncComplete > 0) {
                    Log.d("ThemePark", "synchronize_theme_complete. " + syncComplete);
                    this.activity.sendHeartbeat();
                    this.currentThemeNumber = 1;
                    this.refreshField(false);
                    this.app.serverManager.load((ActivityMain)null);
                    if(syncComplete == 2) {
                        this.forceSynchronize = false;
                        this.touristActive = this.getMaxTourists();
                    }

                    this.profileDirty = true;
                    this.app.gameDataManager.saveProfile();
                    Bundle bundle = new Bundle();
                    bundle.putInt("cmd", 50864);
                    bundle.putInt("theme_number", this.currentThemeNumber);
                    this.activity.queueCommand(bundle);
                }

                ParkUtils.parseIntOrZero(message.optString("done"));
            } else if(type.compareTo("gift_ready") == 0) {
                // Admin gold and cash gift ids are forwarded to the front slot separately, each
                // only when positive.
                int goldGiftId = ParkUtils.parseIntOrZero(message.optString("gift_id_admin_gold"));
                if(goldGiftId > 0) {
                    GameScene ui = this.activity.getUiManager();
                    if(ui != null) {
                        ui.sendMessage(GameScene.SLOT_FRONT, 70725, Integer.valueOf(goldGiftId));
                    }
                }

                int cashGiftId = ParkUtils.parseIntOrZero(message.optString("gift_id_admin_cash"));
                if(cashGiftId > 0) {
                    GameScene ui = this.activity.getUiManager();
                    if(ui != null) {
                        ui.sendMessage(GameScene.SLOT_FRONT, 70728, Integer.valueOf(cashGiftId));
                    }
                }
            } else if(type.compareTo("gift_received") == 0) {
                // received_gold is added to the balance, but for cash the absolute cash_owned
                // replaces the balance; received_cash only decides whether that happens and fills
                // the alert. For example, received_cash 10 with cash_owned 110 sets cash to 110,
                // whatever it was before.
                int receivedGold = ParkUtils.parseIntOrZero(message.optString("received_gold"));
                int receivedCash = ParkUtils.parseIntOrZero(message.optString("received_cash"));
                int cashOwned = ParkUtils.parseIntOrZero(message.optString("cash_owned"));
                String senderName = message.optString("friend_sender_name");
                if(receivedGold > 0) {
                    Resources resources = this.activity.getResources();
                    if(resources != null) {
                        // The template gets [gold] replaced and, when a sender name is present,
                        // [player_name] as well.
                        String text = senderName.length() > 0
                                ? resources.getString(R.string.dialog_gold_present_from_notice)
                                .replace("[gold]", "" + receivedGold).replace("[player_name]", "" + senderName)
                                : resources.getString(R.string.dialog_gold_present_notice)
                                .replace("[gold]", "" + receivedGold);
                        this.activity.showAlert(text, true);
                    }

                    this.app.gameDataManager.addGold(receivedGold);
                }

                if(receivedCash > 0) {
                    Resources resources = this.activity.getResources();
                    if(resources != null) {
                        String text = senderName.length() > 0
                                ? resources.getString(R.string.dialog_candy_present_from_notice)
                                .replace("[cash]", "" + receivedCash).replace("[player_name]", "" + senderName)
                                : resources.getString(R.string.dialog_candy_present_notice)
                                .replace("[cash]", "" + receivedCash);
                        this.activity.showAlert(text, true);
                    }

                    this.app.gameDataManager.setCash(cashOwned);
                }

                // The profile is saved even when nothing was received.
                this.app.gameDataManager.saveProfile();
                int giftCash = ParkUtils.parseIntOrZero(message.optString("gift_cash"));
                String giftSenderName = message.optString("sender_name");
                if(giftCash > 0) {
                    giftSenderName.length();
                }
            } else if(type.compareTo("help_received") == 0) {
                // Ignored unless owner_player_id equals visitedPlayerId, so while the player is
                // not visiting, only an owner id that parses to 0 is accepted.
                if(ParkUtils.parseIntOrZero(message.optString("owner_player_id")) == this.visitedPlayerId) {
                    int friendPlayerId = ParkUtils.parseIntOrZero(message.optString("friend_player_id"));
                    int helpTheme = ParkUtils.parseIntOrZero(message.optString("help_theme_number"));
                    int tileX = ParkUtils.parseIntOrZero(message.optString("help_tile_x"));
                    int tileY = ParkUtils.parseIntOrZero(message.optString("help_tile_y"));
                    String friendName = message.optString("friend_player_name");
                    String friendPicture = message.optString("friend_player_picture");
                    long friendPhotoUid = 0L;
                    long friendFacebookId = 0L;
                    // The picture is either "ph_<photo uid>" or "fb_<facebook id>"
                    int photoPrefix = friendPicture.indexOf("ph_");
                    // Only a prefix at position 0 counts; a picture with neither prefix leaves
                    // both ids at 0.
                    if(photoPrefix == 0) {
                        friendPhotoUid = ParkUtils.parseLongOrZero(friendPicture.substring(photoPrefix + 3));
                    } else {
                        int facebookPrefix = friendPicture.indexOf("fb_");
                        if(facebookPrefix == 0) {
                            friendFacebookId = ParkUtils.parseLongOrZero(friendPicture.substring(facebookPrefix + 3));
                        }
                    }

                    // Help for another theme of the player's own park is queued and later saved.
                    // Help for the theme on screen, or any help while visiting, is applied to the
                    // tile at once. Queued help with theme number 0 is dropped.
                    if(this.visitedPlayerId == 0 && this.currentThemeNumber != helpTheme) {
                        if(helpTheme != 0) {
                            synchronized(this.friendFieldHelpList) {
                                JSONObject help = new JSONObject();
                                try {
                                    help.put("theme", helpTheme);
                                    help.put("tile_x", tileX);
                                    help.put("tile_y", tileY);
                                    help.put("player_id", friendPlayerId);
                                    help.put("player_name", friendName);
                                    help.put("photo_uid", friendPhotoUid);
                                    help.put("fb_id", friendFacebookId);
                                    this.friendFieldHelpList.add(help);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            this.friendFieldHelpDirty = true;
                        }
                    } else {
                        this.addFieldHelp(tileX, tileY, friendPlayerId, friendName, friendPhotoUid, friendFacebookId);
                    }
                }
            } else if(type.compareTo("tran_ok") == 0) {
                // A tran_ok for the in-flight id retires the head log and frees the slot for the
                // next upload. Any other id leaves the log queued and flags a retry. A report is
                // sent unless nothing was in flight or the id is exactly one below the pending
                // one: pending 8 with received 7 sends no report, but received 5 does.
                int transactionId = ParkUtils.parseIntOrZero(message.optString("transaction_id"));
                if(this.pendingTransactionId == transactionId) {
                    this.removeTransactionLog(transactionId);
                    this.pendingTransactionId = 0;
                } else {
                    if(this.pendingTransactionId != 0 && this.pendingTransactionId - 1 != transactionId && this.activity != null) {
                        NetworkClient network = this.activity.getNetworkThread();
                        if(network != null) {
                            network.requestReport("received tran_ok. tran_id mismatch. pending " + this.pendingTransactionId + ". received " + transactionId + ".");
                        }
                    }

                    this.transactionRetryPending = true;
                }
            } else if(type.compareTo("tran_error") == 0) {
                // An error for the in-flight id also deletes its log, so that transaction is not
                // sent again. A retry is flagged in every case.
                int transactionId = ParkUtils.parseIntOrZero(message.optString("transaction_id"));
                if(this.pendingTransactionId == transactionId) {
                    this.removeTransactionLog(transactionId);
                    this.pendingTransactionId = 0;
                }

                this.transactionRetryPending = true;
            } else if(type.compareTo("friend_search_result") == 0) {
                // The shown name gets the member sid appended in parentheses when the two differ;
                // for example, name X with sid y1 shows "X (y1)". pendingAccept is true when the
                // player is not yet in the friend list.
                int playerId = ParkUtils.parseIntOrZero(message.optString("player_id"));
                if(playerId > 0) {
                    FriendEntry searchResult = new FriendEntry();
                    searchResult.playerId = playerId;
                    searchResult.playerName = message.optString("player_name");
                    String memberSid = message.optString("member_sid");
                    if(memberSid.compareTo(searchResult.playerName) != 0) {
                        searchResult.playerName = searchResult.playerName + " (" + memberSid + ")";
                    }

                    // photo_uid and facebook_id are stored in avatarType and avatarId.
                    searchResult.avatarType = ParkUtils.parseLongOrZero(message.optString("photo_uid"));
                    searchResult.avatarId = ParkUtils.parseLongOrZero(message.optString("facebook_id"));
                    searchResult.pendingAccept = !this.hasFriend(playerId);
                    GameScene ui = this.activity.getUiManager();
                    if(ui != null) {
                        ui.sendMessage(GameScene.SLOT_FRIENDS, 70434, searchResult);
                    }
                }
            } else if(type.compareTo("friend_info") == 0) {
                // addFriend ignores a player id already in the list; an is_help_enabled value
                // above 0 enables help.
                int playerId = ParkUtils.parseIntOrZero(message.optString("player_id"));
                if(playerId > 0) {
                    this.addFriend(playerId, message.optString("member_sid"), message.optString("player_name"), ParkUtils.parseIntOrZero(message.optString("player_level")), ParkUtils.parseLongOrZero(message.optString("photo_uid")), ParkUtils.parseLongOrZero(message.optString("facebook_id")), ParkUtils.parseIntOrZero(message.optString("is_help_enabled")) > 0);
                }
            } else if(type.compareTo("purchase_result_android") == 0) {
                // The three purchase_result types share showPurchaseResult; only this one reads a
                // cancel flag, and the other two pass false.
                int goldIncrease = ParkUtils.parseIntOrZero(message.optString("gold_increase"));
                int cashIncrease = ParkUtils.parseIntOrZero(message.optString("cash_increase"));
                int cashOwned = ParkUtils.parseIntOrZero(message.optString("cash_owned"));
                boolean canceled = ParkUtils.parseIntOrZero(message.optString("is_purchase_canceled")) > 0;
                boolean isGift = ParkUtils.parseIntOrZero(message.optString("is_gift")) > 0;
                this.activity.showPurchaseResult(goldIncrease, cashIncrease, cashOwned, canceled, isGift);
            } else if(type.compareTo("purchase_result_tstore") == 0) {
                int goldIncrease = ParkUtils.parseIntOrZero(message.optString("gold_increase"));
                int cashIncrease = ParkUtils.parseIntOrZero(message.optString("cash_increase"));
                int cashOwned = ParkUtils.parseIntOrZero(message.optString("cash_owned"));
                boolean isGift = ParkUtils.parseIntOrZero(message.optString("is_gift")) > 0;
                this.activity.showPurchaseResult(goldIncrease, cashIncrease, cashOwned, false, isGift);
            } else if(type.compareTo("purchase_result_lguplus") == 0) {
                int goldIncrease = ParkUtils.parseIntOrZero(message.optString("gold_increase"));
                int cashIncrease = ParkUtils.parseIntOrZero(message.optString("cash_increase"));
                int cashOwned = ParkUtils.parseIntOrZero(message.optString("cash_owned"));
                boolean isGift = ParkUtils.parseIntOrZero(message.optString("is_gift")) > 0;
                this.activity.showPurchaseResult(goldIncrease, cashIncrease, cashOwned, false, isGift);
            } else if(type.compareTo("board_view") == 0) {
                GameScene ui = this.activity.getUiManager();
                if(ui != null) {
                    BoardPost post = new BoardPost();
                    // The writer id, photo uid and Facebook id are stored in the post's side,
                    // photoId and photoTimestamp fields.
                    post.postId = ParkUtils.parseIntOrZero(message.optString("board_id"));
                    post.side = ParkUtils.parseIntOrZero(message.optString("writer_player_id"));
                    post.photoId = ParkUtils.parseLongOrZero(message.optString("writer_photo_uid"));
                    post.photoTimestamp = ParkUtils.parseLongOrZero(message.optString("writer_facebook_id"));
                    post.authorName = message.optString("writer_name");
                    post.bodyText = message.optString("board_body");
                    // The age is the current epoch seconds minus time_created; for example, now
                    // 1000 and created 940 give 60.
                    post.ageSeconds = System.currentTimeMillis() / 1000L - ParkUtils.parseLongOrZero(message.optString("time_created"));
                    ui.sendMessage(GameScene.SLOT_BOARD, 70555, post);
                }
            } else if(type.compareTo("server_synchronize_theme") == 0) {
                // Replaces local state with the server's. It restarts the game, drops all theme
                // info and field files, applies gold, cash, level, experience percent and
                // per-theme expand levels, and saves the profile. Gold and cash are applied only
                // when positive.
                long playerGold = ParkUtils.parseLongOrZero(message.optString("player_gold"));
                int playerCash = ParkUtils.parseIntOrZero(message.optString("player_cash"));
                int level = ParkUtils.parseIntOrZero(message.optString("player_level"));
                int expPercent = ParkUtils.parseIntOrZero(message.optString("player_exp_percent"));
                String expandLevels = message.optString("field_expand_level");
                this.activity.restartGame();
                synchronized(this.themeInfoMap) {
                    this.themeInfoMap.clear();
                }

                // Delete the saved field data of every theme
                for(this.currentThemeNumber = 1; this.app.gameDataLoader.themesByNumber.containsKey(this.currentThemeNumber); ++this.currentThemeNumber) {
                    // getFieldDataKey reads currentThemeNumber, which is why that field serves as
                    // the loop counter. The loop stops at the first theme number missing from
                    // themesByNumber.
                    String fieldKey = this.app.gameDataManager.getFieldDataKey();
                    // Each theme's field file has a backup copy with the _bak suffix, and both are
                    // removed.
                    String backupKey = fieldKey + "_bak";
                    File fieldFile = new File(this.app.getFilesDir(), fieldKey);
                    if(fieldFile.exists()) {
                        fieldFile.delete();
                    }

                    File backupFile = new File(this.app.getFilesDir(), backupKey);
                    if(backupFile.exists()) {
                        backupFile.delete();
                    }
                }

                // Restores theme 1, because the loop left currentThemeNumber one past the last
                // theme.
                this.currentThemeNumber = 1;
                if(playerGold > 0L) {
                    this.app.gameDataManager.setGold(playerGold);
                }

                if(playerCash > 0) {
                    this.app.gameDataManager.setCash(playerCash);
                }

                // Before the level is switched, exp is clamped below the old level's maxExp, or
                // set to 0 when that maxExp is 0. setExp then recomputes the percent against the
                // new level. After restartGame's resetState the old level is 0, which has no
                // level info, so nothing is clamped and the server's level is still adopted.
                if(level > 0 && level != this.playerLevel) {
                    LevelInfo levelInfo = this.app.gameDataLoader.getLevelInfo(this.playerLevel);
                    int exp = this.playerExp;
                    if(levelInfo != null) {
                        if(levelInfo.demandExp <= 0) {
                            exp = 0;
                        } else if(exp >= levelInfo.demandExp) {
                            exp = levelInfo.demandExp - 1;
                        }
                    }

                    this.playerLevel = level;
                    this.setExp(exp);
                }

                // Experience is then rebuilt from the server's percent, clamped to 0..99, against
                // the current level's demandExp and rounded up. For example, demandExp 250 at 50
                // percent gives 125; at 150 percent it uses 99 and gives ceil(247.5) = 248.
                if(level != this.playerLevel || expPercent != this.playerExpPercent) {
                    LevelInfo levelInfo = this.app.gameDataLoader.getLevelInfo(this.playerLevel);
                    if(levelInfo != null) {
                        int maxExp = levelInfo.demandExp;
                        if(maxExp != 0) {
                            this.setExp((int)FloatMath.ceil(maxExp * (Math.min(Math.max(expPercent, 0), 99) / 100.0F)));
                        }
                    }
                }

                if(expandLevels.length() > 0) {
                    // One digit per theme, in theme order
                    byte[] digits = expandLevels.getBytes();
                    for(int index = 0; index < digits.length; ++index) {
                        // Each ASCII digit minus '0' (48) is the level; for example, "213" sets
                        // theme 1 to 2, theme 2 to 1 and theme 3 to 3.
                        int expandLevel = digits[index] - 48;
                        this.currentThemeNumber = index + 1;
                        this.setThemeExpandLevel(expandLevel);
                    }

                    // Back to theme 1, whose field is redrawn at its new level.
                    this.currentThemeNumber = 1;
                    this.refreshField(false);
                }

                this.profileDirty = true;
                this.app.gameDataManager.saveProfile();
            } else if(type.compareTo("inventory_info") == 0) {
                // Server inventory entries stack onto local ones without notify, so no add request
                // is sent back to the server.
                this.addInventoryItem(ParkUtils.parseIntOrZero(message.optString("code")), ParkUtils.parseIntOrZero(message.optString("count")), false);
            } else if(type.compareTo("server_recover_items") == 0) {
                // The raw item list JSON is passed to the recover-select dialog as text.
                JSONArray items = message.optJSONArray("item_list");
                if(items != null) {
                    String itemsText = items.toString();
                    this.activity.showErrorDialog(InputDialog.TYPE_RECOVER_SELECT, itemsText);
                }
            } else if(type.compareTo("photo_upload_result") == 0) {
                String uploadResult = message.optString("upload_result");
                Log.d("ThemePark", "photo_upload_result. " + uploadResult);
                Resources resources = this.app.getResources();
                // Any upload_result other than ok shows the failure alert.
                if(uploadResult.compareTo("ok") == 0) {
                    this.activity.showAlert(resources.getString(R.string.dialog_photo_register_ok), true);
                } else {
                    this.activity.showAlert(resources.getString(R.string.dialog_photo_register_failed), true);
                }
            } else if(type.compareTo("error") == 0) {
                String desc = message.optString("desc");
                // login_required calls sendStatusReport(true), whereas player_created passes
                // false. db_connect_failed is the only case that returns a nonzero code.
                if(desc.compareTo("login_required") == 0) {
                    this.activity.sendStatusReport(true);
                } else if(desc.compareTo("db_connect_failed") == 0) {
                    return 42205;
                }
            } else if(type.compareTo("debug_text") == 0) {
                // Logs the lines array, indented by one space per nesting level.
                JSONArray lines = message.optJSONArray("lines");
                if(lines != null) {
                    try {
                        Log.d("ThemePark", "debug_text. " + lines.toString(1));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    for(int index = 0; index < lines.length(); ++index) {
                    }
                }
            }

            result = 0;
        }

        return result;
    }

    /**
     * Deletes each tran_log_ file named in the queue, head first, emptying the queue under its
     * lock.
     */
    private void clearTransactionLogs() {
        synchronized(this.transactionLogIds) {
            while(this.transactionLogIds.size() > 0) {
                int transactionId = ((Integer)this.transactionLogIds.get(0)).intValue();
                this.app.deleteFile("tran_log_" + transactionId);
                this.transactionLogIds.remove();
            }
        }
    }

    /**
     * Removes the id only when it is at the head of the queue, then deletes its file outside the
     * lock. An id elsewhere in the queue, or an empty queue, changes nothing.
     */
    private void removeTransactionLog(int transactionId) {
        boolean removed;
        synchronized(this.transactionLogIds) {
            if(this.transactionLogIds.size() > 0 && transactionId == ((Integer)this.transactionLogIds.get(0)).intValue()) {
                this.transactionLogIds.remove();
                removed = true;
            } else {
                removed = false;
            }
        }

        if(removed) {
            this.app.deleteFile("tran_log_" + transactionId);
        }
    }

    /**
     * Rebuilds the queue from the app's files named tran_log_<id> and sorts it in ascending order,
     * so the smallest id is sent first. It also forgets any in-flight upload, so the head can be
     * sent again.
     */
    public final void loadTransactionLogs() {
        this.pendingTransactionId = 0;
        String[] files = this.app.fileList();
        synchronized(this.transactionLogIds) {
            this.transactionLogIds.clear();
            for(int index = 0; index < files.length; ++index) {
                String fileName = files[index];
                if(fileName.startsWith("tran_log_")) {
                    // substring(9) skips the nine characters of tran_log_.
                    int transactionId = ParkUtils.parseIntOrZero(fileName.substring(9));
                    this.transactionLogIds.add(Integer.valueOf(transactionId));
                }
            }

            Collections.sort(this.transactionLogIds);
        }
    }

    /**
     * Uploads the head of the queue when nothing is in flight. It reads the file as ASCII, derives
     * a checksum from the MD5 of the content followed by the text time, and marks the id pending
     * before requestUpload. An empty file is dropped from the queue unsent, and a missing or
     * unreadable file leaves the queue unchanged. With an empty queue it only clears
     * transactionRetryPending.
     */
    public final void sendPendingTransaction() {
        if(this.pendingTransactionId <= 0) {
            int transactionId;
            // The check made under the lock decides; the outer check only avoids taking the lock
            // for an empty queue.
            if(this.transactionLogIds.size() > 0) {
                synchronized(this.transactionLogIds) {
                    transactionId = this.transactionLogIds.size() > 0 ? ((Integer)this.transactionLogIds.get(0)).intValue() : 0;
                }
            } else {
                transactionId = 0;
            }

            if(transactionId > 0) {
                // Reads in 64-byte chunks until read returns 0 or less.
                byte[] buffer = new byte[64];
                String content = null;

                try {
                    FileInputStream stream = this.app.openFileInput("tran_log_" + transactionId);
                    StringBuilder builder = new StringBuilder();

                    while(true) {
                        int read = stream.read(buffer);
                        if(read <= 0) {
                            break;
                        }

                        builder.append(EncodingUtils.getAsciiString(buffer, 0, read));
                    }

                    stream.close();
                    content = builder.toString();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if(content != null) {
                    if(content.length() > 0) {
                        if(this.activity != null) {
                            // Checksum built from bytes of the content's digest
                            int checksum = 12345;
                            byte[] digest = ParkUtils.md5(content + "time");
                            if(digest != null && digest.length >= 16) {
                                // Packs digest bytes 2, 4, 9 and 14 into an int from the high byte
                                // to the low; for example, bytes 0x01, 0x02, 0x03 and 0x04 give
                                // 0x01020304. A missing or short digest leaves the checksum at
                                // 12345.
                                checksum = (digest[2] << 24) + ((digest[4] & 0xff) << 16) + ((digest[9] & 0xff) << 8)
                                        + (digest[14] & 0xff);
                            }

                            NetworkClient network = this.activity.getNetworkThread();
                            if(network != null) {
                                // Set only when a network client exists; otherwise the head stays
                                // unsent and is tried again on the next call.
                                this.pendingTransactionId = transactionId;
                                network.requestUpload(content, checksum);
                            }
                        }
                    } else {
                        // An empty log has nothing to send, so it is removed and its file deleted.
                        this.removeTransactionLog(transactionId);
                    }
                }
            } else if(this.transactionRetryPending) {
                this.transactionRetryPending = false;
            }
        }
    }

    /**
     * Writes content to tran_log_<id>, appends the id to the queue and returns whether the write
     * succeeded. The id is queued and the statistic counted even when the write fails. Appending
     * does not re-sort, so upload order follows call order until loadTransactionLogs sorts again.
     */
    public final boolean saveTransactionLog(int transactionId, String content) {
        boolean saved = false;

        try {
            FileOutputStream stream = this.app.openFileOutput("tran_log_" + transactionId, 0);
            try {
                stream.write(content.getBytes());
            } finally {
                // syncAndClose runs even when the write throws.
                ParkUtils.syncAndClose(stream);
            }
            saved = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ++this.statTransactionCount;
        this.profileDirty = true;
        synchronized(this.transactionLogIds) {
            this.transactionLogIds.add(Integer.valueOf(transactionId));
        }

        return saved;
    }

    /**
     * Read without the lock; callers get only a count.
     */
    public final int getTransactionLogCount() {
        return this.transactionLogIds.size();
    }

    /**
     * Returns the session to a fresh-player state: zero level, gold, cash and statistics, theme 1,
     * 25 slots, and empty theme info and inventories. It then refits the item slots to the new
     * count. No preferences are touched, and the profile becomes dirty through setGold and
     * setCash. Friends, visit fields and transaction logs are left as they are.
     */
    public final void resetState() {
        this.playerLevel = 0;
        this.setExp(0);
        this.levelStartTime = 0L;
        this.friendRecommendTime = 0L;
        this.setGold(0L);
        this.setCash(0);
        this.statGameStartCount = 0;
        this.statFriendVisitCount = 0;
        this.statTransactionCount = 0;
        this.statBalloonPopCount = 0;
        this.statTouristNeedCount = 0;
        this.statTouristFullCount = 0;
        this.statGoldPlus = 0L;
        this.statGoldMinus = 0L;
        this.touristActive = 0;
        this.currentThemeNumber = 1;
        this.photoUid = 0L;
        this.facebookId = 0L;
        this.facebookName = "";
        this.facebookPictureUrl = "";
        this.newBoardPostExist = 0;
        this.memberSidNotExist = 0;
        this.inventorySlotCount = 25;
        this.smileRemainCount = 0;
        this.smileSpawnTime = 0L;
        this.noticeLastUrl = "";
        this.noticeLastPageWidth = 0;
        this.noticeRefreshIntervalMinute = 0;
        this.noticeLastDisplayTime = 0L;
        this.giftTargetPlayerId = 0;
        synchronized(this.themeInfoMap) {
            this.themeInfoMap.clear();
        }

        synchronized(this.inventoryList) {
            this.inventoryList.clear();
        }

        synchronized(this.itemInventoryList) {
            this.itemInventoryList.clear();
        }

        this.fitItemSlots();
    }

    /**
     * Reads the profile preference file into session fields, then theme info, the attraction
     * inventory and pending friend help, each from its own key. A stored level of 0, or no level,
     * marks a new player, who starts at level 1 with level 1's bonus gold and cash, saved at once.
     * A ClassCastException stops reading scalar fields at that key and leaves the rest at their
     * current values.
     */
    public final void loadProfile() {
        SharedPreferences preferences = this.app.getSharedPreferences("preference-profile", 0);
        boolean isNewPlayer = false;

        try {
            this.playerLevel = preferences.getInt("level", 0);
            if(this.playerLevel == 0) {
                this.playerLevel = 1;
                isNewPlayer = true;
            }

            this.setExp(preferences.getInt("exp", 0));
            this.levelStartTime = preferences.getLong("time_level_started", 0L);
            // A missing start time is taken as now.
            if(this.levelStartTime == 0L) {
                this.levelStartTime = System.currentTimeMillis();
            }

            this.friendRecommendTime = preferences.getLong("time_friend_recommend", 0L);
            // Gold and cash are also kept scrambled in these keys and cap the plain values
            long goldHigh = preferences.getLong("time_passed_range_check", 0L);
            long goldPartA = preferences.getLong("time_check_field_info", 0L);
            long goldPartB = preferences.getLong("time_last_road", 0L);
            long cashPartA = preferences.getLong("time_last_ride", 0L);
            long cashPartB = preferences.getLong("time_last_store", 0L);
            long checkedGold = -1L;
            long checkedCash = -1L;
            // The check values are used only when all four parts are positive; otherwise gold and
            // cash are taken as stored.
            if(goldPartA > 0L && goldPartB > 0L && cashPartA > 0L && cashPartB > 0L) {
                // Reverses saveProfile's packing. Counting bytes from the most significant of the
                // low 32 bits, byte 0 comes from bits 16-23 of goldPartA, byte 1 from bits 24-31
                // of goldPartB, byte 2 from bits 8-15 of goldPartA and byte 3 from bits 16-23 of
                // goldPartB; goldHigh supplies the upper 32 bits.
                checkedGold = ((0xff0000L & goldPartB) >> 16)
                        + ((goldHigh << 32) + ((0xff0000L & goldPartA) << 8) + ((0xff000000L & goldPartB) >> 8) + ((0xff00L & goldPartA) << 0));
                // Cash bytes 0 and 2 come from bits 24-31 and 8-15 of cashPartA, and bytes 1 and 3
                // from bits 24-31 and 16-23 of cashPartB.
                checkedCash = 0L + ((0xff000000L & cashPartA) << 0) + ((0xff000000L & cashPartB) >> 8) + ((0xff00L & cashPartA) << 0)
                        + ((0xff0000L & cashPartB) >> 16);
            }

            this.setGold(preferences.getLong("gold64", 0L));
            this.setCash(preferences.getInt("cash", 0));
            // The check value can only lower the balance, because a mismatch keeps the smaller of
            // the two. For example, gold64 500 against a check of 300 leaves 300, and 300 against
            // 500 also leaves 300.
            if(checkedGold >= 0L && this.gold.getValue() != checkedGold) {
                this.setGold(Math.min(this.gold.getValue(), checkedGold));
            }

            if(checkedCash >= 0L && this.getCash() != (int)checkedCash) {
                this.setCash((int)Math.min(this.getCash(), checkedCash));
            }

            this.statGameStartCount = preferences.getInt("stat_count_game_start", 0);
            this.statFriendVisitCount = preferences.getInt("stat_count_friend_visit", 0);
            this.statTransactionCount = preferences.getInt("stat_count_transaction", 0);
            this.statBalloonPopCount = preferences.getInt("stat_count_balloon_pop", 0);
            this.statTouristNeedCount = preferences.getInt("stat_count_tourist_need", 0);
            this.statTouristFullCount = preferences.getInt("stat_count_tourist_full", 0);
            this.statGoldPlus = preferences.getLong("stat_gold_plus", 0L);
            this.statGoldMinus = preferences.getLong("stat_gold_minus", 0L);
            // A missing tourist_active defaults to the tourist settings' phase.
            this.touristActive = preferences.getInt("tourist_active", this.app.gameDataLoader.touristSettings.phase);
            LevelInfo levelInfo = this.app.gameDataLoader.getLevelInfo(this.playerLevel);
            if(levelInfo != null) {
                this.fieldTouristBase = levelInfo.touristNumber;
            }

            // A missing key keeps the current value, so a new player stays on the theme set by the
            // constructor or by resetState.
            this.currentThemeNumber = preferences.getInt("theme_number_current", this.currentThemeNumber);
            this.photoUid = preferences.getLong("photo_uid", 0L);
            this.facebookId = preferences.getLong("facebook_id", 0L);
            this.facebookName = preferences.getString("facebook_name", "");
            this.facebookPictureUrl = preferences.getString("facebook_picture_url", "");
            this.newBoardPostExist = preferences.getInt("new_board_post_exist", 0);
            this.memberSidNotExist = preferences.getInt("member_sid_not_exist", 0);
            this.inventorySlotCount = preferences.getInt("inven_slot", this.inventorySlotCount);
            this.smileRemainCount = preferences.getInt("smile_remain_count", 0);
            this.smileSpawnTime = preferences.getLong("smile_spawn_time", 0L);
        } catch (ClassCastException e) {
        }

        String themeJson = preferences.getString("player_theme_info", "");
        try {
            // An empty or malformed string throws before the map is cleared, so the map keeps its
            // previous entries.
            JSONArray array = new JSONArray(themeJson);
            synchronized(this.themeInfoMap) {
                this.themeInfoMap.clear();
                for(int index = 0; index < array.length(); ++index) {
                    JSONObject object = array.optJSONObject(index);
                    if(object != null) {
                        int themeNumber = object.optInt("theme_number");
                        ThemeInfo themeInfo = new ThemeInfo(this);
                        themeInfo.number = themeNumber;
                        themeInfo.touristLimit = object.optInt("tourist_limit");
                        themeInfo.expandLevel = object.optInt("expand_level");
                        // Entries are keyed by their stored theme_number, and missing fields read
                        // as 0.
                        this.themeInfoMap.put(themeNumber, themeInfo);
                    }
                }
            }
        } catch (JSONException e) {
        }

        // Field bounds are recomputed for the loaded theme before the inventory is read; the
        // viewport is set only if an activity is attached.
        this.refreshField(false);

        String inventoryJson = preferences.getString("player_inventory", "");
        try {
            JSONArray array = new JSONArray(inventoryJson);
            synchronized(this.inventoryList) {
                this.inventoryList.clear();
                for(int index = 0; index < array.length(); ++index) {
                    JSONObject object = array.optJSONObject(index);
                    if(object != null) {
                        InventoryItem item = new InventoryItem(this);
                        item.code = object.optInt("obj_code");
                        item.objectDef = (Attraction)this.app.gameDataLoader.gameObjects.get(item.code);
                        // Entries whose code has no object in gameObjects are dropped.
                        // inventoryLoaded is set only when the JSON parsed.
                        if(item.objectDef != null) {
                            item.count = object.optInt("count");
                            this.inventoryList.add(item);
                        }
                    }
                }

                this.inventoryLoaded = true;
            }
        } catch (JSONException e) {
        }

        // Level 1's bonus replaces the gold and cash read above, and saveProfile writes it
        // immediately.
        if(isNewPlayer) {
            LevelInfo firstLevel = this.app.gameDataLoader.getLevelInfo(1);
            if(firstLevel != null) {
                this.setGold((long)firstLevel.bonusGold);
                this.setCash(firstLevel.bonusCash);
                this.profileDirty = true;
                this.saveProfile();
            }
        }

        this.loadFriendFieldHelp();
    }

    /**
     * Clears the item slots and refits them to inventorySlotCount, so every slot starts as a new
     * FieldSlot.
     */
    public final void loadItemInventory() {
        SharedPreferences preferences = this.app.getSharedPreferences("preference-profile", 0);
        synchronized(this.itemInventoryList) {
            this.itemInventoryList.clear();
        }

        this.fitItemSlots();
        String itemJson = preferences.getString("json_item_inventory", "");
        if(itemJson != null && itemJson.length() > 0) {
            synchronized(this.itemInventoryList) {
                try {
                    new JSONArray(itemJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rebuilds friendParkMap from json_friend_park, keeping only entries with a positive player id
     * whose smile timer is still in the future. Expired or zero timers are dropped, so
     * collectFriendSmile creates a new state for that friend on the next visit.
     */
    public final void loadFriendPark() {
        SharedPreferences preferences = this.app.getSharedPreferences("preference-profile", 0);
        long now = System.currentTimeMillis();
        synchronized(this.friendParkMap) {
            this.friendParkMap.clear();
            String friendParkJson = preferences.getString("json_friend_park", "");
            if(friendParkJson != null && friendParkJson.length() > 0) {
                try {
                    JSONArray array = new JSONArray(friendParkJson);
                    int length = array.length();

                    for(int index = 0; index < length; ++index) {
                        JSONObject object = array.optJSONObject(index);
                        if(object != null) {
                            int playerId = object.optInt("player_id");
                            if(playerId > 0) {
                                long spawnTime = object.optLong("smile_spawn_time");
                                if(spawnTime != 0L && now < spawnTime) {
                                    SmileState state = new SmileState(this, (byte)0);
                                    state.count = object.optInt("smile_count");
                                    state.time = spawnTime;
                                    this.friendParkMap.put(playerId, state);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the notice fields and the gift target from the separate extra preference file written
     * by saveNoticeState.
     */
    public final void loadNoticeState() {
        SharedPreferences preferences = this.app.getSharedPreferences("preference-profile-extra", 0);
        this.noticeLastUrl = preferences.getString("notice_last_url", "");
        this.noticeLastPageWidth = preferences.getInt("notice_last_page_width", 0);
        this.noticeRefreshIntervalMinute = preferences.getInt("notice_refresh_interval_minute", 0);
        this.noticeLastDisplayTime = preferences.getLong("notice_last_display_time", 0L);
        this.giftTargetPlayerId = preferences.getInt("gift_target_player_id", 0);
    }

    /**
     * When the profile is dirty, clears the flag and writes every profile field together with the
     * packed gold and cash check values. In either case it then calls saveNoticeState, which
     * writes only if notices are dirty.
     */
    public final void saveProfile() {
        if(!this.profileDirty) {
            this.saveNoticeState();
        } else {
            this.profileDirty = false;
            // Scramble the gold and cash bytes into timestamp-like values checked by loadProfile
            byte[] goldBytes = ByteBuffer.allocate(4).putInt((int)this.gold.getValue()).array();
            byte[] cashBytes = ByteBuffer.allocate(4).putInt(this.getCash()).array();
            // now is the current time plus one millisecond. Its bits fill the positions of each
            // part that no gold or cash byte uses.
            long now = System.currentTimeMillis() - -1L;
            long goldHigh = this.gold.getValue() >> 32;
            long timeBase = ~0xffff0000L & now;
            // goldPartA keeps bits 0-7 and 24 upward of now, with gold byte 0 in bits 16-23 and
            // byte 2 in bits 8-15. goldPartB keeps bits 0-15 and 32 upward, with byte 1 in bits
            // 24-31 and byte 3 in bits 16-23.
            long goldPartA = (~0xffff00L & now) + ((goldBytes[0] & 0xff) << 16) + ((goldBytes[2] & 0xff) << 8);
            long goldPartB = ((goldBytes[1] & 0xff) << 24) + timeBase + ((goldBytes[3] & 0xff) << 16);
            // cashPartA keeps bits 0-7, 16-23 and 32 upward of now, with cash byte 0 in bits 24-31
            // and byte 2 in bits 8-15. cashPartB takes byte 1 in bits 24-31 and byte 3 in bits
            // 16-23.
            long cashPartA = (now & ~0xff00ff00L) + ((cashBytes[0] & 0xff) << 24) + ((cashBytes[2] & 0xff) << 8);
            long cashBase = timeBase + ((cashBytes[1] & 0xff) << 24);
            long cashPartB = ((cashBytes[3] & 0xff) << 16) + cashBase;
            SharedPreferences.Editor editor = this.app.getSharedPreferences("preference-profile", 0).edit();
            editor.putInt("level", this.playerLevel);
            editor.putInt("exp", this.playerExp);
            editor.putLong("time_level_started", this.levelStartTime);
            editor.putLong("time_friend_recommend", this.friendRecommendTime);
            editor.putLong("time_passed_range_check", goldHigh);
            editor.putLong("time_check_field_info", goldPartA);
            editor.putLong("time_last_road", goldPartB);
            editor.putLong("time_last_ride", cashPartA);
            editor.putLong("time_last_store", cashPartB);
            editor.putLong("gold64", this.gold.getValue());
            editor.putInt("cash", this.getCash());
            editor.putInt("stat_count_game_start", this.statGameStartCount);
            editor.putInt("stat_count_friend_visit", this.statFriendVisitCount);
            editor.putInt("stat_count_transaction", this.statTransactionCount);
            editor.putInt("stat_count_balloon_pop", this.statBalloonPopCount);
            editor.putInt("stat_count_tourist_need", this.statTouristNeedCount);
            editor.putInt("stat_count_tourist_full", this.statTouristFullCount);
            editor.putLong("stat_gold_plus", this.statGoldPlus);
            editor.putLong("stat_gold_minus", this.statGoldMinus);
            editor.putInt("tourist_active", this.touristActive);
            editor.putInt("theme_number_current", this.currentThemeNumber);
            editor.putLong("photo_uid", this.photoUid);
            editor.putLong("facebook_id", this.facebookId);
            editor.putString("facebook_name", this.facebookName);
            editor.putString("facebook_picture_url", this.facebookPictureUrl);
            editor.putInt("new_board_post_exist", this.newBoardPostExist);
            editor.putInt("member_sid_not_exist", this.memberSidNotExist);
            editor.putInt("inven_slot", this.inventorySlotCount);
            // Smile fields are written only in the player's own park, after smileRemainCount is
            // refreshed from the server manager.
            if(this.visitedPlayerId == 0) {
                this.smileRemainCount = this.app.serverManager.getRemainingSmiles();
                editor.putInt("smile_remain_count", this.smileRemainCount);
                editor.putLong("smile_spawn_time", this.smileSpawnTime);
            }

            // commit writes synchronously before the notice state is handled.
            editor.commit();
            this.saveNoticeState();
        }
    }

    /**
     * Writes every ThemeInfo as theme_number, tourist_limit and expand_level into
     * player_theme_info, the format loadProfile reads back.
     */
    public final void saveThemeInfo() {
        if(this.themeInfoDirty) {
            this.themeInfoDirty = false;
            JSONArray array = new JSONArray();
            synchronized(this.themeInfoMap) {
                try {
                    for(ThemeInfo themeInfo : (Collection<ThemeInfo>)this.themeInfoMap.values()) {
                        JSONObject object = new JSONObject();
                        object.put("theme_number", themeInfo.number);
                        object.put("tourist_limit", themeInfo.touristLimit);
                        object.put("expand_level", themeInfo.expandLevel);
                        array.put(object);
                    }
                } catch (JSONException e) {
                }
            }

            SharedPreferences.Editor editor = this.app.getSharedPreferences("preference-profile", 0).edit();
            editor.putString("player_theme_info", array.toString());
            editor.commit();
        }
    }

    /**
     * Writes the code and count of each entry into player_inventory; loadProfile reads obj_code
     * and count back and drops unknown codes.
     */
    public final void saveInventory() {
        if(this.inventoryDirty) {
            this.inventoryDirty = false;
            JSONArray array = new JSONArray();
            synchronized(this.inventoryList) {
                try {
                    for(InventoryItem item : (LinkedList<InventoryItem>)this.inventoryList) {
                        JSONObject object = new JSONObject();
                        object.put("obj_code", item.code);
                        object.put("count", item.count);
                        array.put(object);
                    }
                } catch (JSONException e) {
                }
            }

            SharedPreferences.Editor editor = this.app.getSharedPreferences("preference-profile", 0).edit();
            editor.putString("player_inventory", array.toString());
            editor.commit();
        }
    }

    public final void saveItemInventory() {
        if(this.itemInventoryDirty) {
            this.itemInventoryDirty = false;
            JSONArray array = new JSONArray();
            synchronized(this.itemInventoryList) {
            }

            String itemJson = array.toString();
            SharedPreferences.Editor editor = this.app.getSharedPreferences("preference-profile", 0).edit();
            editor.putString("json_item_inventory", itemJson);
            editor.commit();
        }
    }

    /**
     * Writes each friend's count and timer as json_friend_park. Expired entries are written too,
     * and loadFriendPark filters them out on the next load.
     */
    public final void saveFriendPark() {
        if(this.friendParkDirty) {
            this.friendParkDirty = false;
            SharedPreferences preferences = this.app.getSharedPreferences("preference-profile", 0);
            JSONArray array = new JSONArray();
            synchronized(this.friendParkMap) {
                try {
                    for(Integer key : (Set<Integer>)this.friendParkMap.keySet()) {
                        int playerId = key;
                        SmileState state = (SmileState)this.friendParkMap.get(playerId);
                        JSONObject object = new JSONObject();
                        object.put("player_id", playerId);
                        object.put("smile_count", state.count);
                        object.put("smile_spawn_time", state.time);
                        array.put(object);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            String friendParkJson = array.toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("json_friend_park", friendParkJson);
            editor.commit();
        }
    }

    /**
     * Writes to preference-profile-extra, apart from the main profile file. saveProfile calls it
     * whether or not the profile itself is dirty.
     */
    private void saveNoticeState() {
        if(this.noticeDirty) {
            this.noticeDirty = false;
            SharedPreferences.Editor editor = this.app.getSharedPreferences("preference-profile-extra", 0).edit();
            editor.putString("notice_last_url", this.noticeLastUrl);
            editor.putInt("notice_last_page_width", this.noticeLastPageWidth);
            editor.putInt("notice_refresh_interval_minute", this.noticeRefreshIntervalMinute);
            editor.putLong("notice_last_display_time", this.noticeLastDisplayTime);
            editor.putInt("gift_target_player_id", this.giftTargetPlayerId);
            editor.commit();
        }
    }

    /**
     * Makes the next saveProfile write even if nothing in this class changed.
     */
    public final void markProfileDirty() {
        this.profileDirty = true;
    }

    public final void markNoticeDirty() {
        this.noticeDirty = true;
    }

    /**
     * Gold changes go through here so that the profile is marked dirty.
     */
    private void setGold(long value) {
        this.gold.setValue(value);
        this.profileDirty = true;
    }

    /**
     * Compares the amount against the full 64-bit balance.
     */
    public final boolean hasEnoughGold(int amount) {
        return this.gold.getValue() >= amount;
    }

    /**
     * Adds or subtracts gold, keeping the balance at 0 or more, and tallies statGoldPlus and
     * statGoldMinus. When a subtraction would go negative, only the gold actually held counts as
     * spent. For example, balance 30 with amount -50 adds 30 to statGoldMinus and leaves 0, while
     * amount -20 adds 20 and leaves 10.
     */
    public final void addGold(int amount) {
        long gold = this.gold.getValue();
        if(amount < 0 && amount + gold < 0L) {
            this.statGoldMinus = gold + this.statGoldMinus;
            this.setGold(0L);
        } else {
            if(amount >= 0) {
                this.statGoldPlus += (long)amount;
            } else {
                this.statGoldMinus += (long)(amount * -1);
            }

            this.setGold(gold + amount);
        }
    }

    /**
     * The stored value is truncated to int on read.
     */
    public final int getCash() {
        return (int)this.cash.getValue();
    }

    public final void setCash(int value) {
        this.cash.setValue(value);
        this.profileDirty = true;
    }

    public final boolean hasEnoughCash(int amount) {
        return this.getCash() >= amount;
    }

    /**
     * Keeps cash at 0 or more, so cash 5 with -8 gives 0. Unlike addGold, it keeps no statistics.
     */
    public final void addCash(int amount) {
        int cash = this.getCash();
        if(amount < 0 && cash + amount < 0) {
            this.setCash(0);
        } else {
            this.setCash(cash + amount);
        }
    }

    /**
     * Adds experience and returns true if the addition caused a level-up. Reaching demandExp
     * raises the level by one and carries the surplus into setExp. With an activity attached, it
     * reports the level-up with the per-level statistics and then resets them. It grants the new
     * level's gold, cash, tourist base and up to four bonus items. Nothing happens at a level
     * without info or with demandExp 0.
     */
    public final boolean addExperience(int amount) {
        boolean levelUp = false;
        LevelInfo levelInfo = this.app.gameDataLoader.getLevelInfo(this.playerLevel);
        if(levelInfo != null && levelInfo.demandExp != 0) {
            int exp = this.playerExp + amount;
            // For example, demandExp 100, exp 90 and amount 30 give 120, which reaches 100, so the
            // level rises and 20 carries over.
            if(exp < levelInfo.demandExp) {
                this.setExp(exp);
                this.profileDirty = true;
            } else {
                ++this.playerLevel;
                this.setExp(exp - levelInfo.demandExp);
                if(this.activity != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("cmd", 50859);
                    bundle.putInt("level", this.playerLevel);
                    this.activity.queueCommand(bundle);
                    long now = System.currentTimeMillis();
                    this.activity.addRequestParam("req", (Object)"player_level_increase");
                    this.activity.addRequestParam("player_level", Integer.valueOf(this.playerLevel));
                    this.activity.addRequestParam("player_gold", Long.valueOf(this.gold.getValue()));
                    this.activity.addRequestParam("player_cash", Integer.valueOf(this.getCash()));
                    // Seconds spent on the level; for example, a start 120,000 ms ago gives 120.
                    this.activity.addRequestParam("time_level_spend_second", Long.valueOf((now - this.levelStartTime) / 1000L));
                    this.activity.addRequestParam("stat_count_game_start", Integer.valueOf(this.statGameStartCount));
                    this.activity.addRequestParam("stat_count_friend_visit", Integer.valueOf(this.statFriendVisitCount));
                    this.activity.addRequestParam("stat_count_transaction", Integer.valueOf(this.statTransactionCount));
                    this.activity.addRequestParam("stat_count_balloon_pop", Integer.valueOf(this.statBalloonPopCount));
                    this.activity.addRequestParam("stat_count_tourist_need", Integer.valueOf(this.statTouristNeedCount));
                    this.activity.addRequestParam("stat_count_tourist_full", Integer.valueOf(this.statTouristFullCount));
                    this.activity.addRequestParam("stat_gold_plus", Long.valueOf(this.statGoldPlus));
                    this.activity.addRequestParam("stat_gold_minus", Long.valueOf(this.statGoldMinus));
                    // The statistics are reset only after they have been queued for sending.
                    this.activity.sendPendingRequests(true);
                    this.levelStartTime = now;
                    this.statGameStartCount = 0;
                    this.statFriendVisitCount = 0;
                    this.statTransactionCount = 0;
                    this.statBalloonPopCount = 0;
                    this.statTouristNeedCount = 0;
                    this.statTouristFullCount = 0;
                    this.statGoldPlus = 0L;
                    this.statGoldMinus = 0L;
                }

                LevelInfo newLevel = this.app.gameDataLoader.getLevelInfo(this.playerLevel);
                if(newLevel != null) {
                    this.addGold(newLevel.bonusGold);
                    this.addCash(newLevel.bonusCash);
                    this.fieldTouristBase = newLevel.touristNumber;
                    // Bonus items go through addInventoryItem with notify, so each accepted one is
                    // announced to the UI and the server; a zero code or count is skipped there.
                    this.addInventoryItem(newLevel.bonusItem1Code, newLevel.bonusItem1Num, true);
                    this.addInventoryItem(newLevel.bonusItem2Code, newLevel.bonusItem2Num, true);
                    this.addInventoryItem(newLevel.bonusItem3Code, newLevel.bonusItem3Num, true);
                    this.addInventoryItem(newLevel.bonusItem4Code, newLevel.bonusItem4Num, true);
                }

                // The call with 0 handles a surplus that still reaches the next level's demandExp,
                // so one large amount can cross several levels. That nested call skips its own
                // saves because its amount is 0.
                this.addExperience(0);
                this.profileDirty = true;
                // Inventory and profile are saved only by the outermost call with a positive
                // amount.
                if(amount > 0) {
                    this.saveInventory();
                    this.saveProfile();
                }

                levelUp = true;
            }
        }

        return levelUp;
    }

    /**
     * Stores exp and its percentage of the current level's demandExp, capped at 99: exp 45 of 60
     * gives 75, and exp 60 of 60 gives 99. A demandExp of 0 stores exp 0 and percent -1, and a
     * level without info leaves both unchanged.
     */
    private void setExp(int exp) {
        LevelInfo levelInfo = this.app.gameDataLoader.getLevelInfo(this.playerLevel);
        if(levelInfo != null) {
            int maxExp = levelInfo.demandExp;
            if(maxExp == 0) {
                this.playerExp = 0;
                this.playerExpPercent = -1;
            } else {
                this.playerExp = exp;
                this.playerExpPercent = Math.min((int)((float)(this.playerExp * 100) / maxExp), 99);
            }
        }
    }

    /**
     * The theme number is zero-padded to two digits: theme 3 gives field_data_03 and theme 12
     * gives field_data_12.
     */
    public final String getFieldDataKey() {
        return String.format("field_data_%02d", Integer.valueOf(this.currentThemeNumber));
    }

    public final int getMaxTourists() {
        return this.fieldTouristBase + this.themeTouristBonus;
    }

    /**
     * Keeps the count at 0 or more, so 3 active with -5 gives 0.
     */
    public final void addTourists(int count) {
        this.touristActive = Math.max(this.touristActive + count, 0);
        this.profileDirty = true;
    }

    /**
     * Returns the current theme's info, creating and storing one with expand level 1 when it is
     * missing and marking theme info dirty. Every caller here holds the themeInfoMap lock.
     */
    private ThemeInfo currentThemeInfo() {
        ThemeInfo themeInfo = (ThemeInfo)this.themeInfoMap.get(this.currentThemeNumber);
        if(themeInfo == null) {
            themeInfo = new ThemeInfo(this);
            themeInfo.number = this.currentThemeNumber;
            themeInfo.expandLevel = 1;
            this.themeInfoMap.put(this.currentThemeNumber, themeInfo);
            this.themeInfoDirty = true;
        }

        return themeInfo;
    }

    /**
     * Sets the current theme's touristLimit from the server manager's incomeTotal, truncated to
     * int, then sums touristLimit over every theme into themeTouristBonus. For example, limits 10,
     * 25 and 5 give a bonus of 40.
     */
    public final void updateThemeTourists() {
        int tourists = (int)this.app.serverManager.incomeTotal;
        synchronized(this.themeInfoMap) {
            this.currentThemeInfo().touristLimit = tourists;
            int total = 0;
            for(ThemeInfo themeInfo : (Collection<ThemeInfo>)this.themeInfoMap.values()) {
                total = themeInfo.touristLimit + total;
            }

            this.themeTouristBonus = total;
            this.themeInfoDirty = true;
        }
    }

    public final int getThemeExpandLevel() {
        int expandLevel;
        synchronized(this.themeInfoMap) {
            expandLevel = this.currentThemeInfo().expandLevel;
        }

        return expandLevel;
    }

    /**
     * Applies to currentThemeNumber, so callers set that first, as the server_synchronize_theme
     * loop does.
     */
    public final void setThemeExpandLevel(int expandLevel) {
        synchronized(this.themeInfoMap) {
            this.currentThemeInfo().expandLevel = expandLevel;
            this.themeInfoDirty = true;
        }
    }

    /**
     * Recomputes fieldRect from the current theme's expand level and passes it to the activity.
     * With sendExpand set, it also reports the level to the server as player_field_expand. Without
     * an activity only fieldRect changes.
     */
    public final void refreshField(boolean sendExpand) {
        int expandLevel = this.getThemeExpandLevel();
        this.app.gameDataLoader.getExpandRect(this.currentThemeNumber, expandLevel, this.fieldRect);
        if(this.activity != null) {
            this.activity.setViewportRect(this.currentThemeNumber, this.fieldRect);
            if(sendExpand) {
                this.activity.addRequestParam("req", (Object)"player_field_expand");
                this.activity.addRequestParam("theme", Integer.valueOf(this.currentThemeNumber));
                this.activity.addRequestParam("field_expand_level", Integer.valueOf(expandLevel));
                this.activity.sendPendingRequests(true);
            }
        }
    }

    public final boolean isInventoryLoaded() {
        return this.inventoryLoaded;
    }

    public final void clearInventoryLoaded() {
        this.inventoryLoaded = false;
    }

    /**
     * Returns the live list; code that iterates it should synchronize on it as this class does.
     */
    public final LinkedList getInventory() {
        return this.inventoryList;
    }

    /**
     * Empties the inventory and marks it loaded and dirty, so the next saveInventory writes an
     * empty list.
     */
    public final void resetInventory() {
        synchronized(this.inventoryList) {
            this.inventoryList.clear();
        }

        this.inventoryLoaded = true;
        this.inventoryDirty = true;
    }

    /**
     * Stacks onto an existing entry with the same code. A new code is accepted only if its object
     * definition has an icon and a positive gold or cash price. Code 0 or a count of zero or less
     * does nothing. With notify, the UI and the server hear of the item only when it was actually
     * added.
     */
    public final void addInventoryItem(int code, int count, boolean notify) {
        if(code != 0 && count > 0) {
            Attraction objectDef;
            synchronized(this.inventoryList) {
                boolean found = false;
                Iterator iterator = this.inventoryList.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        objectDef = null;
                        break;
                    }

                    InventoryItem item = (InventoryItem)iterator.next();
                    if(item.code == code) {
                        item.count += count;
                        objectDef = item.objectDef;
                        found = true;
                        break;
                    }
                }

                if(!found) {
                    objectDef = (Attraction)this.app.gameDataLoader.gameObjects.get(code);
                    if(objectDef != null && objectDef.iconId > 0 && (objectDef.priceGold > 0 || objectDef.priceCash > 0)) {
                        InventoryItem item = new InventoryItem(this);
                        item.code = code;
                        item.objectDef = objectDef;
                        item.count = count;
                        this.inventoryList.add(item);
                    } else {
                        objectDef = null;
                    }
                }

                // Marked loaded and dirty even when an unknown code was rejected.
                this.inventoryLoaded = true;
                this.inventoryDirty = true;
            }

            if(notify && objectDef != null) {
                GameScene ui;
                if(this.activity != null) {
                    ui = this.activity.getUiManager();
                } else {
                    ui = null;
                }

                if(ui != null) {
                    ui.sendMessage(GameScene.SLOT_FRONT, 70823, (Object)null);
                    ui.sendMessage(GameScene.SLOT_BUILD_MENU, 70823, objectDef);
                }

                if(this.activity != null) {
                    this.activity.addRequestParam("req", (Object)"inventory");
                    this.activity.addRequestParam("sub_req", (Object)"add");
                    this.activity.addRequestParam("object_code", Integer.valueOf(code));
                    this.activity.addRequestParam("object_count", Integer.valueOf(count));
                    this.activity.sendPendingRequests(true);
                }
            }
        }
    }

    /**
     * Takes one item of the code: a stack larger than 1 is decremented and false is returned,
     * while a stack of 1 is removed and true is returned. A code with no entry also returns true
     * and still marks the inventory dirty.
     */
    public final boolean consumeInventoryItem(int code) {
        synchronized(this.inventoryList) {
            boolean removed = true;
            Iterator iterator = this.inventoryList.iterator();
            while(iterator.hasNext()) {
                InventoryItem item = (InventoryItem)iterator.next();
                if(item.code != code) {
                    continue;
                }

                if(item.count > 1) {
                    item.count--;
                    removed = false;
                } else {
                    // Removing through the list rather than the iterator is followed at once by
                    // break, so iteration never resumes after the change.
                    this.inventoryList.remove(item);
                    removed = true;
                }

                break;
            }

            this.inventoryLoaded = true;
            this.inventoryDirty = true;
            return removed;
        }
    }

    /**
     * Trims from the end or appends new FieldSlots until the length equals inventorySlotCount,
     * each new slot indexed by its position. For example, 22 slots with a count of 25 gain slots
     * 22, 23 and 24.
     */
    private void fitItemSlots() {
        synchronized(this.itemInventoryList) {
            while(this.itemInventoryList.size() > this.inventorySlotCount) {
                this.itemInventoryList.remove(this.itemInventoryList.size() - 1);
            }

            for(int index = this.itemInventoryList.size(); index < this.inventorySlotCount; ++index) {
                FieldSlot slot = new FieldSlot(this);
                slot.index = index;
                this.itemInventoryList.add(slot);
            }
        }
    }

    /**
     * Stores the count for the visited friend only when a SmileState already exists. While the
     * player is not visiting, the key is 0, which collectFriendSmile never creates.
     */
    public final void setSmileCount(int smileCount) {
        int playerId = this.visitedPlayerId;
        synchronized(this.friendParkMap) {
            SmileState state = (SmileState)this.friendParkMap.get(playerId);
            if(state != null) {
                state.count = smileCount;
                this.friendParkDirty = true;
            }
        }
    }

    /**
     * Gives the server manager the remaining own-park smiles, or the level's smileNumber when none
     * are recorded; without smile info for the level, that count is 0.
     */
    public final void collectHarvest() {
        int smileCount = this.smileRemainCount;
        if(smileCount == 0) {
            SmileInfo timerInfo = this.app.gameDataLoader.getSmileInfo(this.playerLevel);
            if(timerInfo != null) {
                smileCount = timerInfo.smileNumber;
            }
        }

        this.app.serverManager.setPendingVisitors(smileCount);
    }

    /**
     * During a friend visit, creates the friend's SmileState if needed. While its timer is still
     * running, the saved count is used. Once the timer has expired or never started, the timer is
     * cleared and the level's friendSmileNumber is used. Does nothing when the player is not
     * visiting.
     */
    public final void collectFriendSmile() {
        int playerId = this.visitedPlayerId;
        if(playerId > 0) {
            synchronized(this.friendParkMap) {
                SmileState state = (SmileState)this.friendParkMap.get(playerId);
                if(state == null) {
                    this.friendParkMap.put(playerId, new SmileState(this, (byte)0));
                    state = (SmileState)this.friendParkMap.get(playerId);
                }

                long now = System.currentTimeMillis();
                boolean waiting;
                if(state.time != 0L && now < state.time) {
                    waiting = true;
                } else {
                    state.time = 0L;
                    waiting = false;
                }

                int smileCount;
                if(waiting) {
                    smileCount = state.count;
                } else {
                    SmileInfo timerInfo = this.app.gameDataLoader.getSmileInfo(this.playerLevel);
                    smileCount = timerInfo != null ? timerInfo.friendSmileNumber : 0;
                    this.friendParkDirty = true;
                }

                this.app.serverManager.setPendingVisitors(smileCount);
            }
        }
    }

    /**
     * Starts a timer only when none is running. The own park uses smileTime minutes; a friend's
     * park uses friendSmileTime minutes and needs an existing SmileState. For example, a smileTime
     * of 15 sets the spawn time 900,000 ms from now.
     */
    public final void startSmileTimer() {
        int playerId = this.visitedPlayerId;
        if(playerId == 0) {
            if(this.smileSpawnTime == 0L) {
                SmileInfo timerInfo = this.app.gameDataLoader.getSmileInfo(this.playerLevel);
                if(timerInfo != null) {
                    this.smileSpawnTime = System.currentTimeMillis() + timerInfo.smileTime * 60 * 1000;
                }
            }
        } else {
            synchronized(this.friendParkMap) {
                SmileState state = (SmileState)this.friendParkMap.get(playerId);
                if(state != null && state.time == 0L) {
                    SmileInfo timerInfo = this.app.gameDataLoader.getSmileInfo(this.playerLevel);
                    if(timerInfo != null) {
                        state.time = System.currentTimeMillis() + timerInfo.friendSmileTime * 60 * 1000;
                        this.friendParkDirty = true;
                    }
                }
            }
        }
    }

    /**
     * Replaces the pending help list with the objects in json_friend_field_help; an empty key or
     * malformed JSON leaves the list empty.
     */
    private void loadFriendFieldHelp() {
        SharedPreferences preferences = this.app.getSharedPreferences("preference-profile", 0);
        synchronized(this.friendFieldHelpList) {
            this.friendFieldHelpList.clear();
            String helpJson = preferences.getString("json_friend_field_help", "");
            if(helpJson != null && helpJson.length() > 0) {
                try {
                    JSONArray array = new JSONArray(helpJson);

                    for(int index = 0; index < array.length(); ++index) {
                        JSONObject help = array.optJSONObject(index);
                        if(help != null) {
                            this.friendFieldHelpList.add(help);
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * Copies the list under its lock, then writes it outside the lock. An OutOfMemoryError while
     * building the text skips the write, and the dirty flag has already been cleared.
     */
    public final void saveFriendFieldHelp() {
        if(this.friendFieldHelpDirty) {
            this.friendFieldHelpDirty = false;
            JSONArray array = new JSONArray();
            synchronized(this.friendFieldHelpList) {
                for(JSONObject help : (ArrayList<JSONObject>)this.friendFieldHelpList) {
                    array.put(help);
                }
            }

            try {
                String helpJson = array.toString();
                SharedPreferences.Editor editor = this.app.getSharedPreferences("preference-profile", 0).edit();
                editor.putString("json_friend_field_help", helpJson);
                editor.commit();
            } catch (OutOfMemoryError e) {
            }
        }
    }

    /**
     * Applies and removes every queued help for the current theme, then saves the shortened list.
     * After a removal the index stays put, because the next element has shifted into that
     * position.
     */
    public final void processFriendFieldHelp() {
        int themeNumber = this.currentThemeNumber;
        boolean applied;
        synchronized(this.friendFieldHelpList) {
            int index = 0;
            applied = false;
            while(index < this.friendFieldHelpList.size()) {
                JSONObject help = (JSONObject)this.friendFieldHelpList.get(index);
                if(help.optInt("theme") == themeNumber) {
                    this.addFieldHelp(help.optInt("tile_x"), help.optInt("tile_y"), help.optInt("player_id"), help.optString("player_name"), help.optLong("photo_uid"), help.optLong("fb_id"));
                    this.friendFieldHelpList.remove(index);
                    applied = true;
                    continue;
                }

                index++;
            }
        }

        if(applied) {
            this.friendFieldHelpDirty = true;
            this.saveFriendFieldHelp();
        }
    }

    /**
     * Marks the helping player on the item at the tile; help on a tile with no item is dropped.
     */
    private void addFieldHelp(int tileX, int tileY, int playerId, String playerName, long photoUid, long facebookId) {
        PlacedItem tile = this.app.serverManager.findItemAt(tileX, tileY);
        if(tile != null) {
            this.app.serverManager.setHelpPlayer(tile, playerId, playerName, photoUid, facebookId);
        }
    }

    /**
     * Empties the friend list and re-adds the player's own entry with id 0; friend_info messages
     * from the server then append the others.
     */
    public final void refreshFriendList() {
        synchronized(this.friendList) {
            this.friendList.clear();
            this.friendListCached = false;
        }

        this.addFriend(0, this.app.memberSid, this.app.playerName, this.playerLevel, this.photoUid, this.facebookId, false);
    }

    /**
     * Linear search by player id under the list lock.
     */
    private boolean hasFriend(int playerId) {
        synchronized(this.friendList) {
            for(ImageInfo entry : (LinkedList<ImageInfo>)this.friendList) {
                if(entry.playerId == playerId) {
                    return true;
                }
            }

            return false;
        }
    }

    public final boolean hasFacebookFriend(long facebookFriendId) {
        synchronized(this.friendList) {
            for(ImageInfo entry : (LinkedList<ImageInfo>)this.friendList) {
                if(entry.facebookId == facebookFriendId) {
                    return true;
                }
            }

            return false;
        }
    }

    public final LinkedList getFriendList() {
        return this.friendList;
    }

    /**
     * When the list changed since the last call, or forceRefresh is set, returns a new array of
     * the entries and clears each cachedView. Otherwise it returns null, and callers keep their
     * previous array. The cached flag is set before the lock is taken.
     */
    public final ImageInfo[] getFriendArray(boolean forceRefresh) {
        ImageInfo[] entries = null;
        if(!this.friendListCached || forceRefresh) {
            this.friendListCached = true;
            synchronized(this.friendList) {
                entries = new ImageInfo[this.friendList.size()];
                int index = 0;
                for(ImageInfo entry : (LinkedList<ImageInfo>)this.friendList) {
                    entry.cachedView = null;
                    entries[index] = entry;
                    index++;
                }

                return entries;
            }
        }

        return entries;
    }

    /**
     * Copies the player's current name, level and pictures into the own entry (id 0) and rebuilds
     * its level text.
     */
    public final void updateSelfFriendEntry() {
        synchronized(this.friendList) {
            for(ImageInfo entry : (LinkedList<ImageInfo>)this.friendList) {
                if(entry.playerId == 0) {
                    entry.playerName = this.app.playerName;
                    entry.level = this.playerLevel;
                    entry.photoUid = this.photoUid;
                    entry.facebookId = this.facebookId;
                    entry.levelText = "" + entry.level;
                    break;
                }
            }
        }
    }

    /**
     * Appends a new entry unless one with the same player id exists; in that case the call returns
     * without updating the existing entry.
     */
    private void addFriend(int playerId, String memberSid, String playerName, int level, long photoUid, long facebookId, boolean helpEnabled) {
        synchronized(this.friendList) {
            for(ImageInfo entry : (LinkedList<ImageInfo>)this.friendList) {
                if(entry.playerId == playerId) {
                    return;
                }
            }

            ImageInfo entry = new ImageInfo(this);
            entry.playerId = playerId;
            entry.memberSid = memberSid;
            entry.playerName = playerName;
            entry.level = level;
            entry.levelText = "" + entry.level;
            entry.photoUid = photoUid;
            entry.facebookId = facebookId;
            entry.helpEnabled = helpEnabled;
            this.friendList.add(entry);
            this.friendListCached = false;
        }
    }

    /**
     * Removes the first entry with the id and returns its name, or returns null when none matches.
     */
    private String removeFriend(int playerId) {
        String playerName;
        synchronized(this.friendList) {
            Iterator iterator = this.friendList.iterator();
            ImageInfo entry;
            do {
                if(!iterator.hasNext()) {
                    return null;
                }

                entry = (ImageInfo)iterator.next();
            } while(entry.playerId != playerId);

            playerName = entry.playerName;
            this.friendList.remove(entry);
            this.friendListCached = false;
        }

        return playerName;
    }

    /**
     * Turns off help for the matching entry; the entry stays in the list.
     */
    public final void markFriendHidden(int playerId) {
        synchronized(this.friendList) {
            for(ImageInfo entry : (LinkedList<ImageInfo>)this.friendList) {
                if(entry.playerId == playerId) {
                    entry.helpEnabled = false;
                    return;
                }
            }
        }
    }

    /**
     * Drops every entry's label.
     */
    public final void clearFriendLabels() {
        synchronized(this.friendList) {
            for(ImageInfo entry : (LinkedList<ImageInfo>)this.friendList) {
                if(entry.label != null) {
                    entry.label = null;
                }
            }
        }
    }
}
