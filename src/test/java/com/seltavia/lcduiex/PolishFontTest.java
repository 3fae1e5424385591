/*
 * Loads the bundled bitmap font and checks its character lookup, a glyph width, and that a painted
 * glyph lands where its anchor puts it; also checks that a resource not in the font format leaves
 * the font with no characters.
 */
package com.seltavia.lcduiex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.seltavia.font.PolishFont;

public class PolishFontTest {
	@Test
	public void loadsMeasuresAndPaintsGlyphs() throws Exception {
		Emulator.start();
		PolishFont font = new PolishFont("/polish.font");
		// 'ć' is the second character of the font, 'a' is not in it, and 'ć' is 7 pixels wide.
		assertEquals(1, font.indexOf('\u0107'));
		assertEquals(-1, font.indexOf('a'));
		assertEquals(7, font.fontWidth(1));

		Image image = Image.createImage(30, 30);
		// Anchored LEFT|BOTTOM at (10, 20), the 7-pixel glyph may only ink columns 10 to 16 and
		// rows above 20; the box of non-white pixels found below must fit there.
		font.paint(10, 20, image.getGraphics(), Graphics.LEFT | Graphics.BOTTOM, '\u0107');
		int[] pixels = new int[30 * 30];
		image.getRGB(pixels, 0, 30, 0, 0, 30, 30);
		int left = 30, right = 0, top = 30, bottom = 0;
		for (int i = 0; i < pixels.length; i++)
			if (pixels[i] != 0xffffffff) {
				left = Math.min(left, i % 30);
				right = Math.max(right, i % 30);
				top = Math.min(top, i / 30);
				bottom = Math.max(bottom, i / 30);
			}
		assertTrue(left >= 10 && right < 17 && top >= 5 && bottom < 20);
	}

	@Test
	public void unreadableFontHoldsNoCharacters() throws Exception {
		Emulator.start();
		// Reading device.xml as a font fails before chars is assigned, so indexOf gives -1 even
		// for a character the file contains.
		assertEquals(-1, new PolishFont("/org/microemu/device/default/device.xml").indexOf('<'));
	}
}
