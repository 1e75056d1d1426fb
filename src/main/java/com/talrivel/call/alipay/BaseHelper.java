/*
 * Builds and shows an alert dialog with the given icon, title and text and a single 确定 button; a
 * null listener means pressing it only dismisses the dialog.
 */
package com.talrivel.call.alipay;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * 支付界面用到的辅助方法
 */
public class BaseHelper {

	/**
	 * 显示一个只有“确定”按钮的提示对话框
	 */
	public static void showDialog(Activity context, String strTitle, String strText, int icon) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(icon);
		builder.setTitle(strTitle);
		builder.setMessage(strText);
		builder.setPositiveButton("确定", null);
		builder.show();
	}
}
