/*
 * Reads and writes pushed notices in t_advertise through the FeixunDAO base. It can insert a
 * notice, list all notices newest first, look one up by id and delete all. Both queries select id,
 * title, content in that order, and toBean reads the columns by that position. Query errors are
 * logged and give an empty list or null. insert has no try block of its own.
 */
package com.talrivel.call.db;

import android.content.Context;
import android.database.Cursor;

import com.talrivel.call.utils.Log;

import java.util.ArrayList;

/**
 * Access to t_advertise, using the column names in AdvertiseField. Rows come back as NewsBean
 * with the text id set.
 */
public class AdvertiseDAO extends FeixunDAO {

	public AdvertiseDAO(Context context) {
		super(context);
	}

	/**
	 * id is UNIQUE, so inserting an id that is already stored throws; check with
	 * getAdvertiseById first.
	 */
	public void insert(String id, String title, String content) {
		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO ").append(AdvertiseField.TABLE_NAME).append('(');
		sql.append(AdvertiseField.ID).append(',');
		sql.append(AdvertiseField.TITLE).append(',');
		sql.append(AdvertiseField.CONTENT).append(") values(?,?,?)");
		// Bound as ? parameters, so quotes or other SQL characters in the title or content need no
		// escaping.
		Object[] values = { id, title, content };
		super.execSQL(sql.toString(), values);
	}

	/**
	 * 查询所有的公告，最后保存的在前。 Returns an empty list, never null, on error.
	 */
	public ArrayList<NewsBean> getAdvertiseList() {
		Cursor cursor = null;
		ArrayList<NewsBean> datas = new ArrayList<NewsBean>();
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ").append(AdvertiseField.ID);
			sql.append(',').append(AdvertiseField.TITLE);
			sql.append(',').append(AdvertiseField.CONTENT);
			sql.append(" FROM ").append(AdvertiseField.TABLE_NAME);
			// Rows inserted later normally get larger ROWIDs, so DESC puts the most recently saved
			// notice first.
			sql.append(" ORDER BY ROWID DESC");
			cursor = super.rawQuery(sql.toString(), null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					datas.add(toBean(cursor));
				}
			}
		} catch (Exception e) {
			Log.e(getClass(), e);
		} finally {

			// Closed in finally, so the cursor is released even when mapping a row throws; an
			// error while closing is ignored.
			if (cursor != null)
				try { cursor.close(); } catch (Exception e) { }
		}
		return datas;
	}

	/**
	 * Returns null when no row has this id or the query fails.
	 */
	public NewsBean getAdvertiseById(String id) {
		Cursor cursor = null;
		NewsBean bean = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ").append(AdvertiseField.ID);
			sql.append(',').append(AdvertiseField.TITLE);
			sql.append(',').append(AdvertiseField.CONTENT);
			sql.append(" FROM ").append(AdvertiseField.TABLE_NAME);
			sql.append(" WHERE ").append(AdvertiseField.ID);
			sql.append("=?");
			String[] values = { id };
			cursor = super.rawQuery(sql.toString(), values);
			if (cursor != null) {
				// Only the first matching row is read; with a UNIQUE id there is at most one.
				if (cursor.moveToNext())
					bean = toBean(cursor);
			}
		} catch (Exception e) {
			Log.e(getClass(), e);
		} finally {

			if (cursor != null)
				try { cursor.close(); } catch (Exception e) { }
		}
		return bean;
	}

	/**
	 * Indexes 0 to 2 follow the SELECT order id, title, content. Changing the column order in
	 * either query means changing these.
	 */
	private NewsBean toBean(Cursor cursor) {
		NewsBean bean = new NewsBean();
		bean.setId(cursor.getString(0));
		bean.setTitle(cursor.getString(1));
		bean.setContent(cursor.getString(2));
		return bean;
	}

	/**
	 * Clears every stored notice. The next pull then finds none of its ids stored and inserts and
	 * broadcasts all of them again.
	 */
	public void deleteAll() {
		super.deleteAll(AdvertiseField.TABLE_NAME);
	}
}
