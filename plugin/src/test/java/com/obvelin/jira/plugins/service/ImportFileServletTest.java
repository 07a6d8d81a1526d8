/*
 * Checks the project-file import servlet from end to end. Each test seeds a fresh Jira with
 * ServletCall.logInAda, builds a plan in memory with MPXJ, writes it to bytes with an MPXJ writer
 * and posts it through upload as a multipart form. The servlet's text answer is checked first;
 * then the created issues are read back through RestSeed, and their links through
 * DependencySchedule. The static DAY format is shared: it fills task dates and also formats due
 * dates, so dates stay local calendar days both ways.
 */
package com.obvelin.jira.plugins.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.obvelin.jira.core.DependencySchedule;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;

import net.sf.mpxj.Duration;
import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.RelationType;
import net.sf.mpxj.Resource;
import net.sf.mpxj.Task;
import net.sf.mpxj.TaskMode;
import net.sf.mpxj.TimeUnit;
import net.sf.mpxj.mpx.MPXWriter;
import net.sf.mpxj.mspdi.MSPDIWriter;
import net.sf.mpxj.writer.AbstractProjectWriter;

import org.junit.Test;

import stubs.jira.Store;

public class ImportFileServletTest {
	/**
	 * Declares two dependency link types under the names that the assertions later pass to
	 * DependencySchedule, and one project, DEMO, led by ada.
	 */
	static final String SEED = "{users:[" + ServletCall.ADA + "],linkTypes:["
			+ "{name:'Finish-to-Start Dependency',outward:'FS-depends on',inward:'is FS-depended by'},"
			+ "{name:'Start-to-Start Dependency',outward:'SS-depends on',inward:'is SS-depended by'}],"
			+ "projects:[{key:'DEMO',name:'Demo',lead:'ada'}]}";
	/**
	 * The format has no time part, so parsed dates fall on local midnight.
	 */
	private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Launch (the header task) holds Design (3 days for ada at 50%) and Build (after Design), which
	 * holds Build API (16 hours, starting with Design).
	 */
	@Test
	public void tasksBecomeIssuesSubTasksAndDependencyLinks() throws Exception {
		// Each test seeds anew, and the assertions expect the imported tasks to become DEMO-1,
		// DEMO-2 and so on, in file order.
		ServletCall.logInAda(SEED);
		ProjectFile file = new ProjectFile();
		file.addDefaultBaseCalendar();
		Resource ada = file.addResource();
		ada.setName("ada");
		// Launch has no dates. The upload sends rootLevel 1, so Launch acts as the header task and
		// is not imported itself, which is why the answer reports taskSize 3 rather than 4.
		Task launch = file.addTask();
		launch.setName("Launch");
		// Design's finish day, 2024-04-03, becomes the issue's due date, and its start,
		// 2024-04-01, is the startDate the answer reports.
		Task design = task(launch, "Design", "2024-04-01", "2024-04-03", Duration.getInstance(3, TimeUnit.DAYS));
		// The resource name equals user ada's login, which makes ada the assignee; the 50 units
		// come back as 50.0 in the Units custom field.
		design.addResourceAssignment(ada).setUnits(Integer.valueOf(50));
		Task build = task(launch, "Build", "2024-04-04", "2024-04-10", Duration.getInstance(5, TimeUnit.DAYS));
		// The import turns this finish-to-start predecessor into a Finish-to-Start Dependency link
		// from Build to Design, the first of the two dependency links.
		build.addPredecessor(design, RelationType.FINISH_START, null);
		// Build API sits one level deeper than Build, so it becomes a sub-task of Build and gives
		// subTaskLinkSize 1. Its start-to-start predecessor is the second dependency link.
		task(build, "Build API", "2024-04-04", "2024-04-05", Duration.getInstance(16, TimeUnit.HOURS))
				.addPredecessor(design, RelationType.START_START, null);

		// The .xml name matches the MSPDI XML that the writer produces; the last test shows that a
		// .txt name is refused.
		String answer = upload("plan.xml", bytes(new MSPDIWriter(), file));
		// Only the prefix is compared, because the ids list that follows holds generated issue
		// ids. The whole answer is passed as the failure message.
		assertTrue(answer, answer.startsWith("{success:true, taskSize : 3, dependencyLinkSize : 2, subTaskLinkSize :1,"
				+ "startDate:'2024-04-01 00:00:00',endDate:'2024-04-05 23:59:59', ids : ["));
		Issue designIssue = RestSeed.issue("DEMO-1"), buildIssue = RestSeed.issue("DEMO-2"), apiIssue = RestSeed.issue("DEMO-3");
		assertEquals("Design", designIssue.getSummary());
		// Three days at 8 hours a day: 3 × 8 × 3600 = 86400 seconds of original estimate.
		assertEquals(Long.valueOf(3 * 8 * 3600), designIssue.getOriginalEstimate());
		assertEquals("2024-04-03", DAY.format(designIssue.getDueDate()));
		assertEquals("ada", designIssue.getAssigneeId());
		assertEquals(50.0, designIssue.getCustomFieldValue(
				ComponentAccessor.getCustomFieldManager().getCustomFieldObjectByName("Units")));
		// The sub-task's parent is Build, not the header task Launch.
		assertEquals("Build", apiIssue.getParentObject().getSummary());
		// Type id 5 is the subTaskTypeId field that upload sends.
		assertEquals("5", apiIssue.getIssueTypeObject().getId());
		// 16 hours give 16 × 3600 = 57600 seconds.
		assertEquals(Long.valueOf(16 * 3600), apiIssue.getOriginalEstimate());
		// Asked about the dependent issue, getLinkedTaskIds returns the issue it depends on, which
		// here is Design in both link types.
		assertEquals(Collections.singletonList(designIssue.getId()),
				DependencySchedule.getLinkedTaskIds(buildIssue.getId(), "Finish-to-Start Dependency"));
		assertEquals(Collections.singletonList(designIssue.getId()),
				DependencySchedule.getLinkedTaskIds(apiIssue.getId(), "Start-to-Start Dependency"));
	}

	/**
	 * Issues may be unassigned. Design is for "ada lovelace"; it is uploaded again with its issue's
	 * id and without percent done.
	 */
	@Test
	public void aResourceNamedAsAUserInAnyCaseGetsTheTaskAndARoundTripWithoutPercentDoneUpdatesIt() throws Exception {
		ServletCall.logInAda(SEED);
		// Lets issues be created without an assignee, so the ada assignee checked below has to
		// come from matching the resource name.
		Store.get().setProperty("jira.option.allowunassigned", "true");
		ProjectFile file = new ProjectFile();
		file.addDefaultBaseCalendar();
		Resource ada = file.addResource();
		// This name equals ada's display name only when case is ignored.
		ada.setName("ada lovelace");
		Task launch = file.addTask();
		launch.setName("Launch");
		Task design = task(launch, "Design", "2024-04-01", "2024-04-03", Duration.getInstance(3, TimeUnit.DAYS));
		design.addResourceAssignment(ada);
		upload("plan.xml", bytes(new MSPDIWriter(), file));
		assertEquals("ada", RestSeed.issue("DEMO-1").getAssigneeId());

		// Text1 carries the id of the issue created by the first upload. With ifRoundTrip true,
		// that issue is updated instead of a new one being created, so taskSize is 1 and DEMO-1
		// gets the new summary.
		design.setText(1, RestSeed.id("DEMO-1"));
		design.setName("Design again");
		// Percent done is never set on Design, and the round trip must still succeed without it.
		String answer = upload("plan.xml", bytes(new MSPDIWriter(), file), "ifRoundTrip", "true");
		assertTrue(answer, answer.startsWith("{success:true, taskSize : 1,"));
		assertEquals("Design again", RestSeed.issue("DEMO-1").getSummary());
	}

	@Test
	public void aFileWithoutTasksOrOfAnUnknownTypeIsRefused() throws Exception {
		ServletCall.logInAda(SEED);
		// An MPX file written from an empty ProjectFile is read but holds no tasks, which gives a
		// different message from a .txt file that no reader accepts.
		assertEquals("{success:false, error: 'The file holds no tasks or is not in a supported format.'}",
				upload("empty.mpx", bytes(new MPXWriter(), new ProjectFile())));
		assertEquals("{success:false, error: 'No tasks could be read: the file type is not supported.'}",
				upload("plan.txt", "Design".getBytes("UTF-8")));
	}

	/**
	 * Adds a manually scheduled child, so the file keeps the given start, finish and duration as
	 * written.
	 */
	private static Task task(Task parent, String name, String start, String finish, Duration duration) throws Exception {
		Task task = parent.addTask();
		task.setName(name);
		task.setStart(DAY.parse(start));
		task.setFinish(DAY.parse(finish));
		task.setDuration(duration);
		task.setTaskMode(TaskMode.MANUALLY_SCHEDULED);
		return task;
	}

	/**
	 * Writes the plan to memory, so the servlet reads the same bytes that an uploaded file would
	 * carry.
	 */
	static byte[] bytes(AbstractProjectWriter writer, ProjectFile file) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writer.write(file, out);
		return out.toByteArray();
	}

	/** The import form of DEMO: task type 3, sub-task type 5, one level below the header task. */
	static String upload(String fileName, byte[] content, String... moreFields) throws Exception {
		// Builds a multipart/form-data body by hand. Each field is a part opened by --boundary and
		// CRLF, the file part comes last, and --boundary-- closes the body, so the boundary text
		// must not occur inside any value or file.
		String boundary = "b0undary";
		StringBuilder head = new StringBuilder();
		// The fixed fields go first, followed by moreFields read as name-value pairs; an odd count
		// makes pairs[i + 1] throw.
		String[] fields = { "projectId", RestSeed.project("DEMO"), "moduleId", "p-pj", "taskTypeId", "3", "subTaskTypeId", "5",
				"rootLevel", "1" };
		for (String[] pairs : new String[][] { fields, moreFields }) {
			for (int i = 0; i < pairs.length; i += 2) {
				head.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + pairs[i] + "\"\r\n\r\n"
						+ pairs[i + 1] + "\r\n");
			}
		}
		// This part names the file; the tests vary its extension.
		head.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(head.toString().getBytes("UTF-8"));
		body.write(content);
		// The CRLF before the closing delimiter belongs to the delimiter, not to the file content.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		// Because a body is posted, ServletCall answers getMethod with POST and serves these bytes
		// through getInputStream.
		return ServletCall.post("multipart/form-data; boundary=" + boundary, body.toByteArray())
				.get(new ImportFileServlet());
	}
}
