/*
 * Exercises TextArea at 176 pixels wide in a headless emulator: wrapping, painting, key and
 * pointer selection, listeners, traversal and preferred height. Tests read private line data by
 * reflection and count pixels in painted images. A fresh instance per test gives each its own
 * fired list, and setUp clears the shared static image.
 */
package com.seltavia.lcduiex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class TextAreaTest {
	/**
	 * Mixes a sentence long enough to wrap, a blank line, digits and two CJK characters.
	 */
	static final String TEXT = "The quick brown fox jumps over the lazy dog.\n\nabc 123 \u4e2d\u6587 x";
	/**
	 * Color that bitmap-font glyphs are expected to come out in, told apart from system-font
	 * black.
	 */
	static final int BITMAP_BLUE = 0xff0000a0;

	Vector fired = new Vector();
	TextArea.SelectedListener listener = new TextArea.SelectedListener() {
		public void select(String selectString, TextArea textArea) {
			fired.addElement(selectString);
		}
	};

	@Before
	public void setUp() throws Exception {
		Emulator.start();
		// setImage is static, so an image one test sets would otherwise show in the next.
		TextArea.setImage(null);
	}

	/** Builds the item and lays it out at its preferred size, as a Form does. */
	TextArea make(String text) {
		TextArea area = new TextArea("Title", null, text, "/polish.font", listener, 176, 176);
		area.sizeChanged(176, area.getPrefContentHeight(176));
		return area;
	}

	String fire(TextArea area) {
		// KEY_NUM5 fires the selection; lastElement throws if nothing has fired yet.
		area.keyReleased(Canvas.KEY_NUM5);
		return (String) fired.lastElement();
	}

	static Object field(Object owner, Class type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static String[] rows(TextArea area) throws Exception {
		Vector lines = (Vector) field(area, TextArea.class, "lines");
		String[] rows = new String[lines.size()];
		for (int i = 0; i < rows.length; i++) {
			// start and end are inclusive indexes into getContent(), hence the + 1 in the length.
			int start = ((Integer) field(lines.elementAt(i), TextArea.Line.class, "start")).intValue();
			int end = ((Integer) field(lines.elementAt(i), TextArea.Line.class, "end")).intValue();
			rows[i] = new String(area.getContent(), start, end - start + 1);
		}
		return rows;
	}

	static int rowY(int row) {
		// Rows are 16 pixels tall; + 10 taps inside a row. Row 2 gives y = 42.
		return row * 16 + 10;
	}

	/**
	 * The 300-pixel image is taller than any item built here at its preferred height.
	 */
	static int[] paint(TextArea area) {
		Image image = Image.createImage(176, 300);
		area.paint(image.getGraphics(), 176, area.getPrefContentHeight(176));
		int[] pixels = new int[176 * 300];
		image.getRGB(pixels, 0, 176, 0, 0, 176, 300);
		return pixels;
	}

	/** Counts the pixels of that color in the box, or with color 0 every pixel that is not white. */
	static int count(int[] pixels, int x0, int y0, int x1, int y1, int color) {
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if ((color == 0 && pixels[y * 176 + x] != 0xffffffff) || pixels[y * 176 + x] == color)
					n++;
		return n;
	}

	@Test
	public void layoutWrapsKeepsNewlinesAndBlankLinesAndBreaksWords() throws Exception {
		TextArea area = make(TEXT);
		String[] cut = rows(area);
		// Row 0 holds the title and two spaces; with word breaking, "jumps" splits after "j", and
		// the blank line stays as an empty row.
		String[] expected = { "Title  ", "The quick brown fox j", "umps over the lazy do", "g.", "", "abc 123 \u4e2d\u6587 x" };
		assertEquals(java.util.Arrays.asList(expected), java.util.Arrays.asList(cut));

		// With breakWord 0, rows end at whole words and keep the trailing space.
		area.getControlSetting().breakWord = 0;
		area.setContent(TEXT);
		String[] whole = rows(area);
		assertEquals("The quick brown fox ", whole[1]);
		assertEquals("jumps over the lazy ", whole[2]);
		assertEquals("dog.", whole[3]);

		area.setContent("short");
		assertEquals(2, rows(area).length);
		area.setContent(TEXT);
		// A narrower width must give more rows than the 176-pixel layout.
		area.sizeChanged(100, 100);
		assertTrue(rows(area).length > whole.length);
	}

	@Test
	public void paintDrawsBitmapAndSystemGlyphsSelectionScrollBarAndImage() throws Exception {
		TextArea area = make("\u0105\u0107\u0119 abc");
		int[] pixels = paint(area);
		// The bitmap glyphs fill x 0 to 29 in blue, while "abc" from x 36 is inked but never blue.
		assertTrue(count(pixels, 0, 18, 30, 36, BITMAP_BLUE) > 20);
		assertEquals(0, count(pixels, 36, 18, 80, 36, BITMAP_BLUE));
		assertTrue(count(pixels, 36, 18, 80, 36, 0) > 20);
		assertTrue("the selected title is underlined", count(pixels, 0, 16, 8, 17, 0) > 4);
		// Short text draws no scroll bar, so the right 12 columns stay white.
		assertEquals(0, count(pixels, 164, 0, 176, 300, 0));

		Image icon = Image.createImage(12, 12);
		icon.getGraphics().fillRect(0, 0, 12, 12);
		TextArea.setImage(icon);
		area.setHasImage(true);
		String[] before = rows(area);
		// The solid 12x12 icon gives 144 inked pixels after the title; turning it off clears them
		// without rewrapping row 1.
		assertTrue(count(paint(area), 30, 0, 80, 18, 0) >= 144);
		area.setHasImage(false);
		assertEquals(0, count(paint(area), 30, 0, 80, 18, 0));
		assertEquals(before[1], rows(area)[1]);

		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 100; i++)
			text.append("row\n");
		area = make(text.toString());
		assertTrue("scroll bar", count(paint(area), 166, 0, 176, 300, 0) > 20);
	}

	@Test
	public void keypadMovesExtendsCompactsAndPages() throws Exception {
		TextArea area = make(TEXT);
		// From the title, which starts selected, two presses of 6 reach "The".
		area.keyReleased(Canvas.KEY_NUM6);
		area.keyReleased(Canvas.KEY_NUM6);
		assertEquals("The", fire(area));
		area.keyReleased(Canvas.KEY_NUM6);
		area.keyReleased(Canvas.KEY_NUM6);
		area.keyReleased(Canvas.KEY_NUM4);
		assertEquals("quick", fire(area));
		// 9 on release and on repeat extends "quick" by two characters; 7 then 1 grow it at the
		// front, and 3 compacts it again.
		area.keyReleased(Canvas.KEY_NUM9);
		area.keyRepeated(Canvas.KEY_NUM9);
		assertEquals("quick b", fire(area));
		area.keyReleased(Canvas.KEY_NUM7);
		area.keyReleased(Canvas.KEY_NUM1);
		assertEquals(" quick ", fire(area));
		area.keyReleased(Canvas.KEY_NUM3);
		assertEquals("quick ", fire(area));
		// The selection moved forward onto "quick" on the first text row, so down goes to the next.
		area.keyReleased(Canvas.KEY_NUM8);
		assertEquals("over", fire(area));
		area.keyReleased(Canvas.KEY_NUM2);
		assertEquals("quick", fire(area));
		// The first 0 goes to the title and a second 0 to "abc".
		area.keyReleased(Canvas.KEY_NUM0);
		assertEquals("Title", fire(area));
		area.keyReleased(Canvas.KEY_NUM0);
		assertEquals("abc", fire(area));
		// Up onto the blank line skips back past it, to the row above.
		area.keyReleased(Canvas.KEY_NUM2);
		assertEquals(".", fire(area));
		area.keyReleased(Canvas.KEY_STAR);
		assertEquals("Title", fire(area));
		area.keyReleased(Canvas.KEY_POUND);
		assertEquals("abc", fire(area));
	}

	@Test
	public void wordsStopAtDelimitersDigitsAndWideCharacters() throws Exception {
		TextArea area = make("abc 12 \u4e2d\u6587 x");
		String[] expected = { "abc", "1", "2", "\u4e2d", "\u6587", "x", "x" };
		// Each digit and each CJK character is a word of its own; at the end, 6 stays on "x".
		area.keyReleased(Canvas.KEY_NUM6);
		for (int i = 0; i < expected.length; i++) {
			area.keyReleased(Canvas.KEY_NUM6);
			assertEquals(expected[i], fire(area));
		}
		// With space skipping off, 4 lands on the space before "x".
		area.setSkipSpace(false);
		area.keyReleased(Canvas.KEY_NUM4);
		assertEquals(" ", fire(area));
	}

	@Test
	public void fireKeysTapsAndImageReachEveryListener() throws Exception {
		Image icon = Image.createImage(12, 12);
		TextArea.setImage(icon);
		// This constructor takes a built PolishFont and a trailing flag; the image is set before
		// it runs.
		TextArea area = new TextArea("Title", null, TEXT, new com.seltavia.font.PolishFont("/polish.font"), listener, 176, 176, true);
		area.sizeChanged(176, area.getPrefContentHeight(176));
		final Vector second = new Vector();
		TextArea.SelectedListener other = new TextArea.SelectedListener() {
			public void select(String selectString, TextArea textArea) {
				second.addElement(selectString);
			}
		};
		area.addSelectedListener(other);
		// KEY_NUM5, key code -5 and a tap at x 3 on row 0 each fire "T" to both listeners.
		area.keyReleased(Canvas.KEY_NUM5);
		area.keyReleased(-5);
		area.pointerPressed(3, rowY(0));
		area.pointerReleased(3, rowY(0));
		area.removeSelectedListener(other);
		// Every tap across the 12-pixel image, laid out after "Title " in the item's bold font.
		int imageX = 7 + Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM).stringWidth("Title ");
		for (int x = imageX + 1; x <= imageX + 12; x++) {
			area.pointerPressed(x, rowY(0));
			area.pointerReleased(x, rowY(0));
			assertEquals("\0", fired.lastElement());
		}
		assertEquals("[T, T, T]", second.toString());
		assertEquals(15, fired.size());
	}

	@Test
	public void pointerTapsDragsAndScrolls() throws Exception {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 60; i++)
			text.append("Row ").append((char) ('a' + i / 26)).append((char) ('a' + i % 26)).append('\n');
		TextArea area = make(text.toString());
		// Tapping x 40 on row 2 selects "ab"; 8 then moves one row down to "ac".
		area.pointerPressed(40, rowY(2));
		area.pointerReleased(40, rowY(2));
		assertEquals("ab", fire(area));
		area.keyReleased(Canvas.KEY_NUM8);
		assertEquals("ac", fire(area));
		// Dragging from row 1 to row 2 selects across the newline.
		area.pointerPressed(5, rowY(1));
		area.pointerDragged(40, rowY(2));
		area.pointerReleased(40, rowY(2));
		assertEquals("Row aa\nRow a", fire(area));
		// Pressing x 172, in the scroll bar, and dragging down 80 pixels scrolls, so a tap on
		// screen row 1 then selects "bm".
		area.pointerPressed(172, 20);
		area.pointerDragged(172, 100);
		area.pointerReleased(172, 100);
		area.pointerPressed(40, rowY(1));
		area.pointerReleased(40, rowY(1));
		assertEquals("bm", fire(area));
	}

	@Test
	public void traverseMovesInsideThenLeavesAtBothEnds() {
		TextArea area = make("one\ntwo");
		int[] rect = new int[4];
		// Down enters the item and moves through its rows; the rectangle asked for is expected at
		// y 2 and 32 high. Past "two", traverse returns false.
		assertTrue(area.traverse(Canvas.DOWN, 176, 176, rect));
		assertTrue(area.traverse(Canvas.DOWN, 176, 176, rect));
		assertEquals(2, rect[1]);
		assertEquals(32, rect[3]);
		assertTrue(area.traverse(Canvas.DOWN, 176, 176, rect));
		assertEquals("two", fire(area));
		assertFalse(area.traverse(Canvas.DOWN, 176, 176, rect));
		area.traverseOut();
		// After traverseOut the item is entered afresh; up takes three steps before leaving, left
		// one.
		assertTrue(area.traverse(Canvas.RIGHT, 176, 176, rect));
		assertFalse(area.traverse(Canvas.RIGHT, 176, 176, rect));
		assertTrue(area.traverse(Canvas.UP, 176, 176, rect));
		assertTrue(area.traverse(Canvas.UP, 176, 176, rect));
		assertTrue(area.traverse(Canvas.UP, 176, 176, rect));
		assertFalse(area.traverse(Canvas.UP, 176, 176, rect));
		assertTrue(area.traverse(Canvas.LEFT, 176, 176, rect));
		assertFalse(area.traverse(Canvas.LEFT, 176, 176, rect));
	}

	@Test
	public void preferredHeightHoldsAllLinesUnderMaxScreens() {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 30; i++)
			text.append("row\n");
		TextArea area = make(text.toString());
		// 30 rows plus the title row at 16 pixels each, plus 2; a cap of two screens brings it
		// down to 172 - 18.
		assertEquals(31 * 16 + 2, area.getPrefContentHeight(176));
		area.setMaxScreenToShow(2);
		assertEquals(172 - 18, area.getPrefContentHeight(176));
	}
}
