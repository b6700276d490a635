package com.selvonia.message.service;

/**
 * 消息
 */
public class Message {
	// 主键
	public final static String REC_ID = "rec_id";
	// 消息标题
	public final static String MESSAGE_TITLE = "message_title";
	// 消息内容
	public final static String MESSAGE_CONTENT = "message_content";
	// 消息日期
	public final static String MESSAGE_DATE = "message_date";
	// 用户ID
	public final static String USER_ID = "user_id";
}
