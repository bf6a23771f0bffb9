package com.mx.garralia.rss;

import java.util.ArrayList;

/**
 * Plain holders for the rows of the channel and channel_item tables, for a parsed feed item and
 * for an entry of rsshelp.xml (which fills only title and description).
 */
public class RssDataStructure {

	public static class RssItem {
		public long id;
		public String title;
		public String url;
		public String description;
		/** Milliseconds; 0 when the feed gave no readable date. */
		public long pubDate;
		public boolean read;
	}

	public static class RssChannelData {
		public long id;
		public String title;
		public String url;
		public boolean addWidget;
		public int unreadCount;
		public ArrayList<RssItem> items = new ArrayList<RssItem>();
	}
}
