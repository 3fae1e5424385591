/*
 * Checks that on a platform reported as RIM the item answers to letter keys and leaves a blank
 * margin above the title. A run of key releases must fire a given list of selections, then a paint
 * must leave the top 15 pixel rows empty with ink just below.
 */
package com.seltavia.lcduiex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Runs in a JVM of its own with microedition.platform starting with "RIM" (see pom.xml). */
public class BlackBerryTest {
	@Test
	public void rimUsesLetterKeysAndTitleMargin() throws Exception {
		Emulator.start();
		final Vector fired = new Vector();
		TextArea area = new TextArea("Title", null, "one two\nthree", "/polish.font", new TextArea.SelectedListener() {
			public void select(String selectString, TextArea textArea) {
				fired.addElement(selectString);
			}
		}, 176, 176);
		area.sizeChanged(176, area.getPrefContentHeight(176));
		// Letters mixed with KEY_NUM6; only fires are recorded, so six entries come from these
		// fourteen releases, among them "Title" after the selection returns to the head.
		char[] keys = { 'f', 'f', 'd', Canvas.KEY_NUM6, 'd', 'c', 'd', 'z', 'x', 'd', 'q', 'd', 'e', 'd' };
		for (int i = 0; i < keys.length; i++)
			area.keyReleased(keys[i]);
		assertEquals("[one, one, one , three, Title, Title]", fired.toString());

		int[] pixels = TextAreaTest.paint(area);
		// No ink in rows 0 to 14 and over 20 inked pixels in rows 15 to 31, so the title starts
		// below a blank top margin.
		assertEquals(0, TextAreaTest.count(pixels, 0, 0, 176, 15, 0));
		assertTrue(TextAreaTest.count(pixels, 0, 15, 176, 32, 0) > 20);
	}
}
