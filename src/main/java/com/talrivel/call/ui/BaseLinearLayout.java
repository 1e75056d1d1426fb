/*
 * Declares the life-cycle hooks each main tab view must implement. The isCallOnCreate flag is the
 * only state it holds; it tells the driver whether onCreate has already run for this view.
 */
package com.talrivel.call.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Base of the four main tabs. They are views inflated once into MainActivity, and FrameManager
 * drives them like activities: onCreate on the first show (then isCallOnCreate is set), onShow on
 * every show, onDestroy when MainActivity goes away. Each tab's onDestroy clears isCallOnCreate.
 */
public abstract class BaseLinearLayout extends LinearLayout {

	/**
	 * Starts false for every newly inflated tab, so the first show always runs onCreate.
	 */
	public boolean isCallOnCreate = false;

	public BaseLinearLayout(Context context) {
		super(context);
	}

	public BaseLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public abstract void onCreate(Intent intent);

	public abstract void onShow(Intent intent);

	public abstract void onDestroy();
}
