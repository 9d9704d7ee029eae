/*
 * Checks that the factory names a logger after the class that calls it. It also checks that, once
 * the console streams are redirected, lines written to System.out and System.err arrive as INFO
 * and ERROR events.
 */
package com.misanix.util.logging;

import static org.junit.Assert.*;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class LoggerFactoryTest
{
    @Test
    public void makeNamesTheLoggerAfterItsCaller()
    {
        assertEquals(LoggerFactoryTest.class.getName(), LoggerFactory.instance().make().getName());
    }

    @Test
    public void redirectTurnsConsoleLinesIntoLogEvents()
    {
        final List<String> events = new ArrayList<String>();
        PrintStream out = System.out, err = System.err;
        try
        {
            LoggerFactory.reDirectAppStreamsToLogsystem();
            Logger.getRootLogger().addAppender(new AppenderSkeleton()
            {
                protected void append(LoggingEvent event)
                {
                    events.add(event.getLevel() + " " + event.getMessage());
                    // What the logging system itself prints to System.err is not logged again.
                    System.err.println("complaint");
                }

                public void close()
                {
                }

                public boolean requiresLayout()
                {
                    return false;
                }
            });
            System.out.println("hello");
            // A partial write yields no event even when flushed. The line ends only at \r\n, which
            // is stripped, so the two writes become the single event "half a line".
            System.err.print("half ");
            System.err.flush();
            System.err.print("a line\r\n");
        } finally
        {
            // The redirect replaces the global streams, so they are restored here even when the
            // test fails; otherwise later tests would print into the log.
            System.setOut(out);
            System.setErr(err);
        }
        assertEquals("[INFO hello, ERROR half a line]", events.toString());
    }
}
