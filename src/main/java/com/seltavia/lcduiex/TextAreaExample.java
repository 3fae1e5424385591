/*
 * Runs one TextArea on a Canvas that stands in for a Form: on first start it builds the item, lays
 * it out at its preferred size and shows it. The Host canvas paints the item shifted up by a
 * scroll offset, above a status strip showing the last selection. Direction keys become traverse
 * calls that may move that offset, while other keys and every pointer event go straight to the
 * item, with pointer y moved into item coordinates. The listener callback stores the selection for
 * the status strip and asks for a repaint.
 */
package com.seltavia.lcduiex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The example: a TextArea on a Canvas that does a Form's part for this one item, since
 * MicroEmulator's Form does not drive a CustomItem.
 */
public class TextAreaExample extends MIDlet implements TextArea.SelectedListener {
	private static final String TEXT = "Keys 2 4 6 8 move the selection, 1 3 7 9 extend or compact it, 0 jumps to the head, * and # page, 5 fires. "
			+ "Tap a word to select it, tap it again to fire, drag to select more, drag the bar to scroll.\n\n"
			+ "Za\u017c\u00f3\u0142\u0107 g\u0119\u015bl\u0105 ja\u017a\u0144: the Polish letters come from the bitmap font, the rest from the system font.\n"
			+ "\u0141\u00f3d\u017a, Gda\u0144sk, Pozna\u0144, \u015al\u0105sk, Krak\u00f3w and 1234 digits, one word each.\n\n"
			+ "The quick brown fox jumps over the lazy dog. Pack my box with five dozen liquor jugs. "
			+ "How vexingly quick daft zebras jump! Sphinx of black quartz, judge my vow. "
			+ "The five boxing wizards jump quickly. Jackdaws love my big sphinx of quartz.";

	private Host host;
	private TextArea textArea;
	private String selected = "";

	protected void startApp() {
		// host is null only on the first startApp; later calls, such as after a pause, reuse the
		// built item and only make the canvas current again.
		if (host == null) {
			host = new Host();
			// A 12x12 red disc becomes the item's image; setImage is a static call, made here
			// before the item is built.
			Image image = Image.createImage(12, 12);
			Graphics g = image.getGraphics();
			g.setColor(0xcc0000);
			g.fillArc(0, 0, 12, 12, 0, 360);
			TextArea.setImage(image);
			// The item gets the canvas width and the canvas height less the STATUS strip, so its
			// page size matches the area Host paints it in.
			textArea = new TextArea("Example", Display.getDisplay(this), TEXT, "/polish.font", this, host.getWidth(), host.getHeight() - Host.STATUS);
			textArea.setHasImage(true);
			// getPrefContentHeight reads this cap, so it must be set before host.layout() below.
			textArea.setMaxScreenToShow(2);
			host.layout();
		}
		Display.getDisplay(this).setCurrent(host);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void select(String selectString, TextArea textArea) {
		// The listener gets "\0" when the image is tapped, so the status strip shows "(image)" in
		// its place.
		selected = "\0".equals(selectString) ? "(image)" : selectString;
		System.out.println("Selected: " + selected);
		host.repaint();
	}

	/** Lays the item out, paints it, scrolls to what traverse asks for and hands it every event. */
	class Host extends Canvas {
		/**
		 * Pixel height of the bottom strip holding the separator line and the "Selected:" text.
		 */
		static final int STATUS = 18;
		private int width;
		private int height;
		/**
		 * Scroll offset in item coordinates: paint translates by -top and pointer handlers add top
		 * to y, so both stay in step.
		 */
		private int top;

		void layout() {
			// A width query with -1 means no height is fixed; the height then comes from that
			// width, and sizeChanged hands the item its final size as a Form would.
			width = textArea.getPrefContentWidth(-1);
			height = textArea.getPrefContentHeight(width);
			textArea.sizeChanged(width, height);
		}

		private int viewHeight() {
			return getHeight() - STATUS;
		}

		protected void paint(Graphics g) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0);
			// Clipping to the view height keeps the scrolled item off the status strip; the
			// translate is undone before the strip is drawn in screen coordinates.
			g.setClip(0, 0, width, viewHeight());
			g.translate(0, -top);
			textArea.paint(g, width, height);
			g.translate(0, top);
			g.setClip(0, 0, getWidth(), getHeight());
			g.drawLine(0, viewHeight(), getWidth(), viewHeight());
			g.drawString("Selected: " + selected, 1, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
		}

		/** The four direction keys of the navigation pad, which a Form turns into traverse calls. */
		private boolean isDirection(int keyCode) {
			// Only negative key codes are taken for directions, so number keys such as '2' or '8'
			// reach the item's own key handling even where getGameAction maps them to UP or DOWN.
			int dir = keyCode < 0 ? getGameAction(keyCode) : 0;
			return dir == UP || dir == DOWN || dir == LEFT || dir == RIGHT;
		}

		private void traverse(int keyCode) {
			// visRect starts as the visible part of the item; traverse may rewrite it to the area
			// it wants shown. If that area starts above the view, top moves up to its top. If it
			// ends below, top moves so its bottom meets the view's bottom, kept between 0 and
			// height - viewHeight. Example: view 154, height 498, top 100, area y 300 h 16: 316 >
			// 254, so top = min(344, 162) = 162.
			int[] visRect = { 0, top, width, viewHeight() };
			if (textArea.traverse(getGameAction(keyCode), width, viewHeight(), visRect)) {
				if (visRect[1] < top) {
					top = Math.max(0, visRect[1]);
				} else if (visRect[1] + visRect[3] > top + viewHeight()) {
					top = Math.max(0, Math.min(height - viewHeight(), visRect[1] + visRect[3] - viewHeight()));
				}
			} else {
				// With no other item to move focus to, only traverseOut is called, so the next
				// direction key enters the item afresh.
				textArea.traverseOut();
			}
		}

		protected void keyPressed(int keyCode) {
			if (isDirection(keyCode)) {
				traverse(keyCode);
			} else {
				textArea.keyPressed(keyCode);
			}
			repaint();
		}

		protected void keyRepeated(int keyCode) {
			if (isDirection(keyCode)) {
				traverse(keyCode);
			} else {
				textArea.keyRepeated(keyCode);
			}
			repaint();
		}

		protected void keyReleased(int keyCode) {
			// Releases of direction keys are dropped, matching presses that went to traverse
			// rather than to the item's keyPressed.
			if (!isDirection(keyCode)) {
				textArea.keyReleased(keyCode);
			}
			repaint();
		}

		protected void pointerPressed(int x, int y) {
			// x needs no shift because the item starts at the left edge; adding top maps the
			// screen y onto the scrolled item.
			textArea.pointerPressed(x, y + top);
			repaint();
		}

		protected void pointerDragged(int x, int y) {
			textArea.pointerDragged(x, y + top);
			repaint();
		}

		protected void pointerReleased(int x, int y) {
			textArea.pointerReleased(x, y + top);
			repaint();
		}
	}
}
