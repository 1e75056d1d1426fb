package com.talrivel.call.db;

/**
 * 通讯录联系人类
 * 
 */

public class PhoneNumberBean {
	/**
	 * Plain holder with public, mutable fields. Any field may be null.
	 */
	public String id; // 联系人id
	public String name; // 联系人名称
	public String num; // 联系人电话号码
}
