package app.rss;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches the content of a URL over HTTP.
 * Looks through the response headers for a file name and for an http:// address to load instead.
 **/
public final class HttpFetcher {

	private String url = null;
	private String useragent = "NanoRSS/1.0"; // replaced from settings once the network is set up

	public HttpFetcher(String url) {
		this.url = url;
	}


	public final String load() {
		return fetch(url);
	}


	/**
	 * Perform fetch operation.
	 **/
	private String fetch(String url) {
		String content = new String();

		// The user agent is taken from the settings only when "isNetworkInited" is "true";
		// otherwise the default above stays.
		String networkInited = MidletMain.settings.getValue("isNetworkInited", "Settings");
		if (networkInited != null && networkInited.hashCode() == "true".hashCode()) {
			useragent = MidletMain.settings.getValue("userAgent", "Settings");
		}
		HttpConnection connection = null;
		InputStream stream = null;
		String accept = "*/*";
		String host;
		String referer;
		String fileName;
		String file;
		String method = "GET";
		String pragma = "no-cache";
		String control = "no-cache";
		String connectionState = "close";
		String line;

		try {
			boolean restart = true;
			referer = null;
			host = null;
			int i;

			while (restart) {
				referer = url.substring(0, url.lastIndexOf('/')); // root
				host = url.substring(7); host = host.substring(0, host.indexOf('/')); // host
				connection = (HttpConnection)Connector.open(url, Connector.READ);
				file = connection.getFile();
				fileName = file.substring(file.lastIndexOf('/') + 1, file.length()); // file name

				i = 0;
				restart = false;
				// The check uses index i, but the header read is the one at i after the increment,
				// so examination starts at index 1 and ends when a checked index returns null.
				while (connection.getHeaderField(i) != null) {
					i++;
					line = connection.getHeaderField(i);
					System.out.println(line);
					if (line != null) {
						if (line.length() >= "attachment; filename=\"".length() && line.substring(0, "attachment; filename=\"".length()).hashCode() == "attachment; filename=\"".hashCode()) {
							// The last two characters are dropped, so `attachment;
							// filename="feed.xml";` gives feed.xml.
							fileName = line.substring("attachment; filename=\"".length(), line.length() - 2);
							break;
						} else
						if (line.length() >= "attachment; filename=".length() && line.substring(0, "attachment; filename=".length()).hashCode() == "attachment; filename=".hashCode()) {
							// The unquoted form drops only the final character.
							fileName = line.substring("attachment; filename=".length(), line.length() - 1);
							break;
						} else
						if (line.length() >= "http://".length() && line.substring(0, "http://".length()).hashCode() == "http://".hashCode()) {
							fileName = line.substring(line.lastIndexOf('/') + 1, line.length());
							this.url = line;
							url = line;
							restart = true;
							System.out.println("Need to be restarted to apply " + this.url);
						}
					}
				}
				connection.close();
			}

			System.out.println("Prepared to load: " + url);
			// The final request opens a fresh connection; the one used for header probing is
			// closed above.
			connection = (HttpConnection)Connector.open(url, Connector.READ);
			connection.setRequestMethod(method);
			connection.setRequestProperty("Host", host);
			connection.setRequestProperty("Referer", referer);
			connection.setRequestProperty("Accept", accept);
			connection.setRequestProperty("User-Agent", useragent);
			connection.setRequestProperty("Pragma", pragma);
			connection.setRequestProperty("Cache-Control", control);
			connection.setRequestProperty("Connection", connectionState);
			stream = connection.openInputStream();
			// Each byte becomes one char from 0 to 255, so multi-byte text stays in its raw byte
			// form inside the string.
			while ((i = stream.read()) != -1) {
				content += (char)i;
			}
		} catch (IOException ex) {
			// Only IOException leads to a null result; the finally block still closes the stream
			// and the connection.
			ex.printStackTrace();
			content = null;
		} finally {
			try {
				if (stream != null) stream.close();
				if (connection != null) connection.close();
			} catch (IOException ex) {}
		}

		return content;
	}
}
