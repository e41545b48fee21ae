/*
 * Extracts text from server XML with a pull parser. parse walks every event and either collects
 * the text of each matching tag or, when index is given, enters each matching tag and collects the
 * text of its direct child at that position. On error it logs and returns whatever it has
 * collected so far, so callers get a possibly empty list, never null.
 */
package com.valrotec.setting;

import android.util.Xml;

import com.valrotec.utils.LogUtil;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 解析服务器返回的 XML
 */
public class AnalysisXML {

	/** 第一个 tag 的内容，没有则返回 null */
	public static String parseResponseXML(String xml, String tag) {
		List<String> list = parse(xml, tag, -1);
		return list.size() > 0 ? list.get(0) : null;
	}

	/**
	 * 每个 tag 的内容；isSize 为 true 时取每个 tag 下第 index 个尺寸（0 最大）
	 */
	public static List<String> parseResponseXML(String xml, String tag,
			int index, boolean isSize) {
		return parse(xml, tag, isSize ? index : -1);
	}

	public String paramXml(String xml, String tag) {
		return parseResponseXML(xml, tag);
	}

	private static List<String> parse(String xml, String tag, int index) {
		List<String> list = new ArrayList<String>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			int depth = -1;
			int child = 0;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					if (depth < 0 && tag.equals(parser.getName())) {
						if (index < 0) {
							list.add(parser.nextText());
						} else {
							depth = parser.getDepth();
							child = 0;
						}
					} else if (depth >= 0 && parser.getDepth() == depth + 1
							&& child++ == index) {
						list.add(parser.nextText());
					}
				} else if (event == XmlPullParser.END_TAG
						&& parser.getDepth() == depth) {
					depth = -1;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			LogUtil.e("parse " + tag + " " + e);
		}
		return list;
	}
}
