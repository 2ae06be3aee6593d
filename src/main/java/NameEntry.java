/**
 * One entry of a SymbolTable. The name itself lies in the table's nameBytes, from offset for
 * length bytes. Builtin names have the opcode their group runs; other names have -1.
 */
public class NameEntry extends Symbol {

	public final SymbolTable table;
	public final int offset;
	public final int length;
	public final int opcode;

	public NameEntry(SymbolTable table, int offset, int length, int opcode) {
		this.table = table;
		this.offset = offset;
		this.length = length;
		this.opcode = opcode;
	}

	@Override
	public boolean isBuiltin() {
		return this.opcode >= 0;
	}

	@Override
	public void appendExpr(StringBuffer buf) {
		buf.append(Expression.bytesToString(this.table.nameBytes, this.offset, this.length));
	}
}
