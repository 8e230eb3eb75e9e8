package app.rss;

/**
 * One parsed feed entry; every field stays null until the parser fills it.
 */
public final class FeedItem {
	public String title = null;
	public String link = null;
	public String description = null;
}
