/*
 * Checks the export servlet end to end. A chart's rows are posted as JSON per project, and the
 * servlet answers a zip with one file per project. The tests unzip it and read each file back with
 * mpxj readers to compare durations, start, dependency types, resources and calendars. One test
 * re-imports an exported file through the import servlet to see the same issues and links come
 * back. The seed gives DEMO-2 one link to DEMO-1 of each of four dependency types, so every
 * relation type can be checked on Build. Rows run from 08:00 to 17:00 and give durations in
 * seconds, where 28800 s is one eight-hour day.
 */
package com.obvelin.jira.plugins.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.obvelin.jira.core.DependencySchedule;
import com.obvelin.jira.plugins.TestLicence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletException;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.mpxj.Day;
import net.sf.mpxj.ProjectCalendar;
import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.Relation;
import net.sf.mpxj.RelationType;
import net.sf.mpxj.Task;
import net.sf.mpxj.TimeUnit;
import net.sf.mpxj.mpx.MPXReader;
import net.sf.mpxj.mspdi.MSPDIReader;
import net.sf.mpxj.primavera.PrimaveraPMFileReader;
import net.sf.mpxj.reader.AbstractProjectReader;

import org.junit.Test;

public class ExportFileServletTest {
	/**
	 * Four dependency link types, each named with the Dependency suffix, and one link of each type
	 * from DEMO-2 to DEMO-1.
	 */
	private static final String SEED = "{users:[" + ServletCall.ADA + "],linkTypes:[" + types("Finish-to-Start", "FS") + ","
			+ types("Start-to-Start", "SS") + "," + types("Finish-to-Finish", "FF") + "," + types("Start-to-Finish", "SF") + "],"
			+ "projects:[{key:'DEMO',name:'Demo',lead:'ada',issues:[{key:'DEMO-1',type:'3',summary:'Design',reporter:'ada'},"
			+ "{key:'DEMO-2',type:'3',summary:'Build',reporter:'ada'}]},{key:'OPS',name:'Ops',lead:'ada',issues:["
			+ "{key:'OPS-1',type:'3',summary:'Run',reporter:'ada'}]}],links:[" + link("Finish-to-Start") + ","
			+ link("Start-to-Start") + "," + link("Finish-to-Finish") + "," + link("Start-to-Finish") + "]}";

	/**
	 * The chart's rows: version 1.0 holds Design (3 days, ada, half done) and Build (5 days), which
	 * depends on Design by each of the four dependency types.
	 */
	@Test
	public void eachFormatOpensAgainWithTheTasksDependenciesResourcesAndCalendars() throws Exception {
		ServletCall.logInAda(SEED);
		// Each entry pairs the formatType sent to the servlet with the mpxj reader that opens its
		// output.
		Object[][] formats = { { "mpx", new MPXReader() }, { "mspid", new MSPDIReader() }, { "pm", new PrimaveraPMFileReader() } };
		for (Object[] format : formats) {
			ProjectFile file = ((AbstractProjectReader) format[1]).read(new ByteArrayInputStream(export((String) format[0])));
			Task design = task(file, "Design"), build = task(file, "Build");
			// Design's 86400 s at eight hours a day is 3 days, which reads back as 24 working
			// hours; Build's 144000 s is 5 days, or 40 hours.
			assertEquals(24.0, design.getDuration().convertUnits(TimeUnit.HOURS, file.getProjectProperties()).getDuration(), 0.0);
			assertEquals(40.0, build.getDuration().convertUnits(TimeUnit.HOURS, file.getProjectProperties()).getDuration(), 0.0);
			assertEquals("2024-04-01", new SimpleDateFormat("yyyy-MM-dd").format(design.getStart()));
			Set<RelationType> types = new HashSet<RelationType>();
			// Every predecessor of Build must be Design, and together the predecessors must cover
			// every relation type, one per link.
			for (Relation after : build.getPredecessors()) {
				assertEquals("Design", after.getTargetTask().getName());
				types.add(after.getType());
			}
			assertEquals(EnumSet.allOf(RelationType.class), types);
			// Design's Responsible becomes its first assigned resource, and that resource gets a
			// calendar under its own name.
			assertEquals("ada", design.getResourceAssignments().get(0).getResource().getName());
			assertNotNull(file.getCalendarByName("ada"));
		}
		// mpxj 7.9's Planner reader wants the work, priority and work-done attributes its writer leaves out here.
		String planner = new String(export("planner"), "UTF-8");
		for (String part : new String[] { "name=\"Design\"", "type=\"SF\"", "type=\"FF\"", "<calendar name=\"ada\"" }) {
			assertTrue(part, planner.contains(part));
		}
		try {
			// mpp is refused: the servlet throws, and the exception's cause carries the message
			// checked below.
			export("mpp");
			fail();
		} catch (ServletException e) {
			assertEquals("Not supported", e.getCause().getMessage());
		}
	}

	/** The links are removed after the export: the import makes them again, each of its own type. */
	@Test
	public void anExportedFileImportsBackOntoTheSameIssues() throws Exception {
		ServletCall.logInAda(SEED);
		byte[] exported = export("mspid");
		Long build = Long.valueOf(RestSeed.id("DEMO-2"));
		IssueLinkManager links = ComponentAccessor.getIssueLinkManager();
		// The loop walks a copy of the outward links, so the removals cannot change the list being
		// walked, whatever the manager returns.
		for (IssueLink link : new ArrayList<IssueLink>(links.getOutwardLinks(build))) {
			links.removeIssueLink(link, null);
		}
		// The file is imported with the round-trip option, and the answer must report two tasks
		// and four dependency links.
		String answer = ImportFileServletTest.upload("Demo.xml", exported, "ifRoundTrip", "true");
		assertTrue(answer, answer.contains("taskSize : 2, dependencyLinkSize : 4,"));
		// The answer ends with the ids of the existing issues and no DEMO-3 is created, so the
		// rows map back onto DEMO-1 and DEMO-2.
		assertTrue(answer, answer.endsWith("ids : [" + RestSeed.id("DEMO-1") + "," + RestSeed.id("DEMO-2") + "]}"));
		assertNull(ComponentAccessor.getIssueManager().getIssueObject("DEMO-3"));
		for (String type : new String[] { "Finish-to-Start", "Start-to-Start", "Finish-to-Finish", "Start-to-Finish" }) {
			// Each type has been recreated as its own link from Build to Design.
			assertEquals(Collections.singletonList(Long.valueOf(RestSeed.id("DEMO-1"))),
					DependencySchedule.getLinkedTaskIds(build, type + " Dependency"));
		}
	}

	/** Ada works neither Friday nor Saturday; Demo's rows are grouped by assignee. */
	@Test
	public void eachProjectFileHasItsOwnResourcesOffOnTheirWeekendAndGroupRowsKeepTheirTasksLinks() throws Exception {
		ServletCall.logInAda(SEED);
		TestLicence.grant();
		// Weekends 5 and 6 are the days checked below as Friday and Saturday; the other calendar
		// fields are left empty or not inherited.
		new ServletCall("operation", "UPDATE_CALENDAR", "user", "ada", "calendarJson", "{parentId:'',workingDays:'[]',"
				+ "nonWorkingDays:'[]',weekends:'[5,6]',weekendInherit:'false',dailyScheduleString:'',dailyInherit:''}")
				.get(new ContextServlet());
		JSONArray demo = new JSONArray(), ops = new JSONArray();
		// Aada is a group row holding Demo's tasks, while Ops has a single row with ada as its
		// Responsible.
		demo.add(row("Aada", "Ada", 0, "2024-04-01", "2024-04-10").element("children", tasks()));
		ops.add(row(RestSeed.id("OPS-1"), "Run", 28800, "2024-04-01", "2024-04-01").element("Responsible", "ada"));
		// The two projects give two files, and each must carry ada's calendar with her weekend.
		List<byte[]> files = files("mpx", project("Demo", demo), project("Ops", ops));
		for (byte[] content : files) {
			ProjectCalendar calendar = new MPXReader().read(new ByteArrayInputStream(content)).getCalendarByName("ada");
			for (Day day : Day.values()) {
				assertEquals(day.toString(), day != Day.FRIDAY && day != Day.SATURDAY, calendar.isWorkingDay(day));
			}
		}
		// Build keeps all four predecessors even though its row sits under a group row.
		assertEquals(4, task(new MPXReader().read(new ByteArrayInputStream(files.get(0))), "Build").getPredecessors().size());
	}

	/**
	 * Sent without the grouping and round-trip options: two projects named Plan, the first with Run,
	 * an ordinary row of 4000 s (0.14 days, not 0.13), holding Design and Build.
	 */
	@Test
	public void aPostWithoutOptionsWritesSameNamedProjectsSubtaskLinksAndRoundedDurations() throws Exception {
		ServletCall.logInAda(SEED);
		JSONArray rows = new JSONArray();
		// Run is an ordinary row of 4000 s that holds the two tasks as its children.
		rows.add(row(RestSeed.id("OPS-1"), "Run", 4000, "2024-04-01", "2024-04-10").element("children", tasks()));
		// This call leaves out ifExportGroupBy and ifRoundTrip, and both projects are named Plan,
		// yet two files come back.
		List<byte[]> files = files(new ServletCall("formatType", "mpx", "projectDatas",
				JSONArray.fromObject(new Object[] { project("Plan", rows), project("Plan", new JSONArray()) }).toString()));
		assertEquals(2, files.size());
		ProjectFile file = new MPXReader().read(new ByteArrayInputStream(files.get(0)));
		assertEquals(4, task(file, "Build").getPredecessors().size());
		// 4000 s over a 28800 s day is 0.1389 days, rounded to 0.14, which is 1.12 hours; rounding
		// down to 0.13 would give 1.04.
		assertEquals(1.12, task(file, "Run").getDuration().convertUnits(TimeUnit.HOURS, file.getProjectProperties()).getDuration(), 0.001);
	}

	private static byte[] export(String formatType) throws Exception {
		JSONArray rows = new JSONArray();
		// A single version row, V1, holds the two tasks, and the project is exported with both
		// options on.
		rows.add(row("V1", "1.0", 0, "2024-04-01", "2024-04-10").element("children", tasks()));
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// The zip's files are joined together; with one project there is one file, so the bytes
		// are that file alone.
		for (byte[] file : files(formatType, project("Demo", rows))) {
			content.write(file);
		}
		return content.toByteArray();
	}

	/** Design (3 days, ada, half done) and Build (5 days). */
	private static JSONArray tasks() {
		JSONArray tasks = new JSONArray();
		// Design, 86400 s, and Build, 144000 s, are manually scheduled rows; Design also has ada
		// as Responsible and is 50 percent done.
		tasks.add(row(RestSeed.id("DEMO-1"), "Design", 86400, "2024-04-01", "2024-04-03").element("Responsible", "ada")
				.element("PercentDone", 50));
		tasks.add(row(RestSeed.id("DEMO-2"), "Build", 144000, "2024-04-04", "2024-04-10"));
		return tasks;
	}

	private static JSONObject project(String name, JSONArray rows) {
		// datas holds the rows as a JSON string, not as an array.
		return new JSONObject().element("name", name).element("datas", rows.toString());
	}

	/** The files of the archive that the export of the projects answers, in their order. */
	private static List<byte[]> files(String formatType, JSONObject... projects) throws Exception {
		// Both options are on here; the fourth test posts without them.
		return files(new ServletCall("formatType", formatType, "ifExportGroupBy", "true", "ifRoundTrip", "true",
				"projectDatas", JSONArray.fromObject(projects).toString()));
	}

	private static List<byte[]> files(ServletCall call) throws Exception {
		call.get(new ExportFileServlet());
		// The servlet's answer is read back from the bytes the call captured.
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(call.bytes.toByteArray()));
		List<byte[]> files = new ArrayList<byte[]>();
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			// read() returns -1 at the end of each entry, which ends this copy before the next
			// entry is opened.
			for (int b = zip.read(); b >= 0; b = zip.read()) {
				content.write(b);
			}
			files.add(content.toByteArray());
		}
		return files;
	}

	private static JSONObject row(String id, String name, int seconds, String start, String end) {
		// Every row starts at 08:00, ends at 17:00, is manually scheduled and has empty children,
		// which callers can replace with element.
		return new JSONObject().element("Id", id).element("Name", name).element("Duration", seconds)
				.element("StartDate", start + "T08:00:00").element("EndDate", end + "T17:00:00")
				.element("Scheduled", "Manual").element("children", new JSONArray());
	}

	private static String types(String name, String code) {
		// Builds a link type such as Finish-to-Start Dependency, taking the outward and inward
		// names from the short code.
		return "{name:'" + name + " Dependency',outward:'" + code + "-depends on',inward:'is " + code + "-depended by'}";
	}

	private static String link(String name) {
		// Each link goes from Build (DEMO-2) to Design (DEMO-1), which makes Design the
		// predecessor.
		return "{from:'DEMO-2',to:'DEMO-1',type:'" + name + " Dependency'}";
	}

	private static Task task(ProjectFile file, String name) {
		for (Task task : file.getAllTasks()) {
			if (name.equals(task.getName())) {
				return task;
			}
		}
		// A missing task fails the test with the name that was looked for.
		throw new AssertionError(name);
	}
}
