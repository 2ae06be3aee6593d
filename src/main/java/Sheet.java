import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A sheet is itself an Expression, so it is stored and reloaded through the same text form as any
 * other value, as a 'sheet' special form.
 */
public final class Sheet extends Expression {

  // Map<Integer, TaggedValue>
  // cells - all non-EMPTY cells in the Sheet
  public Hashtable cells;

  // Map<TaggedValue, TaggedValue>
  // cells changed since the last recalculation
  public Hashtable dirtyCells;

  // size overrides per axis (columns / rows)
  public Hashtable[] sizeOverrides;

  // default sizes (columns / rows)
  public int[] defaultSizes = new int[] {384, 64};

  /**
   * Each entry records that the cell at row/col reads a rect of cells; a cell may have several
   * entries, but never two identical ones.
   */
  public Vector dependencies;  // Dependency[]
  public String title = "untitled";
  /**
   * Set by every setCell, including clearing a cell; fromList resets it after loading.
   */
  public boolean dirty = false;  // to be saved

  // temp data used while recalculating cells
  public Hashtable pendingCells;  // Map<TaggedValue, NodeRef>
  public Hashtable visiting;  // Map<TaggedValue, TaggedValue>

  public Sheet() {
    this.init();
  }

  public int getTypeCode() { return 15; }

  /**
   * The element order here (title, column overrides, row overrides, cells, default sizes) must
   * match the indexes read back in fromList.
   */
  public Form2 toForm() {
    return new ArrayForm(
      SpecialForms.INSTANCE.symbols[30],  // special form 'sheet'
      new Expression[] {
        new StringAtom(this.title),
        new ParamList(this.sizeOverrides[0]),
        new ParamList(this.sizeOverrides[1]),
        new ParamList(this.cells),
        new ParamList(new Expression[] {
          new ShortValue(this.defaultSizes[0]),
          new ShortValue(this.defaultSizes[1]),
        })
      });
  }

  /**
   * Cells are added through setCell, so their dependencies are registered and they are dirty for
   * the next recalculation.
   */
  public static Sheet fromList(Form2 form)
    throws EvalException
  {
    Sheet v = new Sheet();
    v.title = ((TextValue) form.elementAt(1)).getText();
    v.sizeOverrides[0] = ((ParamList) form.argAt(2)).toTable();
    v.sizeOverrides[1] = ((ParamList) form.argAt(3)).toTable();
    Enumeration e = ((ParamList) form.argAt(4)).toTable().elements();
    while (e.hasMoreElements()) {
      v.setCell((TaggedValue) e.nextElement());
    }
    // The default-size element is optional; without it the initial 384/64 stay.
    if (form.length() > 5) {
      ParamList dsz = (ParamList) form.elementAt(5);
      v.defaultSizes[0] = ((ShortValue) dsz.items[0]).value;
      v.defaultSizes[1] = ((ShortValue) dsz.items[1]).value;
    }
    // setCell sets dirty for every loaded cell, so it is cleared last.
    v.dirty = false;
    return v;
  }

  // (re)creates the empty sheet data
  public void init() {
    // defaultSizes, title and dirty are not reset here.
    cells = new Hashtable();
    dirtyCells = new Hashtable();
    sizeOverrides = new Hashtable[] {new Hashtable(), new Hashtable()};
    dependencies = new Vector();
  }

  public final boolean isCellEmpty(int r, int c) {
    return this.getCell(r, c).isResultNil();
  }

  // returns size of cells before column / row index (dim 0 / 1)
  public int getOffset(int dim, int index) {
    // Sums the sizes of indexes 0..index-1, e.g. rows with default 64 and row 1 overridden to 100
    // give offset 64 + 100 + 64 = 228 for row 3.
    int offset = 0;
    Hashtable sizelist = this.sizeOverrides[dim];
    int dsize = this.defaultSizes[dim];
    for (int i = 0; i < index; i++) {
      SizeOverride os = (SizeOverride) sizelist.get(new Integer(i));
      if (os != null) offset += os.size;
      else offset += dsize;
    }
    return offset;
  }

  /**
   * Scans from the end; an identical dependency is not added twice, so a formula naming the same
   * rect twice registers it once.
   */
  private void addDependency(int top, int left, int bottom, int right, int r, int c) {
    // skip if the same dependency is already registered
    for (int i = dependencies.size() - 1; i >= 0; i--) {
      Dependency dep = (Dependency) dependencies.elementAt(i);
      if (dep.topRow == top && dep.leftCol == left
      &&  dep.bottomRow == bottom && dep.rightCol == right
      &&  dep.row == r && dep.col == c) return;
    }
    dependencies.addElement(new Dependency(top, left, bottom, right, r, c));
  }

  // clears content of a cell at row/col
  public TaggedValue clearCell(int row, int col) {
    // Only entries where this cell is the dependent are dropped; rects other cells read that cover
    // this cell stay, so those cells still react to it.
    for (int i = dependencies.size() - 1; i >= 0; i--) {
      Dependency dep = (Dependency) dependencies.elementAt(i);
      if (dep.row == row && dep.col == col) {
        dependencies.removeElementAt(i);
      }
    }

    TaggedValue cell = this.getCell(row, col);
    cells.remove(cell);
    // The removed cell is still marked dirty, so recalculate propagates the change to cells
    // reading it.
    dirtyCells.put(cell, cell);
    // Returns the previous cell, or a fresh empty one if none was stored.
    return cell;
  }

  /**
   * Flags of the existing cell are kept; empty text is not special-cased here as it is in
   * setCellText.
   */
  public void setFormula(int r, int c, String formula)
    throws ParseException, EvalException
  {
    Expression temp = Expression.parse(formula);
    temp = resolveRefs(temp, r, c);
    TaggedValue cell = this.getCell(r, c);
    this.setCell(new TaggedValue(r, c, temp, cell.flags));
  }

  // changes existing cell content (or adds a new one)
  public void setCell(TaggedValue cell) {

    // drop the old content and its dependencies
    this.clearCell(cell.row, cell.col);

    // NIL content leaves the cell out of cells, so it reads back as empty; dirty is set either
    // way.
    if (cell.value != Expression.NIL) {  // check if the formula is not empty
      // register dependences between cells in the formula
      this.registerDependencies(cell.value, cell.row, cell.col);
      cells.put(cell, cell);
      dirtyCells.put(cell, cell);
    }
    // mark the sheet "to be saved"
    this.dirty = true;
  }

  public void setCellText(int r, int c, String s)
    throws FormulaException, EvalException
  {
    int len = s.length();
    Expression val;
    // Empty text clears the cell instead of being parsed.
    if (len == 0) {
      val = Expression.NIL;
    } else {
      val = MathFunctions.INSTANCE.parseFormula(s);
      val = resolveRefs(val, r, c);
    }
    TaggedValue cell = this.getCell(r, c);
    this.setCell(new TaggedValue(r, c, val, cell.flags));
  }

  public static Expression resolveRefs(Expression e, int r, int c)
    throws EvalException
  {
    // Only forms (type code 4) are rewritten; any other expression is returned unchanged.
    if (e.getTypeCode() == 4) {
      Form2 form = (Form2) e;
      // rect and seed forms become their objects; their arguments are not walked.
      if (form.head == SpecialForms.INSTANCE.symbols[32]  // rect
       || form.head == SpecialForms.INSTANCE.symbols[47]  // seed
         ) {
        return Expression.fromList(form);
      }
      int len = form.length();
      // A 'list' form becomes a ParamList of its resolved elements, without the head.
      if (form.head == SpecialForms.INSTANCE.symbols[132]) {  // list
        // has potential code to be updated
        Expression[] exprs = new Expression[len - 1];
        for (int i = 1; i < len; i++) {
          exprs[i-1] = resolveRefs(form.elementAt(i), r, c);
        }
        return new ParamList(exprs);
      }
      Expression[] args = new Expression[len];
      boolean diff = false;
      args[0] = form.head;
      for (int i = 1; i < len; i++) {
        Expression m = form.elementAt(i);
        // Identity comparison: an argument counts as changed only if resolveRefs returned another
        // object.
        if (m != (args[i] = resolveRefs(m, r, c))) diff = true;
      }
      // When nothing changed the original form is returned, so callers can compare by identity.
      if (diff) {
        return Expression.listOf(args);
      }
    }
    return e;
  }

  // registers every rect referenced by the formula of cell r/c
  public void registerDependencies(Expression expr, int r, int c) {
    if (expr instanceof Rect) {
      Rect rect = (Rect) expr;
      // A rect with flag 0x10 set registers no dependency, so changes inside it do not trigger
      // this cell.
      if ((rect.flags & 0x10) == 0) {  // skip rects with flag 0x10
        this.addDependency(rect.top, rect.left, rect.bottom, rect.right, r, c);
      }
      return;
    }
    if (expr instanceof Form2) {
      Form2 form = (Form2) expr;
      int len = form.length();
      // Starts at 1 so the head symbol is skipped.
      for (int i = 1; i < len; i++) {
        this.registerDependencies(form.elementAt(i), r, c);
      }
    }
    if (expr instanceof ParamList) {
      ParamList l = (ParamList) expr;
      for (int i = 0; i < l.items.length; i++) {
        this.registerDependencies(l.items[i], r, c);
      }
    }
  }

  // will call repaintCell only if controller != null
  public void recalculate(GameController controller)
    throws CycleException
  {

    // First pass: every dirty cell and everything depending on it gets a depth level in
    // pendingCells.
    pendingCells = Expression.newTable(dirtyCells.size());
    visiting = new Hashtable(10);

    // A new enumeration is taken each turn because propagate removes cells from dirtyCells; the
    // loop ends when it is empty.
    for(;;) {
	    Enumeration e = dirtyCells.elements();
      if (!e.hasMoreElements()) break;
      TaggedValue t = (TaggedValue) e.nextElement();
      propagate(t, 0);
    }

    visiting = null;

    // process pending cells
    int idx = 0;  // depth level
    // Second pass: levels are evaluated in rising order, so a cell is evaluated after every cell
    // it was reached from.
    while (pendingCells.size() > 0) {
      Enumeration e = pendingCells.elements();
      while (e.hasMoreElements()) {
        NodeRef r = (NodeRef) e.nextElement();
        if (r.depth == idx) {
          Expression v = Lambda.UNSET;
          Expression.log("recalculating cell: " + r.cell.toString());
          try {
            // On an evaluation error the cell keeps Lambda.UNSET as its value instead of stopping
            // the pass.
            v = r.cell.value.evaluate();
          } catch (EvalException ex) {
            Expression.log("error while recalculating cells: " + ex.getMessage());
          }
          Expression.log("new value: " + v.toString());
	        r.cell.result = v;
          pendingCells.remove(r.cell);
          if (controller != null) {
            controller.repaintCell(r.cell.row, r.cell.col);
          }
        }
      }
      idx++;
    }
    pendingCells = null;
  }

  // marks source and all cells depending on it for recalculation
  public void propagate(TaggedValue source, int pos)
    throws CycleException
  {
    // visiting holds only the cells on the current recursion path, so reaching one again means a
    // formula cycle.
    if (visiting.containsKey(source)) {
      throw new CycleException();  // circular formulas
    } else {
      visiting.put(source, source);
    }

    dirtyCells.remove(source);

    NodeRef nr = (NodeRef) pendingCells.get(source);
    // A cell is re-queued only at a deeper level; keeping the largest depth makes it wait for all
    // its sources, e.g. reached at 1 and 3 it runs at 3.
    if (nr == null || nr.depth < pos) {  // node not found in hash or has lower depth level
      nr = new NodeRef(source, pos);
      pendingCells.put(source, nr);

      for (int i = dependencies.size() - 1; i >= 0; i--) {
        Dependency dep = (Dependency) dependencies.elementAt(i);
        // The cell matches when it lies inside the dependency's rect, edges included.
        if (source.row >= dep.topRow && source.row <= dep.bottomRow
         && source.col >= dep.leftCol && source.col <= dep.rightCol) {
          this.propagate(this.getCell(dep.row, dep.col), pos + 1);
        }
      }
    }

    // Removed on the way back, so a cell reached along two separate paths is not taken for a
    // cycle.
    visiting.remove(source);
  }

  // shifts cells and size overrides from row r / col c by rows / cols
  public void shift(int r, int c, int rows, int cols) {
    // Cells are changed in place, so they are collected into a new table; dropped cells are simply
    // not copied.
    Hashtable cells2 = Expression.newTable(this.cells.size());
    // All dependencies are rebuilt below from the shifted formulas.
    dependencies.removeAllElements();
    dirtyCells.clear();
    // cells move
    Enumeration e = this.cells.elements();
    while (e.hasMoreElements()) {
      TaggedValue cell = (TaggedValue) e.nextElement();
      boolean drop = false;
      if (cell.row >= r) { // need adjusting row
        // A negative shift drops cells that would land before r, e.g. r = 5, rows = -2 drops row 6
        // and moves row 7 to 5.
        if (rows < 0 && cell.row + rows < r) {  // shifted row is less than lowest possible value
          drop = true;
        } else {
          cell.row += rows;
        }
      }
      if (cell.col >= c) { // need adjusting col
        if (cols < 0 && cell.col + cols < c) {  // shifted col is less than lowest possible value
          drop = true;
        } else {
          cell.col += cols;
        }
      }

      // avoid working with an dropped cell
      if (!drop) {
        // Only cells whose formula was changed by adjustRefs, found by identity, are marked dirty.
        Expression v1 = cell.value.adjustRefs(r, c, rows, cols);
        if (cell.value != v1) {
          cell.value = v1;
          dirtyCells.put(cell, cell);
        }
        cells2.put(cell, cell);
        this.registerDependencies(cell.value, cell.row, cell.col);
      }
    }  // while
    this.cells = cells2;
    // Size overrides are collected into new tables too: re-putting a moved override into the table
    // being enumerated could drop a neighbour or move it twice.
    // row size move
    Hashtable sizer = new Hashtable();
    e = sizeOverrides[1].elements();
    while (e.hasMoreElements()) {
      SizeOverride s1 = (SizeOverride) e.nextElement();
      // Row overrides at or after r move by rows; when deleting, those in the deleted band are dropped.
      if (rows < 0 && s1.index >= r && s1.index < r - rows) {
        continue;
      } else if (s1.index >= r) {
        s1.index += rows;
      }
      sizer.put(s1, s1);
    }
    sizeOverrides[1] = sizer;
    // col size move
    sizer = new Hashtable();
    e = sizeOverrides[0].elements();
    while (e.hasMoreElements()) {
      SizeOverride s1 = (SizeOverride) e.nextElement();
      if (cols < 0 && s1.index >= c && s1.index < c - cols) {
        continue;
      } else if (s1.index >= c) {
        s1.index += cols;
      }
      sizer.put(s1, s1);
    }
    sizeOverrides[0] = sizer;
  }

  public void moveCell(int startR, int startC, int diffR, int diffC) {
    // A zero offset would only rewrite the cell onto itself.
    if (diffR == 0 && diffC == 0) return;

    int targetR = startR + diffR;
    int targetC = startC + diffC;
    TaggedValue cell = this.getCell(startR, startC);
    // References are translated by the same offset; the source cell is left in place.
    Expression v1 = cell.value.translate(diffR, diffC);
    this.setCell(new TaggedValue(targetR, targetC, v1, cell.flags));
  }


  public TaggedValue getCell(int r, int c) {
    // Row sits in the high 16 bits and column in the low 16, e.g. row 2, col 5 gives 0x20005, so
    // columns must fit in 16 bits.
    TaggedValue v = (TaggedValue) this.cells.get(new Integer((r << 16) | c));
    // A missing cell yields a new empty cell that is not stored.
    if (v == null) v = new TaggedValue(r, c, Expression.NIL, 0);
    return v;
  }

  public Expression getValue(int r, int c) {
    return this.getCell(r, c).result;
  }

  public SizeOverride getSize(int dim, int index) {
    SizeOverride s = (SizeOverride) this.sizeOverrides[dim].get(new Integer(index));
    // The default override is created on demand and not stored.
    if (s == null) s = new SizeOverride(index, this.defaultSizes[dim]);  // default size
    return s;
  }

  public void save(String sheetname) throws RecordStoreException {
      ByteArrayOutputStream bas = null;
      DataOutputStream das = null;
      byte[] data = null;

      try {
         String str = this.toString();
         bas = new ByteArrayOutputStream(str.length());
         das = new DataOutputStream(bas);
         try {
           // writeUTF prefixes the length and fails on text longer than 65535 encoded bytes; that
           // failure surfaces as RecordStoreException.
           das.writeUTF(str);
         } catch (IOException ex) {
           throw new RecordStoreException("writeUTF() error");
         }
      } finally {
        if (das != null) {
           try { das.flush(); das.close(); } catch (IOException ex) { Expression.log("exception when closing DataOutputStream"); }
           das = null;
        }
        if (bas != null) {
           try { bas.flush(); data = bas.toByteArray(); bas.close(); } catch (IOException ex) { Expression.log("exception when closing ByteArrayOutputStream"); }
           bas = null;
        }
      }

      // The old store is deleted first, failing quietly when absent, so the new record gets ID 1,
      // which load reads.
      try { RecordStore.deleteRecordStore(sheetname); } catch (RecordStoreException ex) { }
      RecordStore store = RecordStore.openRecordStore(sheetname, true);
      try {
        store.addRecord(data, 0, data.length);
      } finally {
        if (store != null) {
          store.closeRecordStore();
          store = null;
        }
      }
  }

  public static Sheet load(String sheetname)
    throws RecordStoreException, ParseException, EvalException
  {
    RecordStore store = RecordStore.openRecordStore(sheetname, false);
    byte[] data;
    try {
      data = store.getRecord(1);  // the sheet is stored as the first record
    } finally {
      if (store != null) {
        store.closeRecordStore();
        store = null;
      }
    }

    ByteArrayInputStream bas = null;
    DataInputStream das = null;
    String str;
    try {
       bas = new ByteArrayInputStream(data);
       das = new DataInputStream(bas);
       try {
         str = das.readUTF();
       } catch (IOException ex) {
         throw new RecordStoreException("readUTF() error");
       }
    } finally {
      if (das != null) {
         try { das.close(); } catch (IOException ex) { }
         das = null;
      }
      if (bas != null) {
         try { bas.close(); } catch (IOException ex) { }
         bas = null;
      }
    }
    // The stored text must parse to a 'sheet' form.
    return Sheet.fromList((Form2) Expression.parse(str));
  }

  public static void deleteStore(String sheetname)
    throws RecordStoreException
  {
    RecordStore.deleteRecordStore(sheetname);
  }

  public static ParamList listStores() {
    String[] names = RecordStore.listRecordStores();
    // listRecordStores returns null when there are no stores; that gives an empty list.
    int len = (names == null) ? 0 : names.length;
    Expression[] items = new Expression[len];
    for (int i = 0; i < len; i++) {
      items[i] = new StringAtom(names[i]);
    }
    return new ParamList(items);
  }

}
