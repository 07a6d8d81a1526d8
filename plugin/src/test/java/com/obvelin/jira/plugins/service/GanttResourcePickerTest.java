/*
 * Tests the chart's picker and editing endpoints of GanttResource against a freshly seeded store.
 * Each test starts from RestSeed.seed() and keeps the DEMO and OPS project ids as strings. Each
 * test calls a resource method directly, then checks the returned string or JSON, or reads the
 * result back through ComponentAccessor managers. Unknown keys and ids (NOPE, 99999) are mixed in
 * with real ones to check that they give empty answers or are left out rather than failing the
 * call.
 */
package com.obvelin.jira.plugins.service;

import static com.obvelin.jira.plugins.service.RestSeed.issue;
import static com.obvelin.jira.plugins.service.RestSeed.project;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.version.Version;
import com.obvelin.jira.plugins.CalendarJsonUtil;
import com.obvelin.jira.plugins.ServiceRegistry;

import java.util.Arrays;

import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.ofbiz.core.entity.GenericValue;

/** The jobs behind the chart's pickers and its version and component editing, unlicensed. */
public class GanttResourcePickerTest {

	/**
	 * Held per test instance, and JUnit 4 builds a new instance for each test method, so no
	 * resource state carries over between tests.
	 */
	private final GanttResource resource = new GanttResource();
	/**
	 * Project ids as decimal strings, because the resource methods take ids as strings; they are
	 * filled by seed() before every test.
	 */
	private String demo;
	private String ops;

	@Before
	public void seed() {
		// The seed must come first because project() looks up the projects it creates.
		RestSeed.seed();
		demo = project("DEMO");
		ops = project("OPS");
	}

	/**
	 * Linear search by exact name over the project's versions, where project must parse as a Long
	 * id; the null result on no match is how the delete test proves the version is gone.
	 */
	private static Version version(String project, String name) {
		for (Version version : ComponentAccessor.getVersionManager().getVersions(Long.valueOf(project))) {
			if (version.getName().equals(name)) {
				return version;
			}
		}
		return null;
	}

	@Test
	public void createComponentAddsItToTheProject() {
		// The answer is the new component's id as a string, which is parsed back to a Long to
		// fetch the stored entity and check its project, name, description and lead.
		String id = resource.createComponent("p-pj", "DEMO", "-1", "Docs", "1", "Manuals", "true", "bob");
		GenericValue component = ComponentAccessor.getComponentOfType(ProjectComponentManager.class).find(Long.valueOf(id))
				.getGenericValue();
		assertEquals(Long.valueOf(demo), component.getLong("project"));
		assertEquals("Docs", component.getString("name"));
		assertEquals("Manuals", component.getString("description"));
		assertEquals("bob", component.getString("lead"));
		// An unknown project key gives an empty string instead of an id, and no exception.
		assertEquals("", resource.createComponent("p-pj", "NOPE", "-1", "Docs", "1", "", "false", "bob"));
	}

	@Test
	public void deleteVersionTakesItOffTheProjectAndItsIssues() {
		// deleteVersion answers an empty string whether or not anything was deleted, as the 99999
		// call shows, so the removal is checked through version() and the issue instead.
		assertEquals("", resource.deleteVersion("p-pj", "" + version(demo, "1.0").getId()));
		assertEquals(null, version(demo, "1.0"));
		// Deleting the version also strips it from the fix versions of DEMO-1, which carried it.
		assertTrue(issue("DEMO-1").getFixVersions().isEmpty());
		assertEquals("", resource.deleteVersion("p-pj", "99999"));
	}

	@Test
	public void createVersionAddsTheVersionsListed() {
		// One JSON body lists several versions. The answer is each created id followed by ";", in
		// the order listed, for example "id3.0;idQ2;". The release date is sent as epoch
		// milliseconds.
		String answer = resource.createVersion("{\"moduleId\":\"p-pj\",\"showEmptyGroupByEnable\":\"false\",\"versions\":["
				+ "{\"projectKey\":\"DEMO\",\"versionName\":\"3.0\",\"parentVersion\":\"-1\",\"startDate\":\"\","
				+ "\"endDate\":\"\",\"releaseDate\":\"" + RestSeed.march(29, 0) + "\",\"description\":\"Later\"},"
				+ "{\"projectKey\":\"OPS\",\"versionName\":\"Q2\",\"parentVersion\":\"-1\",\"startDate\":\"\","
				+ "\"endDate\":\"\",\"releaseDate\":\"\",\"description\":\"\"}]}");
		Version created = version(demo, "3.0");
		assertEquals(created.getId() + ";" + version(ops, "Q2").getId() + ";", answer);
		assertEquals(RestSeed.march(29, 0), created.getReleaseDate().getTime());
		assertEquals("Later", created.getDescription());
		// A version for an unknown project still adds its ";" but with no id before it, so one
		// such entry answers ";".
		assertEquals(";", resource.createVersion("{\"moduleId\":\"p-pj\",\"showEmptyGroupByEnable\":\"false\",\"versions\":["
				+ "{\"projectKey\":\"NOPE\",\"versionName\":\"1\",\"parentVersion\":\"-1\",\"startDate\":\"\","
				+ "\"endDate\":\"\",\"releaseDate\":\"\",\"description\":\"\"}]}"));
	}

	@Test
	public void allAssigneesGivesTheProgressOfEveryProject() {
		// The answer is keyed by project id, each with a done percentage; OPS, with nothing done,
		// still appears with 0.
		assertEquals("{\"" + demo + "\":{\"done\":25},\"" + ops + "\":{\"done\":0}}", resource.allAssignees("p-pj"));
	}

	@Test
	public void getAllCustomFieldsListsTheProjectsFieldsButThePluginsOwn() {
		// Takes comma-separated project ids, ignores the unknown 99999, and leaves out the
		// plugin's own PercentDone and Units fields.
		String answer = resource.getAllCustomFields(demo + ",99999");
		assertTrue(answer, answer.startsWith("[{\"id\":\"customfield_") && answer.contains("\"name\":\"Start Date\""));
		assertTrue(answer, !answer.contains("PercentDone") && !answer.contains("Units"));
	}

	@Test
	public void getAssigneesListsTheAssignableUsersOfEachProject() {
		// The map has two entries because the unknown 99999 gets no key.
		JSONObject answer = JSONObject.fromObject(resource.getAssignees(demo + "," + ops + ",99999"));
		assertEquals(2, answer.size());
		// Each user has a display name, login id and jiraGroup, which is empty for Bob.
		assertEquals("[{\"name\":\"Ada\",\"id\":\"ada\",\"jiraGroup\":\"jira-administrators\"},"
				+ "{\"name\":\"Bob\",\"id\":\"bob\",\"jiraGroup\":\"\"}]", answer.getString(demo));
	}

	@Test
	public void getVersionsGivesAllOrTheUnreleasedVersionsWithTheirDates() {
		// With "true", every version is listed: DEMO has two and OPS has none, which still gives
		// an empty array.
		JSONObject all = JSONObject.fromObject(resource.getVersions(demo + "," + ops + ",99999", "true", "LOCAL"));
		assertEquals("[]", all.getString(ops));
		assertEquals(2, all.getJSONArray(demo).size());
		// Both versions become fix versions of DEMO-1, so the 2.0 entry below gets a done value
		// from that issue.
		MutableIssue design = issue("DEMO-1");
		design.setFixVersions(Arrays.asList(version(demo, "1.0"), version(demo, "2.0")));
		ComponentAccessor.getIssueManager().updateIssue(null, design, EventDispatchOption.ISSUE_UPDATED, false);
		// With "false", only unreleased versions are listed, so 2.0 is the first in DEMO's array.
		// Its id has a "V" prefix, and StartDate and EndDate are epoch milliseconds.
		assertEquals("{\"name\":\"2.0\",\"id\":\"V" + version(demo, "2.0").getId() + "\",\"released\":false,\"done\":50,"
				+ "\"StartDate\":" + RestSeed.march(11, 0) + ",\"EndDate\":" + RestSeed.march(29, 0)
				+ ",\"Duration\":518400,\"Dur\":\"3w 3d\",\"Flags\":3,\"Scheduled\":\"Fixed\"}",
				JSONObject.fromObject(resource.getVersions(demo, "false", "GLOBAL")).getJSONArray(demo).getString(0));
	}

	@Test
	public void getAssigneesTakesIdsSpacedAfterTheCommaAndGetVersionsNeedsNoAllParameter() {
		// Ids separated by ", " are still split correctly, so OPS gets its own key.
		assertTrue(JSONObject.fromObject(resource.getAssignees(demo + ", " + ops)).has(ops));
		// A null all parameter lists only one of DEMO's two versions, not every version as "true"
		// does.
		assertEquals(1, JSONObject.fromObject(resource.getVersions(demo, null, "LOCAL")).getJSONArray(demo).size());
	}

	@Test
	public void getComponentsListsTheComponentsOfEachProject() {
		// Expected component ids are taken from the issues that carry them: API is on DEMO-2 and
		// UI is on DEMO-1.
		assertEquals("{\"" + demo + "\":[{\"name\":\"API\",\"id\":\"" + issue("DEMO-2").getComponentObjects().iterator().next().getId()
				+ "\"},{\"name\":\"UI\",\"id\":\"" + issue("DEMO-1").getComponentObjects().iterator().next().getId() + "\"}],\""
				+ ops + "\":[]}", resource.getComponents(demo + "," + ops + ",99999", "LOCAL"));
	}

	@Test
	public void getCalendarGivesAUsersOwnWorkingCalendar() {
		// Bob's calendar is stored through CalendarJsonUtil first. getCalendar then answers it
		// keyed by the user, with weekends as numbers, inherit flags as booleans and a
		// nonWorkingColor that the input never set.
		CalendarJsonUtil.applyCalendarJson(ServiceRegistry.getInstance().getProject("bob"), JSONObject.fromObject(
				"{workingDays:'',nonWorkingDays:'',weekendInherit:'false',weekends:'5,6',dailyInherit:'false',"
						+ "dailyScheduleString:'9:00-13:00',parentId:''}"));
		assertEquals("{\"bob\":{\"parentId\":\"\",\"nonWorkingColor\":\"F4F4F4;100\",\"weekendInherit\":false,"
				+ "\"weekends\":[5,6],\"dailyInherit\":false,\"dailyScheduleString\":\"9:00-13:00\"}}", resource.getCalendar("bob"));
		// A user without a calendar of their own gets an empty string, not an empty object.
		assertEquals("", resource.getCalendar("ada"));
	}
}
