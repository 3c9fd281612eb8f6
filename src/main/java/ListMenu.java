/*
 * Draws a dialog panel that slides open and shut, built from tiled pieces of one sprite sheet that
 * every instance shares. init loads the sheet once and fixes the static layout values, and open
 * and close set a state and its start time. render is called each frame: it moves the slider value
 * toward its target, draws the frame, the title, an optional two-option choice and one kind of
 * content, and then applies any pending scroll request. The content is a wrapped message, a
 * selectable list, a column list or a fixed score summary. Scroll position, selection and slider
 * values are static, so all dialogs share them.
 */
import javax.microedition.lcdui.Graphics;

public final class ListMenu {

	private static long randomSeed = MathTables.toFixed(180);

	/**
	 * Base wait in time units between animation starts; render adds a random amount of up to the
	 * same size again.
	 */
	private static final int SHOW_KEYS_DELAY = 2500;

	//--- animation constants ---
	private static final int AK_ANIM_DISPLACEMENT = 180;

	//--- dialog states ---
	public static final int DS_OPENING = 1;
	public static final int DS_OPEN = 2;
	public static final int DS_CLOSING = 3;
	public static final int DS_FINISHED = 4;

	//--- sprite piece constants ---
	private static final int IMG_PIECE_LEFT = 7;
	private static final int IMG_PIECE_RIGHT = 8;
	private static final int IMG_PIECE_TOP = 9;
	private static final int IMG_PIECE_TOP_LEFT = 10;
	private static final int IMG_PIECE_TOP_RIGHT = 11;
	private static final int IMG_PIECE_TITLE_LEFT = 12;
	private static final int IMG_PIECE_TITLE_SEPARATOR = 13;
	private static final int IMG_PIECE_TITLE_RIGHT = 14;
	private static final int IMG_ICON_ARROW_UP = 19;
	private static final int IMG_ICON_ARROW_DOWN = 20;
	private static final int IMG_ICON_MENU_OPTION = 32;

	private static final int TOP_LEFT_X_OFFSET = 10;
	private static final int PADDING = 2;

	/**
	 * Holds one of the DS_ values; -1 until open is called, which render's switch treats as no
	 * animation.
	 */
	public byte state = -1;
	/**
	 * Time at which the current state began, used as the interpolation start.
	 */
	private long stateTime = 0;
	private String title = null;
	private short titleWidth = 0;
	public byte choiceIndex = -1;
	public int kind = -1;
	private String pendingText;

	/**
	 * Wrapped message lines, or lines given by setItems or setLines; null means render draws no
	 * content.
	 */
	private String[] lines;
	/**
	 * A non-null value makes render draw two columns through drawColumns, and this check comes
	 * before the list and summary checks.
	 */
	private String[] items = new String[]{};
	//shared static instance; used by all the dialogs.
	private static Atlas sheet = null;
	private static boolean loaded = false;
	/**
	 * Index of the first visible line, shared by all dialogs and reset by setMessage, setItems and
	 * setLines.
	 */
	public static int scrollOffset = 0;
	public static int selectedIndex = 0;
	/**
	 * Pending scroll request: negative is up, positive is down, zero is none; render applies it
	 * once and then clears it.
	 */
	public static byte scrollDir;

	//negative: same margin on both sides; otherwise left and right margins differ.
	public int layoutMode = -1;
	private static int rightPad;
	private static int leftPad;
	private int[] lineIds;
	/**
	 * Current panel height offset; render moves it between sliderStart and sliderEnd while opening
	 * or closing.
	 */
	private static int sliderPos;
	private static int sliderEnd;
	private static int sliderStart;
	private static int panelWidth;
	/**
	 * Panel top y; it stays at -startPos until open sets it.
	 */
	private int baseY;
	private int slideDuration;
	private static Bounds screenInfo;

	private static int titleY = 0;
	/**
	 * Time after which render starts the next "3" animation.
	 */
	private int nextTickTime;
	/**
	 * Start time of the running "3" animation, or zero when variant "4" is drawn.
	 */
	private int tickState;

	/**
	 * Writes the static sliderStart and sliderPos, so the last dialog built sets the open height
	 * for all instances.
	 */
	public ListMenu(int kind, int startPos) {
		this.kind = kind;
		sliderStart = startPos;
		sliderPos = sliderStart;
		baseY = -startPos;
		slideDuration = AK_ANIM_DISPLACEMENT;
	}

	/**
	 * Tiles piece from x toward the right end coordinate width, then draws one last copy flush
	 * against that end so the row never overshoots. Example with x=10, width=50, piece width 16:
	 * the loop limit is 40-16=24, copies go at 10 and 26, the loop stops at dx=32, and the final
	 * copy lands at 34.
	 */
	public static final void drawTiledRow(
			final Graphics g,
			final Atlas sprites,
			final int x,
			final int width,
			final int y,
			final int piece) {
		int dx = 0;

		while (dx < (width - x) - sprites.regions[piece].w) {
			Gfx.drawSprite(g, sprites, piece, false, x + dx, y);
			dx += sprites.regions[piece].w;
		}

		Gfx.drawSprite(g, sprites, piece, false, width - sprites.regions[piece].w, y);
	}

	/**
	 * Vertical form of drawTiledRow: height is the bottom y coordinate, not a length, and the last
	 * copy is aligned so it ends there.
	 */
	private static final void drawTiledColumn(
			final Graphics g,
			final Atlas sprites,
			final int x,
			final int y,
			final int height,
			final int piece) {
		int dy = 0;

		while (dy < (height - y) - sprites.regions[piece].h) {
			Gfx.drawSprite(g, sprites, piece, false, x, y + dy);
			dy += sprites.regions[piece].h;
		}

		Gfx.drawSprite(g, sprites, piece, false, x, height - sprites.regions[piece].h);
	}

	/**
	 * titleY is static, so the value set on the first render holds for every dialog.
	 */
	private static void setTitleY(int offset) {
		ListMenu.titleY = offset;
	}

	/**
	 * Draws one frame and returns true once the closing slide has reached sliderEnd. Every step of
	 * layout, scrolling and tick scheduling happens here, so the dialog only changes when this is
	 * called.
	 */
	public final boolean render(final Graphics g, final int time) {
		switch (state) {
		case DS_OPENING:
			// The interpolation runs from sliderEnd to sliderStart, and the state switches to
			// DS_OPEN once the value equals sliderStart exactly.
			sliderPos = Strings.interpolate(
					time, stateTime, sliderEnd, sliderStart, slideDuration);
			if (sliderPos == sliderStart) {
				state = DS_OPEN;
				stateTime = time;
			}
			break;

		case DS_CLOSING:
			sliderPos = Strings.interpolate(time, stateTime, sliderStart, sliderEnd, slideDuration);
			if (sliderPos == sliderEnd) {
				state = DS_FINISHED;
				stateTime = time;
			}
			break;

		default:
			break;
		}

		final int OUTSIDE_PAD = 10;
		int textY;
		int textW;
		int y = baseY, x;
		final int width = panelWidth;
		final int lX = (screenInfo.w - width) >> 1;
		x = (screenInfo.w - width) >> 1;
		int rX2 = x + width;
		// Bottom edge of the panel; it moves with sliderPos, so the panel grows and shrinks during
		// the slide.
		int panelBottom = y + sliderPos - sheet.regions[IMG_PIECE_TOP_LEFT].h;
		Gfx.drawSprite(g, sheet, IMG_PIECE_TOP_LEFT, false, x, y);
		Gfx.drawSprite(
				g,
				sheet,
				IMG_PIECE_TOP_RIGHT,
				false,
				rX2 - sheet.regions[IMG_PIECE_TOP_RIGHT].w,
				y);
		// Side columns start below the corners and are inset by TOP_LEFT_X_OFFSET, while the
		// corners sit on the outer edges.
		y += sheet.regions[IMG_PIECE_TOP_RIGHT].h;
		x += TOP_LEFT_X_OFFSET;
		rX2 -= TOP_LEFT_X_OFFSET;
		final int cornerX = x;
		drawTiledColumn(
				g,
				sheet,
				x,
				y,
				panelBottom,
				IMG_PIECE_LEFT);
		drawTiledColumn(
				g,
				sheet,
				rX2 - sheet.regions[IMG_PIECE_RIGHT].w,
				y,
				panelBottom,
				IMG_PIECE_RIGHT);
		drawTiledRow(
				g,
				sheet,
				x,
				rX2,
				y - sheet.regions[IMG_PIECE_TOP].h,
				IMG_PIECE_TOP);
		drawTiledRow(
				g,
				sheet,
				x,
				rX2,
				panelBottom - sheet.regions[IMG_PIECE_TOP].h,
				IMG_PIECE_TOP);
		// The filled content rectangle lies inside the side columns and between the top and bottom
		// tiled rows.
		final int rectangleBaseX = x + sheet.regions[IMG_PIECE_LEFT].w;
		final int rectangleBaseY = y;
		final int rectangleBaseWidth = rX2 - sheet.regions[IMG_PIECE_RIGHT].w - rectangleBaseX;
		int rectangleBaseHeight = panelBottom - rectangleBaseY
				- sheet.regions[IMG_PIECE_TOP].h;
		g.setColor(0x4F49);
		g.fillRect(rectangleBaseX, rectangleBaseY, rectangleBaseWidth,
				rectangleBaseHeight);

		// Horizontal center of the content rectangle, where the "3"/"4" animation is drawn.
		int iconOffset = rectangleBaseX
				+ (rectangleBaseWidth >> 1);
		final int contentTop = rectangleBaseY
				+ (GameCanvas.fontSmall.height >> 1);

		// Zero means the title y has not been set yet, so it is taken once from the height of
		// sheet region 4.
		if (titleY == 0) {
			setTitleY(sheet.regions[4].h);
		}

		//draw the title
		if (title != null && title.length() > 0) {
			Gfx.drawSprite(
					g,
					sheet,
					IMG_PIECE_TITLE_LEFT,
					false,
					lX,
					titleY);
			Gfx.drawSprite(
					g,
					sheet,
					IMG_PIECE_TITLE_RIGHT,
					false,
					lX + width - sheet.regions[IMG_PIECE_TITLE_RIGHT].w,
					titleY);
			final int barX = lX + sheet.regions[IMG_PIECE_TITLE_LEFT].w;
			final int barWidth = width - (sheet.regions[IMG_PIECE_TITLE_LEFT].w
					+ sheet.regions[IMG_PIECE_TITLE_RIGHT].w);
			drawTiledRow(
					g,
					sheet,
					barX,
					barX + barWidth,
					titleY,
					IMG_PIECE_TITLE_SEPARATOR);
			// Centers the title using the width cached by setTitle and centers it vertically in
			// the separator bar.
			x = barX
					+ ((barWidth - titleWidth) >> 1);
			textY = titleY
					+ 0
					+ ((sheet.regions[IMG_PIECE_TITLE_SEPARATOR].h
					- GameCanvas.fontLarge.height) >> 1);
			GameCanvas.fontLarge.drawString(g, x, textY, title);
		}

		//draw choice options if needed. a menu option icon will indicate
		//which choice is the one highlighted.
		if (choiceIndex >= 0) {
			String[] optionLabels = { Strings.getString(11),
					Strings.getString(12)
			};
			int tw;
			// Option 0 sits one font height above option 1, so the marker row is bottom minus two
			// heights for option 0 and bottom minus one height for option 1.
			y = rectangleBaseY + rectangleBaseHeight - GameCanvas.fontSmall.height;
			if (0 == choiceIndex) {
				y -= GameCanvas.fontSmall.height;
			}
			x = rectangleBaseX
					+ ((rectangleBaseWidth - GameCanvas.fontSmall.stringWidth(optionLabels[choiceIndex])) >> 1);
			Gfx.drawSprite(
					g,
					sheet,
					IMG_ICON_MENU_OPTION,
					false,
					x - (sheet.regions[IMG_ICON_MENU_OPTION].w + PADDING),
					y
					+ ((GameCanvas.fontSmall.height
					- sheet.regions[IMG_ICON_MENU_OPTION].h)
					/ 2));
			// y becomes 2*h, so the loop draws label 0 at bottom-2h and label 1 at bottom-h.
			y = (GameCanvas.fontSmall.height << 1);
			for (int i = 0; i < 2; ++i) {
				tw = GameCanvas.fontSmall.stringWidth(optionLabels[i]);
				x = rectangleBaseX + ((rectangleBaseWidth - tw) >> 1);
				GameCanvas.fontSmall.drawString(
						g,
						x,
						(rectangleBaseY
						+ rectangleBaseHeight - ((y >> 1)
						* (2 - i))), optionLabels[i]);
			}

			// A divider goes PADDING+1 pixels above the labels, and the content height then
			// shrinks so the message area ends above it.
			y = (rectangleBaseY + rectangleBaseHeight) - (y + PADDING + 1);
			g.setColor(0xA5781C);
			g.drawLine(
					(rectangleBaseX + OUTSIDE_PAD),
					y,
					(rectangleBaseX + rectangleBaseWidth - OUTSIDE_PAD),
					y);
			y -= PADDING;
			rectangleBaseHeight = y - rectangleBaseY;
		}

		//draw the scrollable message part.
		if (pendingText != null) {
			int textWidth = (layoutMode < 0) ? (rectangleBaseWidth - (leftPad << 1))
					: (rectangleBaseWidth - leftPad - rightPad);

			lines = GameCanvas.fontSmall.wrapText(
					pendingText, textWidth);

			pendingText = null;
		}
		if (lines != null) {
			final boolean simpleList = items != null;
			// maxLines starts equal to lines.length and only becomes smaller when the text
			// overflows below.
			int textHeight = lines.length * GameCanvas.fontSmall.height;
			int maxLines = textHeight / GameCanvas.fontSmall.height;
			if (lineIds != null) {
				textHeight = lines.length * (GameCanvas.fontSmall.height + 4);
				maxLines = textHeight / (GameCanvas.fontSmall.height + 4);
			}
			boolean drawArrows = false;
			final int arrowY = rectangleBaseY + rectangleBaseHeight
					- sheet.regions[IMG_ICON_ARROW_UP].h;

			// On overflow the text height loses the arrow strip plus 2 pixels. Example: font
			// height 10, 12 lines, 80 pixels of space and arrows 8 high give textHeight 70 and
			// maxLines 7.
			if (textHeight > rectangleBaseY + rectangleBaseHeight - contentTop) {
				textHeight = rectangleBaseY + rectangleBaseHeight - contentTop
						- sheet.regions[IMG_ICON_ARROW_UP].h - 2;
				if (lineIds != null) {
					maxLines = textHeight
							/ (GameCanvas.fontSmall.height + 4);
				} else {
					maxLines = textHeight / GameCanvas.fontSmall.height;
				}
				// The up arrow appears when lines are hidden above and the down arrow when lines
				// remain below. The two sit side by side around the center, both spaced by the up
				// arrow's width.
				if (0 != scrollOffset) {
					drawArrows = true;
					Gfx.drawSprite(g, sheet, IMG_ICON_ARROW_UP, false,
							rectangleBaseX + (rectangleBaseWidth
							- (sheet.regions[IMG_ICON_ARROW_UP].w << 1)) / 2,
							arrowY);
				}
				// maxLines counts visible lines, so offset+maxLines is the first line below the
				// window.
				if (scrollOffset + maxLines < lines.length) {
					drawArrows = true;
					Gfx.drawSprite(g, sheet, IMG_ICON_ARROW_DOWN, false,
							rectangleBaseX
							+ (rectangleBaseWidth
							- (sheet.regions[IMG_ICON_ARROW_UP].w << 1)) / 2
							+ sheet.regions[IMG_ICON_ARROW_UP].w,
							arrowY);
				}
			}

			// The request is used up on this frame, so one setScrollDir call moves the selection
			// by one row or the text by one page.
			if (scrollDir < 0) {
				//a selectable list moves the selection, plain text moves a page
				if (lineIds != null) {
					--selectedIndex;
					if (selectedIndex < 0) {
						selectedIndex = 0;
					}
					if (selectedIndex < scrollOffset) {
						scrollOffset = selectedIndex;
					}
				} else {
					scrollOffset -= maxLines;
					if (scrollOffset < 0) {
						scrollOffset = 0;
					}
				}
				scrollDir = 0;
			} else if (scrollDir > 0) {
				//a selectable list moves the selection, plain text moves a page
				if (lineIds != null) {
					++selectedIndex;
					if (selectedIndex == lines.length) {
						--selectedIndex;
					}
					// Keeps the selection at the bottom of the window. Example: maxLines 7 and
					// offset 0, moving to index 7 sets offset to 1.
					if (selectedIndex >= (scrollOffset
							+ maxLines)) {
						scrollOffset = (selectedIndex
								- maxLines) + 1;
					}
				} else {
					// A page that would start past the end is undone. Example: 12 lines and
					// maxLines 7 go 0 to 7, then 14 falls back to 7. Without overflow maxLines
					// equals the line count, so the offset never moves.
					scrollOffset += maxLines;
					if (scrollOffset >= lines.length) {
						scrollOffset -= maxLines;
					}
				}
				scrollDir = 0;
			}

			// Centers the text block vertically between contentTop and the bottom, leaving out the
			// arrow strip when arrows are drawn.
			final int listY = contentTop
					+ ((rectangleBaseY + rectangleBaseHeight - contentTop
							- (!drawArrows ? 0
							: (sheet.regions[IMG_ICON_ARROW_UP].h + 2)) - textHeight) >> 1);
			if (lineIds != null) {
				int highlightX = rectangleBaseX
						+ (rectangleBaseWidth
						- GameCanvas.fontSmall.stringWidth(lines[selectedIndex])) / 2;
				// Negative of the selection's row distance below the first visible row, so listY
				// minus this places the marker on the selected row.
				int highlightDy = (scrollOffset - selectedIndex) * (GameCanvas.fontSmall.height + 4);
				Gfx.drawSprite(
						g,
						sheet,
						IMG_ICON_MENU_OPTION,
						false,
						highlightX - (sheet.regions[IMG_ICON_MENU_OPTION].w + 2),
						listY - highlightDy + (GameCanvas.fontSmall.height
						- sheet.regions[IMG_ICON_MENU_OPTION].h) / 2);
			}

			int textX;
			int columnWidth;
			// A negative layoutMode uses leftPad on both sides; otherwise text starts at rightPad
			// and both pads come off the width.
			if (layoutMode < 0) {
				textX = rectangleBaseX + leftPad;
				columnWidth = rectangleBaseWidth - (leftPad << 1);
			} else {
				textX = rectangleBaseX + rightPad;
				columnWidth = rectangleBaseWidth - (leftPad + rightPad);
			}
			if (simpleList) {
				GameCanvas.fontSmall.drawColumns(
						g, lines, items, textX,
						listY,
						columnWidth, textHeight, scrollOffset);
			} else if (lineIds != null) {
				GameCanvas.fontSmall.drawSpacedLines(
						g, lines, textX,
						listY,
						columnWidth, textHeight, scrollOffset,
						4, true, null);
			} else if (kind == 11) {
				//score summary: fixed rows of icons and values taken from lines
				y = contentTop + 5;
				if (0 == scrollOffset) {
					y = contentTop + 1;
				}

				int gap = 2;
				int rnd = 0;
				if (0 == scrollOffset) {
					x = rectangleBaseX
							+ (rectangleBaseWidth - GameCanvas.fontLarge.stringWidth(lines[0])) / 2;
					if (DS_OPEN == state) {
						GameCanvas.fontLarge.drawString(g, x, y, lines[0]);
					}
					y += GameCanvas.fontLarge.height + 1;

					g.setColor(0xA5781C);
					if (DS_OPEN == state) {
						g.drawLine(
								(rectangleBaseX + OUTSIDE_PAD),
								y,
								(rectangleBaseX + rectangleBaseWidth - OUTSIDE_PAD),
								y);
					}

					y++;

					// Row width is measured once from sprite 30 and the padded text of rnd, and
					// the rows built on sprites 31 and 63 are centered with the same width.
					textW = GameCanvas.sprites.regions[30].w + 4
							+ GameCanvas.fontSmall.stringWidth(GameCanvas.padNumber(rnd, 5) + ":")
							+ gap
							+ GameCanvas.sprites.regions[38].w;
					x = rectangleBaseX
							+ ((rectangleBaseWidth - textW) >> 1);
					if (DS_OPEN == state) {
						Gfx.drawSprite(
								g,
								GameCanvas.sprites,
								30,
								false,
								x,
								y);
					}
					textY = y
							+ ((GameCanvas.sprites.regions[30].h
							- GameCanvas.fontSmall.height) >> 1);
					x += (gap + GameCanvas.sprites.regions[30].w);
					if (DS_OPEN == state) {
						GameCanvas.fontSmall.drawString(g, x, textY, ":");
					}

					x += (GameCanvas.fontSmall.stringWidth(":") + 4);
					textY = y
							+ ((GameCanvas.sprites.regions[30].h
							- GameCanvas.sprites.regions[38].h) >> 1);
					if (DS_OPEN == state) {
						Gfx.drawSprite(
								g,
								GameCanvas.sprites,
								38,
								false,
								x,
								textY);
					}
					x += (gap + GameCanvas.sprites.regions[38].w);
					textY = y
							+ ((GameCanvas.sprites.regions[30].h
							- GameCanvas.fontSmall.height) >> 1);
					if (DS_OPEN == state) {
						GameCanvas.fontSmall.drawString(
								g,
								x,
								textY,
								lines[1]);
					}
					y += (gap + GameCanvas.sprites.regions[30].h);

					x = rectangleBaseX
							+ ((rectangleBaseWidth - textW) >> 1);

					if (DS_OPEN == state) {
						Gfx.drawSprite(
								g,
								GameCanvas.sprites,
								31,
								false,
								x, y);
					}
					textY = y
							+ ((GameCanvas.sprites.regions[31].h
							- GameCanvas.fontSmall.height) >> 1);
					x += (gap + GameCanvas.sprites.regions[31].w);
					if (DS_OPEN == state) {
						GameCanvas.fontSmall.drawString(g, x, textY, ":");
					}

					x += (GameCanvas.fontSmall.stringWidth(":") + 4);
					textY = y
							+ ((GameCanvas.sprites.regions[31].h
							- GameCanvas.sprites.regions[38].h) >> 1);
					if (DS_OPEN == state) {
						Gfx.drawSprite(
								g,
								GameCanvas.sprites,
								38,
								false,
								x,
								textY);
					}
					x += (gap + GameCanvas.sprites.regions[38].w);
					textY = y
							+ ((GameCanvas.sprites.regions[31].h
							- GameCanvas.fontSmall.height) >> 1);
					if (DS_OPEN == state) {
						GameCanvas.fontSmall.drawString(
								g,
								x,
								textY,
								lines[2]);
					}
					y += (gap + GameCanvas.sprites.regions[31].h);

					x = rectangleBaseX
							+ ((rectangleBaseWidth - textW) >> 1);

					if (DS_OPEN == state) {
						Gfx.drawSprite(
								g,
								GameCanvas.sprites,
								63,
								false,
								x, y);
					}
					textY = y
							+ ((GameCanvas.sprites.regions[63].h
							- GameCanvas.fontSmall.height) >> 1);
					x += (gap + GameCanvas.sprites.regions[63].w);
					if (DS_OPEN == state) {
						GameCanvas.fontSmall.drawString(g, x, textY, ":");
					}

					x += (GameCanvas.fontSmall.stringWidth(":") + 4);
					textY = y
							+ ((GameCanvas.sprites.regions[63].h
							- GameCanvas.sprites.regions[38].h) >> 1);
					if (DS_OPEN == state) {
						Gfx.drawSprite(
								g,
								GameCanvas.sprites,
								38,
								false,
								x,
								textY);
					}
					x += (gap + GameCanvas.sprites.regions[38].w);
					textY = y
							+ ((GameCanvas.sprites.regions[63].h
							- GameCanvas.fontSmall.height) >> 1);
					if (DS_OPEN == state) {
						GameCanvas.fontLarge.drawString(
								g,
								x,
								textY,
								lines[3]);
					}
					y += (gap + GameCanvas.sprites.regions[63].h);

					if (DS_OPEN == state) {
						g.drawLine(
								(rectangleBaseX + OUTSIDE_PAD),
								y,
								(rectangleBaseX + rectangleBaseWidth - OUTSIDE_PAD),
								y);
					}

					y += 3;

					//high score
					textW = GameCanvas.fontSmall.stringWidth(lines[4])
							+ gap + GameCanvas.sprites.regions[38].w;
					x = rectangleBaseX
							+ ((rectangleBaseWidth - textW) >> 1);
					if (DS_OPEN == state) {
						Gfx.drawSprite(
								g,
								GameCanvas.sprites,
								38,
								false,
								x,
								y);
					}
					x += (gap + GameCanvas.sprites.regions[38].w);
					textY = y
							+ ((GameCanvas.sprites.regions[38].h - GameCanvas.fontSmall.height) >> 1);
					if (DS_OPEN == state) {
						GameCanvas.fontSmall.drawString(
								g,
								x,
								textY,
								lines[4]);
					}
					y += (gap + GameCanvas.sprites.regions[38].h
							+ GameCanvas.fontSmall.height);
				}
				// Starts at contentTop+5 when scrolled; when the first page was also drawn it
				// continues below it.
				if (0 < scrollOffset || !drawArrows) {
					x = rectangleBaseX
							+ ((rectangleBaseWidth - GameCanvas.fontLarge.stringWidth(lines[6])) >> 1);
					if (DS_OPEN == state) {
						GameCanvas.fontLarge.drawString(
								g, x, y, lines[6]);
					}
					y += GameCanvas.fontSmall.height + 2;

					textW = GameCanvas.fontWhiteNumbers.stringWidth(lines[7])
							+ gap + GameCanvas.sprites.regions[38].w;
					x = rectangleBaseX
							+ ((rectangleBaseWidth - textW) >> 1);
					textY = y;
					if (DS_OPEN == state) {
						Gfx.drawSprite(
								g,
								GameCanvas.sprites,
								38,
								false,
								x,
								textY);
					}
					x += (gap + GameCanvas.sprites.regions[38].w);
					// Either branch shifts the numbers down by half the height difference between
					// sprite 38 and the number font.
					if (GameCanvas.sprites.regions[38].h >
							GameCanvas.fontWhiteNumbers.height) {
						textY = y
								+ ((GameCanvas.sprites.regions[38].h
								- GameCanvas.fontWhiteNumbers.height) >> 1);
					} else {
						textY = y
								+ ((GameCanvas.fontWhiteNumbers.height
								- GameCanvas.sprites.regions[38].h) >> 1);
					}
					if (DS_OPEN == state) {
						GameCanvas.fontWhiteNumbers.drawString(
								g,
								x,
								textY, lines[7]);
					}
				}
			} else {
				GameCanvas.fontSmall.drawLines(
						g, lines,
						textX, listY, columnWidth,
						textHeight, scrollOffset, true, null);
			}

			// The bottom divider is drawn only when no choice is shown, because the choice block
			// draws its own divider.
			if (choiceIndex < 0) {
				g.setColor(0xA5781C);
				g.drawLine(
						(rectangleBaseX + OUTSIDE_PAD),
						rectangleBaseY
						+ rectangleBaseHeight, (rectangleBaseX
						+ rectangleBaseWidth - OUTSIDE_PAD), (rectangleBaseY
						+ rectangleBaseHeight));
			}
		}

		// Once the scheduled time passes, the next start is set 2500 to 5000 time units later and
		// tickState records this start time.
		if (nextTickTime < time) {
			nextTickTime
					= time + SHOW_KEYS_DELAY + MathTables.randomInt(SHOW_KEYS_DELAY);
			tickState = time;
		}
		int frames = (tickState) == 0 ? 4 : 3;
		boolean clear = (tickState == 0);

		// Variant "4" is drawn while tickState is zero and "3" while it is running; a true return
		// resets tickState to zero.
		if (SpriteRenderer.drawAnimation(
				g,
				"" + frames,
				"interface.anm3",
				false,
				iconOffset,
				rectangleBaseY,
				time,
				tickState,
				clear,
				false)) {
			tickState = 0;
		}
		SpriteRenderer.drawAnimation(
				g,
				"1",
				"interface.anm3",
				false,
				cornerX,
				rectangleBaseY,
				time,
				-1L,
				true,
				false);

		return DS_FINISHED == state;
	}

	/**
	 * baseY is half of 160 minus the current slider value. Example: sliderPos 100 gives 30. With a
	 * title it moves down by one separator height.
	 */
	public final void open(final long time) {
		state = DS_OPENING;
		stateTime = time;
		baseY = (160 - sliderPos) >> 1;

		if (title != null && title.length() > 0) {
			baseY += sheet.regions[IMG_PIECE_TITLE_SEPARATOR].h;
		}

		slideDuration = AK_ANIM_DISPLACEMENT;
	}

	/**
	 * render then slides from sliderStart to sliderEnd and reports DS_FINISHED when it arrives.
	 */
	public final void close(final long time) {
		state = DS_CLOSING;
		stateTime = time;
		slideDuration = AK_ANIM_DISPLACEMENT;
	}

	/**
	 * Only the first call does any work until release; if the first atlas load returns null, the
	 * bundle is loaded and the load is retried once.
	 */
	public static final void init(final Bounds screen) {
		if (loaded) {
			return;
		}

		sheet = Gfx.loadAtlas("interface.obj", "interface.png");
		if (sheet == null) {
			Gfx.loadBundle("interface.obj");
			sheet = Gfx.loadAtlas("interface.obj", "interface.png");
		}
		Gfx.registerAtlas(sheet);

		// Closed height is twice the corner height, the value the opening slide starts from and
		// the closing slide ends at.
		sliderEnd = sheet.regions[IMG_PIECE_TOP_LEFT].h << 1;
		screenInfo = screen;
		panelWidth = screen.w;

		rightPad = MathTables.multiplyFixed(screen.w, 2);
		leftPad = MathTables.multiplyFixed(screen.w, 2);

		loaded = true;
	}

	/**
	 * Clearing loaded lets the next init load the sheet again.
	 */
	public static final void release() {
		if (!loaded) {
			return;
		}

		if (sheet != null) {
			Gfx.releaseAtlas(sheet);
		}
		sheet = null;

		loaded = false;
		scrollDir = 0;
	}

	/**
	 * Caches the title width that render uses to center the title.
	 */
	public final void setTitle(final String title) {
		this.title = title;
		titleWidth = (short) GameCanvas.fontLarge.stringWidth(this.title);
	}

	/**
	 * An empty string counts as no message. lines is cleared so the next render wraps the new
	 * text, and items and lineIds are cleared so the plain text path is chosen.
	 */
	public final void setMessage(String text) {
		items = null;
		lineIds = null;
		if (text.length() == 0) {
			text = null;
		}
		pendingText = text;
		lines = null;
		scrollOffset = 0;
		scrollDir = 0;
	}

	/**
	 * Only records the direction; the next render applies it.
	 */
	public static final void setScrollDir(final boolean down) {
		scrollDir = (byte) (down ? +1 : -1);
	}

	public final void setChoiceVisible(final boolean visible) {
		choiceIndex = (byte) (visible ? 0 : -1);
	}

	/**
	 * Does nothing while no choice is shown (-1), so it cannot make the choice visible.
	 */
	public final void toggleChoice() {
		if (choiceIndex == 0) {
			choiceIndex = 1;
		} else if (choiceIndex == 1) {
			choiceIndex = 0;
		}
	}

	public final boolean isFinished() {
		return DS_FINISHED == state;
	}

	public final boolean isOpen() {
		return DS_OPEN == state;
	}

	/**
	 * Copies both arrays into new ones, so later changes by the caller do not reach the dialog. A
	 * null lineIds leaves no content, and the shared selection and scroll are reset.
	 */
	public final void setItems(final int[] lineIds, final String[] lines) {
		items = null;
		this.lines = null;
		pendingText = null;
		if (lineIds == null) {
			this.lineIds = null;
			this.lines = null;
		} else {
			this.lineIds = new int[lineIds.length];
			System.arraycopy(lineIds, 0,
					this.lineIds, 0, lineIds.length);
			this.lines = new String[lines.length];
			System.arraycopy(lines, 0,
					this.lines, 0, lines.length);
		}

		scrollDir = 0;
		scrollOffset = 0;
		selectedIndex = 0;
	}

	/**
	 * Returns -1 when the dialog is not a selectable list.
	 */
	public final int getSelectedId() {
		if (lineIds == null) {
			return -1;
		} else {
			return lineIds[selectedIndex];
		}
	}

	/**
	 * Keeps both arrays as given and hides the choice; unlike setItems it leaves selectedIndex and
	 * scrollDir as they are.
	 */
	public final void setLines(final String[] lines, final String[] items) {
		this.setChoiceVisible(false);
		this.lineIds = null;
		this.lines = lines;
		this.items = items;
		scrollOffset = 0;
	}
}
