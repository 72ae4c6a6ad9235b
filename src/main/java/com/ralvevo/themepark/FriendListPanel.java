package com.ralvevo.themepark;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;

/**
 * Scene allows navigation and interactive drawing of a friend list
 * Rows may show an accept or a remove button
 */
final class FriendListPanel extends DragScrollScene {
	private FriendScreen dataSource = null;
	private int rowCount = 0;
	private int pressedIndex = -1;
	private float rowHeight = 0;
	private Paint paint3 = new Paint();
	private RectF bounds2 = new RectF();
	private RectF listRect = new RectF();
	private RectF itemRect = new RectF();
	private RectF nameRect = new RectF();
	private RectF toggleRect = new RectF();

	/**
	 * Create a scene attached to the given application and activity
	 */
	public FriendListPanel(ApplicationMain application, ActivityMain activity) {
		super(application,activity);
		setAxisEnabled(false,true);
		// The scroll bounds start at screen size until setRowCount sets the content height.
		setBounds(0.0f,0.0f,screenWidth,screenHeight);
		paint3.setAntiAlias(true);
	}

	/**
	 * Set the object that provides friend scene data
	 */
	public final void setDataSource(FriendScreen source) {
		dataSource = source;
	}

	/**
	 * Set the count of the rows to be displayed in the list
	 */
	public final void setRowCount(int count) {
		rowCount = count;

		// rowHeight and listRect come from onAttach and are zero before it. Example at scale 1: 10
		// rows of 68 make 680, plus 94.5 above and, on an 800-high screen, 348.5 below the list,
		// giving 1123. Short lists are padded to the list height.
		float height = rowHeight * rowCount;
		height = height < listRect.height() ? listRect.height() : height;
		height = height + listRect.top + (screenHeight - listRect.bottom);

		// The scroll resets to the top on every call.
		offset.y = 0;
		setBounds(0,0,screenWidth,height);
	}

	/**
	 * Set the bounds of the list
	 */
	public final void setBounds(RectF bounds) {
		// This only records the frame. listRect is derived from it in onAttach, so set it before
		// attaching.
		bounds2.set(bounds);
	}

	/**
	 * Attach the scene to the ui thread
	 */
	@Override
	protected final void onAttach() {
		rowHeight = 68.0f * scale;

		listRect.left = bounds2.left + (88.0f * scale);
		listRect.top = bounds2.top + (94.5f * scale);
		listRect.right = bounds2.right - (88.0f * scale);
		listRect.bottom = bounds2.top + (451.5f * scale);

		fading = true;
	}

	/**
	 * Respond to touch events
	 */
	@Override
	protected final boolean onTouch(int type, int pointerId, float x, float y) {
		// A press outside the list is not consumed and does not start a scroll.
		if(type == MotionEvent.ACTION_DOWN && !listRect.contains(x,y))
			return false;

		int index = -1;

		if(type == MotionEvent.ACTION_DOWN || type == MotionEvent.ACTION_UP) {
			// Hit tests run in content coordinates, matching the cached actionRect.
			float rx = x + offset.x;
			float ry = y + offset.y;
			FriendEntry fe = null;

			// Try to find clicked row
			if(type == MotionEvent.ACTION_DOWN || pressedIndex != -1) {
				FriendEntry[] cards = dataSource.getFriendCards();
				if(cards != null) {
					for(int i = 0;i < cards.length; i++) {
						FriendEntry card = cards[i];
						if(card != null && (card.pendingAccept || card.pendingRemove)
								&& card.actionRect != null && card.actionRect.contains(rx,ry)) {
							// Accept or remove button click
							index = i;
							fe = card;
						}
					}
				}
			}

			if(type == MotionEvent.ACTION_DOWN)
				pressedIndex = index;
			else {
				// Check if the button is no longer the one clicked
				if(pressedIndex != index)
					pressedIndex = -1;

				if(pressedIndex != -1) {
					// Handle the action button of the released row
					NetworkClient client = activity.getNetworkThread();
					if(client != null) {
						if(fe.pendingAccept) {
							// Accepts by avatar id only when there is no player id. With both
							// zero, nothing is sent, though the click still sounds.
							if(fe.playerId == 0 && fe.avatarId != 0L) {
								// Accept by avatar id when there is no player id
								activity.showWaitDialog();
								client.requestFbFriendAdd(fe.avatarId);
								fe.pendingAccept = false;
							} else if(fe.playerId != 0) {
								// Accept by player id
								activity.showWaitDialog();
								client.requestFriendAdd(fe.playerId);
								fe.pendingAccept = false;
							}
						} else if(fe.pendingRemove) {
							// Removal only asks for confirmation; pendingRemove stays set here.
							if(fe.playerId > 0) {
								String name = fe.playerName;
								String prompt = app.getResources()
										.getString(R.string.dialog_friend_remove_confirm)
										.replace("[name]",name);

								// Ask for confirmation before removing the friend
								Bundle bundle = new Bundle();
								bundle.putInt("dest_player_id",fe.playerId);
								activity.showDialog(ParkGame.ACTION_SEND_VISIT, prompt, bundle);
							}
						}
					}

					app.playSound(R.raw.sound_button_click);

					// Reset pressed row
					pressedIndex = -1;
				}
			}
		}

		// Drags always reach the scroller, presses on a button included.
		super.onTouch(type,pointerId,x,y);

		return true;
	}

	/**
	 * Draw the list
	 */
	@Override
	protected final void onDraw(Canvas canvas, long elapsedMillis) {
		paint3.setStyle(Paint.Style.STROKE);
		paint3.setColor(0xff002222);

		canvas.save();
		canvas.clipRect(listRect);
		applyCanvasOffset(canvas,elapsedMillis);

		// Get the list of friend entries
		FriendEntry[] cards = dataSource.getFriendCards();
		if(cards != null) {
			// Draw the list into the scroll area
			paint3.setTextAlign(Paint.Align.CENTER);
			paint3.setTextSize(30.0f * scale);
			paint3.setColor(0xffffff00);

			for(int i = 0; i < cards.length; i++) {
				FriendEntry fe = cards[i];
				if(fe == null)
					continue;

				// Draw row background
				itemRect.left = listRect.left;
				itemRect.top = listRect.top + (float)i * rowHeight;
				itemRect.right = itemRect.left + (60.0f * scale);
				itemRect.bottom = itemRect.top + (60.0f * scale);

				paint3.setStyle(Paint.Style.FILL);
				paint3.setColor(0xff707070);

				canvas.drawRoundRect(itemRect,4.0f * scale,4.0f * scale,paint3);

				// Draw the avatar onto the row
				Bitmap icon = fe.avatar;
				if(icon == null) {
					// loadThumbnail hands its bitmap over through the shared background slot. It
					// is kept on the entry only on success; otherwise it is drawn for this frame
					// only. The slot is cleared so the next row cannot pick it up.
					if(activity.loadThumbnail(fe.avatarType,fe.avatarId,scale,sceneManager.background)) {
						fe.avatar = (Bitmap)sceneManager.background.value;
					}

					icon = (Bitmap)sceneManager.background.value;
					sceneManager.background.value = null;
				}

				if(icon != null) {
					canvas.drawBitmap(icon,
							itemRect.left + (3.0f * scale),
							itemRect.top + (3.0f * scale),
							paint3);
				}

				// Draw the player name text box
				nameRect.left = listRect.left + (76.5f * scale);
				nameRect.top = listRect.top + (6.0f * scale) + ((float)i * rowHeight);
				nameRect.right = nameRect.left + (375.0f * scale);
				nameRect.bottom = nameRect.top + (49.5f * scale);

				dataSource.drawTextField(canvas,nameRect,fe.playerName);

				// Draw the action button if the friend can be accepted or removed
				if(fe.pendingAccept || fe.pendingRemove) {
					RectF action = fe.actionRect;
					if (action == null) {
						action = new RectF();

						// Cached once for row i. It is not recomputed if the entry later moves to
						// another index.
						action.left = listRect.left + (466.5f * scale);
						action.top = listRect.top + (6.0f * scale) + ((float) i * rowHeight);
						action.right = action.left + (75.0f * scale);
						action.bottom = action.top + (49.5f * scale);

						fe.actionRect = action;
					}

					ParkUtils.drawDepressedPanel(canvas,action,toggleRect,scale,paint3);

					if(fe.pendingAccept)
						dataSource.drawButtonLabel(canvas,"+",action);
					if(fe.pendingRemove)
						dataSource.drawButtonLabel(canvas,"-",action);
				}
			}
		}

		// The offset is undone before the clip is popped, mirroring save then apply. super then
		// draws outside the clip.
		restoreCanvas(canvas,elapsedMillis);
		canvas.restore();
		super.onDraw(canvas,elapsedMillis);
	}
}
