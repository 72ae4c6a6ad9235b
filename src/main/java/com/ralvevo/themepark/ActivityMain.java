/*
 * Hosts a theme-park game on a full-screen surface view. It owns the scenes and dialogs drawn
 * there and connects the Android lifecycle to the network thread, sound, billing, photo capture
 * and Facebook login. onStart creates a fresh NetworkClient and shows the main menu once the
 * surface has a landscape size. onResume and onPause pause and resume that thread, and onStop
 * saves progress, stops the thread and clears it. Other components drive game flow by passing
 * Bundle commands to queueCommand, and initGame handles one queued command per call. Server
 * changes are assembled with addRequestParam and stored as numbered transaction logs by
 * sendPendingRequests.
 */
package com.ralvevo.themepark;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMain extends LibActivityBase {
	// Menu item identifiers

	private static int menuItemFirst = 3;
	/**
	 * These ids, together with menuItemFirst above, are matched in onOptionsItemSelected.
	 * onCreateOptionsMenu and onPrepareOptionsMenu return false, so Android shows no options menu
	 * for them.
	 */
	private static int menuItemSecond = 4;
	private static int menuItemToggle = 13;

	// State fields

	private boolean resumed = false;
	/**
	 * Last accepted surface size in pixels. Both are zero until onSurfaceChanged accepts a
	 * landscape size, and onSurfaceDestroyed sets them back to zero. createMainMenu does nothing
	 * while either one is zero.
	 */
	int surfaceWidth = 0;
	int surfaceHeight = 0;
	/**
	 * frameVisible is set by setSurfaceActive. frameDone makes initGame post the ad layout update
	 * only once while the frame stays visible. onStart and onStop clear both flags.
	 */
	private boolean frameVisible = false;
	private boolean frameDone = false;
	/**
	 * Set by onGameReady. Until then initGame sends no pending transactions and checkActionAllowed
	 * refuses actions with the must-be-online text.
	 */
	private boolean started = false;
	/**
	 * Guards the first-start work in onGameReady. completeBilling defers the purchase and sends a
	 * status report while this is false.
	 */
	private boolean initialized = false;
	/**
	 * Set by onVersionMismatch and not cleared anywhere in this class, so checkActionAllowed keeps
	 * refusing actions for the rest of the activity's life.
	 */
	private boolean maintenanceMode = false;
	/**
	 * Ensures showErrorDialog posts only one dialog at a time. onDialogResult and the static
	 * clearDialogShowing clear it.
	 */
	boolean dialogShowing = false;

	/**
	 * Becomes true only when tryLoadGame succeeds. It enables the five-second periodic save in
	 * initGame and the final save in onStop, which resets it.
	 */
	private boolean pendingLoad = false;
	/**
	 * buyPending marks a purchase that waits for the first status report. facebookPending marks a
	 * token send that waits until the helper and network thread both exist. onGameReady consumes
	 * both flags.
	 */
	private boolean buyPending = false;
	private boolean facebookPending = false;
	/**
	 * Set from other threads or scenes through requestSoundStop and requestMediaRescan. initGame
	 * consumes stopSoundPending, and onStop consumes mediaRescanPending.
	 */
	private boolean stopSoundPending = false;
	private boolean mediaRescanPending = false;

	// Manager fields

	ApplicationMain app = null;

	private BillingManager billingManager = null;
	private PhotoCache photoCache = null;
	FacebookHelper facebookHelper = null;

	// UI layer fields

	GameScene uiManager = null;
	MainMenuScene mainMenu = null;
	TutorialScene tutorialScene = null;
	private HelpScreen helpScreen = null;

	private ParkHudLayer hudLayer = null;
	private FieldEditScene fieldEditScene = null;
	private OptionsScreen optionsScreen = null;
	private FriendScreen friendScreen = null;
	private BoardScreen boardPanel = null;
	private BuildMenuScreen buildMenuScreen = null;
	ParkGame dialogManager = null;
	BuildingInfoPanel buildingInfoPanel = null;

	// Native layer fields

	private NetworkClient networkThread = null;
	SurfaceViewMain surfaceView = null;
	private GLSurfaceViewMain glSurfaceView = null;

	// Text fields

	private String confirmExitText = null;
	private String greetingText = null;
	String facebookAuthFailText = null;
	private String purchaseWaitText = null;
	private String memberNotExistText = null;
	private String previousVersionText = null;
	private String mustOnlineText = null;
	private String mustSyncText = null;
	private String minAlertText = null;
	private String goldPurchaseResultText = null;
	private String purchaseResultText = null;
	private String goldGiftResultText = null;
	private String giftResultText = null;
	private String purchaseCanceledText = null;
	private String touristMaxText = null;

	// Ad frame fields

	RelativeLayout topmostLayout = null;
	RelativeLayout adLayout = null;
	RelativeLayout gameModeAdLayout = null;

	// Network and internal data fields

	private long nextPeriodicTime = 0;
	/**
	 * currentRequest collects the fields of one request through addRequestParam.
	 * sendPendingRequests appends it to pendingRequests and, for a new transaction, wraps the
	 * whole array in a numbered packet.
	 */
	private JSONArray pendingRequests = null;
	private JSONObject currentRequest = null;

	/**
	 * pendingSoundRes holds a raw resource id requested through setPendingSoundRes, where zero
	 * means none. soundId and soundPlayer hold whichever looping sound initGame started, through
	 * the application or through a MediaPlayer.
	 */
	private int pendingSoundRes = 0;
	private int soundId = 0;
	private MediaPlayer soundPlayer = null;

	/**
	 * FIFO of Bundle commands. Every access in this class locks the list itself, so queueCommand
	 * can be called while initGame peeks at the head and then removes it.
	 */
	private LinkedList commandQueue = new LinkedList();
	private Bitmap friendIconBitmap = null;
	private Bitmap loadingBitmap = null;
	private Uri cameraOutputUri = null;

	/**
	 * Index from 0 to 5 of the next preset dialog shown by menu item menuItemSecond; it wraps back
	 * to 0 after 5.
	 */
	private int dialogTestStep = 0;
	/**
	 * Adapter objects that receive surface input and Facebook callbacks and forward them to this
	 * activity. They are created with the instance, so they exist before onCreate hands them to
	 * the surface view and FacebookHelper.
	 */
	private ViewScene surfaceCallback = new ActivityMainForwarder(this);
	private AuthListener billingListener = new AuthListener(this);
	private com.social.facebook.LogoutListener billingVerifyListener = new ActivityMainListener(this);
	private com.social.facebook.RequestListener billingPurchaseListener = new RequestLogListener(this);

	/**
	 * Static entry point for helper classes, such as the posted dialog runnables, to reset
	 * dialogShowing without going through onDialogResult.
	 */
	static void clearDialogShowing(ActivityMain main) {
		main.dialogShowing = false;
	}

	// Activity lifecycle methods

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Landscape is locked before super.onCreate. onSurfaceChanged ignores any surface whose
		// width is smaller than its height.
		if (ApplicationMain.sdkVersion >= 9) {
			UiUtils.lockLandscape(this);
		}

		super.onCreate(savedInstanceState);

		// Full screen
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature has to run before setContentView; Android rejects it once content
		// has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		ParkUtils.hasGlConfig();

		// Load the main layout
		try {
			// An out-of-memory error or a missing layout resource during inflation finishes the
			// activity.
			this.setContentView(R.layout.main);
		} catch (OutOfMemoryError e) {
			this.finish();
		} catch (Resources.NotFoundException e) {
			this.finish();
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Retrieve application object
		Application application = this.getApplication();
		if (application instanceof ApplicationMain) {
			this.app = (ApplicationMain)application;
		}

		// Create local manager objects
		this.photoCache = new PhotoCache(app);
		// The helper is created only when absent, and it receives the three listener adapters
		// declared with the fields.
		if (this.facebookHelper == null) {
			this.facebookHelper = new FacebookHelper(this.app, this);
			this.facebookHelper.setListeners(this.billingListener, this.billingVerifyListener, this.billingPurchaseListener);
		}

		// The GameScene holds every scene slot. Touch, draw and update calls from the surface all
		// go through it.
		this.uiManager = new GameScene(app, this);

		// Load localized strings
		this.confirmExitText = this.getResources().getString(R.string.dialog_confirm_exit);
		this.greetingText = this.getResources().getString(R.string.greeting_facebook_user);
		this.facebookAuthFailText = this.getResources().getString(R.string.alert_facebook_auth_fail);
		this.purchaseWaitText = this.getResources().getString(R.string.dialog_wait_purchase_verify);
		this.memberNotExistText = this.getResources().getString(R.string.dialog_alert_member_not_exist);
		this.previousVersionText = this.getResources().getString(R.string.dialog_alert_previousversion);
		this.mustOnlineText = this.getResources().getString(R.string.dialog_must_online);
		this.mustSyncText = this.getResources().getString(R.string.dialog_must_synchronized);
		this.minAlertText = this.getResources().getString(R.string.dialog_alert_string_min);
		this.goldPurchaseResultText = this.getResources().getString(R.string.dialog_gold_purchase_verify_result);
		this.purchaseResultText = this.getResources().getString(R.string.dialog_purchase_verify_result);
		this.goldGiftResultText = this.getResources().getString(R.string.dialog_gold_purchase_verify_result_gift);
		this.giftResultText = this.getResources().getString(R.string.dialog_purchase_verify_result_gift);
		this.purchaseCanceledText = this.getResources().getString(R.string.dialog_purchase_canceled);
		this.touristMaxText = this.getResources().getString(R.string.tourist_max_warning);

		// Register the surface view
		View topmostFrameView = this.findViewById(R.id.LayoutTopmost);
		// The surface view is added at index 0, so in the RelativeLayout it lies beneath the ad
		// frame inflated into the same layout afterwards.
		if ((topmostFrameView != null) && (topmostFrameView instanceof RelativeLayout)) {
			this.topmostLayout = (RelativeLayout)topmostFrameView;

			// Create the surface view
			this.glSurfaceView = null;
			this.surfaceView = (SurfaceViewMain)View.inflate(this, R.layout.frame_surface_view, null);

			this.surfaceView.setInputListener(this.surfaceCallback);
			this.topmostLayout.addView(
				this.surfaceView, 0,
				new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT)
			);

			// Create the ad view
			Object layoutService = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if ((layoutService != null) && (layoutService instanceof LayoutInflater)) {
				LayoutInflater inflater = (LayoutInflater)layoutService;
				try {
					// If the ad frame fails to inflate, the game runs with no ad frame; later code
					// checks the ad layouts for null.
					inflater.inflate(R.layout.frame_ad, this.topmostLayout);
				} catch (InflateException e) {
					// skip AD
				}
			}
		}

		// Get ad view frame in the tutorial mode
		View gameModeFrameView = this.findViewById(R.id.LayoutGameModeAdFrame);
		// The separate ad frame used in game mode. setSurfaceActive hides it when the surface
		// turns inactive.
		if ((gameModeFrameView != null) && (gameModeFrameView instanceof RelativeLayout)) {
			this.gameModeAdLayout = (RelativeLayout)gameModeFrameView;
		}

		// Create the billing manager
		if (ResourceIds.DEFAULT_TYPE == ResourceIds.TYPE_GOOGLE) {
			billingManager = new BillingManager(this);
			billingManager.registerObserver();
			billingManager.checkBillingSupport();
		}
	}

	@Override
	public void onStart() {
		// Pending notifications are cancelled as soon as the activity becomes visible.
		this.app.cancelNotifications();
		super.onStart();

		if (ResourceIds.DEFAULT_TYPE == ResourceIds.TYPE_GOOGLE) {
			if (billingManager != null) {
				this.billingManager.registerObserver();
			}
		}

		// The activity registers itself with shared managers here, and onStop unregisters it with
		// null so nothing keeps pointing at a stopped activity.
		this.app.gameDataManager.setActivity(this);
		this.app.floatingLabels.setActivity(this);
		// Every start begins with the frame, the online state and first-start events cleared.
		// onGameReady sets started and initialized again after the server answers.
		this.frameVisible = false;
		this.frameDone = false;
		this.started = false;
		this.initialized = false;
		this.mediaRescanPending = false;

		// Start networking
		this.networkThread = new NetworkClient(this.app, this.app.gameDataManager);
		this.networkThread.requestYield();
		this.networkThread.start();

		// Initialize states and variables
		this.app.adManager.createListener();
		this.app.adManager.attach(this);

		// Switch to the main screen
		this.setSurfaceActive(false);
		this.createMainMenu();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.glSurfaceView != null) {
			this.glSurfaceView.onResume();
		}

		// Continue network
		this.networkThread.setPaused(false);

		// Resume game state
		if (this.app.serverManager != null) {
			this.app.serverManager.markReady();
		}

		// resumed gates the periodic save in initGame, so nothing is saved while the activity is
		// paused.
		this.resumed = true;
	}

	@Override
	public void onPause() {
		// Cancel playing music
		this.resumed = false;
		this.app.setBgmPlaying(false);

		// Pause networking
		this.networkThread.setPaused(true);

		// Any screenshot the options screen has in progress is cancelled before the activity loses
		// focus.
		if (this.optionsScreen != null) {
			this.optionsScreen.cancelScreenshot();
		}

		// Pause GL layer
		if (this.glSurfaceView != null) {
			this.glSurfaceView.onPause();
		}

		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Dispose UI elements
		if (this.fieldEditScene != null) {
			// Edit state of the field scene is cancelled before its scene is cleared below.
			this.fieldEditScene.cancelCurrentEdit();
			this.fieldEditScene.cancelCurrentEdit();
		}

		// Dropping mainMenu lets createMainMenu build a new one on the next start or surface
		// change.
		this.mainMenu = null;
		this.photoCache.clearBitmaps();

		this.app.floatingLabels.clear();

		// Unregister UI
		this.app.gameDataManager.setActivity((ActivityMain)null);
		this.app.floatingLabels.setActivity(null);

		this.app.adManager.detach();
		this.app.stopBgm();

		// Release images
		this.friendIconBitmap = null;
		this.loadingBitmap = null;

		// Clear scene information
		this.uiManager.clearBitmaps();
		this.uiManager.clearScenes();

		// Clear field manager state
		if (this.app.serverManager != null) {
			// If the game was loaded, save progress
			if (this.pendingLoad) {
				// Progress is written locally only (false); the network thread is stopped a few
				// steps later, so nothing is sent from here.
				this.pendingLoad = false;
				this.saveProgress(false);

				if (this.app.notificationEnabled) {
					// Notifications are scheduled only after a save and only if the player enabled
					// them.
					this.app.serverManager.scheduleNotifications();
				}
			}

			// Unload the field
			this.app.serverManager.reset();
		}

		// Do media scan to update modified resources
		if (this.mediaRescanPending) {
			try {
				// Broadcasting media-mounted for the external storage root asks the media scanner
				// to pick up files written while the game ran. If the platform refuses, the
				// broadcast is skipped.
				this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
			} catch (SecurityException e) {
				// media scan broadcast not permitted
			}
		}

		// Unregister billing observers
		if (this.billingManager != null) {
			this.billingManager.unregisterObserver();
		}

		// Clear asset caches
		this.app.gameDataLoader.releaseAllBitmaps();

		// Stop network thread
		this.networkThread.stopThread(true);
		this.networkThread = null;

		// Pause surface updating
		this.frameVisible = false;
		this.frameDone = false;
		// The ad frame is removed with the surface, and the frame flags above are cleared so
		// initGame does not post layout updates.
		this.removeAdView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.photoCache = null;
		// FacebookHelper is used without a null check here; it is only set to null at the end of
		// this method.
		this.facebookHelper.clearPictureCache();
		this.facebookHelper.removeListeners();
		this.facebookHelper = null;
		if (this.billingManager != null) {
			this.billingManager.dispose();
		}
		ExpansionManager.stopDownload();
	}

	// Menu handling methods

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return(false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();

		if (id == ActivityMain.menuItemFirst) {
			this.showErrorDialog(InputDialog.TYPE_OTHER, (String)null);
		} else if (id == ActivityMain.menuItemSecond) {
			if (this.dialogManager != null) {
				// Each selection shows the next of six fixed dialog presets, popup, level-up and
				// confirm, each with one and then two text lines. Step 5 wraps back to 0.
				if (this.dialogTestStep == 0) {
					this.dialogManager.showDialog(ParkGame.TYPE_POPUP, ParkGame.ACTION_CLOSE);
					this.dialogManager.setDialogText("first text line. waiting result.");
				} else if (this.dialogTestStep == 1) {
					this.dialogManager.showDialog(ParkGame.TYPE_POPUP, ParkGame.ACTION_CLOSE);
					this.dialogManager.setDialogText("first text line. waiting result.\nsecond text line. dialog test.");
				} else if (this.dialogTestStep == 2) {
					this.dialogManager.showDialog(ParkGame.TYPE_LEVELUP, ParkGame.ACTION_CLOSE);
					this.dialogManager.setDialogText("first text line. info notify.");
				} else if (this.dialogTestStep == 3) {
					this.dialogManager.showDialog(ParkGame.TYPE_LEVELUP, ParkGame.ACTION_CLOSE);
					this.dialogManager.setDialogText("first text line. info notify.\nsecond text line. dialog test.");
				} else if (this.dialogTestStep == 4) {
					this.dialogManager.showDialog(ParkGame.TYPE_CONFIRM, ParkGame.ACTION_CLOSE);
					this.dialogManager.setDialogText("first text line. user confirm.");
				} else if (this.dialogTestStep == 5) {
					this.dialogManager.showDialog(ParkGame.TYPE_CONFIRM, ParkGame.ACTION_CLOSE);
					this.dialogManager.setDialogText("first text line. user confirm.\nsecond text line. dialog test.");
				}

				this.dialogTestStep += 1;
				if (this.dialogTestStep == 6) {
					this.dialogTestStep = 0;
				}
			}
		} else if (id == ActivityMain.menuItemToggle) {
			// paused is static, so the toggle affects every SurfaceViewMain instance.
			SurfaceViewMain.paused = !SurfaceViewMain.paused;
		} else {
			// item was not processed
			result = false;
		}

		return(result);
	}

	// Activity result methods

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is first handed to the Facebook client so its login flow can finish; the
		// request codes below then select purchase or photo handling.
		this.facebookHelper.getFacebook().authorizeCallback(requestCode, resultCode, data);

		// Code 3344 answers launchTStorePurchase. On success, a wait popup is shown and a purchase
		// notification request is stored as a new transaction.
		if (requestCode == 3344) {
			// T store purchase result
			if (resultCode == RESULT_OK) {
				if (data != null) {
					Bundle extras = data.getExtras();
					String productId = extras.getString("product_id");
					String tstore_tid = extras.getString("purchase_tid");
					String tstore_description = extras.getString("description");
					if (productId != null) {
						if (this.dialogManager != null) {
							this.dialogManager.showDialog(ParkGame.TYPE_POPUP, ParkGame.ACTION_ACCEPT);
							this.dialogManager.setDialogText(this.purchaseWaitText);
						}

						// Send purchase to server
						int targetPlayerId = this.app.gameDataManager.giftTargetPlayerId;
						this.addRequestParam("req", "purchase_notify_tstore");
						this.addRequestParam("product_id", productId);
						this.addRequestParam("purchase_tid", tstore_tid);
						if (tstore_description != null) {
							this.addRequestParam("description", tstore_description);
						}
						if (targetPlayerId > 0) {
							this.addRequestParam("target_player_id", targetPlayerId);
						}
						this.sendPendingRequests(true);
						this.app.gameDataManager.giftTargetPlayerId = 0;
						this.app.gameDataManager.markNoticeDirty();
					}
				}
			}
		} else if (requestCode == 3355) {
			// LG U+ purchase result
			if (resultCode == RESULT_OK) {
				if (data != null) {
					Bundle extras = data.getExtras();
					String productId = extras.getString("product_id");
					String orderDescription = extras.getString("description");

					// Send request to the server
					if (productId != null) {
						if (this.dialogManager != null) {
							this.dialogManager.showDialog(ParkGame.TYPE_POPUP, ParkGame.ACTION_ACCEPT);
							this.dialogManager.setDialogText(this.purchaseWaitText);
						}

						// Send purchase to server
						int targetPlayerId = this.app.gameDataManager.giftTargetPlayerId;
						this.addRequestParam("req", "purchase_notify_lguplus");
						this.addRequestParam("product_id", productId);
						if (orderDescription != null) {
							this.addRequestParam("description", orderDescription);
						}
						if (targetPlayerId > 0) {
							this.addRequestParam("target_player_id", targetPlayerId);
						}
						this.sendPendingRequests(true);
						this.app.gameDataManager.giftTargetPlayerId = 0;
						this.app.gameDataManager.markNoticeDirty();
					}
				}
			}
		} else if (requestCode == 3377) {
			// After taken a photo, crop an image area

			if (resultCode == RESULT_OK) {
				if (this.cameraOutputUri != null) {
					String tempPathName = this.app.getExternalDataDir() + "photo_temp";
					Uri photoOutputUri = Uri.fromFile(new File(tempPathName));
					Intent cropIntent = new Intent("com.android.camera.action.CROP");
					cropIntent.setDataAndType(this.cameraOutputUri, "image/*");
					cropIntent.putExtra("outputX", 100);
					cropIntent.putExtra("outputY", 100);
					cropIntent.putExtra("aspectX", 1);
					cropIntent.putExtra("aspectY", 1);
					cropIntent.putExtra("scale", true);
					cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoOutputUri);
					this.startActivityForResult(cropIntent, 3399);
				}

				// The camera uri is cleared after any successful result, so a later capture always
				// starts from a new insert.
				this.cameraOutputUri = null;
			}
		} else if (requestCode == 3388) {
			// After selecting a photo from gallery, crop an image area

			if (resultCode == RESULT_OK) {
				String tempPathName = this.app.getExternalDataDir() + "photo_temp";
				Uri photoOutputUri = Uri.fromFile(new File(tempPathName));
				Intent cropIntent = new Intent("com.android.camera.action.CROP");
				cropIntent.setDataAndType(data.getData(), "image/*");
				cropIntent.putExtra("outputX", 100);
				cropIntent.putExtra("outputY", 100);
				cropIntent.putExtra("aspectX", 1);
				cropIntent.putExtra("aspectY", 1);
				cropIntent.putExtra("scale", true);
				cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoOutputUri);
				this.startActivityForResult(cropIntent, 3399);
			}
		} else if (requestCode == 3399) {
			// Open a cropped image and store it for uploading

			String tempPathName = this.app.getExternalDataDir() + "photo_temp";
			File photoFile = new File(tempPathName);
			Uri photoOutputUri = Uri.fromFile(photoFile);

			// Load image from the URI source
			Bitmap photoImage = null;
			try {
				InputStream photoInputStream = this.getContentResolver().openInputStream(photoOutputUri);
				// A file that is missing or cannot be decoded leaves photoImage null, so nothing
				// is saved.
				photoImage = BitmapFactory.decodeStream(photoInputStream, null, null);
				photoInputStream.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}

			if (photoImage != null) {
				this.app.saveUploadPhoto(photoImage);
			}

			// Delete the temporary image file
			if (photoFile.exists()) {
				photoFile.delete();
			}
		}
	}

	// Input handling methods

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		// Handle the Back key
		if ((event.getRepeatCount() == 0) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			if (this.glSurfaceView != null) {
				result = GLSurfaceViewMain.finishActivity(this);
			} else if (this.removeAdView()) {
				// ad view removed
			} else {
				int slot = this.uiManager.getCurrentIndex();
				if ((slot == GameScene.SLOT_HELP) && (this.helpScreen != null)) {
					this.helpScreen.close();
				} else {
					if (this.mainMenu != null) {
						// close the main menu
						this.finish();
						// Returning false after finish lets the platform also handle Back on the
						// main menu.
						result = false;
					} else {
						// dismissDialog and close return true when they closed something, and that
						// ends the chain.
						if ((this.dialogManager != null) && (this.dialogManager.dismissDialog(true))) {
							// close dialog view
						} else if ((this.buildingInfoPanel != null) && (this.buildingInfoPanel.close(true))) {
							// close field manager screen
						} else {
							if (slot == GameScene.SLOT_MAIN) {
								// On the field screen, Back first cancels an active edit, and only
								// with no edit in progress does it ask for exit confirmation
								// through a confirm dialog with the exit action.
								if ((this.fieldEditScene != null) && this.fieldEditScene.cancelCurrentEdit()) {
									// menu closed
								} else {
									this.showDialog(ParkGame.ACTION_EXIT, this.confirmExitText, null);
								}
							} else if (slot == GameScene.SLOT_BUILD_MENU) {
								if (this.buildMenuScreen != null) {
									this.buildMenuScreen.close(true);
								}
							} else {
								if ((slot == GameScene.SLOT_BOARD) && (this.boardPanel != null)) {
									this.boardPanel.close();
								}
								if ((slot == GameScene.SLOT_FRIENDS) && (this.friendScreen != null)) {
									this.friendScreen.close(true);
								} else {
									// switch to the main screen
									this.app.playSound(R.raw.sound_build_exit);
									// Any remaining slot returns to the field screen with the exit
									// sound.
									this.uiManager.switchScene(GameScene.SLOT_MAIN);
								}
							}
						}
					}
				}
			}
		} else {
			result = false;
		}

		return(result);
	}

	// Messaging methods

	public final void showMessage(String message) {
		// Toasts need the UI thread, and callers may run on the game or network thread.
		this.runOnUiThread(new ToastRunnable(this, message));
	}

	public final void setSurfaceActive(boolean active) {
		// The ad manager is told about the new state first. When the surface turns active, the ad
		// layout is then updated on the UI thread; when it turns inactive, the game-mode ad frame
		// is hidden, but only if it exists.
		this.app.adManager.updateAd(active);

		this.frameVisible = active;
		if (active) {
			AdLayoutUpdater layoutRunnable = new AdLayoutUpdater();
			layoutRunnable.setup(this, this.app.adManager);
			this.runOnUiThread(layoutRunnable);
		} else if (this.gameModeAdLayout != null) {
			this.runOnUiThread(new HideLayoutRunnable(this));
		}
	}

	// Accessor methods

	public final BillingManager getBillingManager() {
		return this.billingManager;
	}

	public final FacebookHelper getFacebookHelper() {
		return this.facebookHelper;
	}

	public final GameScene getUiManager() {
		return this.uiManager;
	}

	public final NetworkClient getNetworkThread() {
		return(this.networkThread);
	}

	// Surface callbacks

	static void onSurfaceChanged(ActivityMain main) {
		// Called by the surface forwarder whenever the surface size may have changed.
		int width = main.surfaceView.getWidth();
		int height = main.surfaceView.getHeight();

		// Accept only landscape sizes that differ from the current one
		if ((width != 0) && (height != 0) && (width >= height) && ((main.surfaceWidth != width) || (main.surfaceHeight != height))) {
			main.surfaceWidth = width;
			main.surfaceHeight = height;
			main.createMainMenu();
		}
	}

	/**
	 * Dialogs and the building panel are dismissed, and the tutorial and main menu are dropped,
	 * because they were sized for the lost surface. Zeroing the size makes createMainMenu wait for
	 * the next onSurfaceChanged.
	 */
	static void onSurfaceDestroyed(ActivityMain main) {
		if (main.dialogManager != null) {
			main.dialogManager.dismiss();
		}
		if (main.buildingInfoPanel != null) {
			main.buildingInfoPanel.close(false);
		}
		if (main.tutorialScene != null) {
			main.tutorialScene = null;
		}
		main.mainMenu = null;
		main.surfaceWidth = 0;
		main.surfaceHeight = 0;
	}

	// Game state methods

	final void createMainMenu() {
		// The menu is built only with a known size and only if none exists. It is placed in the
		// background slot and shown.
		if (((this.surfaceWidth != 0) && (this.surfaceHeight != 0)) && (this.mainMenu == null)) {
			this.mainMenu = new MainMenuScene(app, this);
			this.mainMenu.setScreenSize(this.surfaceWidth, this.surfaceHeight);

			this.uiManager.addScene(GameScene.SLOT_BACKGROUND, this.mainMenu);
			this.uiManager.switchScene(GameScene.SLOT_BACKGROUND);
		}
	}

	@Override
	protected final void initGame() {
		// Start update after load screen is rendered
		if (this.frameVisible && !this.frameDone && (this.app.adManager.getAdView(SystemClock.uptimeMillis()) != null)) {
			AdLayoutUpdater layoutRunnable = new AdLayoutUpdater();
			layoutRunnable.setup(this, this.app.adManager);
			this.runOnUiThread(layoutRunnable);

			this.frameDone = true;
		}

		// Update game objects
		long currentTime = System.currentTimeMillis();
		this.uiManager.onUpdate(currentTime);

		// Update game states
		if (this.started) {
			// Pending transaction logs go to the server only after onGameReady.
			this.app.gameDataManager.sendPendingTransaction();
		}

		// Update sound state
		int pendingRes = this.pendingSoundRes;
		// A new sound or an explicit stop request first ends whatever loop is playing, whether it
		// runs through the application or through the MediaPlayer.
		if (this.stopSoundPending || (pendingRes > 0)) {
			// Stop playing sound
			if (this.soundId > 0) {
				this.app.stopSound(this.soundId);
			}
			if (this.soundPlayer != null) {
				try {
					this.soundPlayer.stop();
					this.soundPlayer.release();
				} catch (IllegalStateException i) {
					// really stopped
				}
				this.soundPlayer = null;
			}
			this.stopSoundPending = false;
		}
		if (pendingRes > 0) {
			// Play a new sound
			AssetFileDescriptor rawFileDesc = this.getResources().openRawResourceFd(pendingRes);
			if (rawFileDesc != null) {
				// The raw resource's length decides the player. For example a 50,000-byte file
				// loops in a MediaPlayer, while a 15,000-byte file loops through the application's
				// sound pool.
				if (rawFileDesc.getLength() > 20000L) {
					// Play long sounds with the media player
					this.soundPlayer = MediaPlayer.create(this, pendingRes);
					if (this.soundPlayer != null) {
						this.soundPlayer.setLooping(true);
						this.soundPlayer.start();
					}
				} else {
					// Play short sounds through the application
					this.soundId = this.app.playLoopingSound(pendingRes);
				}
				try {
					rawFileDesc.close();
				} catch (IOException e) {
					// descriptor already closed
				}
			}

			this.pendingSoundRes = 0;
		}

		// Process pending commands
		if (this.commandQueue.size() > 0) {
			boolean dequeue = false;

			// Get the first message from the queue
			Bundle commandBundle = null;
			synchronized (this.commandQueue) {
				if (this.commandQueue.size() > 0) {
					commandBundle = (Bundle)this.commandQueue.getFirst();
				}
			}

			if (commandBundle != null) {
				// Start by processing field object actions
				String command = commandBundle.getString("command");
				// A bundle can carry both a field-object command and a numeric cmd, and both are
				// processed. A missing cmd reads as 0, which matches no branch.
				if ((command != null) && (command.compareTo("field_object") == 0)) {
					String subcommand = commandBundle.getString("subcommand");
					if (subcommand != null) {
						int tileX = commandBundle.getInt("obj_tile_x");
						int tileY = commandBundle.getInt("obj_tile_y");

						// Get a known placed object
						PlacedItem placedItem = this.app.serverManager.findItemAt(tileX, tileY);
						if (placedItem != null) {
							if (subcommand.compareTo("construct_begin") == 0) {
								float coordX = commandBundle.getFloat("coord_text_x");
								float coordY = commandBundle.getFloat("coord_text_y");
								this.app.serverManager.harvest(placedItem, coordX, coordY);

								// While a tutorial runs, each finished action queues command 50847
								// with a subcommand and the attraction's category. That command is
								// handed to the tutorial scene on a later call.
								if (this.tutorialScene != null) {
									Attraction attraction = placedItem.getType();
									if (attraction != null) {
										Bundle jumpParams = new Bundle();
										jumpParams.putInt("cmd", 50847);
										jumpParams.putString("subcommand", "construct_started");
										jumpParams.putInt("category", attraction.category);
										this.queueCommand(jumpParams);
									}
								}
							} else if (subcommand.compareTo("construct_end") == 0) {
								this.app.serverManager.collectReward(placedItem);

								if (this.fieldEditScene != null) {
									// Show reward animation
									int pop_count = commandBundle.getInt("balloon_count");
									int pXBegin = commandBundle.getInt("balloon_coord_x_begin");
									int pXEnd = commandBundle.getInt("balloon_coord_x_end");
									int pYBegin = commandBundle.getInt("balloon_coord_y_begin");
									int pYEnd = commandBundle.getInt("balloon_coord_y_end");
									// Each balloon gets a random position inside the given box.
									// For example, with x from 100 to 300, the offset comes from
									// ParkUtils.nextRandom(200) and 100 is added to it.
									for (int i = 0; i < pop_count; ++i) {
										float coordX = ParkUtils.nextRandom(pXEnd - pXBegin) + pXBegin;
										float coordY = ParkUtils.nextRandom(pYEnd - pYBegin) + pYBegin;
										this.fieldEditScene.spawnSmileEffect(coordX, coordY);
									}
								}

								// Play sound
								String accountType = commandBundle.getString("sound");
								// A sound is played only when the bundle's sound value is cash;
								// any other value is silent.
								if ((accountType != null) && (accountType.compareTo("cash") == 0)) {
									this.app.playSound(R.raw.sound_garu_spend);
								}

								if (this.tutorialScene != null) {
									Attraction attraction = placedItem.getType();
									if (attraction != null) {
										Bundle jumpParams = new Bundle();
										jumpParams.putInt("cmd", 50847);
										jumpParams.putString("subcommand", "construct_finished");
										jumpParams.putInt("category", attraction.category);
										this.queueCommand(jumpParams);
									}
								}
							} else if (subcommand.compareTo("collect") == 0) {
								float coordX = commandBundle.getFloat("coord_text_x");
								float coordY = commandBundle.getFloat("coord_text_y");
								this.app.serverManager.collectProduction(placedItem, coordX, coordY);

								// Play sound
								String accountType = commandBundle.getString("sound");
								if ((accountType != null) && (accountType.compareTo("gold") == 0)) {
									this.app.playSound(R.raw.sound_edit_sell);
								} else if ((accountType != null) && (accountType.compareTo("cash") == 0)) {
									this.app.playSound(R.raw.sound_garu_spend);
								}

								if (this.tutorialScene != null) {
									Attraction attraction = placedItem.getType();
									if (attraction != null) {
										Bundle jumpParams = new Bundle();
										jumpParams.putInt("cmd", 50847);
										jumpParams.putString("subcommand", "collect_done");
										jumpParams.putInt("category", attraction.category);
										this.queueCommand(jumpParams);
									}
								}
							} else if (subcommand.compareTo("clean") == 0) {
								this.app.serverManager.completeExchange(placedItem);
							} else if (subcommand.compareTo("operate") == 0) {
								int slotIndex = commandBundle.getInt("slot_index");
								int ticketsRequired = commandBundle.getInt("operation_cost_gold");
								float coordX = commandBundle.getFloat("coord_text_x");
								float coordY = commandBundle.getFloat("coord_text_y");

								// A non-null message returned by payForVisitor is shown as an
								// alert, but only if no dialog is already open.
								String operateMessage = this.app.serverManager.payForVisitor(placedItem, slotIndex, ticketsRequired, coordX, coordY);
								if (operateMessage != null) {
									this.showAlert(operateMessage, false);
								}

								if (this.tutorialScene != null) {
									Attraction attraction = placedItem.getType();
									if (attraction != null) {
										Bundle jumpParams = new Bundle();
										jumpParams.putInt("cmd", 50847);
										jumpParams.putString("subcommand", "operate_begin");
										jumpParams.putInt("category", attraction.category);
										this.queueCommand(jumpParams);
									}
								}
							} else if (subcommand.compareTo("ready") == 0) {
								placedItem.resetDuration();
								this.app.serverManager.finishMaintenance(placedItem);

								// Play sound
								String accountType = commandBundle.getString("sound");
								if ((accountType != null) && (accountType.compareTo("cash") == 0)) {
									this.app.playSound(R.raw.sound_garu_spend);
								}
							} else if (subcommand.compareTo("help_send") == 0) {
								float coordX = commandBundle.getFloat("coord_text_x");
								float coordY = commandBundle.getFloat("coord_text_y");
								// When the send fails, the tourist-maximum warning appears. The
								// visited friend is marked hidden in both cases.
								boolean sent = this.app.serverManager.payAndBuildRoad(placedItem, coordX, coordY);
								if (!sent) {
									this.showAlert(this.touristMaxText, false);
								}
								this.app.gameDataManager.markFriendHidden(this.app.gameDataManager.visitedPlayerId);
							} else if (subcommand.compareTo("help_receive") == 0) {
								float coordX = commandBundle.getFloat("coord_text_x");
								float coordY = commandBundle.getFloat("coord_text_y");
								this.app.serverManager.collectAndSpend(placedItem, coordX, coordY);
							} else if (subcommand.compareTo("instant_finish") == 0) {
								int cashToFinish = commandBundle.getInt("cash_to_finish");
								this.app.serverManager.instantFinish(placedItem, cashToFinish, this);

								if (this.fieldEditScene != null) {
									this.fieldEditScene.completeBuild(placedItem, true);
								}
							}
						}
					}
				}

				// Process the general command
				int commandID = commandBundle.getInt("cmd");
				if (commandID == 50842) {
					String subcommand = commandBundle.getString("subcommand");
					if (subcommand != null) {
						if (subcommand.compareTo("load_game") == 0) {
							// If loading fails, the game asks for garbage collection and sleeps
							// 500 ms on this thread. It then queues load_game again, unless the
							// default build lacks its expansion zip and the main menu takes over
							// the download.
							if (!this.tryLoadGame()) {
								System.gc();
								try {
									Thread.sleep(500);
								} catch (InterruptedException interruptedException) {
									Thread.currentThread().interrupt();
								}

								// Retry loading unless the main menu takes over
								boolean loadRetry = true;
								if (ResourceIds.IS_DEFAULT_TYPE && (this.app.apkZip == null) && (this.mainMenu != null)) {
									this.mainMenu.onDownloadComplete();
									loadRetry = false;
								}

								if (loadRetry) {
									Bundle jumpParams = new Bundle();
									jumpParams.putInt("cmd", 50842);
									jumpParams.putString("subcommand", "load_game");
									this.queueCommand(jumpParams);
								}
							}
						} else if (subcommand.compareTo("start_game") == 0) {
							// Switch to the field screen
							this.uiManager.switchScene(GameScene.SLOT_MAIN);
							this.uiManager.removeScene(GameScene.SLOT_BACKGROUND);
							if (this.mainMenu != null) {
								this.mainMenu.releaseBitmaps();
								this.mainMenu = null;
							}

							// Count the play and save the state
							this.app.gameDataManager.statGameStartCount += 1;
							this.app.gameDataManager.markProfileDirty();

							// An empty item list after loading makes the game warn that the main
							// placement was lost, replacing any open dialog.
							if (this.app.serverManager.getItemCount() == 0) {
								// The main placement was lost
								this.showAlert(this.app.getResources().getString(R.string.dialog_field_lost), true);
							}

							// Start tutorial if needed
							this.tutorialScene = TutorialScene.create(this.app.tutorialProgress, this.app, this);
							if (this.tutorialScene != null) {
								this.tutorialScene.setScreenSize(this.surfaceWidth, this.surfaceHeight);
								this.uiManager.addScene(GameScene.SLOT_TUTORIAL, this.tutorialScene);
								this.tutorialScene.setMessageBox(this.dialogManager);

								if (this.app.gameDataManager.playerLevel > 3) {
									this.uiManager.sendMessage(GameScene.SLOT_TUTORIAL, 70993, null);
								}
							}
						}
					}
				} else if (commandID == 50847) {
					if (this.tutorialScene != null) {
						this.tutorialScene.handleCommand(commandBundle);
					}
				} else if (commandID == 50851) {
					// Command 50851 visits a friend's park and is ignored for ids of 0 or less.
					// The player's own field is saved and sent first, and then all field state is
					// reset.
					int targetId = commandBundle.getInt("friend_player_id");
					int targetTheme = commandBundle.getInt("target_theme_number");
					if (targetId > 0) {
						// Clear current visit data
						this.app.serverManager.save(true);
						this.resetGameState();

						// Store the visit target
						this.app.gameDataManager.visitedPlayerId = targetId;
						this.app.gameDataManager.visitThemeNumber = targetTheme;
						// visitFlag is 1 only for player id 1 and 0 for every other friend.
						this.app.gameDataManager.visitFlag = (targetId == 1) ? 1 : 0;
						this.app.gameDataManager.collectFriendSmile();

						if (this.hudLayer != null) {
							this.hudLayer.onEvent(70109, 0L);
						}
						this.uiManager.sendMessage(GameScene.SLOT_MAIN, 70383, null);
						this.uiManager.sendMessage(GameScene.SLOT_FRONT, 70379, null);
						this.uiManager.sendMessage(GameScene.SLOT_FRONT, 70391, null);

						if (this.networkThread != null) {
							// With a known theme, the visit request carries that theme's expansion
							// count and x and y limits read from the catalog; otherwise it sends
							// zeros.
							if (targetTheme > 0) {
								// Get the expansion limits of the theme
								Bundle bundleLimits = new Bundle();
								this.app.gameDataLoader.putExpandLimits(targetTheme, bundleLimits);
								int expandCount = bundleLimits.getInt("limit_expand");
								int widthSize = bundleLimits.getInt("limit_x");
								int heightSize = bundleLimits.getInt("limit_y");

								// Send visit request
								this.networkThread.requestFriendVisit(targetId, this.app.gameDataManager.visitThemeNumber, expandCount, widthSize, heightSize);
							} else {
								// Send visit request without friend theme number
								this.networkThread.requestFriendVisit(targetId, this.app.gameDataManager.visitThemeNumber, 0, 0, 0);
							}
						}
					}
				} else if (commandID == 50853) {
					// Command 50853 returns to the player's own park. A different positive theme
					// number is saved and announced to the build menu first; the reset and reload
					// below run in every case.
					int targetTheme = commandBundle.getInt("switch_theme_number");
					if (targetTheme > 0) {
						if (this.app.gameDataManager.currentThemeNumber != targetTheme) {
							this.app.serverManager.save(true);
							this.app.gameDataManager.currentThemeNumber = targetTheme;
							this.app.gameDataManager.markProfileDirty();

							this.uiManager.sendMessage(GameScene.SLOT_BUILD_MENU, 70627, Integer.valueOf(targetTheme));
						}
					}

					// Clear current visit data
					this.resetGameState();
					this.app.gameDataManager.visitedPlayerId = 0;

					// Load the own field
					this.app.serverManager.load(this);
					this.app.gameDataManager.processFriendFieldHelp();
					this.app.gameDataManager.refreshField(false);

					if (this.hudLayer != null) {
						this.hudLayer.onEvent(70109, 0L);
					}
					this.uiManager.sendMessage(GameScene.SLOT_MAIN, 70122, null);
					this.uiManager.sendMessage(GameScene.SLOT_FRONT, 70379, null);
					this.uiManager.sendMessage(GameScene.SLOT_FRONT, 70391, null);

					// The floor texture for the current theme is applied later through command
					// 50864, because the field scene may not be ready yet.
					Bundle jumpParams = new Bundle();
					jumpParams.putInt("cmd", 50864);
					jumpParams.putInt("theme_number", this.app.gameDataManager.currentThemeNumber);
					this.queueCommand(jumpParams);
				} else if (commandID == 50859) {
					// Show level up message
					int level = commandBundle.getInt("level");
					if (this.dialogManager != null) {
						LevelInfo info = this.app.gameDataLoader.getLevelInfo(level);
						if (info != null) {
							this.dialogManager.showDialog(ParkGame.TYPE_LEVELUP, ParkGame.DIALOG_LEVELUP);
							this.dialogManager.showLevelUp(info);
						}
					}
				} else if (commandID == 50861) {
					// Process saved billing data
					SharedPreferences prefs = this.app.getSharedPreferences("preference-pending-billing", Context.MODE_PRIVATE);
					String signedData = prefs.getString("google_signed_data", "");
					String signature = prefs.getString("google_signature", "");

					if ((signedData.length() > 0) && (signature.length() > 0)) {
						// Check purchases in the signed data
						if ((signedData != null) && (signature != null)) {
							int purchaseCount = 0;
							try {
								JSONObject jsonPurchase = new JSONObject(signedData);

								// The purchase is sent only if the signed data parses as JSON and
								// has a non-empty orders array. Malformed data counts as zero
								// orders.
								JSONArray dataOrders = jsonPurchase.optJSONArray("orders");
								if (dataOrders != null) {
									purchaseCount = dataOrders.length();
								}
							} catch (JSONException e) {
								// skip empty purchase string
							}

							if (purchaseCount != 0) {
								if (this.dialogManager != null) {
									this.dialogManager.showDialog(ParkGame.TYPE_POPUP, ParkGame.ACTION_ACCEPT);
									this.dialogManager.setDialogText(this.purchaseWaitText);
								}

								// Send purchase information to server
								int targetPlayerId = this.app.gameDataManager.giftTargetPlayerId;
								this.addRequestParam("req", "purchase_notify_android");
								this.addRequestParam("signed_data", signedData);
								this.addRequestParam("signature", signature);
								if (targetPlayerId > 0) {
									this.addRequestParam("target_player_id", targetPlayerId);
								}
								this.sendPendingRequests(true);
								this.app.gameDataManager.giftTargetPlayerId = 0;
								this.app.gameDataManager.markNoticeDirty();
							}
						}

						// Clear pending purchase
						SharedPreferences.Editor editor = prefs.edit();
						editor.clear();
						editor.commit();
					}
				} else if (commandID == 50864) {
					int themeNumber = commandBundle.getInt("theme_number");
					// If the field scene reports that it is not ready, the same bundle is queued
					// again. It goes to the tail before the head is removed, so it is retried
					// after any other waiting commands.
					if ((this.fieldEditScene != null) && !this.fieldEditScene.applyFloorTexture(themeNumber)) {
						// Not ready yet, retry later
						this.queueCommand(commandBundle);
					}
				} else if (commandID == 50867) {
					// Send a stored crash report
					StringBuilder allData = null;
					// Command 50867 reads a stored crash report from internal storage in chunks of
					// 4096 characters until read returns -1. It then deletes the file and sends
					// the text if any was read.
					try {
						String filename = "crash_report";
						File someFile = new File(this.app.getFilesDir(), filename);
						if (someFile.exists()) {
							allData = new StringBuilder();
							FileInputStream inputStream = this.app.openFileInput(filename);
							char dataBuf[] = new char[4096];
							InputStreamReader streamReader = new InputStreamReader(inputStream);
							int readCount;
							while (true) {
								readCount = streamReader.read(dataBuf);
								if (readCount > 0) {
									allData.append(dataBuf, 0, readCount);
								}
								if (readCount < 0) {
									break;
								}
							}
							inputStream.close();
							this.deleteFile(filename);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					if ((allData != null) && (allData.length() > 0) && (this.networkThread != null)) {
						this.networkThread.requestReport(allData.toString());
					}

					// Post the daily message at most once a day
					if (this.app.gameDataManager.playerLevel > 3) {
						long dayTime = System.currentTimeMillis();
						if (this.app.gameDataManager.friendRecommendTime < dayTime) {
							this.uiManager.sendMessage(GameScene.SLOT_FRONT, 70730, null);
							this.app.gameDataManager.friendRecommendTime = dayTime + (24L * 60 * 60 * 1000);
							this.app.gameDataManager.markProfileDirty();
						}
					}

					if (this.app.gameDataManager.newBoardPostExist > 0) {
						this.uiManager.sendMessage(GameScene.SLOT_FRONT, 70733, null);
					}

					// Upload photo
					String photoFilePath = this.app.getExternalDataDir() + "upload_photo";
					File eventFile = new File(photoFilePath);
					if (eventFile.exists() && (this.dialogManager != null) && !this.dialogManager.hasDialog()) {
						// Show wait message
						this.showWaitDialog();

						// Send request to the server
						if (this.networkThread != null) {
							this.networkThread.requestPhotoUpload(eventFile);
						}
					}
				}

				// Every processed command leaves the queue
				dequeue = true;
			}

			// Any command that was read is removed, whether a branch handled it or not. Only the
			// head is removed, and it is the bundle just processed.
			if (dequeue) {
				// Get and discard the considered command
				synchronized (this.commandQueue) {
					if (this.commandQueue.size() > 0) {
						this.commandQueue.removeFirst();
					}
				}
			}
		} else if (this.tutorialScene != null) {
			// Call tutorial scene job every frame
			this.tutorialScene.onUpdate(currentTime);
		}

		// Send cached photo requests to server
		if (this.photoCache != null) {
			// Photo and Facebook picture requests are sent on every call. networkThread may be
			// null here after onStop.
			this.photoCache.requestPhoto(this.networkThread);
		}

		if (this.facebookHelper != null) {
			this.facebookHelper.loadPicture();
		}

		// Save progress periodically
		if (this.nextPeriodicTime < currentTime) {
			if (this.resumed && this.pendingLoad) {
				this.saveProgress(true);
			}

			this.nextPeriodicTime = currentTime + (5 * 1000);
		}
	}

	static void onSurfaceTouch(ActivityMain main, int event, int pointer, float x, float y) {
		// Touch events from the surface go straight to the scene manager, which routes them to the
		// active scene.
		main.uiManager.onTouch(event, pointer, x, y);
	}

	static void onSurfaceDraw(ActivityMain main, Canvas canvas) {
		long currentTime = System.currentTimeMillis();
		main.uiManager.onDraw(canvas, currentTime);
		// The tutorial is drawn over the scenes, but only once the main menu is gone.
		if ((main.tutorialScene != null) && (main.mainMenu == null)) {
			main.tutorialScene.onDraw(canvas, currentTime);
		}
	}

	// Sound methods

	public final void setPendingSoundRes(int soundRes) {
		// Only the last id set before initGame runs is played; a later call overwrites an earlier
		// one.
		this.pendingSoundRes = soundRes;
	}

	public final void requestSoundStop() {
		this.stopSoundPending = true;
	}

	public final void requestMediaRescan() {
		this.mediaRescanPending = true;
	}

	// Server API methods

	private void resetGameState() {
		// Delete current screen objects
		this.app.floatingLabels.clear();
		// The field objects are cleared, the edit mode goes back to idle, and the catalog bitmaps
		// and cached photos are released, so the next field loads from an empty state.
		this.app.serverManager.reset();
		FieldEditScene.mode = FieldEditScene.MODE_IDLE;

		this.app.gameDataLoader.releaseAllBitmaps();
		this.uiManager.sendMessage(GameScene.SLOT_MAIN, 70120, null);

		// Purge photo cache
		if (this.photoCache != null) {
			this.photoCache.clearBitmaps();
		}

		if (this.facebookHelper != null) {
			this.facebookHelper.clearPictureCache();
		}
	}

	public final void setViewportRect(int worldScale, Rect visibleRect) {
		// Report viewport changed
		this.app.serverManager.setViewport(worldScale, visibleRect);

		// Notify the main screen
		if (this.uiManager != null) {
			this.uiManager.sendMessage(GameScene.SLOT_MAIN, 70232, null);
		}
	}

	private void saveProgress(boolean sendToServer) {
		// Process and send cached items
		this.app.serverManager.save(sendToServer);
		this.app.gameDataManager.saveProfile();
		this.app.gameDataManager.saveThemeInfo();
		this.app.gameDataManager.saveInventory();
		this.app.gameDataManager.saveItemInventory();
		this.app.gameDataManager.saveFriendPark();
		this.app.gameDataManager.saveFriendFieldHelp();
	}

	public final void queueCommand(Bundle commandBundle) {
		// Callable from any thread; the lock matches the one initGame holds while peeking at and
		// removing the head.
		synchronized (this.commandQueue) {
			this.commandQueue.add(commandBundle);
		}
	}

	private boolean tryLoadGame() {
		boolean success = false;

		// Remove temporary image
		String tempPathName = this.app.getExternalDataDir() + "photo_temp";
		File photoFile = new File(tempPathName);
		File parentFolder = photoFile.getParentFile();
		if ((parentFolder != null) && !parentFolder.exists()) {
			parentFolder.mkdirs();
		}
		if (photoFile.exists()) {
			photoFile.delete();
		}

		// Prepare the photo cache
		if (this.photoCache != null) {
			this.photoCache.deleteExpiredFiles();
		}

		// Preload sounds and catalog resources
		this.app.preloadSounds();
		// Running out of memory while loading the catalog fails the load, and the load_game
		// command then retries it.
		try {
			this.app.gameDataLoader.loadAll();
		} catch (OutOfMemoryError oome) {
			return(success);
		}
		this.app.gameDataManager.loadTransactionLogs();
		this.app.gameDataManager.loadProfile();

		// Load theme definition
		this.app.serverManager.loadTheme(this.app.gameDataManager.currentThemeNumber, this.app.gameDataManager.getThemeExpandLevel());

		// Load user's main screen data
		if (this.app.serverManager.load(this)) {
			this.app.gameDataManager.refreshField(false);
			this.app.gameDataManager.processFriendFieldHelp();
			this.app.gameDataManager.loadNoticeState();
			this.app.gameDataManager.saveProfile();

			// Start playing background music
			this.app.setBgmPlaying(true);

			// Preload images for next screen
			this.uiManager.setScreenSize(this.surfaceWidth, this.surfaceHeight);
			this.uiManager.clearBitmaps();
			ScreenImagePreloader imageLoader = new ScreenImagePreloader(this.app, this);
			imageLoader.setScreenSize(this.surfaceWidth, this.surfaceHeight);
			imageLoader.setSceneManager(this.uiManager);
			imageLoader.onAttach();

			// Under memory pressure no scenes are built and the load counts as failed, so
			// load_game is retried later.
			if (!this.app.memoryPressure) {
				// Create screen modules
				this.helpScreen = new HelpScreen(this.app, this);
				this.helpScreen.setScreenSize(this.surfaceWidth, this.surfaceHeight);
				this.uiManager.addScene(GameScene.SLOT_HELP, this.helpScreen);

				this.hudLayer = new ParkHudLayer(this.app, this);
				this.hudLayer.setScreenSize(this.surfaceWidth, this.surfaceHeight);
				this.uiManager.addScene(GameScene.SLOT_FRONT, this.hudLayer);

				this.fieldEditScene = new FieldEditScene(this.app, this);
				this.fieldEditScene.setScreenSize(this.surfaceWidth, this.surfaceHeight);
				this.uiManager.addScene(GameScene.SLOT_MAIN, this.fieldEditScene);

				this.optionsScreen = new OptionsScreen(this.app, this);
				this.optionsScreen.setScreenSize(this.surfaceWidth, this.surfaceHeight);
				this.uiManager.addScene(GameScene.SLOT_OPTIONS, this.optionsScreen);

				this.friendScreen = new FriendScreen(this.app, this);
				this.friendScreen.setScreenSize(this.surfaceWidth, this.surfaceHeight);
				this.uiManager.addScene(GameScene.SLOT_FRIENDS, this.friendScreen);

				this.boardPanel = new BoardScreen(this.app, this);
				this.boardPanel.setScreenSize(this.surfaceWidth, this.surfaceHeight);
				this.uiManager.addScene(GameScene.SLOT_BOARD, this.boardPanel);

				this.buildMenuScreen = new BuildMenuScreen(this.app, this);
				this.buildMenuScreen.setScreenSize(this.surfaceWidth, this.surfaceHeight);
				this.uiManager.addScene(GameScene.SLOT_BUILD_MENU, this.buildMenuScreen);

				this.dialogManager = new ParkGame(this.app, this);
				this.dialogManager.setScreenSize(this.surfaceWidth, this.surfaceHeight);
				this.uiManager.addScene(GameScene.SLOT_DIALOGS, this.dialogManager);

				this.buildingInfoPanel = new BuildingInfoPanel(this.app, this);
				this.buildingInfoPanel.setScreenSize(this.surfaceWidth, this.surfaceHeight);
				this.uiManager.addScene(GameScene.SLOT_BUILDING_INFO, this.buildingInfoPanel);

				// Attach parent screens with their children
				if (this.mainMenu != null) {
					this.mainMenu.setMessageBox(this.dialogManager);
				}
				this.fieldEditScene.setController(this.hudLayer, this.buildingInfoPanel);
				this.optionsScreen.setCallbacks(this.dialogManager, this.fieldEditScene);
				this.buildMenuScreen.setup(this.hudLayer, this.dialogManager);

				// Load item images
				this.friendIconBitmap = this.uiManager.loadBitmap(R.drawable.ui_friend_icon_pucca);
				this.loadingBitmap = this.uiManager.loadBitmap(R.drawable.ui_play_icon_photoloading);

				if (this.photoCache != null) {
					this.photoCache.setPlaceholder(this.friendIconBitmap);
				}

				// Success also requires the expansion zip in the default build. Without it, the
				// menu handles the download and the field is not shown.
				if (!this.app.memoryPressure && (!ResourceIds.IS_DEFAULT_TYPE || (this.app.apkZip != null))) {
					this.uiManager.switchScene(GameScene.SLOT_MAIN);
					this.sendStatusReport(false);

					// Process pending billing, then prepare the park
					Bundle jumpParams = new Bundle();
					jumpParams.putInt("cmd", 50861);
					this.queueCommand(jumpParams);

					jumpParams = new Bundle();
					jumpParams.putInt("cmd", 50864);
					jumpParams.putInt("theme_number", this.app.gameDataManager.currentThemeNumber);
					this.queueCommand(jumpParams);

					// Mark the data loaded
					this.pendingLoad = true;
					success = true;
				}
			}
		}

		return(success);
	}

	// Messaging methods

	public final void showWaitDialog() {
		if (this.dialogManager != null) {
			this.dialogManager.showDialog(ParkGame.TYPE_POPUP, ParkGame.POPUP_WAIT);
		}
	}

	public final void showRetryDialog() {
		if (this.dialogManager != null) {
			this.dialogManager.showDialog(ParkGame.TYPE_POPUP, ParkGame.POPUP_PAGE);
		}
	}

	public final void sendHeartbeat() {
		// Message 70133 goes to the dialog slot.
		this.uiManager.sendMessage(GameScene.SLOT_DIALOGS, 70133, null);
	}

	public final void clearScene() {
		this.uiManager.clear();
	}

	public final void switchTheme(int themeNumber) {
		// A popup is shown and the switch itself runs later in initGame as command 50853.
		this.showRetryDialog();
		Bundle jumpParams = new Bundle();
		jumpParams.putInt("cmd", 50853);
		jumpParams.putInt("switch_theme_number", themeNumber);
		this.queueCommand(jumpParams);
	}

	public final void sendStatusReport(boolean showWait) {
		// The Facebook access token is added to the login only when the helper and its client
		// exist; otherwise null is sent.
		String accessToken = null;
		if (this.facebookHelper != null) {
			com.social.facebook.Facebook client = this.facebookHelper.getFacebook();
			if (client != null) {
				accessToken = client.getAccessToken();
			}
		}

		// Collect the player status
		String statusJson = "";
		try {
			// The status JSON holds the field count, gold, experience percent, language and time
			// in seconds. If building it fails, the status is the empty string.
			JSONObject status = new JSONObject();
			status.put("field_count", this.app.serverManager.getItemCount());
			status.put("player_gold", this.app.gameDataManager.gold.getValue());
			status.put("exp_percent", this.app.gameDataManager.playerExpPercent);
			status.put("language", Locale.getDefault().getLanguage());
			status.put("timestamp", System.currentTimeMillis() / 1000L);
			statusJson = status.toString();
		} catch (JSONException e) {
		}

		// Encode the status and insert a random letter after every fourth character
		String encoded = Base64Utils.encode(statusJson.getBytes());
		int length = encoded.length();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < length; i++) {
			char c = encoded.charAt(i);
			builder.append(c);
			// After every fourth Base64 character, except when that character is '=', one random
			// letter is inserted. Values below 26 become lowercase and the rest uppercase: 3 gives
			// 'd', and 30 gives 30 - 26 = 4, which is 'E'. So "QUJD" followed by 3 becomes
			// "QUJDd".
			if ((c != '=') && ((i % 4) == 3)) {
				int letter = ParkUtils.nextRandom(52);
				if (letter < 26) {
					letter += 97;
					builder.append((char)letter);
				} else {
					letter -= 26;
					builder.append((char)(letter + 65));
				}
			}
		}
		String payload = builder.toString();

		if (this.networkThread != null) {
			// The login request is sent only while a network thread exists, and only then is the
			// wait dialog shown.
			this.networkThread.requestLogin(this.app.memberSid, this.app.memberPassword, accessToken, payload);
			if (showWait) {
				this.showWaitDialog();
			}
		}
	}

	public final void onGameReady() {
		// The server accepted the session: transactions may be sent and actions are allowed from
		// here on.
		this.started = true;
		this.sendHeartbeat();

		// Purchase and token work that was deferred until the game was online runs here.
		if (this.buyPending) {
			this.completeBilling();
		}

		if (this.facebookPending) {
			this.facebookPending = false;
			this.sendFacebookToken();
		}

		// Run events triggered at the first start
		if (!this.initialized) {
			this.initialized = true;

			this.app.gameDataManager.refreshFriendList();

			if (this.networkThread != null) {
				this.networkThread.requestFriendList();
			}
		}

		this.app.gameDataManager.startSmileTimer();
	}

	public final void onVersionMismatch() {
		// Lock the game for version control
		this.maintenanceMode = true;
		// The alert is shown only if no dialog is open. The maintenance flag blocks later actions
		// through checkActionAllowed either way.
		this.showAlert(this.previousVersionText, false);
	}

	public final void restartGame() {
		// The field and player state are reset, and the player returns to the field screen with
		// the tutorial told, through message 70993, that it is skipped.
		this.app.serverManager.reset();
		this.app.gameDataManager.resetState();

		// Unload additional catalog sections
		this.app.gameDataLoader.releaseAllBitmaps();

		this.uiManager.switchScene(GameScene.SLOT_MAIN);
		this.uiManager.sendMessage(GameScene.SLOT_TUTORIAL, 70993, null);

		TutorialScene.skipTutorial(this.app);
	}

	public final void sendBuildRequest(Attraction attraction, int tileX, int tileY, int rotation, int birthCode) {
		// Builds one build request and stores it as a new transaction. For example, attraction
		// code 12 at tile (5, 7) facing 1 in theme 2 gives req build, theme 2, obj_code 12, x 5, y
		// 7, dir 1, plus pop_code when birthCode is positive.
		this.addRequestParam("req", "build");
		this.addRequestParam("theme", this.app.gameDataManager.currentThemeNumber);

		this.addRequestParam("obj_code", attraction.code);
		this.addRequestParam("x", tileX);
		this.addRequestParam("y", tileY);
		this.addRequestParam("dir", rotation);

		if (birthCode > 0) {
			this.addRequestParam("pop_code", birthCode);
		}

		this.sendPendingRequests(true);
	}

	public final void launchTStorePurchase(String productId, String displayName) {
		// The purchase activity answers through onActivityResult with request code 3344.
		Intent purchaseIntent = new Intent(this, TStoreManager.class);
		purchaseIntent.putExtra("product_id", productId);
		purchaseIntent.putExtra("display_name", displayName);
		this.startActivityForResult(purchaseIntent, 3344);
	}

	public final void launchLGUplusPurchase(String productId) {
		// The answer arrives through onActivityResult with request code 3355.
		Intent purchaseIntent = new Intent(this, LGUplusManager.class);
		purchaseIntent.putExtra("product_id", productId);
		this.startActivityForResult(purchaseIntent, 3355);
	}

	public final void showPurchaseResult(int goldCount, int cashCount, int cashOwned, boolean cancelDialog, boolean isGift) {
		if (this.dialogManager != null) {
			// Create result message
			String messageText = null;
			// The message is chosen in order: cancellation, then cash, then gold. For example, 50
			// cash bought for oneself shows the purchase text with [cash] replaced by 50.
			if (cancelDialog) {
				messageText = this.purchaseCanceledText;
			} else if (cashCount > 0) {
				if (isGift) {
					messageText = this.giftResultText.replace("[cash]", "" + cashCount);
				} else {
					messageText = this.purchaseResultText.replace("[cash]", "" + cashCount);
				}
			} else if (goldCount > 0) {
				if (isGift) {
					messageText = this.goldGiftResultText.replace("[gold]", "" + goldCount);
				} else {
					messageText = this.goldPurchaseResultText.replace("[gold]", "" + goldCount);
				}
			}

			// Show the result message
			if (messageText != null) {
				this.showAlert(messageText, true);
			}
		}

		// Renew user's gold and cash balance
		if (!isGift) {
			if (goldCount > 0) {
				this.app.gameDataManager.addGold(goldCount);
			}
			this.app.gameDataManager.setCash(cashOwned);
			this.app.gameDataManager.saveProfile();
		}
	}

	public final void showFacebookGreeting() {
		// Say hello to Facebook user after signing in
		if (this.app.gameDataManager.facebookName.length() > 0) {
			this.showMessage(this.greetingText.replace("[fb_name]", this.app.gameDataManager.facebookName));
			this.updateCashPanel();
		}
	}

	public final void completeBilling() {
		// Before the first onGameReady, the purchase is remembered and a login with a wait dialog
		// is sent. After that, the game asks Facebook for publish permission and clears the flag.
		if (!this.initialized) {
			// Send the status report first
			buyPending = true;
			this.sendStatusReport(true);
		} else {
			if (this.facebookHelper != null) {
				this.facebookHelper.authorizePublish();
			}
			this.buyPending = false;
		}
	}

	public final void updateCashPanel() {
		// Facebook counts as linked only when the profile holds a positive Facebook id and the
		// helper reports an active login.
		boolean enabled = (this.app.gameDataManager.facebookId > 0L) &&
			((this.facebookHelper != null) && this.facebookHelper.isLoggedIn());
		if (this.friendScreen != null) {
			this.friendScreen.setFacebookLinked(enabled);
		}
	}

	final void sendFacebookToken() {
		// Send the access token
		if ((this.facebookHelper == null) || (this.networkThread == null)) {
			// Make a delayed request
			this.facebookPending = true;
		} else {
			String accessToken = this.facebookHelper.getFacebook().getAccessToken();
			this.networkThread.requestFbToken(accessToken);
		}
	}

	static void onFacebookLogin(ActivityMain main) {
		if (main.facebookHelper != null) {
			// After a login the session is saved, and the friend screen is told whether Facebook
			// is now linked.
			main.facebookHelper.saveSession();
		}
		main.updateCashPanel();
	}

	public final void addRequestParam(String name, Object value) {
		// Both containers are created when missing, so fields can be added at any time. Repeating
		// a name replaces the earlier value in the same request.
		if (this.pendingRequests == null) {
			this.pendingRequests = new JSONArray();
		}
		if (this.currentRequest == null) {
			this.currentRequest = new JSONObject();
		}

		try {
			this.currentRequest.put(name, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public final boolean sendPendingRequests(boolean isNewTransaction) {
		boolean result = false;

		// Nothing happens when no request was started or it is empty. The current request always
		// joins the pending array; only a new transaction wraps and stores it.
		if ((this.pendingRequests != null) && (this.currentRequest != null) && (this.currentRequest.length() != 0)) {
			this.pendingRequests.put(this.currentRequest);
			this.currentRequest = null;

			if (!isNewTransaction) {
				// Only keep the request for later processing
				result = true;
			} else {
				// Transactions are numbered one past the last id. For example, with
				// lastTransactionId 41 the log holds {"tran_id":42,"reqs":[...]}. The id is
				// updated before the log is saved, and the pending array is cleared even if
				// building the packet failed.
				int nextTransaction = this.app.lastTransactionId + 1;
				String jsonContent = null;
				JSONObject packet = new JSONObject();
				try {
					packet.put("tran_id", nextTransaction);
					packet.put("reqs", this.pendingRequests);
					jsonContent = packet.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Send packet to the server
				if (jsonContent != null) {
					this.app.setLastTransactionId(nextTransaction);
					result = this.app.gameDataManager.saveTransactionLog(nextTransaction, jsonContent);
				}
				this.pendingRequests = null;
			}
		}

		return(result);
	}

	public final void onSlotSelected(int slotID, int tileX, int tileY, int rotation) {
		// Slot 0 sends message 70122 to the field slot; any other slot is an object code to place
		// at the given tile.
		if (slotID == 0) {
			this.uiManager.sendMessage(GameScene.SLOT_MAIN, 70122, null);
		} else {
			// Build object
			Attraction attraction = (Attraction)this.app.gameDataLoader.gameObjects.get(slotID);
			if (attraction != null) {
				PlacedItem placedItem = this.app.serverManager.placeItem(attraction, tileX, tileY, rotation, false, false);
				if (placedItem != null) {
					if (this.app.gameDataManager.visitedPlayerId == 0) {
						// In the player's own park, an item with a positive build time and a
						// buying minimum level at or above the player's level starts its
						// construction timer; otherwise it is completed at once.
						if ((attraction.buildTime > 0) && (attraction.buyingMinimumLevel >= this.app.gameDataManager.playerLevel)) {
							placedItem.startConstruct(0L, attraction.buildTime);
						} else {
							this.app.serverManager.completeExchange(placedItem);
						}
					} else {
						// While visiting, only category 100200 starts a collect timer, with the
						// value 999999.
						if (attraction.category == 100200) {
							placedItem.startCollect(0L, 999999);
						}
					}

					// New object was created
					placedItem.updateAttraction(true);
				}
			}
		}
	}

	public final void requestShopRefresh() {
		// Message 70456 goes to the dialog slot.
		this.uiManager.sendMessage(GameScene.SLOT_DIALOGS, 70456, null);
	}

	public final boolean loadThumbnail(long friendId, long facebookId, float pixelDensity, ObjectHolder bitmapObject) {
		// Returns true with a usable bitmap, or false with the loading image. A positive friendId
		// uses the photo cache, otherwise a positive facebookId uses Facebook pictures, and with
		// neither the default icon is returned as ready.
		boolean result = true;

		// Get game friend thumbnail
		if (friendId > 0) {
			if (this.photoCache != null) {
				Bitmap thumbnail = this.photoCache.getPhoto(friendId, pixelDensity);
				// Recycled bitmaps are rejected so callers never draw one.
				if ((thumbnail != null) && !thumbnail.isRecycled()) {
					bitmapObject.value = thumbnail;
					return(result);
				}
			}
		} else {
			if (facebookId > 0) {
				// Get Facebook friend thumbnail
				if (this.facebookHelper != null) {
					Bitmap thumbnail = this.facebookHelper.getPicture(facebookId, pixelDensity);
					if ((thumbnail != null) && !thumbnail.isRecycled()) {
						bitmapObject.value = thumbnail;
						return(result);
					}
				}
			} else {
				// Get default avatar image
				bitmapObject.value = this.friendIconBitmap;
				return(result);
			}
		}

		// Use the loading image
		result = false;
		bitmapObject.value = this.loadingBitmap;
		return(result);
	}

	static void onFriendListReceived(ActivityMain main, String response, RequestState request) {
		int requestType = request.requestCode;
		int defaultType = FacebookHelper.MODE_NONE;
		// Only a JSON array answering the app-friends query is used; any other response is
		// ignored.
		if (response.startsWith("[")) {
			JSONArray friendList;
			try {
				friendList = new JSONArray(response);
			} catch (JSONException e) {
				e.printStackTrace();
				friendList = null;
			}

			if ((friendList != null) && (request.requestCode == FacebookHelper.QUERY_APP_FRIENDS)) {
				// The friend screen first receives the count and then one entry per friend. Each
				// entry is marked as pending acceptance when that Facebook id is not yet among the
				// player's friends.
				main.uiManager.sendMessage(GameScene.SLOT_FRIENDS, 70431, Integer.valueOf(friendList.length()));
				for (int i = 0; i < friendList.length(); i++) {
					JSONObject friend = friendList.optJSONObject(i);
					if (friend != null) {
						long uid = friend.optLong("uid");
						String name = friend.optString("name");
						FriendEntry entry = new FriendEntry();
						entry.playerName = name;
						entry.avatarId = uid;
						entry.pendingAccept = !main.app.gameDataManager.hasFacebookFriend(uid);
						main.uiManager.sendMessage(GameScene.SLOT_FRIENDS, 70434, entry);
					}
				}
				return;
			}
		}
	}

	/**
	 * Returns whether an action is currently allowed, showing the reason otherwise.
	 *
	 * @return true if events can be processed, or false otherwise
	 */
	public final boolean checkActionAllowed() {
		boolean allow = false;

		// Checks run in order: unknown member, version lock, not online, unsent transactions. Only
		// the first failing check is shown.
		if (this.app.gameDataManager.memberSidNotExist > 0) {
			// Action denied when the member does not exist
			this.showAlert(this.memberNotExistText, false);
		} else if (this.maintenanceMode) {
			// Action denied after version mismatch
			if (this.dialogManager != null) {
				this.dialogManager.showDialog(ParkGame.TYPE_LEVELUP, ParkGame.NO_ACTION);
				this.dialogManager.setDialogText(this.previousVersionText);
			}
		} else if (!this.started) {
			// Action denied while not online
			if (this.dialogManager != null) {
				this.dialogManager.showDialog(ParkGame.TYPE_LEVELUP, ParkGame.NO_ACTION);
				this.dialogManager.setDialogText(this.mustOnlineText);
			}
		} else {
			int pendingCount = this.app.gameDataManager.getTransactionLogCount();
			if (pendingCount > 0) {
				// Action denied while requests are not synchronized
				if (this.dialogManager != null) {
					// The count is filled into the text; for example, 3 unsent logs replace
					// [count] with 3.
					String messageText = this.mustSyncText.replace("[count]", "" + pendingCount);
					this.dialogManager.showDialog(ParkGame.TYPE_LEVELUP, ParkGame.NO_ACTION);
					this.dialogManager.setDialogText(messageText);
				}
			} else {
				// Action allowed
				allow = true;
			}
		}

		return(allow);
	}

	public final void showAlert(String text, boolean forceRemove) {
		if (this.dialogManager != null) {
			// With forceRemove the alert replaces an open dialog; otherwise it appears only when
			// none is open.
			if (forceRemove || !this.dialogManager.hasDialog()) {
				this.dialogManager.showDialog(ParkGame.TYPE_LEVELUP, ParkGame.NO_ACTION);
				this.dialogManager.setDialogText(text);
			}
		}
	}

	public final void showDialog(int action, String text, Object data) {
		if (this.dialogManager != null) {
			// A confirm dialog is never stacked over another one; while one is open, the call does
			// nothing.
			if (!this.dialogManager.hasDialog()) {
				// Show dialog with action button
				this.dialogManager.showDialog(ParkGame.TYPE_CONFIRM, action);
				this.dialogManager.setDialogText(text);
				this.dialogManager.setDialogData(data);
			}
		}
	}

	public final void showFloatingText(String message, int textType) {
		// The notice width scales 402 by the scene scale. For example, a scale of 1.5 gives 603
		// pixels.
		int textWidth = (int)(402.0f * this.uiManager.scale);

		this.runOnUiThread(new NoticeOverlayRunnable(this, textType, textWidth, message));
	}

	final boolean removeAdView() {
		boolean success = false;

		// Returns true only when an ad frame was present and removed, which onKeyDown uses to
		// decide that Back was handled.
		if ((this.topmostLayout != null) && (this.adLayout != null)) {
			this.topmostLayout.removeView(this.adLayout);
			this.adLayout = null;
			success = true;
		}

		return(success);
	}

	// Asynchronous methods

	public final void showErrorDialog(int eventCode, String message) {
		// A second request while a dialog is showing is dropped, not queued.
		if (!this.dialogShowing) {
			this.dialogShowing = true;
			this.runOnUiThread(new ShowDialogRunnable(this, eventCode, message));
		}
	}

	public final void onDialogResult(int dialogID, Bundle returnValue) {
		// Process dialog return value
		if (returnValue != null) {
			// Cash input passes only positive amounts on to the dialog slot.
			if (dialogID == InputDialog.TYPE_CASH_INPUT) {
				int gaguCoins = returnValue.getInt("input_cash", 0);
				if (gaguCoins > 0) {
					this.uiManager.sendMessage(GameScene.SLOT_DIALOGS, 70451, Integer.valueOf(gaguCoins));
				}
			} else if (dialogID == InputDialog.TYPE_LEAVE_MESSAGE) {
				// Pass the board message to the board screen
				String boardText = returnValue.getString("input_board");
				if (boardText != null) {
					this.uiManager.sendMessage(GameScene.SLOT_BOARD, 70561, boardText);
				}
			} else if (dialogID == InputDialog.TYPE_NAME_CHANGE) {
				// Change player name on the server
				String playerName = returnValue.getString("player_name");
				// A null name shows the minimum-length alert with [num] replaced by 2.
				if (playerName != null) {
					this.showWaitDialog();
					this.networkThread.requestPlayerInfo(playerName);
					this.uiManager.sendMessage(GameScene.SLOT_FRIENDS, 70768, null);
				} else {
					this.showAlert(this.minAlertText.replace("[num]", "2"), false);
				}
			} else if (dialogID == InputDialog.TYPE_FRIEND_SEARCH) {
				// Search for game friends
				String searchText = returnValue.getString("search_text");
				if (searchText != null) {
					this.uiManager.sendMessage(GameScene.SLOT_FRIENDS, 70418, searchText);
				}
			} else if (dialogID == InputDialog.TYPE_RECOVER_SELECT) {
				String recoverUserSID = returnValue.getString("recover_member_sid");
				if (recoverUserSID != null) {
					if (this.networkThread != null) {
						this.networkThread.requestSynchronize(false, false, recoverUserSID, null);
					}
				} else {
					// A missing selection counts as a cancelled result, which leads to the
					// heartbeat below.
					returnValue = null;
				}
			} else if (dialogID == InputDialog.TYPE_RECOVERY_CODE_APPLY) {
				String recoveryCode = returnValue.getString("recovery_code");
				if ((recoveryCode != null) && (this.networkThread != null)) {
					this.networkThread.requestSynchronize(false, false, null, recoveryCode);
					this.showWaitDialog();
				}
			} else if (dialogID == InputDialog.TYPE_PHOTO_CHOOSE) {
				// Select image uploading method
				String inputMethod = returnValue.getString("photo_input");
				if (inputMethod != null) {
					if (inputMethod.compareTo("input_camera") == 0) {
						// Generate parameters to start the platform camera
						String outputPath = "";
						// The camera writes to a new media-store entry. If no entry can be
						// created, the camera is not opened and the user sees an SD-card message.
						try {
							Uri insertedUri = this.getContentResolver().insert(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues()
							);
							if (insertedUri != null) {
								outputPath = insertedUri.toString();
							}
						} catch (UnsupportedOperationException e) {
							// no output directory received
						}

						if (outputPath.length() > 0) {
							this.cameraOutputUri = Uri.parse(outputPath);
							Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, this.cameraOutputUri);
							this.startActivityForResult(cameraIntent, 3377);
						} else {
							this.showMessage("SD-Card not found.");
						}
					} else if (inputMethod.compareTo("input_album") == 0) {
						Intent photoIntent = new Intent();
						photoIntent.setType("image/*");
						photoIntent.setAction(Intent.ACTION_GET_CONTENT);
						photoIntent.addCategory(Intent.CATEGORY_OPENABLE);
						// The gallery answer arrives with request code 3388 and is then cropped.
						this.startActivityForResult(photoIntent, 3388);
					}
				}
			}
		}

		if ((returnValue == null) && (dialogID == InputDialog.TYPE_RECOVER_SELECT)) {
			this.sendHeartbeat();
		}

		// Cleared after every result, so showErrorDialog can show the next dialog.
		this.dialogShowing = false;
	}

	/**
	 * Facebook logout finished: forget the stored session and show Facebook as not linked.
	 */
	final void loggedOutCallback() {
		if (this.facebookHelper != null) {
			// The stored Facebook session is cleared, and updateCashPanel then shows Facebook as
			// not linked.
			this.facebookHelper.clearSession();
		}
		this.updateCashPanel();
	}
}
