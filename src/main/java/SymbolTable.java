/**
 * Names kept as bytes in one array. Running past nameBytes or table throws
 * ArrayIndexOutOfBoundsException.
 */
public class SymbolTable {

	public byte[] nameBytes;
	public NameEntry[] table;  // in creation order
	public int namesArrayCount;  // bytes used
	public int namesCount;  // entries used
	public Symbol[] symbols;  // by opcode

	public Symbol lookup(String name) {
		byte[] b = Expression.toBytes(name);
		for (int i = 0; i < this.namesCount; i++) {
			NameEntry e = this.table[i];
			if (e.length != b.length)
				continue;
			int j = 0;
			while (j < b.length && this.nameBytes[e.offset + j] == b[j])
				j++;
			if (j == b.length)
				return e;
		}
		return null;
	}

	public Symbol createName(String name) {
		return createName(name, -1);
	}

	public NameEntry createName(String name, int opcode) {
		byte[] b = Expression.toBytes(name);
		NameEntry e = new NameEntry(this, this.namesArrayCount, b.length, opcode);
		this.table[this.namesCount] = e;
		System.arraycopy(b, 0, this.nameBytes, this.namesArrayCount, b.length);
		this.namesCount++;
		this.namesArrayCount += b.length;
		if (opcode >= 0)
			this.symbols[opcode] = e;
		return e;
	}
}
