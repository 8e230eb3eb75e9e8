/*
 * Holds parsed feed items in a Vector that other classes read and fill directly.
 */
package app.rss;

import java.util.Vector;

public final class ItemList {
	Vector items = new Vector();
	
	public ItemList() {
		
	}
}
