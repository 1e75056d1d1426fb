/*
 * Holds process-wide settings: the platform SDK level, content URIs for the preferred APN,
 * contacts and phone numbers, the call type for callback calls, and SD-card paths for the
 * caller-location archive and database. The two paths are built once, at class load, from the
 * external storage directory. NAVIGATE_BAR_Y and SHIPP_ADDRESS are mutable statics shared by the
 * whole process.
 */
package com.talrivel.call.base;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;

/**
 * 系统配置
 */
public final class SystemConfig {

	/* 系统SDK版本 */
	public static final int SDK_VERSION = Build.VERSION.SDK_INT;

	/* 当前首选接入点（含proxy、port列） */
	public static final Uri APN_URI = Uri.parse("content://telephony/carriers/preferapn");

	/* SDK 5以上的联系人、电话号码URI */
	public static final Uri URI_CONTACT_SDK5 = ContactsContract.Contacts.CONTENT_URI;
	/**
	 * Both contact URIs come from ContactsContract, which the platform provides from API level 5
	 * on.
	 */
	public static final Uri URI_PHONE_SDK5 = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

	/* 回拨电话写入系统通话记录时用的类型，与系统的1、2、3等类型区分 */
	public static final int CALL_TYPE = 10;

	/* 自定义Toast的纵向偏移 */
	public static int NAVIGATE_BAR_Y = 0;

	/* 归属地数据库在SD卡上的目录（相对SD卡根目录） */
	public static final String SDCARD_DIR_DB = "/talrivel_call/db/";
	/* 下载的归属地压缩包 */
	public static final String CALLERLOC_SDCAOD_PATH_ZIP = Environment.getExternalStorageDirectory()
			+ SDCARD_DIR_DB + "talrivel_call.zip";
	/* 解压后的归属地数据库 */
	public static final String CALLERLOC_SDCAOD_PATH_DB = Environment.getExternalStorageDirectory()
			+ SDCARD_DIR_DB + "talrivel_call.db";

	/* 充值时填写的收货地址，提交后清空 */
	public static String SHIPP_ADDRESS = null;
}
