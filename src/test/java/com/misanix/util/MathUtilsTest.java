/*
 * Checks MathUtils rounding, seconds-to-clock-text formatting, base-10 splitting of doubles, and
 * bit and fraction-digit counts against fixed values; each test stands alone and needs no setup.
 */
package com.misanix.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class MathUtilsTest
{
    @Test
    public void rounding()
    {
        assertEquals(1.24f, MathUtils.round(1.2351f, 2), 0);
        // An exact half, 2.5, is expected to give 2.0 while 2.51 gives 3.0, so ties do not round
        // up here.
        assertEquals(2.0, MathUtils.round(2.5, 0), 0);
        assertEquals(3.0, MathUtils.round(2.51, 0), 0);
        // The long overload is expected to drop to the multiple of 100 below, 1299 to 1200, rather
        // than round to the nearest.
        assertEquals(1200L, MathUtils.round(1299L, 100));
    }

    @Test
    public void secondsAsText()
    {
        assertEquals("01:01:05", MathUtils.convertSecondsToText(3665));
        assertEquals("00:00:00", MathUtils.convertSecondsToText(0));
        // 360059 seconds is 100 hours and 59 seconds, so hours take as many digits as they need.
        assertEquals("100:00:59", MathUtils.convertSecondsToText(360059));
    }

    @Test
    public void splitDoubleBase10()
    {
        MathUtils.DoubleParts big = MathUtils.splitDoubleBase10(12345.0);
        assertEquals(4, big.m_Exponent);
        assertEquals(1.2345, big.m_Fraction, 1e-12);
        MathUtils.DoubleParts small = MathUtils.splitDoubleBase10(0.05);
        // 0.05 splits as 5.0 times ten to the -2, just as 12345 is 1.2345 times ten to the 4, so
        // the fraction lands in 1 to under 10.
        assertEquals(-2, small.m_Exponent);
        assertEquals(5.0, small.m_Fraction, 1e-12);
        assertEquals(0, MathUtils.splitDoubleBase10(0).m_Exponent);
    }

    @Test
    public void bitCounts()
    {
        assertEquals(64, MathUtils.countSetBits(-1L));
        assertEquals(3, MathUtils.countSetBits(0b1011L));
        assertEquals(0, MathUtils.calculateFractionFactorBase2(2.0));
        // The count is the number of binary places after the point: 0.5 needs one, and 0.75
        // (binary .11) needs two.
        assertEquals(1, MathUtils.calculateFractionFactorBase2(1.5));
        assertEquals(2, MathUtils.calculateFractionFactorBase2(1.75));
        assertEquals(0.75, MathUtils.calculateFractionFactorBase10(2.75), 1e-12);
    }
}
