/*
 * Turns an expression tree into an input screen and back. initFields walks root and records every
 * list headed by symbols[3] as a field. createDisplayable builds one Form item per field, or a
 * single TextBox or List when there is at most one field. getResult reads the user's entries into
 * results and returns a copy of root with each field node replaced by its result. The calls must
 * run in that order, since later steps index fields and results, and readValues expects the
 * screen's items in the same order as fields.
 */
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class FormBuilder {

    public final Expression header;
    public final Expression root;
    /**
     * Field nodes in depth-first, left-to-right order of root; results[i] holds the value read for
     * fields[i].
     */
    public Form2[] fields;
    public Expression[] results;
    /**
     * Screen built by the last createDisplayable call; getResult reads its entries from here.
     */
    public Displayable displayable;

    public FormBuilder(Expression header, Expression root) {
        this.header = header;
        this.root = root;
    }

    /**
     * Depth-first and left to right. Type code 4 lists are scanned from child 1, skipping the head
     * at child 0. A symbols[3] head makes the node a field without looking inside it, and a
     * symbols[10] head hides its whole subtree. Type code 5 param lists are scanned over all their
     * items, and any other expression adds nothing.
     */
    private void collectFields(Vector buf, Expression exp) {
        int code = exp.getTypeCode();
        if (code == 4) {
            Form2 list = (Form2) exp;
            if (list.head == Environment.global.symbols[3]) {
                buf.addElement(list);
            } else if (list.head == Environment.global.symbols[10]) {
            } else {
                int len = list.childCount();
                for (int i = 1; i < len; ++i) {
                    collectFields(buf, list.getChild(i));
                }
            }
        } else if (code == 5) {
            ParamList ps = (ParamList) exp;
            for (int i = 0; i < ps.items.length; ++i) {
                collectFields(buf, ps.items[i]);
            }
        }
    }

    public Expression getResult() throws EvalException {
        // Must come first, because substitute copies values out of results.
        readValues(displayable);
        return substitute(root);
    }

    /**
     * Rebuilds only the path down to replaced fields. Field nodes are matched by identity, so exp
     * must come from the same tree initFields walked, and an unmatched symbols[3] list throws
     * IllegalStateException. A symbols[10] list, and any subtree with no fields, comes back as the
     * same object. Example: root (op a F1 F2) with results [r1, r2] becomes a new list (op a r1
     * r2), sharing the head and a.
     */
    public Expression substitute(Expression exp) {
        int code = exp.getTypeCode();
        if (code == 4) {
            Form2 list = (Form2) exp;
            if (list.head == Environment.global.symbols[3]) {
                for (int i = 0; i < fields.length; ++i) {
                    if (list == fields[i])
                        return results[i];
                }
                throw new IllegalStateException();
            } else if (list.head == Environment.global.symbols[10]) {
            } else {
                int len = list.childCount();
                boolean changed = false;
                Expression[] children = new Expression[len];
                // The head is copied as it is; only children from index 1 are substituted,
                // mirroring collectFields.
                children[0] = list.head;
                for (int i = 1; i < len; ++i) {
                    Expression child = list.getChild(i);
                    Expression newchild = substitute(child);
                    children[i] = newchild;
                    if (child != newchild) {
                        changed = true;
                    }
                }
                // An unchanged list falls through to the final return, so the original object is
                // kept.
                if (changed) {
                    return Expression.listOf(children);
                }
            }
        }
        if (code == 5) {
            ParamList ps = (ParamList) exp;
            boolean changed = false;
            Expression[] children = new Expression[ps.items.length];
            for (int i = 0; i < ps.items.length; ++i) {
                Expression child = ps.items[i];
                Expression newchild = substitute(child);
                children[i] = newchild;
                if (child != newchild) {
                    changed = true;
                }
            }
            if (changed) {
                return new ParamList(children);
            }
        }
        return exp;
    }

    public void initFields() {
        // Allocates results anew, all null, sized to the field count; readValues fills them.
        Vector buf = new Vector(10);
        collectFields(buf, root);
        int nf = buf.size();
        fields = new Form2[nf];
        results = new Expression[nf];
        for (int i = 0; i < nf; ++i) {
            fields[i] = (Form2) buf.elementAt(i);
        }
    }

    /**
     * With more than one field, builds a Form titled by the evaluated header, with each item
     * labelled by its field's label argument and prefilled with its printed value argument. Item
     * types 0 and 2 give free-text fields and 1 a numeric field, each capped at 256 characters.
     * Type 100 gives an exclusive choice group whose options are the items of the value argument,
     * which must then be a ParamList.
     */
    public Displayable createDisplayable() throws EvalException {
        Displayable form;
        if (fields.length > 1) {
            String title = header.evaluate().toIndentedText(0);
            Form uiform = new Form(title);
            form = uiform;
            for (int i = 0; i < fields.length; ++i) {
                int itemtype = fields[i].shortArg(1);
                String label = fields[i].labelArg().toIndentedText(0);
                Expression arg = fields[i].valueArg();
                switch (itemtype) {
                case 0:
                    uiform.append(new TextField(label, arg.toIndentedText(0), 256, TextField.ANY));
                    break;
                case 1:
                    uiform.append(new TextField(label, arg.toIndentedText(0), 256, TextField.NUMERIC));
                    break;
                case 2:
                    uiform.append(new TextField(label, arg.toIndentedText(0), 256, TextField.ANY));
                    break;
                case 100: {
                    ChoiceGroup choice = new ChoiceGroup(label, Choice.EXCLUSIVE);
                    Expression[] options = ((ParamList) arg).items;
                    for (int j = 0; j < options.length; ++j) {
                        String posLabel = options[j].toIndentedText(0);
                        choice.append(posLabel, null);
                    }
                    uiform.append(choice);
                    break;
                }
                }
            }
            displayable = form;
        } else {
            // Otherwise the header becomes the screen title and a TextBox or List fills the whole
            // screen; an unknown item type leaves displayable null. Reading fields[0] means at
            // least one field must have been collected.
            int itemtype = fields[0].shortArg(1);
            String label = header.evaluate().toIndentedText(0);
            Expression arg = fields[0].valueArg();
            Displayable prompt;
            switch (itemtype) {
            case 0:
                prompt = new TextBox(label, arg.toIndentedText(0), 256, TextField.ANY);
                break;
            case 1:
                prompt = new TextBox(label, arg.toIndentedText(0), 256, TextField.NUMERIC);
                break;
            case 2:
                prompt = new TextBox(label, arg.toIndentedText(0), 256, TextField.ANY);
                break;
            case 100: {
                List choice = new List(label, Choice.EXCLUSIVE);
                Expression[] options = ((ParamList) arg).items;
                for (int j = 0; j < options.length; ++j) {
                    String posLabel = options[j].toIndentedText(0);
                    choice.append(posLabel, null);
                }
                prompt = choice;
                break;
            }
            default:
                prompt = null;
                break;
            }
            displayable = form = prompt;
        }
        return form;
    }

    /**
     * Converts each entry by item type: 0 to a StringAtom, 1 to a parsed short, 2 to a
     * DecimalValue built from the raw text, and 100 to the selected option's text. No selection,
     * or an unknown type, leaves NIL. Items are fetched by position i, so the form's item order
     * must match fields.
     */
    public void readValues(Displayable disp) throws EvalException {
        if (fields.length > 1) {
            Form form = (Form) disp;
            for (int i = 0; i < fields.length; ++i) {
                int itemtype = fields[i].shortArg(1);
                Expression result = Expression.NIL;
                switch (itemtype) {
                case 0:
                    result = new StringAtom(((TextField) form.get(i)).getString());
                    break;
                case 1:
                    // Empty input or anything outside -32768..32767 is reported as not a number.
                    try {
                        result = ShortValue.of(Short.parseShort(((TextField) form.get(i)).getString()));
                    } catch (NumberFormatException e) {
                        throw new EvalException("not a number");
                    }
                    break;
                case 2:
                    result = new DecimalValue(((TextField) form.get(i)).getString());
                    break;
                case 100: {
                    ChoiceGroup cg = (ChoiceGroup) form.get(i);
                    int sel = cg.getSelectedIndex();
                    if (sel != -1) {
                        result = new StringAtom(cg.getString(sel));
                    }
                    break;
                }
                }
                results[i] = result;
            }
        } else {
            int itemtype = fields[0].shortArg(1);
            Expression result = Expression.NIL;
            switch (itemtype) {
            case 0:
                result = new StringAtom(((TextBox) disp).getString());
                break;
            case 1:
                try {
                    result = ShortValue.of(Short.parseShort(((TextBox) disp).getString()));
                } catch (NumberFormatException e) {
                    throw new EvalException("not a number");
                }
                break;
            case 2:
                result = new DecimalValue(((TextBox) disp).getString());
                break;
            case 100: {
                List list = (List) disp;
                int sel = list.getSelectedIndex();
                if (sel != -1) {
                    result = new StringAtom(list.getString(sel));
                }
                break;
            }
            }
            results[0] = result;
        }
    }

}
