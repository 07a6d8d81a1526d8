/*
 * Drives each editing call of GanttResource against the RestSeed data and checks the issues,
 * fields and links it leaves behind, as well as the JSON it answers. The helpers read a custom
 * field by name, list an issue's outward links as Type>Key, and assemble request JSON in which
 * text() quotes values and other values go in raw. Dependency links run from successor to
 * predecessor, so links("DEMO-4") shows what DEMO-4 depends on. Refused or unknown input is
 * checked by a marker string in the answer, and expected estimates use eight-hour days of 28800 s.
 */
package com.obvelin.jira.plugins.service;

import static com.obvelin.jira.plugins.service.RestSeed.id;
import static com.obvelin.jira.plugins.service.RestSeed.issue;
import static com.obvelin.jira.plugins.service.RestSeed.march;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.AbstractIssueEventListener;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.link.IssueLink;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TestLicence;
import com.obvelin.jira.plugins.UserIssueTimeType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.ofbiz.core.entity.GenericValue;

import stubs.jira.Store;

/** The jobs that edit and schedule tasks from the chart, as the chart calls them (licensed, start field "Start Date"). */
public class GanttResourceEditTest {

	/**
	 * One resource instance serves every call in a test.
	 */
	private final GanttResource resource = new GanttResource();

	@Before
	public void seed() {
		RestSeed.seed();
		TestLicence.grant();
		// Naming the start field here makes date changes go to the Start Date custom field that
		// the tests read back.
		ServiceRegistry.getInstance().getConfig().setCustomStart("Start Date");
	}

	private static Object value(String key, String field) {
		CustomField customField = ComponentAccessor.getCustomFieldManager().getCustomFieldObjectByName(field);
		return issue(key).getCustomFieldValue(customField);
	}

	private static String links(String key) {
		String result = "";
		// Links are listed in the order the manager returns them, so checks on two links depend on
		// that order.
		for (IssueLink link : ComponentAccessor.getIssueLinkManager().getOutwardLinks(issue(key).getId())) {
			result += link.getIssueLinkType().getName() + ">" + link.getDestinationObject().getKey() + " ";
		}
		return result.trim();
	}

	private static String json(String... namesAndValues) {
		String result = "{";
		for (int i = 0; i < namesAndValues.length; i += 2) {
			// Values go in unquoted, so callers pass text() for strings and raw text for numbers
			// or nested JSON.
			result += (i > 0 ? "," : "") + "\"" + namesAndValues[i] + "\":" + namesAndValues[i + 1];
		}
		return result + "}";
	}

	private static String text(String value) {
		return "\"" + value + "\"";
	}

	@Test
	public void resizeTaskEndsTheIssueAndEstimatesTheWorkBetween() {
		// The start and end span three days, so the estimate becomes three working days of 28800
		// s, which is 86400.
		String answer = resource.resizeTask("p-pj", id("DEMO-2"), "" + march(18, 8), "" + march(20, 18), "", "");
		assertEquals(march(20, 18), issue("DEMO-2").getDueDate().getTime());
		assertEquals(march(18, 8), ((Date) value("DEMO-2", "Start Date")).getTime());
		assertEquals(Long.valueOf(86400), issue("DEMO-2").getEstimate());
		assertTrue(answer, answer.contains("\"EndDate\":" + march(20, 18)));
		// An unknown task id answers the marker instead of a task.
		assertTrue(resource.resizeTask("p-pj", "99999", "1", "2", "", "").contains("0x543765"));
	}

	@Test
	public void dragTaskFixesOrFreesTheDates() {
		// Fixed writes both dates, Auto clears them, and Frozen is refused.
		resource.dragTask("p-pj", id("DEMO-4"), "" + march(11, 8), "" + march(12, 18), "Fixed");
		assertEquals(march(12, 18), issue("DEMO-4").getDueDate().getTime());
		assertEquals(march(11, 8), ((Date) value("DEMO-4", "Start Date")).getTime());
		String answer = resource.dragTask("p-pj", id("DEMO-4"), "", "", "Auto");
		assertNull(issue("DEMO-4").getDueDate());
		assertNull(value("DEMO-4", "Start Date"));
		assertTrue(answer, answer.contains("\"Scheduled\":\"Auto\""));
		assertTrue(resource.dragTask("p-pj", id("DEMO-4"), "", "", "Frozen").contains("0x543765"));
	}

	@Test
	public void resizeProgressbarStoresPercentDone() {
		String answer = resource.resizeProgressbar("p-pj", id("DEMO-2"), "40");
		// The percent is stored as a double, 40.0, in the PercentDone field.
		assertEquals(40.0, value("DEMO-2", "PercentDone"));
		assertTrue(answer, answer.contains("\"PercentDone\":40"));
	}

	@Test
	public void updateChartFieldChangesTheFieldItNames() {
		// Each operation names a field and passes its value under a key of its own, such as
		// summary or responsible.
		resource.updateChartField(json("moduleId", text("p-pj"), "operation", text("Name"), "taskId", text(id("DEMO-2")),
				"summary", text("Build it")));
		resource.updateChartField(json("moduleId", text("p-pj"), "operation", text("Responsible"), "taskId",
				text(id("DEMO-2")), "responsible", text("ada")));
		resource.updateChartField(json("moduleId", text("p-pj"), "operation", text("Priority"), "taskId",
				text(id("DEMO-2")), "priority", text("1")));
		// The status moves from 1 to 3 through a workflow transition.
		resource.updateChartField(json("moduleId", text("p-pj"), "operation", text("Status"), "taskId",
				text(id("DEMO-2")), "status", text("3"), "oldstatus", text("1")));
		resource.updateChartField(json("moduleId", text("p-pj"), "operation", text("Units"), "taskId",
				text(id("DEMO-2")), "units", text("50")));
		// A custom field is named by its numeric id, which serves both as the operation and as the
		// key of its value.
		String start = "" + ComponentAccessor.getCustomFieldManager().getCustomFieldObjectByName("Start Date").getIdAsLong();
		resource.updateChartField(json("moduleId", text("p-pj"), "operation", text(start), "taskId", text(id("DEMO-2")),
				start, text("" + march(18, 0))));
		MutableIssue issue = issue("DEMO-2");
		assertEquals("Build it", issue.getSummary());
		assertEquals("ada", issue.getAssigneeId());
		assertEquals("1", issue.getPriorityObject().getId());
		assertEquals("3", issue.getStatusObject().getId());
		// Changing the fields keeps the issue key.
		assertEquals("DEMO-2", issue.getKey());
		assertEquals(50.0, value("DEMO-2", "Units"));
		assertEquals(march(18, 0), ((Date) value("DEMO-2", "Start Date")).getTime());
	}

	@Test
	public void updateChartFieldKeepsTheIssueOnAnEmptyNameAndAnswersAnErrorForAnUnknownTask() {
		// A blank name is answered with an empty string, and the summary stays Build.
		assertEquals("", resource.updateChartField(json("moduleId", text("p-pj"), "operation", text("Name"), "taskId",
				text(id("DEMO-2")), "summary", text(" "))));
		assertEquals("Build", issue("DEMO-2").getSummary());
		assertTrue(resource.updateChartField(json("moduleId", text("p-pj"), "operation", text("Priority"), "taskId",
				text("99999"), "priority", text("1"))).contains("0x543765"));
		// No transition of the workflow leads from Resolved straight to Open.
		resource.updateChartField(json("moduleId", text("p-pj"), "operation", text("Status"), "taskId",
				text(id("DEMO-1")), "status", text("1"), "oldstatus", text("5")));
		// The refused move leaves the status unchanged without the call throwing.
		assertEquals("5", issue("DEMO-1").getStatusObject().getId());
	}

	@Test
	public void createWorkLogAdjustsTheRemainingEstimateAsAsked() {
		final List<String> logged = new ArrayList<String>();
		// The listener records each worklog event so the test can check that each call fires one.
		Store.get().addListener(new AbstractIssueEventListener() {
			public void issueWorkLogged(IssueEvent event) {
				logged.add(event.getIssue().getKey());
			}
		});
		String[] modes = { "auto", "new", "manual", "leave" };
		// Each call logs 1h: auto takes that hour off 28800, new sets 7200, manual yields 7200 -
		// 3600 - 1800 = 1800, and leave keeps that 1800.
		long[] estimates = { 28800 - 3600, 7200, 7200 - 3600 - 1800, 1800 };
		for (int i = 0; i < modes.length; i++) {
			String answer = resource.createWorkLog("p-pj", id("DEMO-2"), "Work", "-1", "" + march(12, 9), "7200", "1800",
					"1h", modes[i]);
			assertEquals(modes[i], Long.valueOf(estimates[i]), issue("DEMO-2").getEstimate());
			// TimeSpent grows by 3600 per call: 3600, 7200, 10800, 14400.
			assertTrue(answer, answer.contains("\"TimeSpent\":" + 3600 * (i + 1)));
		}
		assertEquals(4, ComponentAccessor.getWorklogManager().getByIssue(issue("DEMO-2")).size());
		assertEquals("[DEMO-2, DEMO-2, DEMO-2, DEMO-2]", logged.toString());
	}

	@Test
	public void deleteTaskDeletesTheIssueWithItsSubTasks() {
		// Deleting DEMO-2 answers an empty string and also removes its sub-task, DEMO-3.
		assertEquals("", resource.deleteTask("p-pj", id("DEMO-2")));
		assertNull(issue("DEMO-2"));
		assertNull(issue("DEMO-3"));
	}

	@Test
	public void createTasksCreatesIssuesAndSubTasksLinkedToTheirPredecessors() {
		// linkType 2 with DEMO-2 in depIds gives a Finish-to-Start link; the version is named by V
		// and its id, and 1d becomes 28800 s.
		String task = "{\"creationId\":\"1T\",\"parentIssueId\":\"\",\"linkType\":\"2\",\"projectKey\":\"DEMO\","
				+ "\"issuetype\":\"\",\"summary\":\"Test\",\"dueDate\":\"" + march(27, 18) + "\",\"duration\":\"1d\","
				+ "\"fixVersions\":\"V" + issue("DEMO-2").getFixVersions().iterator().next().getId()
				+ "\",\"labels\":\"qa\",\"components\":\"\",\"priority\":\"2\",\"assignee\":\"bob\",\"reporter\":\"\","
				+ "\"depIds\":\"" + id("DEMO-2") + "\"}";
		// The sub-task names its parent by id and leaves priority empty; it is created under
		// DEMO-2 with priority 1.
		String subTask = "{\"creationId\":\"2T\",\"parentIssueId\":\"" + id("DEMO-2") + "\",\"linkType\":\"\","
				+ "\"projectKey\":\"DEMO\",\"issuetype\":\"\",\"summary\":\"Server\",\"dueDate\":\"\",\"duration\":\"\","
				+ "\"fixVersions\":\"\",\"labels\":\"\",\"components\":\"\",\"priority\":\"\",\"assignee\":\"\","
				+ "\"reporter\":\"bob\",\"depIds\":\"\"}";
		// The new issues take the next keys in order, DEMO-5 and then DEMO-6, and each creation id
		// comes back in the answer.
		String answer = resource.createTasks("{\"moduleId\":\"p-pj\",\"tasks\":[" + task + "," + subTask + "]}");
		MutableIssue created = issue("DEMO-5");
		assertEquals("Test", created.getSummary());
		assertEquals("bob", created.getAssigneeId());
		assertEquals("2", created.getPriorityObject().getId());
		assertEquals("2.0", created.getFixVersions().iterator().next().getName());
		assertEquals(Long.valueOf(28800), created.getEstimate());
		assertEquals("Finish-to-Start Dependency>DEMO-2", links("DEMO-5"));
		assertEquals(issue("DEMO-2").getId(), issue("DEMO-6").getParentId());
		assertEquals("1", issue("DEMO-6").getPriorityObject().getId());
		assertTrue(answer, answer.contains("\"CreationId\":\"1T\"") && answer.contains("\"CreationId\":\"2T\""));
		// A link type without predecessors creates the issue alone.
		answer = resource.createTasks("{\"moduleId\":\"p-pj\",\"tasks\":["
				+ task.replace("\"depIds\":\"" + id("DEMO-2"), "\"depIds\":\"") + "]}");
		assertEquals("Test", issue("DEMO-7").getSummary());
		assertTrue(answer, answer.contains("\"CreationId\":\"1T\""));
	}

	@Test
	public void copyTaskCopiesIssuesWithTheirSubTasksAndLinks() {
		// DEMO-2 with its sub-task DEMO-3, and DEMO-4, are copied; the nested list is named
		// childrens.
		String tasks = "[{\"id\":\"" + id("DEMO-2") + "\",\"creationId\":\"5T\",\"childrens\":[{\"id\":\"" + id("DEMO-3")
				+ "\",\"creationId\":\"6T\",\"childrens\":[]}]},{\"id\":\"" + id("DEMO-4")
				+ "\",\"creationId\":\"7T\",\"childrens\":[]}]";
		// The group makes ada the assignee of the copies, and the link between the originals is
		// remade between their copies: DEMO-7, the copy of DEMO-4, depends on DEMO-5, the copy of
		// DEMO-2.
		String answer = resource.copyTask("{\"moduleId\":\"p-pj\",\"parentId\":\"\",\"group\":{\"groupBy\":"
				+ "\"gantt-group-assignees\",\"groupId\":\"ada\"},\"tasks\":" + tasks + ",\"links\":[{\"From\":\""
				+ id("DEMO-2") + "\",\"To\":\"" + id("DEMO-4") + "\",\"Type\":\"2\"}]}");
		MutableIssue copy = issue("DEMO-5");
		assertEquals("Build", copy.getSummary());
		assertEquals("ada", copy.getAssigneeId());
		assertEquals(issue("DEMO-2").getPriorityObject().getId(), copy.getPriorityObject().getId());
		assertEquals("API", copy.getComponentObjects().iterator().next().getName());
		assertEquals(copy.getId(), issue("DEMO-6").getParentId());
		assertEquals("Client", issue("DEMO-6").getSummary());
		assertEquals("Ship", issue("DEMO-7").getSummary());
		assertEquals("Finish-to-Start Dependency>DEMO-5", links("DEMO-7"));
		assertTrue(answer, answer.contains("\"CreationId\":\"7T\""));
	}

	@Test
	public void dropTaskChangesTheGroupAndTheParent() {
		// Version groups are named by V and the version id, projects by P and the project id.
		String v1 = "V" + issue("DEMO-1").getFixVersions().iterator().next().getId();
		String v2 = "V" + issue("DEMO-2").getFixVersions().iterator().next().getId();
		String project = "P" + RestSeed.project("DEMO");
		// Moving DEMO-1 from one version group to another replaces its fix version, leaving only
		// 2.0.
		resource.dropTask("{\"moduleId\":\"p-pj\",\"isUndo\":false,\"tasks\":[{\"taskId\":\"" + id("DEMO-1") + "\"}],"
				+ "\"oldGroupId\":\"" + v1 + "\",\"newGroupId\":\"" + v2 + "\",\"oldParentId\":\"\",\"newParentId\":\"\","
				+ "\"oldProjectId\":\"" + project + "\",\"newProjectId\":\"" + project + "\",\"groupBy\":\"gantt-group-versions\"}");
		// With an empty groupBy, changing the parent moves DEMO-3 under DEMO-4.
		resource.dropTask("{\"moduleId\":\"p-pj\",\"isUndo\":false,\"tasks\":[{\"taskId\":\"" + id("DEMO-3") + "\"}],"
				+ "\"oldGroupId\":\"\",\"newGroupId\":\"\",\"oldParentId\":\"" + id("DEMO-2") + "\",\"newParentId\":\""
				+ id("DEMO-4") + "\",\"oldProjectId\":\"" + project + "\",\"newProjectId\":\"" + project + "\",\"groupBy\":\"\"}");
		assertEquals("2.0", issue("DEMO-1").getFixVersions().iterator().next().getName());
		assertEquals(1, issue("DEMO-1").getFixVersions().size());
		assertEquals(issue("DEMO-4").getId(), issue("DEMO-3").getParentId());
	}

	@Test
	public void dropTaskOffItsParentRemovesTheChildLinkThatPointsToTheParent() throws Exception {
		// With a child link type set and direct links off, a parent relation can be held as a
		// Child-Issue link from the child to the parent.
		ServiceRegistry.getInstance().getConfig().setCustomChildLink("Child-Issue");
		ServiceRegistry.getInstance().getConfig().setCustomDirectLink(false);
		JiraHelper2.createIssueLinkType("Child-Issue", "is child task of", "is parent task of");
		JiraHelper2.createIssueLinkDirected(issue("DEMO-1").getId(), issue("DEMO-4").getId(),
				JiraHelper2.getIssueLinkTypeId("Child-Issue"), false);
		assertEquals("Child-Issue>DEMO-1", links("DEMO-4"));
		String project = "P" + RestSeed.project("DEMO");
		// Dropping DEMO-4 off DEMO-1 also removes that link.
		resource.dropTask("{\"moduleId\":\"p-pj\",\"isUndo\":false,\"tasks\":[{\"taskId\":\"" + id("DEMO-4") + "\"}],"
				+ "\"oldGroupId\":\"\",\"newGroupId\":\"\",\"oldParentId\":\"" + id("DEMO-1") + "\",\"newParentId\":\"\","
				+ "\"oldProjectId\":\"" + project + "\",\"newProjectId\":\"" + project + "\",\"groupBy\":\"\"}");
		assertEquals("", links("DEMO-4"));
	}

	@Test
	public void dropTaskMovesAnIssueWithItsSubTasksToAnotherProject() {
		final List<IssueEvent> moved = new ArrayList<IssueEvent>();
		Store.get().addListener(new AbstractIssueEventListener() {
			public void issueMoved(IssueEvent event) {
				moved.add(event);
			}
		});
		// A new project id moves DEMO-2 with its sub-task, and they take the keys OPS-2 and OPS-3.
		String answer = resource.dropTask("{\"moduleId\":\"p-pj\",\"isUndo\":false,\"tasks\":[{\"taskId\":\"" + id("DEMO-2")
				+ "\"}],\"oldGroupId\":\"\",\"newGroupId\":\"\",\"oldParentId\":\"\",\"newParentId\":\"\",\"oldProjectId\":\"P"
				+ RestSeed.project("DEMO") + "\",\"newProjectId\":\"P" + RestSeed.project("OPS") + "\",\"groupBy\":\"\"}");
		assertNull(issue("DEMO-2"));
		assertEquals("Build", issue("OPS-2").getSummary());
		assertEquals("Client", issue("OPS-3").getSummary());
		assertEquals(issue("OPS-2").getId(), issue("OPS-3").getParentId());
		assertTrue(answer, answer.contains("\"IssueKey\":\"OPS-2\"") && answer.contains("\"IssueKey\":\"OPS-3\""));
		// A single move event is fired, and its change log holds only DEMO-2's project and key
		// changes.
		assertEquals(1, moved.size());
		String items = "";
		try {
			// getRelated can throw a checked exception; it is wrapped here so the test fails with
			// it.
			for (GenericValue item : moved.get(0).getChangeLog().getRelated("ChildChangeItem")) {
				items += item.getString("field") + ":" + item.getString("oldstring") + ">" + item.getString("newstring") + " ";
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		assertEquals("Project:Demo>Operations Key:DEMO-2>OPS-2 ", items);
	}

	@Test
	public void dropTaskAnswersEveryIssueMovedToAnotherProject() {
		// DEMO-2 and its sub-task take OPS-2 and OPS-3, so DEMO-4 becomes OPS-4, and the answer
		// lists both moved tasks.
		String answer = resource.dropTask("{\"moduleId\":\"p-pj\",\"isUndo\":false,\"tasks\":[{\"taskId\":\"" + id("DEMO-2")
				+ "\"},{\"taskId\":\"" + id("DEMO-4") + "\"}],\"oldGroupId\":\"\",\"newGroupId\":\"\",\"oldParentId\":\"\","
				+ "\"newParentId\":\"\",\"oldProjectId\":\"P" + RestSeed.project("DEMO") + "\",\"newProjectId\":\"P"
				+ RestSeed.project("OPS") + "\",\"groupBy\":\"\"}");
		assertTrue(answer, answer.contains("\"IssueKey\":\"OPS-2\"") && answer.contains("\"IssueKey\":\"OPS-4\""));
	}

	@Test
	public void actionDependencyAddsAndDeletesEachTypeFromPredecessorToSuccessor() {
		// The type number is the array index: 0 SS, 1 SF, 2 FS, 3 FF; Finish-to-Start adds no
		// suffix in Predecessors.
		String[] types = { "Start-to-Start", "Start-to-Finish", "Finish-to-Start", "Finish-to-Finish" };
		String[] suffixes = { "SS", "SF", "", "FF" };
		for (int type = 0; type < 4; type++) {
			String answer = resource.actionDependency("p-pj", id("DEMO-2"), id("DEMO-4"), "" + type, "Add");
			assertEquals(types[type] + " Dependency>DEMO-2", links("DEMO-4"));
			assertTrue(answer, answer.contains("\"Predecessors\":\"DEMO-2" + suffixes[type] + "\""));
			resource.actionDependency("p-pj", id("DEMO-2"), id("DEMO-4"), "" + type, "Delete");
			assertEquals("", links("DEMO-4"));
		}
		// Type 7 is outside 0 to 3 and is refused.
		assertTrue(resource.actionDependency("p-pj", id("DEMO-2"), id("DEMO-4"), "7", "Add").contains("0x543765"));
	}

	@Test
	public void aDependencyThatWouldCloseACycleIsRefused() {
		// DEMO-4 depends on DEMO-2 and DEMO-1 depends on DEMO-4, so making DEMO-2 depend on DEMO-1
		// would close a loop. It is refused with the path, even as a Start-to-Start link, and
		// DEMO-2 keeps only its sub-task link.
		resource.actionDependency("p-pj", id("DEMO-2"), id("DEMO-4"), "2", "Add");
		resource.actionDependency("p-pj", id("DEMO-4"), id("DEMO-1"), "2", "Add");
		assertEquals("\"[\"DEMO-2\",\"DEMO-4\"]\"", resource.actionDependency("p-pj", id("DEMO-1"), id("DEMO-2"), "0", "Add"));
		assertEquals("jira_subtask_link>DEMO-3", links("DEMO-2"));
		// Another type between the same two issues is no cycle.
		resource.actionDependency("p-pj", id("DEMO-2"), id("DEMO-4"), "3", "Add");
		assertEquals("Finish-to-Start Dependency>DEMO-2 Finish-to-Finish Dependency>DEMO-2", links("DEMO-4"));
		// A dependency beside two links to the same issue is no cycle.
		resource.actionDependency("p-pj", id("OPS-1"), id("DEMO-2"), "2", "Add");
		assertEquals("jira_subtask_link>DEMO-3 Finish-to-Start Dependency>OPS-1", links("DEMO-2"));
	}

	@Test
	public void aFinishOnAWeekendMovesTheSuccessorButNotThePredecessor() {
		// DEMO-1 (resolved) ends on Saturday: its Finish-to-Finish successor ends on the next working day.
		String answer = resource.actionDependency("p-pj", id("DEMO-1"), id("DEMO-4"), "3", "Add");
		// Adding 86399000 ms to midnight gives the last second of that day, 23:59:59.
		long saturdayEnd = march(9, 0) + 86399000;
		long mondayEnd = march(11, 0) + 86399000;
		// The predecessor keeps its Saturday end, while the successor's end moves to the Monday.
		assertTrue(answer, answer.contains("\"EndDate\":" + saturdayEnd + ",\"Status\":\"5\""));
		assertTrue(answer, answer.contains("\"EndDate\":" + mondayEnd));
	}

	@Test
	public void procRankChangeAnswersAnErrorWithoutTheAgileAddOn() {
		assertTrue(resource.procRankChange("{\"moduleId\":\"p-pj\",\"location\":\"before\",\"ranks\":[{\"issueId\":\""
				+ id("DEMO-2") + "\",\"targetId\":\"" + id("DEMO-1") + "\"}]}").contains("0x543765"));
	}

	@Test
	public void updateIssueTimeTypeSchedulesTheTasksInFreeTime() {
		// Issue ids are joined by semicolons.
		String answer = resource.updateIssueTimeType("p-pj", id("DEMO-2") + ";" + id("DEMO-4"), "FreeTime");
		UserIssueTimeType timeTypes = ServiceRegistry.getInstance().getPlanModel().getModule("p-pj").getDataSource();
		assertTrue(timeTypes.isFreeTime(JiraHelper2.getIssueByKey("DEMO-2")));
		assertTrue(timeTypes.isFreeTime(JiraHelper2.getIssueByKey("DEMO-4")));
		// Tasks set to FreeTime come back as manually scheduled.
		assertTrue(answer, answer.contains("\"ManuallyScheduled\":true"));
	}

	@Test
	public void updateScheduledFixesOrFreesEachTask() {
		// DEMO-2's own scheduled value, Auto, frees it even though the call's type is Fixed.
		String answer = resource.updateScheduled("{\"moduleId\":\"p-pj\",\"type\":\"Fixed\",\"tasks\":[{\"taskId\":\""
				+ id("DEMO-4") + "\",\"startDate\":\"" + march(25, 8) + "\",\"endDate\":\"" + march(26, 18) + "\"},"
				+ "{\"taskId\":\"" + id("DEMO-2") + "\",\"startDate\":\"\",\"endDate\":\"\",\"scheduled\":\"Auto\"}]}");
		assertEquals(march(26, 18), issue("DEMO-4").getDueDate().getTime());
		assertNull(issue("DEMO-2").getDueDate());
		assertTrue(answer, answer.contains("\"EndDate\":" + march(26, 18)));
	}

	@Test
	public void updateReScheduledLinksAndReschedulesTheTasks() {
		// A LinkAdd both makes the link and applies the task's new dates and duration; 2d becomes
		// 57600 s.
		String answer = resource.updateReScheduled("{\"moduleId\":\"p-pj\",\"action\":\"LinkAdd\",\"links\":[{\"From\":\""
				+ id("DEMO-2") + "\",\"To\":\"" + id("DEMO-4") + "\",\"Type\":\"2\"}],\"tasks\":[{\"taskId\":\"" + id("DEMO-4")
				+ "\",\"startDate\":\"" + march(25, 8) + "\",\"endDate\":\"" + march(27, 18) + "\",\"duration\":\"2d\"}]}");
		assertEquals("Finish-to-Start Dependency>DEMO-2", links("DEMO-4"));
		assertEquals(march(27, 18), issue("DEMO-4").getDueDate().getTime());
		assertEquals(Long.valueOf(57600), issue("DEMO-4").getEstimate());
		assertTrue(answer, answer.contains("\"Predecessors\":\"DEMO-2\""));
		// Type 7 is refused inside a link list as well.
		assertTrue(resource.updateReScheduled("{\"moduleId\":\"p-pj\",\"action\":\"LinkAdd\",\"links\":[{\"From\":\""
				+ id("DEMO-2") + "\",\"To\":\"" + id("DEMO-1") + "\",\"Type\":\"7\"}],\"tasks\":[]}").contains("0x543765"));
	}
}
