/*
 * Checks the conversions between local paths, file URLs and files, and the parsing of query
 * strings into parameter maps.
 */
package com.misanix.util.xml;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Map;

import org.junit.Test;

public class UrlUtilsTest
{
    @Test
    public void repairsLocalPathsIntoFileUrls()
    {
        assertEquals("file:///tmp/a b.xml", UrlUtils.repairUrlString("//tmp/a%20b.xml"));
        assertEquals("file:///c:/x.xml", UrlUtils.repairUrlString("file:/c:/x.xml"));
        assertEquals("http://host/p", UrlUtils.repairUrlString("http://host/p"));
        assertNull(UrlUtils.repairUrlString(null));
    }

    @Test
    public void convertsBetweenUrlsAndFiles() throws Exception
    {
        assertEquals(new File("c:/a b.xml"), UrlUtils.urlStringToLocalFile("file:///c:/a%20b.xml"));
        assertEquals("file:///tmp/x.xml", UrlUtils.localFileToUrlString("tmp/x.xml"));
        assertEquals("/tmp/x.xml", UrlUtils.localFileToUrl("tmp/x.xml").getPath());
    }

    @Test
    public void extractsQueryParameters()
    {
        // Empty pairs and a key without = are skipped, and only the first = splits, so d maps to
        // e=f; + and %21 decode to a space and !. Without a ? there is no query, so even a=1 gives
        // an empty map.
        Map<String, String> params = UrlUtils.extractParametersFromQueryString("http://h/p?a=1&&b=x+y%21&c&d=e=f");
        assertEquals(3, params.size());
        assertEquals("1", params.get("a"));
        assertEquals("x y!", params.get("b"));
        assertEquals("e=f", params.get("d"));
        assertTrue(UrlUtils.extractParametersFromQueryString("a=1").isEmpty());
        assertTrue(UrlUtils.extractParametersFromQueryString("http://h/p").isEmpty());
    }
}
