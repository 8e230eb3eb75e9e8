/*
 * Cycles through every feed item gathered so far, drawing one on the canvas every delayMs. When
 * there are none it draws a placeholder message. Each FeedUpdater adds items through setItems,
 * while run loops forever on the rotator's own thread.
 */
package app.rss;

import java.util.Vector;

public final class NewsRotator implements Runnable {
	private Vector items = null;
	
	private NewsCanvas canvas = null;
	
	private boolean running = false;
	
	/**
	 * Display time per item in milliseconds; loadDelay replaces it with refrashDelay seconds times
	 * 1000, so 7 gives 7000.
	 */
	private int delayMs = 5000;
	
	private int index = 0;
	
	public NewsRotator(NewsCanvas canvas) {
		this.canvas = canvas;
		items = new Vector();
		loadDelay();
	}
	
	public final void loadDelay() {
		String value = null;
		value = MidletMain.settings.getValue("isViewInited", "Settings");
		System.out.println("Is inited: "+value);
		if (value != null) {
			if (value.hashCode() == "true".hashCode()) {
				value = MidletMain.settings.getValue("refrashDelay", "Settings");
				delayMs = Integer.parseInt(value)*1000;
			}
		}
	}
	
	public final void setItems(Vector items) {
		// Index set to the old count: the next pass shows the first new item, wrapping to 0 when
		// nothing was added. An item that is shown already is not added again.
		index = this.items.size();
		for (int i=0;i<items.size();i++) {
			// contains compares by equals, so an item equal to a stored one is skipped.
			if (!this.items.contains(items.elementAt(i))) {
				this.items.addElement(items.elementAt(i));
			}
		}
	}
	
	public final void run() {
		while (true) {
			FeedItem item = null;
			// While the list is empty a new placeholder item is built on each pass.
			if (items.size() == 0) {
				item = new FeedItem();
				item.title = "Нет новости для отображения";
				item.description = "Подключите один или несколько источников RSS для просмотра горячих новостей";
			} else {
				if (index >= items.size()) {
					index=0;
				}
				item = ((FeedItem)items.elementAt(index));
				index++;
			}
			canvas.drawText(item.title, item.description);
			// drawText already flushes, so this draws the same buffer a second time.
			canvas.flushGraphics();
			try {
				Thread.sleep(delayMs);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
	}
	
}
