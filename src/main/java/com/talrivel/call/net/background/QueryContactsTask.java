/*
 * Runs the contact query on a background thread and fills the shared static list only when it is
 * empty. It then always sends what 0 to the handler, if there is one, so the caller knows the list
 * can be read.
 */
package com.talrivel.call.net.background;

import android.content.Context;
import android.os.Handler;

import com.talrivel.call.ui.contact.ContactItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads the phone's contacts into the shared list that the contact list and the dial pad search
 * read. The list is filled only while it is empty; clearing it makes the next query load again.
 */
public class QueryContactsTask extends Thread {

	// 共享的联系人缓存，后台线程写入，搜索线程遍历
	public static List<ContactItem> contacts = new CopyOnWriteArrayList<ContactItem>();

	private Context context;

	private Handler handler;

	public QueryContactsTask(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	public void run() {
		// A list that already holds contacts is reused as is; only an empty list triggers a
		// provider query.
		if (contacts.size() <= 0) {
			contacts.addAll(new QueryContactsService().queryContacts(context));
		}
		// 查询完成后通知调用者
		if (handler != null) {
			handler.sendEmptyMessage(0);
		}
	}
}
