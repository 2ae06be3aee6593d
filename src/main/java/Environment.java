import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * The global names and the key, chord and command bindings. Each binding is a FunctionDescriptor
 * whose defaultValue is the Lambda to run; params holds what triggers it.
 */
public class Environment {

	public static final SpecialForms global = SpecialForms.INSTANCE;

	public static final Vector keys = new Vector();  // params: mode, game action, key code
	public static final Vector chords = new Vector();  // params: the key codes
	public static final Vector commands = new Vector();  // menuCommand

	private static int at(FunctionDescriptor fd, int i) {
		return ((ShortValue) fd.params.items[i]).value;
	}

	/**
	 * A binding for the key code wins over one for the game action; a binding for mode 0 serves
	 * every mode.
	 */
	public static FunctionDescriptor findKey(int mode, int action, int key) {
		FunctionDescriptor byAction = null;
		for (int i = 0; i < keys.size(); i++) {
			FunctionDescriptor fd = (FunctionDescriptor) keys.elementAt(i);
			if (at(fd, 0) != 0 && at(fd, 0) != mode)
				continue;
			if (at(fd, 2) != 0) {
				if (at(fd, 2) == key)
					return fd;
			} else if (byAction == null && at(fd, 1) == action) {
				byAction = fd;
			}
		}
		return byAction;
	}

	public static FunctionDescriptor findChord(short[] typed, int count) {
		for (int i = 0; i < chords.size(); i++) {
			FunctionDescriptor fd = (FunctionDescriptor) chords.elementAt(i);
			int j = 0;
			while (j < count && j < fd.params.items.length && at(fd, j) == typed[j])
				j++;
			if (j == count && count == fd.params.items.length)
				return fd;
		}
		return null;
	}

	public static FunctionDescriptor findCommand(Command c) {
		for (int i = 0; i < commands.size(); i++) {
			FunctionDescriptor fd = (FunctionDescriptor) commands.elementAt(i);
			if (fd.menuCommand == c)
				return fd;
		}
		return null;
	}
}
