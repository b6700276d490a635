/*
 * Plain data holder for one recommendation record: an id, its time, remaining valid time and
 * status, plus the signed user's name, phone and truck. Every field is a string with a matching
 * getter and setter, and nothing is validated.
 */
package com.selvonia.recommend.entity;

public class Recommend{
	private String recId;  //推介信息ID
	private String recommendTime; //推介时间
	/**
	 * Kept as text like the other fields; nothing here parses it or checks its range, so callers
	 * format and interpret it.
	 */
	private String recommendRemainderTime; //剩余有效时间
	private String recommendStatus; // 推介状态
	private String userName; //签约用户名称
	private String userTel; //签约用户电话
	private String truckNo; //签约卡车信息
	public String getTruckNo() {
		return truckNo;
	}
	public void setTruckNo(String truckNo) {
		this.truckNo = truckNo;
	}
	public String getUserTel() {
		return userTel;
	}
	public void setUserTel(String userTel) {
		this.userTel = userTel;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getRecommendStatus() {
		return recommendStatus;
	}
	public void setRecommendStatus(String recommendStatus) {
		this.recommendStatus = recommendStatus;
	}
	public String getRecommendRemainderTime() {
		return recommendRemainderTime;
	}
	public void setRecommendRemainderTime(String recommendRemainderTime) {
		this.recommendRemainderTime = recommendRemainderTime;
	}
	public String getRecommendTime() {
		return recommendTime;
	}
	public void setRecommendTime(String recommendTime) {
		this.recommendTime = recommendTime;
	}
	public String getRecId() {
		return recId;
	}
	public void setRecId(String recId) {
		this.recId = recId;
	}
}
