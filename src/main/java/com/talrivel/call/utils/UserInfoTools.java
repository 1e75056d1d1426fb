package com.talrivel.call.utils;

import android.content.Context;

import com.talrivel.call.base.AccountInfo;
import com.talrivel.call.db.UserInfoBean;
import com.talrivel.call.db.UserInfoDAO;

/**
 * 本地用户信息：先取AccountInfo中的缓存，为空时从用户表读取并缓存。
 */
public final class UserInfoTools {

	private UserInfoTools() {
	}

	/**
	 * 从用户表读取手机号、IMSI、账号和密码；出错时返回null。
	 */
	public static UserInfoBean getUserInfo(Context context) {
		UserInfoDAO dao = null;
		try {
			dao = new UserInfoDAO(context);
			return dao.getUserShortInfo();
		} catch (Exception e) {
			Log.e(UserInfoTools.class, e);
			return null;
		} finally {
			if (dao != null) {
				dao.close();
			}
		}
	}

	public static String getPhoneNumber(Context context) {
		if (Tools.isEmpty(AccountInfo.MOBILE)) {
			UserInfoBean bean = getUserInfo(context);
			if (bean != null) {
				AccountInfo.MOBILE = bean.getPhoneNumber();
			}
		}
		return AccountInfo.MOBILE;
	}

	public static String getPin(Context context) {
		if (Tools.isEmpty(AccountInfo.PIN)) {
			UserInfoBean bean = getUserInfo(context);
			if (bean != null) {
				AccountInfo.PIN = bean.getPin();
			}
		}
		return AccountInfo.PIN;
	}

	public static String getPassword(Context context) {
		if (Tools.isEmpty(AccountInfo.PASSWORD)) {
			UserInfoBean bean = getUserInfo(context);
			if (bean != null) {
				AccountInfo.PASSWORD = bean.getPassword();
			}
		}
		return AccountInfo.PASSWORD;
	}

	/**
	 * 清空用户表及缓存的登录信息。
	 */
	public static void clearDB(Context context) {
		AccountInfo.MOBILE = "";
		AccountInfo.PIN = "";
		AccountInfo.PASSWORD = "";
		UserInfoDAO dao = null;
		try {
			dao = new UserInfoDAO(context);
			dao.deleteAll();
		} catch (Exception e) {
			Log.e(UserInfoTools.class, e);
		} finally {
			if (dao != null) {
				dao.close();
			}
		}
	}
}
