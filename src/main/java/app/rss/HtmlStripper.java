/*
 * Strips markup from feed text in one pass of indexOf calls, appending each stretch found before a
 * '<' to a new string. If the collected text has the same hash as an empty string, the input is
 * returned instead.
 */
package app.rss;

public final class HtmlStripper {
	
	/**
	 * Keeps the text before the first '<' and between each '>' and the next '<'.
	 */
	public static String stripTags(String s) {
		String s_new = new String();
		
		int next = 0;
		int prev = 0;
		int p = -1;
		
		int i = 0;
		
		int n = 0;
		
		n = s.length();
		
		for (i=0;i<n;i++) {
			
			next = s.indexOf("<",p);
			
			prev = s.indexOf(">",next);
			
			if (p > next) {
				break;
			}
			
			if (p+1 > next) {
				p=prev;
				
				continue;
			}
			
			s_new += s.substring(p+1, next);
			
			p = prev;
		}
		
		if (s_new.hashCode() == new String().hashCode()) {
			s_new = s;
		}
		
		return s_new;
	}
	
}
