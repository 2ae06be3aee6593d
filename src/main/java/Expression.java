/*
 * Expression is the base type for S-expression values, and it also holds a small recursive-descent
 * parser that builds them from text. The default instance methods return the expression itself,
 * and subclasses override them. Printing goes through appendExpr, which uses toForm when a
 * subclass supplies a list form. Parsing runs setInput, then readForm, then readAtom, and uses
 * makeExpr or listOf to build lists. All the parse methods share the static source, position and
 * lineNumber fields, so parse and parseList are synchronized and clear source when they finish.
 * fromList turns a special form into the object it describes, choosing by the form's head symbol.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class Expression {

  /**
   * NIL is compared by identity throughout this code, so there must be only this one instance.
   */
  public static final Expression NIL =
    new Expression();

  public static final ParamList EMPTY_LIST =
    new ParamList(new Expression[0]);

  /**
   * This is shared by all parser helpers, so only one parse can run at a time.
   */
  private static int position;  // text position while parsing
  private static char[] source;
  /**
   * ParseException reads this to report a 1-based line, so it is public and is not cleared after a
   * parse.
   */
  public static int lineNumber;

  // evaluates this expression; returns itself by default
  public Expression evaluate()
    throws EvalException
  {
    return this;
  }

  public Expression force()
    throws EvalException
  {
    return this.evaluate();
  }

  public Expression translate(int r, int c) {
    return this;
  }

  public Expression adjustRefs(int r, int c, int rr, int cc) {
    return this;
  }

  public int getTypeCode() { return 1; }

  public static final byte[] toBytes(String s) {
  	if (s == null) throw new IllegalArgumentException();
    return s.getBytes();
  }

  public static final String bytesToString(byte[] b, int offset, int length) {
  	if (b == null) throw new IllegalArgumentException();
    return new String(b, offset, length);
  }

  public static final Hashtable newTable(int initialSize) {
    return new Hashtable(initialSize);
  }

  // nil converts to a default value of the requested type
  public Expression convert(int toTypeCode)
    throws EvalException
  {
	// The result defaults to this, so a NIL target with no matching case returns NIL unchanged.
	Expression r = this;
	if (this == Expression.NIL) {
		// NIL becomes a zero short (7), a LongValue (8) or a DecimalValue (9); any other target
		// leaves NIL.
		switch (toTypeCode) {
		case 7: r = ShortValue.ZERO; break;
		case 8: r = new LongValue(); break;
		case 9: r = new DecimalValue(); break;
		}
		return r;
	}
	// Any non-NIL value can become a string (type 10) through its toString text. Every other
	// conversion is an error.
	if (toTypeCode == 10) {
		return new StringAtom(this.toString());
	}
	throw new EvalException("cannot convert type " + this.getTypeCode() + " to " + toTypeCode, this);
  }

  public Form2 toForm() {
    return null;
  }

  public void appendExpr(StringBuffer buf) {
    // A subclass that returns a list form is printed through that form. Otherwise this falls back
    // to "nil" or the class name in angle brackets.
    Form2 list = this.toForm();
    if (list != null) {
      list.appendExpr(buf);
      return;
    }
    if (this == Expression.NIL) {
      buf.append("nil");
    } else {
      buf.append('<');
      buf.append(this.getClass().getName());
      buf.append('>');
    }
  }

  public void appendTo(StringBuffer buf) {
    // Unlike appendExpr and toString, the text forms print nothing for NIL, so an empty value
    // yields "".
    if (this == Expression.NIL) return;
	this.appendExpr(buf);
  }

  public void appendIndented(StringBuffer buf, int indentLen) {
    if (this == Expression.NIL) return;
	this.appendExpr(buf);
  }

  public String toText() {
    StringBuffer buf = new StringBuffer();
    this.appendTo(buf);
    return buf.toString();
  }

  public String toIndentedText(int indent) {
    StringBuffer buf = new StringBuffer();
    this.appendIndented(buf, indent);
    return buf.toString();
  }
  
  public String toString() {
    StringBuffer buf = new StringBuffer();
    this.appendExpr(buf);
    return buf.toString();
  }

  public static Form2 listOf(Expression[] args)
    throws ClassCastException
  {
    if (args == null) throw new IllegalArgumentException();
    int len = args.length;
    if (len == 0) throw new IllegalArgumentException();
    // The head must be a Symbol or the cast throws. Lengths 1 to 4 get fixed-size forms. A length
    // of 6, for example, gives an ArrayForm with the head and the 5 remaining arguments.
    Symbol head = (Symbol) args[0];
    if (len == 1) return new SimpleNode(head);
    if (len == 2) return new PairForm(head, args[1]);
    if (len == 3) return new TripleForm(head, args[1], args[2]);
    if (len == 4) return new QuadForm(head, args[1], args[2], args[3]);
    Expression[] args2 = new Expression[len - 1];
    for (int i = 1; i < len; i++) {
      args2[i - 1] = args[i];
    }
    return new ArrayForm(head, args2);
  }

  /** Builds a form when the first element is a symbol, otherwise a ParamList. */
  public static Expression makeExpr(Expression[] args) {
    // An empty "()" becomes the shared EMPTY_LIST. A list whose first element is not a symbol,
    // such as "(1 2)", becomes a ParamList.
    if (args.length == 0) {
      return EMPTY_LIST;
    }
    if (args[0] instanceof Symbol) return Expression.listOf(args);
    return new ParamList(args);
  }

  // builds the object described by a special form
  public static Expression fromList(Form2 form) throws EvalException {
    int len = form.length();
    if (form.head == SpecialForms.INSTANCE.symbols[32]) {  // rect
      // The rect arguments at positions 1 to 5 must all be ShortValues, or a ClassCastException
      // escapes.
      return new Rect(
        ((ShortValue) form.argAt(1)).value,
        ((ShortValue) form.argAt(2)).value,
        ((ShortValue) form.argAt(3)).value,
        ((ShortValue) form.argAt(4)).value,
        ((ShortValue) form.argAt(5)).value);
    } else if (form.head == SpecialForms.INSTANCE.symbols[75]) {  // lambda
      // A lambda form with more than two elements also passes the remaining arguments.
      if (form.length() > 2) {
        return new Lambda(form.firstArg(), form.restArgs());
      } else {
        return new Lambda(form.firstArg());
      }
    } else if (form.head == SpecialForms.INSTANCE.symbols[47]) {  // seed
      return new Seed(((LongValue) form.getArg()).value);
    } else if (form.head == SpecialForms.INSTANCE.symbols[30]) {  // sheet
      return Sheet.fromList(form);
    } else if (form.head == SpecialForms.INSTANCE.symbols[48]) {  // sizeoverride
      return new SizeOverride(form.intArg(1), form.intArg(2));
    } else if (form.head == SpecialForms.INSTANCE.symbols[31]) {  // cellitem
      return TaggedValue.fromList(form);
    } else if (form.head == SpecialForms.INSTANCE.symbols[132]) {  // list
      return new ParamList(form, 1, len);
    } else {
      // Any head not handled above ends here, unchecked rather than as an EvalException.
      throw new IllegalArgumentException("Wrong call of toList()");
    }
  }

  public ParamList asList() {
    throw new IllegalArgumentException();
  }


  /***************** Parsing functions ************************/

  private static char nextChar() {
    char c;
    while (true) {
      // This skips whitespace and returns the next character, leaving position just past it. The
      // '\n' case falls through so that a newline both counts a line and is skipped.
      switch (c = source[position]) {
      case '\n': lineNumber++;
      case '\r':
      case '\t':
      case ' ': position++; continue;
      }
      break;
    }
    position++;
    return c;
  }
  
  private static char nextToken() {
    char c = nextChar();
    // The comment scan stops before the line break, so nextChar then counts that newline. It also
    // stops at the 0 terminator.
    while (c == ';') {  // ';' starts a comment up to the end of the line
      char d;
      while ((d = source[position]) != '\n' && d != '\r' && d != 0) {
        if (d == '\n') {
          lineNumber++;
        }
        position++;
      }
      c = nextChar();
    }
    return c;
  }

  private static boolean isSymbolStart(char c) {
    return c >= 'a' && c <= 'z'
        || c >= 'A' && c <= 'Z'
        || c >= '_';
  }

  // helper for parseList, parse
  private static void setInput(String input) {
    // create input array
	int length = input.length();
	// The two trailing zeros let the scanners stop on 0 without bounds checks. The second zero
	// covers a read one past the first, such as a backslash at the very end of a string.
	source = new char[length + 2];
    input.getChars(0, length, source, 0);
	source[length] = 0;
	source[length + 1] = 0;
    position = 0;
	lineNumber = 0;
  }

  /**
   * Parse multiple S-expressions.
   */
  public static synchronized ParamList parseList(String input)
    throws ParseException
  {
    setInput(input);

    Vector subforms = new Vector();
    try {
      // nextToken consumes a character to test for end of input. Stepping position back lets
      // readForm read that character again.
      while (nextToken() != 0) {
        position--;
        subforms.addElement(readForm());
      }
      return new ParamList(toArray(subforms));
    } finally {
      source = null;
    }
  }

  /**
   * Parse single S-expression.
   */
  public static synchronized Expression parse(String input)
         throws ParseException
  {
    setInput(input);
    try {
      return readForm();
    } finally {
      source = null;
    }
  }

/**
   * Load list of expressions from a resource file.
   */
  public static ParamList loadResource(String resource)
         throws ParseException
  {
    // The class of NIL locates the resource, so the path is resolved the way
    // Class.getResourceAsStream resolves it.
    InputStream datainput = NIL.getClass().getResourceAsStream(resource);
    if (datainput == null) {
      throw new ParseException("resource file <" + resource + "> not found");
    }
    // Read in chunks of 15 * 1024 bytes until the end of the stream.
    byte[] buffer = new byte[15*1024];
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    try {
      int length;
      while ((length = datainput.read(buffer)) != -1)
        all.write(buffer, 0, length);
      buffer = all.toByteArray();
      // The whole stream is buffered first and then decoded with the platform default charset
      // through new String.
      return parseList(Expression.bytesToString(buffer, 0, buffer.length));
    } catch (IOException ex) {
      throw new ParseException("i/o error while reading file <" + resource + ">");
    } finally {
      // The stream is closed on every path, and errors from close are ignored.
      try { datainput.close(); } catch (Exception ex) { }
    }
  }


  /** Convert Vector to expressions array to be used to create compound Expressions instance
   */
  public static Expression[] toArray(Vector vec) {
    int count = vec.size();
    Expression[] r = new Expression[count];
    for (int i = 0; i < count; i++) {
      r[i] = (Expression) vec.elementAt(i);
    }
    return r;
  }

  // reads a form, handling a leading quote
  private static Expression readForm() throws ParseException
  {
    // After a quote, a list form (type 4) is wrapped into a ParamList, and type 5 is returned as
    // is. Anything else after a quote is rejected.
    if (nextToken() == '\'') {
      Expression r = readAtom();
      switch (r.getTypeCode()) {
        case 4:
          return new ParamList((Form2) r);
        case 5:
          return r;
      }
      throw new ParseException("quote is supported only for lists");
    } else {
      // This un-reads the character nextToken consumed, so readAtom sees it again.
      position--;  // move back
      return readAtom();
    }
  }

  // reads a list, string, number or name
  private static Expression readAtom()
         throws ParseException
  {
    char c = nextToken();
    if (c == '(') {
      Vector v = new Vector(4);  // elements of the list
      while (true) {
        c = nextToken();
        if (c == ')') break;
        if (c == 0) {
          String msg = "missing closing ')'";
          // The message names the list's first element when one was read, to help locate the
          // unclosed list.
          if (v.size() > 0) msg += " for '" + ((Expression) v.elementAt(0)).toString();
          throw new ParseException(msg);
        }
        position--;
        v.addElement(readForm());
      }  // while
      return makeExpr(toArray(v));
    } else if (c == '"') {  // string

      StringBuffer buf = new StringBuffer(20);
      for(;;) {
        c = source[position];
        if (c == '"') {
          break;
        } else if (c == 0) {
          throw new ParseException("missing trailing \" in string constant");
        }
        position++;
        if (c == '\n') {
          lineNumber++;
        } else if (c == '\\') {
          // Only \", \t and \n are translated. Any other escape keeps the backslash, so the input
          // \x stays as the two characters \x.
          switch (c = source[position++]) {
            case '"': c = '"'; break;
            case 't': c = '\t'; break;
            case 'n': c = '\n'; break;
            default: buf.append('\\');
          }
        }
        buf.append(c);
      }
      // This steps over the closing quote, which the loop only peeked at.
      position++;
      return new StringAtom(buf.toString());
    } else if (c == '-' || Character.isDigit(c)) {

      StringBuffer buf = new StringBuffer(20);
      buf.append(c);
      boolean floatedFlag = false;
      // A leading '-' is taken without needing digits. A lone "-" or a value outside the short
      // range makes parseShort throw NumberFormatException rather than ParseException.
      while (true) {  // scan sequence of digits or single dot
        c = source[position];
        if (Character.isDigit(c)) {
          // digit
        } else if (c == '.') {
          // A dot makes the number a DecimalValue built from its text.
          floatedFlag = true;
        } else {
          break;
        }
        buf.append(c);
        position++;
      }

      String s = buf.toString();
      // "1.5" becomes a DecimalValue, "12" becomes a ShortValue, and "12L" becomes a LongValue
      // with the 'L' skipped. A suffix after a decimal is left for the next token.
      if (floatedFlag) {
        return new DecimalValue(s);
      } else if (c != 'L') {
        return ShortValue.of(Short.parseShort(s));
      } else {
        position++;
        return new LongValue(Long.parseLong(s));
      }
    } else if (isSymbolStart(c)) {
      StringBuffer buf = new StringBuffer(20);
      buf.append(c);
      while (true) {  // scan sequence of alphanumeric characters or '.'
        c = source[position];
        if ( isSymbolStart(c)
          || c == '_'
          || c == '.'
          || c=='-'
          || Character.isDigit(c) )
        {
          buf.append(c);
          position++;
        } else {
          break;
        }
      }

      String name = buf.toString();
      // nil, true and false map to shared constants. Every other name is resolved through the
      // builtin registry.
      if (name.equals("nil")) {  // nil is an standard primitive
        return NIL;
      } else if (name.equals("true")) {  // true is an standard primitive
        return BoolValue.TRUE;
      } else if (name.equals("false")) {  // false is an standard primitive
        return BoolValue.FALSE;
      } else {
        try {
          return BuiltinRegistry.INSTANCE.resolveName(name);  // symbol or builtin
        } catch (EvalException ex) {
          // A resolution failure is rethrown as a ParseException so that it carries the current
          // line.
          throw new ParseException(
            "Cannot initiate name <" + name + ">: " + ex.getMessage());
        }
      }
    } else {
      throw new ParseException("Unexpected character <" + c + ">");
    }
  }

  public int length() { return 0; }

  public static final void log(String msg) {
    // Each message goes both to the controller's log buffer and to standard output.
    GameController.logToBuffer(msg);
    System.out.println(msg);
  }

}
