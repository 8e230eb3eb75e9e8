package app.rss;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.j2se.J2SEDevice;

import com.sun.net.httpserver.HttpServer;

import stubs.StubServer;

/**
 * Starts MidletMain in MicroEmulator's headless launcher, its HTTP proxy pointed at the stand-in
 * server of stubs/, and gives the tests a few ways to watch it.
 */
final class Host {

	static int stubPort;
	/** Messages the host showed, the URLs that platformRequest was asked to open among them. */
	static Vector messages = new Vector();
	private static HttpServer agentServer;

	/** The host's device, with vibration recorded. */
	public static final class Device extends J2SEDevice {
		static volatile int vibrated = 0;

		public boolean vibrate(int duration) {
			vibrated = duration;
			return true;
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void start() throws Exception {
		// The server, the proxy properties and the message listener are set up once per JVM; a
		// port of 0 means not yet started.
		if (stubPort == 0) {
			stubPort = StubServer.start(0, new File("stubs/site")).getAddress().getPort();
			// Every HTTP request of the MIDlet, whatever its host, goes through this proxy, so the
			// absolute feed URLs reach the local server.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(stubPort));
			Message.addListener(new MessageListener() {
				public void showMessage(int level, String title, String text, Throwable throwable) {
					messages.addElement(text);
				}
			});
		}
		if (MIDletBridge.getCurrentMIDlet() instanceof MidletMain) {
			// the host would end it into the new host's stores
			exit();
		}
		// Cleared so the assertion below sees only an instance made by this start.
		MidletMain.app = null;
		// The system class loader makes the MIDlet's statics the same ones the tests read.
		Headless.main(new String[] {"--usesystemclassloader", "-d", Device.class.getName(), MidletMain.class.getName()});
		assertTrue("MidletMain did not start: " + messages, MidletMain.app != null);
	}

	/** Starts the MIDlet again in the same host, over the record stores it left. */
	static void restart() throws Exception {
		MidletMain.app = null;
		((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
		assertTrue("MidletMain did not start again: " + messages, MidletMain.app != null);
	}

	/** Exit from the canvas's menu; waits until the host has ended the MIDlet. */
	static void exit() throws Exception {
		canvasCommand("Выход", Command.EXIT);
		await(new Condition() {
			public boolean holds() {
				return !(MIDletBridge.getCurrentMIDlet() instanceof MidletMain);
			}
		});
	}

	static void canvasCommand(String label, int type) {
		// A new Command each time, so the canvas has to tell its jobs apart by label and type, not
		// by identity.
		MidletMain.canvas.commandAction(new Command(label, type, 1), MidletMain.canvas);
	}

	static Displayable current() {
		return Display.getDisplay(MidletMain.app).getCurrent();
	}

	static boolean opened(String url) {
		return messages.contains("MIDlet requests that the device handle the following URL: " + url);
	}

	static void await(Condition condition) throws Exception {
		// Polls every 50 ms and fails after 15 s; an exception from the condition ends the wait at
		// once.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds()) {
			assertTrue("condition not met in 15 s", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** A private field of owner, or a static one when owner is a Class. */
	static Object field(Object owner, String name) throws Exception {
		Class type = owner instanceof Class ? (Class)owner : owner.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner instanceof Class ? null : owner);
	}

	static int closedPort() throws Exception {
		// The port is freed right away, so connections to it are refused while nothing else takes
		// it.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	static String feedUrl(String path) {
		return "http://127.0.0.1:" + stubPort + path;
	}

	/**
	 * A loopback server whose /agent answers with the User-Agent it received, and whose /moved
	 * sends a Location header that points at /agent.
	 */
	static String agentUrl(String path) throws Exception {
		if (agentServer == null) {
			agentServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			agentServer.createContext("/", exchange -> {
				// String.valueOf turns a missing header into "null".
				byte[] body = String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")).getBytes("UTF-8");
				if (exchange.getRequestURI().getPath().equals("/moved")) {
					exchange.getResponseHeaders().set("Location", "http://127.0.0.1:" + agentServer.getAddress().getPort() + "/agent");
					// A length of -1 sends the redirect with no body.
					exchange.sendResponseHeaders(302, -1);
				} else {
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
				}
				exchange.close();
			});
			agentServer.start();
		}
		return "http://127.0.0.1:" + agentServer.getAddress().getPort() + path;
	}
}
