package com.misanix.util.logging;

import com.misanix.messagesystem.SharedMemory;

import java.io.PrintStream;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/** Use this class to get loggers named after the calling class.
 *
 **/
public class LoggerFactory 
{
protected static LoggerFactory m_Instance = null;

/** Add an appender for notifying the SharedMemory status class that this application 
 * has logged an error.
 */
public class LogHasSysAppError extends AppenderSkeleton
{
	public LogHasSysAppError() 
	{
		super();
	}
	
	public void close()
	{		
	}
	
	public boolean requiresLayout()
	{
		return false;
	}

	@Override
	protected void append(LoggingEvent event) 
	{
		// Only ERROR and FATAL set the flag. Nothing here ever resets it.
		if (event.getLevel() == Level.ERROR || event.getLevel() == Level.FATAL)
		{
			if (SharedMemory.instance() != null)
			{
				SharedMemory.instance().setSysAppError(1);
			}
		}
	}
}

/** Use instance() to create one instance of this class. */
private LoggerFactory() 
{
}

public static synchronized LoggerFactory instance()
{
	if (m_Instance == null)
	{
		m_Instance = new LoggerFactory();
	}
	
	return m_Instance;
}

/**
 * Replaces every root appender. Once this runs, anything written to System.out or System.err
 * becomes an INFO or ERROR log event.
 */
public static void reDirectAppStreamsToLogsystem()
{
	//Remove any existing appenders.
	Logger.getRootLogger().removeAllAppenders();
	//Create a default console appender
	ConsoleAppender console = new ConsoleAppender(new PatternLayout( "%-5p [%t]: %m%n" ) );
	// Added before System.out is replaced, so the console appender writes to the original console
	// rather than back into the logger.
	Logger.getRootLogger().addAppender(console);
	//Also re-direct any System.err or System.out stream messages to log4j.
	System.setErr(new PrintStream(new LoggingOutputStream(Logger.getRootLogger(), Level.ERROR), true));
	System.setOut(new PrintStream(new LoggingOutputStream(Logger.getRootLogger(), Level.INFO), true));
}

//Called once for each class that uses it.
public synchronized Logger make()
{
	Throwable t = new Throwable();
	
	//grab the caller of make() from the stack
	StackTraceElement directCaller = t.getStackTrace()[1];

	Logger logger = Logger.getLogger(directCaller.getClassName());
	// Every call adds another error appender to the logger it returns.
	logger.addAppender(new LogHasSysAppError() );
    return logger;
}

}
