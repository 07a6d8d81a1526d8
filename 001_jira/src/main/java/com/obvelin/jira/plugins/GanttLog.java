package com.obvelin.jira.plugins;

import com.obvelin.jira.module.ModuleBase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.text.MessageFormat;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Log the gantt chart debugging information at DEBUG level to the logger
 * <code>com.obvelin.jira.ganttchart.project</code>.
 */
public class GanttLog {

	private final static Logger LOG = Logger.getLogger("com.obvelin.jira.ganttchart.project");

	public static void debug(String message) {
		LOG.log(Priority.DEBUG, message);
	}

	/**
	 * @return <code>true</code> if debug is enabled.
	 */
	public static boolean isDebugEnabled() {
		return LOG.isDebugEnabled();
	}

	public static void debugTask(String message, ModuleBase module) {
		LOG.log(Priority.DEBUG, module.getId() + ": " + message);
	}

	/**
	 * The stack trace is logged at DEBUG level, so it is dropped unless debug logging is enabled.
	 */
	public static void logException(Throwable e) {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		e.printStackTrace(new PrintStream(bs));
		debug(bs.toString());
	}

	/**
	 * Log a formated debug information.
	 * 
	 * @param pattern
	 *            The message pattern.
	 * @param arguments
	 *            The pattern arguments.
	 * @see MessageFormat#format(Object[])
	 */
	public static void debugFormat(String pattern, String... arguments) {
		// Standard MessageFormat rules apply: placeholders are {0}, {1} and so on, and single
		// quotes escape text. Arguments are strings, so no number or date formatting takes place.
		MessageFormat mf = new MessageFormat(pattern);
		LOG.log(Priority.DEBUG, mf.format(arguments));
	}

	public static String formatDate(String value) {
		try {
			// The value is read as epoch milliseconds. Non-numeric input returns an error text
			// instead of throwing.
			Timestamp time = new Timestamp(Long.parseLong(value));
			return time.toString();
		} catch (NumberFormatException e) {
			return "Date error: " + value;
		}
	}
}
