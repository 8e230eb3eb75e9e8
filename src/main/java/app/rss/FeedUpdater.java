/*
 * Periodically downloads one feed, converts its text encoding, parses it into items, records each
 * item in the shared history store under the feed's section and hands the items to the shared
 * rotator. The run loop calls fetchFeed and then sleeps intervalMs until stopped is set. Each
 * fetch reports progress through reportState with 2 while loading, 3 when the download returns
 * null and 1 after publishing.
 */
package app.rss;

import javax.microedition.lcdui.Display;

public final class FeedUpdater implements Runnable {
	
	private int intervalMs = 0;
	
	String feedUrl = null;
	
	/**
	 * Volatile so a write from another thread is seen by run, which checks it only before each
	 * fetch, after the previous sleep.
	 */
	volatile boolean stopped = true;
	
	private HttpFetcher downloader = null;
	private RssParser parser = null;
	ItemList items = null;
	
	private EncodingConverter decoder = null;
	
	/**
	 * Last value given to reportState: 0 before any fetch, then 2, 3 or 1.
	 */
	int state = 0;
	
	private int disconnectMode = 0;
	
	public FeedUpdater(String feedUrl,int intervalMs,ScreenManager screens) {
		this.feedUrl = feedUrl;
		downloader = new HttpFetcher(feedUrl);
		parser = new RssParser();
		
		this.intervalMs = intervalMs;
		stopped = false;
		
		decoder = new EncodingConverter();
	}
	
	public final void fetchFeed() {
		System.out.println(feedUrl);
		
		String value = null;
		value = MidletMain.settings.getValue("isNetworkInited", "Settings");
		System.out.println("Is inited: "+value);
		// disconnectMode is replaced only when isNetworkInited is "true" (compared by hashCode);
		// otherwise the value from an earlier fetch stays.
		if (value != null) {
			if (value.hashCode() == "true".hashCode()) {
				value = MidletMain.settings.getValue("disconnectOptions", "Settings");
				disconnectMode = Integer.parseInt(value);
			}
		}
		
		reportState(2);
		
		String s = null;
		s = downloader.load();
		
		if (s == null) {
			reportState(3);
			return;
		}
		
		String items_str = null;
		items_str = decoder.convertEncoding(s);
		
		// Drops references to the large strings early so their memory can be reclaimed during
		// parsing.
		s = null;
		
		items = parser.parse(items_str);
		System.out.println("Items: "+items.items.size());
		
		items_str = null;
		
		FeedItem item = null;
		for (int i=0;i < items.items.size();i++) {
			item = (FeedItem)items.items.elementAt(i);
			MidletMain.history.setValue(String.valueOf(item.hashCode()), item.key(), feedUrl);
		}
		
		// The rotator keeps the items of every feed and adds only those it does not hold yet.
		MidletMain.rotator.setItems(items.items);
		
		System.out.println("Published. ");
		reportState(1);
	}
	
	private void reportState(int state) {
		this.state = state;
		// Mode 1 removes the notifier entry and vibrates only on success (state 1), mode 2 only on
		// failure (state 3); any other mode just redraws.
		switch (disconnectMode) {
			case 1:
				if (state == 1) {
					MidletMain.notifier.remove(feedUrl);
					Display.getDisplay(MidletMain.app).vibrate(MidletMain.successDelay);
				}
			break;
			case 2:
				if (state == 3) {
					MidletMain.notifier.remove(feedUrl);
					Display.getDisplay(MidletMain.app).vibrate(MidletMain.failedDelay);
				}
			break;
		}
		MidletMain.screens.updateScreen();
	}
	
	public final void run() {
		while (!stopped) {
			fetchFeed();
			try {
				Thread.sleep(intervalMs);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
	}
}
