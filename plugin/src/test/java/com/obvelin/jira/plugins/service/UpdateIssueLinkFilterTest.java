/*
 * Checks that UpdateIssueLinkFilter, given link-page requests that link DEMO-1 to another issue,
 * drops the cached tasks of both ends of a parent-child link and keeps all other entries. It also
 * checks that a 'blocks' link leaves the cache as it was, and that each request still goes down
 * the filter chain. The link helper builds each request, and its chain counts calls in passedOn.
 */
package com.obvelin.jira.plugins.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.atlassian.jira.component.ComponentAccessor;
import com.obvelin.jira.model.JiraTask;
import com.obvelin.jira.model.TaskCloneCache;
import com.obvelin.jira.plugins.ServiceRegistry;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class UpdateIssueLinkFilterTest {
	/**
	 * Counts the calls that reach the chain. It is an instance field, so JUnit's fresh instance
	 * per test method starts it at zero.
	 */
	private int passedOn;

	/** DEMO-1, DEMO-2 and DEMO-3 stand alone, each with a cached task. */
	@Test
	public void linkingAParentAndChildClearsTheCachedTasksOfBoth() throws Exception {
		// Gives logInAda one user, a Parent-Child link type whose outward text is sent below, and
		// a DEMO project with DEMO-1 to DEMO-3.
		ServletCall.logInAda("{users:[" + ServletCall.ADA + "],"
				+ "linkTypes:[{name:'Parent-Child',outward:'is parent task of',inward:'is child task of'}],"
				+ "projects:[{key:'DEMO',name:'Demo',lead:'ada',issues:[" + GanttIssueEventListenerTest.issue("DEMO-1") + ","
				+ GanttIssueEventListenerTest.issue("DEMO-2") + "," + GanttIssueEventListenerTest.issue("DEMO-3") + "]}]}");
		// Caches a task for each of the three issues, so a null below can only come from the
		// filter.
		TaskCloneCache cache = ServiceRegistry.getInstance().getTaskModel();
		for (int i = 1; i <= 3; i++) {
			cache.cacheTree(GanttIssueEventListenerTest.task(i));
		}
		// A 'blocks' link is not parent-child, so DEMO-1's entry must survive it.
		link("DEMO-2", "blocks");
		assertNotNull(cache.restoreTime(GanttIssueEventListenerTest.id(1), new JiraTask(null)));
		// The outward Parent-Child text makes DEMO-1 the parent of DEMO-2, so both entries go
		// while DEMO-3's stays.
		link("DEMO-2", "is parent task of");
		assertNull(cache.restoreTime(GanttIssueEventListenerTest.id(1), new JiraTask(null)));
		assertNull(cache.restoreTime(GanttIssueEventListenerTest.id(2), new JiraTask(null)));
		assertNotNull(cache.restoreTime(GanttIssueEventListenerTest.id(3), new JiraTask(null)));
		// The filter passed on both requests, not only the parent-child one.
		assertEquals(2, passedOn);
		// DEMO-9 is none of the set-up issues, yet the request must still reach the chain without
		// an exception.
		link("DEMO-9", "is parent task of");
		assertEquals(3, passedOn);
	}

	/** Jira's link page, linking DEMO-1 to the given key with the given link description. */
	private void link(String linkKey, String linkDesc) throws Exception {
		// id carries DEMO-1's issue id, linkKey the other end and linkDesc the link text.
		ServletCall call = new ServletCall("id", GanttIssueEventListenerTest.id(1), "linkKey", linkKey, "linkDesc", linkDesc);
		call.uri = "/secure/LinkExistingIssue.jspa";
		// Request and response are ServletCall proxies; the chain writes nothing and only counts.
		new UpdateIssueLinkFilter().doFilter(call.proxy(HttpServletRequest.class), call.proxy(HttpServletResponse.class),
				new FilterChain() {
					public void doFilter(ServletRequest request, ServletResponse response) {
						passedOn++;
					}
				});
	}
}
