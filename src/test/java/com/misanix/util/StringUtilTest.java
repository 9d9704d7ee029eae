/*
 * Pins down how StringUtil splits on a delimiter with and without an escape character, and how it
 * joins arrays and collections and tests for empty strings.
 */
package com.misanix.util;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class StringUtilTest
{
    @Test
    public void splitKeepsEmptyFields()
    {
        // Fields are trimmed and empty ones kept, including the trailing one after the last comma;
        // null input yields an empty array.
        assertEquals("[a, , b c, ]", Arrays.toString(StringUtil.split(" a,,b c, ", ',')));
        assertEquals(0, StringUtil.split(null, ',').length);
    }

    @Test
    public void splitWithEscapeKeepsEscapedDelimiters()
    {
        // The Java text is a\,b, c\\: the escaped comma stays in the field, a doubled escape
        // yields one backslash, and the leading space of " c\" is kept, so this overload does not
        // trim.
        assertEquals("[a,b,  c\\]", Arrays.toString(StringUtil.split("a\\,b, c\\\\", ',', '\\')));
        assertEquals(0, StringUtil.split("", ',', '\\').length);
    }

    @Test
    public void splitAtDelimiterTrimsFields()
    {
        assertEquals("[a, b]", Arrays.toString(StringUtil.splitAtDelimiter(" a ; b ", ';')));
        // Whitespace-only input yields no fields at all.
        assertEquals(0, StringUtil.splitAtDelimiter("  ", ';').length);
        assertEquals("[x;y, z]", Arrays.toString(StringUtil.splitAtDelimiter("x\\;y ; z", ';', '\\')));
    }

    @Test
    public void joinAndIsEmpty()
    {
        assertEquals("a-b-c", StringUtil.join(new String[] { "a", "b", "c" }, "-"));
        assertEquals("", StringUtil.join(new String[0], "-"));
        assertEquals("a, b", StringUtil.join_c(Arrays.asList("a", "b"), ", "));
        assertEquals("", StringUtil.join_c(Arrays.asList(), ", "));
        assertTrue(StringUtil.isEmpty(null));
        assertTrue(StringUtil.isEmpty(""));
        assertFalse(StringUtil.isEmpty(" "));
    }
}
