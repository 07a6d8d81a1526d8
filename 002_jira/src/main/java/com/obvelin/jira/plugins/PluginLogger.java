/*
 * Static helpers that write debug-level messages to a single log4j logger. Variants prefix a view
 * id, apply a MessageFormat pattern, or capture a stack trace as text. formatTimestamp separately
 * renders epoch milliseconds as readable text.
 */
package com.obvelin.jira.plugins;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.text.MessageFormat;

import com.obvelin.jira.module.ModuleBase;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class PluginLogger
{
	private final static Logger logger = Logger.getLogger("com.obvelin.jira.ganttchart.project");

	public static void debug(String message)
	{
		logger.log(Priority.DEBUG, message);
	}

	public static boolean isDebugEnabled()
	{
		return logger.isDebugEnabled();
	}

	/**
	 * view must be non-null, because its id is read before logging.
	 */
	public static void debugWithContext(String message, ModuleBase view)
	{
		logger.log(Priority.DEBUG, view.getId() + ": " + message);
	}

	/**
	 * Builds the full trace text before logging, even when debug logging is off.
	 */
	public static void logStackTrace(Throwable e)
	{
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		e.printStackTrace(new PrintStream(bao));
		PluginLogger.debug(bao.toString());
	}

	public static void debugFormatted(String pattern, String... args)
	{
		MessageFormat mf = new MessageFormat(pattern);
		logger.log(Priority.DEBUG, mf.format(args));
	}

	/**
	 * Epoch milliseconds such as "0" are rendered with Timestamp.toString in the JVM's time zone.
	 * Null or non-numeric input returns "Date error: " followed by the input.
	 */
	public static String formatTimestamp(String ts)
	{
		try
		{
			long ms = Long.parseLong(ts);
			Timestamp t = new Timestamp(ms);
			return t.toString();
		}
		catch (NumberFormatException e)
		{
			return "Date error: " + ts;
		}
	}
}
