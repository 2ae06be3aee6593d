/*
 * Record of a function's parameters, argument count limits, help text, menu command, default and
 * kind.
 */
import javax.microedition.lcdui.Command;

public class FunctionDescriptor
{
    public ParamList params;
    public short minArgs;
    public short maxArgs;
    public String helpText;
    public Command menuCommand;
    public Expression defaultValue;
    public short kind;
}
