/*
 * Turns one-finger drags into a scrolled canvas offset, with fling inertia and edges that stretch
 * and spring back. onTouch stores the touch-down state and records each move delta in a ring of
 * TouchSample slots. On release it turns the recent samples into a capped fling velocity. Each
 * frame, applyCanvasOffset moves the offset by that velocity, slows it, and pulls the offset back
 * inside bounds, then restoreCanvas undoes the translation and stores the frame time.
 * setScreenSize must run first, because it sets the speeds from scale and resets bounds. Every
 * access to velocity is made under a lock on that PointF.
 */
package com.ralvevo.themepark;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

class DragScrollScene extends Scene {
	private static float decelerationRate = 0.3f;  // 減速係数。値が大きいほどすぐに止まる。
	private static float minSpeed = 1.5f;  // 減速による停止速度。
	private static float maxSpeedRatio = 0.15f;  // 画面解像度に対する上限速度比率。
	private static float velocityScale = 17;  // 加速度初期値の補正比率。
	private static float returnRate = 0.1f;  // 慣性でoffsetが移動する速度。
	private static float edgeBounceRate = 2.6f;  // エッジでoffsetが戻る速度。
	private static int SAMPLE_COUNT = 7;  // サンプリング回数。この回数分の移動量から、開始時速度を求める。

	/**
	 * When false, this axis contributes no finger delta, so dragging never moves the offset along
	 * it.
	 */
	private boolean horizontalEnabled = false;
	private boolean verticalEnabled = false;
	private boolean horizontalLocked = false;
	private boolean verticalLocked = false;
    private boolean dragging = false;  // タッチ中か。
	private float deceleration = 0;  // 解像度を考慮した減速係数。
	private float returnSpeed = 0;
	private float edgeSpeed = 0;
	/**
	 * The offset is kept between left and right minus screenWidth, and between top and bottom
	 * minus screenHeight; bounds equal to the screen leave no room to scroll.
	 */
	protected RectF bounds = new RectF();  // 端の座標。
	/**
	 * -1 means no pointer is being tracked; only events from the stored id drive the drag.
	 */
	private int pointerId = -1;
	/**
	 * Despite its name, this is overwritten on every move of the tracked pointer, so it holds the
	 * previous move position and each sample delta is incremental.
	 */
	private PointF downPoint = new PointF();
	/**
	 * Set only on ACTION_DOWN, so it stays at the touch-down position for the whole drag.
	 */
	private PointF lastPoint = new PointF();
	/**
	 * Offset at touch-down; while dragging, the offset is recomputed as this minus the total
	 * finger displacement.
	 */
	private PointF startOffset = new PointF();
	private TouchSample[] samples = new TouchSample[SAMPLE_COUNT];
	/**
	 * While dragging this holds the total displacement since touch-down; after release it holds
	 * the fling speed that applyCanvasOffset consumes and slows.
	 */
	private PointF velocity = new PointF();  // 速度
	/**
	 * Next ring slot to write; it wraps modulo SAMPLE_COUNT.
	 */
	private int sampleIndex = 0;
	private Paint paint = null;  // 背景のペイント
	
	protected PointF offset = new PointF();  // 描画オフセット
	protected long lastTime = 0;

	// コンストラクタ
	public DragScrollScene(ApplicationMain app, ActivityMain activity) {
		super(app, activity);

		this.paint = new Paint();
		this.paint.setColor(0xFFCC3399);

		// Array slots start out null and onTouch writes their fields directly, so every slot is
		// filled here.
		for (int i = 0; i < SAMPLE_COUNT; i++) {
			samples[i] = new TouchSample();
		}
	}
	
	// 縦・横スクロールの設定
	public void setAxisEnabled(boolean horizontal, boolean vertical) {
		this.horizontalEnabled = horizontal;
		this.verticalEnabled = vertical;
	}

	@Override
	public void setScreenSize(int width, int height) {
		super.setScreenSize(width, height);
		
		// For a 720×1280 screen, scale is 1.5, so deceleration is 0.45, returnSpeed 0.15 and
		// edgeSpeed 3.9.
		this.deceleration = decelerationRate * this.scale; // 解像度で補正。
		this.returnSpeed = returnRate * this.scale;
		this.edgeSpeed = edgeBounceRate * this.scale;

		// スクロールの初期設定
		setBounds(0, 0, this.screenWidth, this.screenHeight);
	}

	// 指を離したときに減速させる値。
	public void setFriction(float amount) {
		// Multiplies the base rate, so 2 halves the coast distance; a later setScreenSize
		// overwrites it.
		this.deceleration = decelerationRate * this.scale * amount; // 解像度で補正。
	}

	// スクロール範囲を設定
	public void setBounds(float left, float top, float right, float bottom) {
		this.bounds.left = left;
		this.bounds.top = top;
		this.bounds.right = right;
		this.bounds.bottom = bottom;
	}
	
	// ========================================================
	// タッチイベント
	// ========================================================
	@Override
	protected boolean onTouch(int eventType, int pointerId, float x, float y) {
		if (eventType == android.view.MotionEvent.ACTION_DOWN) {
			// A time of zero marks a slot as empty, so the release step ignores samples from an
			// earlier drag.
			for (int i = 0; i < SAMPLE_COUNT; i++) {
				this.samples[i].time = 0;
			}

			this.sampleIndex = 0;
			this.downPoint.x = x;
			this.downPoint.y = y;
			this.lastPoint.x = x;
			this.lastPoint.y = y;
			this.startOffset.x = this.offset.x;
			this.startOffset.y = this.offset.y;

			synchronized (this.velocity) {
				this.velocity.x = 0;
				this.velocity.y = 0;
			}

			this.dragging = true;
			this.pointerId = pointerId;

		} else if (eventType == android.view.MotionEvent.ACTION_MOVE) {
			if (this.dragging && this.pointerId == pointerId) {
				// Measure movement of the finger.
				float deltaX = 0, deltaY = 0;
				if (this.horizontalEnabled) { // Include only allowed axes when scrolling.
					deltaX = x - this.downPoint.x;
				}

				if (this.verticalEnabled) {
					deltaY = y - this.downPoint.y;
				}

				// uptimeMillis is nonzero while running, so a written slot is never mistaken for
				// an empty one.
				this.samples[this.sampleIndex].time = android.os.SystemClock.uptimeMillis();
				this.samples[this.sampleIndex].dx = deltaX;
				this.samples[this.sampleIndex].dy = deltaY;

				this.sampleIndex = (this.sampleIndex + 1) % SAMPLE_COUNT;

				// Reduce speed at the edges.
				if (this.horizontalEnabled) {
					// Recomputed as total displacement since touch-down, because lastPoint is only
					// set on down.
					deltaX = x - this.lastPoint.x;
					if (this.horizontalEnabled && !this.horizontalLocked) {
						// Past an edge the content follows at half speed: with startOffset.x 0,
						// left 0 and a 100 px rightward drag, the tentative offset is -100, deltaX
						// becomes 50 and the offset ends at -50.
						if (this.startOffset.x - deltaX < this.bounds.left) {
							deltaX += (this.startOffset.x - deltaX - this.bounds.left) * 0.5f;
						}
						if (this.startOffset.x - deltaX > this.bounds.right - this.screenWidth) {
							deltaX += (this.startOffset.x - deltaX - (this.bounds.right - this.screenWidth)) * 0.5f;
						}
					}
				}
				if (this.verticalEnabled) {
					deltaY = y - this.lastPoint.y;
					if (this.verticalEnabled && !this.verticalLocked) {
						if (this.startOffset.y - deltaY < this.bounds.top) {
							deltaY += (this.startOffset.y - deltaY - this.bounds.top) * 0.5f;
						}
						if (this.startOffset.y - deltaY > this.bounds.bottom - this.screenHeight) {
							deltaY += (this.startOffset.y - deltaY - (this.bounds.bottom - this.screenHeight)) * 0.5f;
						}
					}
				}

				// Stored as displacement; applyCanvasOffset reads it as offset = startOffset -
				// velocity while dragging.
				synchronized (this.velocity) {
					this.velocity.x = deltaX;
					this.velocity.y = deltaY;
				}
			}
			if (this.pointerId == pointerId) {
				this.downPoint.x = x;
				this.downPoint.y = y;
			}
		} else if (eventType == android.view.MotionEvent.ACTION_UP) {
			// Set initial speed.
			if (this.dragging && this.pointerId == pointerId) {
				long time = android.os.SystemClock.uptimeMillis();
				long deltaTime = 0;
				float deltaX, deltaY;

				deltaX = 0;
				deltaY = 0;
				// Walks at most SAMPLE_COUNT slots from newest to oldest, stopping at an empty
				// slot or after the first sample older than 800 ms. deltaTime ends as the age of
				// the oldest sample counted. Example: three moves of 10 px taken 48, 32 and 16 ms
				// before release give deltaX 30, deltaTime 48 and velocityX 17×30/48 ≈ 10.6.
				for (int i = this.sampleIndex - 1 + SAMPLE_COUNT; i >= this.sampleIndex; i--) {
					int sampleIndex = i % SAMPLE_COUNT;
					if (this.samples[sampleIndex].time == 0) break;

					deltaX += this.samples[sampleIndex].dx;
					deltaY += this.samples[sampleIndex].dy;
					deltaTime = time - this.samples[sampleIndex].time;

					// 800msより古いサンプルで打ち切る。
					if (deltaTime > 800) break;
				}

				// A zero span would divide by zero, so the fling speed is only recomputed when the
				// samples cover a positive time.
				if (deltaTime > 0) {
					float velocityX = velocityScale * deltaX / deltaTime;
					float velocityY = velocityScale * deltaY / deltaTime;
					synchronized (this.velocity) {
						this.velocity.x = velocityX;
						this.velocity.y = velocityY;

						// 上限速度で制限する。
						this.velocity.x = Math.max(this.velocity.x, -this.screenWidth * maxSpeedRatio);
						this.velocity.x = Math.min(this.velocity.x, this.screenWidth * maxSpeedRatio);
						this.velocity.y = Math.max(this.velocity.y, -this.screenHeight * maxSpeedRatio);
						this.velocity.y = Math.min(this.velocity.y, this.screenHeight * maxSpeedRatio);
					}
				}
			} else {
				// A release from another pointer, or with no drag in progress, stops any motion.
				synchronized (this.velocity) {
					this.velocity.x = 0;
					this.velocity.y = 0;
				}
			}

			this.dragging = false;
			this.pointerId = -1;
		}
		
		// Always returns false.
		return false;
	}

	/**
	 * Stops both drag and fling but leaves the offset where it is.
	 */
	public void resetDrag() {
		synchronized (this.velocity) {
			this.velocity.x = 0;
			this.velocity.y = 0;
		}

		this.dragging = false;
		this.pointerId = -1;
	}

	/**
	 * While dragging, the offset is rebuilt each frame from startOffset, so a shift must go there
	 * or it would be lost.
	 */
	protected final void moveOffset(float deltaX, float deltaY) {
		if (this.dragging) {
			this.startOffset.x += deltaX;
			this.startOffset.y += deltaY;
		} else {
			this.offset.x += deltaX;
			this.offset.y += deltaY;
		}
	}

	protected final void applyCanvasOffset(Canvas canvas, long currentTime) {
		// Scroll canvas
		synchronized (this.velocity) {
			if (this.dragging) {
				this.offset.x = this.startOffset.x - this.velocity.x;
				this.offset.y = this.startOffset.y - this.velocity.y;
			} else {
				// Coasting moves by velocity × elapsed ms × returnSpeed.
				this.offset.x -= this.velocity.x * (currentTime - this.lastTime) * this.returnSpeed;
				this.offset.y -= this.velocity.y * (currentTime - this.lastTime) * this.returnSpeed;
			}
			
			if (!this.dragging) {
				// Linear slowdown toward zero, snapping to zero below minSpeed: with velocity 10,
				// a 16 ms frame and deceleration 0.45, it drops to 2.8, and on the next frame it
				// reaches zero.
				if (this.velocity.x > 0) {
					this.velocity.x -= (currentTime - this.lastTime) * this.deceleration;
					if (this.velocity.x < minSpeed) this.velocity.x = 0;
				} else if (this.velocity.x < 0) {
					this.velocity.x += (currentTime - this.lastTime) * this.deceleration;
					if (this.velocity.x > -minSpeed) this.velocity.x = 0;
				}
				if (this.velocity.y > 0) {
					this.velocity.y -= (currentTime - this.lastTime) * this.deceleration;
					if (this.velocity.y < minSpeed) this.velocity.y = 0;
				} else if (this.velocity.y < 0) {
					this.velocity.y += (currentTime - this.lastTime) * this.deceleration;
					if (this.velocity.y > -minSpeed) this.velocity.y = 0;
				}
			}
		}
		if (!this.dragging) {
			if (this.horizontalEnabled && !this.horizontalLocked) {
				// A released offset outside bounds moves back at edgeSpeed per ms and stops
				// exactly at the edge, and the fling on that axis is cancelled: with edgeSpeed
				// 3.9, -50 reaches 0 within one 16 ms frame.
				if (this.offset.x < this.bounds.left) {
					this.offset.x = Math.min(this.offset.x + (currentTime - this.lastTime) * this.edgeSpeed, this.bounds.left);
					synchronized (this.velocity) { this.velocity.x = 0; }
				}
				if (this.offset.x > this.bounds.right - this.screenWidth) {
					this.offset.x = Math.max(this.offset.x - (currentTime - this.lastTime) * this.edgeSpeed, this.bounds.right - this.screenWidth);
					synchronized (this.velocity) { this.velocity.x = 0; }
				}
			}

			if (this.verticalEnabled && !this.verticalLocked) {
				if (this.offset.y < this.bounds.top) {
					this.offset.y = Math.min(this.offset.y + (currentTime - this.lastTime) * this.edgeSpeed, this.bounds.top);
					synchronized (this.velocity) { this.velocity.y = 0; }
				}
				if (this.offset.y > this.bounds.bottom - this.screenHeight) {
					this.offset.y = Math.max(this.offset.y - (currentTime - this.lastTime) * this.edgeSpeed, this.bounds.bottom - this.screenHeight);
					synchronized (this.velocity) { this.velocity.y = 0; }
				}
			}
		}

		// The save made here is undone by restoreCanvas, and the int casts truncate the
		// translation toward zero.
		canvas.save();
		canvas.translate(-(int)this.offset.x, -(int)this.offset.y);
	}

	/**
	 * Must follow each applyCanvasOffset; the stored time becomes the next frame's elapsed-time
	 * base.
	 */
	protected final void restoreCanvas(Canvas canvas, long currentTime) {
		canvas.restore();
		this.lastTime = currentTime;
	}

	@Override
	protected void onDraw(Canvas canvas, long currentTime) {
	}
}
