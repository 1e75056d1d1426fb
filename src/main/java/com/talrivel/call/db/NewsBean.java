/*
 * Holds one notice's ids, title and content. Only the id that fits the source table gets set; the
 * other keeps its default of 0 or null.
 */
package com.talrivel.call.db;

/**
 * A notice with title and content. Rows of t_news use the int newsId; rows of t_advertise use the
 * text id.
 */
public class NewsBean {
	/**
	 * Stays 0 for beans built by AdvertiseDAO, which sets only the text id.
	 */
	private int newsId;
	private String id;
	private String title;
	private String content;

	public int getNewsId() {
		return newsId;
	}

	public void setNewsId(int newsId) {
		this.newsId = newsId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
