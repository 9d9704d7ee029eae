/*
 * Static numeric helpers for decimal rounding, turning seconds into clock text, splitting a double
 * into a base-10 exponent and mantissa, and counting the bits or digits in a double's fractional
 * part.
 */
package com.misanix.util;

import java.math.BigDecimal;

public class MathUtils
{
    public final static float floatEpsilon = Float.MIN_NORMAL;
    public final static double doubleEpsilon = 2.225073858507202e-308;
    
    
    
	public static float round(float val, int precision )
    {
        // new BigDecimal keeps the exact binary value, and ties go down: 0.125f is exact, so
        // precision 2 gives 0.12.
        BigDecimal bd = new BigDecimal( val );
        bd = bd.setScale( precision, BigDecimal.ROUND_HALF_DOWN );
        val = bd.floatValue();
        return val;
    	
    }
	
	public static double round(double val, int precision )
    {
        BigDecimal bd = new BigDecimal( val );
        bd = bd.setScale( precision, BigDecimal.ROUND_HALF_DOWN );
        val = bd.doubleValue();
        return val;
    	
    }
	
    public static long round(long val, int precision )
    {
    	// Integer division truncates toward zero: round(1234, 100) is 1200 and round(-1234, 100)
    	// is -1200; precision 0 throws ArithmeticException.
    	return (precision*(val/precision));    	
    }
	
	public static String convertSecondsToText(int val)
	{
        // 3725 seconds gives 1, 2 and 5, shown as 01:02:05; 100 or more hours simply take more
        // digits.
        int hr = (int) Math.floor( val / 3600 );
        int min = (int) Math.floor( ( val - (hr*3600) ) / 60 );
        int sec = (int) Math.floor( val - (hr*3600) - (min*60) );
        
        String h = Integer.toString(hr);
        String m = Integer.toString(min);
        String s = Integer.toString(sec);
        
        if( h.length() < 2 )
        	h = "0" + h;
        if( m.length() < 2 )
        	m = "0" + m;
        if( s.length() < 2 )
        	s = "0" + s;
        
        return h + ":" + m + ":" + s;
	}
	
	public static class DoubleParts
	{
	    public int m_Exponent;
	    public double m_Fraction;
	}
	public static DoubleParts splitDoubleBase10( double d )
	{
	    int exponent10 = 0;
	    
	    // Values in (0, 1) are scaled up until at least 1, so 0.05 gives exponent -2 and a
	    // mantissa of about 5; other values are divided until below 10 in magnitude, so 1234 gives
	    // 1.234 with exponent 3, while -0.5 stays as it is with exponent 0.
	    if( d > 0 && d <= 1 )
	    {
	        while( d < 1 )
	        {
	            --exponent10;
	            d *= 10;
	        }
	    }
	    else if (d != 0)
	    {
	        while( Math.abs(d) >= 10 )
	        {
	            ++exponent10;
	            d /= 10;
	        }
	    }
	    
	    DoubleParts dp = new DoubleParts();
	    
	    dp.m_Exponent = exponent10;
	    dp.m_Fraction = d;
	    
	    return dp;
	}
	
	public static int countSetBits(long l)
	{
	    int bitsSet = 0;
        
	    while( l != 0 )
	    {        
	        if( (l & 0x1) != 0 )
	            bitsSet++;
	        
	        // The unsigned shift brings negative values to zero as well, so -1 counts 64.
	        l >>>= 1;
	    }
	    return bitsSet;
	}
	
	public static int calculateFractionFactorBase2( double d )
	{
	    // The mask keeps the 52 mantissa bits of the IEEE 754 layout; 1.5 has only the top one set
	    // and counts 1.
	    long fraction = Double.doubleToLongBits(d) & 0xFFFFFFFFFFFFFL;
	    return countSetBits(fraction);
	}
	
	public static double calculateFractionFactorBase10( double d )
	{
	    long integer = (long) d;
	    
	    double fractionFactor = 0.0;
	    double fractionDecimal = 1;
	    
	    // Each pass peels one decimal digit off the fractional part and adds it back at its place
	    // value, for up to 24 digits, so 2.5 yields 0.5; zero or negative input skips the loop and
	    // returns 0.
	    for( int x = 0; d > doubleEpsilon && x < 25; ++x)
	    {
	        d = Math.abs(d - integer);
	        
	        if( x != 0 )
	            fractionFactor += (integer * fractionDecimal);
	        
	        fractionDecimal *= 0.1;
	        
	        d *= 10;
	        integer = (long) d;
	    }
	    
	    return fractionFactor;
	}

}
