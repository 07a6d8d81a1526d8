/*
 * Drives the chart page actions for seeded data with anna as the page user. Each test builds
 * actions, calls doSuccess where the host would, and reads the query, Gantt data, system data or
 * licence getters that the view uses. Charts.logIn switches the user between actions.
 */
package com.obvelin.jira.plugins.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.MutableIssue;
import com.obvelin.jira.portfoliotracking.PortfolioTrackingAction;
import com.obvelin.jira.project.ProjectPortfolioAction;
import com.obvelin.jira.reportertracking.ReporterTrackingAction;
import com.obvelin.jira.resourceplanning.ResourcePlanningAction;
import com.obvelin.jira.resourcetracking.ResourceTrackingAction;
import com.obvelin.jira.teamschedule.TeamScheduleAction;

import java.sql.Timestamp;

import org.junit.Before;
import org.junit.Test;

import stubs.jira.Store;

/** The chart pages as the host renders them: doSuccess, then the getters of the view. */
public class ChartPagesTest {

	@Before
	public void seed() {
		Charts.seed("anna");
	}

	@Test
	public void resourcePagesChartTheIssuesDueFromFourWeeksAgo() {
		ResourceTrackingAction tracking = new ResourceTrackingAction();
		assertEquals("success", tracking.doSuccess());
		// The tracking query starts with a lower bound on the due date.
		assertTrue(tracking.getQuery(), tracking.getQuery().startsWith("((duedate >= '"));
		// No seeded issue falls inside that due-date range yet, so the data holds no tasks and no
		// links.
		assertEquals("{\"tasks\":[],\"links\":[],\"taskCount\":0}", tracking.getGanttData());
		MutableIssue issue = ComponentAccessor.getIssueManager().getIssueObject("WEB-3");
		// Setting WEB-3's due date to now and saving it through the issue manager moves it into
		// the range. A new action is built to read the change.
		issue.setDueDate(new Timestamp(System.currentTimeMillis()));
		ComponentAccessor.getIssueManager().updateIssue(Store.get().user("anna"), issue, EventDispatchOption.ISSUE_UPDATED, false);
		assertTrue(new ResourceTrackingAction().getGanttData().contains("\"IssueKey\":\"WEB-3\""));

		ResourcePlanningAction planning = new ResourcePlanningAction();
		assertTrue(planning.getQuery(), planning.getQuery().startsWith("(assignee = \"anna\") AND ((duedate >= '"));
		// The planning chart, whose query also filters on assignee anna, leaves WEB-3 out.
		assertFalse(planning.getGanttData().contains("WEB-3"));
	}

	@Test
	public void reporterAndTeamPagesQueryTheIssuesOfTheUserOnThePage() {
		ReporterTrackingAction reporter = new ReporterTrackingAction();
		assertEquals("success", reporter.doSuccess());
		assertTrue(reporter.getQuery(), reporter.getQuery().startsWith("(reporter = \"anna\")"));
		Charts.logIn("ada");
		// The team query follows whoever is logged in when the action is built.
		assertTrue(new TeamScheduleAction().getQuery().startsWith("(assignee = \"ada\")"));
		Charts.logIn("anna");
		TeamScheduleAction team = new TeamScheduleAction();
		assertTrue(team.getQuery(), team.getQuery().startsWith("(assignee = \"anna\")"));
		// The system data opens with the module id p-ts and the current user.
		assertTrue(team.getSystemData(), team.getSystemData().startsWith("{\"moduleId\":\"p-ts\",\"cts\":0,\"currentUser\":\"anna\""));
	}

	@Test
	public void portfolioPagesWaitForChosenProjectsAndShowTheLicenceState() {
		ProjectPortfolioAction portfolio = new ProjectPortfolioAction();
		assertEquals("success", portfolio.doSuccess());
		// Without chosen projects the portfolio query is empty.
		assertEquals("", portfolio.getQuery());
		PortfolioTrackingAction tracking = new PortfolioTrackingAction();
		assertFalse(tracking.isValid() || tracking.isActivated() || tracking.isUserInList());
		assertTrue(tracking.isFreeUser());
		// With no licence the tracking page reports a free user and -1 remaining days.
		assertEquals(-1, tracking.getRemainDays());
	}
}
