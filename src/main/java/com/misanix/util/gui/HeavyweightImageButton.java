/*
 * An AWT Button that paints a fixed image and fires action events from its own mouse handling. A
 * press sets a flag that paint shows as a red-backed redraw. A release while that flag is still
 * set notifies the chained listeners. Leaving the button clears the flag. The reported size is the
 * image's width and height, read once at construction.
 */
package com.misanix.util.gui;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

public class HeavyweightImageButton extends Button {
        private static final long serialVersionUID = -725117286018265719L;
        private Image image;
        private boolean pressed = false;
        ActionListener actionListener;
        private Dimension size;

        public HeavyweightImageButton(Image img) {
                super();
                image = img;
                if (image == null)
                        size = new Dimension(0, 0);
                else
                        size = new Dimension(image.getWidth(this), image.getHeight(this));
                // Lets processMouseEvent run even when no mouse listener is registered.
                enableEvents(AWTEvent.MOUSE_EVENT_MASK);
        }

        @Override
        public void addActionListener(ActionListener l) {
                // AWTEventMulticaster chains the listeners, starting from null.
                actionListener = AWTEventMulticaster.add(actionListener, l);
                enableEvents(AWTEvent.MOUSE_EVENT_MASK);
        }

        @Override
        public void removeActionListener(ActionListener l) {
                actionListener = AWTEventMulticaster.remove(actionListener, l);
        }

        @Override
        public void processMouseEvent(MouseEvent e) {
                switch (e.getID()) {
                case MouseEvent.MOUSE_PRESSED:
                        pressed = true;
                        repaint();
                        break;
                case MouseEvent.MOUSE_RELEASED:
                        // Fires only for a press still held over the button (leaving it clears
                        // pressed), and before the pressed look is reset.
                        if (pressed && actionListener != null)
                                actionListener.actionPerformed(new ActionEvent(this,
                                                ActionEvent.ACTION_PERFORMED, ""));
                        if (pressed) {
                                pressed = false;
                                repaint();
                        }
                        break;
                // Clearing the flag here means a later release outside the button fires no action.
                case MouseEvent.MOUSE_EXITED:
                        if (pressed) {
                                pressed = false;
                                repaint();
                        }
                        break;
                default:
                        break;
                }
                // Passes the event on so any registered mouse listeners still receive it.
                super.processMouseEvent(e);
        }

        @Override
        @Deprecated
        public Dimension minimumSize() {
                // Returns the size computed in the constructor; preferredSize returns the same
                // object.
                return size;
        }

        @Override
        public void paint(Graphics g) {
                g.drawImage(image, 0, 0, this);
                if (pressed)
                        g.drawImage(image, 0, 0, Color.red, this);
                super.paint(g);
        }

        @Override
        @Deprecated
        public Dimension preferredSize() {
                return minimumSize();
        }

        @Override
        public void update(Graphics g2) {
                // Calls paint directly instead of the default update.
                paint(g2);
        }

}
