/*
 * Walks the SMS reply XML with a pull parser and copies the text of SendNum, Result and MobileNum
 * elements into a new SMSendEntity. Names are matched without regard to case, later text for the
 * same name overwrites earlier text, and other elements are ignored.
 */
package com.selvonia.util;

import android.util.Xml;

import com.selvonia.entity.SMSendEntity;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * 短信接口返回的XML转换
 */
public class XMLConvertor {

	/**
	 * 将短信接口返回的XML转换为短信发送结果
	 * @return 发送结果，XML为空或无法解析时返回null
	 */
	public static SMSendEntity assembleSMSendEntity(String xml) {
		if (xml == null) {
			return null;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			SMSendEntity entity = new SMSendEntity();
			String name = null;
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type == XmlPullParser.START_TAG) {
					// name tracks the most recently opened element, and an end tag clears it, so
					// text between a closing tag and the next opening tag is ignored.
					name = parser.getName();
				} else if (type == XmlPullParser.END_TAG) {
					name = null;
				} else if (type == XmlPullParser.TEXT && name != null) {
					// Surrounding whitespace is trimmed, so whitespace-only text under a matching
					// tag sets an empty string.
					String text = parser.getText().trim();
					if ("SendNum".equalsIgnoreCase(name)) {
						entity.setSendNum(text);
					} else if ("Result".equalsIgnoreCase(name)) {
						entity.setResult(text);
					} else if ("MobileNum".equalsIgnoreCase(name)) {
						entity.setMobileNum(text);
					}
				}
			}
			return entity;
		} catch (Exception e) {
			// Any parse error returns null rather than a partly filled entity.
			return null;
		}
	}
}
