package com.misanix.util.gui;

import com.misanix.util.GUICreateHelp;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * The {@link FlexiblePanel} is a extension of the normal {@link JPanel} that comes with a flexible layout manager that
 * allows more specific layouts between constraints of individual components.
 */
public class FlexiblePanel extends JPanel {

        private static final long serialVersionUID = 5860973568873318963L;

        /**
         * A plain add(component) reaches the layout with a null constraint and places the
         * component at 0,0. Placement constraints must be passed through add(component,
         * constraints).
         */
        public FlexiblePanel() {
                super();
                // default layout
                setLayout(new FlexibleLayout());
        }

        /**
         * Inserts the provided {@link Component} into the {@link java.awt.Container} at a location relative to the last
         * component provided through a Flexible Constraint. <b>IMPORTANT:</b> The Swing Event Thread must be blocked
         * for the duration of the append.
         * 
         * @param component -
         *                this is the component to be appended
         * @param originalGridX -
         *                a number from 0.0 to 1.x units of component X location established by the top left of the
         *                last component
         * @param originalGridY -
         *                a number from 0.0 to 1.x units of component Y location established by the top left of the
         *                last component
         * @param offsetX -
         *                additional positive or negative pixel location for the component X location
         * @param offsetY -
         *                additional positive or negative pixel location for the component Y location
         */
        public void appendFlexibleTopLeft(Component component, float originalGridX, float originalGridY, int offsetX,
                        int offsetY) {
                // This panel only passes itself as the container. Choosing the last component and
                // building the constraint happen in GUICreateHelp.
                GUICreateHelp.appendFlexibleTopLeft(this, component, originalGridX, originalGridY, offsetX, offsetY);
        }

        /**
         * Inserts the provided {@link Component} into the {@link java.awt.Container} at a location relative to the last
         * component provided through a Flexible Constraint. <b>IMPORTANT:</b> The Swing Event Thread must be blocked
         * for the duration of the append.
         * 
         * @param component -
         *                this is the component to be appended
         * @param originalGridX -
         *                a number from 0.0 to 1.x units of component X location established by the top left of the
         *                last component
         * @param originalGridY -
         *                a number from 0.0 to 1.x units of component Y location established by the top left of the
         *                last component
         * @param offsetX -
         *                additional positive or negative pixel location for the component X location
         * @param offsetY -
         *                additional positive or negative pixel location for the component Y location
         * @param marginX -
         *                the right margin to maintain relative to the container edge
         * @param marginY -
         *                the bottom margin to maintain relative to the container edge
         */
        public void appendFlexibleTopLeftMargin(Component component, float originalGridX, float originalGridY,
                        int offsetX, int offsetY, int marginX, int marginY) {
                // Same delegation as appendFlexibleTopLeft, with the margins passed through
                // unchanged.
                GUICreateHelp.appendFlexibleTopLeftMargin(this, component, originalGridX, originalGridY, offsetX,
                                offsetY, marginX, marginY);
        }

        /**
         * Inserts the provided {@link Component} into the {@link java.awt.Container} at a location relative to the last
         * component provided through a Flexible Constraint. <b>IMPORTANT:</b> The Swing Event Thread must be blocked
         * for the duration of the append.
         * 
         * @param component -
         *                this is the component to be appended
         * @param originalGridX -
         *                a number from 0.0 to 1.x units of component X location established by the top left of the
         *                last component
         * @param originalGridY -
         *                a number from 0.0 to 1.x units of component Y location established by the top left of the
         *                last component
         * @param thisGridX -
         *                a number from 0.0 to 1.x units of component X location established by the top left of the
         *                provided component
         * @param thisGridY -
         *                a number from 0.0 to 1.x units of component Y location established by the top left of the
         *                provided component
         * @param offsetX -
         *                additional positive or negative pixel location for the component X location
         * @param offsetY -
         *                additional positive or negative pixel location for the component Y location
         */
        public void appendFlexible(Component component, float originalGridX, float originalGridY,
                        float thisGridX, float thisGridY, int offsetX, int offsetY) {
                // Same delegation, with the anchor and child grid fractions passed through
                // unchanged.
                GUICreateHelp.appendFlexible(this, component, originalGridX, originalGridY, thisGridX, thisGridY,
                                offsetX, offsetY);
        }

        /**
         * Inserts the provided {@link Component} into the {@link java.awt.Container} at a location relative to the last
         * component provided through a Flexible Constraint. <b>IMPORTANT:</b> The Swing Event Thread must be blocked
         * for the duration of the append.
         * 
         * @param component -
         *                this is the component to be appended
         * @param originalGridX -
         *                a number from 0.0 to 1.x units of component X location established by the top left of the
         *                last component
         * @param originalGridY -
         *                a number from 0.0 to 1.x units of component Y location established by the top left of the
         *                last component
         * @param offsetX -
         *                additional positive or negative pixel location for the component X location
         * @param offsetY -
         *                additional positive or negative pixel location for the component Y location
         */
        public void appendFlexible(Component component, float originalGridX, float originalGridY, int offsetX,
                        int offsetY) {
                // Same delegation, without the child grid fractions.
                GUICreateHelp.appendFlexible(this, component, originalGridX, originalGridY, offsetX, offsetY);
        }

}
