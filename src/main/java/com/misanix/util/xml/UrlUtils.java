package com.misanix.util.xml;

import com.misanix.util.logging.LoggerFactory;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class UrlUtils {
    private static final Logger logger = LoggerFactory.instance().make();
    
    /**
     * Prefix matching is case-sensitive, so "HTTP:" counts as no protocol.
     */
    private static String[] m_knownProtocols = {"http", "https", "file", "ftp"};

    /**
     * Make sure given string is a correct url (by adding 'file:///' for local drives).
     *
     * @param theUrlString The string to check.
     *
     * @return Repaired string suitable for use with Java's URL class constructor.
     */
    public static String repairUrlString(String theUrlString) {
        if (theUrlString == null)
            return null;

        // - remove all leading '/' and '\'
        while (theUrlString.startsWith("/") || theUrlString.startsWith("\\"))
            theUrlString = theUrlString.substring(1);

        // - if missing http://, https:// file:// and ftp, then assume it is an file
        boolean foundProtocol = false;
        for (String knownProtocol : m_knownProtocols) {
            if (theUrlString.startsWith(knownProtocol + ":")) {
                foundProtocol = true;
                break;
            }
        }
        if (foundProtocol == false)
            theUrlString = "file:///" + theUrlString;

        // - repair spaces and slashes
        // file://           => file:///
        if (theUrlString.startsWith("file:")) {
            // Each pass adds one slash after every "file:", until the string contains three.
            while (theUrlString.contains("file:///") == false)
                theUrlString = theUrlString.replaceAll("file:", "file:/");

            // The result keeps spaces literally rather than percent-encoded.
            theUrlString = theUrlString.replaceAll("%20", " ");
        }

        return theUrlString;
    }

    /**
     * Convert a given url string to a local file path.
     *
     * @param theUrlString The url string to convert.
     *
     * @return The local file.
     */
    public static File urlStringToLocalFile(String theUrlString) {
        // - normalize urlString: remove "file:/" so we only have one slash for 'file:' in file-section
        while (theUrlString.contains("file:/"))
            theUrlString = theUrlString.replaceAll("file:/", "file:");
        theUrlString = theUrlString.replaceAll("file:", "");
        theUrlString = theUrlString.replaceAll("%20", " ");

        return new File(theUrlString);
    }

    /**
     * Converts a local file path to a URL string.
     *
     * @param theLocalFile The local file path.
     *
     * @return The URL string.
     */
    public static String localFileToUrlString(String theLocalFile) {
        // The path is prefixed as given; nothing is escaped or normalized.
        return "file:///" + theLocalFile;
    }

    /**
     * Converts a local file path to a URL.
     *
     * @param theLocalFile The local file path.
     *
     * @return The URL.
     *
     * @throws MalformedURLException
     */
    public static URL localFileToUrl(String theLocalFile) throws MalformedURLException {
        return new URL(localFileToUrlString(theLocalFile));
    }

    /**
     * Extract parameters from given query string.
     *
     * @param theQueryString The URL containing the query.
     *
     * @return Query parameters as key,value map.
     */
    public static Map<String, String> extractParametersFromQueryString(String theQueryString) {
        // extract name-value pairs
        Map<String, String> extractedParametersMap = new HashMap<String, String>();
        if (theQueryString != null) {
            try {
                logger.debug("Parsing URL " + theQueryString);

                // Expects a full URL, not a bare query. "a=1" fails here, is logged, and gives an
                // empty map.
                URL u = new URL(theQueryString);
                theQueryString = u.getQuery();
                if (theQueryString == null)
                    return extractedParametersMap;
                // StringTokenizer skips empty tokens, so "a=1&&b=2" still yields two parts.
                StringTokenizer queryTokens = new StringTokenizer(theQueryString, "&", false);
                ArrayList<String> queryParts = new ArrayList<String>();
                while (queryTokens.hasMoreTokens())
                    queryParts.add(queryTokens.nextToken());

                for (String queryPart : queryParts) {
                    // Parts without "=" are dropped, and duplicate keys keep the last value.
                    if (queryPart.contains("=")) {
                        int pos = queryPart.indexOf('=');
                        String key = queryPart.substring(0, pos);
                        // Split at the first "=", so "a=b=c" gives key "a" and value "b=c". Only
                        // the value is decoded, and "+" becomes a space.
                        String value = URLDecoder.decode(queryPart.substring(pos + 1), "UTF-8");
                        extractedParametersMap.put(key, value);

                        logger.debug("Found query part: " + key + " = " + value);
                    }
                }
            } catch (UnsupportedEncodingException uee) {
                logger.error(uee);
            } catch (MalformedURLException mue) {
                logger.warn(theQueryString, mue);
            }
        }

        // Never null; empty when the input is null, malformed or has no query.
        return extractedParametersMap;
    }
}
