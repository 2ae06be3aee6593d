public class GridUtils {

	// true when the box (x1,y1)-(x2,y2), whose far edges x2 and y2 lie one past it (a clip's x + width),
	// overlaps the inclusive box (x3,y3)-(x4,y4)
	public static boolean intersects(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		return x1 <= x4 && x3 < x2 && y1 <= y4 && y3 < y2;
	}

	// A..Z, AA..
	public static String columnName(int col) {
		String s = "";
		for (col++; col > 0; col = (col - 1) / 26)
			s = (char) ('A' + (col - 1) % 26) + s;
		return s;
	}

	// B3 for row 2, col 1; flag 1 puts '$' before the column, flag 2 before the row
	public static String cellName(int row, int col, int flags) {
		StringBuffer buf = new StringBuffer();
		if ((flags & 1) != 0)
			buf.append('$');
		buf.append(columnName(col));
		if ((flags & 2) != 0)
			buf.append('$');
		buf.append(row + 1);
		return buf.toString();
	}
}
