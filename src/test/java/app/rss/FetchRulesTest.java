/*
 * Checks the pieces a feed load rests on without the screens. The RSS parser and its tag
 * stripping, the encoding converter's choice of decoding and the fetcher's redirect handling are
 * tested on their own. The updater list is checked for lookup, refresh and removal by URL. Only
 * the fetcher and list tests start the host, since they need its stub server and
 * MidletMain.screens.
 */
package app.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules a feed's load rests on: the parser and tag stripper, the encodings, the fetcher and
 * the list of updaters.
 */
public class FetchRulesTest {

	/**
	 * Gives one char per byte, from 0 to 255, the form the fetched text takes before conversion.
	 */
	private static String bytesAsChars(String text, String encoding) throws Exception {
		byte[] bytes = text.getBytes(encoding);
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			out.append((char)(bytes[i] & 0xFF));
		}
		return out.toString();
	}

	@Test
	public void parserCutsItemsAndStripsTags() {
		// A newline in a title becomes a space, tags are stripped from descriptions, and an item
		// without a description gets "".
		ItemList list = new RssParser().parse("<rss><channel><title>Channel</title>"
				+ "<item><title>First\nline</title><link>http://a/1</link><description><p>Some <b>bold</b> text</p></description></item>"
				+ "<item><title>Second</title><link>http://a/2</link></item>"
				+ "<item><title>Third</title><link>http://a/3</link><description>Plain</description></item>"
				+ "</channel></rss>");
		assertEquals(3, list.items.size());
		FeedItem first = (FeedItem)list.items.elementAt(0);
		assertEquals("First line", first.title);
		assertEquals("http://a/1", first.link);
		assertEquals("Some bold text", first.description);
		assertEquals("", ((FeedItem)list.items.elementAt(1)).description);
		assertEquals("Plain", ((FeedItem)list.items.elementAt(2)).description);
	}

	@Test
	public void converterFollowsTheDeclaredEncoding() throws Exception {
		EncodingConverter converter = new EncodingConverter();
		String text = "<t>Ёлка и ёж: Погода, ясно</t>";
		// A declared UTF-8 or windows-1251 header decodes the bytes back to the Cyrillic text.
		// Text with no header, or declared ISO-8859-1, comes back unchanged. An unknown encoding
		// gives null.
		assertEquals("<?xml encoding=\"UTF-8\"?>" + text,
				converter.convertEncoding(bytesAsChars("<?xml encoding=\"UTF-8\"?>" + text, "UTF-8")));
		assertEquals("<?xml encoding=\"windows-1251\"?>" + text,
				converter.convertEncoding(bytesAsChars("<?xml encoding=\"windows-1251\"?>" + text, "windows-1251")));
		assertEquals("<t>\u00e9</t>", converter.convertEncoding("<t>\u00e9</t>"));
		assertEquals("<?xml encoding=\"ISO-8859-1\"?>\u00e9", converter.convertEncoding("<?xml encoding=\"ISO-8859-1\"?>\u00e9"));
		assertNull(converter.convertEncoding("<?xml encoding=\"KOI-8\"?>"));
	}

	@Test
	public void fetcherFollowsAnHttpHeaderValue() throws Exception {
		Host.start();
		// /moved answers with a Location header pointing at /agent, which echoes the User-Agent.
		// The result is the default agent setting, so the fetcher followed the header and sent
		// that value.
		assertEquals("NanoRSS/1.0", new HttpFetcher(Host.agentUrl("/moved")).load());
	}

	@Test
	public void entryListFindsRefreshesAndRemovesByUrl() throws Exception {
		Host.start();
		EntryList list = new EntryList();
		FeedUpdater first = new FeedUpdater(Host.feedUrl("/rss/index.rss"), 1000, MidletMain.screens);
		FeedUpdater second = new FeedUpdater(Host.feedUrl("/rss/index.xml"), 1000, MidletMain.screens);
		list.entries.addElement(first);
		list.entries.addElement(second);
		assertSame(second, list.find(Host.feedUrl("/rss/index.xml")));
		assertNull(list.find("http://127.0.0.1/none"));

		// Refreshing one URL loads only that updater; the other stays at state 0.
		list.refresh(Host.feedUrl("/rss/index.xml"));
		assertEquals(1, second.state);
		assertEquals(0, first.state);

		list.remove(Host.feedUrl("/rss/index.rss"));
		assertTrue(first.stopped);
		assertFalse(list.contains(Host.feedUrl("/rss/index.rss")));
		assertTrue(list.contains(Host.feedUrl("/rss/index.xml")));
	}
}
