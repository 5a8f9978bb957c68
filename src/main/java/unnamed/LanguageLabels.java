/*
 * Loads UI label strings from a UTF-8 CSV resource chosen by language code and serves them by
 * index through one shared static instance. Until setLanguage has run, getLabel returns a fixed
 * error string instead of a label.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class LanguageLabels {
	public static LanguageLabels instance = null;
	public static String language = "";

	public static void setLanguage(String lang) {
		if (lang != language) {
			System.out.println("Setting labels to:" + lang);
			instance = new LanguageLabels("/lang/Engine_"
					+ lang.toUpperCase() + ".csv");
			language = lang;
		}

	}

	/**
	 * Out-of-range indexes return an error string instead of throwing, e.g. lookup(-1) gives
	 * "Label error:-1".
	 */
	public String lookup(int index) {
		if (index < 0 || index >= labels.size())
			return "Label error:" + index;
		return (String) labels.elementAt(index);
	}

	public static String getLabel(int index) {
		if (instance != null)
			return instance.lookup(index);
		return "Init Error";

	}

	public Vector labels = new Vector();

	public LanguageLabels(String resource) {
		InputStream inputStream = null;
		try {
			inputStream = this.getClass().getResourceAsStream(resource);
		} catch (Exception e) {
			e.printStackTrace();
			Utils.showError(e);
		}
		// When the requested language file is absent, the English file is used; if that is absent
		// too, the list stays empty and every lookup reports an error.
		if (inputStream == null)
			inputStream = this.getClass().getResourceAsStream(
					"/lang/Engine_EN.csv");

		if (inputStream != null)
			readLabels(inputStream);
	}

	public void readLabels(InputStream is) {
		try {
			InputStreamReader reader = new InputStreamReader(is, "UTF-8");
			int c;
			StringBuffer currentLine = new StringBuffer();
			int lineCount = 0;
			try {
				// One label per line; the line number is the label index
				while (true) {
					c = reader.read();
					if (c != '\n' && c != -1)
						currentLine.append((char) c);
					else if (c != -1 || currentLine.length() > 0) {
						// Each line, including an empty one, takes the next index, but a final
						// unterminated line counts only if it is not empty: "a\nb" yields two
						// labels, "a\n" yields one.
						labels.setSize(lineCount + 1);
						labels.setElementAt(currentLine.toString(), lineCount++);
						currentLine.setLength(0);
					}

					if (c == -1)
						break;
				}
			} catch (Exception exception) {
				exception.printStackTrace();
				Utils.showError(exception);

			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Utils.showError(e);
		}
	}

}
