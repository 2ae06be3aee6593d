/**
 * Finds builtin names by searching a fixed list of groups in order, ending with this registry's
 * own table. init clears this registry's name storage and initializes the other groups.
 * resolveName first tries the groups; for a dotted name it then loads a Builtins class named by
 * the text before the last dot, initializes it and looks the name up there. If that still finds
 * nothing, the name is created in this registry's own table.
 */
public class BuiltinRegistry extends Builtins
{
    public static BuiltinRegistry INSTANCE = new BuiltinRegistry();

    private Builtins[] groups = new Builtins[7];
    /**
     * Equal to the array length, 7, so findBuiltin searches all slots, this registry included.
     */
    private int groupCount = this.groups.length;

    {
        this.groups[0] = SpecialForms.INSTANCE;
        this.groups[1] = Bindings.INSTANCE;
        this.groups[2] = MathFunctions.INSTANCE;
        this.groups[3] = StringFunctions.INSTANCE;
        this.groups[4] = IoFunctions.INSTANCE;
        this.groups[5] = ObjectFunctions.INSTANCE;
        // Being last, this registry's own names are searched only after every other group misses.
        this.groups[6] = this;
    }

    public void init() {
        // A fresh 1000-byte name store and 20-entry table, so names created earlier are dropped.
        this.nameBytes = new byte[1000];
        this.table = new NameEntry[20];
        this.namesArrayCount = 0;
        this.namesCount = 0;

        // the last group is this registry itself
        for (int i = 0; i < this.groupCount - 1; i++) {
            this.groups[i].init();
        }
    }

    public Symbol findBuiltin(String name) {
        Symbol symbol = null;
        // The first group that knows the name wins, so an earlier group hides the same name in a
        // later one.
        for (int i = 0; i < this.groupCount; i++) {
            symbol = this.groups[i].lookup(name);
            if (symbol != null)
                break;
        }
        return symbol;
    }

    public Symbol resolveName(String name) throws EvalException {
        Symbol symbol = findBuiltin(name);
        if (symbol == null) {
            // For "a.b.f" the prefix is "a.b", which is then loaded as a class name.
            String prefix = packageOf(name);
            if (prefix != null) {
                Builtins list = loadBuiltinClass(prefix);
                if (list != null) {
                    Expression.log("initializing names for " + name);
                    // The loaded instance is not added to groups, so resolving another name with
                    // the same prefix loads and initializes it again.
                    list.init();
                    Expression.log("names initialized");
                    symbol = list.lookup(name);
                }
            }
            // Reached when the name has no dot, or its class loaded but lacks the name; a missing
            // class throws from loadBuiltinClass instead.
            if (symbol == null)
                try {
                    symbol = createName(name);
                } catch (ArrayIndexOutOfBoundsException err) {
                    Expression.log("tables overflow? namesArrayCount=" + this.namesArrayCount + " namesCount="
                            + this.namesCount);
                    throw new EvalException("name table overflow");
                }
        }
        return symbol;
    }

    /**
     * Returns the text before the last dot, or null without one: "x.y.z" gives "x.y".
     */
    private static final String packageOf(String name) {
        int p = name.lastIndexOf('.');
        if (p < 0)
            return null;
        return name.substring(0, p);
    }

    public static Builtins loadBuiltinClass(String prefix) throws EvalException {
        try {
            Expression.log("loading class: " + prefix);
            // The prefix must be a full class name with a public no-argument constructor; a class
            // that is not a Builtins fails the cast with an uncaught ClassCastException.
            Class cls = Class.forName(prefix);
            Expression.log("loaded");
            return ((Builtins) cls.newInstance());
        } catch (InstantiationException instancex) {
            throw new EvalException("Error instantiating class for builtin name: " + prefix);
        } catch (IllegalAccessException accessx) {
            throw new EvalException("Class does not conform FunctionObject interface: " + prefix);
        } catch (ClassNotFoundException classx) {
            throw new EvalException("Reference to undefined name: " + prefix);
        }
    }
}
