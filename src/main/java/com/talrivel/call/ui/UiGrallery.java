package com.talrivel.call.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Gallery of the guide pages. A fling moves one page to the left or right instead of sliding
 * through several.
 */
public class UiGrallery extends Gallery {

	public UiGrallery(Context context) {
		super(context);
	}

	public UiGrallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// 向左滑动显示下一页，向右滑动显示上一页
		int keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
		if (e1 != null && e2 != null && e2.getX() > e1.getX()) {
			keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
		}
		onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		return true;
	}
}
