/**
 * The cell at row/col reads the cells of a rect.
 */
public class Dependency {

	public int topRow, leftCol, bottomRow, rightCol;
	public int row, col;

	public Dependency(int topRow, int leftCol, int bottomRow, int rightCol, int row, int col) {
		this.topRow = topRow;
		this.leftCol = leftCol;
		this.bottomRow = bottomRow;
		this.rightCol = rightCol;
		this.row = row;
		this.col = col;
	}
}
