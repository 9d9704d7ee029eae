/*
 * Bytes are gathered in a buffer under that buffer's lock. At a newline the buffered text is taken
 * out and the buffer is reset while still inside the lock. The logger call itself runs after the
 * lock is released, so a slow appender does not hold up other writers.
 */
package com.misanix.util.logging;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An OutputStream that turns what is written to it into log events on a logger at one level, one
 * event a line, without the line ending. A flush does not end a line. What is written to any of
 * these streams on a thread that is logging one of their lines (log4j's own complaints to
 * System.err) is dropped, so it does not loop back.
 */
public class LoggingOutputStream extends OutputStream
{
    private final Logger m_logger;
    private final Level m_level;
    private final ByteArrayOutputStream m_line = new ByteArrayOutputStream();
    /**
     * Static and per thread, so the guard covers every instance: while one stream logs on a
     * thread, writes to any other stream on that same thread are dropped too.
     */
    private static final ThreadLocal<Boolean> s_logging = ThreadLocal.withInitial(() -> Boolean.FALSE);

    public LoggingOutputStream(Logger logger, Level level)
    {
        m_logger = logger;
        m_level = level;
    }

    public void write(int b)
    {
        if (s_logging.get())
        {
            return;
        }
        String line = null;
        synchronized (m_line)
        {
            if (b == '\n')
            {
                // toString decodes the buffered bytes with the platform's default charset.
                line = m_line.toString();
                m_line.reset();
            } else
            {
                m_line.write(b);
            }
        }
        if (line != null)
        {
            // A Windows line ending "a\r\n" therefore logs just "a".
            if (line.endsWith("\r"))
            {
                line = line.substring(0, line.length() - 1);
            }
            // The flag is cleared in finally, so a log call that throws does not leave the thread
            // silenced.
            s_logging.set(Boolean.TRUE);
            try
            {
                m_logger.log(m_level, line);
            } finally
            {
                s_logging.set(Boolean.FALSE);
            }
        }
    }
}
