/*
 * Drives the feeds list by sending commands straight to ScreenManager's listener while the MIDlet
 * runs in the headless host. Feeds are added on top of the four defaults, so new ones land at rows
 * 4 and 5. Updaters fetch from the stub server or from a closed port. Each test waits on updater
 * state, list text or the current screen with Host.await, and stops every updater afterwards.
 */
package app.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The feeds screen's jobs and the news of a feed, with commands sent to the screens' listener.
 */
public class FeedsTest {

	/**
	 * list is the feeds list, taken fresh for each test; the helpers below select rows in it.
	 */
	private ScreenManager screens;
	private List list;

	@Before
	public void start() throws Exception {
		Host.start();
		screens = MidletMain.screens;
		list = screens.getFeedsScreen();
	}

	/**
	 * Marks every updater stopped so their threads do not keep loading into the next test's
	 * MIDlet.
	 */
	@After
	public void stopUpdaters() {
		for (int i = 0; i < MidletMain.notifier.entries.size(); i++) {
			((FeedUpdater)MidletMain.notifier.entries.elementAt(i)).stopped = true;
		}
	}

	/**
	 * Waits until a screen with this title is current, since commands show screens through the
	 * display.
	 */
	private Displayable awaitScreen(final String title) throws Exception {
		Host.await(() -> Host.current() != null && title.equals(Host.current().getTitle()));
		return Host.current();
	}

	/**
	 * Fills the feed form as a user would; saving returns to the feeds list with the new row
	 * appended.
	 */
	private void addFeed(String url, String title) throws Exception {
		screens.commandAction(screens.addCommand, list);
		Displayable form = awaitScreen("Лента");
		screens.urlField.setString(url);
		screens.titleField.setString(title);
		screens.rateField.setString("60");
		screens.commandAction(screens.saveCommand, form);
	}

	private void select(int index, Command command) {
		list.setSelectedIndex(index, true);
		screens.commandAction(command, list);
	}

	/**
	 * Connects the feed in the given row and waits for a finished load, state 1 on success or 3 on
	 * error.
	 */
	private FeedUpdater connect(int index) throws Exception {
		select(index, screens.connectCommand);
		final FeedUpdater updater = MidletMain.notifier.find(MidletMain.feeds.getSections()[index]);
		Host.await(() -> updater.state == 1 || updater.state == 3);
		return updater;
	}

	@Test
	public void addTwoFeedsThenDeleteOneAndRestart() throws Exception {
		addFeed(Host.feedUrl("/rss/index.rss"), "Студия");
		addFeed(Host.feedUrl("/rss/index.xml"), "Погода");
		// Four default feeds plus two new ones give six rows; the second new feed is row 5, still
		// without an updater.
		assertEquals(6, list.size());
		assertEquals("Погода - не подключена", list.getString(5));
		assertEquals("News/RSS", MidletMain.feeds.getValue("ItemType", Host.feedUrl("/rss/index.xml")));
		assertEquals("60", MidletMain.feeds.getValue("RefrashRate", Host.feedUrl("/rss/index.xml")));

		// Row 4 is the first added feed; deleting it removes its stored values too.
		select(4, screens.deleteCommand);
		assertEquals(5, list.size());
		assertNull(MidletMain.feeds.getValue("NewsTitle", Host.feedUrl("/rss/index.rss")));

		// After exit and restart, the store holds the kept feed and not the deleted one.
		Host.exit();
		Host.restart();
		assertEquals("Погода", MidletMain.feeds.getValue("NewsTitle", Host.feedUrl("/rss/index.xml")));
		assertNull(MidletMain.feeds.getValue("NewsTitle", Host.feedUrl("/rss/index.rss")));
	}

	@Test
	public void editChangesTheTitleInPlace() throws Exception {
		// Row 1 is one of the default feeds, so the form opens with its stored title.
		select(1, screens.editCommand);
		Displayable form = awaitScreen("Лента");
		assertEquals("SEClub.org", screens.titleField.getString());
		screens.titleField.setString("Клуб");
		screens.commandAction(screens.saveCommand, form);
		// Editing keeps the URL, so the row count stays at four and the title changes in place.
		assertEquals(4, list.size());
		assertEquals("Клуб - не подключена", list.getString(1));
	}

	@Test
	public void connectPublishesToHistoryAndCanvas() throws Exception {
		addFeed(Host.feedUrl("/rss/index.rss"), "Студия");
		FeedUpdater updater = connect(4);
		assertEquals(1, updater.state);
		Host.await(() -> "Студия - опубликована".equals(list.getString(4)));
		// The stub feed has two items, both written to history, and its first title reaches the
		// canvas.
		assertEquals(2, MidletMain.history.getValues(Host.feedUrl("/rss/index.rss")).length);
		Host.await(() -> "Вышла версия 1.1".equals(Host.field(MidletMain.canvas, "currentTitle")));
	}

	@Test
	public void feedOfADownServerFails() throws Exception {
		addFeed("http://127.0.0.1:" + Host.closedPort() + "/rss.xml", "Нет сервера");
		assertEquals(3, connect(4).state);
		Host.await(() -> "Нет сервера - ошибка".equals(list.getString(4)));
	}

	@Test
	public void disconnectOptionsEndTheFeedAndVibrate() throws Exception {
		// vibrated is reset so the values awaited below come from this test. The setting "1" ends
		// a feed after a load and "2" after an error. 1000 and 2000 ms are the default vibration
		// lengths for each case.
		Host.Device.vibrated = 0;
		MidletMain.settings.updateValue("isNetworkInited", "true", "Settings");
		MidletMain.settings.updateValue("disconnectOptions", "1", "Settings");
		addFeed(Host.feedUrl("/rss/index.rss"), "Студия");
		select(4, screens.connectCommand);
		Host.await(() -> Host.Device.vibrated == 1000);
		assertFalse(MidletMain.notifier.contains(Host.feedUrl("/rss/index.rss")));

		MidletMain.settings.updateValue("disconnectOptions", "2", "Settings");
		addFeed("http://127.0.0.1:" + Host.closedPort() + "/rss.xml", "Нет сервера");
		select(5, screens.connectCommand);
		Host.await(() -> Host.Device.vibrated == 2000);
		Host.await(() -> "Нет сервера - не подключена".equals(list.getString(5)));
	}

	@Test
	public void refreshLoadsAgainAndDisconnectStops() throws Exception {
		String url = Host.feedUrl("/rss/index.rss");
		addFeed(url, "Студия");
		FeedUpdater updater = connect(4);
		// Clears the stored news and resets the state, so only a new load can bring back state 1
		// and two items.
		MidletMain.history.removeSection(url, true);
		updater.state = 0;
		screens.commandAction(screens.refreshCommand, list);
		Host.await(() -> updater.state == 1);
		assertEquals(2, MidletMain.history.getValues(url).length);
		// The rotator holds the two items again after the reload.
		assertEquals(2, ((Vector)Host.field(MidletMain.rotator, "items")).size());

		// Row 4 is still selected, so disconnect stops and removes that feed's updater.
		screens.commandAction(screens.disconnectCommand, list);
		assertTrue(updater.stopped);
		assertNull(MidletMain.notifier.find(url));
		assertEquals("Студия - не подключена", list.getString(4));
	}

	@Test
	public void newsOfAFeedShowItemsAndOpenTheirLink() throws Exception {
		addFeed(Host.feedUrl("/rss/index.xml"), "Погода");
		connect(4);
		// connect left row 4 selected, so the news command lists that feed's items.
		screens.commandAction(screens.newsCommand, list);
		List news = (List)awaitScreen("Новости");
		assertEquals(1, news.size());
		assertEquals("Москва: ясно, Ёлкино: снег", news.getString(0));

		// SELECT_COMMAND from the news list opens the selected item; item 1 on that form is the
		// description text.
		screens.commandAction(List.SELECT_COMMAND, news);
		Form item = (Form)awaitScreen("Новость");
		assertEquals("Днём до +5, ночью -2", ((StringItem)item.get(1)).getText());
		screens.commandAction(screens.openCommand, item);
		Host.await(() -> Host.opened("http://informer.gismeteo.ru/moscow"));
	}
}
