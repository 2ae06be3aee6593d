/*
 * Runs the last registered menu command, then expects the evaluation thread to end within five
 * seconds and the emulator's current MIDlet to change.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitEndsTheProgram() throws Exception {
		GameController g = Midlet.start();
		EvalThread thread = EvalThread.current;
		g.commandAction(((FunctionDescriptor) Environment.commands.lastElement()).menuCommand, g.canvas);
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertNotSame(g.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
