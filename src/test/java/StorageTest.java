/*
 * Tests a sheet saved, reopened and deleted through the Save, Open and Delete commands, and a
 * Sheet read back from its printed form with Sheet.fromList.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class StorageTest {

	private static final String[] TYPED = {"12", "some text", "2.5", "40000", "=A1*C1+sum(A1:A4)", "=rand()"};

	// chooses the store in the list on display
	private static void choose(String name) throws Exception {
		List l = (List) Midlet.screen(List.class);
		for (int i = 0; i < l.size(); i++)
			if (l.getString(i).equals(name))
				l.setSelectedIndex(i, true);
		Midlet.ok();
	}

	private static String stores() {
		return Sheet.listStores().toString();
	}

	@Test
	public void savedSheetsOpenWithTheirCellsAndSizesAndAreDeleted() throws Exception {
		GameController g = Midlet.start();
		for (int i = 0; i < TYPED.length; i++)
			Midlet.type(i + 1, 1, TYPED[i]);
		// C1 gets an absolute reference and chord 7 widens column A, so the save also carries a
		// formula and a size.
		Midlet.run("(goto 1 3) (settext \"=$A$1\") (goto 1 1)");
		Midlet.keys("#7");
		String[] shown = new String[TYPED.length];
		for (int i = 0; i < TYPED.length; i++)
			shown[i] = Midlet.shown(i + 1, 1);
		Midlet.command("Save");
		TextBox name = (TextBox) Midlet.screen(TextBox.class);
		assertEquals("untitled", name.getString());
		name.setString("budget");
		Midlet.ok();
		// Changing the live sheet after saving means the checks after Open pass only if the stored
		// copy is read back.
		Midlet.run("(shift -3 0) (resize 0 -64)");
		Midlet.command("Open");
		choose("budget");
		for (int i = 0; i < TYPED.length; i++) {
			assertEquals(shown[i], Midlet.shown(i + 1, 1));
			// formatValue prints the number 40000 with an L, so the L is dropped before comparing.
			assertEquals(TYPED[i], g.model.getCell(i, 0).formatValue().replace("40000L", "40000"));
		}
		assertEquals(384 + 64, g.model.getSize(0, 0).size);
		assertEquals("budget", g.model.title);
		Midlet.command("Delete");
		choose("budget");
		assertEquals("'()", stores());
		Midlet.command("Open");
		assertEquals(0, ((List) Midlet.screen(List.class)).size());
		// With no stores the Open list is empty and OK is expected to end in an alert, after which
		// a goto must still work.
		Midlet.ok();
		Midlet.screen(Alert.class);
		Midlet.run("(goto 2 2)");
		assertEquals(1, g.cursorRow);
	}

	@Test
	public void aSheetsTextFormReadsBackToTheSameSheet() throws Exception {
		Midlet.start();
		Sheet s = new Sheet();
		s.title = "t";
		s.setCellText(0, 0, "=$A$2+B1:C3");
		s.setCell(new TaggedValue(1, 0, new DecimalValue("-0.25"), 2));
		// Seed.toForm writes the seed, so the reread rand() cell prints the same as the original.
		s.setCellText(2, 1, "=rand()");
		s.sizeOverrides[1].put(new SizeOverride(3, 100), new SizeOverride(3, 100));
		s.defaultSizes[0] = 320;
		Sheet back = Sheet.fromList((Form2) Expression.parse(s.toString()));
		assertEquals("t", back.title);
		assertEquals(3, back.cells.size());
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 2; c++)
				assertEquals(s.getCell(r, c).toString(), back.getCell(r, c).toString());
		assertEquals(100, back.getSize(1, 3).size);
		assertEquals(320, back.defaultSizes[0]);
		assertEquals(s.dependencies.size(), back.dependencies.size());
	}
}
