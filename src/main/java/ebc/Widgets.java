package ebc;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.MenuComponent;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import thinlet.Thinlet;

/**
 * Confirm and Warning dialogs utility.
 *
 *
 */
public class Widgets extends Thinlet {

    private static final String DEFAULT_CONFIRM_TITLE = "Confirm";
    private Thinlet parent;
    private Object confirmDialog;
    private Object confirmText;
    private Object confirmOkButton;
    private Object warnDialog;
    private Object warnMessage;
    private Object warnTrace;
    private Object closingSource;

    public Widgets(Thinlet thinlet) throws IOException {
        parent = thinlet;
        // Both dialogs are parsed once and reused on every call. The components are looked up by
        // their names "text", "ok", "message" and "trace".
        confirmDialog = parse("confirm.xml");
        confirmText = find(confirmDialog, "text");
        confirmOkButton = find(confirmDialog, "ok");
        warnDialog = parse("warn.xml");
        warnMessage = find(warnDialog, "message");
        warnTrace = find(warnDialog, "trace");
    }

    /**
     * Shows a message dialog.
     *
     * @param title the title of the dialog or null to show the default title
     * @param text the text to show in dialog or null to show no text
     * @return the input text or null if cancel was pressed
     */
    public synchronized String confirm(String title, String text) {
        // A null title shows "Confirm". A null text hides and empties the text field.
        if (title == null) {
            title = DEFAULT_CONFIRM_TITLE;
        }
        setString(confirmDialog, "text", title);
        if (text == null) {
            setBoolean(confirmText, "visible", false);
            setString(confirmText, "text", "");
        } else {
            setBoolean(confirmText, "visible", true);
            setString(confirmText, "text", text);
        }
        setBoolean(confirmDialog, "visible", true);
        // Blocks until doClose removes the dialog. doClose also records which component closed it.
        showModal(confirmDialog);
        // Only a close by the ok button returns the field's text, with null turned into "". Any
        // other close returns null.
        if (closingSource.equals(confirmOkButton)) {
            String ret = getString(confirmText, "text");
            if (ret == null) {
                ret = "";
            }
            return ret;
        }
        return null;
    }

    /**
     * Displays the error message and stack trace and asks for user confirmation.
     */
    public void error(String message, Throwable t) {
        if (message == null) {
            message = "";
        } else {
            message = "`1" + message + "`0";
        }
        if (t != null) {
            StringWriter writer = new StringWriter();
            t.printStackTrace(new PrintWriter(writer));
            setString(warnTrace, "text", writer.toString());
            // A throwable with no message appends the text "null".
            message += ":\n" + t.getMessage();
        } else {
            setString(warnTrace, "text", "No Stack Trace Available");
        }
        setString(warnMessage, "text", message);
        showModal(warnDialog);
    }

    /**
     * Close a window. This method is for thinlet event handling.
     *
     * @param dialog the window to be removed
     * @param src the source of the event
     */
    public void doClose(Object dialog, Object src) {
        // Removing the dialog first ends the loop in showModal, since it runs while the dialog
        // still has a parent.
        parent.remove(dialog);
        closingSource = src;
        hideModal();
    }

    private void showModal(Object dialog) {
        parent.add(dialog);
        try {
            // Pumps the system event queue on the calling thread, so the UI keeps responding while
            // the caller blocks. Active events, such as posted runnables, dispatch themselves, as in
            // the EventQueue.
            EventQueue queue = parent.getToolkit().getSystemEventQueue();
            while (parent.getParent(dialog) != null) {
                AWTEvent event = queue.getNextEvent();
                Object src = event.getSource();
                if (event instanceof ActiveEvent) {
                    ((ActiveEvent) event).dispatch();
                } else if (src instanceof Component) {
                    ((Component) src).dispatchEvent(event);
                } else if (src instanceof MenuComponent) {
                    ((MenuComponent) src).dispatchEvent(event);
                }
            }
        } catch (InterruptedException ie) {
        }
    }

    private void hideModal() {
        synchronized (this) {
            notifyAll();
        }
    }
}
