/*
 * Mutable holder for three strings, a send number, a result and a mobile number, each read and
 * written only through its own getter and setter.
 */
package com.selvonia.entity;

public class SMSendEntity
{
	private String SendNum;
	private String Result;
	private String MobileNum;
	
	public String getSendNum()
	{
		return SendNum;
	}
	public void setSendNum(String sendNum)
	{
		SendNum = sendNum;
	}
	public String getResult()
	{
		return Result;
	}
	public void setResult(String result)
	{
		Result = result;
	}
	public String getMobileNum()
	{
		return MobileNum;
	}
	public void setMobileNum(String mobileNum)
	{
		MobileNum = mobileNum;
	}
	
}
