/*
 * Registers key, chord and menu-command bindings. Each call builds a FunctionDescriptor whose
 * defaultValue is the evaluated last argument, fills its trigger fields according to the opcode,
 * appends it to the matching Environment vector and returns NIL.
 */
import javax.microedition.lcdui.Command;

/**
 * (key mode action code lambda), (chord '(codes...) lambda) and (command "Label" lambda) register
 * in Environment.
 */
public class Bindings extends Builtins {

	public static final Bindings INSTANCE = new Bindings();

	public void init() {
		init(new String[] {"key", "chord", "command"}, new int[] {0, 1, 2});
	}

	public Expression call(int opcode, Form2 form) throws EvalException {
		FunctionDescriptor fd = new FunctionDescriptor();
		fd.defaultValue = form.elementAt(form.size() - 1).evaluate();
		switch (opcode) {
		case 0:
			fd.params = new ParamList(new Expression[] {
				ShortValue.of(number(form, 1)), ShortValue.of(number(form, 2)), ShortValue.of(number(form, 3)) });
			Environment.keys.addElement(fd);
			break;
		case 1:
			fd.params = (ParamList) form.firstArg().evaluate();
			Environment.chords.addElement(fd);
			break;
		case 2:
			fd.helpText = text(form, 1);
			// Priority is one past the number of commands already held, so the first command gets
			// 1 and the second 2, keeping menu order as registered.
			fd.menuCommand = new Command(fd.helpText, Command.SCREEN, Environment.commands.size() + 1);
			GameController.instance.canvas.addCommand(fd.menuCommand);
			Environment.commands.addElement(fd);
			break;
		}
		return Expression.NIL;
	}
}
