/*
 * Keeps an INI-like configuration as one ordered vector of ConfigItem entries, where a section
 * header item has a null key and value and is followed by that section's key items. Lookups
 * compare section and key strings through their hashCode values. setValue and updateValue call
 * each other and addSection so that a missing section or key is created before it is written.
 * serialize writes "[section]" and "key=value" lines and passes them through StringCodec.encode.
 * deserialize decodes that text, discards all current entries and rebuilds the list line by line.
 */
package app.rss;

import java.util.Vector;

public final class ConfigStore {

	/**
	 * Order is significant: getValues and removeSection treat everything between a section's
	 * header and the next header as that section's block.
	 */
	private Vector entries = new Vector(); // sections, keys, values
	/**
	 * Only the two-argument constructor sets this flag, and only deserialize reads it.
	 */
	private boolean splitAtFirstEquals = false;


	public ConfigStore() {
	}


	// with this constructor lines are split at the first '=' instead of the last one
	public ConfigStore(String storeName, boolean useSections) {
		// The storeName and useSections arguments are not kept; setting the split flag is this
		// constructor's only effect.
		splitAtFirstEquals = true;
	}


	public final void addSection(String section) {
		// Adding a section that already has a header does nothing, so each section name has at
		// most one header.
		if (hasEntry(section, null)) return;

		// The one-argument ConfigItem is the header form, which the loops below recognise by its
		// null key and value.
		ConfigItem header = new ConfigItem(section);
		entries.addElement(header);
	}


	public final void setValue(String key, String value, String section) {
		// An existing key goes to updateValue instead, so a key never appears twice in a section
		// through this method.
		if (hasEntry(section, key)) {
			updateValue(key, value, section);
			return;
		}
		if (!hasEntry(section, null)) {
			// add section
			addSection(section);
		}

		ConfigItem item = null;
		boolean span = false;
		// span becomes true at this section's header, and the new item goes in front of the next
		// header. Example: with [a], x, [b], setValue("y", v, "a") inserts at index 2, giving [a],
		// x, y, [b].
		for (int i = 0; i < entries.size(); i++) {
			item = (ConfigItem)entries.elementAt(i);
			if (item.key == null && item.value == null) {
				if (item.section.hashCode() == section.hashCode()) {
					span = true;
				} else if (span) {
					entries.insertElementAt(new ConfigItem(section, key, value), i);
					return;
				}
			}
			// When the section is the last block there is no later header, so the item is appended
			// on the final pass.
			if (i == entries.size() - 1) {
				if (span) {
					entries.addElement(new ConfigItem(section, key, value));
					return;
				}
			}
		}
	}


	public final void updateValue(String key, String value, String section) {
		// A missing key is created through setValue, which calls back here only when the key
		// exists, so the two methods cannot recurse endlessly.
		if (!hasEntry(section, key)) {
			if (!hasEntry(section, null)) {
				// add section
				addSection(section);
			}
			setValue(key, value, section);
			return;
		}
		ConfigItem item = null;
		// The loop does not stop at the first match, so every item with this section and key gets
		// the new value.
		for (int i = 0; i < entries.size(); i++) {
			item = (ConfigItem)entries.elementAt(i);
			if (item.section.hashCode() == section.hashCode() && item.key != null && item.key.hashCode() == key.hashCode()) {
				item.value = value;
				entries.setElementAt(item, i);
			}
		}
	}


	/**
	 * The full flag is not read. The loop removes the header and then each following item until
	 * the next header, where it returns. Each i-- keeps the index on the element that moved into
	 * the removed slot.
	 */
	public final void removeSection(String section, boolean full) {
		ConfigItem item = null;
		boolean span = false;
		for (int i = 0; i < entries.size(); i++) {
			item = (ConfigItem)entries.elementAt(i);
			if (item.key == null && item.value == null) {
				if (item.section.hashCode() == section.hashCode()) {
					span = true;
					entries.removeElementAt(i);
					i--;
					continue;
				} else if (span) {
					return;
				}
			} else if (span) {
				entries.removeElementAt(i);
				i--;
				continue;
			}
		}
	}


	private boolean hasEntry(String section, String key) {
		ConfigItem item = null;
		// An empty key is handled like null, meaning the question is whether the section header
		// exists.
		if (key != null && key.length() == 0) key = null;
		for (int i = 0; i < entries.size(); i++) {
			item = (ConfigItem)entries.elementAt(i);
			// Key items store their own section name, so this match works wherever the item sits
			// in the vector.
			if (item.section.hashCode() == section.hashCode()) {
				if (item.key == null) {
					if (key == null) {
						return true;
					}
				} else {
					if (key != null) {
						if (item.key.hashCode() == key.hashCode()) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}


	/**
	 * Every entry with a null key counts as a header, and names are returned in stored order.
	 */
	public final String[] getSections() {
		Vector sections = new Vector();
		ConfigItem item = null;
		for (int i = 0; i < entries.size(); i++) {
			item = (ConfigItem)entries.elementAt(i);
			if (item.key == null) {
				sections.addElement(item);
			}
		}
		String[] toArray = new String[sections.size()];
		for (int i = 0; i < sections.size(); i++) {
			toArray[i] = ((ConfigItem)sections.elementAt(i)).section;
		}
		return toArray;
	}



	/**
	 * Returns the keys, not the values, of the section's items in order; an unknown section gives
	 * an empty array.
	 */
	public final String[] getValues(String section) {
		Vector values = new Vector();
		ConfigItem item = null;
		boolean span = false;
		for (int i = 0; i < entries.size(); i++) {
			item = (ConfigItem)entries.elementAt(i);
			if (item.key == null && item.value == null) {
				if (item.section.hashCode() == section.hashCode()) {
					span = true;
				} else if (span) {
					break;
				}
			} else if (span) {
				values.addElement(item);
			}
		}
		String[] toArray = new String[values.size()];
		for (int i = 0; i < values.size(); i++) {
			toArray[i] = ((ConfigItem)values.elementAt(i)).key;
		}
		return toArray;
	}


	public final String getValue(String key, String section) {
		String s = null;
		ConfigItem item = null;
		for (int i = 0; i < entries.size(); i++) {
			item = (ConfigItem)entries.elementAt(i);
			// Only the first matching item is used, and null means no such key in that section.
			if (item.section.hashCode() == section.hashCode() && item.key != null && item.key.hashCode() == key.hashCode()) {
				s = item.value;
				break;
			}
		}
		return s;
	}


	public final String serialize() {
		String out = new String();
		ConfigItem item = null;
		for (int i = 0; i < entries.size(); i++) {
			item = (ConfigItem)entries.elementAt(i);
			if (item.key == null) {
				out += "[" + item.section + "]\n";
			} else {
				// A value that holds line breaks is written as it is; deserialize attaches lines
				// without '=' back onto the previous value.
				out += item.key + "=" + item.value + "\n";
			}
		}
		return StringCodec.encode(out);
	}


	public final void deserialize(String input) {
		String in = StringCodec.decode(input);
		// The old contents are always dropped, even if the input holds no complete line.
		entries = new Vector();
		ConfigItem item = null;
		String buffer = new String();
		String currentSection = new String();
		for (int i = 0; i < in.length(); i++) {
			char chr = in.charAt(i);
			if (chr == 0x0D) {
				// carriage returns are skipped
			} else if (chr == 0x0A) {
				// Only text ending in a line feed is kept, so a last line without one is dropped.
				if (buffer.length() > 0 && buffer.charAt(0) == '[' && buffer.charAt(buffer.length() - 1) == ']') {
					// The brackets are removed, so "[Settings]" becomes the section "Settings",
					// and later key lines are given that name.
					item = new ConfigItem(buffer.substring(1, buffer.length()-1));
					currentSection = item.section;
				} else if (buffer.indexOf("=") == -1 && item != null && item.key != null) {
					// A line without '=', empty ones too, is the rest of a value that held a line break.
					item.value += "\n" + buffer;
					buffer = new String();
					continue;
				} else {
					// Example: "a=b=c" gives key "a=b" and value "c" by default, and key "a" and
					// value "b=c" with splitAtFirstEquals.
					int divider = 0;
					if (splitAtFirstEquals) {
						divider = buffer.indexOf("=");
					} else {
						// By default the split is at the last '=', so keys may contain '='.
						divider = buffer.lastIndexOf("=");
					}
					item = new ConfigItem(currentSection, buffer.substring(0, divider), buffer.substring(divider + 1, buffer.length()));
				}
				entries.addElement(item);
				buffer = new String();
			} else {
				buffer += chr;
			}
		}
	}

}
