/*
 * Stores text as a vector of lines with a cursor index kept in range.
 */
package unnamed;

import java.util.Vector;

/**
 * Holds multi-line text as a list of lines with a cursor.
 */
public final class TextBuffer {
	public Vector lines;
	private int cursor;

	public TextBuffer() {
		this.lines = new Vector(20);
		this.cursor = 0;
	}

	/**
	 * Whitespace-only lines are stored as empty strings.
	 */
	public final void addLine(String line) {
		if (!line.trim().equals(""))
			this.lines.addElement(line);
		else
			this.lines.addElement("");
	}

	/**
	 * Splits on '\n'. Text that is all whitespace adds nothing, and a trailing newline adds a
	 * final empty line, so "a\nb\n" gives a, b and "".
	 */
	public final void addLines(String text) {
		if (!text.trim().equals("")) {
			int i = 0;
			int j = 0;
			do {
				j = text.indexOf('\n', i);
				if (j >= 0)
					addLine(text.substring(i, j));
				else
					addLine(text.substring(i));
				i = j + 1;
			} while (j >= 0);
		}
	}

	/**
	 * Clamps to 0..size-1; on an empty buffer the cursor becomes 0.
	 */
	public final void setCursor(int index) {
		if (index >= this.lines.size())
			index = this.lines.size() - 1;
		if (index < 0) {
			index = 0;
		}
		this.cursor = index;
	}

	public final int getCursor() {
		return this.cursor;
	}

	public final int lineCount() {
		return this.lines.size();
	}

	public final String currentLine() {
		return (String) this.lines.elementAt(this.cursor);
	}

	/**
	 * An out-of-range index returns an empty string.
	 */
	public final String lineAt(int line) {
		if ((line >= 0) && (line < this.lines.size())) {
			return (String) this.lines.elementAt(line);
		}
		return "";
	}
}
