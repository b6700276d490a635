/*
 * Fetches the body of one fixed URL over a connection obtained from HttpProcessor and wraps the
 * outcome in a result object instead of throwing. doWorkRtnBaseObject returns the body as a
 * string, and doWorkRtnJsonObject parses it into a JSONObject. Both read the whole stream line by
 * line, flag an empty body separately, and turn failures into a cleared talkingSuccess flag plus
 * one of the message constants. The result classes are inner (non-static) classes, so outside code
 * can only create them through an HTTPostman instance.
 */
package com.selvonia.common.util;

import com.selvonia.util.HttpProcessor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URLConnection;

import org.json.JSONObject;

public class HTTPostman {

	private static final String NETWORK_TIMEOUT = "网络连接超时，请切换到健康的网络";
	private static final String NETWORK_EXCEPTION = "网络连接异常，请检查网络状况";
	private static final String NETWORK_PROCESS_EXCEPTION = "获取网络数据错误，请联系客户人员";
	public static final String JSON_MESSAGE_ERROR ="解析数据错误，请稍后再试";
	public static final String RTN_MESSAGE_ERROR = "返回数据异常，请联系客户人员";
	/**
	 * Set once by the constructor; each call to either doWork method opens a new connection to it.
	 */
	private String url;

	public HTTPostman(String url) {
		this.url = url;
	}

	/**
	 * On success talkingSuccess stays true and either data is set or isEmptyMessage is true; on
	 * failure data stays null and only the flag and message are set.
	 */
	public BaseRtnMessage doWorkRtnBaseObject() {
		BaseRtnMessage baseRtnMessage = new BaseRtnMessage();
		BufferedReader br = null;
		StringBuffer strResult = new StringBuffer();

		try {
			URLConnection urlConn = HttpProcessor.assembleConnect(url);
			br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			String line = "";
			// readLine drops line terminators, so a body of "a\nb" is stored as "ab".
			while ((line = br.readLine()) != null) {
				strResult.append(line);
			}
			if (!"".equals(strResult.toString())) {
				baseRtnMessage.setData(strResult.toString());
			} else {
				baseRtnMessage.setEmptyMessage(true);
			}
		} catch (SocketTimeoutException e) {
			baseRtnMessage.setTalkingSuccess(false);
			baseRtnMessage.setTalkingErrMessage(NETWORK_TIMEOUT);
			return baseRtnMessage;
		} catch (IOException e) {
			baseRtnMessage.setTalkingSuccess(false);
			baseRtnMessage.setTalkingErrMessage(NETWORK_EXCEPTION);
			return baseRtnMessage;
		} catch (Exception e) {
			baseRtnMessage.setTalkingSuccess(false);
			baseRtnMessage.setTalkingErrMessage(NETWORK_PROCESS_EXCEPTION);
			return baseRtnMessage;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return baseRtnMessage;
	}

	public JsonRtnMessage doWorkRtnJsonObject() {
		JsonRtnMessage jsonRtnMessage = new JsonRtnMessage();
		BufferedReader br = null;
		StringBuffer strResult = new StringBuffer();

		try {
			URLConnection urlConn = HttpProcessor.assembleConnect(url);
			br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			String line = "";
			while ((line = br.readLine()) != null) {
				strResult.append(line);
			}
			if (!"".equals(strResult.toString())) {
				// A body that is not a JSON object makes this constructor throw JSONException, a
				// RuntimeException, which lands in the generic Exception branch below and yields
				// NETWORK_PROCESS_EXCEPTION.
				JSONObject rtnObj = new JSONObject(strResult.toString());
				jsonRtnMessage.setData(rtnObj);
			} else {
				jsonRtnMessage.setEmptyMessage(true);
			}
		} catch (SocketTimeoutException e) {
			jsonRtnMessage.setTalkingSuccess(false);
			jsonRtnMessage.setTalkingErrMessage(NETWORK_TIMEOUT);
			return jsonRtnMessage;
		} catch (IOException e) {
			jsonRtnMessage.setTalkingSuccess(false);
			jsonRtnMessage.setTalkingErrMessage(NETWORK_EXCEPTION);
			return jsonRtnMessage;
		} catch (Exception e) {
			jsonRtnMessage.setTalkingSuccess(false);
			jsonRtnMessage.setTalkingErrMessage(NETWORK_PROCESS_EXCEPTION);
			return jsonRtnMessage;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return jsonRtnMessage;
	}

	public class BaseRtnMessage extends RtnMessage {
		private String data;

		public String getData() {
			return data;
		}

		public void setData(String data) {
			this.data = data;
		}

	}

	public class JsonRtnMessage extends RtnMessage {
		private JSONObject data;

		public JSONObject getData() {
			return data;
		}

		public void setData(JSONObject data) {
			this.data = data;
		}

	}

	/**
	 * Shared status for both result types. The defaults mean success with a non-empty body until a
	 * doWork method changes them, and an empty body still reports talkingSuccess as true.
	 */
	private class RtnMessage {
		private boolean talkingSuccess = true;
		private boolean isEmptyMessage = false;

		private String talkingErrMessage = "";

		public boolean isTalkingSuccess() {
			return talkingSuccess;
		}

		public void setTalkingSuccess(boolean talkingSuccess) {
			this.talkingSuccess = talkingSuccess;
		}

		public String getTalkingErrMessage() {
			return talkingErrMessage;
		}

		public void setTalkingErrMessage(String talkingErrMessage) {
			this.talkingErrMessage = talkingErrMessage;
		}

		public boolean isEmptyMessage() {
			return isEmptyMessage;
		}

		public void setEmptyMessage(boolean isEmptyMessage) {
			this.isEmptyMessage = isEmptyMessage;
		}
	}
}
