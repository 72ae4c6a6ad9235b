/*
 * Packs a MotionEvent's pointers into a PoolHolder and logs events for debugging. For a secondary
 * pointer going down or up, updatePointers reports only that pointer and stores plain ACTION_DOWN
 * or ACTION_UP in dst.size. For every other action it copies up to slots.length pointers and
 * stores the raw action.
 */
package com.ralvevo.themepark;

import android.util.Log;
import android.view.MotionEvent;

public class TouchUtil {
	// タッチ位置をコンパクトにまとめる
	public static PoolHolder updatePointers(PoolHolder dst, MotionEvent event) {
		// Reset first, so an out-of-range pointer index leaves the holder empty, with size
		// unchanged from the previous call.
		dst.count = 0;

		int eventMasked = (event.getAction() & MotionEvent.ACTION_MASK);
		if (eventMasked == MotionEvent.ACTION_POINTER_DOWN || eventMasked == MotionEvent.ACTION_POINTER_UP) {
			// 複数ポインタアクション時は該当ポインターのみ取得
			final int index = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			final int pid = event.getPointerId(index);

			if (index >= 0 && index < event.getPointerCount()) {
				dst.count = 1;
				dst.slots[0].id = pid;
				dst.slots[0].x = event.getX(index);
				dst.slots[0].y = event.getY(index);

				if (eventMasked == MotionEvent.ACTION_POINTER_DOWN) {
					dst.size = MotionEvent.ACTION_DOWN;

				} else if (eventMasked == MotionEvent.ACTION_POINTER_UP) {
					dst.size = MotionEvent.ACTION_UP;
				}
			}

		} else {
			dst.count = event.getPointerCount();
			// Extra pointers beyond the slot capacity are dropped.
			dst.count = Math.min(dst.count, dst.slots.length);
			dst.size = event.getAction();

			for (int index = 0; index < dst.count; index++) {
				dst.slots[index].id = event.getPointerId(index);
				dst.slots[index].x = event.getX(index);
				dst.slots[index].y = event.getY(index);
			}
		}

		return dst;
	}

	// タッチイベントを確認
	public static void logEvent(MotionEvent event) {
		// Ten names cover masked action values 0 to 9; the value after "pid" is actually the
		// pointer index from the shift.
		final String [] eventNames = {
				"DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE", "POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?"
		};

		StringBuilder sb = new StringBuilder();
		sb.append("event ACTION_").append(eventNames[event.getAction() & MotionEvent.ACTION_MASK]);

		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN
				|| (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
			sb.append("(pid ").append(event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT);
			sb.append(")");
		}

		sb.append("[");
		for (int i = 0; i < event.getPointerCount(); i++) {
			sb.append("#").append(i);
			sb.append("(pid ").append(event.getPointerId(i));
			sb.append(")=").append((int)event.getX(i));
			sb.append(",").append((int)event.getY(i));

			if (i + 1 < event.getPointerCount()) sb.append(";");
		}

		sb.append("]");
		Log.d("ThemePark", sb.toString());

		// 0.08秒待つ
		try {
			// Blocks the calling thread for 80 ms after each log line.
			Thread.sleep(80);
		} catch (Exception e) {}
	}
}
