/*
 * Static helpers build the application's Swing pieces: BoxLayout and FlexibleLayout panels, titled
 * and bordered group panels, buttons with one icon per state, sliders, scroll panes, labels and
 * popup menus, plus sizing and text-measuring utilities. Colours and fonts are read from UIManager
 * at call time, so the look and feel must be installed before these methods run. The
 * FlexibleLayout placement methods call one another: each appended child is anchored to the
 * parent's last child, and a parent's first child is placed at absolute pixels instead. Several
 * builders change their behaviour only when the look-and-feel version is 3. Gap dimensions and
 * borders are public static fields shared by every caller.
 */
package com.misanix.util;

import com.misanix.util.gui.AntializedLabel;
import com.misanix.util.gui.AntializedRadioButton;
import com.misanix.util.gui.ColorAdjust;
import com.misanix.util.gui.ContourPanel;
import com.misanix.util.gui.FlexibleLayout;
import com.misanix.util.gui.FlexiblePanel;
import com.misanix.util.gui.GradientPanel;
import com.misanix.util.gui.ImageButtonLoader;
import com.misanix.util.gui.ImageLoader;
import com.misanix.util.gui.LookAndFeelInformation;
import com.misanix.util.gui.MultiTextImageButton;
import com.misanix.util.gui.MultiTextImageButtonInterface;
import com.misanix.util.gui.MultiTextImageToggleButton;
import com.misanix.util.gui.NiftyMultilineLabel;
import com.misanix.util.gui.NiftyScrollBarUI;
import com.misanix.util.gui.NiftySliderUI;
import com.misanix.util.gui.NiftyTable;
import com.misanix.util.gui.TableModelCellInformant;
import com.misanix.util.logging.LoggerFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

/**
 * <h1>Utility class to generate GUI components.</h1>
 * For best result, these functions must be called when the
 * proper L&F is set.
 */
public class GUICreateHelp {

	/**
	 * The log4j logger comes from LoggerFactory and receives the missing-image, failed-paste and
	 * unsupported look-and-feel messages.
	 */
	private static final Logger logger = LoggerFactory.instance().make();

	/**
	 * Rigid-area sizes: each HGAPn is n pixels wide and 1 high, and each VGAPn is 1 wide and n
	 * high. The fields are public and not final, so reassigning one changes every later use.
	 */
	public static Dimension HGAP2 = new Dimension(2, 1);
	public static Dimension VGAP2 = new Dimension(1, 2);
	public static Dimension HGAP3 = new Dimension(3, 1);
	public static Dimension HGAP5 = new Dimension(5, 1);
	public static Dimension VGAP5 = new Dimension(1, 5);
	public static Dimension HGAP10 = new Dimension(10, 1);
	public static Dimension VGAP10 = new Dimension(1, 10);
	public static Dimension HGAP15 = new Dimension(15, 1);
	public static Dimension VGAP15 = new Dimension(1, 15);
	public static Dimension HGAP20 = new Dimension(20, 1);
	public static Dimension VGAP20 = new Dimension(1, 20);
	public static Dimension HGAP25 = new Dimension(25, 1);
	public static Dimension VGAP25 = new Dimension(1, 25);
	public static Dimension HGAP30 = new Dimension(30, 1);
	public static Dimension VGAP30 = new Dimension(1, 30);
	public static Dimension HGAP40 = new Dimension(40, 1);
	public static Dimension VGAP40 = new Dimension(1, 40);
	public static Dimension HGAP80 = new Dimension(80, 1);
	public static Dimension VGAP80 = new Dimension(1, 80);
	public static Dimension HGAP100 = new Dimension(100, 1);
	public static Dimension VGAP100 = new Dimension(1, 100);

	public static int FRAME_WIDTH_OFFSET = 4;
	public static int FRAME_HEIGHT_OFFSET = 55;

	/**
	 * These sizes are floats so they can go straight to Font.deriveFont(float), which sets only
	 * the point size, as both createLabel methods do.
	 */
	public static final float TITLE_FONT_SIZE = 30.0f;
	public static final float NORMAL_FONT_SIZE = 20.0f;

	/**
	 * Each border field is one instance created at class load, and the same object is set on every
	 * component that uses it.
	 */
	public static EmptyBorder border5 = new EmptyBorder(5, 5, 5, 5);
	public static EmptyBorder border10 = new EmptyBorder(10, 10, 10, 10);
	public static Border etched = BorderFactory.createEtchedBorder();
	public static Border raisedbevel = BorderFactory.createRaisedBevelBorder();
	public static Border loweredbevel = BorderFactory.createLoweredBevelBorder();
	public static Border empty = BorderFactory.createEmptyBorder(10, 10, 10, 10);
	/**
	 * The raised bevel is the outer border and the lowered bevel the inner one.
	 */
	public static Border compound1 =
			BorderFactory.createCompoundBorder(raisedbevel, loweredbevel);
	/**
	 * A 5-pixel empty margin sits outside the lowered bevel.
	 */
	public static Border loweredBorder =
			new CompoundBorder(border5, loweredbevel);

	/**
	 * create a JPanel with horizontal or vertical alignment managed
	 * by BoxLayout. Additionnaly, a title for the panel can be provided.
	 * @param title the title of the panel. If null, no border is added.
	 * @param color will be applied to the title's border.
	 * @param size font size for the title. if -1, the font is not changed.
	 * @param axis BoxLayout.X_AXIS or BoxLayout.Y_AXIS
	 */
	public synchronized static JPanel createAlignedPanel(String title,
			Color color, int size, int axis) {
		// All three size queries are widened to at least the TitledBorder's minimum width, so a
		// long title is not clipped when the children are narrower. Heights are left unchanged.
		// The maximum is raised as well, so a BoxLayout parent cannot squeeze the panel below the
		// title width.
		JPanel panel = new JPanel() {
			private static final long serialVersionUID = -8555974670834767795L;

			@Override
			public Dimension getPreferredSize() {
				Dimension dPref = super.getPreferredSize();
				Border border = getBorder();
				// The border is checked when the size is queried, not when the panel is built, so
				// a TitledBorder set later by a caller (as createLoweredBevelPanel does) is also
				// honoured.
				if (border instanceof TitledBorder) {
					Dimension dmin = ((TitledBorder) border).getMinimumSize(this);
					if (dPref.width < dmin.width) {
						dPref.width = dmin.width;
					}
				}
				return dPref;
			}

			@Override
			public Dimension getMinimumSize() {
				Dimension dPref = super.getMinimumSize();
				Border border = getBorder();
				if (border instanceof TitledBorder) {
					Dimension dmin = ((TitledBorder) border).getMinimumSize(this);
					if (dPref.width < dmin.width) {
						dPref.width = dmin.width;
					}
				}
				return dPref;
			}

			@Override
			public Dimension getMaximumSize() {
				Dimension dPref = super.getMaximumSize();
				Border border = getBorder();
				if (border instanceof TitledBorder) {
					Dimension dmin = ((TitledBorder) border).getMinimumSize(this);
					if (dPref.width < dmin.width) {
						dPref.width = dmin.width;
					}
				}
				return dPref;
			}
		};
		// BoxLayout must be given this same panel as its target. An axis outside the BoxLayout
		// constants makes the constructor fail with an AWTError.
		panel.setLayout(new BoxLayout(panel, axis));
		panel.setOpaque(false);
		// With a null title no border is set, and the color and size arguments are ignored.
		if (title != null) {
			TitledBorder titledBorder = new TitledBorder(null, title,
					TitledBorder.LEFT,
					TitledBorder.TOP);
			// -1 keeps the look and feel's title font. Any other value gives bold SansSerif at
			// that point size.
			if (-1 != size) {
				titledBorder.setTitleFont(new Font("SansSerif", Font.BOLD, size));
			}
			// A null colour leaves TitledBorder to use the look and feel's default title colour.
			titledBorder.setTitleColor(color);
			panel.setBorder(titledBorder);
		}
		return panel;
	}

	public static JLabel createLabel(String title, int alignment,
			float fontSize) {
		// The new font is derived from the label's current font, so the look and feel's family and
		// style are kept and only the size changes.
		JLabel label = new AntializedLabel(title, alignment);
		Font font = label.getFont();
		Font newFont = font.deriveFont(fontSize);
		label.setFont(newFont);
		return label;
	}

	public static JPanel createHorizontalPanel(String title) {
		// These overloads pass a null colour and size -1, so only the title text and the axis
		// vary.
		return createAlignedPanel(title, null, -1, BoxLayout.X_AXIS);
	}

	public static JPanel createHorizontalPanel(String title, Color color) {
		return createAlignedPanel(title, color, -1, BoxLayout.X_AXIS);
	}

	public static JPanel createHorizontalPanel(String title, Color color, int size) {
		return createAlignedPanel(title, color, size, BoxLayout.X_AXIS);
	}

	public static JPanel createVerticalPanel(String title) {
		return createAlignedPanel(title, null, -1, BoxLayout.Y_AXIS);
	}

	public static JPanel createVerticalPanel(String title, Color color) {
		return createAlignedPanel(title, color, -1, BoxLayout.Y_AXIS);
	}

	public static JPanel createVerticalPanel(String title, Color color, int size) {
		return createAlignedPanel(title, color, size, BoxLayout.Y_AXIS);
	}

	public static JPanel createLoweredBevelVerticalPanel(String text) {
		// A null font lets the TitledBorder use its default title font.
		return createLoweredBevelPanel(text, null, null, BoxLayout.Y_AXIS);
	}

	public static JPanel createLoweredBevelVerticalPanel(String text,
			Color color) {
		return createLoweredBevelPanel(text, null, color, BoxLayout.Y_AXIS);
	}

	public static JPanel createLoweredBevelHorizontalPanel(String text) {
		return createLoweredBevelPanel(text, null, null, BoxLayout.X_AXIS);
	}

	public static JPanel createLoweredBevelHorizontalPanel(String text,
			Color color) {
		return createLoweredBevelPanel(text, null, color, BoxLayout.X_AXIS);
	}

	public static TitledBorder createFadedBorder(String text) {
		// The inner line colour comes from ColorAdjust.colorLerp applied to the label foreground,
		// the panel background and 0.9. The title keeps TitledBorder's default font and colour.
		Color innerBorderColor = ColorAdjust.colorLerp(getForegroundColor(),
				getBackgroundColor(), 0.9f);
		TitledBorder titledBorder = new TitledBorder(text);
		Border border = BorderFactory.createLineBorder(innerBorderColor);
		titledBorder.setBorder(border);
		return titledBorder;
	}

	public static JPanel createLoweredBevelPanel(String text, Font font,
			Color color, int axis) {
		// This local bevel hides the static field of the same name, so each panel gets a new bevel
		// instance.
		Border loweredbevel = BorderFactory.createLoweredBevelBorder();
		TitledBorder title =
				BorderFactory.createTitledBorder(loweredbevel, text,
						TitledBorder.LEADING, TitledBorder.TOP, font, color);
		// ABOVE_TOP draws the title above the bevel line rather than across it.
		title.setTitlePosition(TitledBorder.ABOVE_TOP);

		// A null title is passed so createAlignedPanel sets no border of its own. The TitledBorder
		// set next still triggers that panel's width overrides.
		JPanel panel = createAlignedPanel(null, color, -1, axis);
		panel.setBorder(title);
		return panel;
	}

	public static ContourPanel createContourPanel(int margin,
			Color outerColor, Color innerColor) {
		// The margin value is passed as both constructor arguments.
		ContourPanel panel = new ContourPanel(margin, margin, false);
		// A null outer or inner colour keeps ContourPanel's own default for that colour.
		if (outerColor != null) {
			panel.setBackground(outerColor);
		}
		// The foreground is always set to the main group border colour, whatever colours are
		// passed in.
		panel.setForeground(getMainGroupBorderColor());
		if (innerColor != null) {
			panel.setFill(innerColor);
		}
		return panel;
	}

	public static ContourPanel createSubGroupContourPanel() {
		// The margin of 5 matches getSubGroupMargin.
		return createContourPanel(5,
				getMainGroupFillColor(), getSubGroupFillColor());
	}

	public static FlexiblePanel createEmptyPanel(Color backgroundColor) {
		FlexiblePanel topPanel = new FlexiblePanel();
		// A null colour makes the panel non-opaque, so its parent's background shows through
		// instead of a default fill.
		if (backgroundColor != null) {
			topPanel.setBackground(backgroundColor);
		} else
			topPanel.setOpaque(false);
		return topPanel;
	}

	public static Color getForegroundColor() {
		// Each colour getter reads one UIManager key on every call. UIManager returns null for a
		// key the installed look and feel does not define, and that null is passed on to callers.
		return UIManager.getColor("Label.foreground");
	}

	public static Color getUnselectedForegroundColor() {
		return UIManager.getColor("Menu.foreground");
	}

	public static Color getBackgroundColor() {
		return UIManager.getColor("Panel.background");
	}

	public static Color getMainGroupBorderColor() {
		return UIManager.getColor("ComboBox.selectionForeground");
	}

	public static Color getMainGroupFillColor() {
		return UIManager.getColor("TabbedPane.background");
	}

	public static Color getSubGroupFillColor() {
		return UIManager.getColor("TitledBorder.titleColor");
	}

	/**
	 * The margins are fixed pixel values and do not depend on the look and feel.
	 */
	public static int getMainGroupMargin() {
		return 6;
	}

	public static int getSubGroupMargin() {
		return 5;
	}

	public static int getGutterMargin() {
		return 13;
	}

	public static void initMainGroupBorderPanel(JPanel panel) {
		// This configures a panel that already exists. Opacity is turned on so the fill colour is
		// actually painted.
		panel.setOpaque(true);
		panel.setBackground(getMainGroupFillColor());
		panel.setBorder(BorderFactory.createLineBorder(getMainGroupBorderColor()));
	}

	public static FlexiblePanel createMainGroupPanel() {
		return createEmptyPanel(getMainGroupFillColor());
	}

	public static FlexiblePanel createMainGroupBorderPanel() {
		// The result is a transparent-or-filled FlexiblePanel from createEmptyPanel with a
		// one-pixel line border added.
		FlexiblePanel panel = createMainGroupPanel();
		panel.setBorder(BorderFactory.createLineBorder(getMainGroupBorderColor()));
		return panel;
	}

	public static FlexiblePanel createSubGroupRectanglePanel() {
		return createEmptyPanel(getSubGroupFillColor());
	}

	private static void setupTitle(Component titleComponent, String titleFontName,
			String titleColorName) {
		// A null key name leaves that property untouched. If the font key is missing from
		// UIManager, the null font is still set.
		Font titleFont;
		if (titleFontName != null) {
			titleFont = UIManager.getFont(titleFontName);
			titleComponent.setFont(titleFont);
		}
		if (titleColorName != null) {
			titleComponent.setForeground(UIManager.getColor(titleColorName));
		}
	}

	private static JLabel createTitle(String title, String titleFontName) {
		JLabel label = new AntializedLabel(title);
		setupTitle(label, titleFontName, null);
		return label;
	}

	public static JLabel createSubTitle(String title) {
		return createTitle(title, "MenuItem.font");
	}

	private static void setupTitle(FlexiblePanel panel, Component titleComponent,
			String titleFontName, String titleColorName,
			int marginX, int marginY) {
		setupTitle(titleComponent, titleFontName, titleColorName);
		// With a null panel the component is only styled, not added.
		if (panel != null) {
			// The title is placed at grid (0, 0) with the given pixel margins.
			panel.appendFlexible(titleComponent, 0f, 0f, marginX, marginY);
		}
	}

	private static FlexiblePanel createTitlePanel(Component titleComponent,
			String titleFontName, String titleColorName, Component component,
			Color backgroundColor) {
		// The title is added before the content, so the title is the panel's first child when the
		// content is appended below it at grid (0, 1) with a vertical offset of
		// getSubGroupMargin().
		FlexiblePanel topPanel = createEmptyPanel(backgroundColor);
		setupTitle(topPanel, titleComponent, titleFontName, titleColorName, 0, 0);
		topPanel.appendFlexible(component, 0f, 1f, 0, getSubGroupMargin());
		return topPanel;
	}

	public static FlexiblePanel createMainGroupTitlePanel(Component titleComponent,
			Component component) {

		// A null background gives a transparent panel. The title uses the TitledBorder font key.
		return createTitlePanel(titleComponent, "TitledBorder.font", null, component,
				null);
	}

	public static FlexiblePanel createMainGroupTitlePanel(String title,
			Component component) {

		return createMainGroupTitlePanel(new AntializedLabel(title), component);
	}

	public static FlexiblePanel createSubGroupTitlePanel(Component title,
			Component component) {
		// Sub-group title panels are filled with the main group colour, so they stand out inside a
		// main group.
		return createTitlePanel(title, "MenuItem.font", null, component,
				getMainGroupFillColor());
	}

	public static FlexiblePanel createSubGroupTitlePanel(String title,
			Component component) {
		return createSubGroupTitlePanel(new AntializedLabel(title), component);
	}

	public static ContourPanel createSubGroupContourTitlePanel(String title) {
		// The title is appended into the contour panel itself, at 5-pixel margins.
		ContourPanel topPanel = createSubGroupContourPanel();
		setupSubGroupTitlePanel(topPanel, title);
		return topPanel;
	}

	public static JLabel setupSubGroupTitlePanel(FlexiblePanel panel,
			String title) {
		JLabel label = new AntializedLabel(title);
		// The label is returned so callers can change its text later.
		setupTitle(panel, label, "MenuItem.font", null, 5, 5);
		return label;
	}

	public static void addFlexible(Container parent, Component child,
			float originalGridX, float originalGridY, int offsetX,
			int offsetY,
			boolean isFirst) {
		// Offsets are a fraction of the child's preferred size plus pixels, truncated to int.
		// Example: preferred width 100, gridX 0.5 and offsetX 5 give x = 50 + 5 = 55.
		Dimension size = child.getPreferredSize();
		FlexibleLayout.Placement placement =
				new FlexibleLayout.PlacementAbsolutePixels(false,
						(int) (size.width * originalGridX) + offsetX,
						(int) (size.height * originalGridY) + offsetY);
		// appendFlexible anchors on the component with the highest index, so a child inserted at
		// index 0 only becomes the next anchor when it is the parent's only child.
		int index = isFirst ? 0 : parent.getComponentCount();
		parent.add(child, placement, index);
	}

	public static void appendFlexibleRelative(Container parent,
			Component anchorChild, Component child,
			float anchorGridX, float anchorGridY,
			float childGridX, float childGridY, int offsetX, int offsetY) {
		// The placement ties the child to the anchor using both sets of grid fractions plus the
		// pixel offsets.
		if (anchorChild != null) {
			FlexibleLayout.Placement placement =
					new FlexibleLayout.PlacementRelativeGridPixels(anchorChild,
							anchorGridX, anchorGridY,
							childGridX, childGridY, offsetX, offsetY);
			parent.add(child, placement);
		} else {
			// A null anchor falls back to appendFlexible, which anchors on the parent's last
			// child, or places the child absolutely if the parent is empty.
			appendFlexible(parent, child, anchorGridX, anchorGridY,
					childGridX, childGridY, offsetX, offsetY);
		}

	}

	public static void appendFlexibleRelative(int index, Container parent,
			Component anchorChild, Component child,
			float anchorGridX, float anchorGridY,
			float childGridX, float childGridY, int offsetX, int offsetY) {
		if (anchorChild != null) {
			FlexibleLayout.Placement placement =
					new FlexibleLayout.PlacementRelativeGridPixels(anchorChild,
							anchorGridX, anchorGridY,
							childGridX, childGridY, offsetX, offsetY);
			// Only the anchored path inserts at index. The null-anchor fallback always appends at
			// the end.
			parent.add(child, placement, index);
		} else
			appendFlexible(parent, child, anchorGridX, anchorGridY,
					childGridX, childGridY, offsetX, offsetY);
	}

	public static void appendFlexibleTopLeft(Container parent, Component child,
			float originalGridX, float originalGridY,
			float thisGridX, float thisGridY, int offsetX, int offsetY) {
		// With existing children this behaves exactly like appendFlexible.
		if (parent.getComponentCount() > 0)
			appendFlexible(parent, child, originalGridX, originalGridY,
					thisGridX, thisGridY, offsetX, offsetY);
		else {
			// The first child goes to pixel (0, 0). Every grid fraction and offset argument is
			// ignored in this case.
			addFlexible(parent, child, 0, 0, 0, 0, false);
		}

	}

	public static void appendFlexibleTopLeftMargin(Container parent, Component child,
			float originalGridX, float originalGridY,
			float thisGridX, float thisGridY,
			int offsetX, int offsetY,
			int marginX, int marginY) {
		if (parent.getComponentCount() > 0)
			appendFlexible(parent, child, originalGridX, originalGridY,
					thisGridX, thisGridY, offsetX, offsetY);
		else {
			// The first child is placed at the margin instead of at (0, 0). Later children ignore
			// the margins.
			addFlexible(parent, child, 0, 0, marginX, marginY, false);
		}

	}

	public static void appendFlexible(Container parent, Component child,
			float originalGridX, float originalGridY,
			float thisGridX, float thisGridY,
			int offsetX, int offsetY) {
		// getComponent never returns null here, so appendFlexibleRelative takes its anchored
		// branch and does not call back into this method.
		if (parent.getComponentCount() > 0) {
			Component anchorChild = parent.getComponent(parent.getComponentCount() - 1);

			appendFlexibleRelative(parent, anchorChild, child,
					originalGridX, originalGridY,
					thisGridX, thisGridY, offsetX, offsetY);
		} else {
			// For an empty parent, thisGridX and thisGridY are unused. Example: preferred size
			// 80x20, grid (0, 1) and offsets (0, 4) put the child at (0, 24).
			addFlexible(parent, child, originalGridX, originalGridY,
					offsetX, offsetY, false);
		}

	}

	public static void appendFlexibleTopLeft(Container parent, Component child,
			float originalGridX, float originalGridY, int offsetX, int offsetY) {
		// The child's own grid fractions are fixed at 0, so only the anchor-side fractions and the
		// offsets vary.
		appendFlexibleTopLeft(parent, child, originalGridX, originalGridY, 0, 0, offsetX,
				offsetY);
	}

	public static void appendFlexibleTopLeftMargin(Container parent, Component child,
			float originalGridX, float originalGridY,
			int offsetX, int offsetY, int marginX, int marginY) {
		appendFlexibleTopLeftMargin(parent, child, originalGridX, originalGridY, 0, 0,
				offsetX, offsetY, marginX, marginY);
	}

	public static void appendFlexible(Container parent, Component child,
			float originalGridX, float originalGridY, int offsetX, int offsetY) {
		appendFlexible(parent, child, originalGridX, originalGridY, 0, 0, offsetX,
				offsetY);
	}

	public static JScrollPane createSubGroupScrollPanel(int lafVersion,
			NiftyScrollBarUI scrollBarUI, Component component) {
		JScrollPane panel = new JScrollPane(component);
		// The helper also makes the viewport transparent. Without that, the viewport would still
		// paint its own background.
		setOpaque(panel, false);
		panel.setBackground(getBackgroundColor());
		panel.getViewport().setBackground(getBackgroundColor());
		panel.setForeground(getBackgroundColor());
		Border emptyBorder = new EmptyBorder(0, 0, 0, 0);
		panel.setBorder(emptyBorder);
		// Only look-and-feel version 3 installs the custom scroll bar UI. The one scrollBarUI
		// instance is set on both the horizontal and the vertical bar.
		if (lafVersion == 3) {
			panel.getHorizontalScrollBar().setUI(scrollBarUI);
			panel.getHorizontalScrollBar().setBackground(getBackgroundColor());
			panel.getVerticalScrollBar().setUI(scrollBarUI);
			panel.getVerticalScrollBar().setBackground(getBackgroundColor());
		}
		return panel;
	}

	public static MultiTextImageButton createTransparentTextButton() {
		MultiTextImageButton button = new MultiTextImageButton(10, 5);
		button.setFont(UIManager.getFont("Label.font"));
		// A non-focusable button does not take keyboard focus when clicked.
		button.setFocusable(false);
		button.setOpaque(false);
		return button;
	}

	public static MultiTextImageButton createTransparentForegroundTextButton() {
		MultiTextImageButton button = createTransparentTextButton();
		button.setForeground(getForegroundColor());
		return button;
	}

	public static MultiTextImageButton createTransparentBackgroundTextButton() {
		MultiTextImageButton button = createTransparentTextButton();
		// This reads the same key as getUnselectedForegroundColor.
		button.setForeground(UIManager.getColor("Menu.foreground"));
		return button;
	}

	public static GradientPaint createGradient(int height) {
		Color from = GUICreateHelp.getBackgroundColor();
		Color to = GUICreateHelp.getMainGroupFillColor();
		// The target colour is what ColorAdjust.colorLerp returns for the panel background, the
		// main group fill and 0.8.
		Color gradientTargetColor = ColorAdjust.colorLerp(from, to, 0.8f);
		GradientPaint gradient;
		// The sign of height picks the direction. Example: height 40 runs from the background at y
		// = 0 to the target colour at y = 40. Height -40 runs from the target at y = 0 to the
		// background at y = 40.
		if (height >= 0) {
			gradient = new GradientPaint(0, 0, from,
					0, height,
					gradientTargetColor);
		} else {
			gradient = new GradientPaint(0, 0, gradientTargetColor,
					0, -height,
					from);
		}
		return gradient;
	}

	public static void tableAppendSelectButton(NiftyTable table,
			String header, JButton selectButton,
			TableModelCellInformant cellInformant) {
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		// HGAP3 pads the select button by 3 pixels on each side.
		buttonPanel.add(Box.createRigidArea(HGAP3));
		buttonPanel.add(selectButton);
		buttonPanel.add(Box.createRigidArea(HGAP3));
		buttonPanel.setOpaque(false);
		JPanel unselectedPanel = new JPanel();
		unselectedPanel.setOpaque(false);
		// The padded button panel and an empty transparent panel are passed to appendSelectColumn
		// as its two cell components.
		table.appendSelectColumn(header, buttonPanel, unselectedPanel, true,
				cellInformant);
	}

	public static int tableDetermineHeight(NiftyTable table, int maxHeight) {
		int rowCount = table.getRowCount();
		// This overload uses the table's current row count.
		return tableDetermineHeight(table, maxHeight, rowCount);
	}

	public static int tableDetermineHeight(NiftyTable table, int maxHeight,
			int rowCount) {
		int headerHeight = table.getHeaderHeight();
		// Example: 10 rows of 20 pixels, a 25-pixel header and maxHeight 150 give 225, which is
		// over the cap. The cap then keeps (150 - 25) / 20 = 6 whole rows: 6 * 20 + 25 = 145.
		int height = rowCount * table.getRowHeight() + headerHeight;
		if (height > maxHeight) {
			height =
					((maxHeight - headerHeight) / table.getRowHeight())
							* table.getRowHeight() + headerHeight;
		}
		// One extra pixel is added in both the capped and the uncapped case. The example above
		// returns 146.
		height += 1;
		return height;
	}

	public static void initSlider(int lafVersion, JSlider slider,
			JButton thumbButton, NiftySliderUI.SliderTextConverter converter) {
		slider.setVisible(true);
		slider.setOpaque(false);
		slider.setPaintTicks(true);

		// Setting the major spacing to the full range puts major ticks only at the two ends.
		slider.setMajorTickSpacing(slider.getMaximum() - slider.getMinimum());
		// Integer division: a range of 0 to 100 gives a minor spacing of 10. A range under 10
		// gives 0.
		slider.setMinorTickSpacing((slider.getMaximum() - slider.getMinimum()) / 10);

		// Labels are turned off here. initSliderTicks turns them back on after installing its
		// label table.
		slider.setPaintLabels(false);

		// Version 3 lets the thumb move freely under NiftySliderUI. Any other version snaps the
		// thumb to the ticks.
		if (lafVersion == 3) {
			slider.setSnapToTicks(false);
			NiftySliderUI ui = new NiftySliderUI(slider);
			// With a thumb button the slider's border is removed and the button is drawn as the
			// thumb. The converter is set in either case.
			if (thumbButton != null) {
				thumbButton.setOpaque(false);
				thumbButton.setDoubleBuffered(false);
				slider.setBorder(BorderFactory.createEmptyBorder());
				ui.setThumb(thumbButton);
			}
			ui.setConverter(converter);
			slider.setUI(ui);
		} else {
			slider.setSnapToTicks(true);
		}

	}

	public static JPanel createSliderPanel(int lafVersion, JSlider slider,
			JButton thumbButton,
			String title, String minText, String maxText,
			NiftySliderUI.SliderTextConverter converter,
			ChangeListener listener, int width, int height) {
		// initSlider must run before initSliderTicks, because initSlider turns labels off and
		// initSliderTicks turns them on again.
		initSlider(lafVersion, slider, thumbButton, converter);

		int margin = 5;

		JPanel sliderPanel;
		// Only version 3 is built. Any other version logs a fatal message and returns null, but
		// the slider is still configured below.
		if (lafVersion == 3) {
			FlexiblePanel groupPanel = GUICreateHelp.createMainGroupBorderPanel();
			groupPanel.setDoubleBuffered(false);
			groupPanel.appendFlexible(slider, 0f, 0f, margin, margin);
			if (title != null) {
				FlexiblePanel top = GUICreateHelp.createMainGroupTitlePanel(title,
						groupPanel);
				sliderPanel = top;
			} else
				sliderPanel = groupPanel;
		} else {
			sliderPanel = null;
			logger.fatal("L&F not supported!");
		}
		// The slider is made smaller than the requested size by the 5-pixel margin on each side.
		// Example: 200x50 gives a preferred size of 190x40.
		Dimension sliderSize = new Dimension(width - 2 * margin, height - 2 * margin);
		slider.setPreferredSize(sliderSize);
		initSliderTicks(slider, minText, maxText);
		slider.addChangeListener(listener);

		return sliderPanel;
	}

	public static void initSliderTicks(JSlider slider, String minText, String maxText) {
		Hashtable<Integer, JComponent> labelTable = new Hashtable<Integer, JComponent>();
		// Labels appear only at the minimum and the maximum. If the two values are equal, both
		// puts use the same key and the max label replaces the min label.
		Integer maxValue = new Integer(slider.getMaximum());
		Integer minValue = new Integer(slider.getMinimum());
		JLabel minLabel = new AntializedLabel(minText);
		JLabel maxLabel = new AntializedLabel(maxText);
		labelTable.put(minValue, minLabel);
		labelTable.put(maxValue, maxLabel);

		slider.setLabelTable(labelTable);

		slider.setPaintLabels(true);

		// The accessible name and description are set to these literal strings, whatever title is
		// passed.
		slider.getAccessibleContext().setAccessibleName("title");
		slider.getAccessibleContext().setAccessibleDescription(
				"SliderDemo.minorticksdescription");

	}

	public static void attachPopupMenu(final JTextComponent textArea,
			final ClipboardOwner owner) {
		final JPopupMenu menu = new JPopupMenu();

		JMenuItem itemClear = new JMenuItem("Clear");
		itemClear.addActionListener
		(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// setText(null) empties the component.
				textArea.setText(null);
			}
		});

		JMenuItem itemCopy = new JMenuItem("Copy");
		itemCopy.addActionListener
		(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only the selected text is copied. The clipboard comes from the component's own
				// toolkit, and owner is told when the contents are later replaced.
				String cliptext = textArea.getSelectedText();
				Toolkit tk = textArea.getToolkit();
				Clipboard cb =
						tk.getSystemClipboard();
				cb.setContents(
						new StringSelection(cliptext),
						owner);
			}
		});

		JMenuItem itemPaste = new JMenuItem("Paste");
		itemPaste.addActionListener
		(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Paste reads the system clipboard from the default toolkit and acts only when
				// string data is available.
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				Transferable contents = clipboard.getContents(null);
				boolean hasTransferableText =
						(contents != null) &&
								contents.isDataFlavorSupported(DataFlavor.stringFlavor);
				if (hasTransferableText) {
					try {
						String result = (String) contents.getTransferData(
								DataFlavor.stringFlavor);
						// The pasted text replaces the whole content. It is not inserted at the
						// caret.
						textArea.setText(result);
					} catch (UnsupportedFlavorException e1) {
						// Highly unlikely since we are using a standard DataFlavor
						GUICreateHelp.logger.error("Unable to do a paste", e1);
					} catch (IOException e1) {
						GUICreateHelp.logger.error("Unable to do a paste", e1);
					}
				}
			}
		});

		menu.add(itemClear);
		menu.add(itemCopy);
		menu.add(itemPaste);

		textArea.addMouseListener
		(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				// The popup trigger is checked on both press and release, because platforms differ
				// in which of the two mouse events is the trigger.
				if (evt.isPopupTrigger())
					menu.show(evt.getComponent(), evt.getX(), evt.getY());
			}

			@Override
			public void mouseReleased(MouseEvent evt) {
				if (evt.isPopupTrigger())
					menu.show(evt.getComponent(), evt.getX(), evt.getY());
			}
		});
	}

	public static JPanel makeHAP(JComponent component) {
		JPanel newPanel = createHorizontalPanel(null);
		// Horizontal glue on both sides centres the component in the horizontal panel.
		newPanel.add(Box.createHorizontalGlue());
		newPanel.add(component);
		newPanel.add(Box.createHorizontalGlue());
		return newPanel;
	}

	public static JPanel makeHAP(JComponent[] components, int spacing) {
		JPanel newPanel = createHorizontalPanel(null);
		newPanel.add(Box.createHorizontalGlue());
		// Null entries are skipped, but the spacing after them is still added. Example: [a, null,
		// c] gives glue, a, gap, gap, c, glue. An empty array yields just the two glues.
		for (int i = 0; i < components.length; i++) {
			JComponent component = components[i];
			if (component != null)
				newPanel.add(component);
			if (i != components.length - 1) {
				newPanel.add(Box.createRigidArea(new Dimension(spacing, 1)));
			}
		}
		newPanel.add(Box.createHorizontalGlue());
		return newPanel;
	}

	public static JPanel makeVAP(JComponent component) {
		JPanel newPanel = createVerticalPanel(null);
		newPanel.add(Box.createVerticalGlue());
		newPanel.add(component);
		newPanel.add(Box.createVerticalGlue());
		return newPanel;
	}

	public static JPanel makeVAP(JComponent[] components, int spacing) {
		JPanel newPanel = createVerticalPanel(null);
		newPanel.add(Box.createVerticalGlue());
		for (int i = 0; i < components.length; i++) {
			JComponent component = components[i];
			if (component != null)
				newPanel.add(component);
			if (i != components.length - 1) {
				newPanel.add(Box.createRigidArea(new Dimension(1, spacing)));
			}
		}
		newPanel.add(Box.createVerticalGlue());
		return newPanel;
	}

	public static <T extends Component> T setFixedSize(T component, int width, int height) {
		// The same object is returned, so calls can be chained. Preferred, minimum and maximum
		// sizes all get the same value, so layouts cannot resize the component.
		component.setPreferredSize(new Dimension(width, height));
		component.setMinimumSize(new Dimension(width, height));
		component.setMaximumSize(new Dimension(width, height));
		return component;
	}

	public static void setOpaque(JComponent component, boolean opaque) {
		component.setOpaque(opaque);
		// A scroll pane's viewport is set as well, because it paints its own background.
		if (component instanceof JScrollPane) {
			((JScrollPane) component).getViewport().setOpaque(opaque);
		}
	}

	public static Dimension getTextSize(JTextArea textComponent, String text,
			int maxWidth) {
		// The text is measured per character from FontMetrics widths rather than laid out. Both
		// the widths array and the line height come from the component's current font.
		int lineHeight =
				textComponent.getFontMetrics(textComponent.getFont()).getHeight();
		int[] widths =
				textComponent.getFontMetrics(textComponent.getFont()).getWidths();
		int widest = 0;
		int currentWidth = 0;
		int currentHeight = lineHeight;
		char[] chars = text.toCharArray();
		int w;
		for (int x = 0; x < chars.length; x++) {
			// A newline resets the line width and adds one line height. Characters whose code is
			// past the end of the widths table add no width.
			if (chars[x] == '\n') {
				currentWidth = 0;
				currentHeight += lineHeight;
			} else if (chars[x] >= widths.length) // skip unicode characters.
			{
			} else {
				if (chars[x] == '\t') { // tabs
					// A tab counts as getTabSize() times the width of 'W'.
					w = textComponent.getTabSize() * widths['W'];
				} else {
					w = widths[chars[x]];
				}
				// Going past maxWidth starts a new line, as an explicit newline does, which begins
				// with this char.
				if (currentWidth + w > maxWidth) {
					// Example: maxWidth 20 and 8-pixel characters "abc" give widths 8, then 16,
					// then 24, which is over the limit. So 'c' starts a second line at width 8,
					// and the result is 16 wide and two lines high.
					currentWidth = w;
					currentHeight += lineHeight;
				} else {
					currentWidth += w;
				}
			}

			// The widest line is tracked after every character, so a line later reset to 0 still
			// counts.
			widest = currentWidth > widest ? currentWidth : widest;
		}
		return new Dimension(widest, currentHeight);

	}

	@SuppressWarnings("unused")
	public static void replaceAllFontTypes(String fontName) {
		// Every Font value in the UIDefaults is replaced by a font with the new family and the old
		// style and size. Components pick it up only when they are created or their UI is updated.
		UIDefaults defaults = UIManager.getDefaults();
		Enumeration<Object> keys = defaults.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			Object value = defaults.get(key);
			if (value instanceof Font) {
				Font oldFont = (Font) value;

				Font newFont = new Font(fontName, oldFont.getStyle(),
						oldFont.getSize());
				defaults.put(key, newFont);
			}
		}
	}

	@SuppressWarnings("unused")
	public static void storeAllColors() {
		UIDefaults defaults = UIManager.getDefaults();
		Enumeration<Object> keys = defaults.keys();

		// The local class orders colours by their UIDefaults key name.
		class NamedColor implements Comparable<NamedColor> {
			NamedColor(String name, Color color) {
				this.name = name;
				this.color = color;
			}

			String name;
			Color color;

			@Override
			public int compareTo(NamedColor other) {
				return name.compareTo(other.name);
			}
		}

		ArrayList<NamedColor> colorList = new ArrayList<NamedColor>();

		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			Object value = defaults.get(key);
			if (value instanceof Color) {
				colorList.add(new NamedColor(key, (Color) value));
			}
		}
		NamedColor[] colorArray = new NamedColor[colorList.size()];
		int index = 0;
		for (NamedColor namedColor : colorList) {
			colorArray[index++] = namedColor;
		}
		// Sorting by key makes the output list alphabetical.
		Arrays.sort(colorArray);
		// Each line is written as "key: R r, G g, B b". Alpha is not written. Any exception while
		// writing is caught and ignored, so the method ends with no signal to the caller.
		try {
			FileWriter fstream = new FileWriter("C:\\SwingColors.txt");
			BufferedWriter out = new BufferedWriter(fstream);
			for (NamedColor namedColor : colorArray) {
				out.write(namedColor.name + ": R " + namedColor.color.getRed()
						+ ", G " + namedColor.color.getGreen()
						+ ", B " + namedColor.color.getBlue() + "\n");
			}
			// Close the output stream
			out.close();
		} catch (Exception e) {// Catch exception if any
		}
	}

	public static JRadioButton createRadioButton(ImageLoader loader, String imageId,
			String text, String toolTipText) {
		// Six variants of the image id are loaded, one per button state: "" base, "p" pressed, "r"
		// rollover, "s" selected, "d" disabled and "rs" rollover-selected. Each load passes true.
		ImageIcon im = loader.loadImage(imageId, "", true);
		ImageIcon imp = loader.loadImage(imageId, "p", true);
		ImageIcon imr = loader.loadImage(imageId, "r", true);
		ImageIcon ims = loader.loadImage(imageId, "s", true);
		ImageIcon imd = loader.loadImage(imageId, "d", true);
		ImageIcon imrs = loader.loadImage(imageId, "rs", true);

		// Margins are zeroed and the button is non-opaque, so only the icons set here are drawn.
		JRadioButton rb = new AntializedRadioButton(text, im);
		rb.setToolTipText(toolTipText);
		rb.setPressedIcon(imp);
		rb.setRolloverIcon(imr);
		rb.setRolloverSelectedIcon(imrs);
		rb.setSelectedIcon(ims);
		rb.setDisabledIcon(imd);
		rb.setMargin(new Insets(0, 0, 0, 0));
		rb.setOpaque(false);
		return rb;
	}

	public static JCheckBox createCheckButton(ImageLoader loader, String imageId,
			String text, String toolTipText) {
		JCheckBox rb = new JCheckBox(text);

		// A null image id leaves the check box with the look and feel's default box icon. The
		// loader is then never used.
		if (imageId != null) {
			ImageIcon im = loader.loadImage(imageId, "", true);
			ImageIcon imp = loader.loadImage(imageId, "p", true);
			ImageIcon imr = loader.loadImage(imageId, "r", true);
			ImageIcon ims = loader.loadImage(imageId, "s", true);
			ImageIcon imd = loader.loadImage(imageId, "d", true);
			ImageIcon imrs = loader.loadImage(imageId, "rs", true);

			rb.setIcon(im);
			rb.setPressedIcon(imp);
			rb.setRolloverIcon(imr);
			rb.setRolloverSelectedIcon(imrs);
			rb.setSelectedIcon(ims);
			rb.setDisabledIcon(imd);
		}

		rb.setToolTipText(toolTipText);
		rb.setOpaque(false);

		return rb;
	}

	public static boolean loadImagesToAbstractButton(ImageLoader loader,
			AbstractButton button, String imageId,
			String text, String toolTipText) {
		return loadImagesToAbstractButton(loader, button, imageId,
				text, toolTipText, true);
	}

	public static boolean loadImagesToAbstractButton(ImageLoader loader,
			AbstractButton button, String imageId,
			String text, String toolTipText,
			boolean require) {
		// Only toggle buttons get the "s" and "rs" selected icons.
		boolean isToggle = button instanceof JToggleButton;
		boolean ok = true;

		// The base image is always requested as required. The pressed, rollover and disabled
		// images follow require, and the selected images never do.
		ImageIcon im = loader.loadImage(imageId, "", true);
		ImageIcon imp = loader.loadImage(imageId, "p", require);
		ImageIcon imr = loader.loadImage(imageId, "r", require);
		ImageIcon imd = loader.loadImage(imageId, "d", require);
		ImageIcon ims = isToggle ? loader.loadImage(imageId, "s", false) : null;
		ImageIcon imrs = isToggle ? loader.loadImage(imageId, "rs", false) : null;

		// If any of the four core icons is missing, each missing one gets a 140x40 opaque white
		// image, an error is logged and the method returns false. The icons that did load are
		// kept.
		if (im == null || imp == null || imr == null || imd == null) {

			// Fall back to a blank white placeholder for every missing image

			final int DEFAULT_IMAGE_WIDTH = 140;
			final int DEFAULT_IMAGE_HEIGHT = 40;

			// One white image is drawn and shared by every placeholder icon made in this call.
			BufferedImage emptyImage =
					new BufferedImage(DEFAULT_IMAGE_WIDTH,
							DEFAULT_IMAGE_HEIGHT, BufferedImage.TYPE_INT_ARGB);
			for (int i = 0; i < DEFAULT_IMAGE_WIDTH; i++) {
				for (int j = 0; j < DEFAULT_IMAGE_HEIGHT; j++) {
					emptyImage.setRGB(i, j, Color.WHITE.getRGB());
				}
			}
			if (im == null) {
				im = new ImageIcon(emptyImage);

			}
			if (imp == null) {
				imp = new ImageIcon(emptyImage);
			}
			if (imr == null) {
				imr = new ImageIcon(emptyImage);
			}
			if (imd == null) {
				imd = new ImageIcon(emptyImage);
			}
			logger.error("Could not find image with id: " + imageId);

			ok = false;
		}

		button.setOpaque(false);
		button.setIcon(im);

		// A null text sets the icon-text gap to 0, so an icon-only button is not offset by the
		// gap.
		if (text == null) {
			button.setIconTextGap(0);
		}
		button.setToolTipText(toolTipText);

		button.setPressedIcon(imp);
		button.setRolloverIcon(imr);
		button.setDisabledIcon(imd);

		if (isToggle) {
			// A toggle with no selected image shows its pressed icon when selected, and also for
			// rollover while selected.
			button.setSelectedIcon((ims != null) ? ims : imp);
			button.setRolloverSelectedIcon((imrs != null) ? imrs : imp);
		}

		button.setMargin(new Insets(0, 0, 0, 0));

		// The border and the content-area fill are removed, so the icon alone makes up the
		// button's look.
		button.setBorder(null);
		button.setBorderPainted(false);
		button.setContentAreaFilled(false);

		// The image id becomes the component name, so the button can be looked up by that id.
		button.setName(imageId);
		return ok;
	}

	public static JButton createButton(ImageLoader loader, String imageId,
			String text, String toolTipText) {
		JButton button = new JButton(text);
		// The boolean result is discarded, so a missing image only shows as the white placeholder
		// and the logged error.
		loadImagesToAbstractButton(loader, button, imageId, text, toolTipText);
		return button;
	}

	public static MultiTextImageButton createMultiTextImageButton(
			ImageLoader loader, String imageId,
			String text, String toolTipText,
			MultiTextImageButtonInterface.Alignment textAlignment) {
		MultiTextImageButton button = new MultiTextImageButton(10, 5);

		// Text goes through addText instead of setText. The loader then gets a null text, so the
		// icon-text gap is set to 0.
		button.setText(null);
		button.setFocusable(false);
		if (text != null)
			button.addText(textAlignment, text);

		loadImagesToAbstractButton(loader, button, imageId, null, toolTipText);

		return button;
	}

	public static MultiTextImageToggleButton createMultiTextImageToggleButton(
			ImageLoader loader,
			String imageId, String text, String toolTipText,
			MultiTextImageButtonInterface.Alignment textAlignment) {
		MultiTextImageToggleButton toggleButton = new MultiTextImageToggleButton(10, 5);

		toggleButton.setText(null);
		toggleButton.setFocusable(false);
		if (text != null)
			toggleButton.addText(textAlignment, text);

		loadImagesToAbstractButton(loader, toggleButton, imageId, null, toolTipText);
		return toggleButton;
	}

	public static boolean addButtonImage(ImageLoader loader,
			MultiTextImageButtonInterface button, String imageId,
			MultiTextImageButtonInterface.Alignment alignment) {
		// Only the base image is loaded. The result tells whether it was found and added.
		ImageIcon image = loader.loadImage(imageId, "", true);
		if (image != null) {
			button.addImage(alignment, null, image);
			return true;
		}
		return false;
	}

	public static int getMisanixGradientPanelHeight(LookAndFeelInformation laf) {
		if (laf.getLookAndFeelVersion() == 3) {
		}
		return 0;

	}

	public static void appendGradientPanel(LookAndFeelInformation laf,
			ImageLoader imageLoader,
			JComponent component) {
		// Only look-and-feel version 3 adds the gradient and the logo. Other versions leave the
		// component unchanged.
		if (laf.getLookAndFeelVersion() == 3) {

			GradientPanel gradient = new GradientPanel(false);

			ImageIcon logoImage = imageLoader.loadImage("logo_vist8");
			JLabel logo = new JLabel(logoImage);

			gradient.add(logo, new FlexibleLayout.PlacementAbsolutePixels(false,
					-134, -49));
			// The gradient is anchored with the negated height from getMisanixGradientPanelHeight.
			// repaint then shows the newly added child.
			int height = GUICreateHelp.getMisanixGradientPanelHeight(laf);
			component.add(gradient,
					new FlexibleLayout.PlacementAbsolutePixelsAnchor(0,
							-height, 0, 0));
			component.repaint();
		}

	}

	public static NiftyScrollBarUI createScrollBarUI(ImageButtonLoader buttonLoader,
			ImageLoader imageLoader) {
		// For each orientation, the same end image id is passed for both slide ends, with a grip
		// image and a gradient image between them.
		return new NiftyScrollBarUI(buttonLoader,
				"scrollbar_up", "scrollbar_down",
				"scrollbar_left", "scrollbar_right", imageLoader,
				"scrollbar_slide_end_v",
				"scrollbar_slide_grip_v",
				"scrollbar_slide_end_v",
				"scrollbar_slide_gradient_v",
				"scrollbar_slide_end_h",
				"scrollbar_slide_grip_h",
				"scrollbar_slide_end_h",
						"scrollbar_slide_gradient_h");

	}

	public static NiftyMultilineLabel createLabel(String text, float fontSize,
			int minWidth, int maxWidth) {
		// The multiline text component is set up as a read-only label: word wrapping, no border,
		// non-opaque, a caret colour equal to the label background, and the label foreground.
		NiftyMultilineLabel textComponent =
				new NiftyMultilineLabel(minWidth, maxWidth);
		textComponent.setText(text);
		textComponent.setFont(textComponent.getFont().deriveFont(fontSize));
		textComponent.setCaretColor(UIManager.getColor("Label.background"));
		textComponent.setBorder(BorderFactory.createEmptyBorder());
		textComponent.setLineWrap(true);
		textComponent.setWrapStyleWord(true);
		textComponent.setOpaque(false);
		textComponent.setBackground(Color.green);
		textComponent.setForeground(getForegroundColor());
		textComponent.setEditable(false);
		// updateSize runs last, so the size is computed from the final text and font.
		textComponent.updateSize();
		return textComponent;
	}

	public static JComponent createHLine(int fixedWidth) {
		JPanel line = new JPanel();
		line.setBackground(getMainGroupBorderColor());
		setFixedSize(line, fixedWidth, 1);
		return line;

	}

	public static ImageIcon createFadedImage(Component parent, ImageIcon icon) {
		class FadeAlphaFilter extends RGBImageFilter {
			@Override
			public void setPixels(int x, int y, int w, int h,
					ColorModel model, int pixels[], int off, int scansize) {
				// This path rewrites the int pixel array in place with the same alpha rule as
				// filterRGB, each pixel read through the colour model that came in and found by
				// off and scansize, then hands it on as default RGB.
				int size = w * h;
				// The loop walks the w x h block row by row. Example: off 0, w 3 and scansize 4
				// send z = 4 to row 1, column 1, so index 5.
				for (int z = 0; z < size; z++) {
					int i = off + (z / w) * scansize + (z % w);
					// Each pixel is first turned into default RGB through the incoming colour
					// model, then given the same alpha as filterRGB.
					pixels[i] = (model.getRGB(pixels[i]) & 0x7fffffff) | 0x7f000000;
				}
				// The pixels are now default RGB, so that colour model is passed downstream
				// instead of the incoming one.
				consumer.setPixels(x, y, w, h, ColorModel.getRGBdefault(),
						pixels, off, scansize);
			}

			@Override
			public int filterRGB(int x, int y, int rgb) {
				// Whatever the original alpha, (a & 0x7f) | 0x7f is always 0x7f, so every pixel
				// becomes about half transparent and keeps its RGB. Byte pixel arrays reach this
				// method through RGBImageFilter's inherited path.
				return (rgb & 0x7fffffff) | 0x7f000000;
			}
		}

		ImageProducer ip =
				new FilteredImageSource(icon.getImage().getSource(),
						new FadeAlphaFilter());
		// The parent component builds the image from the filtered producer.
		return new ImageIcon(parent.createImage(ip));
	}

	public static Component createDummyComponent() {
		JComponent dummy = new JPanel();
		// The filler takes no space and is transparent, so it reserves a slot without showing
		// anything.
		dummy.setPreferredSize(new Dimension(0, 0));
		dummy.setOpaque(false);
		return dummy;
	}

	public static Dimension getScaleSize(ImageIcon img, int w, int h,
			boolean tryKeepSize) {
		// With tryKeepSize, an image that already fits is returned at its own size and is never
		// enlarged.
		if (tryKeepSize && img.getIconWidth() <= w && img.getIconHeight() <= h) {
			w = img.getIconWidth();
			h = img.getIconHeight();
		} else {
			float imgRatio = (float) img.getIconWidth() / img.getIconHeight(); // image ratio
			float screenRatio = (float) w / h; // target ratio

			// The side that limits the fit is kept and the other is scaled to the image ratio.
			// Example: a 400x200 image into 300x300 has ratio 2 against 1, so the width stays 300
			// and the height becomes 150.
			if (imgRatio < screenRatio) // resize width
				w = (int) (h * imgRatio); // keep the height
			else
				// or resize height
				h = (int) (w / imgRatio); // keep the width
		}
		return new Dimension(w, h);
	}
}
