/*
 * Tests chart loading for each module: Charts.load drives GanttResource.loadChart, Charts.tree
 * renders versions and issues as nested keys such as "1.0[WEB-1[WEB-2]]", and Charts.task picks
 * out one task's fields. Each test starts from Charts.seed("anna"), and Charts.logIn changes the
 * user in mid-test to show which issues each chart kind selects per user. The stub store from
 * Store.get() adds worklogs, agile version dates, sprints and filters. Module ids that name no
 * chart and calls with no project key answer "[]".
 */
package com.obvelin.jira.plugins.service;

import static com.obvelin.jira.plugins.service.Charts.load;
import static com.obvelin.jira.plugins.service.Charts.task;
import static com.obvelin.jira.plugins.service.Charts.tree;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;

import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.Test;

import stubs.jira.Store;

/** The chart loads of every module, unlicensed, and the gadget calls getGadgetGanttChart and procKeepAlive. */
public class GanttResourceTest {

	@Before
	public void seed() {
		Charts.seed("anna");
	}

	/**
	 * Builds the moduleData context that names one project by its id wrapped in semicolons, as the
	 * portfolio and gadget loads below take it.
	 */
	private static String projectsContext(String key) {
		return "{\"projects\":\";" + ComponentAccessor.getProjectManager().getProjectObjByKey(key).getId() + ";\"}";
	}

	@Test
	public void timePlanShowsTheUsersOwnIssuesWithTheirParents() {
		// Anna sees only her own WEB-1 under 1.0, while Bob's plan adds his sub-task and WEB-3
		// with their parents.
		assertEquals("1.0[WEB-1] 1.1", tree(load("p-pj", "WEB", "", false)));
		Charts.logIn("bob");
		assertEquals("1.0[WEB-1[WEB-2]] 1.1[WEB-3]", tree(load("p-pj", "WEB", "", false)));
	}

	@Test
	public void timeTrackingShowsTheProjectsIssuesDueInTheRange() {
		JSONObject chart = load("t-pj", "WEB", "", true);
		assertEquals("1.0[WEB-1[WEB-2]] 1.1[WEB-3]", tree(chart));
		assertEquals("WEB-1", task(chart, "WEB-3").getString("Predecessors"));
		assertEquals("{\"moduleId\":\"t-pj\",\"cts\":0,\"cacheEnabled\":true}", chart.getString("systemData"));
		assertEquals("OPS-1", tree(load("t-pj", "OPS", "", false)));
		// Loading again with the extra time argument leaves only WEB-3 in the chart, under 1.1,
		// while both versions still appear.
		assertEquals("1.0 1.1[WEB-3]", tree(load("t-pj", "WEB", "", false, Charts.time(2024, 3, 1))));
	}

	@Test
	public void aWorklogWithoutAStartDateLeavesTheChartWhole() {
		Long id = ComponentAccessor.getIssueManager().getIssueObject("OPS-1").getId();
		// One worklog has a date and one has null, and the chart must still show OPS-1 rather than
		// fail.
		Store.get().addWorklog(id, "anna", "", new java.util.Date(Charts.time(2024, 1, 10)), 3600);
		Store.get().addWorklog(id, "anna", "", null, 3600);
		assertEquals("OPS-1", tree(load("t-pj", "OPS", "", false)));
	}

	@Test
	public void aProjectKeyThatNamesNoProjectStillGivesTheSystemData() {
		assertEquals("{\"moduleId\":\"t-pj\",\"cts\":0,\"cacheEnabled\":true}",
				load("t-pj", "NOPE", "", true).getString("systemData"));
	}

	@Test
	public void aChartWithoutAProjectKeyAnswersNoTasks() {
		// Without a project key the answer is a bare "[]", with not even a chart object.
		assertEquals("[]", new GanttResource().loadChart("{moduleId:'p-pj',moduleData:'',init:'true'}"));
	}

	@Test
	public void parentsAndVersionsRollUpTheDurationAndProgressOfTheirTasks() {
		JSONObject chart = load("t-pj", "WEB", "", false);
		// WEB-1: 8 h spent and 8 h left of its own, its sub-task 8 h left: 8 h done of 24 h.
		assertEquals(86400, task(chart, "WEB-1").getLong("Duration"));
		// 8 h of 24 h is 33.3 %, which appears as 33; the 86400 seconds above are the same 24 h.
		assertEquals(33, task(chart, "WEB-1").getInt("PercentDone"));
		// Each version's Duration equals the 86400 seconds of the tasks it holds, as traced for
		// WEB-1.
		assertEquals(86400, task(chart, "1.0").getLong("Duration"));
		assertEquals(86400, task(chart, "1.1").getLong("Duration"));
		// A task's EndDate is the last second of its due day: midnight plus 86399000 ms, that is
		// 23:59:59.
		assertEquals(Charts.time(2024, 3, 22) + 86399000, task(chart, "WEB-3").getLong("EndDate"));
		assertEquals(Charts.time(2024, 2, 19), task(chart, "1.1").getLong("StartDate"));
	}

	@Test
	public void theAgileAddOnsVersionDatesWidenItsProjectsVersions() {
		Long version = ComponentAccessor.getVersionManager().getVersions(
				ComponentAccessor.getProjectManager().getProjectObjByKey("WEB").getId()).get(1).getId();
		// Version index 1 of WEB is 1.1. An agile start date earlier than its tasks moves its
		// StartDate from the 19th back to the 5th.
		Store.get().setAgileVersionDate(version, true, new java.util.Date(Charts.time(2024, 2, 5)));
		assertEquals(Charts.time(2024, 2, 5), task(load("t-pj", "WEB", "", false), "1.1").getLong("StartDate"));
	}

	@Test
	public void reportShowsTheIssuesTheUserReported() {
		assertEquals("1.0[WEB-1[WEB-2]] 1.1[WEB-3]", tree(load("r-pj", "WEB", "", false)));
		Charts.logIn("ada");
		assertEquals("1.0[WEB-1] 1.1", tree(load("r-pj", "WEB", "", false)));
	}

	@Test
	public void sprintPlanGivesEachTaskItsSprints() {
		Charts.logIn("bob");
		JSONObject chart = load("p-sp", "WEB", "", false);
		// The Sprint field holds the sprint's id as a string, and an empty string for a task in no
		// sprint.
		assertEquals("" + Store.get().sprint("Sprint 1").getId(), task(chart, "WEB-3").getString("Sprint"));
		assertEquals("", task(chart, "WEB-2").getString("Sprint"));
	}

	@Test
	public void portfoliosShowTheChosenProjectsOrTheSavedFilter() {
		// A portfolio with neither chosen projects nor a filter shows nothing.
		assertEquals("", tree(load("p-pf", "", "", false)));
		assertEquals("OPS-1", tree(load("p-pf", "", projectsContext("OPS"), false)));
		// The filter context names anna's first owned saved filter by id under namedFilter.
		String filter = "{\"namedFilter\":\"" + Store.get().component(com.atlassian.jira.bc.filter.SearchRequestService.class)
				.getOwnedFilters(Store.get().user("anna")).iterator().next().getId() + "\"}";
		assertEquals("1.0[WEB-1[WEB-2]] 1.1[WEB-3]", tree(load("t-pf", "", filter, false)));
	}

	@Test
	public void resourceChartsShowTheUsersOrEveryonesIssuesInAllProjects() {
		// The p-rs chart keeps anna's own issues, while t-rs shows every issue, each across WEB
		// and OPS.
		assertEquals("1.0[WEB-1] 1.1 OPS-1", tree(load("p-rs", "", "", false)));
		assertEquals("1.0[WEB-1[WEB-2]] 1.1[WEB-3] OPS-1", tree(load("t-rs", "", "", false)));
	}

	@Test
	public void reporterTrackingShowsTheUsersReportedIssuesInAllProjects() {
		Charts.logIn("bob");
		assertEquals("OPS-1", tree(load("r-tr", "", "", false)));
	}

	@Test
	public void gadgetsLoadTheirChartWithTheLicenceState() {
		JSONObject chart = load("g-pf1", "", projectsContext("OPS"), false);
		assertEquals("OPS-1", tree(chart));
		// The gadget chart carries a valid flag, which is false here because no licence is
		// granted.
		assertFalse(chart.getBoolean("valid"));
		assertEquals("1.0[WEB-1[WEB-2]] 1.1[WEB-3] OPS-1", tree(load("g-rs1", "", "", false)));
		assertEquals("[]", new GanttResource().loadChart("{moduleId:'x-yz',moduleData:'',init:'false'}"));
		assertEquals("[]", new GanttResource().loadChart("{moduleId:'g-xx',moduleData:'',init:'false'}"));
	}

	@Test
	public void gadgetStatusIsGivenForGadgetsOnly() {
		// A gadget id answers allowed true and activated false, a non-gadget id answers "", and
		// keep-alive answers "[]".
		JSONObject status = JSONObject.fromObject(new GanttResource().getGadgetGanttChart("g-rs2"));
		assertTrue(status.getBoolean("allowed"));
		assertFalse(status.getBoolean("activated"));
		assertEquals("", new GanttResource().getGadgetGanttChart("t-rs"));
		assertEquals("[]", new GanttResource().procKeepAlive("g-rs2"));
	}
}
