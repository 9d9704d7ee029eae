/*
 * Static string helpers for null-tolerant emptiness checks, splitting on one delimiter character
 * (optionally with an escape character), and joining arrays or collections with a delimiter. The
 * two split methods do the raw cutting, each counting fields first so the result array has exactly
 * the right size. splitAtDelimiter trims every field and turns a lone empty field into an empty
 * array. The class holds no state and cannot be instantiated.
 */
package com.misanix.util;

import java.util.Collection;

/**
 * This class provides a small number of additional string utility
 * functions which are lacking from the core java.lang.String class.
 * 
 * All string comparisons are case sensitive.
 */
public final class StringUtil
{
    /** Escape string used by java's properties file */
    public static final String ESCAPE = "\\";
    /** Escape character used by java's properties file */
    public static final char ESCAPE_CHAR = '\\';
    
    /** Empty string array to reduce overhead. */
    public static final String[] EMPTY_STRING_ARRAY = new String[0];
    
    /**
     * A simple method to check the string for null AND zero length. Unfortunately the
     * empty string is semantically identical to a 'Null' string. Can be used as a more
     * concise way of protecting string operations.
     * @param s1  The string to check
     * @return  Returns true if the string is null or has a zero length
     */
    public static boolean isEmpty( String s1 )
    {
        return ( s1 == null || s1.length()==0 );
    }
    
    /**
     * Splits a string which is delimited with a single character. Returns
     * the individual fields where there is any field data.  If there are no fields, an empty array
     * is returned so that there is no nasty null pointers while evaluating the results.
     * This method is less powerful than 'split()', but safer to use with single
     * character delimiters. Fields are whitespace trimmed.
     * 
     * @param inString String to split.  Can be null
     * @param delim  Delimiter character
     * @return Array of fields trimmed of whitespace. Return a zero length string array for
     *         a null string or empty string.  If the only field is empty, an empty
     *         array is returned.
     */
    public static String[] splitAtDelimiter(String inString, char delim)
    {
        // Null input already comes back as an empty array, so only the empty-string case needs the
        // check below.
        String[] fields = split(inString, delim);
        
        for ( int i=0; i < fields.length; i++ )
        {
            fields[i] = fields[i].trim();
        }
        
        // If there are no fields, but a zero length string, then delete the field length
        if ( fields.length == 1 && fields[0].length() == 0 )
        {
            fields = new String[0];
        }
        
        return fields;
    }

    /**
     * Splits a string which is delimited with a single character, and has its delimiter escaped by
     * a escape character. Returns the individual fields where there is any field data.  If there
     * are no fields, an empty array is returned so that there is no nasty null pointers while
     * evaluating the results.  This method is less powerful than 'split()', but safer to use with
     * single character delimiters. Fields are whitespace trimmed.
     * 
     * @param inString String to split.  Can be null
     * @param delim  Delimiter character
     * @param escape Character used to escape a delimiter.
     * @return Array of fields trimmed of whitespace. Return a zero length string array for
     *         a null string or empty string.  If the only field is empty, an empty
     *         array is returned.
     */
    public static String[] splitAtDelimiter(String inString, char delim, char escape)
    {
        String[] fields = split(inString, delim, escape);
        
        for ( int i=0; i < fields.length; i++ )
            fields[i] = fields[i].trim();
        
        // If there are no fields, but a zero length string, then delete the field length
        if ( fields.length == 1 && fields[0].length() == 0 )
            fields = new String[0];
        
        return fields;
    }

    /**
     * More efficient technique of splitting a String. This splits at individual 
     * character positions in the string.  If null or zero length, an empty
     * array is returned.
     * 
     * @param inString String to split.  Can be null or empty string.
     * @param delim  Delimiter character
     * @return Array of fields unmodified.  return empty array if string was
     *         was null or zero length.
     */
    public static String[] split(String inString, char delim)
    {
        // Null yields no fields, but an empty or all-blank string still yields one empty field.
        if (inString == null)
             return new String[0];
        
        // Only the whole string is trimmed and fields keep their own spaces, so "a , b" gives "a "
        // and " b".
        inString = inString.trim();
        
        // There is one more field than delimiters: "a,,b" has two delimiters and three fields, the
        // middle one empty.
        int fieldCount = 1;
        int newIndex = -1;
        
        // Count the number of fields in this string
        while ( (newIndex = inString.indexOf(delim, newIndex+1) ) >= 0 )
            ++fieldCount;
        
        String[] values = new String[fieldCount];
        
        fieldCount = 0;
        int oldIndex = 0;
        
        // Every stretch between delimiters takes one slot, even an empty one, so the slots counted
        // above are all filled in order.
        while ( (newIndex = inString.indexOf(delim, oldIndex) ) >= 0 )
        {
            // If there is data present, add it.
            if ( newIndex > oldIndex )
                values[fieldCount++] = inString.substring(oldIndex, newIndex);
            else
                values[fieldCount++] = "";
            
            oldIndex = newIndex+1;
        }
        
        // A trailing delimiter leaves an empty last field, so "a," gives "a" and "".
        if ( inString.length() > oldIndex )
            values[fieldCount] = inString.substring(oldIndex);
        else
            values[fieldCount] = "";
        
        return values;
    }
    
    /**
     * An escaped character of the delimiter is recognized.  Ensure the string is trimmed.
     * If string is null or zero length, then and empty array is returned.
     * 
     */
    public static String[] split(String inString, char delim, char escape)
    {
        if ( isEmpty( inString ) == false )
        {
            inString = inString.trim();
            
            // First count the number of fields.
            int fieldCount = 1;
            // An escape character skips the next character in the count, so an escaped delimiter
            // does not start a new field.
            for (int idx = 0; idx < inString.length(); ++idx)
            {
                if (inString.charAt(idx) == escape)
                    ++idx;
                else if (inString.charAt(idx) == delim)
                    ++fieldCount;
            }
            
            // Allocate fields and create field bufer
            String[] values = new String[fieldCount];
            StringBuffer tmpstr = new StringBuffer();
            
            fieldCount = 0;
            for (int idx = 0; idx < inString.length(); ++idx)
            {
                // The escape is dropped and the next character kept as it is: with delimiter ','
                // and escape '\', a\,b,c yields "a,b" and "c"; an escape at the very end is
                // dropped with nothing added.
                if (inString.charAt(idx) == escape)
                {
                    ++idx;
                    
                    if (idx < inString.length())
                        tmpstr.append(inString.charAt(idx));
                }
                else if (inString.charAt(idx) == delim)
                {
                    values[fieldCount++] = tmpstr.toString();
                    tmpstr.setLength(0);
                }
                else
                    tmpstr.append(inString.charAt(idx));
            }
            
            // The last field is whatever follows the final unescaped delimiter, and may be empty.
            values[fieldCount] = tmpstr.toString();
            
            return values;
        }
        
        // Null and empty input both end here with no fields, unlike split(String, char), which
        // gives one empty field for an empty string.
        return new String[0];
    }
    
    /**
     * Joins the array of strings into a single delimited string.
     * @param s Array of string values to join
     * @param delimiter Delimiter to add between strings.
     * @return A concatenated string.  return zero length string if input array
     *         is a zero length array.  if must be a non-null array.
     */
    public static String join(String[] s, String delimiter)
	{	
		// An empty array gives an empty string; a null array throws NullPointerException on the
		// length check.
		if( s.length == 0)
			return "";
		
		// Starting from the first element puts the delimiter only between elements: {"a","b","c"}
		// joined with "-" gives a-b-c.
		StringBuffer buffer = new StringBuffer(s[0]); 
		for (int i = 1; i < s.length; i++)
			buffer.append(delimiter).append(s[i]);
		return buffer.toString();		
	}
            
    /**
     * Joins the collection of strings into a single delimited string.
     * @param s Collection of string values to join
     * @param delimiter Delimiter to add between strings.
     * @return A concatenated string.  return zero length string if input collection
     *         is empty.  if must be a non-null collection.
     */
    public static String join_c(Collection<String> s, String delimiter)
    {   
        if( s.size() == 0) return "";
        int x = 0;
        StringBuffer r = new StringBuffer();
        for (String i : s)
            r.append(++x>1?delimiter:"").append( i );
        return r.toString();
    }

    /**
     * Private, so the class is used only through its static methods.
     */
    private StringUtil()
    { 
    }
}
