/*
 * Shows a title and a block of text as a form item, wraps the characters into lines that fit the
 * item width, and lets the user pick a word or a run of characters with keys, form traversal or
 * the pointer. setContent builds one char array holding the title, a separator that may contain a
 * 0 char drawn as the shared image, and the text. parserConent splits that array into Line ranges,
 * and paint draws the visible ones with the selection underlined, plus a scroll bar. The selection
 * is kept as inclusive indexes into the array, while startedLine and currentLine tie it to the
 * scrolled view. Firing sends the selected text, or "\0" when the image is pressed, to every
 * registered SelectedListener.
 */
package com.seltavia.lcduiex;

import com.seltavia.font.PolishFont;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public class TextArea extends CustomItem {
	private Display display;
	/**
	 * Title, separator and text in one array, as built by setContent; every index held in lines,
	 * selectStart and selectEnd points into it.
	 */
	private char[] content;
	private PolishFont customFont;
	/**
	 * Pixel gap after each character and between lines, also used as padding in the layout
	 * arithmetic.
	 */
	private static int xSpace = 1;
	private static int ySpace = 2;
	/**
	 * Item height from the last sizeChanged call, 100 until then; getClientHeight subtracts the
	 * margin from it.
	 */
	private int height = 100;
	private int screenWidth;
	private static int FONTSIZE = 12;
	/**
	 * Line ranges produced by parserConent, in text order.
	 */
	private Vector lines = new Vector();
	private Font font;
	/**
	 * Becomes totalMargin, the space above the first row, in the constructor; the static block
	 * raises it to 15 on RIM platforms.
	 */
	private static int ALIGN_TITLE = 0;
	private int totalMargin = 0;

	private String title;
	/**
	 * Shared by every TextArea; drawn for a 0 char in the first line, and its width is that char's
	 * width.
	 */
	private static Image image = null;

	private boolean hasImage = false;
	/**
	 * Set when a press hit the image char, so the following release does not move the selection.
	 */
	private boolean fired = false;

	public boolean isHasImage() {
		return hasImage;
	}

	/**
	 * Only stores the flag and leaves the content alone, so it takes effect at the next
	 * setContent.
	 */
	public void preSetHasImage(boolean hasImage) {
		this.hasImage = hasImage;
	}

	/**
	 * Rewrites the separator char right after the title in place, 0 to show the image or a space
	 * to hide it, then re-wraps. The index is title.length() + 1, so it assumes the title is the
	 * one the content was built with; setTitle alone does not rebuild the content.
	 */
	public void setHasImage(boolean hasImage) {
		this.hasImage = hasImage;
		if (content.length > title.length() + 1) {
			if (hasImage)
				content[title.length() + 1] = 0;
			else
				content[title.length() + 1] = ' ';
		}
		parserConent(content);
	}

	public int getTotalMargin() {
		return totalMargin;
	}

	public void setTotalMargin(int totalMargin) {
		this.totalMargin = totalMargin;
	}

	/**
	 * Line that holds the selection; setCurrentLine and repaintImpact keep it in step with
	 * selectStart.
	 */
	private int currentLine = 0;
	private boolean horz;
	private boolean vert;
	/**
	 * Traversal state, one of OUT, UPPER, IN or LOW: IN means arrow traversal moves the selection
	 * inside the item, and UPPER and LOW record that it left through the top or the bottom.
	 */
	private int location;
	private static int UPPER = 1;
	private static int IN = 2;
	private static int LOW = 3;

	private static int OUT = 0;
	/**
	 * Rows that fit the item height, computed in sizeChanged; 0 until then.
	 */
	private int maxShowLines = 0;
	/**
	 * First line drawn at the top of the item; rows are painted at line index minus this value.
	 */
	private int startedLine = 0;
	private int screenHeight;
	private int fontHeight;
	private int enterX;
	private int enterY;
	private boolean dragging;
	/**
	 * Set on RIM platforms by the static block; it turns off partial repaints and clip-based
	 * painting and caps the preferred height at one screen.
	 */
	private static boolean needpatch = false;
	/**
	 * Inclusive char indexes of the selection; getSelectedString returns content from selectStart
	 * through selectEnd.
	 */
	private int selectStart;
	private int selectEnd;
	private boolean eof = false;

	/**
	 * Key codes each action listens for, plus the scroll bar width and the wrap mode; the
	 * constructor swaps in letter keys on RIM platforms.
	 */
	public static class ControlSetting {
		public int extendStartKey = Canvas.KEY_NUM1;
		public int compactStartKey = Canvas.KEY_NUM3;
		public int extendEndKey = Canvas.KEY_NUM9;
		public int compactEndKey = Canvas.KEY_NUM7;

		public int fireKey1 = Canvas.KEY_NUM5;
		public int upKey = Canvas.KEY_NUM2;
		public int downKey = Canvas.KEY_NUM8;
		public int leftKey = Canvas.KEY_NUM4;
		public int rightKey = Canvas.KEY_NUM6;
		public int headKey = Canvas.KEY_NUM0;
		public int pageUpKey = Canvas.KEY_STAR;
		public int pageDownKey = Canvas.KEY_POUND;
		public int fireKey2 = -5;

		/**
		 * Pixels reserved at the right for the scroll bar; parserConent keeps the text out of
		 * them.
		 */
		public int scrollWidth = 12;

		/**
		 * 1 lets a line break at any character; 0 makes parserConent break after the last
		 * delimiter when a word would otherwise be split.
		 */
		public int breakWord = 1;

		public ControlSetting() {
			if (isRIM()) {
				extendStartKey = 'w';
				compactStartKey = 'r';
				extendEndKey = 'c';
				compactEndKey = 'z';
				fireKey1 = 'd';
				upKey = 'e';
				downKey = 'x';
				leftKey = 's';
				rightKey = 'f';

				headKey = Canvas.KEY_NUM0;
				pageUpKey = 'q';
				pageDownKey = 'a';
				fireKey2 = -5;
			}
		}
	}

	ControlSetting controlSetting = new ControlSetting();

	/**
	 * True when the microedition.platform system property starts with "RIM".
	 */
	private static boolean isRIM() {
		return System.getProperty("microedition.platform") != null
				&& System.getProperty("microedition.platform").startsWith("RIM");
	}

	public ControlSetting getControlSetting() {
		return controlSetting;
	}

	public void setControlSetting(ControlSetting controlSetting) {
		this.controlSetting = controlSetting;
	}

	Vector selectListeners = null;

	private boolean scrolling;
	private int maxScreenToShow = 5;

	public int getMaxScreenToShow() {
		return maxScreenToShow;
	}

	/**
	 * Invalidates only on a real change, because getPrefContentHeight depends on this value.
	 */
	public void setMaxScreenToShow(int maxScreenToShow) {
		boolean changed = this.maxScreenToShow != maxScreenToShow;
		this.maxScreenToShow = maxScreenToShow;
		if (changed) {
			invalidate();
		}
	}

	private boolean skipSpace = true;

	public static Image getImage() {
		return image;
	}

	public static void setImage(Image image) {
		TextArea.image = image;
	}

	public TextArea(String title, Display display, String content, String fontUrl, SelectedListener listener, int width, int height) {
		this(title, display, content, new PolishFont(fontUrl), listener, width, height);
	}

	public TextArea(String title, Display display, String content, PolishFont customfont, int width, int height) {
		this(title, display, content, customfont, null, width, height);
	}

	public TextArea(String title, Display display, String content, PolishFont customfont, SelectedListener listener, int width, int height) {
		this(title, display, content, customfont, listener, width, height, false);
	}

	/**
	 * Title, width and height are stored before setContent runs, because the content array is
	 * built from the title and wrapped to screenWidth. screenHeight leaves out the top and bottom
	 * ySpace.
	 */
	public TextArea(String title, Display display, String content, PolishFont customfont, SelectedListener listener, int width, int height, boolean hasImage) {
		super(null);
		this.hasImage = hasImage;

		this.title = title;
		this.display = display;
		customFont = customfont;
		// Starting font for measuring; paint replaces it with the Graphics font on each call.
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		this.fontHeight = this.font.getHeight();
		this.setScreenWidth(width);
		this.setScreenHeight(height - ySpace * 2);
		setTotalMargin(ALIGN_TITLE);
		setContent(content);
		int interactionMode = getInteractionModes();
		horz = (interactionMode & TRAVERSE_HORIZONTAL) != 0;
		this.vert = (interactionMode & TRAVERSE_VERTICAL) != 0;
		this.selectStart = 0;
		this.selectEnd = 0;
		if (listener != null)
			addSelectedListener(listener);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Walks the chars, adding each width plus xSpace. A line ends at a newline, at the last char,
	 * or when the current char plus one more of the same width would pass into the scroll bar
	 * area. For "ab\ncd", 'a' and 'b' fit, the newline closes Line(0,1) and is left out of both
	 * lines, and the last char closes Line(3,4). A newline directly after another gives an empty
	 * Line(start, start-1). Returns the line count, invalidating the layout when the count changed
	 * and only repainting otherwise.
	 */
	protected int parserConent(char[] content) {
		int lineNum = lines.size();
		lines.removeAllElements();
		for (int i = 0, start = 0, x = xSpace, previousPos = 0; i < content.length; i++) {
			int fontWidth = getFontWidth(content[i]);
			if (content[i] != '\n' && x + (fontWidth + xSpace) * 2 + controlSetting.scrollWidth <= getScreenWidth() && i != content.length - 1) {
				if (isDelimiters(content[i]))
					previousPos = i;
				x += fontWidth + xSpace;
			} else {
				// On overflow end is i, so the char that did not fit still closes this line.
				int end = (content[i] == '\n' ? i - 1 : i);
				int nextStart = i + 1;
				// Wraps by word only when the break would split a word, that is when neither the
				// last char nor the next one is a delimiter and a delimiter was seen past the
				// line's first char. The line then ends at that delimiter and the next one starts
				// just after it.
				if (controlSetting.breakWord == 0 && previousPos != start && !isDelimiters(content[end]) && end + 1 < content.length && !isDelimiters(content[end + 1])) {
					nextStart = end = previousPos;
					nextStart++;
				}

				lines.addElement(new Line(start, end));
				x = xSpace;
				previousPos = start = nextStart;
				// After the loop's i++ the scan resumes at nextStart, so chars moved to the next
				// line by word wrap are measured again.
				i = previousPos - 1;
			}
		}
		if (lineNum != lines.size()) {
			invalidate();
		} else {
			repaint();
		}
		return lines.size();
	}

	protected int getMinContentWidth() {
		return getScreenWidth();
	}

	protected int getMinContentHeight() {
		return font.getHeight() + ySpace * 2 + totalMargin;
	}

	protected int getPrefContentWidth(int height) {
		return getScreenWidth();
	}

	protected int getLinePos(int line) {
		return line * (fontHeight + ySpace) + totalMargin + ySpace;

	}

	/**
	 * With more than one line it asks for the full text height while that is below maxScreenToShow
	 * screens (one screen when needpatch is set), and otherwise for screenHeight minus one row
	 * position; a single line asks for the minimum height.
	 */
	protected int getPrefContentHeight(int width) {
		if (lines.size() > 1) {
			int contentLen = getLinePos(lines.size());
			if (!needpatch)
				return contentLen < this.getScreenHeight() * maxScreenToShow ? contentLen : getScreenHeight() - getLinePos(1);
			else
				return contentLen < this.getScreenHeight() ? contentLen : getScreenHeight() - getLinePos(1);

		} else {
			return getMinContentHeight();
		}
	}

	/**
	 * A press within this many pixels of the right edge counts as a scroll bar press; the full bar
	 * width applies only when the text is longer than maxScreenToShow screens of maxShowLines
	 * rows.
	 */
	private int getCurrentScrollWidth() {
		if (this.lines.size() > maxScreenToShow * maxShowLines)
			return controlSetting.scrollWidth;
		else
			return xSpace;
	}

	/**
	 * Steps one index back, staying at 0.
	 */
	private int getPrevious(int num) {
		if (num - 1 >= 0) {
			return num - 1;
		} else {
			return num;
		}
	}

	/**
	 * Steps one index forward, staying at the last index of content.
	 */
	private int getNext(int num) {
		if (num + 1 < content.length) {
			return num + 1;
		} else {
			return num;
		}
	}

	/**
	 * Moves selectStart back or selectEnd forward by step when the result stays inside content,
	 * collapses the selection to that point, grows it to the word there, and repaints the lines
	 * covering the old and new selection.
	 */
	private void modifySelect(int step) {
		int minImpact = selectStart;
		int maxImpact = selectEnd;
		if (step < 0) {
			if (selectStart + step >= 0 && selectStart + step < content.length) {
				selectStart += step;
			}
			selectEnd = selectStart;
		} else {
			if (selectEnd + step >= 0 && selectEnd + step < content.length) {
				selectEnd += step;
			}
			selectStart = selectEnd;
		}
		int sign = step > 0 ? 1 : -1;
		selectCurrent(sign);
		repaintImpact(minImpact, maxImpact, selectStart, selectEnd);
	}

	private void repaintImpact(int selectStart1, int selectEnd1, int selectStart2, int selectEnd2) {
		repaintImpact(selectStart1, selectEnd1, selectStart2, selectEnd2, true);
	}

	/**
	 * Repaints from the line holding the lowest index of either selection through the one holding
	 * the highest, plus one extra row. With calcCurrent, currentLine becomes the last of those
	 * lines that fully contains the current selection. The rectangle is relative to startedLine,
	 * so lines above the view get a negative y.
	 */
	private void repaintImpact(int selectStart1, int selectEnd1, int selectStart2, int selectEnd2, boolean calcCurrent) {
		int minImpact = selectStart1;
		int maxImpact = selectEnd1;
		if (minImpact > selectStart2)
			minImpact = selectStart2;
		if (maxImpact < selectEnd2)
			maxImpact = selectEnd2;
		int sLine;
		// Stops at the last line whose start is at or before minImpact.
		for (sLine = 0; sLine < lines.size() - 1 && getLine(sLine + 1).start <= minImpact; sLine++)
			;
		int eLine;
		for (eLine = sLine; eLine < lines.size(); eLine++) {
			if (calcCurrent) {
				Line line = getLine(eLine);
				if (line.start <= selectStart && line.end >= selectEnd) {
					currentLine = eLine;
				}
			}
			if (getLine(eLine).end >= maxImpact)
				break;
		}
		if (TextArea.needpatch) {
			repaint();
		} else {
			repaint(xSpace, getLinePos(sLine - startedLine), getScreenWidth() - xSpace * 3, (fontHeight + ySpace) * (eLine - sLine + 2));
		}
	}

	/**
	 * Leaving the item resets IN to OUT, so the next traverse into it only enters without moving
	 * the selection.
	 */
	protected void traverseOut() {
		if (location == IN) {
			location = OUT;
		}
	}

	/**
	 * In the IN state arrows move the selection by char or by line. At the first char or line
	 * (LEFT/UP) or the last (RIGHT/DOWN), the state becomes UPPER or LOW and false is returned so
	 * focus can leave. From any other state the first arrow only sets IN. Other directions go to
	 * the superclass.
	 */
	protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect) {
		int minImpact = selectStart;
		int maxImpact = selectEnd;
		if (dir == Canvas.LEFT) {
			if (location == IN) {
				if (selectStart == 0) {
					location = UPPER;
				} else {
					modifySelect(-1);
				}
			} else {
				location = IN;
			}
		} else if (dir == Canvas.RIGHT) {
			if (location == IN) {
				if (selectEnd == content.length - 1) {
					location = LOW;
				} else {
					modifySelect(1);
				}
			} else {
				location = IN;
			}
		} else if (dir == Canvas.UP) {
			if (location == IN) {
				if (currentLine == 0) {
					location = UPPER;
				} else {
					setCurrentLine(currentLine - 1);
				}
			} else {
				location = IN;
			}
		} else if (dir == Canvas.DOWN) {
			if (location == IN) {
				if (currentLine >= lines.size() - 1) {
					location = LOW;
				} else {
					setCurrentLine(currentLine + 1);
				}
			} else {
				location = IN;
			}
		} else {
			return super.traverse(dir, viewportWidth, viewportHeight, visRect);
		}
		if (location != IN) {
			return false;
		}
		repaintImpact(minImpact, maxImpact, selectStart, selectEnd);
		// The visible rectangle covers the row above the current line and the current line,
		// relative to startedLine; its height is 2 * (fontHeight + ySpace).
		visRect[0] = 0;
		visRect[1] = getLinePos(currentLine - this.startedLine - 1);
		visRect[2] = viewportWidth;
		visRect[3] = getLinePos(currentLine - this.startedLine + 1) - getLinePos(currentLine - this.startedLine - 1);
		return true;
	}

	/**
	 * When the client height exceeds one screen and needpatch is off, only lines whose rows meet
	 * the clip are painted, found by dividing the clip bounds by the row pitch; otherwise
	 * maxShowLines rows from startedLine are painted.
	 */
	protected void paint(Graphics g, int w, int h) {
		this.font = g.getFont();
		this.fontHeight = this.font.getHeight();
		if (getClientHeight() > this.screenHeight && !needpatch) {
			int clipY = g.getClipY();
			int clipHeight = g.getClipHeight();
			int start = (clipY - totalMargin) / (fontHeight + ySpace);
			int end = (clipY + clipHeight - totalMargin) / (fontHeight + ySpace) + 1;
			end = end > lines.size() ? lines.size() : end;

			start = start >= 0 ? start : 0;
			for (int i = start; i < end && i < lines.size(); i++) {
				Line line = ((Line) lines.elementAt(i));
				line.paint(i - startedLine, g, w, h);
			}
		} else {
			int endLine = startedLine + this.maxShowLines;
			endLine = endLine > lines.size() ? lines.size() : endLine;
			for (int i = startedLine; i < endLine && i < lines.size(); i++) {
				Line line = ((Line) lines.elementAt(i));
				line.paint(i - startedLine, g, w, h);
			}
		}
		if (lines.size() > this.maxShowLines) {
			// Bar length is the visible share of the client height, and its y maps startedLine
			// over the scrollable range. With 5 rows shown, client height 100 and 20 lines, barLen
			// is 25; startedLine 15 gives 15 * 75 / 15 + 2 = 77, which is clamped to 75.
			int barLen = this.maxShowLines * this.getClientHeight() / this.lines.size();
			int y = startedLine * (this.getClientHeight() - barLen) / (lines.size() - this.maxShowLines) + totalMargin + ySpace;
			y = y < 0 ? totalMargin + ySpace : y;
			y = y > getClientHeight() - barLen ? getClientHeight() - barLen : y;
			g.fillRoundRect(screenWidth - controlSetting.scrollWidth + 1, y, controlSetting.scrollWidth - 2, barLen, 2, 2);

		}
	}

	/**
	 * Re-wraps only when there are no lines yet or the width changed, then stores the height and
	 * how many rows fit: with h 100, margin 0, ySpace 2 and font height 14, (100 - 0 - 2) / 16
	 * gives 6.
	 */
	protected void sizeChanged(int w, int h) {
		if (lines.size() == 0 || getScreenWidth() != w) {
			this.setScreenWidth(w);
			parserConent(getContent());
		}
		height = h;
		this.maxShowLines = (h - totalMargin - ySpace) / (font.getHeight() + ySpace);
		super.sizeChanged(w, h);
	}

	public void commandAction(Command c, Item item) {
	}

	/**
	 * The 0 placeholder takes the image width once an image is set; other chars use the custom
	 * font glyph width when it has one, and the current Font otherwise.
	 */
	private int getFontWidth(char c) {
		if (c == 0 && image != null) {
			return image.getWidth();
		}
		int pos = customFont.indexOf(c);
		if (pos >= 0) {
			return customFont.fontWidth(pos);
		} else {
			return font.charWidth(c);
		}
	}

	public char[] getContent() {
		return content;
	}

	/**
	 * Resets the scroll position and the selection. The text always gets the title and a
	 * three-char separator: a space, then the 0 image placeholder or a second space, then a
	 * newline. The title therefore forms the first line, and the placeholder sits at index
	 * title.length() + 1.
	 */
	public void setContent(String content) {
		startedLine = 0;
		currentLine = 0;
		if (hasImage)
			this.content = (new StringBuffer()).append(title).append(" \0\n").append(content).toString().toCharArray();
		else
			this.content = (new StringBuffer()).append(title).append("  \n").append(content).toString().toCharArray();
		selectEnd = 0;
		selectStart = 0;
		parserConent(this.content);
	}

	/**
	 * Clamps newPos into the line range and scrolls only when it leaves the view. It keeps the
	 * column of selectStart, or the line end if the new line is shorter, then grows the selection
	 * to the word there in the direction of travel.
	 */
	private void setCurrentLine(int newPos) {
		boolean repaintall = false;
		if (newPos >= lines.size()) {
			newPos = lines.size() - 1;
		} else if (newPos < 0) {
			newPos = 0;
		}
		if (currentLine > newPos) {
			if (newPos <= startedLine) {
				startedLine = newPos;
				repaintall = true;
			}
		} else {
			if (newPos >= startedLine + maxShowLines) {
				// Scrolls down by the distance moved, but not so far that fewer than maxShowLines
				// - 1 lines remain from the top row.
				startedLine += newPos - currentLine;
				if (lines.size() - startedLine < maxShowLines - 1) {
					startedLine = lines.size() - maxShowLines + 1;
				}
				repaintall = true;
			}
		}
		int oldLine = currentLine;
		Line line = getLine(currentLine);
		int col = selectStart - line.start;
		currentLine = newPos;
		int minImpact = selectStart;
		int maxImpact = selectEnd;
		line = getLine(currentLine);
		if (line.start + col <= line.end) {
			selectStart = selectEnd = line.start + col;
		} else {
			selectStart = selectEnd = line.end;
		}
		selectCurrent(currentLine < oldLine ? -1 : 1);
		if (!repaintall) {
			repaintImpact(minImpact, maxImpact, selectStart, selectEnd, false);
		} else {
			repaint();
		}
	}

	/**
	 * Kept in ascending char order, because isDelimiters stops early on that order. Digits and
	 * ASCII punctuation count as delimiters, ASCII letters do not.
	 */
	String delimiters = "\t\n\f\r !\"#$%&'()*+,-./0123456789:;<=>?@[\\]^_`{|}~";

	static {
		// RIM platforms get a 15 pixel top margin and the needpatch drawing mode.
		if (isRIM()) {
			ALIGN_TITLE = 15;
			needpatch = true;
		}
	}

	/**
	 * Clamps selectStart into content, then, when skipSpace is on and the index is not at either
	 * end, skips whitespace in the sign direction. It then widens to the run of non-delimiters
	 * around that point, while a delimiter under the cursor is selected alone. For "ab cd" with
	 * selectStart 2 and sign 1, the space is skipped and "cd" (3 to 4) is selected.
	 */
	private void selectCurrent(int sign) {
		if (selectStart < 0) {
			selectStart = 0;
		} else if (selectStart > content.length - 1) {
			selectStart = content.length - 1;
		}

		while ((sign != 0) && isSkipSpace() && (selectStart > 0) && (selectStart < content.length - 1) && isSpace(content[selectStart])) {
			selectStart += sign;
		}
		selectEnd = selectStart;
		if (isDelimiters(content[selectStart])) {
			return;
		}
		while (selectStart > 0 && !isDelimiters(content[selectStart - 1])) {
			selectStart--;
		}
		while (selectEnd < content.length - 1 && !isDelimiters(content[selectEnd + 1])) {
			selectEnd++;
		}
	}

	private boolean isSpace(char c) {
		return c == ' ' || c == '\n' || c == '\r' || c == '\t';
	}

	/**
	 * Returns at the first delimiter not below c. Chars above the last entry are delimiters only
	 * when above 255, so each such char is a word of its own; the 0 image char is not a delimiter.
	 */
	private boolean isDelimiters(char c) {
		for (int i = 0; i < delimiters.length(); i++) {
			if (c == delimiters.charAt(i)) {
				return true;
			} else if (c < delimiters.charAt(i)) {
				return false;
			}
		}
		return c > 255;
	}

	private Line getLine(int num) {
		return (Line) lines.elementAt(num);
	}

	/**
	 * Handles a repeated key the same way as a released key.
	 * 
	 * @param keyCode
	 *            the key code of the key that was repeated
	 */
	protected void keyRepeated(int keyCode) {
		keyReleased(keyCode);
		super.keyRepeated(keyCode);
	}

	/**
	 * Moves or changes the selection, or fires it, according to the control
	 * settings.
	 * 
	 * @param keyCode
	 *            the key code of the key that was released
	 */
	protected void keyReleased(int keyCode) {
		int minImpact = selectStart;
		int maxImpact = selectEnd;
		boolean needRepaint = true;
		// Extend keys grow the selection by one char at its start or end; compact keys shrink it
		// and drag the other bound along if they cross.
		if (keyCode == controlSetting.extendStartKey) {
			selectStart = getPrevious(selectStart);
		} else if (keyCode == controlSetting.extendEndKey) {
			selectEnd = getNext(selectEnd);
		} else if (keyCode == controlSetting.compactStartKey) {
			selectStart = getNext(selectStart);
			if (selectStart > selectEnd) {
				selectEnd = selectStart;
			}
		} else if (keyCode == controlSetting.compactEndKey) {
			selectEnd = getPrevious(selectEnd);
			if (selectStart > selectEnd) {
				selectStart = selectEnd;
			}
		} else if (keyCode == controlSetting.fireKey1 || keyCode == controlSetting.fireKey2) {
			this.fireSelect(this.getSelectedString());
		} else if (keyCode == controlSetting.leftKey) {
			// Left and right collapse to the char beside the selection and select the word there.
			selectEnd = selectStart = getPrevious(selectStart);
			selectCurrent(-1);
		} else if (keyCode == controlSetting.rightKey) {
			selectEnd = selectStart = getNext(selectEnd);
			selectCurrent(1);
		} else if (keyCode == controlSetting.upKey) {
			if (currentLine > 0) {
				setCurrentLine(currentLine - 1);
			}
		} else if (keyCode == controlSetting.downKey) {
			if (currentLine < lines.size() - 1) {
				setCurrentLine(currentLine + 1);
			}
		} else if (keyCode == controlSetting.headKey) {
			// Jumps to the first line, or to the last when already on the first.
			if (currentLine != 0) {
				setCurrentLine(0);
			} else {
				if (lines.size() > 0) {
					setCurrentLine(lines.size() - 1);// display last page
				}
			}
		} else if (keyCode == controlSetting.pageUpKey) {
			// Page keys move by maxShowLines - 1 lines so one line stays in view, or go to the
			// first or last line when fewer remain.
			if (this.maxShowLines > currentLine) {
				this.setCurrentLine(0);
			} else {
				if (lines.size() > 0) {
					this.setCurrentLine(currentLine - this.maxShowLines + 1);
				}
			}
		} else if (keyCode == controlSetting.pageDownKey) {
			if (this.maxShowLines > lines.size() - currentLine) {
				this.setCurrentLine(lines.size() - 1);
			} else {
				if (lines.size() > 0) {
					this.setCurrentLine(currentLine + this.maxShowLines - 1);
				}
			}
		} else {
			// Unknown keys skip the repaint.
			needRepaint = false;
		}
		if (needRepaint) {
			repaintImpact(minImpact, maxImpact, selectStart, selectEnd);
		}
		super.keyReleased(keyCode);
	}

	protected void keyPressed(int keyCode) {
		super.keyPressed(keyCode);
	}

	/**
	 * Fires the selection when tapped inside it, otherwise selects the word at
	 * the pointer, or scrolls when the scroll bar is being used.
	 * 
	 * @param x
	 *            the X coordinate of the pointer event
	 * @param y
	 *            the Y coordinate of the pointer event
	 */
	protected void pointerReleased(int x, int y) {
		super.pointerReleased(x, y);
		if (!dragging) {
			if (!this.scrolling) {
				int end = getSelectByPos(x, y);
				// A tap inside the current selection fires it; elsewhere the word under the tap is
				// selected, unless the press already fired the image.
				if (end >= selectStart && end <= selectEnd) {
					fireSelect(getSelectedString());
				} else if (!fired) {
					int minImpact = selectStart;
					int maxImpact = selectEnd;
					selectEnd = end;
					selectStart = end;
					selectCurrent(1);
					repaintImpact(minImpact, maxImpact, selectStart, selectEnd);
				}
			} else {
				scroll(y);
			}
		}
		// Both flags reset so the next press starts fresh.
		dragging = false;
		scrolling = false;
		if (location != IN) {
			location = IN;
		}
		showNotify();
	}

	/**
	 * Selects the text between the press position and the current pointer
	 * position, or scrolls when the scroll bar is being used.
	 * 
	 * @param x
	 *            the X coordinate of the pointer event
	 * @param y
	 *            the Y coordinate of the pointer event
	 */
	protected void pointerDragged(int x, int y) {
		super.pointerDragged(x, y);
		dragging = true;
		if (!this.scrolling) {
			// The selection runs between the char under the press and the char under the pointer,
			// in either order, without word widening.
			int start = getSelectByPos(enterX, enterY);
			int end = getSelectByPos(x, y);
			int minImpact = selectStart;
			int maxImpact = selectEnd;
			selectStart = start <= end ? start : end;
			selectEnd = start >= end ? start : end;
			repaintImpact(minImpact, maxImpact, selectStart, selectEnd);
			if (location != IN) {
				location = IN;
			}
		} else {
			scroll(y);
		}
		showNotify();
	}

	/**
	 * Inverse of the bar position in paint, mapping y to a top line. With client height 100,
	 * barLen 25, 20 lines, 5 rows, margin 0 and y 40, (40 - 2) * 15 / 75 gives 7. The result is
	 * clamped to 0 .. lines - 1, and the item repaints only on a change.
	 */
	private void scroll(int y) {
		if (lines.size() > 0) {
			int barLen = this.maxShowLines * this.getClientHeight() / this.lines.size();
			int oldTopLine = startedLine;
			if (this.getClientHeight() > barLen) {
				startedLine = (y - totalMargin - ySpace) * (lines.size() - this.maxShowLines) / (this.getClientHeight() - barLen);
				if (startedLine < 0) {
					startedLine = 0;
				} else if (startedLine >= lines.size()) {
					startedLine = lines.size() - 1;
				}
				if (startedLine != oldTopLine)
					repaint();
			}
		}
	}

	/**
	 * Remembers the press position, starts scrolling when pressed on the
	 * scroll bar and fires "\0" when the image is pressed.
	 * 
	 * @param x
	 *            the X coordinate of the pointer event
	 * @param y
	 *            the Y coordinate of the pointer event
	 */
	protected void pointerPressed(int x, int y) {
		super.pointerPressed(x, y);
		fired = false;
		if (location != IN) {
			location = IN;
		}
		enterX = x;
		enterY = y;
		// Presses in the rightmost getCurrentScrollWidth pixels drive scrolling for this gesture.
		if (screenWidth - enterX < getCurrentScrollWidth()) {
			scrolling = true;
		}
		int pos = getSelectByPos(enterX, enterY);
		// Pressing the 0 placeholder fires "\0" at once and sets fired, so the release does not
		// reselect.
		if (content.length > pos) {
			if (content[pos] == 0) {
				fireSelect("\0");
				fired = true;
			}
		}
		showNotify();
	}

	/**
	 * Calls each listener in the order it was added; with none registered nothing happens.
	 */
	private void fireSelect(String selectString) {
		if (selectListeners != null) {
			for (int i = 0; i < selectListeners.size(); i++) {
				SelectedListener listener = (SelectedListener) selectListeners.elementAt(i);
				listener.select(selectString, this);
			}
		}
	}

	/**
	 * The list is created on first use; adding the same listener twice makes it fire twice.
	 */
	public void addSelectedListener(SelectedListener listener) {
		if (selectListeners == null) {
			selectListeners = new Vector();
		}
		selectListeners.addElement(listener);
	}

	public void removeSelectedListener(SelectedListener listener) {
		if (selectListeners != null) {
			selectListeners.removeElement(listener);
		}
	}

	/**
	 * The range is inclusive, so the length is selectEnd - selectStart + 1.
	 */
	private String getSelectedString() {
		return new String(content, selectStart, selectEnd - selectStart + 1);
	}

	/**
	 * Finds the row by dividing y by the row pitch and adding startedLine, then the column within
	 * that line, capping the result at the last index of content. Outside any line it returns the
	 * current selectStart, so the selection stays put.
	 */
	private int getSelectByPos(int x, int y) {
		int lineNum = (y - ySpace - totalMargin) / (ySpace + fontHeight) + startedLine;
		if (lineNum >= 0 && lineNum < lines.size()) {
			Line line = getLine(lineNum);
			int select = line.getSelectByPos(x) + line.start;
			return select >= content.length ? content.length - 1 : select;
		} else {
			return selectStart;
		}
	}

	private void shift(char[] content, int start, int offset, int length) {
		if (offset > 0) {
			for (int i = start + length; i > start; i--) {
				content[i + offset] = content[i];
			}
		} else {
			for (int i = start; i <= start + length; i++) {
				content[i + offset] = content[i];
			}
		}
	}

	public class Line {
		private int start;
		private int end;

		Line(int start, int end) {
			this.start = start;
			this.end = end;
		}

		/**
		 * Returns the offset of the char whose span, including its trailing xSpace, contains xPos;
		 * past the last char it returns the line's char count.
		 */
		int getSelectByPos(int xPos) {
			int x = xSpace;
			int i = 0;
			for (i = 0; i <= end - start; i++) {
				int x1 = x;
				x += xSpace + getFontWidth(TextArea.this.content[i + start]);
				if (x1 <= xPos && x >= xPos) {
					return i;
				}
			}
			return i;
		}

		/**
		 * Draws the line's chars at a row relative to startedLine, clipped to that row, and
		 * underlines from the selection start to just past its end when the line overlaps the
		 * selection. Bounds that fall outside this line default to the left edge and the line end,
		 * so a selection spanning lines underlines each whole middle line.
		 */
		protected void paint(int showAtLine, Graphics g, int w, int h) {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			int x = xSpace;
			int realHeight = getLinePos(showAtLine) + fontHeight;
			int lineNum = showAtLine + startedLine;
			int startX = xSpace;
			int endX = -1;

			g.setClip(x, realHeight - font.getHeight(), clipWidth, font.getHeight() + ySpace);
			for (int i = 0; i <= end - start; i++) {
				if (i + start == TextArea.this.selectStart) {
					startX = x;
				}
				if (TextArea.this.content.length <= i + start || i + start < 0) {
					break;
				}
				char c = TextArea.this.content[i + start];
				if (lineNum != 0 && c == 0)
					c = ' ';
				if (c == 0) {
					g.drawImage(TextArea.image, x, realHeight, Graphics.LEFT | Graphics.BOTTOM);
					x += xSpace + getFontWidth(c);
				} else {
					int pos = customFont.indexOf(c);
					if (pos >= 0) {
						customFont.paint(x, realHeight, g, Graphics.LEFT | Graphics.BOTTOM, c);
						x += xSpace + customFont.fontWidth(pos);
					} else {
						g.drawChar(c, x, realHeight, Graphics.LEFT | Graphics.BOTTOM);
						x += xSpace + g.getFont().charWidth(c);
					}
				}
				if (i + start == TextArea.this.selectEnd) {
					endX = x;
				}
			}
			if ((start >= TextArea.this.selectStart && start <= TextArea.this.selectEnd) || (end >= TextArea.this.selectStart && end <= TextArea.this.selectEnd) || (TextArea.this.selectStart >= start && TextArea.this.selectStart <= end) || (TextArea.this.selectEnd >= start && TextArea.this.selectEnd <= end)) {
				if (endX == -1) {
					endX = x;
				}
				g.drawLine(startX, realHeight, endX, realHeight);
			}
			// Restores the caller's clip for the next line.
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	public interface SelectedListener {
		void select(String selectString, TextArea textArea);
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}

	/**
	 * Item height minus the top margin; the scroll bar drawing and scroll both use it.
	 */
	private int getClientHeight() {
		return height - totalMargin;
	}

	public boolean isSkipSpace() {
		return skipSpace;
	}

	public void setSkipSpace(boolean skipSpace) {
		this.skipSpace = skipSpace;
	}

}
