/*
 * Until stopped is set, requests garbage collection and refreshes the memory display on the shared
 * screens object every two seconds; an interrupt during the sleep also ends the loop.
 */
package app.rss;

public final class GcRunner implements Runnable {

	public boolean stopped = false;

	public final void run() {
		Runtime runtime = Runtime.getRuntime();
		while (!stopped) {
			runtime.gc();
			System.gc();
			MidletMain.screens.refreshMemoryInfo();
			try{ Thread.sleep(2000); }catch (InterruptedException ex) { break; }
		}
	}
}
