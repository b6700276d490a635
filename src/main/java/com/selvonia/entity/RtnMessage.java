/*
 * Holds one request outcome: a success flag and an untyped payload that callers cast, such as the
 * JSONObject set by HttpProcessor's upload.
 */
package com.selvonia.entity;

/**
 * 服务器返回结果：是否成功及返回的数据
 */
public class RtnMessage {
	private boolean isSuccess;
	private Object rtnObj;

	public boolean getIsSuccess() {
		return isSuccess;
	}

	public void setIsSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public Object getRtnObj() {
		return rtnObj;
	}

	public void setRtnObj(Object rtnObj) {
		this.rtnObj = rtnObj;
	}
}
