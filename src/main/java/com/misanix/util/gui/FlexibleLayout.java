/*
 * Positions each child of a container by handing a rectangle to the child's Placement constraint.
 * The rectangle starts with the child's current location and preferred size, and the constraint
 * rewrites it in place. Components whose placement is relative to another component are inserted
 * after that component and after every component it depends on in turn. A single in-order pass
 * therefore sets each anchor's bounds before its dependents read them. A volatile flag makes a
 * pass run only after an add, remove or invalidate, and every size or alignment query runs a
 * pending pass first. The component list and placement map are shared state guarded by this
 * object's monitor, and are copied before the pass so the pass runs outside the lock.
 */
package com.misanix.util.gui;

import com.misanix.util.logging.LoggerFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.border.Border;

import org.apache.log4j.Logger;

/**
 * The {@link FlexibleLayout} is a Swing {@link LayoutManager2} that takes additional Layout Constraints as
 * {@link Placement} objects.
 */
@SuppressWarnings("serial")
public class FlexibleLayout implements LayoutManager2 {

        /**
         * Written to only by the name-based addLayoutComponent, which does not register the
         * component.
         */
        private static final Logger logger = LoggerFactory.instance().make();

        /**
         * adjust receives bounds already seeded with the child's location and preferred size, and
         * must change them in place; parent supplies the reference size.
         */
        public interface Placement {
                public abstract void adjust(Rectangle layoutBounds, Component parent);
        }

        /**
         * When m_scale is true, subclasses stretch width and height so the far margins equal the
         * near ones.
         */
        public static abstract class PlacementScalable implements Placement {
                boolean m_scale;

                public PlacementScalable(boolean scale) {
                        m_scale = scale;
                }
        }

        /**
         * m_c is the anchor whose bounds are read during each pass; addLayoutComponent also uses
         * it to order the dependent after the anchor.
         */
        public static abstract class PlacementRelative implements Placement {
                Component m_c;

                public PlacementRelative(Component c) {
                        m_c = c;
                }
        }

        /**
         * Provides a specific location for the component in pixels.
         */
        static public class PlacementAbsolutePixels extends PlacementScalable {
                int m_x, m_y;

                public PlacementAbsolutePixels(boolean scale, int x, int y) {
                        super(scale);
                        m_x = x;
                        m_y = y;
                }

                @Override
                public void adjust(Rectangle bounds, Component parent) {
                        // A negative coordinate counts back from the parent's far edge: parent
                        // width 400 with m_x -50 gives x 350.
                        if (m_x >= 0)
                                bounds.x = m_x;
                        else
                                bounds.x = parent.getWidth() + m_x;
                        if (m_y >= 0)
                                bounds.y = m_y;
                        else
                                bounds.y = parent.getHeight() + m_y;
                        if (m_scale) {
                                // Equal margins on both sides: parent width 400 and x 20 give
                                // width 360.
                                bounds.width = parent.getWidth() - bounds.x * 2;
                                bounds.height = parent.getHeight() - bounds.y * 2;
                        }
                }
        }

        /**
         * Provides a specific location for the component in pixels.
         */
        static public class PlacementAbsolutePixelsAnchor extends PlacementAbsolutePixels {
                /**
                 * A value of zero or more is the right or bottom margin; a negative value,
                 * negated, is the width or height.
                 */
                int m_nx, m_ny;

                boolean m_shrink1to1Aspect;

                /**
                 * Like PlacementAbsolutePixels, with the lower right given by x2,y2.
                 * 
                 * @param x1
                 *                X position for upper left, if negative will anchor from what ever is the far right,
                 *                defined by (parent.width + x1)
                 * @param y1
                 *                Y position for upper left, if negative will anchor from what ever is the bottom,
                 *                defined by (parent.height + y1)
                 * @param x2
                 *                if positive, specifies the right margin, giving a width of (parent.width - 1 - x - x2);
                 *                if negative, its magnitude is used as the width
                 * @param y2
                 *                if positive, specifies the bottom margin, giving a height of
                 *                (parent.height - 1 - y - y2); if negative, its magnitude is used as the height
                 */
                public PlacementAbsolutePixelsAnchor(int x1, int y1, int x2, int y2) {
                        // Passes scale false so the base adjust only sets x and y, leaving the
                        // size for this class to compute.
                        super(false, x1, y1);
                        m_nx = x2;
                        m_ny = y2;
                        m_shrink1to1Aspect = false;
                }

                public PlacementAbsolutePixelsAnchor(int x1, int y1, int x2, int y2,
                                boolean shrinkDimensionsTo1To1Aspect) {
                        super(false, x1, y1);
                        m_nx = x2;
                        m_ny = y2;
                        m_shrink1to1Aspect = shrinkDimensionsTo1To1Aspect;
                }

                @Override
                public void adjust(Rectangle bounds, Component parent) {
                        // Runs first because the width and height below depend on the resolved
                        // bounds.x and bounds.y.
                        super.adjust(bounds, parent);
                        // Example: parent width 400, x 20, m_nx 10 gives 400 - 1 - 20 - 10 = 369;
                        // m_nx -80 gives width 80.
                        if (m_nx >= 0)
                                bounds.width = parent.getWidth() - 1 - bounds.x - m_nx;
                        else
                                bounds.width = -m_nx;
                        if (m_ny >= 0)
                                bounds.height = parent.getHeight() - 1 - bounds.y - m_ny;
                        else
                                bounds.height = -m_ny;
                        // Both sides take the smaller value, so 369x200 becomes 200x200 while x
                        // and y stay put.
                        if (m_shrink1to1Aspect) {
                                if (bounds.width < bounds.height)
                                        bounds.height = bounds.width;
                                else
                                        bounds.width = bounds.height;
                        }
                }
        }

        /**
         * Provides a the component location at a percent (%) of the container.
         */
        static public class PlacementPercent extends PlacementScalable {
                /**
                 * Fractions of the parent size, where 0.5 is the middle.
                 */
                float m_x, m_y;
                /**
                 * Fractions of the component's own preferred size, used to shift it around the
                 * computed point.
                 */
                float m_componentPercentOffsetX, m_componentPercentOffsetY;
                int m_componentOffsetX, m_componentOffsetY;

                public PlacementPercent(boolean scale, float x, float y, float componentPercentOffsetX,
                                float componentPercentOffsetY, int componentOffsetX, int componentOffsetY) {
                        super(scale);
                        m_x = x;
                        m_y = y;
                        m_componentPercentOffsetX = componentPercentOffsetX;
                        m_componentPercentOffsetY = componentPercentOffsetY;
                        m_componentOffsetX = componentOffsetX;
                        m_componentOffsetY = componentOffsetY;
                }

                @Override
                public void adjust(Rectangle bounds, Component parent) {
                        Dimension parentSize = parent.getSize();
                        // Example: parent width 400, m_x 0.5, preferred width 100, percent offset
                        // -0.5 gives (int)(200 - 50) = 150, which centres the component. The cast
                        // truncates before the pixel offset is added.
                        bounds.x = (int) (m_x * parentSize.width + m_componentPercentOffsetX * bounds.width)
                                        + m_componentOffsetX;
                        bounds.y = (int) (m_y * parentSize.height + m_componentPercentOffsetY * bounds.height)
                                        + m_componentOffsetY;
                        if (m_scale) {
                                // Uses the x just computed from the preferred size, so the
                                // stretched width keeps the same margin on the right.
                                bounds.width = parentSize.width - bounds.x * 2;
                                bounds.height = parentSize.height - bounds.y * 2;
                        }
                }
        }

        /**
         * Provides a the component location relative to the location of the provided component location.
         */
        static public class PlacementRelativePixels extends PlacementRelative {
                int m_x, m_y;

                public PlacementRelativePixels(Component c, int x, int y) {
                        super(c);
                        m_x = x;
                        m_y = y;
                }

                @Override
                public void adjust(Rectangle bounds, Component parent) {
                        // Reads the anchor's location during the pass; the list ordering makes
                        // sure the anchor was placed earlier in that pass. The size stays the
                        // preferred size.
                        Point location = m_c.getLocation();
                        bounds.x = location.x + m_x;
                        bounds.y = location.y + m_y;
                }
        }

        /**
         * Provides a the component location relative to the location of the provided component location. The current
         * components size is used to calculate where to place in the location.
         */
        static public class PlacementRelativeGridPixels extends PlacementRelative {
                float m_anchorGridX, m_anchorGridY;
                float m_childGridX, m_childGridY;
                int m_offsetX, m_offsetY;

                public PlacementRelativeGridPixels(Component c, float anchorGridX, float anchorGridY,
                                float childGridX, float childGridY, int offsetX, int offsetY) {
                        super(c);
                        m_anchorGridX = anchorGridX;
                        m_anchorGridY = anchorGridY;
                        m_childGridX = childGridX;
                        m_childGridY = childGridY;
                        m_offsetX = offsetX;
                        m_offsetY = offsetY;
                }

                @Override
                public void adjust(Rectangle bounds, Component parent) {
                        Rectangle c = m_c.getBounds();
                        // Example: anchor x 10 and width 100, anchorGridX 1, child width 50,
                        // childGridX -1, offset 0 gives 10 + (100 - 50) = 60, so the child's right
                        // edge lines up with the anchor's right edge.
                        bounds.x = c.x + (int) (c.width * m_anchorGridX + bounds.width * m_childGridX) + m_offsetX;
                        bounds.y = c.y + (int) (c.height * m_anchorGridY + bounds.height * m_childGridY) + m_offsetY;
                }
        }

        /**
         * The list order is the order of the layout pass; the map holds each component's
         * constraint.
         */
        private ArrayList<Component> m_componentList = new ArrayList<Component>();
        private HashMap<Component, Placement> m_componentPlacement = new HashMap<Component, Placement>();
        /**
         * Set by invalidateLayout and cleared when a pass starts; it is read without the lock.
         */
        private volatile boolean m_isInvalid;

        public void addLayoutComponent(Component comp, Object o) {
                // Undoes the hiding done by removeLayoutComponent, because the size computations
                // skip invisible children.
                comp.setVisible(true);
                invalidateLayout(comp.getParent());
                // set placement/constraint & fix for relative placement
                Placement p = (Placement) o;
                // With no constraint, the component keeps its preferred size at (0, 0).
                if (p == null)
                        p = new PlacementAbsolutePixels(false, 0, 0);
                int idx = 0;
                synchronized (this) {
                        if (p instanceof PlacementRelative) {
                                PlacementRelative rp = (PlacementRelative) p;
                                // Inserts the component right after the last index of its anchor
                                // chain. If the anchor is not registered yet, the index is -1 + 1
                                // = 0, the front of the list.
                                idx = findLastUsedRecursiveIndex(rp.m_c) + 1;
                        }
                        m_componentList.add(idx, comp);
                        m_componentPlacement.put(comp, p);
                }
        }

        /**
         * Note that the only way to add a component to this layout is through the layout constraints; this method
         * only logs an error.
         */
        public void addLayoutComponent(String name, Component comp) {
                // The component never enters the list or the map, so this layout never positions
                // it.
                logger.error("This is an incorrect way of adding "
                                + "components to a flexible layout!");
                invalidateLayout(comp.getParent());
        }

        public synchronized void removeLayoutComponent(Component comp) {
                m_componentList.remove(comp);
                m_componentPlacement.remove(comp);
                // Hidden so the minimum and preferred size computations ignore it.
                comp.setVisible(false);
                invalidateLayout(comp.getParent());
        }

        public void layoutContainer(Container parent) {
                // Without an invalidateLayout call since the last pass, child bounds are left
                // unchanged.
                if (!m_isInvalid)
                        return;
                // quick copy for thread safe access
                ArrayList<Component> componentList;
                HashMap<Component, Placement> componentPlacement;
                // Cleared before copying, so an invalidate that arrives during the pass is kept
                // for the next call rather than lost.
                m_isInvalid = false;
                synchronized (this) {
                        // Shallow copies: the components and Placement objects are shared, but the
                        // pass runs without holding the monitor.
                        componentList = (ArrayList<Component>) m_componentList.clone();
                        componentPlacement = (HashMap<Component, Placement>) m_componentPlacement.clone();
                }
                staticLayoutContainer(parent, componentList, componentPlacement);
        }

        public Dimension minimumLayoutSize(Container parent) {
                // A pending pass runs first; the result is the largest visible preferred width and
                // height, each taken on its own.
                layoutContainer(parent);
                return staticMinimumLayoutSize(parent.getComponents());
        }

        public Dimension preferredLayoutSize(Container parent) {
                layoutContainer(parent);
                HashMap<Component, Placement> componentPlacement;
                synchronized (this) {
                        componentPlacement = (HashMap<Component, Placement>) m_componentPlacement.clone();
                }
                return staticPreferredLayoutSize(parent, componentPlacement);

        }

        public Dimension maximumLayoutSize(Container parent) {
                layoutContainer(parent);
                // A fixed upper bound, whatever the children are.
                return new Dimension(10000, 10000);
        }

        /**
         * Both alignment getters return 0 after running any pending pass.
         */
        public float getLayoutAlignmentX(Container target) {
                layoutContainer(target);
                return 0;
        }

        public float getLayoutAlignmentY(Container target) {
                layoutContainer(target);
                return 0;
        }

        /**
         * Ignores target and only marks the layout for the next pass.
         */
        public void invalidateLayout(Container target) {
                m_isInvalid = true;
        }

        /**
         * Searches the components relative to this comp and all of their relatives for the last index...
         */
        private int findLastUsedRecursiveIndex(Component comp) {
                // Follows the anchor chain and returns the greatest list index on it. Example: A
                // at 0 and B at 1 relative to A give 1 for B, so a new component relative to B
                // goes to index 2. Its only caller holds the monitor.
                int idx = m_componentList.indexOf(comp);
                // An unregistered component ends the chain there.
                if (idx < 0)
                        return -1;
                Placement p = m_componentPlacement.get(comp);
                if (p != null && p instanceof PlacementRelative) {
                        PlacementRelative rp = (PlacementRelative) p;
                        int idx2 = findLastUsedRecursiveIndex(rp.m_c);
                        if (idx2 > idx)
                                idx = idx2;
                }
                return idx;
        }

        static private void staticLayoutContainer(Container parent, ArrayList<Component> componentList,
                        HashMap<Component, Placement> componentPlacement) {
                Placement p;
                for (Component child : componentList) {
                        p = componentPlacement.get(child);
                        // Children without a placement keep whatever bounds they already have.
                        if (p == null)
                                continue;
                        Rectangle bounds = getLayoutBounds(parent, child, p);
                        child.setBounds(bounds);
                }
        }

        static public Dimension staticMinimumLayoutSize(Component[] components) {
                // Starts at 1x1, so the result is never zero even with no visible children.
                Dimension size = new Dimension(1, 1);
                for (Component child : components) {
                        if (!child.isVisible())
                                continue;
                        Dimension s = child.getPreferredSize();
                        if (s.width > size.width)
                                size.width = s.width;
                        if (s.height > size.height)
                                size.height = s.height;
                }
                return size;
        }

        static public Dimension staticPreferredLayoutSize(Container parent,
                        HashMap<Component, Placement> componentPlacement) {
                Dimension layoutSize = new Dimension(0, 0);
                Point leftTopMargin = null;
                // Walks the container's children, not the layout's list, so children without a
                // registered placement are skipped.
                for (Component child : parent.getComponents()) {
                        if (!child.isVisible())
                                continue;
                        Placement p = componentPlacement.get(child);
                        if (p == null)
                                continue;
                        // sorry, a percent gage will grow to infinity, so we can't calculate for it
                        if (p instanceof PlacementPercent) {
                                return staticMinimumLayoutSize(parent.getComponents());
                        }
                        Rectangle bounds = getLayoutBounds(parent, child, p);
                        if (bounds == null)
                                continue;
                        // The first placed child seeds the top-left corner and the size; later
                        // children grow the union.
                        if (leftTopMargin == null) {
                                leftTopMargin = new Point(bounds.x, bounds.y);
                                layoutSize.width += bounds.width;
                                layoutSize.height += bounds.height;
                        } else {
                                // Example: first child (10,10,50,20) gives corner (10,10) and size
                                // 50x20. A second child (5,40,100,10) moves the corner to x 5 and
                                // width to 55; its right edge 105 exceeds 60, so the width becomes
                                // 100. Its bottom edge 50 exceeds 30, so the height becomes 40.
                                if (bounds.x < leftTopMargin.x) {
                                        layoutSize.width += leftTopMargin.x - bounds.x;
                                        leftTopMargin.x = bounds.x;
                                }
                                if (bounds.y < leftTopMargin.y) {
                                        layoutSize.height += leftTopMargin.y - bounds.y;
                                        leftTopMargin.y = bounds.y;
                                }
                                if (bounds.width + bounds.x > layoutSize.width + leftTopMargin.x)
                                        layoutSize.width = bounds.width + bounds.x - leftTopMargin.x;
                                if (bounds.height + bounds.y > layoutSize.height + leftTopMargin.y)
                                        layoutSize.height = bounds.height + bounds.y - leftTopMargin.y;
                        }
                }
                Insets i = parent.getInsets();
                // this is absolutely necessary to get correct minimum size!
                layoutSize.width += i.left + i.right;
                layoutSize.height += i.top + i.bottom;

                // JComponent's default getInsets returns the border insets when a border is set,
                // so in that case this subtraction cancels the insets added above.
                if (parent instanceof JComponent) {
                        Border b = ((JComponent) parent).getBorder();
                        if (b != null) {
                                Insets border = b.getBorderInsets(parent);
                                layoutSize.width -= border.left + border.right;
                                layoutSize.height -= border.top + border.bottom;
                        }
                }

                // A non-negative corner is doubled to leave the same margin on the far side; for
                // example, corner x 5 adds 10. A negative corner adds only its magnitude.
                if (leftTopMargin != null) {
                        if (leftTopMargin.x < 0)
                                layoutSize.width -= leftTopMargin.x;
                        else
                                layoutSize.width += leftTopMargin.x * 2;
                        if (leftTopMargin.y < 0)
                                layoutSize.height -= leftTopMargin.y;
                        else
                                layoutSize.height += leftTopMargin.y * 2;
                        return layoutSize;
                } else {
                        // With no visible placed child, this falls back to the minimum size.
                        return staticMinimumLayoutSize(parent.getComponents());
                }
        }

        static private Rectangle getLayoutBounds(Container parent, Component child, Placement placement) {
                if (placement == null)
                        return null;
                // The seed keeps the current location and preferred size for any field the
                // placement leaves alone.
                Rectangle bounds = new Rectangle(child.getLocation(), child.getPreferredSize());
                placement.adjust(bounds, parent);
                return bounds;

        }

}
