/*
 * Finds each "<item" by plain string search instead of an XML parser. It takes the text between
 * the title, link and description tags and turns line breaks into spaces. Each field is passed
 * through HtmlStripper.stripTags, and the resulting FeedItems are collected into one ItemList.
 */
package app.rss;

import java.util.Vector;

public final class RssParser {

	public final ItemList parse(String xmlData) {
		ItemList list = new ItemList();
		Vector items = new Vector();
		String title = new String();
		String description = new String();
		String link = new String();
		FeedItem item = null;
		int pos = 0;
		int posItem1 = 0;
		int posTitle1 = 0;
		int posLink1 = 0;
		int posDesc1 = 0;
		int posTitle2 = 0;
		int posLink2 = 0;
		int posDesc2 = 0;
		int posEnd = 0;
		// The loop ends when indexOf returns -1. The pos computed from that -1 is never used
		// because the loop condition fails next.
		while (posItem1 != -1) {
			posItem1 = xmlData.indexOf("<item", pos);
			pos = posItem1 + "<item".length();
			// An "<item" at index 0 is not parsed because only positions above zero are taken.
			if (posItem1 > 0) {
				// All six tags are looked up from just after "<item"; a field whose tag is missing
				// before "</item>" is left empty.
				posEnd = xmlData.indexOf("</item>", pos);
				// Without a closing "</item>", the rest of the document counts as the item's end.
				if (posEnd == -1) posEnd = xmlData.length();
				posTitle1 = xmlData.indexOf("<title>", pos);
				posTitle2 = xmlData.indexOf("</title>", pos);
				posLink1 = xmlData.indexOf("<link>", pos);
				posLink2 = xmlData.indexOf("</link>", pos);
				posDesc1 = xmlData.indexOf("<description>", pos);
				posDesc2 = xmlData.indexOf("</description>", pos);
				title = posTitle1 == -1 || posTitle1 > posEnd ? "" : xmlData.substring(posTitle1 + "<title>".length(), posTitle2);
				link = posLink1 == -1 || posLink1 > posEnd ? "" : xmlData.substring(posLink1 + "<link>".length(), posLink2);
				description = posDesc1 == -1 || posDesc1 > posEnd ? "" : xmlData.substring(posDesc1 + "<description>".length(), posDesc2);
				title = replace(title, String.valueOf('\n'), " ");
				title = replace(title, String.valueOf('\r'), " ");
				link = replace(link, String.valueOf('\n'), " ");
				link = replace(link, String.valueOf('\r'), " ");
				description = replace(description, String.valueOf('\n'), " ");
				description = replace(description, String.valueOf('\r'), " ");
				item = new FeedItem();
				item.title = HtmlStripper.stripTags(title);
				item.link = HtmlStripper.stripTags(link);
				item.description = HtmlStripper.stripTags(description);
				items.addElement(item);
			}
		}

		list.items = items;

		System.out.println("XML parsed");
		return list;
	}


	/**
	 * The text is padded with a space on each side so the loop bound, which stops replace.length()
	 * before the end, still reaches the last real character. Example: "a\n" becomes " a\n " and
	 * index 2 is replaced. The padding is stripped at the end.
	 */
	private static String replace(String text, String replace, String replaceWith) {
		text = " " + text + " ";

		for (int i = 0; i < text.length() - replace.length(); i++) {
			String occr = text.substring(i, i + replace.length());
			if (occr.hashCode() == replace.hashCode()) {
				String r1 = text.substring(0, i);
				String r3 = text.substring(i + replace.length(), text.length());
				text = new StringBuffer().append(r1).append(replaceWith).append(r3).toString();
				// The index moves back by the difference in length; for "\n" replaced by " " the
				// difference is zero.
				i -= replace.length() - replaceWith.length();
			}
		}
		text = text.substring(1, text.length()-1);
		return text;
	}
}
