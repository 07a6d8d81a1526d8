package com.obvelin.jira.plugins.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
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
	private static final String SEED = "{users:[" + ServletCall.ADA + "],linkTypes:["
			+ "{name:'Finish-to-Start Dependency',outward:'FS-depends on',inward:'is FS-depended by'}],"
			+ "projects:[{key:'DEMO',name:'Demo',lead:'ada',issues:[{key:'DEMO-1',type:'3',summary:'Design',reporter:'ada'},"
			+ "{key:'DEMO-2',type:'3',summary:'Build',reporter:'ada'}]}],"
			+ "links:[{from:'DEMO-2',to:'DEMO-1',type:'Finish-to-Start Dependency'}]}";

	/** The chart's rows: version 1.0 holds Design (3 days, ada, half done) and Build (5 days), Build after Design. */
	@Test
	public void eachFormatOpensAgainWithTheTasksDependenciesResourcesAndCalendars() throws Exception {
		ServletCall.logInAda(SEED);
		Object[][] formats = { { "mpx", new MPXReader() }, { "mspid", new MSPDIReader() }, { "pm", new PrimaveraPMFileReader() } };
		for (Object[] format : formats) {
			ProjectFile file = ((AbstractProjectReader) format[1]).read(new ByteArrayInputStream(export((String) format[0])));
			Task design = task(file, "Design"), build = task(file, "Build");
			assertEquals(24.0, design.getDuration().convertUnits(TimeUnit.HOURS, file.getProjectProperties()).getDuration(), 0.0);
			assertEquals(40.0, build.getDuration().convertUnits(TimeUnit.HOURS, file.getProjectProperties()).getDuration(), 0.0);
			assertEquals("2024-04-01", new SimpleDateFormat("yyyy-MM-dd").format(design.getStart()));
			Relation after = build.getPredecessors().get(0);
			assertEquals(RelationType.FINISH_START, after.getType());
			assertEquals("Design", after.getTargetTask().getName());
			assertEquals("ada", design.getResourceAssignments().get(0).getResource().getName());
			assertNotNull(file.getCalendarByName("ada"));
		}
		assertEquals(0, export("mpp").length);
	}

	@Test
	public void anExportedFileImportsBackOntoTheSameIssues() throws Exception {
		ServletCall.logInAda(SEED);
		String answer = ImportFileServletTest.upload("Demo.xml", export("mspid"), "ifRoundTrip", "true");
		assertTrue(answer, answer.contains("taskSize : 2, dependencyLinkSize : 1,"));
		assertTrue(answer, answer.endsWith("ids : [" + id("DEMO-1") + "," + id("DEMO-2") + "]}"));
		assertNull(ComponentAccessor.getIssueManager().getIssueObject("DEMO-3"));
	}

	private static byte[] export(String formatType) throws Exception {
		JSONArray tasks = new JSONArray();
		tasks.add(row(id("DEMO-1"), "Design", 86400, "2024-04-01", "2024-04-03").element("Responsible", "ada")
				.element("PercentDone", 50));
		tasks.add(row(id("DEMO-2"), "Build", 144000, "2024-04-04", "2024-04-10"));
		JSONArray rows = new JSONArray();
		rows.add(row("V1", "1.0", 0, "2024-04-01", "2024-04-10").element("children", tasks));
		JSONArray projects = new JSONArray();
		projects.add(new JSONObject().element("name", "Demo").element("datas", rows.toString()));
		ServletCall call = new ServletCall("formatType", formatType, "ifExportGroupBy", "true", "ifRoundTrip", "true",
				"projectDatas", projects.toString());
		call.get(new ExportFileServlet());
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(call.bytes.toByteArray()));
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			for (int b = zip.read(); b >= 0; b = zip.read()) {
				content.write(b);
			}
		}
		return content.toByteArray();
	}

	private static JSONObject row(String id, String name, int seconds, String start, String end) {
		return new JSONObject().element("Id", id).element("Name", name).element("Duration", seconds)
				.element("StartDate", start + "T08:00:00").element("EndDate", end + "T17:00:00")
				.element("Scheduled", "Manual").element("children", new JSONArray());
	}

	private static String id(String key) {
		return String.valueOf(ComponentAccessor.getIssueManager().getIssueObject(key).getId());
	}

	private static Task task(ProjectFile file, String name) {
		for (Task task : file.getAllTasks()) {
			if (name.equals(task.getName())) {
				return task;
			}
		}
		throw new AssertionError(name);
	}
}
