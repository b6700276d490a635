/*
 * Plain holder of three int values, text, imageOnName and imageOffName, exposed both as public
 * fields and through getters and setters.
 */
package com.selvonia.common.activity;

public class Indicator {

	public int text;
	public int imageOnName;
	public int imageOffName;
	public int getText() {
		return text;
	}
	public void setText(int text) {
		this.text = text;
	}
	public int getImageOnName() {
		return imageOnName;
	}
	public void setImageOnName(int imageOnName) {
		this.imageOnName = imageOnName;
	}
	public int getImageOffName() {
		return imageOffName;
	}
	public void setImageOffName(int imageOffName) {
		this.imageOffName = imageOffName;
	}
}
