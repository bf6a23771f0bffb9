/*
 * Loads the RSS help items from the "rsshelp" resource file and keeps them in memory. The
 * constructor registers an inner handler with the shared XmlParser and then parses the file, so
 * mRssItemArray is filled during construction. getInstance caches the first instance, and
 * getRssItemArray returns that same live list. If the file is missing or parsing fails, the list
 * stays empty or partial, and the exception is only printed.
 */
package com.mx.garralia.rss;

import com.mx.garralia.MxBrowserProperties;
import com.mx.veldavex.XmlHandlerBase;
import com.mx.veldavex.XmlParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RssHelpParser {
	private File mRssHelpFile;
	private RssDataStructure.RssItem mRssItem;
	private List<RssDataStructure.RssItem> mRssItemArray = new ArrayList<RssDataStructure.RssItem>();

	private static RssHelpParser mRssHelpRparse = null;

	public RssHelpParser() {
		XmlParser parser = XmlParser.getInstance();
		MyRssHelpHandler rssHelpHandler = new MyRssHelpHandler("rsshelp");
		parser.addHandler(rssHelpHandler);
		try {
			mRssHelpFile = new File(MxBrowserProperties.getInstance()
					.getResourceFileName("rsshelp"));
			if (mRssHelpFile != null && mRssHelpFile.exists()) {
				FileInputStream in = new FileInputStream(mRssHelpFile);
				try {
					parser.parse(in);
				} finally {
					// Closed in finally so the stream is released even when parse throws.
					in.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static RssHelpParser getInstance() {
		if (mRssHelpRparse == null) {
			mRssHelpRparse = new RssHelpParser();
		}
		return mRssHelpRparse;
	}

	public List<RssDataStructure.RssItem> getRssItemArray() {
		return mRssItemArray;
	}

	class MyRssHelpHandler extends XmlHandlerBase {
		protected MyRssHelpHandler(String tagName) {
			super(tagName);
		}

		@Override
		public void doParse(XmlPullParser xmlpull, int eventCode) {
			String tag = null;

			if (eventCode == XmlPullParser.START_TAG) {
				tag = xmlpull.getName();
				if (tag.equals("item")) {
					mRssItem = new RssDataStructure.RssItem();
				} else if (tag.equals("title")) {
					try {
						mRssItem.title = xmlpull.nextText();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else if (tag.equals("desc")) {
					try {
						mRssItem.description = xmlpull.nextText();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else if (eventCode == XmlPullParser.END_TAG) {
				if (xmlpull.getName().equalsIgnoreCase("item")) {
					mRssItemArray.add(mRssItem);
				}
			}
		}
	}
}
