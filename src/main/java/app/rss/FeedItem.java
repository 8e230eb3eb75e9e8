package app.rss;

/**
 * One parsed feed entry; every field stays null until the parser fills it.
 */
public final class FeedItem {
	public String title = null;
	public String link = null;
	public String description = null;
	
	/**
	 * Items with the same title, link and description are the same news.
	 */
	public boolean equals(Object other) {
		return other instanceof FeedItem && key().equals(((FeedItem)other).key());
	}
	
	public int hashCode() {
		return key().hashCode();
	}
	
	/**
	 * The item as history stores it: "title::link||description".
	 */
	String key() {
		return title + "::" + link + "||" + description;
	}
}
