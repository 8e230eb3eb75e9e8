package app.rss;

/**
 * One entry of a ConfigStore: a section header has null key and value, an item holds a key and
 * value under its section.
 */
final class ConfigItem {
	String section = null;
	String key = null;
	String value = null;
	
	/**
	 * Builds a section header; key and value stay null, which is how a header is told apart from
	 * an item.
	 */
	ConfigItem(String section) {
		this.section = section;
	}
	
	ConfigItem(String section, String key, String value) {
		this.section = section;
		this.key = key;
		this.value = value;
	}
}
