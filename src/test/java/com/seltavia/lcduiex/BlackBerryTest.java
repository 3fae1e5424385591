package com.seltavia.lcduiex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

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
		char[] keys = { 'f', 'f', 'd', Canvas.KEY_NUM6, 'd', 'c', 'd', 'z', 'x', 'd', 'q', 'd', 'e', 'd' };
		for (int i = 0; i < keys.length; i++)
			area.keyReleased(keys[i]);
		assertEquals("[one, one, one , three, Title, Title]", fired.toString());

		Image image = Image.createImage(176, 40);
		area.paint(image.getGraphics(), 176, 40);
		int[] pixels = new int[176 * 40];
		image.getRGB(pixels, 0, 176, 0, 0, 176, 40);
		int above = 0, title = 0;
		for (int i = 0; i < pixels.length; i++)
			if (pixels[i] != 0xffffffff) {
				if (i < 176 * 15)
					above++;
				else if (i < 176 * 32)
					title++;
			}
		assertEquals(0, above);
		assertTrue(title > 20);
	}
}
