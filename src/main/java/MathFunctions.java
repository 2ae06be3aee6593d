/*
 * Holds the arithmetic builtins and a recursive-descent parser that turns "=..." cell text into
 * forms. parseFormula resets the shared source and position fields and is synchronized because
 * every parsing method reads and advances them. Parsed operators become TripleForm or PairForm
 * calls on this group's symbols, and cell references become forms headed by SpecialForms symbol 32
 * holding five ShortValues. When such a form is evaluated, call collects the operand values and
 * arithmetic folds them left to right in one number type, while formatOf lets Form2 print them
 * back as formula text.
 */
import java.util.Vector;

/**
 * Arithmetic and the formula language. Operands are converted to the widest number type among
 * them (7 short, 8 long, 9 decimal), NIL counting as 0.
 */
public class MathFunctions extends Builtins {

	public static final MathFunctions INSTANCE = new MathFunctions();

	// the value of no operands
	public static final Expression DEFAULT = ShortValue.ZERO;

	// ADD..DIV follow the order of OPERATORS
	private static final int ADD = 1, SUB = 2, MUL = 3, DIV = 4, SUM = 5, NEG = 34, PAREN = 39;
	private static final String OPERATORS = "+-*/";

	/**
	 * How a form with this head is printed in formula text: name(a,b).
	 */
	public class OperatorFormat {
		public int opcode;
		public final int priority;

		public OperatorFormat(int priority) {
			this.priority = priority;
		}

		public void appendItems(StringBuffer buf, Form2 list) {
			list.head.appendExpr(buf);
			buf.append('(');
			// Element 0 is the head, already printed, so arguments start at 1 and are printed in
			// formula form through appendTo.
			for (int i = 1; i < list.childCount(); ++i) {
				if (i != 1)
					buf.append(',');
				list.getChild(i).appendTo(buf);
			}
			buf.append(')');
		}
	}

	private OperatorFormat[] formats;
	private final OperatorFormat call = new OperatorFormat(0);

	// the formula being parsed
	private String source;
	private int position;

	public void init() {
		init(new String[] {"add", "sub", "mul", "div", "sum", "neg", "paren"},
			new int[] {ADD, SUB, MUL, DIV, SUM, NEG, PAREN});
		// formats is indexed by opcode, so the slots for SUM and for numbers no builtin uses stay
		// null and fall back to call.
		this.formats = new OperatorFormat[this.symbols.length];
		// parseBinary reads priorities 1 and 2 from these, so * and / bind tighter than + and -.
		format(ADD, new SeparatedFunction(this, "+", 1));
		format(SUB, new SeparatedFunction(this, "-", 1));
		format(MUL, new SeparatedFunction(this, "*", 2));
		format(DIV, new SeparatedFunction(this, "/", 2));
		format(NEG, new SeparatedFunction(this, "", 3));
		format(PAREN, new SeparatedFunction(this, "", 3));
	}

	private void format(int opcode, OperatorFormat f) {
		f.opcode = opcode;
		this.formats[opcode] = f;
	}

	public OperatorFormat formatOf(Symbol head) {
		NameEntry name = (NameEntry) head;
		if (name.table == this && this.formats[name.opcode] != null)
			return this.formats[name.opcode];
		return this.call;
	}

	public Expression call(int opcode, Form2 form) throws EvalException {
		if (opcode == PAREN)
			return form.getArg().evaluate();
		Vector values = new Vector();
		// Negation is computed as 0 minus the operands, e.g. (neg 5) gives 0 - 5 = -5.
		if (opcode == NEG)
			values.addElement(ShortValue.ZERO);
		for (int i = 1; i < form.size(); i++) {
			Expression v = form.elementAt(i).evaluate();
			// sum flattens lists and drops non-numbers, while the other operators keep every value
			// so that a text operand reaches valueOf for conversion.
			if (opcode == SUM)
				numbers(values, v);
			else
				values.addElement(v);
		}
		return arithmetic(opcode == NEG ? SUB : opcode == SUM ? ADD : opcode, values);
	}

	// every number in v and in the lists it holds
	private static void numbers(Vector out, Expression v) throws EvalException {
		// Type 5 is a ParamList, such as a range's values; its items are evaluated and searched
		// recursively.
		if (v.getTypeCode() == 5) {
			Expression[] items = ((ParamList) v).items;
			for (int i = 0; i < items.length; i++)
				numbers(out, items[i].evaluate());
		} else if (v.getTypeCode() >= 7 && v.getTypeCode() <= 9) {
			out.addElement(v);
		}
	}

	private static Expression arithmetic(int op, Vector values) throws EvalException {
		// No operands gives DEFAULT, e.g. sum over a range holding no numbers.
		if (values.size() == 0)
			return DEFAULT;
		// Division always works in decimals, so (div 7 2) gives 70000 * 10000 / 20000 = 35000,
		// which is 3.5. Otherwise the widest of short 7, long 8 and decimal 9 among the operands
		// wins.
		int type = op == DIV ? 9 : 7;
		for (int i = 0; i < values.size(); i++) {
			int t = ((Expression) values.elementAt(i)).getTypeCode();
			if (t > type && t <= 9)
				type = t;
		}
		long result = 0;
		// Decimal products divide by SCALE once, e.g. 1.5 * 2 is 15000 * 20000 / 10000 = 30000,
		// which prints as 3.
		for (int i = 0; i < values.size(); i++) {
			long v = valueOf((Expression) values.elementAt(i), type);
			if (i == 0)
				result = v;
			else if (op == ADD)
				result += v;
			else if (op == SUB)
				result -= v;
			else if (op == MUL)
				result = type == 9 ? result * v / DecimalValue.SCALE : result * v;
			else if (v == 0)
				throw new EvalException("division by zero");
			else
				result = result * DecimalValue.SCALE / v;
		}
		if (type == 9) {
			DecimalValue r = new DecimalValue();
			r.value = result;
			return r;
		}
		// A result that fits a short stays a ShortValue; past that range it widens, e.g. 200 * 200
		// = 40000 becomes a LongValue.
		if (type == 7 && result == (short) result)
			return ShortValue.of((int) result);
		return new LongValue(result);
	}

	private static long valueOf(Expression v, int type) throws EvalException {
		try {
			// convert reports bad text as NumberFormatException, which is rewrapped here as an
			// EvalException naming the value.
			v = v.convert(type);
		} catch (NumberFormatException e) {
			throw new EvalException("not a number", v);
		}
		if (type == 7)
			return ((ShortValue) v).value;
		if (type == 8)
			return ((LongValue) v).value;
		return ((DecimalValue) v).value;
	}

	/**
	 * A ShortValue, a LongValue past a short or with a trailing L, a DecimalValue with a dot; null
	 * when s is no number.
	 */
	private static Expression number(String s) {
		int len = s.length();
		// A trailing L forces a LongValue and is left out of both the digit scan and the parse.
		boolean isLong = len > 0 && s.charAt(len - 1) == 'L';
		if (isLong)
			len--;
		int digits = 0;
		int dots = 0;
		for (int i = len > 0 && s.charAt(0) == '-' ? 1 : 0; i < len; i++) {
			char c = s.charAt(i);
			if (Character.isDigit(c))
				digits++;
			else if (c == '.')
				dots++;
			else
				return null;
		}
		// Rejects text such as "-", ".", "1.2.3" and "1.5L".
		if (digits == 0 || dots > 1 || isLong && dots > 0)
			return null;
		if (dots == 1)
			return new DecimalValue(s);
		long n = Long.parseLong(s.substring(0, len));
		if (!isLong && n == (short) n)
			return ShortValue.of((int) n);
		return new LongValue(n);
	}

	/**
	 * "=..." is a formula; any other text is a number when it is one, else a text.
	 */
	public synchronized Expression parseFormula(String text) throws FormulaException {
		// Text without '=' never fails: it becomes a number literal or else a StringAtom holding
		// the text as is.
		if (!text.startsWith("=")) {
			Expression n = number(text);
			return n != null ? n : new StringAtom(text);
		}
		this.source = text;
		this.position = 1;
		Expression e = parseBinary(1);
		// Anything left after one whole expression is an error, e.g. "=1 2" stops at '2'.
		if (peek() != 0)
			throw new FormulaException("unexpected '" + peek() + "' in formula");
		return e;
	}

	// the next character after spaces, 0 at the end
	private char peek() {
		// Skips spaces permanently, so number and word scanning, which must not skip them, use
		// current instead.
		while (this.position < this.source.length() && this.source.charAt(this.position) == ' ')
			this.position++;
		return this.position < this.source.length() ? this.source.charAt(this.position) : 0;
	}

	// the character at the position, 0 at the end
	private char current() {
		return this.position < this.source.length() ? this.source.charAt(this.position) : 0;
	}

	private void expect(char c) throws FormulaException {
		if (peek() != c)
			throw new FormulaException("missing '" + c + "' in formula");
		this.position++;
	}

	// operators of this priority and above, left to right
	private Expression parseBinary(int priority) throws FormulaException {
		if (priority > 2)
			return parseUnary();
		Expression left = parseBinary(priority + 1);
		for (;;) {
			// Adding one to indexOf maps '+', '-', '*' and '/' to opcodes 1 to 4, and any other
			// character to 0.
			int op = OPERATORS.indexOf(peek()) + 1;
			// An operator of lower priority ends this level and is left for the caller, so
			// "=1+2*3" builds add(1, mul(2,3)), and equal priorities chain leftwards: "=8-2-1" is
			// sub(sub(8,2),1).
			if (op == 0 || this.formats[op].priority != priority)
				return left;
			this.position++;
			left = new TripleForm(this.symbols[op], left, parseBinary(priority + 1));
		}
	}

	private Expression parseUnary() throws FormulaException {
		char c = peek();
		int start = this.position;
		if (c == '-') {
			this.position++;
			// Minus binds to a single term, so "=-2*3" is mul(neg(2),3).
			return new PairForm(this.symbols[NEG], parseUnary());
		} else if (c == '(') {
			this.position++;
			Expression e = parseBinary(1);
			expect(')');
			return new PairForm(this.symbols[PAREN], e);
		} else if (c == '"') {
			int end = this.source.indexOf('"', start + 1);
			if (end < 0)
				throw new FormulaException("missing closing '\"' in formula");
			this.position = end + 1;
			return new StringAtom(this.source.substring(start + 1, end));
		} else if (Character.isDigit(c) || c == '.') {
			while (Character.isDigit(current()) || current() == '.')
				this.position++;
			if (current() == 'L')
				this.position++;
			Expression n = number(this.source.substring(start, this.position));
			if (n == null)
				throw new FormulaException("bad number " + this.source.substring(start, this.position));
			return n;
		} else if (c == '$' || Character.isLowerCase(c) || Character.isUpperCase(c)) {
			return parseName();
		}
		throw new FormulaException(c == 0 ? "unexpected end of formula" : "unexpected '" + c + "' in formula");
	}

	// name(a, b), rand(), A1, $A$1 or A1:B3
	private Expression parseName() throws FormulaException {
		String word = word();
		if (peek() == '(') {
			this.position++;
			if (word.equals("rand")) {
				expect(')');
				// rand() takes no arguments and becomes SpecialForms symbol 47 applied to the
				// current time in milliseconds.
				return new PairForm(SpecialForms.INSTANCE.symbols[47], new LongValue(System.currentTimeMillis()));
			}
			Symbol name = BuiltinRegistry.INSTANCE.findBuiltin(word);
			// A name that is found but is not a builtin is rejected as well.
			if (name == null || !name.isBuiltin())
				throw new FormulaException("unknown function " + word);
			Vector args = new Vector();
			args.addElement(name);
			if (peek() != ')') {
				args.addElement(parseBinary(1));
				while (peek() == ',') {
					this.position++;
					args.addElement(parseBinary(1));
				}
			}
			expect(')');
			return Expression.listOf(Expression.toArray(args));
		}
		int[] corner = cellRef(word);
		int[] last = corner;
		// A single cell copies its flags into the bottom-right bits, matching Rect's flags: e.g.
		// $A1 gives 1 | 4 = 5.
		int flags = corner[2] | corner[2] << 2;
		if (peek() == ':') {
			this.position++;
			last = cellRef(word());
			// For a range, the second reference's flags take bits 4 and 8, e.g. A$1:$B2 gives 2 |
			// 4 = 6.
			flags = corner[2] | last[2] << 2;
		}
		return new ArrayForm(SpecialForms.INSTANCE.symbols[32], new Expression[] {
			new ShortValue(corner[0]), new ShortValue(corner[1]),
			new ShortValue(last[0]), new ShortValue(last[1]), new ShortValue(flags) });
	}

	private String word() {
		int start = this.position;
		while (Character.isLowerCase(current()) || Character.isUpperCase(current())
				|| Character.isDigit(current()) || current() == '$')
			this.position++;
		return this.source.substring(start, this.position);
	}

	// {row, column, flags} of [$]letters[$]digits; flag 1 column absolute, 2 row absolute
	private static int[] cellRef(String w) throws FormulaException {
		int i = 0;
		int flags = 0;
		int col = 0;
		int row = 0;
		if (i < w.length() && w.charAt(i) == '$') {
			flags |= 1;
			i++;
		}
		int start = i;
		// Letters count in base 26 starting from 1, so A is 1, Z is 26 and AA is 27; the result is
		// stored zero-based.
		while (i < w.length() && Character.isUpperCase(Character.toUpperCase(w.charAt(i))))
			col = col * 26 + Character.toUpperCase(w.charAt(i++)) - 'A' + 1;
		int letters = i - start;
		if (i < w.length() && w.charAt(i) == '$') {
			flags |= 2;
			i++;
		}
		int digits = i;
		while (i < w.length() && Character.isDigit(w.charAt(i)))
			row = row * 10 + w.charAt(i++) - '0';
		// A reference with no letters, no digits, trailing characters or row 0 is rejected, e.g.
		// "A0" or "A1B".
		if (letters == 0 || digits == i || i < w.length() || row == 0)
			throw new FormulaException("bad reference " + w);
		return new int[] {row - 1, col - 1, flags};
	}
}
