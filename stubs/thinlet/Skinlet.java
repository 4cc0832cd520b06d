/*
 * Stand-in for thinlet.Skinlet, the skinning extension of Thinlet that no package registry serves.
 * It holds only what ebc.Main uses of it: loadSkin applies the nine colours that a skin lists, in
 * the order of Thinlet.setColors, in its class path file <folder>/<name>/colors; and the "styled"
 * boolean of a textarea, whose text is then shown with its style codes (a backquote and the
 * character after it) taken out, a plain stand-in for the styled-text renderer. Thinlet opens a
 * popup menu on a mouse press with the meta key down, which is how Java up to 8 reported the right
 * button; since Java 9 it is not, so a right-button press is passed on with the meta key down.
 */
package thinlet;

import java.awt.AWTEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class Skinlet extends Thinlet {

    private static final String STYLED = "styled";

    public void loadSkin(String folder, String name) throws IOException {
        InputStream in = getClass().getResourceAsStream("/" + folder + "/" + name + "/colors");
        if (in == null) {
            throw new IOException("no skin " + folder + "/" + name);
        }
        int[] colors = new int[9];
        try (Scanner scanner = new Scanner(in, "US-ASCII")) {
            for (int i = 0; i < colors.length; i++) {
                colors[i] = Integer.decode(scanner.next());
            }
        }
        setColors(colors[0], colors[1], colors[2], colors[3], colors[4],
                  colors[5], colors[6], colors[7], colors[8]);
    }

    public void setBoolean(Object component, String key, boolean value) {
        if (STYLED.equals(key)) {
            putProperty(component, STYLED, Boolean.valueOf(value));
        } else {
            super.setBoolean(component, key, value);
        }
    }

    public void setString(Object component, String key, String value) {
        if ("text".equals(key) && (value != null) && Boolean.TRUE.equals(getProperty(component, STYLED))) {
            value = value.replaceAll("`.", "");
        }
        super.setString(component, key, value);
    }

    protected void processEvent(AWTEvent e) {
        if ((e.getID() == MouseEvent.MOUSE_PRESSED) && (((MouseEvent) e).getButton() == MouseEvent.BUTTON3)) {
            MouseEvent press = (MouseEvent) e;
            e = new MouseEvent(press.getComponent(), press.getID(), press.getWhen(),
                               press.getModifiersEx() | InputEvent.META_DOWN_MASK, press.getX(), press.getY(),
                               press.getClickCount(), press.isPopupTrigger(), press.getButton());
        }
        super.processEvent(e);
    }
}
