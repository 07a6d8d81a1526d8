/*
 * Builds a task tree from six seeded issues and checks its parents and dates. Before each test the
 * stub host is reset and seeded, ada is logged in, the service registry is loaded, and the six
 * issues go to TaskTreeBuilder for one module. Each test reads the resulting registry through
 * task(key).
 */
package com.obvelin.jira.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.atlassian.jira.component.ComponentAccessor;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.data.ScheduleItem;
import com.obvelin.jira.model.JiraTask;
import com.obvelin.jira.model.TaskRegistry;
import com.obvelin.jira.plugins.ServiceRegistry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import stubs.jira.Seed;
import stubs.jira.Store;

public class TaskTreeBuilderTest {

	private TaskRegistry registry;

	/**
	 * DEMO-1 (resolved, due Monday 2024-03-11 17:00, 16 h) is the predecessor of DEMO-2 (FS),
	 * DEMO-4 (SS), DEMO-5 (FF) and DEMO-6 (SF); DEMO-1 and DEMO-2 are in version 1.0, DEMO-3 is a
	 * sub-task of DEMO-2; DEMO-4 and DEMO-5 are in version 2.0, which has only a start. The plan is
	 * built for the project planning module, as the chart loads it.
	 */
	@Before
	public void buildPlan() {
		// Clears the stub host first, otherwise data seeded by an earlier test would remain.
		Store.reset();
		// The original estimate of 57600 s is 16 h, every link runs from a successor to DEMO-1,
		// and DEMO-6 passes no extra fields.
		Seed.load("{users:[{name:'ada',displayName:'Ada',email:'ada@example.com',admin:true}],"
				+ "linkTypes:[" + linkType("Finish-to-Start", "FS") + "," + linkType("Start-to-Start", "SS") + ","
				+ linkType("Finish-to-Finish", "FF") + "," + linkType("Start-to-Finish", "SF") + "],"
				+ "projects:[{key:'DEMO',name:'Demo',lead:'ada',"
				+ "versions:[{name:'1.0',startDate:'2024-03-04',releaseDate:'2024-03-29'},{name:'2.0',startDate:'2024-03-04'}],"
				+ "issues:[" + issue("DEMO-1", "3", "resolution:'1',dueDate:'2024-03-11 17:00:00',originalEstimate:57600,fixVersions:['1.0']")
				+ "," + issue("DEMO-2", "3", "fixVersions:['1.0']") + "," + issue("DEMO-3", "5", "parent:'DEMO-2'")
				+ "," + issue("DEMO-4", "3", "fixVersions:['2.0']") + "," + issue("DEMO-5", "3", "fixVersions:['2.0']")
				+ "," + issue("DEMO-6", "3", "") + "]}],"
				+ "links:[" + link("DEMO-2", "Finish-to-Start") + "," + link("DEMO-4", "Start-to-Start") + ","
				+ link("DEMO-5", "Finish-to-Finish") + "," + link("DEMO-6", "Start-to-Finish") + "]}");
		ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(Store.get().user("ada"));
		ServiceRegistry.getInstance().loadIfNeeded();
		List<ScheduleItem> items = new ArrayList<ScheduleItem>();
		for (int i = 1; i <= 6; i++) {
			items.add(JiraHelper2.getIssueByKey("DEMO-" + i));
		}
		// The issues are passed in key order, DEMO-1 to DEMO-6, and the module comes from the plan
		// model loaded just above.
		registry = new TaskTreeBuilder().buildTaskList(ServiceRegistry.getInstance().getPlanModel().getModule("p-pj"), items);
	}

	/**
	 * Gives a link type whose name has a " Dependency" suffix, so ("Finish-to-Start", "FS") yields
	 * the name 'Finish-to-Start Dependency' with outward 'FS-depends on'. link() appends the same
	 * suffix so that the names match.
	 */
	private static String linkType(String name, String abbreviation) {
		return "{name:'" + name + " Dependency',outward:'" + abbreviation + "-depends on',inward:'is " + abbreviation + "-depended by'}";
	}

	/**
	 * The comma before the extra fields is added only when fields is non-empty, so issue("DEMO-6",
	 * "3", "") still forms a complete entry.
	 */
	private static String issue(String key, String type, String fields) {
		return "{key:'" + key + "',type:'" + type + "',summary:'" + key + "',assignee:'ada',reporter:'ada',"
				+ "created:'2024-03-01'" + (fields.length() > 0 ? "," + fields : "") + "}";
	}

	private static String link(String from, String type) {
		return "{from:'" + from + "',to:'DEMO-1',type:'" + type + " Dependency'}";
	}

	/**
	 * The registry is keyed by the issue's numeric id as a string, not by its key.
	 */
	private JiraTask task(String key) {
		return registry.getTaskById(String.valueOf(JiraHelper2.getIssueByKey(key).getId()));
	}

	private static Calendar march(int day, int hour, int minute, int second) {
		return new GregorianCalendar(2024, Calendar.MARCH, day, hour, minute, second);
	}

	@Test
	public void versionTasksHoldTheirIssuesAndIssuesTheirSubtasks() {
		JiraTask version = registry.getTaskById(task("DEMO-1").getParentId());
		assertEquals("1.0", version.getName());
		assertNull(version.getParentId());
		assertEquals(version.getId(), task("DEMO-2").getParentId());
		assertEquals(task("DEMO-2").getId(), task("DEMO-3").getParentId());
		// Only DEMO-1 and DEMO-2 count, because DEMO-3 hangs under DEMO-2 instead of under the
		// version.
		assertEquals(2, version.getChildtasks().size());
		assertEquals(march(4, 0, 0, 0).getTime(), version.getStartDate().getTime());
		// The version runs from midnight of its start date to 23:59:59 of its release date.
		assertEquals(march(29, 23, 59, 59).getTime(), version.getEndDate().getTime());
	}

	@Test
	public void dependenciesPlaceTheSuccessorAgainstThePredecessor() {
		Calendar predecessorEnd = march(11, 17, 0, 0);
		// Without a start of its own, the predecessor starts its 16 h (two working days) before
		// its end, across the weekend.
		Calendar predecessorStart = march(7, 17, 0, 0);
		// Each link type fixes one edge: FS puts the successor's start at DEMO-1's end, SS start
		// at start, FF end at end, and SF the successor's end at DEMO-1's start.
		assertEquals(predecessorEnd.getTime(), task("DEMO-2").getStartDate().getTime());
		assertEquals(predecessorStart.getTime(), task("DEMO-4").getStartDate().getTime());
		assertEquals(predecessorEnd.getTime(), task("DEMO-5").getEndDate().getTime());
		assertEquals(predecessorStart.getTime(), task("DEMO-6").getEndDate().getTime());
	}

	@Test
	public void aVersionWithOnlyAStartEndsWithItsLastIssue() {
		JiraTask version = registry.getTaskById(task("DEMO-4").getParentId());
		assertEquals("2.0", version.getName());
		// With no release date, the version ends at 11 March 17:00, the end that the FF link pins
		// for DEMO-5.
		assertEquals(march(11, 17, 0, 0).getTime(), version.getEndDate().getTime());
	}
}
