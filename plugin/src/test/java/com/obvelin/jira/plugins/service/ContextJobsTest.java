/*
 * Exercises how module contexts are saved, listed, selected, shared and deleted. Most calls go
 * through GanttResource as one user, while the share and admin servlets are driven as ada, and the
 * results are read back through the page actions. The logged-in user is process-wide state
 * switched by as(), so each check must run after the right user is set; sharedWith and share
 * switch the user themselves. Each test starts from a fresh seed of ada, anna in planners and bob
 * in developers, and names modules by id strings such as p-pj, p-rs and g-pf.
 */
package com.obvelin.jira.plugins.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.atlassian.jira.component.ComponentAccessor;
import com.obvelin.jira.actions.ContextAction;
import com.obvelin.jira.actions.ShareContextAction;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.resourceplanning.ResourcePlanningAction;

import org.junit.Before;
import org.junit.Test;

import stubs.jira.Store;

public class ContextJobsTest {

	/**
	 * One resource instance per test, rebuilt in seed(), serves every REST-style call.
	 */
	private GanttResource rest;

	@Before
	public void seed() {
		// The groups decide the sharing checks: sharing to developers reaches bob but not anna or
		// ada.
		ServletCall.logInAda("{users:[" + ServletCall.ADA
				+ ",{name:'anna',displayName:'Anna',email:'anna@example.com',groups:['planners']}"
				+ ",{name:'bob',displayName:'Bob',email:'bob@example.com',groups:['developers']}]}");
		rest = new GanttResource();
	}

	private static void as(String user) {
		ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(Store.get().user(user));
	}

	/** The contexts of the user's modules, as the user contexts page lists them. */
	private static String contextsOf(String user) {
		return new ContextAction().getModuleContexts(JiraHelper2.getUserHolder(user));
	}

	/** The shared contexts that the resource planning chart offers to the user. */
	private static String sharedWith(String user) {
		// The system data is built for whoever is logged in, so the user is set before the action
		// runs.
		as(user);
		String context = new ResourcePlanningAction().getSystemData();
		// Cutting the text at shareContexts lets callers check the start of that list with
		// startsWith, which shows both its first entry and whether it is empty.
		return context.substring(context.indexOf("shareContexts"));
	}

	private String share(String... namesAndValues) throws Exception {
		// Shares are made as ada, so whichever user was logged in before is replaced.
		as("ada");
		return new ServletCall(namesAndValues).get(new ContextShareServlet());
	}

	@Test
	public void aUserSavesSelectsAndDeletesAContext() {
		as("anna");
		rest.processContextChange("p-pj", "ADD_CONTEXT", "Sprint", null, "{\"assignees\":\"bob\"}");
		// A name that exists is listed once, with the state of the last save.
		rest.processContextChange("p-pj", "ADD_CONTEXT", "Sprint", null, "{\"assignees\":\"ada\"}");
		assertEquals("{\"assignees\":\"ada\"}", rest.loadContext("p-pj", "false", "Sprint"));
		// The list is semicolon-terminated and ends with Default, so Sprint appears in it exactly
		// once.
		assertTrue(contextsOf("anna").contains("\"contexts\":\"Sprint;Default;\""));
		// Another user has neither the context nor the state anna saved in her current one.
		as("bob");
		assertNotFound("Sprint");
		// An empty setting call as bob answers his own name as assignee, not the state anna saved.
		assertTrue(rest.procSettingMode("p-pj", "", "", "").contains("\"assignees\":\"bob\""));

		as("anna");
		// Selecting Sprint makes it anna's current context for the two reads below: with the last
		// flag set the answer holds the saved Sprint state, and with the third flag set it holds
		// anna herself.
		rest.procSettingMode("p-pj", "Sprint", "", "");
		assertTrue(rest.procSettingMode("p-pj", "", "", "true").contains("\"assignees\":\"ada\""));
		assertTrue(rest.procSettingMode("p-pj", "", "true", "").contains("\"assignees\":\"anna\""));

		// Deleting the context removes its name from the list and makes a later load fail with the
		// not-found message.
		rest.processContextChange("p-pj", "DELETE_CONTEXT", "Sprint", null, null);
		assertFalse(contextsOf("anna").contains("Sprint"));
		assertNotFound("Sprint");
	}

	private void assertNotFound(String context) {
		try {
			// The load must throw; fail() catches the case where it returns normally.
			rest.loadContext("p-pj", "false", context);
			fail();
		} catch (RuntimeException e) {
			// The message names the context, so it is compared exactly.
			assertEquals("The context " + context + " was not found.", e.getMessage());
		}
	}

	@Test
	public void anAdminDeletesTheContextsOfAUser() throws Exception {
		as("anna");
		rest.processContextChange("p-pj", "ADD_CONTEXT", "Sprint", null, "{}");
		rest.processContextChange("t-pj", "ADD_CONTEXT", "Review", null, "{}");
		as("ada");
		// Given a module and a context, the admin call removes only that context; given the user
		// alone, it removes all of the user's contexts and leaves the listing empty.
		new ServletCall("user", "anna", "module", "p-pj", "context", "Sprint").get(new ContextServlet());
		assertFalse(contextsOf("anna").contains("Sprint"));
		assertTrue(contextsOf("anna").contains("\"contexts\":\"Review;Default;\""));
		new ServletCall("user", "anna").get(new ContextServlet());
		assertEquals("", contextsOf("anna"));
	}

	@Test
	public void aSharedContextIsSeenByItsUsersAndGroupsOnly() throws Exception {
		as("anna");
		// The true flag saves Team as shared, so its owner sees it checked while bob does not see
		// it yet.
		rest.saveContext("p-rs", "true", "Team", "{\"assignees\":\"anna\"}");
		assertTrue(sharedWith("anna").startsWith("shareContexts\":[{\"context\":\"Team\",\"checked\":true}]"));
		assertTrue(sharedWith("bob").startsWith("shareContexts\":[]"));

		// Team is shared with the developers group and anna is unchecked. She still sees it, but
		// unchecked; bob sees it checked through his group; ada, in neither, sees nothing.
		assertTrue(share("operation", "SAVE_CONTEXT", "moduleId", "p-rs", "context", "Team", "groups",
				"[{\"name\":\"developers\",\"checked\":true}]", "users", "[{\"name\":\"anna\",\"checked\":false}]",
				"nameFilter", "[]").contains("\"groups\":[{\"name\":\"developers\",\"checked\":true}]"));
		assertTrue(new ShareContextAction().getAllModules().contains("developers"));
		assertTrue(sharedWith("anna").startsWith("shareContexts\":[{\"context\":\"Team\",\"checked\":false}]"));
		assertTrue(sharedWith("bob").startsWith("shareContexts\":[{\"context\":\"Team\",\"checked\":true}]"));
		assertTrue(sharedWith("ada").startsWith("shareContexts\":[]"));

		// Its owner saves it again; a user who selects it loads its shared state.
		as("anna");
		// The shared state travels as a JSON string inside data, hence the doubled escapes; the
		// call answers "true".
		assertEquals("true", rest.saveShareContextState("{\"moduleId\":\"p-rs\",\"name\":\"Team\",\"data\":\"{\\\"assignees\\\":\\\"ada\\\"}\"}"));
		as("bob");
		rest.procSettingMode("p-rs", "Team", "", "");
		// Having selected the shared context, bob loads the state anna saved last.
		assertEquals("{\"assignees\":\"ada\"}", rest.loadContext("p-rs", "true", "Team"));

		// Deleting the shared context removes it for the owner and the members alike.
		share("operation", "DEL_CONTEXT", "moduleId", "p-rs", "context", "Team");
		assertTrue(sharedWith("anna").startsWith("shareContexts\":[]"));
		assertTrue(sharedWith("bob").startsWith("shareContexts\":[]"));
	}

	@Test
	public void sharedContextsAreAddedUnsharedAndClearedPerModule() throws Exception {
		// Contexts added through the share servlet are offered to ada, with Monthly listed first.
		share("operation", "ADD_CONTEXT", "moduleId", "p-rs", "context", "Weekly");
		share("operation", "ADD_CONTEXT", "moduleId", "p-rs", "context", "Monthly");
		assertTrue(sharedWith("ada").startsWith("shareContexts\":[{\"context\":\"Monthly\",\"checked\":true},{\"context\":\"Weekly\""));
		// Saving Weekly with the false flag and no data unshares it, so only Monthly is still
		// offered.
		rest.saveContext("p-rs", "false", "Weekly", null);
		assertTrue(sharedWith("ada").startsWith("shareContexts\":[{\"context\":\"Monthly\",\"checked\":true}]"));
		// DEL_MODULE takes the module ids after a semicolon and answers the module with an empty
		// context list.
		assertTrue(share("operation", "DEL_MODULE", "moduleId", ";p-rs").contains(
				"{\"moduleId\":\"p-rs\",\"moduleName\":\"Resource planning\",\"contexts\":[]}"));
		assertTrue(sharedWith("ada").startsWith("shareContexts\":[]"));
		// Once the module has been cleared, changing the owner answers an empty list.
		assertEquals("[]", share("operation", "CHANGE_OWNER", "currentUser", "anna"));
	}

	@Test
	public void anAnonymousVisitorIsOfferedNoSharedContext() {
		as("anna");
		rest.saveContext("p-rs", "true", "Team", "{\"assignees\":\"anna\"}");
		// A null user is offered an empty list even though anna's Team is shared.
		assertTrue(sharedWith(null).startsWith("shareContexts\":[]"));
	}

	@Test
	public void aContextSharedOnThePortfolioGadgetIsOfferedOnIt() throws Exception {
		share("operation", "ADD_CONTEXT", "moduleId", "g-pf", "context", "Weekly");
		// The gadget's answer carries the same shareContexts list as the chart does.
		assertTrue(rest.getGadgetGanttChart("g-pf").contains("\"shareContexts\":[{\"context\":\"Weekly\",\"checked\":true}]"));
	}

	@Test
	public void aModuleIdThatNamesNoModuleAnswersTheModuleList() throws Exception {
		// An unknown module id makes both operations answer the list of modules, which includes
		// p-rs.
		assertTrue(share("operation", "ADD_CONTEXT", "moduleId", "p-gone", "context", "Team").contains("\"moduleId\":\"p-rs\""));
		assertTrue(share("operation", "DEL_CONTEXT", "moduleId", "p-gone", "context", "Team").contains("\"moduleId\":\"p-rs\""));
	}
}
