/*
 * Creates the app's shared state in startApp: the canvas and news rotator, each run on its own
 * thread, the screen manager, three ConfigStores loaded from their record stores, the notifier and
 * the memory monitor, then shows the canvas. Other classes reach this state through the static
 * fields. The option methods take values from settings only when the matching is...Inited flag is
 * "true". destroyApp saves through saveData, and saveMode decides which stores are written.
 */
package app.rss;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MidletMain extends MIDlet {
	
	static String version = "1.0";
	
	/**
	 * Set to this instance in startApp, which also uses it to tell a resume from the first start.
	 */
	static MidletMain app = null;
	
	static NewsCanvas canvas = null;
	
	static ScreenManager screens = null;
	
	/**
	 * Each ConfigStore holds key/value pairs grouped in named sections; the RecordTextStore below
	 * it persists that store's serialised text.
	 */
	static ConfigStore feeds = null;
	static ConfigStore history = null;
	static ConfigStore settings = null;
	
	private static RecordTextStore feedStore = null;
	private static RecordTextStore historyStore = null;
	private static RecordTextStore settingsStore = null;
	
	static EntryList notifier = null;
	static NewsRotator rotator = null;
	
	static GcRunner memoryMonitor = null;
	static Thread memoryThread = null;
	
	/**
	 * 0 or 1 also saves feeds, and only 1 also saves history; settings are saved in every mode.
	 */
	private static int saveMode = 0;
	/**
	 * Vibration lengths in milliseconds for successful and failed fetches; applySignalingOptions
	 * can replace them.
	 */
	static int successDelay = 1000;
	static int failedDelay = 2000;
	
	static UpdateChecker updateChecker = null;
	
	public MidletMain() {
		super();
	}
	
	public void startApp() {
		// On a resume after pauseApp the stores, screens and threads are already there.
		if (app == this) {
			return;
		}
		updateChecker = new UpdateChecker();
		
		canvas = new NewsCanvas();
		
		Thread canvasThread = null;
		canvasThread = new Thread(canvas);
		canvasThread.start();
		
		app = this;
		
		screens = new ScreenManager(app);
		
		feeds = new ConfigStore("optional_db",true);
		feedStore = new RecordTextStore("TomClaw_MobileRSS_Data");
		
		history = new ConfigStore("history_db",true);
		historyStore = new RecordTextStore("TomClaw_MobileRSS_History");
		
		settings = new ConfigStore("settings_db",true);
		settingsStore = new RecordTextStore("TomClaw_MobileRSS_Settings");
		
		notifier = new EntryList();
		
		rotator = new NewsRotator(canvas);
		
		Thread rotatorThread = new Thread(rotator);
		rotatorThread.start();
		
		String s = null;
		// Each store's saved text is loaded into its ConfigStore, feeds first, then history, then
		// settings.
		s = feedStore.read(-1);
		feeds.deserialize(s);
		
		s = historyStore.read(-1);
		history.deserialize(s);
		
		s = settingsStore.read(-1);
		settings.deserialize(s);
		
		// Must run after settings exists, since it reads it.
		applyHeapOptions();
		
		s = null;
		
		// A missing FirstRun key means nothing was saved before, so the flag is set and the
		// default feeds are added just this once.
		s = settings.getValue("FirstRun", "Settings");
		if (s == null) {
			settings.updateValue("FirstRun","true","Settings");
			addDefaultFeeds();
		}
		
		Display.getDisplay(app).setCurrent(canvas);
		
		screens.initScreens();
		
		// Prints a word after an encode and decode round trip through StringCodec.
		System.out.println(StringCodec.decode(StringCodec.encode("Новость")));
	}
	
	/**
	 * Each default feed's values go in a section named by its URL, with ItemType, NewsTitle and
	 * RefrashRate keys; the rate is stored as text.
	 */
	public void addDefaultFeeds() {
		
		String def_url = null;
		String def_name = null;
		String def_rate = null;
		
		def_url = "http://www.vendor.example/rss/index.rss";
		def_name = "Приложения от Acme Studio";
		def_rate = "51000";
		
		feeds.addSection(def_url);
		feeds.setValue("ItemType", "News/RSS", def_url);
		feeds.setValue("NewsTitle", def_name, def_url);
		feeds.setValue("RefrashRate", def_rate, def_url);
		
		def_url = "http://seclub.org/rss/news.xml";
		def_name = "SEClub.org";
		def_rate = "4800";
		
		feeds.setValue("ItemType", "News/RSS", def_url);
		feeds.setValue("NewsTitle", def_name, def_url);
		feeds.setValue("RefrashRate", def_rate, def_url);
		
		def_url = "http://news.yandex.ru/index.rss";
		def_name = "Yandex новости";
		def_rate = "3600";
		
		feeds.setValue("ItemType", "News/RSS", def_url);
		feeds.setValue("NewsTitle", def_name, def_url);
		feeds.setValue("RefrashRate", def_rate, def_url);
		
		def_url = "http://informer.gismeteo.ru/rss/index.xml";
		def_name = "Погода от Gismeteo";
		def_rate = "3600";
		
		feeds.setValue("ItemType", "News/RSS", def_url);
		feeds.setValue("NewsTitle", def_name, def_url);
		feeds.setValue("RefrashRate", def_rate, def_url);
	}
	
	/**
	 * Asks the platform to open the URL; a ConnectionNotFoundException is only printed.
	 */
	public void proceedURL(String url) {
		try {
			platformRequest(url);
		} catch (ConnectionNotFoundException cnfe) {
			cnfe.printStackTrace();
		}
	}
	
	public void pauseApp() {
		
	}
	
	/**
	 * Saves whether or not the destroy is unconditional.
	 */
	public void destroyApp(boolean unconditional) {
		saveData();
	}
	
	/**
	 * saveMode changes only when isSaveInited is "true"; for example, a saveOptions value of "2"
	 * makes saveData write only settings.
	 */
	public static void applyOptions() {
		String value = null;
		value = settings.getValue("isSaveInited", "Settings");
		System.out.println("Is inited: "+value);
		if (value != null) {
			if (value.hashCode() == "true".hashCode()) {
				value = settings.getValue("saveOptions", "Settings");
				saveMode = Integer.parseInt(value);
			}
		}
	}
	
	/**
	 * Both delays are replaced together, and only when isSignalingInited is "true".
	 */
	public static void applySignalingOptions() {
		String s = null;
		s = settings.getValue("isSignalingInited", "Settings");
		System.out.println("Is inited: "+s);
		if (s != null) {
			if (s.hashCode() == "true".hashCode()) {
				s = settings.getValue("successDelay", "Settings");
				successDelay = Integer.parseInt(s);
				s = settings.getValue("failedDelay", "Settings");
				failedDelay = Integer.parseInt(s);
			}
		}
	}
	
	/**
	 * Stops a running memory monitor, then leaves memoryMonitor null when heap options are inited
	 * with a non-zero value; otherwise creates and starts it.
	 */
	public static void applyHeapOptions() {
		if (memoryMonitor != null) {
			// The running monitor is told to stop through its stopped field before the reference
			// is dropped, so at most one monitor is started from here at a time.
			memoryMonitor.stopped = true;
			memoryMonitor = null;
		}
		String s = null;
		s = settings.getValue("isHeapInited", "Settings");
		System.out.println("Is inited: "+s);
		if (s != null) {
			if (s.hashCode() == "true".hashCode()) {
				s = settings.getValue("heapOptions", "Settings");
				if (Integer.parseInt(s) != 0) {
					return;
				}
			}
		}
		memoryMonitor = new GcRunner();
		memoryThread = new Thread(memoryMonitor);
		memoryThread.start();
	}
	
	/**
	 * Example: saveMode 1 writes all three stores, 0 writes settings and feeds, and 2 writes
	 * settings only.
	 */
	public void saveData() {
		String s = null;
		s = settings.serialize();
		settingsStore.write(s);
		if (saveMode==1 || saveMode==0) {
			s = feeds.serialize();
			feedStore.write(s);
		}
		if (saveMode==1) {
			s = history.serialize();
			historyStore.write(s);
		}
	}
	
}
