/*
 * A modal overlay scene for a theme-park game that stacks three layers: an optional dialog, a
 * cash-gift panel and a zone-selection panel. Touches and dismissals go to the first active layer,
 * checked in that order: dialog, then the gift panel while pendingGold is positive, then the zone
 * panel while panelVisible is set. The dialog is drawn last, so it sits above both panels. Scene
 * messages open or close these layers. The dialog's kind lives in SlotState.limit, its action in
 * capacity, its text lines in names and its payload in cached.
 */
package com.ralvevo.themepark;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;

/**
 * Before onDraw paints anything, onAttach must have run; it sets fading and loads the sprites that
 * drawing uses.
 */
public final class ParkGame extends Scene {
	/**
	 * TYPE_* values are dialog kinds and are stored in SlotState.limit by showDialog.
	 */
	public static int TYPE_NONE = 0;
	public static int TYPE_POPUP = 1;
	public static int TYPE_LEVELUP = 2;
	public static int TYPE_CONFIRM = 3;
	/**
	 * The values from here to ACTION_GIFT_ACCEPT are dialog actions stored in SlotState.capacity;
	 * they select the panel size, the sound and what the left confirm button does.
	 */
	public static int NO_ACTION = 0;
	public static int POPUP_WAIT = 40001;
	public static int POPUP_PAGE = 40002;
	public static int ACTION_CLOSE = 50001;
	public static int ACTION_SEND_GIFT = 50102;
	public static int ACTION_ACCEPT = 50103;
	public static int ACTION_DECLINE = 50104;
	public static int ACTION_CONFIRM = 50105;
	public static int ACTION_USE_ITEM = 50201;
	public static int ACTION_SHOW_FRIENDS = 50203;
	public static int ACTION_VISIT = 50204;
	public static int ACTION_REWARD = 50205;
	public static int ACTION_OPEN_SHOP = 50206;
	public static int DIALOG_LEVELUP = 50207;
	public static int DIALOG_TUTORIAL = 50208;
	public static int ACTION_SEND_VISIT = 50209;
	public static int ACTION_EXIT = 50210;
	public static int ACTION_OPEN_MAP = 50211;
	public static int ACTION_BUY_GOLD = 50212;
	public static int ACTION_HELP = 50213;
	public static int ACTION_GIFT_ACCEPT = 50214;
	/**
	 * Number of bonus slots that onDraw walks on the level-up dialog.
	 */
	static int MAX_GIFT_SLOTS = 4;
	/**
	 * Set by message 70461 and cleared by dismissDialog; while set, the zone panel gets updates,
	 * touches and draws.
	 */
	private boolean panelVisible;
	/**
	 * The open dialog, or null when none is shown; showDialog replaces it and clearDialog drops
	 * it.
	 */
	private SlotState dialog;
	private CashRecipientScreen giftPanel;
	private ZoneSelectScreen zoneSelectScreen;
	private Paint paint;
	private String okText;
	private String cancelText;
	private String waitText;
	private String giftSentText;
	/**
	 * Gold amount waiting to be gifted; while it is positive, the gift panel is the active layer.
	 * Message 70456 deducts it from the profile and resets it to 0, and dismissDialog also resets
	 * it.
	 */
	private int pendingGold;
	/**
	 * Center of the dialog's text block; showDialog sets it and drawDialogText lays out lines
	 * around it.
	 */
	private PointF textCenter;
	private RectF panelRect;
	private RectF okButtonRect;
	private RectF leftButtonRect;
	private RectF rightButtonRect;
	/**
	 * Temporary rect reused by each drawing step, so every draw reinitialises it before use.
	 */
	private RectF scratchRect;
	/**
	 * Animated sprite drawn by the wait and page popups through drawLoading.
	 */
	private StateSprite loadingBackground;
	private Sprite popupCharacter;
	/**
	 * Starts without a bitmap; onUpdate loads one while a POPUP_PAGE dialog is open, and
	 * clearDialog releases it.
	 */
	private Sprite pageBackground;

	/**
	 * Loads the button and message strings and builds both child panels, with this scene
	 * registered on each so that they can report back through onMessage.
	 */
	public ParkGame(ApplicationMain application, ActivityMain activity) {
		super(application, activity);
		this.panelVisible = false;
		this.dialog = null;
		this.giftPanel = null;
		this.zoneSelectScreen = null;
		this.paint = new Paint();
		this.okText = null;
		this.cancelText = null;
		this.waitText = null;
		this.giftSentText = null;
		this.pendingGold = 0;
		this.textCenter = new PointF();
		this.panelRect = new RectF();
		this.okButtonRect = new RectF();
		this.leftButtonRect = new RectF();
		this.rightButtonRect = new RectF();
		this.scratchRect = new RectF();
		this.loadingBackground = null;
		this.popupCharacter = null;
		this.pageBackground = null;
		Resources resources = this.app.getResources();
		this.okText = resources.getString(R.string.dialog_ok);
		this.cancelText = resources.getString(R.string.dialog_cancel);
		this.waitText = resources.getString(R.string.dialog_wait);
		this.giftSentText = resources.getString(R.string.dialog_gift_sent);
		this.giftPanel = new CashRecipientScreen(application, activity);
		this.giftPanel.setListener(this);
		this.zoneSelectScreen = new ZoneSelectScreen(application, activity);
		this.zoneSelectScreen.setPanel(this);
		this.paint.setAntiAlias(true);
	}

	/**
	 * Child panels receive the same scene manager as this scene.
	 */
	@Override
	public final void setSceneManager(SceneManager manager) {
		super.setSceneManager(manager);
		this.giftPanel.setSceneManager(manager);
		this.zoneSelectScreen.setSceneManager(manager);
	}

	/**
	 * Forwards the size that super stored, so both child panels lay out against the same screen.
	 */
	@Override
	public final void setScreenSize(int width, int height) {
		super.setScreenSize(width, height);
		this.giftPanel.setScreenSize(this.screenWidth, this.screenHeight);
		this.zoneSelectScreen.setScreenSize(this.screenWidth, this.screenHeight);
	}

	/**
	 * Loads the shared sprites and attaches both child panels, then sets fading, which onDraw
	 * requires before drawing anything.
	 */
	@Override
	protected final void onAttach() {
		// The loading sprite's animated primary layer is built from a bitmap switched every 200,
		// plus frame data read from a raw XML resource.
		this.loadingBackground = new StateSprite(loadBitmap(R.drawable.ui_main_loading_bg));
		this.loadingBackground.setScaleFactor(uiScale);
		this.loadingBackground.setPrimaryLayer(loadBitmap(R.drawable.ui_main_loading_zwoptex), 200L);
		this.loadingBackground.loadPrimaryLayer(this.app.getResources(), R.raw.ui_main_loading_zwoptex,
				this.app.xmlFactory);
		applyCenterOffset(this.loadingBackground);
		this.popupCharacter = new Sprite(loadBitmap(R.drawable.ui_popup2_pucca));
		// Empty placeholder whose bitmap is filled lazily by onUpdate.
		this.pageBackground = new Sprite(null);
		this.giftPanel.onAttach();
		this.zoneSelectScreen.onAttach();
		this.fading = true;
	}

	@Override
	protected final void onUpdate(long time) {
		if (this.dialog != null) {
			// Loads one missing attraction icon requested by the level-up drawing
			if (this.dialog.capacity == DIALOG_LEVELUP && dialog.cached != null && dialog.cached instanceof ParkLayout) {
				ParkLayout layout = (ParkLayout) dialog.cached;
				// onDraw records in current the first icon that has no bitmap yet; loading it here
				// and clearing current lets the next draw record the next missing icon, so one
				// icon is loaded per update.
				if (layout.current != null) {
					Bitmap bmp = loadBitmap(layout.current.iconId);
					layout.current.iconSprite.setBitmap(bmp);
					layout.current = null;
				}
			} else if (this.dialog.capacity == POPUP_PAGE && !this.pageBackground.hasBitmap()) {
				synchronized (this.pageBackground) {
					Bitmap bmp = this.loadBitmap(R.drawable.ui_main_loading_pagebg);
					this.pageBackground.setBitmap(bmp);
					this.pageBackground.setPosition(this.screenWidth - this.pageBackground.getWidth(),
							this.screenHeight - this.pageBackground.getHeight());
				}
			}
		}
		// Child panels only advance while their layer is active.
		if (this.pendingGold > 0) {
			this.giftPanel.onUpdate(time);
		}
		if (this.panelVisible) {
			this.zoneSelectScreen.onUpdate(time);
		}
	}

	@Override
	protected final void onMessage(int id, Object value) {
		// Closes the dialog only when it is a wait or page popup; any other dialog stays open.
		if (id == 70133) {
			if (this.dialog != null && this.dialog.limit == TYPE_POPUP
					&& (this.dialog.capacity == POPUP_WAIT || this.dialog.capacity == POPUP_PAGE)) {
				this.clearDialog();
			}
		} else if (id == 70451) {
			if (value != null && value instanceof Integer) {
				int amount = ((Integer) value).intValue();
				this.giftPanel.setCashAmount(amount);
				this.pendingGold = amount;
			}
		} else if (id == 70456) {
			this.showDialog(TYPE_LEVELUP, NO_ACTION);
			this.setDialogText(this.giftSentText);
			this.app.gameDataManager.addCash(-this.pendingGold);
			this.app.gameDataManager.saveProfile();
			this.pendingGold = 0;
		} else if (id == 70461) {
			Integer count = 0;
			if (value != null && value instanceof Integer) {
				count = (Integer) value;
			}
			this.zoneSelectScreen.refreshLevels(count.intValue());
			this.panelVisible = true;
		}
	}

	public final boolean isPanelVisible() {
		return this.panelVisible;
	}

	/**
	 * Closes the dialog without sound and without sending the tutorial-closed command that
	 * dismissDialog sends.
	 */
	public final void dismiss() {
		this.clearDialog();
	}

	/**
	 * Also frees the page background bitmap so that a later POPUP_PAGE dialog reloads it in
	 * onUpdate.
	 */
	private void clearDialog() {
		this.dialog = null;
		if (this.pageBackground != null && this.pageBackground.hasBitmap()) {
			synchronized (this.pageBackground) {
				this.pageBackground.setBitmap(null);
			}
		}
	}

	public final boolean hasDialog() {
		return this.dialog != null;
	}

	/**
	 * Opens a dialog by first computing its panel, text center and button rects from type and
	 * action, then storing a fresh SlotState as the current dialog. Callers set the text and data
	 * afterwards with setDialogText and setDialogData.
	 */
	public final void showDialog(int type, int action) {
		float centerX = this.screenWidth * 0.5f;
		float centerY = this.screenHeight * 0.5f;
		float popupHeight = 0.0f;
		float popupWidth = 0.0f;
		float dialogOffsetX = 0.0f;
		float dialogOffsetY = 0.0f;
		int soundResId = R.raw.sound_popup;
		if (type == TYPE_POPUP) {
			// Wait and page popups keep a zero size and no sound, so panelRect keeps its previous
			// values and only the loading art is drawn.
			if (action == POPUP_WAIT || action == POPUP_PAGE) {
				soundResId = 0;
			} else {
				popupWidth = this.scale * 400.0f;
				popupHeight = this.scale * 260.0f;
			}
		} else if (type == TYPE_LEVELUP) {
			if (action == DIALOG_LEVELUP) {
				popupWidth = this.scale * 650.0f;
				popupHeight = this.scale * 399.0f;
				dialogOffsetY = this.scale * 16.5f;
			} else if (action == DIALOG_TUTORIAL) {
				popupWidth = this.scale * 392.0f;
				popupHeight = this.scale * 256.0f;
				// Pins the panel's left edge at 84 times scale whatever the screen width: with
				// scale 1 and width 800, centerX 400 and popupWidth 392 give an offset of -(400 -
				// 84 - 196) = -120, and left = 400 - 196 - 120 = 84.
				dialogOffsetX = -1.0f * (centerX - this.scale * 84.0f - popupWidth * 0.5f);
				dialogOffsetY = -50.0f * this.scale;
			} else {
				popupWidth = this.scale * 400.0f;
				popupHeight = this.scale * 260.0f;
			}
		} else if (type == TYPE_CONFIRM) {
			popupWidth = this.scale * 400.0f;
			popupHeight = this.scale * 260.0f;
		}
		// Centers the panel on screen plus any offset; with scale 1 on 800 by 480, a 400 by 260
		// panel spans 200..600 and 110..370. The character sprite sits at the bottom-right corner.
		if (popupWidth > 0.0f && popupHeight > 0.0f) {
			this.panelRect.left = centerX - popupWidth * 0.5f + dialogOffsetX;
			this.panelRect.top = centerY - popupHeight * 0.5f + dialogOffsetY;
			this.panelRect.right = centerX + popupWidth * 0.5f + dialogOffsetX;
			this.panelRect.bottom = centerY + popupHeight * 0.5f + dialogOffsetY;
			this.popupCharacter.setPosition(this.panelRect.right - this.scaleToScreen(31.5f),
					this.panelRect.bottom + this.scaleToScreen(31.5f) - this.popupCharacter.getHeight());
		}
		if (type == TYPE_POPUP) {
			this.textCenter.x = this.panelRect.centerX();
			this.textCenter.y = this.panelRect.top + this.scaleToScreen(150.0f);
		} else if (type == TYPE_LEVELUP) {
			if (action == DIALOG_LEVELUP) {
				soundResId = R.raw.sound_levelup;
			} else if (action == DIALOG_TUTORIAL) {
				this.textCenter.x = this.panelRect.centerX();
				this.textCenter.y = this.panelRect.top + this.scaleToScreen(85.0f);
				this.okButtonRect.left = this.panelRect.centerX() - 53.0f * this.scale;
				this.okButtonRect.top = this.panelRect.top + 169.5f * this.scale;
				this.okButtonRect.right = this.panelRect.centerX() + 53.0f * this.scale;
				this.okButtonRect.bottom = this.panelRect.top + 214.5f * this.scale;
			} else {
				this.textCenter.x = this.panelRect.centerX();
				this.textCenter.y = this.panelRect.top + this.scaleToScreen(117.0f);
				this.okButtonRect.left = this.panelRect.centerX() - 66.0f * this.scale;
				this.okButtonRect.top = this.panelRect.top + 177.0f * this.scale;
				this.okButtonRect.right = this.panelRect.centerX() + 66.0f * this.scale;
				this.okButtonRect.bottom = this.okButtonRect.top + 52.5f * this.scale;
			}
		} else if (type == TYPE_CONFIRM) {
			this.textCenter.x = this.panelRect.centerX();
			this.textCenter.y = this.panelRect.top + this.scaleToScreen(117.0f);
			// Two 132-wide buttons split by a gap around the panel center; with scale 1 and center
			// 400, left spans 255.25..387.25 and right 412.75..544.75, both 52.5 tall.
			float gap = 25.5f * this.scale;
			this.leftButtonRect.left = this.panelRect.centerX() - gap * 0.5f - 132.0f * this.scale;
			this.leftButtonRect.top = this.panelRect.top + 177.0f * this.scale;
			this.leftButtonRect.right = this.panelRect.centerX() - gap * 0.5f;
			this.leftButtonRect.bottom = this.leftButtonRect.top + 52.5f * this.scale;
			this.rightButtonRect.left = this.panelRect.centerX() + gap * 0.5f;
			this.rightButtonRect.top = this.panelRect.top + 177.0f * this.scale;
			this.rightButtonRect.right = this.panelRect.centerX() + gap * 0.5f + 132.0f * this.scale;
			this.rightButtonRect.bottom = this.rightButtonRect.top + 52.5f * this.scale;
		}
		// Level-up dialogs change the sound to the level-up one; zero means silent.
		if (soundResId != 0) {
			this.app.playSound(soundResId);
		}
		// The new state replaces any dialog already shown, with no clearDialog call, so the page
		// background stays loaded if one was.
		SlotState state = new SlotState(this, (byte) 0);
		state.limit = type;
		state.capacity = action;
		this.activity.clearScene();
		this.dialog = state;
	}

	/**
	 * Splits on newlines into the lines drawDialogText shows; this does nothing unless showDialog
	 * has already opened a dialog.
	 */
	public final void setDialogText(String text) {
		if (this.dialog != null && text != null) {
			this.dialog.names = text.split("\n");
		}
	}

	/**
	 * Payload read by update, draw and touch code; like setDialogText, it is dropped if no dialog
	 * is open.
	 */
	public final void setDialogData(Object data) {
		if (this.dialog != null) {
			this.dialog.cached = data;
		}
	}

	/**
	 * Builds the level-up payload and attaches it to the current dialog, so it must follow
	 * showDialog(TYPE_LEVELUP, DIALOG_LEVELUP).
	 */
	public final void showLevelUp(LevelInfo levelInfo) {
		ParkLayout layout = new ParkLayout(this);
		// slotIndex advances only when a lookup finds an object, so a missing code's null is
		// overwritten by the next hit and themes stay packed. For example, found, missing, found
		// gives themes[0] and themes[1] filled and selected 2.
		int slotIndex = 0;
		if (levelInfo.unlockItem1Code > 0) {
			layout.themes[slotIndex] = (Attraction) app.gameDataLoader.gameObjects
					.get(levelInfo.unlockItem1Code);
			if (layout.themes[slotIndex] != null) {
				layout.selected++;
				slotIndex++;
			}
		}
		if (levelInfo.unlockItem2Code > 0) {
			layout.themes[slotIndex] = (Attraction) app.gameDataLoader.gameObjects
					.get(levelInfo.unlockItem2Code);
			if (layout.themes[slotIndex] != null) {
				layout.selected++;
				slotIndex++;
			}
		}
		if (levelInfo.unlockItem3Code > 0) {
			layout.themes[slotIndex] = (Attraction) app.gameDataLoader.gameObjects
					.get(levelInfo.unlockItem3Code);
			if (layout.themes[slotIndex] != null) {
				layout.selected++;
				slotIndex++;
			}
		}
		if (levelInfo.unlockItem4Code > 0) {
			layout.themes[slotIndex] = (Attraction) app.gameDataLoader.gameObjects
					.get(levelInfo.unlockItem4Code);
			if (layout.themes[slotIndex] != null) {
				layout.selected++;
			}
		}
		// Bonus entries need a positive code and count; a label is written only for found objects,
		// and onDraw skips any slot lacking either.
		int freeSlotIndex = 0;
		if (levelInfo.bonusItem1Code > 0 && levelInfo.bonusItem1Num > 0) {
			layout.unlockedThemes[freeSlotIndex] = (Attraction) app.gameDataLoader.gameObjects
					.get(levelInfo.bonusItem1Code);
			if (layout.unlockedThemes[freeSlotIndex] != null) {
				layout.labels[freeSlotIndex] = "" + levelInfo.bonusItem1Num;
				freeSlotIndex++;
			}
		}
		if (levelInfo.bonusItem2Code > 0 && levelInfo.bonusItem2Num > 0) {
			layout.unlockedThemes[freeSlotIndex] = (Attraction) app.gameDataLoader.gameObjects
					.get(levelInfo.bonusItem2Code);
			if (layout.unlockedThemes[freeSlotIndex] != null) {
				layout.labels[freeSlotIndex] = "" + levelInfo.bonusItem2Num;
				freeSlotIndex++;
			}
		}
		if (levelInfo.bonusItem3Code > 0 && levelInfo.bonusItem3Num > 0) {
			layout.unlockedThemes[freeSlotIndex] = (Attraction) app.gameDataLoader.gameObjects
					.get(levelInfo.bonusItem3Code);
			if (layout.unlockedThemes[freeSlotIndex] != null) {
				layout.labels[freeSlotIndex] = "" + levelInfo.bonusItem3Num;
				freeSlotIndex++;
			}
		}
		if (levelInfo.bonusItem4Code > 0 && levelInfo.bonusItem4Num > 0) {
			layout.unlockedThemes[freeSlotIndex] = (Attraction) app.gameDataLoader.gameObjects
					.get(levelInfo.bonusItem4Code);
			if (layout.unlockedThemes[freeSlotIndex] != null) {
				layout.labels[freeSlotIndex] = "" + levelInfo.bonusItem4Num;
			}
		}
		// The footer uses the scene manager's bitmap rather than loadBitmap; onTouch treats it as
		// the close target.
		layout.header = new Sprite(loadBitmap(R.drawable.ui_levelup_leveluplabel));
		layout.footer = new Sprite(sceneManager.getBitmap(R.drawable.ui_screen_exit));
		layout.background = new Sprite(loadBitmap(R.drawable.ui_levelup_balloon01));
		layout.overlay = new Sprite(loadBitmap(R.drawable.ui_levelup_balloon02));
		layout.scrollbar = new Sprite(loadBitmap(R.drawable.ui_levelup_text_unlock));
		layout.closeButton = new Sprite(loadBitmap(R.drawable.ui_levelup_text_bonus));
		// Values below 250, 500 and 750 pick char01 to char03; anything else picks char04.
		int randomValue = ParkUtils.nextRandom(1000);
		if (randomValue < 250) {
			layout.tooltip = new Sprite(loadBitmap(R.drawable.ui_levelup_char01));
		} else if (randomValue < 500) {
			layout.tooltip = new Sprite(loadBitmap(R.drawable.ui_levelup_char02));
		} else if (randomValue < 750) {
			layout.tooltip = new Sprite(loadBitmap(R.drawable.ui_levelup_char03));
		} else {
			layout.tooltip = new Sprite(loadBitmap(R.drawable.ui_levelup_char04));
		}
		this.setDialogData(layout);
	}

	/**
	 * Payload for DIALOG_TUTORIAL: first is the text field centered on the panel, and second is
	 * the character drawn at the bottom-left.
	 */
	public final void showTutorial() {
		SpritePair pair = new SpritePair(this, (byte) 0);
		pair.first = new Sprite(loadBitmap(R.drawable.ui_tutorial_textfield));
		pair.second = new Sprite(loadBitmap(R.drawable.ui_levelup_char02));
		this.setDialogData(pair);
	}

	/**
	 * Closes the top active layer in the same order onTouch checks: dialog, gift panel, zone
	 * panel. It returns false only when nothing was open. clickSound selects whether a closing
	 * sound plays; onTouch passes false because it has already played a click.
	 */
	public final boolean dismissDialog(boolean clickSound) {
		boolean consumed = true;
		if (this.dialog != null) {
			// A popup whose action is not ACTION_CLOSE stays open, yet the call still reports the
			// event as consumed.
			if (this.dialog.capacity == ACTION_CLOSE) {
				this.clearDialog();
			} else if (this.dialog.limit != TYPE_POPUP
					&& (this.dialog.limit == TYPE_LEVELUP || this.dialog.limit == TYPE_CONFIRM)) {
				// Tells the activity that the tutorial dialog closed by queueing a command bundle.
				if (this.dialog.capacity == DIALOG_TUTORIAL) {
					Bundle bundle = new Bundle();
					bundle.putInt("cmd", 50847);
					bundle.putString("subcommand", "dialog_closed");
					this.activity.queueCommand(bundle);
				}
				this.clearDialog();
				if (clickSound) {
					this.app.playSound(R.raw.sound_edit_cancel);
				}
			}
		} else if (this.pendingGold > 0) {
			this.pendingGold = 0;
			if (clickSound) {
				this.app.playSound(R.raw.sound_build_exit);
			}
		} else if (this.panelVisible) {
			this.panelVisible = false;
			this.zoneSelectScreen.releaseBitmaps();
			if (clickSound) {
				this.app.playSound(R.raw.sound_build_exit);
			}
		} else {
			// Nothing open, so the caller handles the event.
			consumed = false;
		}
		return consumed;
	}

	/**
	 * Routes a touch to the first active layer; dialogs act only on action 0 and swallow every
	 * other touch, and popup dialogs ignore touches entirely.
	 */
	@Override
	protected final boolean onTouch(int action, int pointerId, float x, float y) {
		boolean consumed = true;
		if (this.dialog != null) {
			if (this.dialog.limit != TYPE_POPUP) {
				if (this.dialog.limit == TYPE_LEVELUP) {
					if (action == 0) {
						// The level-up dialog closes through its footer sprite; other level-up
						// dialogs close through okButtonRect.
						if (this.dialog.capacity == DIALOG_LEVELUP) {
							if (this.dialog.cached != null && this.dialog.cached instanceof ParkLayout) {
								ParkLayout layout = (ParkLayout) this.dialog.cached;
								if (layout.footer != null && layout.footer.containsPoint(x, y)) {
									this.app.playSound(R.raw.sound_button_click);
									this.dismissDialog(false);
								}
							}
						} else if (this.okButtonRect.contains(x, y)) {
							this.app.playSound(R.raw.sound_button_click);
							this.dismissDialog(false);
						}
					}
				} else if (this.dialog.limit == TYPE_CONFIRM && action == 0) {
					// The left button runs the dialog's action and then falls through to
					// clearDialog, except for the branches that return early and leave or replace
					// the dialog.
					if (this.leftButtonRect.contains(x, y)) {
						this.app.playSound(R.raw.sound_button_click);
						if (this.dialog.capacity == ACTION_USE_ITEM) {
							NetworkClient network = this.activity.getNetworkThread();
							if (network != null) {
								// Sends the selected cash and the pending gold, then swaps in a
								// popup with the wait text; pendingGold stays set until message
								// 70456 arrives. Without a network thread, the dialog simply
								// closes.
								network.requestFriendGift(this.giftPanel.getSelectedCash(), this.pendingGold);
								this.clearDialog();
								this.showDialog(TYPE_POPUP, ACTION_SEND_GIFT);
								this.setDialogText(this.waitText);
								return true;
							}
						} else if (this.dialog.capacity == ACTION_SHOW_FRIENDS) {
							// Passes the dialog payload to the build-menu slot and then closes the
							// dialog.
							this.sceneManager.sendMessage(GameScene.SLOT_BUILD_MENU, 70361, dialog.cached);
						} else if (this.dialog.capacity == ACTION_VISIT) {
							this.sceneManager.sendMessage(GameScene.SLOT_BUILD_MENU, 70362, dialog.cached);
							return true;
						} else if (this.dialog.capacity == ACTION_OPEN_SHOP) {
							if (this.dialog.cached != null && this.dialog.cached instanceof Bundle) {
								Bundle bundle = (Bundle) this.dialog.cached;
								this.activity.queueCommand(bundle);
							}
						} else if (this.dialog.capacity == ACTION_SEND_VISIT) {
							if (this.dialog.cached != null && this.dialog.cached instanceof Bundle) {
								Bundle bundle = (Bundle) this.dialog.cached;
								// Needs a positive dest_player_id in the Bundle payload; the
								// dialog stays open behind the wait dialog while the request runs.
								int targetId = bundle.getInt("dest_player_id");
								if (targetId > 0) {
									NetworkClient network = this.activity.getNetworkThread();
									if (network != null) {
										this.activity.showWaitDialog();
										network.requestFriendRemove((long) targetId);
										return true;
									}
								}
							}
						} else if (this.dialog.capacity == ACTION_EXIT) {
							this.activity.finish();
						} else if (this.dialog.capacity == ACTION_OPEN_MAP) {
							this.sceneManager.sendMessage(GameScene.SLOT_MAIN, 70012, null);
						} else if (this.dialog.capacity == ACTION_BUY_GOLD) {
							this.sceneManager.sendMessage(GameScene.SLOT_OPTIONS, 70171, null);
							return true;
						} else if (this.dialog.capacity == ACTION_HELP) {
							this.sceneManager.sendMessage(GameScene.SLOT_OPTIONS, 70172, null);
						} else if (this.dialog.capacity == ACTION_GIFT_ACCEPT) {
							this.sceneManager.sendMessage(GameScene.SLOT_BOARD, 70573, dialog.cached);
							return true;
						}
						this.clearDialog();
					} else if (this.rightButtonRect.contains(x, y)) {
						// The right button always cancels.
						this.app.playSound(R.raw.sound_edit_cancel);
						this.clearDialog();
					}
				}
			}
		} else if (this.pendingGold > 0) {
			// Touches reach the gift panel only while no dialog is open.
			this.giftPanel.onTouch(action, pointerId, x, y);
		} else if (this.panelVisible) {
			this.zoneSelectScreen.onTouch(action, pointerId, x, y);
		} else {
			consumed = false;
		}
		return consumed;
	}

	/**
	 * Draws the gift panel, then the zone panel, then the dialog on top. Nothing is drawn until
	 * onAttach has set fading.
	 */
	@Override
	protected final void onDraw(Canvas canvas, long time) {
		SlotState pendingState;
		float zoom;
		long elapsed;
		if (!this.fading) {
			return;
		}
		if (this.pendingGold > 0) {
			this.giftPanel.onDraw(canvas, time);
		}
		if (this.panelVisible) {
			this.zoneSelectScreen.onDraw(canvas, time);
		}
		if (this.dialog != null) {
			pendingState = this.dialog;
			if (pendingState != null) {
				boolean pushedMatrix = false;
				// Pop-in animation: grow to 110% over 180 ms, then settle back to 100%
				if (pendingState.timestamp > 0L) {
					elapsed = time - pendingState.timestamp;
					zoom = 1.0f;
					if (elapsed > 220L) {
						SlotState.resetTimestamp(pendingState);
					} else {
						if (elapsed <= 180L) {
							// For example, at 90 the zoom is 0.55, and at 180 it reaches 1.1.
							zoom = elapsed * 1.1f / 180.0f;
						} else {
							// Shrinks from 1.1 back toward 1 over the next 40: at 200 the zoom is
							// 1.1 - 0.5 * 0.1 = 1.05.
							zoom = 1.1f - (elapsed - 180L) / 40.0f * 0.100000024f;
						}
						zoom = Math.max(zoom, 0.0f);
					}
					canvas.save();
					pushedMatrix = true;
					Matrix matrix = canvas.getMatrix();
					// The matrix is set to a pure scale around the panel center, so the dialog
					// grows from there; canvas.restore at the end undoes it.
					matrix.setScale(zoom, zoom, this.panelRect.centerX(), this.panelRect.centerY());
					canvas.setMatrix(matrix);
				}
				// Wait and page popups draw only the loading art over a full-screen fill; other
				// popups draw the frame, text and character.
				if (pendingState.limit == TYPE_POPUP) {
					if (pendingState.capacity == POPUP_WAIT) {
						canvas.drawColor(-1728053248);
						this.drawLoading(canvas, time);
					} else if (pendingState.capacity == POPUP_PAGE) {
						canvas.drawColor(-1118482);
						synchronized (this.pageBackground) {
							this.pageBackground.draw(canvas, time);
						}
						this.drawLoading(canvas, time);
					} else {
						canvas.drawColor(-1728053248);
						this.drawPanelFrame(canvas);
						this.drawDialogText(canvas, pendingState.names);
						this.popupCharacter.draw(canvas, time);
					}
				} else if (pendingState.limit == TYPE_LEVELUP) {
					canvas.drawColor(-1728053248);
					if (pendingState.capacity == DIALOG_LEVELUP) {
						if (pendingState.cached != null && pendingState.cached instanceof ParkLayout) {
							ParkLayout layout = (ParkLayout) pendingState.cached;
							// Every level-up part is placed relative to the panel's top-left
							// corner in scale units, so it follows panelRect from showDialog.
							float panelLeft = this.panelRect.left;
							float panelTop = this.panelRect.top;
							float slotX;
							float slotY;
							float stepX;
							layout.background.setPosition(panelLeft - 54.0f * this.scale,
									panelTop - 66.0f * this.scale);
							layout.background.draw(canvas, time);
							layout.overlay.setPosition(panelLeft + 474.0f * this.scale, panelTop - 66.0f * this.scale);
							layout.overlay.draw(canvas, time);
							ParkUtils.drawPanelWithState(canvas, this.panelRect, this.scratchRect, this.scale,
									this.paint, false, true);
							layout.header.setPosition(panelLeft + 190.5f * this.scale,
									panelTop - 25.5f * this.scale);
							layout.header.draw(canvas, time);
							// The close target is drawn at 0.8 scale, and touches hit-test this
							// sprite.
							layout.footer.setPosition(panelLeft + 590.0f * this.scale, panelTop - 4.0f * this.scale);
							layout.footer.setScale(0.8f, 0.8f);
							layout.footer.draw(canvas, time);
							layout.scrollbar.setPosition(panelLeft + 238.5f * this.scale,
									panelTop + 70.5f * this.scale);
							layout.scrollbar.draw(canvas, time);
							layout.closeButton.setPosition(panelLeft + 229.5f * this.scale,
									panelTop + 244.5f * this.scale);
							layout.closeButton.draw(canvas, time);
							layout.tooltip.setPosition(panelLeft - 36.0f * this.scale,
									panelTop + 238.5f * this.scale);
							layout.tooltip.draw(canvas, time);
							slotX = panelLeft + 16.5f * this.scale;
							slotY = panelTop + 112.5f * this.scale;
							stepX = 0.0f;
							// Spreads the 147-wide unlock slots by count: 1 centers at 252; 2
							// start at 142.5 with step 219; 3 at 85.5 step 166.5; 4 at 16.5 step
							// 157.5, so the fourth spans 489..636 inside the 650 panel.
							if (layout.selected <= 1) {
								slotX = panelLeft + 252.0f * this.scale;
							} else if (layout.selected == 2) {
								slotX = panelLeft + 142.5f * this.scale;
								stepX = 219.0f * this.scale;
							} else if (layout.selected == 3) {
								slotX = panelLeft + 85.5f * this.scale;
								stepX = 166.5f * this.scale;
							} else {
								stepX = 157.5f * this.scale;
							}
							for (int i = 0; i < layout.selected; i++) {
								Attraction attraction = layout.themes[i];
								if (attraction != null) {
									this.paint.setColor(-8224126);
									this.scratchRect.set(slotX, slotY, slotX + 147.0f * this.scale,
											slotY + 112.5f * this.scale);
									canvas.drawRoundRect(this.scratchRect, 6.0f * this.scale, 6.0f * this.scale,
											this.paint);
									this.paint.setColor(-394759);
									this.scratchRect.inset(4.0f * this.scale, 4.0f * this.scale);
									canvas.drawRoundRect(this.scratchRect, 3.0f * this.scale, 3.0f * this.scale,
											this.paint);
									Sprite sprite = attraction.iconSprite;
									if (sprite != null) {
										if (!sprite.hasBitmap()) {
											// A missing icon is not drawn; only the first one is
											// recorded, for onUpdate to load.
											if (layout.current == null) {
												layout.current = attraction;
											}
										} else {
											sprite.setCenter(this.scratchRect.centerX(), this.scratchRect.centerY());
											sprite.draw(canvas, time);
										}
									}
									slotX += stepX;
								}
							}
							slotX = panelLeft + 163.5f * this.scale;
							slotY = panelTop + 289.5f * this.scale;
							// Bonus slots are 102 wide, start at 163.5 and step 112.5, advancing
							// only for drawn entries.
							for (int i = 0; i < MAX_GIFT_SLOTS; i++) {
								Attraction attraction = layout.unlockedThemes[i];
								String label = layout.labels[i];
								if (attraction != null && label != null) {
									this.paint.setColor(-8224126);
									this.scratchRect.set(slotX, slotY, slotX + 102.0f * this.scale,
											slotY + 79.5f * this.scale);
									canvas.drawRoundRect(this.scratchRect, 6.0f * this.scale, 6.0f * this.scale,
											this.paint);
									this.paint.setColor(-394759);
									this.scratchRect.inset(4.0f * this.scale, 4.0f * this.scale);
									canvas.drawRoundRect(this.scratchRect, 3.0f * this.scale, 3.0f * this.scale,
											this.paint);
									Sprite sprite = attraction.iconSprite;
									if (sprite != null) {
										if (!sprite.hasBitmap()) {
											if (layout.current == null) {
												layout.current = attraction;
											}
										} else {
											// Icons are shrunk for the smaller slots, and the
											// scale is reset after drawing because the sprite is
											// shared with the unlock row.
											sprite.setScale(0.7f, 0.7f);
											sprite.setCenter(this.scratchRect.centerX(), this.scratchRect.centerY());
											sprite.draw(canvas, time);
											sprite.setScale(1.0f, 1.0f);
										}
									}
									this.paint.setColor(-16777216);
									this.paint.setTextSize(18.0f * this.scale);
									this.paint.setTextAlign(Paint.Align.RIGHT);
									ParkUtils.drawOutlinedText(canvas, label, slotX + 94.0f * this.scale,
											slotY + 71.0f * this.scale, this.paint, this.scale, -1, -16777216);
									// Count labels are right-aligned near the slot's bottom-right
									// with an outline, before the next slot position is computed.
									slotX += 112.5f * this.scale;
								}
							}
						}
					} else if (pendingState.capacity == DIALOG_TUTORIAL) {
						// The tutorial's OK button text baseline sits 33 units below the button
						// top.
						if (pendingState.cached != null && pendingState.cached instanceof SpritePair) {
							SpritePair pair = (SpritePair) pendingState.cached;
							String[] names = pendingState.names;
							Sprite dialogBackground = pair.first;
							dialogBackground.setCenter(this.panelRect.centerX(), this.panelRect.centerY());
							dialogBackground.draw(canvas, time);
							dialogBackground = pair.second;
							dialogBackground.setPosition(0.0f, this.screenHeight - dialogBackground.getHeight());
							dialogBackground.draw(canvas, time);
							this.drawDialogText(canvas, names);
							ParkUtils.drawDepressedPanel(canvas, this.okButtonRect, this.scratchRect, this.scale,
									this.paint);
							this.paint.setTextSize(24.0f * this.scale);
							this.paint.setTextAlign(Paint.Align.CENTER);
							this.paint.setColor(-1);
							canvas.drawText(this.okText, this.okButtonRect.centerX(), this.okButtonRect.top + 33.0f
									* this.scale, this.paint);
						}
					} else {
						// Plain level-up style dialogs, such as the gift-sent notice, show the
						// frame, one OK button, the text and the character.
						this.drawPanelFrame(canvas);
						this.paint.setTextSize(24.0f * this.scale);
						ParkUtils.drawDepressedPanel(canvas, this.okButtonRect, this.scratchRect, this.scale,
								this.paint);
						ParkUtils.drawLabelInRect(canvas, this.okText, this.okButtonRect, this.scale, this.paint);
						this.drawDialogText(canvas, pendingState.names);
						this.popupCharacter.draw(canvas, time);
					}
				} else if (pendingState.limit == TYPE_CONFIRM) {
					// Confirm dialogs label the left button OK and the right button cancel,
					// matching onTouch's handling.
					canvas.drawColor(-1728053248);
					this.drawPanelFrame(canvas);
					this.paint.setTextSize(24.0f * this.scale);
					ParkUtils.drawDepressedPanel(canvas, this.leftButtonRect, this.scratchRect, this.scale, this.paint);
					ParkUtils.drawDepressedPanel(canvas, this.rightButtonRect, this.scratchRect, this.scale, this.paint);
					ParkUtils.drawLabelInRect(canvas, this.okText, this.leftButtonRect, this.scale, this.paint);
					ParkUtils.drawLabelInRect(canvas, this.cancelText, this.rightButtonRect, this.scale, this.paint);
					this.drawDialogText(canvas, pendingState.names);
					this.popupCharacter.draw(canvas, time);
				}
				// Restores only when the zoom branch saved, keeping save and restore paired.
				if (pushedMatrix) {
					canvas.restore();
				}
			}
		}
	}

	/**
	 * Also used by the wait and page popups inside onDraw.
	 */
	public final void drawLoading(Canvas canvas, long time) {
		this.loadingBackground.draw(canvas, time);
	}

	/**
	 * Draws the panel and then an inset content area starting 41 below the top.
	 */
	private void drawPanelFrame(Canvas canvas) {
		ParkUtils.drawPanelWithState(canvas, this.panelRect, this.scratchRect, this.scale, this.paint, false,
				false);
		this.scratchRect.set(this.panelRect);
		RectF rect = this.scratchRect;
		rect.top += this.scaleToScreen(41.0f);
		this.scratchRect.inset(this.scaleToScreen(15.0f), this.scaleToScreen(15.0f));
		this.paint.setColor(-9408400);
		canvas.drawRoundRect(this.scratchRect, this.scaleToScreen(18.0f), this.scaleToScreen(18.0f), this.paint);
		// A second rounded rect 3 smaller on each side covers the first and leaves a 3-wide
		// border.
		this.scratchRect.inset(this.scaleToScreen(3.0f), this.scaleToScreen(3.0f));
		this.paint.setColor(-1);
		canvas.drawRoundRect(this.scratchRect, this.scaleToScreen(15.0f), this.scaleToScreen(15.0f), this.paint);
	}

	/**
	 * Centers the lines vertically on textCenter and horizontally on its x, squeezing any line too
	 * wide for the panel minus padding.
	 */
	private void drawDialogText(Canvas canvas, String[] text) {
		if (text != null) {
			float size = this.scaleToScreen(24.0f);
			float spacing = this.scaleToScreen(15.0f) + size;
			// Four or more lines switch to the smaller size and tighter spacing.
			if (text.length >= 4) {
				size = this.scaleToScreen(18.0f);
				spacing = size + this.scaleToScreen(9.0f);
			}
			// Taking scaleToScreen(v) as v, 3 lines give 24 + 39 * 2 = 102, so baselines fall at
			// center -27, +12 and +51.
			float totalHeight = size + spacing * (text.length - 1);
			float y = this.textCenter.y - totalHeight * 0.5f + size;
			float padding = this.scaleToScreen(25.0f);
			// When SurfaceViewMain.paused is set, a circle at the text center, a box around the
			// text block and a line at each baseline are drawn as well.
			if (SurfaceViewMain.paused) {
				this.paint.setColor(-65281);
				this.paint.setStyle(Paint.Style.STROKE);
				this.paint.setColor(-3398998);
				canvas.drawCircle(this.textCenter.x, this.textCenter.y, this.scaleToScreen(20.0f), this.paint);
				this.paint.setColor(-6724096);
				canvas.drawRect(this.panelRect.left + padding, this.textCenter.y - totalHeight * 0.5f,
						this.panelRect.right - padding, this.textCenter.y + totalHeight * 0.5f, this.paint);
			}
			this.paint.setTextAlign(Paint.Align.CENTER);
			this.paint.setStyle(Paint.Style.FILL);
			this.paint.setColor(-16777216);
			this.paint.setTextSize(size);
			for (int i = 0; i < text.length; i++) {
				String line = text[i];
				if (SurfaceViewMain.paused) {
					this.paint.setColor(-16737946);
					canvas.drawLine(0.0f, y, this.screenWidth, y, this.paint);
				}
				this.paint.setColor(-16777216);
				// fitTextScale may change the text's horizontal scale to fit; it is reset to 1
				// below so that later text is unaffected.
				ParkUtils.fitTextScale(this.paint, line, this.panelRect.width() - 2.0f * padding);
				canvas.drawText(line, this.textCenter.x, y, this.paint);
				this.paint.setTextScaleX(1.0f);
				y += spacing;
			}
		}
	}
}
