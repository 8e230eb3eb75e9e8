/*
 * Builds the app's list and form screens, fills them from the shared stores and handles all their
 * commands. The screens are the feeds list, the feed edit form, a feed's news list, one news item,
 * the settings form, and the progress and result forms of the update check. initScreens wires
 * every screen to this one listener and then makes the canvas, the rotator and the MidletMain
 * options re-read the stored settings. Feeds are sections of MidletMain.feeds keyed by URL, with
 * NewsTitle, RefrashRate and ItemType. Fetched items sit in MidletMain.history under the same URL
 * as "title::link||description". Running updaters are in MidletMain.notifier. The screens read
 * these stores each time they are shown. updateScreen may run on updater threads as well as the UI
 * thread.
 */
package app.rss;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Builds the screens beside the news canvas (feeds, news, settings, update check) and handles
 * their commands.
 */
public final class ScreenManager implements CommandListener {
	
	/**
	 * Used for the Display lookup, for ending the MIDlet and for proceedURL.
	 */
	private MidletMain app = null;
	
	/**
	 * Each command is one shared instance, so commandAction tells them apart by identity and by
	 * the screen that sent them; backCommand and saveCommand serve several screens.
	 */
	Command backCommand = new Command("Назад", Command.BACK, 1);
	Command saveCommand = new Command("Сохранить", Command.OK, 1);
	Command downloadCommand = new Command("Загрузить", Command.SCREEN, 1);
	Command openCommand = new Command("Открыть", "Открыть ссылку", Command.SCREEN, 1);
	Command addCommand = new Command("Добавить", Command.SCREEN, 1);
	Command editCommand = new Command("Изменить", Command.SCREEN, 2);
	Command deleteCommand = new Command("Удалить", Command.SCREEN, 3);
	Command connectCommand = new Command("Подключить", Command.SCREEN, 4);
	Command disconnectCommand = new Command("Отключить", Command.SCREEN, 5);
	Command refreshCommand = new Command("Обновить", Command.SCREEN, 6);
	Command newsCommand = new Command("Новости", Command.SCREEN, 7);
	
	/**
	 * The update check's progress form; its status text is set from outside through statusLabel().
	 */
	private Form progressScreen = new Form("Проверка обновления");
	private StringItem statusLabel = new StringItem(null, "");
	
	/**
	 * Result form of the update check, filled through the label accessors below; its
	 * downloadCommand opens MidletMain.updateChecker.downloadUrl.
	 */
	private Form resultScreen = new Form("Проверка обновления");
	private StringItem versionLabel = new StringItem("Текущая версия: ", "");
	private StringItem latestLabel = new StringItem("Последняя версия: ", "");
	private StringItem messageLabel = new StringItem(null, "");
	private StringItem versionNumberLabel = new StringItem("Код версии: ", "");
	private StringItem minimumCodeLabel = new StringItem("Минимальный код: ", "");
	private StringItem descriptionLabel = new StringItem("Изменения: ", "");
	private StringItem linkLabel = new StringItem("Ссылка: ", "");
	
	/**
	 * Row i of this list shows feedUrls[i]; updateScreen rebuilds both together, and selectedFeed
	 * relies on them having the same order.
	 */
	private List feedsScreen = new List("Ленты", Choice.IMPLICIT);
	private String[] feedUrls = new String[0];
	
	/**
	 * The same form serves adding and editing; the save branch of commandAction reads its three
	 * fields.
	 */
	private Form feedForm = new Form("Лента");
	TextField urlField = new TextField("Адрес", "", 256, TextField.URL);
	TextField titleField = new TextField("Название", "", 64, TextField.ANY);
	TextField rateField = new TextField("Период обновления, с", "", 8, TextField.NUMERIC);
	/**
	 * Null while adding a feed; while editing, the URL the form was opened for, so a changed URL
	 * can drop the old feed.
	 */
	private String editedUrl = null;
	
	/**
	 * newsUrl is the feed whose items are listed; newsKeys holds their history keys in row order,
	 * so a selected row maps back to its stored value.
	 */
	private List newsScreen = new List("Новости", Choice.IMPLICIT);
	private String newsUrl = null;
	private String[] newsKeys = new String[0];
	
	private Form itemScreen = new Form("Новость");
	private StringItem itemTitle = new StringItem(null, "");
	private StringItem itemText = new StringItem(null, "");
	/**
	 * Link of the item on itemScreen, which openCommand passes to proceedURL.
	 */
	private String itemLink = null;
	
	private Form settingsScreen = new Form("Настройки");
	TextField horizontalBorderField = new TextField("Отступ по горизонтали, пикс.", "", 4, TextField.NUMERIC);
	TextField verticalBorderField = new TextField("Отступ по вертикали, пикс.", "", 4, TextField.NUMERIC);
	TextField refrashDelayField = new TextField("Смена новостей, с", "", 4, TextField.NUMERIC);
	TextField userAgentField = new TextField("User-Agent", "", 128, TextField.ANY);
	TextField successDelayField = new TextField("Вибрация после загрузки, мс", "", 6, TextField.NUMERIC);
	TextField failedDelayField = new TextField("Вибрация после ошибки, мс", "", 6, TextField.NUMERIC);
	ChoiceGroup disconnectChoice = new ChoiceGroup("Отключать ленту", Choice.EXCLUSIVE,
			new String[] {"Никогда", "После загрузки", "После ошибки"}, null);
	ChoiceGroup saveChoice = new ChoiceGroup("Сохранять при выходе", Choice.EXCLUSIVE,
			new String[] {"Ленты", "Ленты и историю", "Только настройки"}, null);
	ChoiceGroup heapChoice = new ChoiceGroup("Монитор памяти", Choice.EXCLUSIVE,
			new String[] {"Включён", "Выключен"}, null);
	StringItem memoryLabel = new StringItem("Память свободно / всего: ", "");
	
	// Text settings with the values used while a key is not stored, and the choice settings.
	private TextField[] fields = {horizontalBorderField, verticalBorderField, refrashDelayField,
			userAgentField, successDelayField, failedDelayField};
	/**
	 * fields, fieldKeys and fieldDefaults match by index. For example, index 2 pairs
	 * refrashDelayField with key "refrashDelay" and default "5". A new text setting needs an entry
	 * at the same position in all three arrays.
	 */
	private String[] fieldKeys = {"horizontalBorder", "verticalBorder", "refrashDelay",
			"userAgent", "successDelay", "failedDelay"};
	private String[] fieldDefaults = {"10", "10", "5", "NanoRSS/1.0", "1000", "2000"};
	/**
	 * choices and choiceKeys match by index; each choice is stored as its selected index in
	 * decimal, e.g. "1" for the second option.
	 */
	private ChoiceGroup[] choices = {disconnectChoice, saveChoice, heapChoice};
	private String[] choiceKeys = {"disconnectOptions", "saveOptions", "heapOptions"};
	/**
	 * saveSettings writes "true" for every one of these keys on each save, whatever fields were
	 * changed.
	 */
	private String[] groupFlags = {"isViewInited", "isNetworkInited", "isSignalingInited",
			"isSaveInited", "isHeapInited"};
	
	/**
	 * Only stores the MIDlet; no screen is usable until initScreens has run.
	 */
	public ScreenManager(MidletMain app) {
		this.app = app;
	}
	
	/**
	 * Puts the screens together and applies the stored settings, which the canvas, the rotator and
	 * applyHeapOptions read before the settings store was loaded.
	 */
	public final void initScreens() {
		progressScreen.append(statusLabel);
		progressScreen.addCommand(backCommand);
		
		resultScreen.append(versionLabel);
		resultScreen.append(latestLabel);
		resultScreen.append(messageLabel);
		resultScreen.append(versionNumberLabel);
		resultScreen.append(minimumCodeLabel);
		resultScreen.append(descriptionLabel);
		resultScreen.append(linkLabel);
		resultScreen.addCommand(downloadCommand);
		resultScreen.addCommand(backCommand);
		
		feedsScreen.addCommand(addCommand);
		feedsScreen.addCommand(editCommand);
		feedsScreen.addCommand(deleteCommand);
		feedsScreen.addCommand(connectCommand);
		feedsScreen.addCommand(disconnectCommand);
		feedsScreen.addCommand(refreshCommand);
		feedsScreen.addCommand(newsCommand);
		feedsScreen.addCommand(backCommand);
		
		feedForm.append(urlField);
		feedForm.append(titleField);
		feedForm.append(rateField);
		feedForm.addCommand(saveCommand);
		feedForm.addCommand(backCommand);
		
		newsScreen.addCommand(backCommand);
		
		itemScreen.append(itemTitle);
		itemScreen.append(itemText);
		itemScreen.addCommand(openCommand);
		itemScreen.addCommand(backCommand);
		
		// The settings form holds the text fields in array order, then the choice groups, then the
		// memory label.
		for (int i = 0; i < fields.length; i++) {
			settingsScreen.append(fields[i]);
		}
		for (int i = 0; i < choices.length; i++) {
			settingsScreen.append(choices[i]);
		}
		settingsScreen.append(memoryLabel);
		settingsScreen.addCommand(saveCommand);
		settingsScreen.addCommand(backCommand);
		
		// All seven screens report to this one listener, which is why commandAction checks the
		// source screen.
		Displayable[] screens = {progressScreen, resultScreen, feedsScreen, feedForm, newsScreen, itemScreen, settingsScreen};
		for (int i = 0; i < screens.length; i++) {
			screens[i].setCommandListener(this);
		}
		
		// Settings are applied once the screens exist.
		applySettings();
	}
	
	/**
	 * Makes every user of the stored settings re-read them; both initScreens and saveSettings end
	 * here, so a saved form takes effect at once.
	 */
	private void applySettings() {
		MidletMain.applyOptions();
		MidletMain.applySignalingOptions();
		MidletMain.applyHeapOptions();
		MidletMain.canvas.loadViewSettings();
		MidletMain.rotator.loadDelay();
	}
	
	/**
	 * Shows the alert over the current screen when next is null, else before next.
	 */
	public final void showAlert(Displayable next, Alert alert) {
		// Only swaps the argument order for show.
		show(alert, next);
	}
	
	/**
	 * Shows next, after the alert when there is one.
	 */
	public final void show(Alert alert, Displayable next) {
		// An alert with no next screen replaces the current one, and the display returns to that
		// screen after the alert. With both given, the alert shows first and next follows it.
		Display display = Display.getDisplay(app);
		if (alert == null) {
			display.setCurrent(next);
		} else if (next == null) {
			display.setCurrent(alert);
		} else {
			display.setCurrent(alert, next);
		}
	}
	
	public final Alert getAboutScreen() {
		// A new alert is made on each call; with a FOREVER timeout it stays until the user
		// dismisses it.
		Alert about = new Alert("О программе", "NanoRSS " + MidletMain.version + "\nЧтение новостей RSS", null, AlertType.INFO);
		about.setTimeout(Alert.FOREVER);
		return about;
	}
	
	/**
	 * Saves through destroyApp and ends the MIDlet.
	 */
	public final void exitApp() {
		// destroyApp runs first so its saving is done before the host is told the MIDlet has
		// ended.
		app.destroyApp(true);
		app.notifyDestroyed();
	}
	
	public final Form progressScreen() {
		return progressScreen;
	}
	
	public final StringItem statusLabel() {
		return statusLabel;
	}
	
	public final Form resultScreen() {
		return resultScreen;
	}
	
	public final StringItem versionLabel() {
		return versionLabel;
	}
	
	public final StringItem latestLabel() {
		return latestLabel;
	}
	
	public final StringItem messageLabel() {
		return messageLabel;
	}
	
	public final StringItem versionNumberLabel() {
		return versionNumberLabel;
	}
	
	public final StringItem minimumCodeLabel() {
		return minimumCodeLabel;
	}
	
	public final StringItem descriptionLabel() {
		return descriptionLabel;
	}
	
	public final StringItem linkLabel() {
		return linkLabel;
	}
	
	public final List getFeedsScreen() {
		// Rebuilds the rows first, so the list reflects feeds and updater states as they are now.
		updateScreen();
		return feedsScreen;
	}
	
	/**
	 * Lists the feeds with their states; FeedUpdater calls it from its thread on each change.
	 */
	public final synchronized void updateScreen() {
		// Existing rows are overwritten, new feeds appended and surplus rows deleted from the end.
		// For example, with 4 rows and 3 feeds, rows 0 to 2 are set and row 3 is removed. feedUrls
		// is replaced whole before the rows change.
		feedUrls = MidletMain.feeds.getSections();
		for (int i = 0; i < feedUrls.length; i++) {
			String text = MidletMain.feeds.getValue("NewsTitle", feedUrls[i]) + " - " + stateText(feedUrls[i]);
			if (i < feedsScreen.size()) {
				feedsScreen.set(i, text, null);
			} else {
				feedsScreen.append(text, null);
			}
		}
		while (feedsScreen.size() > feedUrls.length) {
			feedsScreen.delete(feedsScreen.size() - 1);
		}
	}
	
	private String stateText(String url) {
		// A feed with no updater shows as not connected. States 1, 2 and 3 give the published,
		// loading and error labels. Any other value, such as 0 on a fresh updater, shows as
		// connected.
		FeedUpdater updater = MidletMain.notifier.find(url);
		if (updater == null) {
			return "не подключена";
		}
		switch (updater.state) {
			case 1:
				return "опубликована";
			case 2:
				return "загрузка";
			case 3:
				return "ошибка";
		}
		return "подключена";
	}
	
	public final Form getSettingsScreen() {
		// Fields are reloaded from the store on each opening, so edits that were not saved are
		// discarded.
		for (int i = 0; i < fields.length; i++) {
			fields[i].setString(settingValue(fieldKeys[i], fieldDefaults[i]));
		}
		for (int i = 0; i < choices.length; i++) {
			// A choice key that was never stored selects option 0.
			choices[i].setSelectedIndex(Integer.parseInt(settingValue(choiceKeys[i], "0")), true);
		}
		refreshMemoryInfo();
		return settingsScreen;
	}
	
	private String settingValue(String key, String defaultValue) {
		// All settings live in the "Settings" section; null means the key was never stored, and
		// the caller's default is used.
		String value = MidletMain.settings.getValue(key, "Settings");
		return value == null ? defaultValue : value;
	}
	
	/**
	 * Shows free and total memory on the settings form; the memory monitor calls it every 2 s.
	 */
	public final void refreshMemoryInfo() {
		Runtime runtime = Runtime.getRuntime();
		// Both figures are in KB by integer division; for example, 1,572,864 free bytes shows as
		// 1536.
		memoryLabel.setText(runtime.freeMemory() / 1024 + " / " + runtime.totalMemory() / 1024 + " КБ");
	}
	
	private String selectedFeed() {
		int i = feedsScreen.getSelectedIndex();
		// Gives null when nothing is selected or the row has no matching URL.
		if (i < 0 || i >= feedUrls.length) {
			return null;
		}
		return feedUrls[i];
	}
	
	private void removeFeed(String url) {
		// Stops the feed's updater, then drops its settings section and its stored news, so a
		// deleted feed leaves nothing behind.
		MidletMain.notifier.remove(url);
		MidletMain.feeds.removeSection(url, true);
		MidletMain.history.removeSection(url, true);
	}
	
	public final void commandAction(Command c, Displayable d) {
		// Read for every command, whatever screen sent it; only the feeds-list branches below use
		// it.
		final String url = selectedFeed();
		if (c == backCommand) {
			// Back from the feed form or the news list returns to a refreshed feeds list, and from
			// an item to its news list. From any other screen it returns to the canvas.
			if (d == feedForm || d == newsScreen) {
				show(null, getFeedsScreen());
			} else if (d == itemScreen) {
				show(null, newsScreen);
			} else {
				show(null, MidletMain.canvas);
			}
		} else if (c == downloadCommand) {
			app.proceedURL(MidletMain.updateChecker.downloadUrl);
		} else if (c == openCommand) {
			app.proceedURL(itemLink);
		} else if (d == newsScreen && newsScreen.getSelectedIndex() >= 0) {
			// each value is title::link||description
			String value = MidletMain.history.getValue(newsKeys[newsScreen.getSelectedIndex()], newsUrl);
			int linkStart = value.indexOf("::");
			int textStart = value.indexOf("||", linkStart);
			itemTitle.setText(value.substring(0, linkStart));
			itemLink = value.substring(linkStart + 2, textStart);
			itemText.setText(value.substring(textStart + 2));
			show(null, itemScreen);
		} else if (c == saveCommand && d == settingsScreen) {
			saveSettings();
			show(null, MidletMain.canvas);
		} else if (c == saveCommand) {
			// When an edited feed's URL has changed, the old feed is removed with its updater and
			// news. The values are then written under the new URL. An unchanged URL simply
			// overwrites its values.
			String newUrl = urlField.getString();
			if (editedUrl != null && !editedUrl.equals(newUrl)) {
				removeFeed(editedUrl);
			}
			String rate = rateField.getString();
			MidletMain.feeds.setValue("ItemType", "News/RSS", newUrl);
			MidletMain.feeds.setValue("NewsTitle", titleField.getString(), newUrl);
			// An empty period is stored as 3600 s.
			MidletMain.feeds.setValue("RefrashRate", rate.length() == 0 ? "3600" : rate, newUrl);
			show(null, getFeedsScreen());
		} else if (c == addCommand || (c == editCommand && url != null)) {
			editedUrl = c == editCommand ? url : null;
			urlField.setString(c == editCommand ? url : "http://");
			titleField.setString(c == editCommand ? MidletMain.feeds.getValue("NewsTitle", url) : "");
			rateField.setString(c == editCommand ? MidletMain.feeds.getValue("RefrashRate", url) : "3600");
			show(null, feedForm);
		} else if (url == null) {
			return;
		} else if (c == deleteCommand) {
			removeFeed(url);
			updateScreen();
		} else if (c == connectCommand) {
			if (!MidletMain.notifier.contains(url)) {
				// RefrashRate is in seconds and the updater takes milliseconds; for example, "60"
				// becomes 60000.
				int rate = Integer.parseInt(MidletMain.feeds.getValue("RefrashRate", url));
				FeedUpdater updater = new FeedUpdater(url, rate * 1000, this);
				// The updater is put in notifier.entries before its thread starts, so find, remove
				// and updateScreen see it at once.
				MidletMain.notifier.entries.addElement(updater);
				new Thread(updater).start();
			}
			// Runs whether or not a new updater was added, so the row shows the current state.
			updateScreen();
		} else if (c == disconnectCommand) {
			MidletMain.notifier.remove(url);
			updateScreen();
		} else if (c == refreshCommand) {
			// The reload runs on its own thread, off the event thread; url is final so the
			// anonymous thread can read it.
			new Thread() {
				public void run() {
					MidletMain.notifier.refresh(url);
				}
			}.start();
		} else if (d == feedsScreen) {
			// "Новости" or a selected feed: the feed's items as history holds them
			newsUrl = url;
			// Rows follow newsKeys order, and each row shows the part of the value before "::".
			newsKeys = MidletMain.history.getValues(url);
			newsScreen.deleteAll();
			for (int i = 0; i < newsKeys.length; i++) {
				String value = MidletMain.history.getValue(newsKeys[i], url);
				newsScreen.append(value.substring(0, value.indexOf("::")), null);
			}
			show(null, newsScreen);
		}
	}
	
	/**
	 * Stores the form's values under "Settings", marks every group as set and applies them.
	 */
	private void saveSettings() {
		// An emptied text field stores its default rather than an empty string.
		for (int i = 0; i < fields.length; i++) {
			String value = fields[i].getString();
			MidletMain.settings.updateValue(fieldKeys[i], value.length() == 0 ? fieldDefaults[i] : value, "Settings");
		}
		for (int i = 0; i < choices.length; i++) {
			// Choices are stored as selected indexes, matching what getSettingsScreen parses back.
			MidletMain.settings.updateValue(choiceKeys[i], String.valueOf(choices[i].getSelectedIndex()), "Settings");
		}
		for (int i = 0; i < groupFlags.length; i++) {
			MidletMain.settings.updateValue(groupFlags[i], "true", "Settings");
		}
		// Applying at once makes the new values take effect without a restart.
		applySettings();
	}
}
