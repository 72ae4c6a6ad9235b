package com.ralvevo.themepark;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;

/**
 * Popup panel that shows the state (constructing/repairing/operating) of a placed building
 */
public final class BuildingInfoPanel extends Scene {
	/**
	 * States are checked in the order construct, repair, run, slots. IDLE with a null building
	 * means nothing is shown and touches pass through.
	 */
	private static int STATE_IDLE = 0;
	private static int STATE_CONSTRUCT = 1;
	private static int STATE_REPAIR = 2;
	private static int STATE_RUN = 3;
	private static int STATE_SLOTS = 4;

	private boolean handled = false;
	private PlacedItem building = null;
	private int state = BuildingInfoPanel.STATE_IDLE;
	private int baseCash = 0;
	private int cashToFinish = 0;
	private String constructFinishLabel = null, repairFinishLabel = null, runFinishLabel = null;
	private String lowLevelMessage = null, maxTouristWarning = null;
	private String cashNeedMessage = null, cashWarningMessage = null;
	private TouristListPanel slotPanel = null;
	private int remainingSeconds = 0;
	private String timeText = "";
	private Paint paint = new Paint();
	private Attraction pendingBitmapBuilding = null;
	private long nextBitmapTime = 0L;
	private String incomeGoldText = "";
	private String incomeExpText = "";
	private FormattedLong cashDisplay = new FormattedLong("%d");
	private RectF panelRect = new RectF();
	private RectF iconRect = new RectF();
	private RectF timerRect = new RectF();
	private RectF actionRect = new RectF();
	private RectF scratchRect = new RectF();
	private Bitmap goldIcon = null, touristIcon = null;
	private Bitmap garuIcon = null;
	private Sprite loadingBarBg = null, loadingBar = null;
	private AnimatedSprite constructSlots = null;
	private AnimatedSprite repairSlots = null;

	/**
	 * Create a dialog attached to the given application and activity
	 */
	public BuildingInfoPanel(ApplicationMain application, ActivityMain activity) {
		super(application, activity);
		paint.setAntiAlias(true);

		Resources res = app.getResources();

		constructFinishLabel = res.getString(R.string.button_garu_construct_finish);
		repairFinishLabel = res.getString(R.string.button_garu_repair_finish);
		runFinishLabel = res.getString(R.string.button_garu_run_finish);
		lowLevelMessage = res.getString(R.string.dialog_alert_low_level);
		maxTouristWarning = res.getString(R.string.tourist_max_warning);
		cashNeedMessage = res.getString(R.string.dialog_cash_need);
		cashWarningMessage = res.getString(R.string.dialog_cash_warning);

		slotPanel = new TouristListPanel(application,activity);
		slotPanel.setListener(this);
	}

	/**
	 * Attach this scene to the given SceneManager
	 */
	@Override
	public final void setSceneManager(SceneManager manager) {
		super.setSceneManager(manager);
		// Kept in step with this scene so the slot list uses the same scene manager and screen
		// size.
		slotPanel.setSceneManager(manager);
	}

	/**
	 * Set the active screen size
	 */
	@Override
	public final void setScreenSize(int width, int height) {
		super.setScreenSize(width, height);
		slotPanel.setScreenSize(screenWidth,screenHeight);
	}

	/**
	 * Attach the panel to the ui thread
	 */
	@Override
	protected final void onAttach() {
		// The sprites are created here, and showForBuilding positions them, so it must not run
		// before attach.
		goldIcon = loadBitmap(R.drawable.ui_buildinginfo_goldicon);
		touristIcon = loadBitmap(R.drawable.ui_buildinginfo_touristicon);
		garuIcon = loadBitmap(R.drawable.ui_screen_garuicon);

		loadingBarBg = new Sprite(loadBitmap(R.drawable.ui_buildinginfo_loadingbarbg));
		loadingBar = new Sprite(loadBitmap(R.drawable.ui_buildinginfo_loadingbar));

		constructSlots = new AnimatedSprite();
		constructSlots.addFrame(loadBitmap(R.drawable.ui_buildinginfo_icon_build01));
		constructSlots.addFrame(loadBitmap(R.drawable.ui_buildinginfo_icon_build02));
		constructSlots.resetTiming();
		constructSlots.setLooping();

		repairSlots = new AnimatedSprite();
		repairSlots.addFrame(loadBitmap(R.drawable.ui_buildinginfo_icon_repair01));
		repairSlots.addFrame(loadBitmap(R.drawable.ui_buildinginfo_icon_repair02));
		repairSlots.resetTiming();
		repairSlots.setLooping();

		slotPanel.onAttach();

		fading = true;
	}

	/**
	 * Set the attraction whose dialog is shown
	 */
	public final boolean showForBuilding(PlacedItem item) {
		Attraction type = item.getType();
		if(type == null)
			return false;

		// Determine the state the item is in
		int requestState = BuildingInfoPanel.STATE_IDLE;

		// A construction end takes priority over repair, and repair over collection. The first
		// positive end time picks the state and the base cash for instant finish.
		if(item.getConstructEnd() > 0L) {
			requestState = BuildingInfoPanel.STATE_CONSTRUCT;
			baseCash = type.cashBuild;
		} else if(item.getMaintenanceEnd() > 0L) {
			requestState = BuildingInfoPanel.STATE_REPAIR;
			baseCash = type.cashFix;
		} else if(item.getCollectEnd() > 0L) {
			requestState = BuildingInfoPanel.STATE_RUN;

			// Determine the income text and slot cash
			incomeGoldText = "";
			incomeExpText = "";

			ItemPart op = item.getOperatingSlot();

			if(op == null)
				op = item.getOnlySlot();

			// With neither an operating slot nor a single slot, both income texts stay empty and
			// baseCash is left as it was.
			if(op != null) {
				if(op.incomeGold > 0)
					incomeGoldText = "" + op.incomeGold;
				else if(op.incomeTourist > 0) {
					// Tourist income is refused while tourists are at or above their cap. The warning is
					// shown and the panel stays closed.
					if(app.gameDataManager.touristActive >= app.gameDataManager.getMaxTourists()) {
						activity.showAlert(maxTouristWarning,false);
						return false;
					}

					incomeExpText = "" + op.incomeTourist;
				}

				baseCash = op.cashHarvest;
			}
		} else if(item.getVisitorCount() == 4 && type.operatingSlots != null) {
			// If the attraction has slots, check if there is only one or more
			int size = type.operatingSlots.size();
			// Zero slots also take this branch. requestSlotOperation then rejects index 0 and
			// sends nothing, yet true is still returned.
			if(size <= 1) {
				// One slot, request operation of slot 0 and exit
				requestSlotOperation(item,0,type);
				return true;
			}

			// More than one slot, display for selection
			requestState = BuildingInfoPanel.STATE_SLOTS;

			slotPanel.setItems(type.operatingSlots);
		}

		// With no timed state and no selectable slots, the panel is not opened and the caller gets
		// false.
		if(requestState == BuildingInfoPanel.STATE_IDLE)
			return false;

		// Check if the operator menu will be shown
		handled = false;

		// Slot selection skips the operator query. handled is cleared just before and read right
		// after sendMessage, so only a 70928 reply delivered during that call suppresses this
		// panel.
		if(requestState != BuildingInfoPanel.STATE_SLOTS) {
			// Send the operator shown message, a scene that handles it answers with 70928
			sceneManager.sendMessage(GameScene.SLOT_TUTORIAL,70928,type.code);
		}

		// Another scene took over. The panel stays closed, but the caller is told the building was
		// handled.
		if(handled)
			return true;

		// Find the panel bounds
		if(requestState == BuildingInfoPanel.STATE_CONSTRUCT || requestState == BuildingInfoPanel.STATE_REPAIR) {
			// Construction or repair
			panelRect.left = screenWidth * 0.5f - scaleToScreen(95.5f);
			panelRect.top = screenHeight * 0.5f - scaleToScreen(196.5f);
			panelRect.right = screenWidth * 0.5f + scaleToScreen(95.5f);
			panelRect.bottom = screenHeight * 0.5f + scaleToScreen(196.5f);

			// The panel is 191 x 393 units. The bar sits 294 units and the 160.5 x 45 button 331.5
			// units below its top.
			loadingBarBg.setPosition(panelRect.left + (19.5f * scale),panelRect.top + (294.0f * scale));
			loadingBar.setPosition(loadingBarBg.getX(),loadingBarBg.getY());

			actionRect.left = panelRect.left + (15.0f * scale);
			actionRect.top = panelRect.top + (331.5f * scale);
			actionRect.right = actionRect.left + (160.5f * scale);
			actionRect.bottom = actionRect.top + (45.0f * scale);
		} else if(requestState == BuildingInfoPanel.STATE_RUN) {
			// Collection of income from tile
			panelRect.left = screenWidth * 0.5f - scaleToScreen(95.5f);
			// The run panel is 50 units shorter (343 tall), so the bar and the button move up by
			// the same 50.
			panelRect.top = screenHeight * 0.5f - scaleToScreen(171.5f);
			panelRect.right = screenWidth * 0.5f + scaleToScreen(95.5f);
			panelRect.bottom = screenHeight * 0.5f + scaleToScreen(171.5f);

			loadingBarBg.setPosition(panelRect.left + (19.5f * scale),panelRect.top + (244.0f * scale));
			loadingBar.setPosition(loadingBarBg.getX(),loadingBarBg.getY());

			actionRect.left = panelRect.left + (15.0f * scale);
			actionRect.top = panelRect.top + (281.5f * scale);
			actionRect.right = actionRect.left + (160.5f * scale);
			actionRect.bottom = actionRect.top + (45.0f * scale);
		} else if(requestState == BuildingInfoPanel.STATE_SLOTS) {
			// Multiple slot selection dialog
			panelRect.left = screenWidth * 0.5f - scaleToScreen(105.0f);
			// Slot selection uses a wider 210 x 444 frame, which is handed on to the slot list.
			panelRect.top = screenHeight * 0.5f - scaleToScreen(222.0f);
			panelRect.right = screenWidth * 0.5f + scaleToScreen(105.0f);
			panelRect.bottom = screenHeight * 0.5f + scaleToScreen(222.0f);
		}

		// The 136 x 120 icon box is laid out for every state, slot selection included.
		iconRect.left = panelRect.centerX() - (68.0f * scale);
		iconRect.top = panelRect.top + (63.0f * scale);
		iconRect.right = panelRect.centerX() + (68.0f * scale);
		iconRect.bottom = iconRect.top + (120.0f * scale);

		if(requestState == BuildingInfoPanel.STATE_CONSTRUCT
				|| requestState == BuildingInfoPanel.STATE_REPAIR
				|| requestState == BuildingInfoPanel.STATE_RUN) {
			// Position the timer box and slot animations
			timerRect.left = panelRect.left + (51.0f * scale);
			// An 88.5 x 87 box sits 51 units in and 195 units down. Both animations are drawn at
			// its top-left corner.
			timerRect.top =  panelRect.top + (195.0f * scale);
			timerRect.right = timerRect.left + (88.5f * scale);
			timerRect.bottom = timerRect.top + (87.0f * scale);

			constructSlots.setPosition(timerRect.left, timerRect.top);
			repairSlots.setPosition(timerRect.left, timerRect.top);
		}

		if(requestState == BuildingInfoPanel.STATE_SLOTS)
			slotPanel.setPanelBounds(panelRect);

		// state and building are assigned only after every rectangle is laid out. onDraw and
		// onTouch do nothing while building is null.
		state = requestState;
		building = item;
		if(requestState == BuildingInfoPanel.STATE_RUN)
			activity.showMessage(type.name);

		// Building detail opened
		sceneManager.sendMessage(GameScene.SLOT_FRONT,70713,null);

		return true;
	}

	/**
	 * Dismiss the panel and return to the map
	 */
	public final boolean close(boolean sound) {
		// Returns false and does nothing when no building is shown, so a second call has no
		// effect.
		boolean closed = false;

		if(building != null) {
			// Reset the panel state
			state = BuildingInfoPanel.STATE_IDLE;
			building = null;
			// Clearing the cash amounts keeps an old instant-finish price from carrying into the
			// next panel before it is drawn.
			baseCash = 0;
			cashToFinish = 0;

			if(sound)
				app.playSound(R.raw.sound_build_exit);

			app.gameDataLoader.recycleBitmaps(false);
			activity.requestSoundStop();

			// Building detail closed
			sceneManager.sendMessage(GameScene.SLOT_FRONT,70712,null);
			closed = true;
		}

		return closed;
	}

	/**
	 * Update the dialog state in the UI thread
	 */
	@Override
	protected final void onUpdate(long elapsedMillis) {
		Attraction type = pendingBitmapBuilding;
		// At most one queued sprite bitmap is loaded per pass. nextBitmapTime is then set 100 ms
		// past the current uptime and compared against elapsedMillis before the next load.
		if(type != null && type.iconSprite != null && nextBitmapTime < elapsedMillis) {
			Bitmap bmp = loadBitmap(type.iconId);
			type.iconSprite.setBitmap(bmp);

			nextBitmapTime = SystemClock.uptimeMillis() + 100L;
			// Clearing the queue lets onDraw queue the next attraction whose sprite has no bitmap.
			pendingBitmapBuilding = null;
		}

		if(state == BuildingInfoPanel.STATE_SLOTS)
			slotPanel.onUpdate(elapsedMillis);
	}

	/**
	 * Respond to control messages in UI thread
	 */
	@Override
	protected final void onMessage(int messageId, Object obj) {
		// Answers the open query with 70912 only while a state is shown. Other strings are
		// ignored.
		if(messageId == 70909) {
			if(obj != null && obj instanceof String
					&& ((String)obj).compareTo("is_building_detail_open") == 0) {
				// Tile detail menu open query
				if(this.state != BuildingInfoPanel.STATE_IDLE)
					sceneManager.sendMessage(GameScene.SLOT_TUTORIAL,70912,null);
			}
		} else if(messageId == 70928) {
			// Operator menu shown
			handled = true;
		} else if(messageId == 70931) {
			// Slot position query
			if(state == BuildingInfoPanel.STATE_SLOTS) {
				// Reports the centred slot list item with 70919, only during slot selection.
				Long slot = slotPanel.findCenteredItem();
				sceneManager.sendMessage(GameScene.SLOT_TUTORIAL,70919,slot);
			}
		} else if(messageId == 70976) {
			// Mascot event
			if(obj != null && obj instanceof String) {
				String message = (String)obj;
				PlacedItem item = building;
				int operator = 0;
				Long position = null;

				if(item != null) {
					Attraction type = item.getType();
					if(type != null)
						operator = type.category;
				}

				// Each event reports the action button centre, packed as two ints. It is sent only
				// when both the state and the attraction's type code match; otherwise there is no
				// reply.
				if(message.compareTo("mascot_operating") == 0) {
					// Send the action button position while operating
					if(state == BuildingInfoPanel.STATE_RUN && operator == 100300) {
						position = ParkUtils.packInts((int)actionRect.centerX(),(int)actionRect.centerY());
						sceneManager.sendMessage(GameScene.SLOT_TUTORIAL,70919,position);
					}
				} else if(message.compareTo("ride_construction") == 0) {
					// Send the action button position while constructing
					if(state == BuildingInfoPanel.STATE_CONSTRUCT && operator == 100200) {
						position = ParkUtils.packInts((int)actionRect.centerX(),(int)actionRect.centerY());
						sceneManager.sendMessage(GameScene.SLOT_TUTORIAL,70919,position);
					}
				} else if(message.compareTo("ride_operating") == 0) {
					// Send the action button position while operating
					if(state == BuildingInfoPanel.STATE_RUN && operator == 100200) {
						position = ParkUtils.packInts((int)actionRect.centerX(),(int)actionRect.centerY());
						sceneManager.sendMessage(GameScene.SLOT_TUTORIAL,70919,position);
					}
				}
			}
		}
	}

	/**
	 * Respond to touch events in UI thread
	 */
	@Override
	protected final boolean onTouch(int type, int pointerId, float x, float y) {
		// While a building is shown, every touch is consumed, which makes the panel modal.
		if(building != null) {
			if(state == BuildingInfoPanel.STATE_SLOTS) {
				if(slotPanel.onTouch(type,pointerId,x,y))
					return true;
			} else if(type == MotionEvent.ACTION_DOWN) {
				if(state == BuildingInfoPanel.STATE_CONSTRUCT
						|| state == BuildingInfoPanel.STATE_REPAIR
						|| state == BuildingInfoPanel.STATE_RUN) {
					// Check if the instant finish button was pressed
					if(actionRect.contains(x,y)) {
						app.playSound(R.raw.sound_button_click);

						// Reject the request if the player level is too low
						if(building != null) {
							Attraction attraction = building.getType();
							// The level gate is skipped while app.purchasePending is set.
							if(attraction != null && !app.purchasePending
									&& app.gameDataManager.playerLevel < attraction.buyingMinimumLevel) {
								String msg = lowLevelMessage.replace("[level]","" + attraction.buyingMinimumLevel);
								activity.showAlert(msg,false);

								return true;
							}
						}

						// hasEnoughCash also runs for a price of zero. On success at zero, the
						// panel closes without sending a command. cashToFinish holds the value
						// computed in the last drawn frame.
						if(app.gameDataManager.hasEnoughCash(cashToFinish)) {
							if(cashToFinish > 0) {
								// Send the instant finish command with the cash to use
								Bundle bundle = new Bundle();
								bundle.putString("command", "field_object");
								bundle.putString("subcommand", "instant_finish");
								bundle.putInt("obj_tile_x", building.x);
								bundle.putInt("obj_tile_y", building.y);
								bundle.putInt("cash_to_finish", cashToFinish);
								// With confirmCashUse set, the command goes to the shop dialog
								// inside the bundle instead of the queue.
								if(app.confirmCashUse)
									activity.showDialog(ParkGame.ACTION_OPEN_SHOP, cashWarningMessage, bundle);
								else
									activity.queueCommand(bundle);
							}

							close(false);
						} else
							activity.showAlert(this.cashNeedMessage,false);
					}
				}

				// A press outside the panel closes it with the exit sound. If the button already
				// closed it, close does nothing.
				if(!panelRect.contains(x,y)) {
					close(true);
					return true;
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Request an operation to start on a slot if an item is specified
	 * Send the request as a scene message with the slot details
	 */
	public final void requestSlotOperation(PlacedItem item,int slotIndex,Attraction type) {
		// Find the item if the passed is null
		if(item == null)
			item = building;

		// A null item falls back to the shown building. Invalid input returns without closing the
		// panel.
		if(item == null || type == null
				|| type.operatingSlots == null || slotIndex < 0 || slotIndex >= type.operatingSlots.size())
			return;

		// Bundle up the necessary information and send it out
		ItemPart slot = (ItemPart) type.operatingSlots.get(slotIndex);
		Bundle data = new Bundle();

		data.putInt("slot_index",slotIndex);
		data.putInt("obj_tile_x",item.x);
		data.putInt("obj_tile_y",item.y);
		data.putInt("game_operator_code",type.code);

		data.putInt("operation_cost_gold",slot.costGold);
		data.putInt("operation_income_gold",slot.incomeGold);
		// The exp sent is incomeXp, not the incomeTourist shown in the run panel.
		data.putInt("operation_income_exp",slot.incomeXp);

		// The panel closes whatever the receiver does with 70212.
		sceneManager.sendMessage(GameScene.SLOT_MAIN,70212, data);

		// Close the panel after operation start attempt
		close(false);
	}

	@Override
	protected final void onDraw(Canvas canvas, long elapsedMillis) {
		if(building == null)
			return;

		// Dim map screen by drawing a translucent black over it
		canvas.drawColor(0x99000000);

		// Draw the building details
		PlacedItem tile = building;
		Attraction type = tile != null ? tile.getType() : null;
		float progress;
		long duration = 0L, timeLeft = 0L;

		if(type != null) {
			// Draw the panel frame and title
			ParkUtils.drawPanelFrame(canvas,panelRect,scratchRect,scale,paint);

			String name = type.name;
			float maxWidth = panelRect.width() * 0.8f;
			paint.setTextSize(24.0f * scale);
			paint.setTextAlign(Paint.Align.CENTER);
			// The title is fitted to 80% of the panel width. Text scale is reset afterwards
			// because one Paint serves all drawing.
			ParkUtils.fitTextScale(paint,name,maxWidth);
			ParkUtils.drawOutlinedText(canvas,name,panelRect.centerX(),35.0f * scale + panelRect.top,paint,scale,0xffffffff,0xff000000);
			paint.setTextScaleX(1.0f);

			// Draw the icon box
			scratchRect.set(iconRect);

			ParkUtils.drawBorderBox(canvas,scratchRect,scale,paint);

			// Draw the icon if it is not null
			synchronized(app.gameDataLoader.lock) {
				// The sprite is read under the resolver lock. A missing bitmap is queued for
				// onUpdate, one attraction at a time.
				Sprite s = type.iconSprite;
				if(s != null) {
					if(s.hasBitmap()) {
						s.setCenter(iconRect.centerX(),iconRect.centerY());
						s.draw(canvas,elapsedMillis);
					} else {
						// Queue the attraction for bitmap loading in onUpdate
						if(pendingBitmapBuilding == null)
							pendingBitmapBuilding = type;
					}
				}
			}

			// Fill the timer box if constructing or repairing
			if(state == BuildingInfoPanel.STATE_CONSTRUCT || state == BuildingInfoPanel.STATE_REPAIR) {
				scratchRect.set(timerRect);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(0xff707070);

				canvas.drawRoundRect(scratchRect,6.0f * scale,6.0f * scale,paint);
			}

			// Draw the slot cycling animations 
			if(state == BuildingInfoPanel.STATE_CONSTRUCT) {
				constructSlots.draw(canvas,elapsedMillis);
			}

			if(state == BuildingInfoPanel.STATE_REPAIR) {
				repairSlots.draw(canvas,elapsedMillis);
			}

			// Draw the income text if set
			if(state == BuildingInfoPanel.STATE_RUN) {
				paint.setColor(0xff000000);
				paint.setTextSize(24.0f * scale);
				paint.setTextAlign(Paint.Align.CENTER);

				if(incomeGoldText.length() > 0){
					canvas.drawBitmap(goldIcon,panelRect.left + scaleToScreen(58.0f),panelRect.top + scaleToScreen(197.5f),null);
					canvas.drawText(incomeGoldText,panelRect.left + scaleToScreen(115.5f),panelRect.top + scaleToScreen(221.0f),paint);
				}

				if(incomeExpText.length() > 0){
					canvas.drawBitmap(touristIcon,panelRect.left + scaleToScreen(58.0f),panelRect.top + scaleToScreen(197.5f),null);
					canvas.drawText(incomeExpText,panelRect.left + scaleToScreen(115.5f),panelRect.top + scaleToScreen(221.0f),paint);
				}
			}

			// Determine the total duration and the remaining time for the current state
			if(state == BuildingInfoPanel.STATE_CONSTRUCT) {
				duration = type.buildTime;
				// End times share the milliseconds of elapsedMillis; dividing by 1000 gives whole
				// seconds.
				timeLeft = (tile.getConstructEnd() - elapsedMillis) / 1000L;
			} else if(state == BuildingInfoPanel.STATE_REPAIR) {
				// Repair minutes are turned into seconds, the unit timeLeft uses.
				duration = type.durableFixTime * 60;
				timeLeft = (tile.getMaintenanceEnd() - elapsedMillis) / 1000L;
			} else if(state == BuildingInfoPanel.STATE_RUN) {
				ItemPart slot = tile.getOperatingSlot();
				if(slot == null)
					slot = tile.getOnlySlot();

				if(slot != null) {
					duration = slot.operatingTime;
					timeLeft = (tile.getCollectEnd() - elapsedMillis) / 1000L;
				}
			}

			// If the formatted remaining time is out of date, update it
			timeLeft = Math.max(timeLeft,0L);
			if(remainingSeconds != timeLeft) {
				// The text is rebuilt only when the whole-second count changes.
				remainingSeconds = (int)timeLeft;
				int time = remainingSeconds;
				// Example: 3725 s gives 1 h, 2 min, 5 s, shown as 01:02:05. Hours above 99 print
				// with more digits.
				int hours = time / 3600;
				int minutes = (time / 60 - hours * 60);
				int seconds = time - minutes * 60 - hours * 3600;

				timeText = String.format("%02d:%02d:%02d", hours,minutes,seconds);
			}

			// If duration is not zero, draw the timebar and time
			if(duration > 0) {
				paint.setTextSize(24.0f * scale);
				// Example: a 600 s duration with 200 s left gives 0.67.
				progress = Math.max((float) (duration - timeLeft) / duration,0.0f);
				ParkUtils.drawProgressBar(canvas,elapsedMillis,loadingBarBg,loadingBar,progress,timeText,22.0f * scale,paint);

				int cash = baseCash;

				// Full price before half time, half price rounded up from half time, free once
				// done. baseCash 15 at 0.67 costs ceil(7.5) = 8.
				if(progress >= 1.0f)
					cash = 0;
				else if(progress >= 0.5f)
					cash = (int)Math.ceil(cash * 0.5f);

				// This is the only place it is recomputed, so the touch handler charges the value
				// from the last frame.
				cashToFinish = cash;
				cashDisplay.update(cashToFinish);

				// Draw the buttons with proper text
				if(state == BuildingInfoPanel.STATE_CONSTRUCT)
					drawButton(canvas,constructFinishLabel);
				else if(state == BuildingInfoPanel.STATE_REPAIR)
					drawButton(canvas,repairFinishLabel);
				else if(state == BuildingInfoPanel.STATE_RUN)
					drawButton(canvas,runFinishLabel);
			}
		}

		if(state == BuildingInfoPanel.STATE_SLOTS)
			slotPanel.onDraw(canvas,elapsedMillis);
	}

	/**
	 * Draw a button panel with the given label text
	 */
	private void drawButton(Canvas canvas, String text) {
		ParkUtils.drawDepressedPanel(canvas,actionRect,scratchRect,scale,paint);

		// Draw the garu icon, the label and the cash amount
		canvas.drawBitmap(garuIcon,actionRect.left + (80.0f * scale),actionRect.top + (5.0f * scale),null);

		paint.setColor(0xffffffff);
		paint.setTextSize(22.0f * scale);
		paint.setTextAlign(Paint.Align.CENTER);

		float size = 72.0f * scale;
		float width = paint.measureText(text);
		// The label is squeezed horizontally to fit 72 units, so a 144-unit label gets 0.5. An
		// empty label measures 0, the ratio becomes infinite, and min keeps 1. The local scale
		// shadows the field, so positions use this.scale.
		float scp = size / width;
		float scale = Math.min(scp,1.0f);

		paint.setTextScaleX(scale);
		canvas.drawText(text,actionRect.left + (42.0f * this.scale),actionRect.top + (33.0f * this.scale),paint);

		paint.setTextScaleX(1.0f);
		canvas.drawText(cashDisplay.toString(),actionRect.left + (141.0f * this.scale),actionRect.top + (33.0f * this.scale),paint);
	}
}
