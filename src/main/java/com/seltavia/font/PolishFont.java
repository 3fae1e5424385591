package com.seltavia.font;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A bitmap font read from a resource: the characters it holds (readUTF), one width byte per
 * character, then a PNG holding the glyphs side by side in that order.
 */
public class PolishFont {
	private String chars = "";
	private int[] widths;
	private int[] offsets;
	private Image image;

	public PolishFont(String fontUrl) {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(fontUrl));
			String fontChars = in.readUTF();
			widths = new int[fontChars.length()];
			offsets = new int[fontChars.length()];
			// Offsets are running sums of the widths: widths 5, 7, 6 give offsets 0, 5, 12, so
			// glyph i starts where the glyphs before it end in the strip.
			for (int i = 0, x = 0; i < widths.length; i++) {
				widths[i] = in.readUnsignedByte();
				offsets[i] = x;
				x += widths[i];
			}
			image = Image.createImage(in);
			in.close();
			// Only a font read whole holds characters; otherwise every character falls back to the
			// system font.
			chars = fontChars;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gives -1 for a character the font does not hold, and for every character when the resource
	 * could not be read.
	 */
	public int indexOf(char c) {
		return chars.indexOf(c);
	}

	public int fontWidth(int pos) {
		return widths[pos];
	}

	public void paint(int x, int y, Graphics g, int anchor, char c) {
		int pos = indexOf(c);
		// Copies only this glyph's columns at the full strip height; c must be a held character,
		// since -1 is no valid index into the arrays.
		g.drawRegion(image, offsets[pos], 0, widths[pos], image.getHeight(), Sprite.TRANS_NONE, x, y, anchor);
	}
}
