package com.lanvaro.douban;

/**
 * 申请授权时的权限范围
 */
public enum RequestGrantScope {
	BASIC_COMMON_SCOPE("douban_basic_common"),
	BASIC_NOTE_SCOPE("douban_basic_note"),
	SHUO_READ_SCOPE("shuo_basic_r"),
	SHUO_WRITE_SCOPE("shuo_basic_w"),
	BOOK_READ_SCOPE("book_basic_r"),
	EVENT_READ_SCOPE("event_basic_r"),
	EVENT_WRITE_SCOPE("event_basic_w"),
	MAIL_READ_SCOPE("community_advanced_doumail_r"),
	MAIL_WRITE_SCOPE("community_advanced_doumail_w"),
	MOVIE_READ_SCOPE("movie_basic_r"),
	MUSIC_READ_SCOPE("music_basic_r");

	private final String value;

	RequestGrantScope(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
