/*
 * Drives Swing components that need a real display. HeavyweightImageButton gets synthetic mouse
 * events directly. GUICreateHelp's text popup menu is opened with a right click in a shown frame,
 * and its items are then clicked. All work on the text area runs on the event dispatch thread
 * through invokeAndWait, which also makes each step finish before the asserts read its results;
 * the frame is disposed whatever the outcome.
 */
package com.misanix.util.gui;

import static org.junit.Assert.*;

import com.misanix.util.GUICreateHelp;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Components that need a real display (Xvfb in CI). */
public class DisplayTest
{
    @Test
    public void heavyweightButtonTakesItsImageSizeAndActsOnRelease()
    {
        HeavyweightImageButton button = new HeavyweightImageButton(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB));
        assertEquals(new Dimension(30, 20), button.getPreferredSize());
        // A null image gives a zero minimum size.
        assertEquals(new Dimension(0, 0), new HeavyweightImageButton(null).getMinimumSize());
        List<String> actions = new ArrayList<String>();
        button.addActionListener(e -> actions.add("action"));
        button.processMouseEvent(new MouseEvent(button, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
        assertTrue(actions.isEmpty());
        // The action fires on release, not on press.
        button.processMouseEvent(new MouseEvent(button, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false));
        assertEquals("[action]", actions.toString());
        button.processMouseEvent(new MouseEvent(button, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
        // Leaving the button between press and release cancels the click, so the release at x 40,
        // outside the 30-pixel width, adds no second action.
        button.processMouseEvent(new MouseEvent(button, MouseEvent.MOUSE_EXITED, 0, 0, 40, 5, 0, false));
        button.processMouseEvent(new MouseEvent(button, MouseEvent.MOUSE_RELEASED, 0, 0, 40, 5, 1, false));
        assertEquals("[action]", actions.toString());
    }

    /**
     * Depth-first search that returns the first JPopupMenu found below the container, or null when
     * there is none; the test starts it at the root pane so that the popup is found wherever it
     * was added.
     */
    private static JPopupMenu findPopup(Container container)
    {
        for (Component c : container.getComponents())
        {
            if (c instanceof JPopupMenu)
            {
                return (JPopupMenu) c;
            }
            if (c instanceof Container)
            {
                JPopupMenu found = findPopup((Container) c);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void popupMenuClearsCopiesAndPastes() throws Exception
    {
        final JTextArea area = new JTextArea("hello world");
        final JFrame frame = new JFrame();
        // A one-element array lets the lambda on the event thread hand the menu back to the test
        // thread.
        final JPopupMenu[] menu = new JPopupMenu[1];
        SwingUtilities.invokeAndWait(() -> {
            GUICreateHelp.attachPopupMenu(area, null);
            frame.add(area);
            frame.setSize(300, 300);
            frame.setVisible(true);
        });
        try
        {
            SwingUtilities.invokeAndWait(() -> {
                // A right-button press with the popup-trigger flag set, which is what opens the
                // menu.
                area.dispatchEvent(new MouseEvent(area, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 10, 1, true,
                        MouseEvent.BUTTON3));
                menu[0] = findPopup(frame.getRootPane());
            });
            assertNotNull(menu[0]);
            assertTrue(menu[0].isVisible());
            JMenuItem clear = (JMenuItem) menu[0].getComponent(0);
            JMenuItem copy = (JMenuItem) menu[0].getComponent(1);
            JMenuItem paste = (JMenuItem) menu[0].getComponent(2);
            assertEquals("[Clear, Copy, Paste]", "[" + clear.getText() + ", " + copy.getText() + ", " + paste.getText() + "]");

            SwingUtilities.invokeAndWait(() -> {
                area.select(0, 5);
                copy.doClick();
            });
            // Copy puts only the selected "hello" on the system clipboard, not the whole text.
            assertEquals("hello", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
            SwingUtilities.invokeAndWait(clear::doClick);
            assertEquals("", area.getText());
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("pasted"), null);
            // The area is empty after Clear, so paste leaves exactly the clipboard text.
            SwingUtilities.invokeAndWait(paste::doClick);
            assertEquals("pasted", area.getText());
        } finally
        {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }
}
