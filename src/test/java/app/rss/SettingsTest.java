/*
 * Drives the settings form of the running midlet and checks that saved values reach the canvas,
 * the rotator, the HTTP fetcher, the history store and the memory monitor, both at once and after
 * a restart. Each test gets a freshly started host and the settings form, edits the form's fields
 * or choices, then calls save() and reads the results back through Host.field or the stored
 * "Settings" section. The last test skips the form: it writes stored values directly and calls
 * each apply method to see which values are taken up.
 */
package app.rss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/**
 * The settings form, the stored settings applied at start, and the memory monitor.
 */
public class SettingsTest {

	private ScreenManager screens;
	private Form form;

	@Before
	public void start() throws Exception {
		Host.start();
		screens = MidletMain.screens;
		// The field members used by the tests are read after this call; after a restart the
		// settings screen is fetched again before its fields are read.
		form = screens.getSettingsScreen();
	}

	/**
	 * Fires the save command on the form, then blocks until the canvas is current again, so the
	 * assertions run only after saving has finished.
	 */
	private void save() throws Exception {
		screens.commandAction(screens.saveCommand, form);
		Host.await(() -> Host.current() == MidletMain.canvas);
	}

	/**
	 * All settings live in the "Settings" section of the stored settings.
	 */
	private static String setting(String key) {
		return MidletMain.settings.getValue(key, "Settings");
	}

	@Test
	public void viewSettingsApplyAtOnceAndAfterRestart() throws Exception {
		assertEquals("10", screens.horizontalBorderField.getString());
		screens.horizontalBorderField.setString("30");
		screens.verticalBorderField.setString("20");
		screens.refrashDelayField.setString("2");
		save();
		// Saving the view fields sets this group flag, which the view apply code checks when it
		// reads the stored values.
		assertEquals("true", setting("isViewInited"));
		assertEquals(new Integer(30), Host.field(MidletMain.canvas, "horizontalBorder"));
		assertEquals(new Integer(20), Host.field(MidletMain.canvas, "verticalBorder"));
		// The refresh delay is entered in seconds and kept in milliseconds, so "2" becomes 2000.
		assertEquals(new Integer(2000), Host.field(MidletMain.rotator, "delayMs"));

		// After exit and restart the three values come back from storage, not from the form.
		Host.exit();
		Host.restart();
		assertEquals(new Integer(30), Host.field(MidletMain.canvas, "horizontalBorder"));
		assertEquals(new Integer(20), Host.field(MidletMain.canvas, "verticalBorder"));
		assertEquals(new Integer(2000), Host.field(MidletMain.rotator, "delayMs"));
		MidletMain.screens.getSettingsScreen();
		assertEquals("30", MidletMain.screens.horizontalBorderField.getString());
	}

	@Test
	public void saveOptionsChooseWhatExitWrites() throws Exception {
		// Save option 1 lets the history written below be stored at exit, so entry "1" is still
		// there after restart.
		screens.saveChoice.setSelectedIndex(1, true);
		save();
		MidletMain.history.setValue("1", "Первая::http://127.0.0.1/1||текст", "http://127.0.0.1/a.rss");
		Host.exit();
		Host.restart();
		assertEquals("Первая::http://127.0.0.1/1||текст", MidletMain.history.getValue("1", "http://127.0.0.1/a.rss"));

		screens = MidletMain.screens;
		form = screens.getSettingsScreen();
		// Save option 0 is itself stored as "0", yet history added afterwards is lost at exit
		// while the older entry "1" stays.
		screens.saveChoice.setSelectedIndex(0, true);
		save();
		MidletMain.history.setValue("2", "Вторая::http://127.0.0.1/2||текст", "http://127.0.0.1/a.rss");
		Host.exit();
		Host.restart();
		assertEquals("0", setting("saveOptions"));
		assertNull(MidletMain.history.getValue("2", "http://127.0.0.1/a.rss"));
		assertEquals("Первая::http://127.0.0.1/1||текст", MidletMain.history.getValue("1", "http://127.0.0.1/a.rss"));
	}

	@Test
	public void networkAndSignallingSettingsReachTheirReaders() throws Exception {
		// The "/agent" address answers with the user agent the fetcher sent, so the default and
		// the saved agent can be compared.
		assertEquals("NanoRSS/1.0", new HttpFetcher(Host.agentUrl("/agent")).load());
		screens.userAgentField.setString("Reader/2.0");
		screens.successDelayField.setString("300");
		screens.failedDelayField.setString("400");
		// The chosen index is what gets stored, so index 2 reads back as "2".
		screens.disconnectChoice.setSelectedIndex(2, true);
		save();
		assertEquals("Reader/2.0", new HttpFetcher(Host.agentUrl("/agent")).load());
		assertEquals(300, MidletMain.successDelay);
		assertEquals(400, MidletMain.failedDelay);
		assertEquals("2", setting("disconnectOptions"));
		assertEquals("true", setting("isNetworkInited"));
		assertEquals("true", setting("isSignalingInited"));
	}

	@Test
	public void memoryMonitorRunsOnlyWhenOn() throws Exception {
		Thread first = MidletMain.memoryThread;
		assertTrue(first.isAlive());
		// Clearing the label and waiting for a " КБ" ending shows that the monitor thread is still
		// writing to it.
		screens.memoryLabel.setText("");
		Host.await(() -> screens.memoryLabel.getText().endsWith(" КБ"));

		// Heap option 1 turns the monitor off: the monitor becomes null and the old thread ends
		// within the five-second join.
		screens.heapChoice.setSelectedIndex(1, true);
		save();
		assertNull(MidletMain.memoryMonitor);
		first.join(5000);
		assertFalse(first.isAlive());

		// Turning it back on starts a new monitor thread.
		screens.heapChoice.setSelectedIndex(0, true);
		save();
		assertTrue(MidletMain.memoryThread.isAlive());
	}

	/**
	 * Snapshot, in this order, of both borders, the rotator delay, the save mode, both signalling
	 * delays, whether the monitor is off, and the user agent.
	 */
	private static Object[] readSettings() throws Exception {
		return new Object[] {Host.field(MidletMain.canvas, "horizontalBorder"), Host.field(MidletMain.canvas, "verticalBorder"),
				Host.field(MidletMain.rotator, "delayMs"), Host.field(MidletMain.class, "saveMode"),
				new Integer(MidletMain.successDelay), new Integer(MidletMain.failedDelay),
				Boolean.valueOf(MidletMain.memoryMonitor == null), new HttpFetcher(Host.agentUrl("/agent")).load()};
	}

	@Test
	public void applyMethodsReadOnlyGroupsMarkedTrue() throws Exception {
		ConfigStore settings = MidletMain.settings;
		String[] values = {"horizontalBorder", "7", "verticalBorder", "8", "refrashDelay", "9", "saveOptions", "1",
				"successDelay", "11", "failedDelay", "12", "heapOptions", "1", "userAgent", "Agent/3"};
		for (int i = 0; i < values.length; i += 2) {
			settings.updateValue(values[i], values[i + 1], "Settings");
		}
		Object[] before = readSettings();
		String[] groups = {"isViewInited", "isNetworkInited", "isSignalingInited", "isSaveInited", "isHeapInited"};
		String[] flags = {null, "yes", "true"};
		// Round 0 writes no flags, round 1 writes "yes", round 2 writes "true"; only in round 2
		// must the apply methods take up the stored values, for example refrashDelay "9" becoming
		// 9000 ms and heapOptions "1" leaving no monitor.
		for (int i = 0; i < flags.length; i++) {
			for (int j = 0; flags[i] != null && j < groups.length; j++) {
				settings.updateValue(groups[j], flags[i], "Settings");
			}
			MidletMain.canvas.loadViewSettings();
			MidletMain.rotator.loadDelay();
			MidletMain.applyOptions();
			MidletMain.applySignalingOptions();
			MidletMain.applyHeapOptions();
			Object[] applied = {new Integer(7), new Integer(8), new Integer(9000), new Integer(1),
					new Integer(11), new Integer(12), Boolean.TRUE, "Agent/3"};
			// The flag value serves as the message, so a failure names the round.
			assertArrayEquals(flags[i], i == 2 ? applied : before, readSettings());
		}
	}
}
