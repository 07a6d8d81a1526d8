/*
 * Turns an exception into a JSON error string holding message, stackTrace and a fixed error code,
 * optionally appending a guidance hint to the message. The hint is chosen by scanning the
 * exception message for a phrase: "permission " for the permission hint, or the phrase tested by
 * isScreenProblem for the edit or create screen hints. Every builder fills the same three keys in
 * the same way, so a reader can handle any of them alike. getStackTraceText returns just the trace
 * text.
 */
package com.obvelin.jira.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import net.sf.json.JSONObject;

public class ErrorResponses {
	public static final String PERMISSION_HINT = " It seems there is a problem of JIRA permission configuration for Gantt Chart Project. Please contact the support of JIRA or Examplesoft.";
	public static final String EDIT_SCREEN_FIELDS_HINT = " It seems there is a screen problem of project configuration in JIRA. Please make sure the accessibility of the following fields in Edit screen: Assignee, Component/s, Due Date, DueTime, Fix Version/s, PercentDone, Time Tracking and Reporter.";
	public static final String EDIT_SCREEN_FIELDS_HINT_ALT = " It seems there is a screen problem of project configuration in JIRA. Please make sure the accessibility of the following fields in Edit screen: Assignee, Component/s, Due Date, DueTime, Fix Version/s, PercentDone, Time Tracking and Reporter.";
	public static final String CREATE_SCREEN_FIELDS_HINT = " It seems there is a screen problem of project configuration in JIRA. Please make sure the accessibility of the following fields in Create Issue screen: Assignee, Component/s, Due Date, DueTime, Fix Version/s, PercentDone, Time Tracking and Reporter.";

	/**
	 * Build JSON string with permission hint added.
	 * 
	 * @param e
	 *            exception
	 * @return JSON string
	 */
	public static String buildPermissionErrorJson(Exception e) {
		String message = e.getMessage();
		// The trailing space in "permission " means a message containing only "permissions" does
		// not match; a null message skips the hint.
		if (message != null && message.indexOf("permission ") >= 0) {
			message += PERMISSION_HINT;
		}
		JSONObject json = new JSONObject();
		json.put("message", message);

		ByteArrayOutputStream s = new ByteArrayOutputStream();
		// The full stack trace is printed into an in-memory buffer, so the JSON carries the same
		// text printStackTrace would write to the console.
		e.printStackTrace(new PrintStream(s));
		json.put("stackTrace", s.toString());
		json.put("error", "0x543765");
		return json.toString();
	}

	/**
	 * Returns an empty string if closing the streams throws; the caught IOException can only come
	 * from close, because PrintStream does not throw IOException from printing.
	 */
	public static String getStackTraceText(Exception e) {
		String text = "";
		try {
			ByteArrayOutputStream s = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(s);
			e.printStackTrace(ps);
			text = s.toString();
			ps.close();
			s.close();
		} catch (IOException ex) {
		}
		return text;
	}

	public static String buildErrorJson(Exception e) {
		String message = e.getMessage();
		JSONObject json = new JSONObject();
		json.put("message", message);

		ByteArrayOutputStream s = new ByteArrayOutputStream();
		e.printStackTrace(new PrintStream(s));
		json.put("stackTrace", s.toString());
		json.put("error", "0x543765");
		return json.toString();
	}

	/**
	 * A plain substring check on the message; a null message returns false, so the builders can
	 * pass getMessage() straight in without a null check.
	 */
	public static boolean isScreenProblem(String message) {
		return message != null && message.indexOf("cannot be set. It is not on the appropriate screen") >= 0;
	}

	public static String buildEditScreenErrorJson(Exception e) {
		String message = e.getMessage();
		if (isScreenProblem(message)) {
			message += EDIT_SCREEN_FIELDS_HINT;
		}
		JSONObject json = new JSONObject();
		json.put("message", message);

		ByteArrayOutputStream s = new ByteArrayOutputStream();
		e.printStackTrace(new PrintStream(s));
		json.put("stackTrace", s.toString());
		json.put("error", "0x543765");
		return json.toString();
	}

	/**
	 * Follows the same steps as buildEditScreenErrorJson, but appends EDIT_SCREEN_FIELDS_HINT_ALT
	 * when isScreenProblem matches.
	 */
	public static String buildEditScreenErrorJsonAlt(Exception e) {
		String message = e.getMessage();
		if (isScreenProblem(message)) {
			message += EDIT_SCREEN_FIELDS_HINT_ALT;
		}
		JSONObject json = new JSONObject();
		json.put("message", message);

		ByteArrayOutputStream s = new ByteArrayOutputStream();
		e.printStackTrace(new PrintStream(s));
		json.put("stackTrace", s.toString());
		json.put("error", "0x543765");
		return json.toString();
	}

	/**
	 * Same steps again, appending the Create Issue screen hint when isScreenProblem matches.
	 */
	public static String buildCreateScreenErrorJson(Exception e) {
		String message = e.getMessage();
		if (isScreenProblem(message)) {
			message += CREATE_SCREEN_FIELDS_HINT;
		}
		JSONObject json = new JSONObject();
		json.put("message", message);

		ByteArrayOutputStream s = new ByteArrayOutputStream();
		e.printStackTrace(new PrintStream(s));
		json.put("stackTrace", s.toString());
		json.put("error", "0x543765");
		return json.toString();
	}

}
