/*
 * Fetches a short text reply from the update URL and splits it at semicolons into a version
 * string, latest and minimum build codes, a download URL and a changelog, stored in package fields
 * for callers. checkForUpdate returns the version string. Any failure while reading or parsing is
 * rethrown unchanged.
 */
package app.rss;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class UpdateChecker {
	
	private String appName = "NanoRSS";
	private String fileExtension = "jar";
	
	String latestVersion = new String();
	int latestCode = 0;
	int minimumCode = 0;
	String downloadUrl = "";
	String changelog = "";
	
	
	private String updateUrl = "http://www.vendor.example/dload/autoupdate.php?f="+appName+"&e="+fileExtension;
	
	public final String checkForUpdate() {
		try {
			StreamConnection con = null;
			InputStream in = null;
			
			String response = new String();
			try {
				con = (StreamConnection) Connector.open(updateUrl);
				in = con.openInputStream();
				int c=0;
				// Each byte becomes one char, so the reply is read as single-byte text and bytes
				// above 127 map to chars 128–255.
				while ((c=in.read()) != -1) {
					response+=String.valueOf((char)c);
				}
			} finally {
				if (in != null) {
					in.close();
				}
				if (con != null) {
					con.close();
				}
			}
			
			System.out.println(response);
			
			int pos = 0;
			int next = 0;
			
			// Five fields, each ending in ';', are expected: "1.2;12;10;x;fixes;" gives version
			// 1.2, codes 12 and 10, URL x and changelog fixes. A missing ';' makes indexOf return
			// -1, and substring then throws.
			pos = response.indexOf(";");
			latestVersion = response.substring(0, pos);
			pos++;
			
			next = response.indexOf(";",pos);
			latestCode = Integer.parseInt(response.substring(pos, next));
			next++;
			
			pos = response.indexOf(";",next);
			minimumCode = Integer.parseInt(response.substring(next, pos));
			pos++;
			
			next = response.indexOf(";",pos);
			downloadUrl = response.substring(pos, next);
			next++;
			
			pos = response.indexOf(";",next);
			changelog = response.substring(next, pos);
			
			return latestVersion;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	// Passes any exception on unchanged without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so no ClassCastException occurs and the original
		// throwable propagates.
		throw (T) thrown;
	}
	
}
