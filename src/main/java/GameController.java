/*
 * Drives a spreadsheet grid view on a MIDP canvas. start sets the font metrics, the Sheet model
 * and the view, then launches the EvalThread and posts the optional startup command. Keys and
 * commands are looked up in Environment bindings, and each bound expression is posted to the
 * EvalThread for evaluation. Scroll and cursor state is kept in content pixels derived from model
 * sizes through cellSize and cellOffset. paintGrid and paintCell map that state to screen
 * coordinates with columnX and rowY. The static instance lets show and showCanvas switch screens
 * once start has run.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameController extends Expression implements CommandListener {

	/**
	 * Set by start; show and showCanvas depend on it.
	 */
	public static GameController instance;

	public MIDlet midlet;
	public Canvas canvas;
	public Font font = Font.getDefaultFont();
	
	public Display display;
	public boolean started = false;
	/**
	 * Grid extent: 8 columns at index 0 and 32 rows at index 1, matching the dim argument of
	 * cellSize and cellOffset.
	 */
	public static final int[] gridSize = new int[] {8, 32};

	/**
	 * The visible content window runs from scrollX to viewEndX and from scrollY to viewEndY, in
	 * pixels from the grid's top-left corner, headers excluded.
	 */
	public int scrollX, scrollY, viewEndX, viewEndY;
	public int cursorCol, cursorRow;
	/**
	 * resetView sets left and top above right and bottom, so the selection range holds no cell.
	 */
	public int selTop, selLeft, selBottom, selRight;
	public int charWidth, lineHeight;
	public int screenWidth, screenHeight;
	public int headerWidth, headerHeight;

	/**
	 * Base pixel unit per dimension: the width of '#' and the font height. Model sizes are counted
	 * in 64ths of this unit.
	 */
	public int[] cellSizes = new int[2];

	public int headerTextColor = 0x000000;
	public int headerColor = 0xffffff;
	public int textColor = 0x000000;
	public int backgroundColor = 0xffffff;
	public int lineColor = 0x000000;
	public int selLineColor = 0xffffff;
	public int selTextColor = 0xffffff;
	public int cursorColor = 0x000000;
	
	public Sheet model;

	public int mode;
	
	public boolean goldMode;
	public int goldKey = Canvas.KEY_POUND;
	/**
	 * Keys typed so far in chord mode; only the first goldCount entries are valid.
	 */
	public final short[] goldKeys = new short[10];
	public int goldCount;
	
	public String numInput;
	
	public static int logLevel = 1;
	
	public final static Vector logBuffer = new Vector(30);

	public int clipX, clipY, clipWidth, clipHeight;
	
	/**
	 * Keeps only the newest 30 messages by dropping the oldest first; null is stored as "<null>".
	 */
	public static final void logToBuffer(String x) {
		if (x == null) {
			x = "<null>";
		}
		if (logBuffer.size() >= 30) {
			logBuffer.removeElementAt(0);
		}
		logBuffer.addElement(x);
	}
	
	public GameController(MIDlet midlet, Canvas c) {
		this.midlet = midlet;
		this.canvas = c;		
	}

	/**
	 * Changing mode clears the number being typed, which the header shows in mode 2.
	 */
	public void setMode(int m) {
		this.mode = m;
		numInput = "";
	}

	public void start() {
		// Runs only once; later calls return at once.
		if (started) return;
		started = true;
		charWidth = font.charWidth('#');
		lineHeight = font.getHeight();
		cellSizes[0] = charWidth;
		cellSizes[1] = lineHeight;
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		headerWidth = charWidth * 2;
		headerHeight = lineHeight;
		
		setMode(1);
		
		instance = this;

		BuiltinRegistry.INSTANCE.init();
		display = Display.getDisplay(midlet);
		display.setCurrent(canvas);
		// model is assigned after the canvas is shown, and paintGrid draws a waiting message while
		// model is null.
		model = new Sheet();
		resetView();
		String startup = midlet.getAppProperty("startup");
		ParamList command = null;
		if (startup != null) {
			try {
				log("evaluating " + startup);
				Runtime.getRuntime().gc();
				// A parse failure is only logged; the eval thread still starts, but nothing is
				// posted to it.
				command = Expression.parseList(startup);

			} catch (Exception e) {
				log("exception when processing startapp:");
				log(e.getMessage());
				e.printStackTrace();
			}
		}
		EvalThread.current = new EvalThread();
		EvalThread.current.start();
		if (command != null) {
			EvalThread.current.post(command);
		}
	}

	public void stop() {
	}

	public void stopEvalThread() {
		EvalThread.current.stopped = true;
	}

	public void onKey(int key) {
		// The gold key toggles chord mode and discards any partial chord.
		if (key == goldKey) {
			goldMode = !goldMode;
			goldCount = 0;
			repaintHeader();
			return;
		}
		if (goldMode) {
			// collect the key sequence until it matches a binding
			goldKeys[goldCount++] = (short) key;
			FunctionDescriptor fd = Environment.findChord(goldKeys, goldCount);
			if (fd != null) {
				goldMode = false;
				EvalThread.current.post(fd.defaultValue);
			} else if (goldCount == goldKeys.length) {
				// A chord cannot grow past goldKeys, so a full one with no match ends chord mode.
				goldMode = false;
			}
			repaintHeader();
			return;
		}
		// Outside chord mode, a binding is looked up by current mode, the key's game action and
		// its raw key code.
		int directionCode = canvas.getGameAction(key);
		FunctionDescriptor fd = Environment.findKey(mode, directionCode, key);
		if (fd != null) {
			EvalThread.current.post(fd.defaultValue);
		} else {
			Expression.log("unbinded keycode received, action=" + directionCode + " key=" + key);
		}
	}

	/**
	 * Menu commands dispatch like keys: the bound expression goes to the eval thread, and an
	 * unbound command is only logged.
	 */
	public void commandAction(Command c, Displayable v) {
		FunctionDescriptor fd = Environment.findCommand(c);
		if (fd != null) {
			EvalThread.current.post(fd.defaultValue);
		} else {
			Expression.log("unbinded command received");
		}
	}

	/**
	 * Makes column index the cursor column and scrolls it into view. dir 1 puts its left edge at
	 * the view's left edge, dir -1 puts its right edge at the view's right edge, and any other dir
	 * keeps the window. The window is then clamped to start at 0, and to end at the grid's right
	 * edge when the grid is wider than the view. Example: a 100 px view, dir -1, and column 3
	 * ending at 192 give scrollX 92 and viewEndX 192.
	 */
	private void scrollColumn(int index, int dir) {
		int contentWidth = screenWidth - headerWidth;
		cursorCol = index;

		if (dir == 1) {
			scrollX = cellOffset(0, index);
			viewEndX = scrollX + contentWidth;
		} else if (dir == -1) {
			viewEndX = cellOffset(0, index + 1);
			scrollX = viewEndX - contentWidth;
		}
		if (scrollX < 0) {
			scrollX = 0;
			viewEndX = contentWidth;
		} else {
			int w = cellOffset(0, gridSize[0]);
			if (viewEndX > w && w > contentWidth) {
				viewEndX = w;
				scrollX = viewEndX - contentWidth;
			}
		}
	}

	/**
	 * Row counterpart of scrollColumn, using the height below the header row.
	 */
	private void scrollRow(int index, int dir) {
		int contentHeight = screenHeight - headerHeight;
		cursorRow = index;

		if (dir == 1) {
			scrollY = cellOffset(1, index);
			viewEndY = scrollY + contentHeight;
		} else if (dir == -1) {
			viewEndY = cellOffset(1, index + 1);
			scrollY = viewEndY - contentHeight;
		}
		if (scrollY < 0) {
			scrollY = 0;
			viewEndY = contentHeight;
		} else {
			int h = cellOffset(1, gridSize[1]);
			if (viewEndY > h && h > contentHeight) {
				viewEndY = h;
				scrollY = viewEndY - contentHeight;
			}
		}
	}

	public void repaintCell(int row, int col) {
		// Repaints only the screen rectangle of one cell.
		canvas.repaint(columnX(col), rowY(row), cellSize(0, col), cellSize(1, row));
	}
	
	public void repaintAll() {
		canvas.repaint();
	}
	
	public void repaintHeader() {
		canvas.repaint(0, 0, screenWidth, headerHeight);
	}

	/**
	 * Moves the cursor to column offset, wrapping by the column count, so -1 becomes 7 and 8
	 * becomes 0. Returns 0 when offset already equals the cursor column. Returns 2 when the target
	 * starts before scrollX or reaches viewEndX, in which case scrollColumn moves the view.
	 * Otherwise only the cursor moves and it returns 1.
	 */
	public int moveColumn(int offset) {
		if (cursorCol == offset) return 0;
		int dir = 0;
		boolean scroll = false;
		int max = gridSize[0];
		int offset2 = (offset + max) % max;
		int newX = cellOffset(0, offset2);

		if (newX < scrollX) {
			scroll = true;
			dir = -1;
		} else if (newX + cellSize(0, offset2) >= viewEndX) {
			scroll = true;
			dir = 1;
		}
		if (scroll) {
			scrollColumn(offset2, dir);
			return 2;
		}
		cursorCol = offset2;
		return 1;
	}

	/**
	 * Row counterpart of moveColumn, wrapping by the row count, so -1 becomes 31.
	 */
	public int moveRow(int offset) {
		if (cursorRow == offset) return 0;
		int dir = 0;
		boolean scroll = false;
		int max = gridSize[1];
		int offset2 = (offset + max) % max;
		int newY = cellOffset(1, offset2);

		if (newY < scrollY) {
			scroll = true;
			dir = -1;
		} else if (newY + cellSize(1, offset2) >= viewEndY) {
			scroll = true;
			dir = 1;
		}
		if (scroll) {
			scrollRow(offset2, dir);
			return 2;
		}
		cursorRow = offset2;
		return 1;
	}

	/**
	 * Paints one cell inside its own rectangle, inverted for the cursor or the selection. Text
	 * values (type code 10) are drawn left-aligned and may run on into empty cells to the right.
	 * Other values are right-aligned and become hashes when wider than the cell minus 3 px. The
	 * right splitter line is left out where text continues into the next cell.
	 */
	public void paintCell(Graphics g, int row, int col, boolean inverse) {
		int left = columnX(col);
		int top = rowY(row);
		int width = cellSize(0, col);
		int height = cellSize(1, row);
		int right = left + width;
		int bottom = top + height;
		boolean paintSplitter = true;
		// clipRect only narrows the current clip, which is why paintGrid resets the clip before
		// every cell.
		g.clipRect(left, top, width, height);
		g.setColor(inverse ? cursorColor : backgroundColor);
		g.fillRect(left, top, width, height);
		TaggedValue cell = cellAt(row, col);
		Expression value = cell.result;
		
		// An empty cell with neither of the low two flag bits set may show text overflowing from
		// the left.
		if (value == Expression.NIL && (cell.flags & 3) == 0) {
			// width back to the nearest non-empty cell on the left, whose text may flow into this one
			int avail = 0;
			for (int i = col - 1; i >= 0; --i) {
				avail += cellSize(0, i);
				TaggedValue other = cellAt(row, i);
				Expression otherValue = other.result;
				if (otherValue != Expression.NIL) {
					if (otherValue.getTypeCode() == 10) {
						String topstr = other.describe();
						int m;
						// Draws only when the text plus a 3 px margin is wider than the cells
						// passed so far, shifted left by avail so its overflowing part lands here.
						// Example: a 40 px left neighbour with 70 px of text gives m 73 > 40,
						// drawn at left - 39. With this cell 40 px wide, 73 <= 80, so the splitter
						// is drawn.
						if ((m = (font.stringWidth(topstr) + 3)) > avail) {
							g.setColor(inverse ? selTextColor : textColor);
							g.drawString(topstr, left + 1 - avail, top + 1, Graphics.LEFT | Graphics.TOP);
							paintSplitter = (!model.isCellEmpty(row, col + 1) || m <= avail + width);
						}
					}
					// The first non-empty cell ends the search whether or not it is text, so
					// overflow never passes a filled cell.
					break;
				}
			}
		} else {
			g.setColor(inverse ? selTextColor : textColor);
			String s = cell.describe();
			int w = font.stringWidth(s);
			if (value.getTypeCode() == 10) {
				g.drawString(s, left + 1, top + 1, Graphics.LEFT | Graphics.TOP);
				// The splitter is left out when text overruns this cell and the next cell is
				// empty, so the overflow reads as one run.
				paintSplitter = (!model.isCellEmpty(row, col + 1) || w + 3 <= width);
			} else {
				if (w + 3 > width) {
					s = "#######";
				}
				g.drawString(s, right - 2, top + 1, Graphics.RIGHT | Graphics.TOP);
			}
		}

		g.setColor(inverse ? selLineColor : lineColor);

		if (paintSplitter)
			g.drawLine(right - 1, top, right - 1, bottom - 2);
		if (inverse)
			g.drawLine(left, bottom - 1, right - 2, bottom - 1);
		else
			g.drawLine(left, bottom - 1, right - 1, bottom - 1);
	}

	/**
	 * Repaints the region given by the current clip. It finds the columns and rows overlapping the
	 * clip, then draws the column header or status line, the row header, and finally the cells.
	 * Clip coordinates become content coordinates by removing the header size and adding the
	 * scroll offset.
	 */
	public void paintGrid(Graphics g) {
		if (model == null) {
			g.drawString("please wait", screenWidth / 2, screenHeight / 2, Graphics.BASELINE | Graphics.HCENTER);
			return;
		}
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();

		g.setColor(backgroundColor);
		g.fillRect(0, 0, screenWidth, screenHeight);

		int startOffset;
		int endOffset;
		int lastCell = gridSize[0] - 1;
		int firstCell = -1;
		int deltaX;
		int totalColumnSize = 0;
		g.setFont(font);

			// When the clip touches the column header, the column range starts at scrollX, so
			// every visible header label gets drawn.
			boolean headerInClip = GridUtils.intersects(clipX, clipY, clipX + clipWidth, clipY + clipHeight, headerWidth, 0, screenWidth - 1, headerHeight - 1);
			startOffset = scrollX + (clipX - headerWidth) - 1;
			endOffset = startOffset + clipWidth;
			if (headerInClip) {
				startOffset = scrollX;
			}
			// firstCell is the first column whose right edge passes startOffset, and lastCell is
			// the last one starting before endOffset.
			for (int i = 0; i < gridSize[0]; i++) {
				if (totalColumnSize >= endOffset) {
					lastCell = (i - 1);
					break;
				}
				int size = cellSize(0, i);
				if (firstCell == -1) {
					if (totalColumnSize >= startOffset || totalColumnSize + size > startOffset)
						firstCell = i;
				}
				totalColumnSize += size;
			}
			if (headerInClip) {
				g.setColor(headerColor);
				g.fillRect(headerWidth, 0, screenWidth - 1, headerHeight - 1);
				g.setColor(lineColor);
				g.drawLine(headerWidth, headerHeight, screenWidth, headerHeight);
				g.setColor(headerTextColor);
				// In order of precedence, the header shows the chord typed so far, the number
				// being entered in mode 2, the cursor cell's name and text in mode 4, or else the
				// column labels.
				if (goldMode) {
					StringBuffer s = new StringBuffer("GOLD? ");
					for (int i = 0; i < goldCount; ++i) {
						if (i != 0) s.append('-');
						s.append(canvas.getKeyName(goldKeys[i]));
					}
					g.drawString(s.toString(), 0, 0, Graphics.LEFT | Graphics.TOP);
				} else if (mode == 2) {
					g.drawString("NUM: " + numInput, 0, 0, Graphics.LEFT | Graphics.TOP);						
				} else if (mode == 4) {
					StringBuffer s = new StringBuffer();
					s.append('[').append(GridUtils.cellName(cursorRow, cursorCol, 0)).append("]: ");
					s.append(cellAt(cursorRow, cursorCol).value.toText());
					g.drawString(s.toString(), 0, 0, Graphics.LEFT | Graphics.TOP);						
				} else {
					g.setClip(headerWidth, 0, screenWidth - headerWidth, headerHeight);
					deltaX = columnX(firstCell) - 1;
					g.setColor(lineColor);
					g.drawLine(deltaX, 0, deltaX, headerHeight);
					for (int i = firstCell; i <= lastCell; i++) {
						int size = cellSize(0, i);
						deltaX += size;
						g.setColor(lineColor);
						g.drawLine(deltaX, 0, deltaX, headerHeight);
						g.setColor(headerTextColor);
						// (2 * deltaX - size) / 2 is the column's midpoint, because deltaX is now
						// its right edge.
						g.drawString(model.getSize(0, i).label(0), (2 * deltaX - size) / 2, headerHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
					}
					g.setClip(0, 0, screenWidth, screenHeight);
				}
			}
			
			// Same range search for rows, widened to scrollY when the row header needs painting.
			headerInClip = GridUtils.intersects(clipX, clipY, clipX + clipWidth, clipY + clipHeight, 0, headerHeight, headerWidth - 1, screenHeight - 1);
			startOffset = scrollY + (clipY - headerHeight) - 1;
			endOffset = startOffset + clipHeight;
			if (headerInClip) {
				startOffset = scrollY;
			}

			int firstRow = -1;
			int lastRow = gridSize[1] - 1;
			int totalRowSize = 0;
			for (int i = 0; i < gridSize[1]; i++) {
				if (totalRowSize >= endOffset) {
					lastRow = i - 1;
					break;
				}
				int size = cellSize(1, i);
				if (firstRow == -1) {
					if (totalRowSize >= startOffset || totalRowSize + size > startOffset)
						firstRow = i;
				}
				totalRowSize += size;
			}
			
			if (headerInClip) {
				g.setColor(headerColor);
				g.fillRect(0, headerHeight, headerWidth - 1, screenHeight - 1);
				g.setColor(lineColor);
				g.drawLine(headerWidth, headerHeight, headerWidth, screenHeight);
				g.setClip(0, headerHeight, headerWidth, screenHeight - headerHeight);
				deltaX = rowY(firstRow) - 1;
				g.drawLine(0, deltaX, headerWidth, deltaX);
				for (int i = firstRow; i <= lastRow; i++) {
					int size = cellSize(1, i);
					deltaX += size;
					g.setColor(lineColor);
					g.drawLine(0, deltaX, headerWidth, deltaX);
					g.setColor(headerTextColor);
					g.drawString(model.getSize(1, i).label(1), headerWidth - 1, deltaX - 1, Graphics.RIGHT | Graphics.BOTTOM);
				}
				g.setClip(0, 0, screenWidth, screenHeight);
			}
			if (GridUtils.intersects(clipX, clipY, clipX + clipWidth, clipY + clipHeight, headerWidth + 1, headerHeight + 1, screenWidth, screenHeight)) {
				g.setClip(headerWidth + 1, headerHeight + 1, screenWidth - headerWidth - 1, screenHeight - headerHeight - 1);
				for (int i = firstRow; i <= lastRow; i++) {				
					for (int j = lastCell; j >= firstCell; j--) {
						boolean inverse = i == cursorRow && j == cursorCol;
						if (j >= selTop && j <= selBottom && i >= selLeft && i <= selRight)
							inverse = !inverse;
						// Reset on every cell, because paintCell narrows the clip with clipRect.
						g.setClip(headerWidth + 1, headerHeight + 1, screenWidth - headerWidth, screenHeight - headerHeight);
						paintCell(g, i, j, inverse);
					}
				}
			}
	}

	/**
	 * Scales a model size from 64ths of the base unit to pixels. Example: size 128 with charWidth
	 * 6 gives 128 * 6 / 64 = 12 px, with integer division rounding down.
	 */
	public int cellSize(int dim, int index) {
		return model.getSize(dim, index).size * cellSizes[dim] / 64;
	}
	
	public int cellOffset(int dim, int index) {
		return model.getOffset(dim, index) * cellSizes[dim] / 64;
	}
	
	public int columnX(int col) {
		// Screen x equals content offset minus scroll, plus the row-header width and 1 px for its
		// border line.
		return cellOffset(0, col) - scrollX + headerWidth + 1;
	}
	public int rowY(int row) {
		return cellOffset(1, row) - scrollY + headerHeight + 1;
	}
	public Expression valueAt(int row, int col) {
		return model.getValue(row, col);
	}

	public TaggedValue cellAt(int row, int col) {
		return model.getCell(row, col);
	}
	
	/**
	 * Scrolls to the top-left corner, puts the cursor on column 0 and row 0, and empties the
	 * selection.
	 */
	public void resetView() {
		scrollColumn(0, 1);
		scrollRow(0, 1);
		moveColumn(0);
		moveRow(0);
		selLeft = 1000;
		selTop = 1000;
		selRight = -1;
		selBottom = -1;
	}
	
	public static void show(Displayable d) {
		// Needs start to have set instance and display.
		instance.display.setCurrent(d);
	}
	
	public static void showCanvas() {
		instance.display.setCurrent(instance.canvas);
	}
	
	public String getProperty(String p) {
		return midlet.getAppProperty(p);
	}

}
