/*
 * Runs posted expressions one at a time on a background thread. post appends to the shared queue;
 * run takes the oldest entry, evaluates it, then shows any screen that evaluation stored in
 * pendingDisplay. An exception during evaluation is logged and shown as an error alert, and the
 * loop goes on. With an empty queue the thread sleeps 100 ms between checks, until stopped is set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

public class EvalThread extends Thread
{
    public static EvalThread current;
    public Vector queue = new Vector(5);
    /**
     * Volatile so a stop set from another thread is seen by the loop.
     */
    public volatile boolean stopped;
    public Displayable pendingDisplay;

    public void post(Expression exp) {
        synchronized (this.queue) {
            this.queue.addElement(exp);
        }
    }

    public void run() {
        this.stopped = false;
        while (!this.stopped) {
            if (this.queue.size() > 0) {
                Expression e = (Expression) this.queue.elementAt(0);
                synchronized (this.queue) {
                    this.queue.removeElementAt(0);
                }
                try {
                    if (GameController.logLevel != 0)
                        Expression.log("Executing s-exp: " + e);
                    System.gc();
                    // Cleared before each run so a screen from an earlier expression is not shown
                    // again.
                    this.pendingDisplay = null;
                    e.force();
                    if (this.pendingDisplay != null) {
                        // An alert is shown over the canvas, which becomes current again once the
                        // alert is dismissed.
                        if (this.pendingDisplay instanceof Alert)
                            GameController.instance.display.setCurrent((Alert) this.pendingDisplay,
                                    GameController.instance.canvas);
                        else
                            GameController.show(this.pendingDisplay);
                    }
                } catch (Exception exc) {
                    Expression.log("Exception in LispTask:");
                    Expression.log(exc.getMessage());
                    exc.printStackTrace();
                    Alert a = new Alert("Error", exc.getMessage(), null, AlertType.ERROR);
                    // The error stays up until the user dismisses it.
                    a.setTimeout(Alert.FOREVER);
                    GameController.show(a);
                }
                // Lets other threads, such as those posting work, run between expressions.
                Thread.yield();
            } else
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ie) {
                }
        }
    }
}
