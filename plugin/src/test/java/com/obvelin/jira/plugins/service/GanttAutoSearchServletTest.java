/*
 * Calls the autocomplete servlet for users and for groups, and checks that it answers a JSONP
 * callback with a total count and one page of matches.
 */
package com.obvelin.jira.plugins.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GanttAutoSearchServletTest {

	@Test
	public void answersTheMatchingUsersToTheCallback() throws Exception {
		ServletCall.logInAda("{users:[" + ServletCall.ADA + ","
				+ "{name:'bob',displayName:'Bob Lovelace',email:'bob@example.com'},"
				+ "{name:'cy',displayName:'Cy Young',email:'cy@example.com'}],"
				+ "projects:[{key:'DEMO',name:'Demo',lead:'ada'}]}");
		// With start 1 and limit 5 the answer counts two matches, yet it names Lovelace only once.
		ServletCall call = new ServletCall("type", "USER", "query", "Lovelace", "system", "false", "start", "1",
				"limit", "5", "callback", "show");
		String answer = call.get(new GanttAutoSearchServlet());
		assertEquals("text/javascript", call.contentType);
		assertEquals(true, answer.startsWith("show({") && answer.endsWith("});"));
		assertEquals(true, answer.contains("\"totalCount\":\"2\""));
		// Splitting on a token and subtracting one counts its occurrences; this works because the
		// answer ends with "});" and not with the token.
		assertEquals(1, answer.split("Lovelace").length - 1);
	}

	@Test
	public void answersAPageOfTheMatchingGroups() throws Exception {
		ServletCall.logInAda("{users:[" + ServletCall.ADA.replace("}", ",groups:['planners','developers','admins']}") + "]}");
		// planners and developers contain ers but admins does not, so the total is 2, while a
		// limit of 1 yields a single id.
		String answer = new ServletCall("type", "GROUP", "query", "ers", "system", "false", "start", "1", "limit", "1",
				"callback", "show").get(new GanttAutoSearchServlet());
		assertEquals(true, answer.contains("\"totalCount\":\"2\""));
		assertEquals(1, answer.split("\"id\"").length - 1);
	}
}
