/*
 * Runs MidletMain in the headless host and drives the canvas menu through Host.canvasCommand. It
 * then checks what the first start stores, the about alert, both outcomes of the update check, and
 * that settings, feeds and news saved on exit return unchanged on the next start.
 */
package app.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start and the jobs on the news canvas's menu, run through the headless host.
 */
public class CanvasJobsTest {

	/**
	 * Each test begins with a fresh MIDlet; Host.start ends one left running by an earlier test.
	 */
	@Before
	public void start() throws Exception {
		Host.start();
	}

	@Test
	public void firstRunStoresDefaultFeedsAndShowsPlaceholder() throws Exception {
		// A first run stores four default feeds, each with a title, a 3600 s period and type
		// News/RSS; until a feed loads, the canvas shows its placeholder title.
		String[] urls = MidletMain.feeds.getSections();
		assertEquals(4, urls.length);
		assertEquals("http://www.vendor.example/rss/index.rss", urls[0]);
		assertEquals("Погода от Gismeteo", MidletMain.feeds.getValue("NewsTitle", urls[3]));
		assertEquals("3600", MidletMain.feeds.getValue("RefrashRate", urls[3]));
		assertEquals("News/RSS", MidletMain.feeds.getValue("ItemType", urls[1]));
		Host.await(() -> Host.current() == MidletMain.canvas
				&& "Нет новости для отображения".equals(Host.field(MidletMain.canvas, "currentTitle")));
	}

	@Test
	public void aboutShowsNameAndVersion() throws Exception {
		Host.canvasCommand("О программе...", Command.ITEM);
		Host.await(() -> Host.current() instanceof Alert);
		assertTrue(((Alert)Host.current()).getString().startsWith("NanoRSS 1.0"));
	}

	@Test
	public void updateCheckShowsTheNewestReleaseAndOpensItsLink() throws Exception {
		ScreenManager screens = MidletMain.screens;
		Host.canvasCommand("Проверка обновления", Command.ITEM);
		// The labels are filled off the test thread, so the test waits for them before reading the
		// rest.
		Host.await(() -> "11".equals(screens.versionNumberLabel().getText()));
		Host.await(() -> Host.current() == screens.resultScreen());
		assertEquals("1.0", screens.versionLabel().getText());
		assertEquals("1.1", screens.latestLabel().getText());
		assertEquals("Рекомендуется загрузить обновление. ", screens.messageLabel().getText());
		assertEquals("10", screens.minimumCodeLabel().getText());
		assertEquals("Faster feed loading", screens.descriptionLabel().getText());
		assertEquals("http://www.vendor.example/dload/NanoRSS-1.1.jar", screens.linkLabel().getText());
		// Sends downloadCommand straight to the listener. The host records the URL it is asked to
		// open as a message, which Host.opened looks for.
		screens.commandAction(screens.downloadCommand, screens.resultScreen());
		Host.await(() -> Host.opened("http://www.vendor.example/dload/NanoRSS-1.1.jar"));
	}

	@Test
	public void updateCheckWithoutServerLeavesTheFailureText() throws Exception {
		// Sends the HTTP proxy to a port with no server so the check fails. The finally block
		// points it back at the stub server for later tests.
		System.setProperty("http.proxyPort", String.valueOf(Host.closedPort()));
		try {
			Host.canvasCommand("Проверка обновления", Command.ITEM);
			Host.await(() -> MidletMain.screens.statusLabel().getText().startsWith("Не удалось проверить"));
			Host.await(() -> Host.current() == MidletMain.screens.progressScreen());
		} finally {
			System.setProperty("http.proxyPort", String.valueOf(Host.stubPort));
		}
	}

	@Test
	public void minimizeResumeThenExitSavesAndNextStartRestores() throws Exception {
		// saveOptions "1" is the second choice, feeds and history, so exit saves both stores along
		// with settings.
		MidletMain.settings.updateValue("isSaveInited", "true", "Settings");
		MidletMain.settings.updateValue("saveOptions", "1", "Settings");
		MidletMain.applyOptions();
		// A title with quotes and "=" checks that odd characters survive the store round trip.
		MidletMain.feeds.setValue("NewsTitle", "Лента \"в кавычках\" = 1", "http://127.0.0.1/a.rss");
		for (int i = 0; i < 40; i++) {
			MidletMain.history.setValue("k" + i, "Новость " + i + "::http://127.0.0.1/" + i + "||Текст новости номер " + i, "http://127.0.0.1/a.rss");
		}
		String feeds = MidletMain.feeds.serialize();
		String history = MidletMain.history.serialize();
		String settings = MidletMain.settings.serialize();
		// Forty items make the history larger than 3 KB, so a store of that size must also come
		// back whole.
		assertTrue(history.length() > 3 * 1024);

		Host.canvasCommand("Свернуть", Command.BACK);
		// Pausing and resuming must leave the feeds unchanged; the exit and restart then read back
		// what was saved.
		MIDletBridge.getMIDletAccess(MidletMain.app).pauseApp();
		MIDletBridge.getMIDletAccess(MidletMain.app).startApp();
		assertEquals(feeds, MidletMain.feeds.serialize());
		Host.exit();
		Host.restart();

		assertEquals(feeds, MidletMain.feeds.serialize());
		assertEquals(history, MidletMain.history.serialize());
		assertEquals(settings, MidletMain.settings.serialize());
		assertEquals("Новость 39::http://127.0.0.1/39||Текст новости номер 39", MidletMain.history.getValue("k39", "http://127.0.0.1/a.rss"));
	}
}
