/*
 * Shows the progress screen, runs the update check on this thread, then switches to the result
 * screen and fills its labels from updateChecker. The message depends only on whether the running
 * version string equals the latest one. Any Throwable from the check or the labels leaves a
 * failure text on the status label.
 */
package app.rss;

import javax.microedition.lcdui.Display;

/**
 * Runs the update check away from the UI thread and fills the result screen; the canvas argument
 * is not stored.
 */
final class UpdateThread extends Thread {

	UpdateThread(NewsCanvas canvas) {
	}

	public final void run() {
		Display.getDisplay(MidletMain.app).setCurrent(MidletMain.screens.progressScreen());
		try {
			MidletMain.screens.statusLabel().setText("В ходе выполнения...");
			// The check runs on this thread and must finish before latestVersion and the other
			// fields are read below.
			MidletMain.updateChecker.checkForUpdate();
			MidletMain.screens.show(null, MidletMain.screens.resultScreen());
			String message = null;
			// Any difference in the version strings recommends an update; older and newer are not
			// told apart.
			if (MidletMain.version.hashCode() != MidletMain.updateChecker.latestVersion.hashCode()) {
				message = "Рекомендуется загрузить обновление. ";
			} else {
				message = "Обновление не требуется. ";
			}
			MidletMain.screens.versionLabel().setText(MidletMain.version);
			MidletMain.screens.latestLabel().setText(MidletMain.updateChecker.latestVersion);
			MidletMain.screens.messageLabel().setText(message);
			MidletMain.screens.versionNumberLabel().setText(String.valueOf(MidletMain.updateChecker.latestCode));
			MidletMain.screens.minimumCodeLabel().setText(String.valueOf(MidletMain.updateChecker.minimumCode));
			MidletMain.screens.descriptionLabel().setText(MidletMain.updateChecker.changelog);
			MidletMain.screens.linkLabel().setText(MidletMain.updateChecker.downloadUrl);
		} catch (Throwable t) {
			MidletMain.screens.statusLabel().setText("Не удалось проверить на обновление. Попробуйте повторить попытку позже.");
		}
	}
}
