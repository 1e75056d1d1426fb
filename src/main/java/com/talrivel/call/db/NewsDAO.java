/*
 * Stores and reads announcements in the table named by NewsField, with each row holding an id, a
 * title and optional content. A title can be inserted alone, and its content filled in later by
 * updateContentById, matched on id. Reads rely on SELECT * returning columns in the order
 * NewsField.getCreateSQL declares them, so indices 0, 1 and 2 are id, title and content.
 * getLasterId and getNewsFavor both pick the highest id, which NewsField describes as the
 * publishing order. Read errors are logged and a default (null, 0 or an empty list) is returned.
 */
package com.talrivel.call.db;

import android.content.Context;
import android.database.Cursor;

import com.talrivel.call.utils.Log;

import java.util.ArrayList;

public class NewsDAO extends FeixunDAO {
	
	public NewsDAO(Context context) {
		super(context); 
	}
	
	
	/**
	 * 保存一条公告，包括标题与正文
	 * @param bean
	 */
	public void insert(NewsBean bean) {
		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO ").append(NewsField.TABLE_NAME).append('(');
		sql.append(NewsField.ID).append(',');
		sql.append(NewsField.TITLE).append(',');
		sql.append(NewsField.CONTENT).append(") values(?,?,?)");
		// id is declared UNIQUE NOT NULL, so inserting an id that is already stored violates that
		// constraint. What follows depends on how execSQL handles the failure.
		Object[] values = { bean.getNewsId(), bean.getTitle(),bean.getContent() };
		super.execSQL(sql.toString(), values);
	}
	
	/**
	 * 插入一条公告的标题。
	 * @param bean
	 */
	public void insertTitle(NewsBean bean) {
		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO ").append(NewsField.TABLE_NAME).append('(');
		sql.append(NewsField.ID).append(',');
		sql.append(NewsField.TITLE).append(") values(?,?)");
		// Leaves content NULL; updateContentById can set it afterwards using the same id.
		Object[] values = { bean.getNewsId(),bean.getTitle()};
		super.execSQL(sql.toString(), values);
	}
	/**
	 * 插入一条公告的标题。
	 * @param id
	 * @param title
	 */
	public void insertTitle(int id, String title) {
		// Wraps the two values in a NewsBean so that the single-bean overload builds the
		// statement.
		NewsBean bean = new NewsBean();
		bean.setNewsId(id);
		bean.setTitle(title);
		insertTitle(bean);
	}
	
	/**
	 * 插入一条公告，包括标题与正文
	 * @param id
	 * @param title
	 * @param content
	 */
	public void insertTitle(int id, String title,String content) {
		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO ").append(NewsField.TABLE_NAME).append('(');
		sql.append(NewsField.ID).append(',');
		sql.append(NewsField.TITLE).append(',');
		sql.append(NewsField.CONTENT).append(") values(?,?,?)");
		// Despite the overload name, this writes all three columns with the same statement as
		// insert(NewsBean).
		Object[] values = { id,title,content};
		super.execSQL(sql.toString(), values);
	}
	
	/**
	 * 根据标题ID，更新正文内容。
	 * @param bean
	 */
	public void updateContentById(NewsBean bean) {
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE ").append(NewsField.TABLE_NAME);
		sql.append(" SET ").append(NewsField.CONTENT);
		sql.append("=? WHERE ").append(NewsField.ID);
		sql.append("=?");
		// content is bound first and the id second, matching the SET placeholder and then the
		// WHERE placeholder. If no row has this id, nothing changes.
		Object[] values = { bean.getContent(),bean.getNewsId() };
		super.execSQL(sql.toString(), values);
	}
	
	/**
	 * 获取数据库t_news中最大id的新闻
	 * @return
	 */
	public NewsBean getNewsFavor() {
		Cursor cursor = null;
		NewsBean bean = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT * ");
			sql.append(" FROM ").append(NewsField.TABLE_NAME);
			sql.append(" ORDER BY ").append(NewsField.ID);
			// Descending order with LIMIT 1 keeps only the row with the largest id. An empty table
			// leaves bean null.
			sql.append(" DESC  LIMIT 1");
			 
			cursor = super.rawQuery(sql.toString(), null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					bean = new NewsBean();
					bean.setNewsId(cursor.getInt(0));
					bean.setTitle(cursor.getString(1));
					bean.setContent(cursor.getString(2));
				}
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
	 * 查询所有的公告，按照ID降序排序
	 * @return
	 */
	public ArrayList<NewsBean> getNewsList(){
		Cursor cursor = null;
		ArrayList<NewsBean> datas = new ArrayList<NewsBean>();
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT * ");
			sql.append(" FROM ").append(NewsField.TABLE_NAME);
			sql.append(" ORDER BY ").append(NewsField.ID);
			// Orders newest first by id. An empty table or a failed query gives an empty list,
			// never null.
			sql.append(" DESC");
			cursor = super.rawQuery(sql.toString(), null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					NewsBean newsBean = new NewsBean();
							newsBean.setNewsId(cursor.getInt(0));
							newsBean.setTitle(cursor.getString(1));
							newsBean.setContent(cursor.getString(2));
					datas.add(newsBean);
				}
			}
		} catch (Exception e) {
			Log.e(getClass(), e);
		} finally {
			
			if (cursor != null)
				try { cursor.close(); } catch (Exception e) { }
		}
		
		return datas;
	}
	
	
	/**
	 * 从本地库t_news获取最后一条公告的id
	 * @return
	 */
	public int getLasterId(){
		int newsId = 0;
		Cursor cursor = null;
		
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ").append(NewsField.ID);
			sql.append(" FROM ").append(NewsField.TABLE_NAME);
			sql.append(" ORDER BY ").append(NewsField.ID);
			sql.append(" DESC LIMIT 1");
			
			cursor = super.rawQuery(sql.toString(), null);
			if (cursor != null) {
				// With no rows, newsId stays 0, so callers cannot tell an empty table apart from a
				// stored id of 0.
				if (cursor.moveToFirst()) 
					newsId =  cursor.getInt(0);
				
			}
		} catch (Exception e) {
			Log.e(getClass(), e);
		} finally {
			
			if (cursor != null)
				try { cursor.close(); } catch (Exception e) { }
		}
		return newsId;
	}
	public void deleteAll() {
		super.deleteAll(NewsField.TABLE_NAME);
	}
	
	
	

	/**
	 * Reads the t_config table, not the news table. It returns the second column of the first row
	 * whose key matches, or null if none matches or the query fails.
	 */
	public String getValueByKey(String key) {
		Cursor cursor = null;
		String value = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("select * from ").append("t_config");
			sql.append(" where ").append("key");
			sql.append("=?");
			String[] valueArr = { key };
			cursor = super.rawQuery(sql.toString(), valueArr);
			if (cursor != null) {
				if (cursor.moveToNext()) 
					value = cursor.getString(1);
			}
		} catch (Exception e) {
			Log.e(getClass(), e);
		} finally {
			
			if (cursor != null)
				try { cursor.close(); } catch (Exception e) { }
		}
		return value;
	}
}
