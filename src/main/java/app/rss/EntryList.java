/*
 * Each method scans the vector in order and matches an updater when its feedUrl has the same
 * hashCode as the given id. remove first sets the updater's stopped flag and then drops it.
 * refresh runs fetchFeed on the caller's thread, and find returns the first match or null.
 */
package app.rss;

import java.util.Vector;

// holds the FeedUpdater instances, looked up by feed URL
public final class EntryList {

	/**
	 * Holds FeedUpdater objects, which every method casts on read.
	 */
	Vector entries = new Vector();

	public final void remove(String id) {
		FeedUpdater item = null;
		for (int i = 0; i < entries.size(); i++) {
			item = (FeedUpdater)entries.elementAt(i);
			if (item.feedUrl.hashCode() == id.hashCode()) {
				item.stopped = true;
				entries.removeElementAt(i);
			}
		}
	}


	public final boolean contains(String id) {
		FeedUpdater item = null;
		for (int i = 0; i < entries.size(); i++) {
			item = (FeedUpdater)entries.elementAt(i);
			if (item.feedUrl.hashCode() == id.hashCode()) {
				return true;
			}
		}
		return false;
	}


	public final void refresh(String id) {
		FeedUpdater item = null;
		for (int i = 0; i < entries.size(); i++) {
			item = (FeedUpdater)entries.elementAt(i);
			if (item.feedUrl.hashCode() == id.hashCode()) {
				item.fetchFeed();
			}
		}
	}


	public final FeedUpdater find(String id) {
		FeedUpdater item = null;
		for (int i = 0; i < entries.size(); i++) {
			item = (FeedUpdater)entries.elementAt(i);
			if (item.feedUrl.hashCode() == id.hashCode()) {
				return item;
			}
		}
		return null;
	}
}
