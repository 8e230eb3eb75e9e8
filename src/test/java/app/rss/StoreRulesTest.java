/*
 * Checks the storage building blocks on their own: ConfigStore keys grouped by section and its
 * serialize/deserialize round trip, StringCodec's printable encoding and UTF-8 decoding,
 * VersionParser's header parsing, and RecordTextStore writing and rereading text. Only the record
 * store test starts the host.
 */
package app.rss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the stores rest on: ConfigStore's sections, the text codec, the records' header parser
 * and the chunked record store.
 */
public class StoreRulesTest {

	@Test
	public void configStoreKeepsEachValueInItsSection() {
		ConfigStore store = new ConfigStore("test", true);
		store.setValue("a", "1", "first");
		store.setValue("b", "2", "second");
		store.setValue("c", "3", "first");
		// updateValue replaces the existing "a" in "first", and below it creates the missing
		// section "third".
		store.updateValue("a", "4", "first");
		store.updateValue("d", "5", "third");
		// Sections and keys come back in the order they were first written.
		assertArrayEquals(new String[] {"first", "second", "third"}, store.getSections());
		assertArrayEquals(new String[] {"a", "c"}, store.getValues("first"));
		assertEquals("4", store.getValue("a", "first"));
		assertNull(store.getValue("a", "second"));
		// An unknown section gives an empty array, not null.
		assertEquals(0, store.getValues("none").length);

		// Removing a section drops its keys and leaves the other sections as they were.
		store.removeSection("first", true);
		assertArrayEquals(new String[] {"second", "third"}, store.getSections());
		assertNull(store.getValue("c", "first"));
		assertEquals("2", store.getValue("b", "second"));
	}

	@Test
	public void configStoreRoundTripKeepsCyrillicQuotesEqualsAndLineBreaks() {
		ConfigStore store = new ConfigStore("test", true);
		// The section name holds '?' and '=', and the value holds quotes and '%', none of which
		// may break the serialized form.
		store.setValue("NewsTitle", "Новости \"дня\" = 100%", "http://127.0.0.1/a?x=1");
		store.setValue("k", "v", "[раздел]");
		store.setValue("text", "первая\n\nтретья", "[раздел]");
		ConfigStore copy = new ConfigStore("test", true);
		copy.deserialize(store.serialize());
		assertEquals("Новости \"дня\" = 100%", copy.getValue("NewsTitle", "http://127.0.0.1/a?x=1"));
		assertEquals("v", copy.getValue("k", "[раздел]"));
		assertEquals("первая\n\nтретья", copy.getValue("text", "[раздел]"));
		// Serializing the copy gives the same text, so a round trip is stable.
		assertEquals(store.serialize(), copy.serialize());
	}

	@Test
	public void codecGivesPlainAsciiWithoutQuotes() {
		String text = "Ёжик \"в тумане\" 50%\n[x]=y";
		String encoded = StringCodec.encode(text);
		for (int i = 0; i < encoded.length(); i++) {
			char chr = encoded.charAt(i);
			// Every encoded char must lie between ' ' and '~' and must not be '"'.
			assertTrue(encoded, chr >= ' ' && chr <= '~' && chr != '"');
		}
		assertEquals(text, StringCodec.decode(encoded));
	}

	@Test
	public void fromUtf8DecodesOneBytePerChar() throws Exception {
		byte[] bytes = "Привет, world".getBytes("UTF-8");
		String raw = "";
		// Builds a string with one char per UTF-8 byte, each in 0..255, which is the input
		// fromUtf8 expects.
		for (int i = 0; i < bytes.length; i++) {
			raw += (char)(bytes[i] & 0xFF);
		}
		assertEquals("Привет, world", StringCodec.fromUtf8(raw));
	}

	@Test
	public void headerWithADottedVersionGivesItsName() {
		// A header with a dotted version gives its quoted name; text without that shape comes back
		// unchanged.
		assertEquals("App", VersionParser.parseHeader("\"App\" abc-vers1.2.3<small1.0, N/A q=N/A\",N/A,2009xx"));
		assertEquals("plain record", VersionParser.parseHeader("plain record"));
	}

	@Test
	public void recordTextStoreSpreadsTextOverRecordsAndReplacesIt() throws Exception {
		Host.start();
		RecordTextStore store = new RecordTextStore("rules");
		StringBuffer text = new StringBuffer();
		// Grows the text to at least 3000 chars so it is spread over several records.
		for (int i = 0; text.length() < 3000; i++) {
			text.append("строка ").append(i).append(";");
		}
		store.write(text.toString());
		assertEquals(text.toString(), store.read(-1));

		store.write("a shorter text");
		// A new store of the same name reads the shorter text, so each write fully replaces the
		// stored text and nothing of the longer one is left.
		assertEquals("a shorter text", new RecordTextStore("rules").read(-1));
	}
}
