package com.misanix.util.gui;

import java.awt.Color;

/**
 * Color adjust class. Contains some easy-to-use methods for converting
 * colors and mixing them.
 * 
 */
public class ColorAdjust
{
  /**
   * Linearly interpolates from one color to another.
   * @param from color to start interpolating from
   * @param to color to stop at
   * @param percent percent value where 0 is all color 1, and 1 is all color 2
   * @return interpolated color
   */
  public static Color colorLerp(Color from, Color to, float percent)
  {
    // Alpha is dropped and fractions are truncated. From red 200 to 100 at 0.3 gives 170. Percent
    // outside 0..1 can give components outside 0..255, which the Color constructor rejects.
    int r = (int)(from.getRed() * (1.0f - percent) + to.getRed() * percent);
    int g = (int)(from.getGreen() * (1.0f - percent) + to.getGreen() * percent);
    int b = (int)(from.getBlue() * (1.0f - percent) + to.getBlue() * percent);

    return new Color(r, g, b);
  }

  /**
   * Converts a color to an HTML-friendly string
   * @param value color
   * @return string in the format of RRGGBB where RR is the hex value for red,
   * GG is the hex value for green, and BB is the hex value for blue.
   */
  public static String colorToHtml(Color value)
  {
    // The result has no '#' prefix and no alpha. Pure red gives FF0000.
    return String.format("%1$02X%2$02X%3$02X", value.getRed(), value.getGreen(), value.getBlue());
  }

  /**
   * Converts an HTML string to a color
   * @param value string accepted by Color.decode, such as #RRGGBB where RR is
   * the hex value for red, GG is the hex value for green, and BB is the hex
   * value for blue.
   * @return color
   * @throws NumberFormatException if the value cannot be converted to a color.
   */
  public static Color htmlToColor(String value)
    throws NumberFormatException
  {
    return Color.decode(value);
  }
}
