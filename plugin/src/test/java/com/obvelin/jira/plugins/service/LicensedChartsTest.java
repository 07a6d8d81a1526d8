/*
 * Exercises the Gantt charts with a licence granted before each test, on data built by Charts.seed
 * for bob. The tests read the systemData JSON that chart modules render, or drive GanttResource to
 * create tasks, copies, versions, components and rank changes, and then check the stored issues or
 * the listed JSON. Seeding again before each test restarts the issue keys, so WEB-4 and WEB-5 are
 * always the first issues a test creates.
 */
package com.obvelin.jira.plugins.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.JiraResourcedModuleDescriptor;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.project.version.Version;
import com.obvelin.jira.plugins.TestLicence;

import java.util.Map;

import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.Test;

import stubs.jira.Store;

/** The charts with a valid licence handed over by UPM (test code only). */
public class LicensedChartsTest {

	@Before
	public void seedAndLicense() {
		Charts.seed("bob");
		TestLicence.grant();
	}

	@Test
	public void sprintTabShowsWithTheAgileAddOn() {
		// A one-element array lets the anonymous descriptor hand the rendered systemData back out,
		// since a captured local variable must be final.
		final Object[] rendered = new Object[1];
		GanttSprintTabPanel panel = new GanttSprintTabPanel();
		// The descriptor renders nothing: it records the parameters and returns the view name.
		panel.init(new JiraResourcedModuleDescriptor() {
			public String getHtml(String view, Map<String, ?> params) {
				rendered[0] = params.get("systemData");
				return view;
			}
		});
		BrowseContext context = Charts.browse("WEB");
		// With a licence the sprint tab shows for WEB; the unlicensed tests see it hidden. Its
		// page charts the sprint plan module p-sp.
		assertTrue(panel.showPanel(context));
		assertEquals("view", panel.getHtml(context));
		assertEquals("p-sp", JSONObject.fromObject(rendered[0]).getString("moduleId"));
	}

	@Test
	public void licensedChartsGetTheSystemDataSections() {
		JSONObject system = Charts.load("p-sp", "WEB", "", true).getJSONObject("systemData");
		assertEquals(true, system.getJSONObject("jira").getBoolean("agile"));
		assertEquals(true, system.getJSONObject("plugins").getBoolean("valid"));
		assertEquals("bob", system.getJSONObject("user").getString("current"));
		JSONObject sprint = system.getJSONArray("sprints").getJSONObject(0);
		// Name and state are joined so that one assertion checks both.
		assertEquals("Sprint 1 ACTIVE", sprint.getString("name") + " " + sprint.getString("state"));
		assertEquals("Default", system.getJSONObject("context").getString("currentName"));

		// The team schedule lists its users as JSON; the test searches that JSON as text, so the
		// order of the users is not checked.
		String team = "" + Charts.load("p-ts", "", "", true).getJSONObject("systemData").getJSONObject("user").get("scheduleUser");
		assertTrue(team, team.contains("\"id\":\"ada\"") && team.contains("\"id\":\"anna\"") && team.contains("\"id\":\"bob\""));
	}

	/** The sprint plan lists Sprint 1, which holds WEB-3. */
	@Test
	public void aTaskCreatedInASprintAndACopyOfAnIssueInASprintJoinThatSprint() {
		Charts.load("p-sp", "WEB", "", true);
		Long sprint = Store.get().sprint("Sprint 1").getId();
		// Creates one task with only a summary and the sprint id, which is sent as text; it
		// becomes WEB-4.
		new GanttResource().createTasks("{moduleId:'p-sp',tasks:[{creationId:'1T',parentIssueId:'',linkType:'',"
				+ "projectKey:'WEB',issuetype:'',summary:'Pay',dueDate:'',duration:'',fixVersions:'',labels:'',components:'',"
				+ "priority:'',assignee:'',reporter:'',depIds:'',sprint:'" + sprint + "'}]}");
		// Copies WEB-3, which is in Sprint 1, with no parent, no children and no links; the copy
		// becomes WEB-5.
		new GanttResource().copyTask("{moduleId:'p-sp',parentId:'',group:{groupBy:'',groupId:''},tasks:[{id:'"
				+ RestSeed.id("WEB-3") + "',creationId:'2T',childrens:[]}],links:[]}");
		CustomField field = ComponentAccessor.getCustomFieldManager().getCustomFieldObjectByName("Sprint");
		// Both new issues hold the sprint id in the Sprint field, printed as a one-element list.
		assertEquals("[" + sprint + "] [" + sprint + "]",
				RestSeed.issue("WEB-4").getCustomFieldValue(field) + " " + RestSeed.issue("WEB-5").getCustomFieldValue(field));
		// Brackets nest children: WEB-2 under WEB-1 under 1.0, and WEB-3 under 1.1. The two new
		// issues stand at the top level, outside both nodes.
		assertEquals("1.0[WEB-1[WEB-2]] 1.1[WEB-3] WEB-4 WEB-5", Charts.tree(Charts.load("t-pj", "WEB", "", false)));
	}

	/** The agile add-on keeps the parents of WEB's versions and components. */
	@Test
	public void theFirstParentOfAVersionAndOfAComponentIsKept() {
		GanttResource resource = new GanttResource();
		String web = RestSeed.project("WEB");
		// get(1) takes WEB's second version as the parent. createVersion answers the new id
		// followed by a semicolon, which is stripped before comparing.
		Version parent = ComponentAccessor.getVersionManager().getVersions(Long.valueOf(web)).get(1);
		String id = resource.createVersion("{moduleId:'p-pj',showEmptyGroupByEnable:'false',versions:[{projectKey:'WEB',"
				+ "versionName:'1.1.1',parentVersion:'" + parent.getId() + "',startDate:'',endDate:'',releaseDate:'',description:''}]}");
		String versions = resource.getVersions(web, "true", "LOCAL");
		// Versions are listed with ids prefixed by V, and the parent reference uses the same form.
		assertTrue(versions, versions.contains("{\"name\":\"1.1.1\",\"id\":\"V" + id.replace(";", "")
				+ "\",\"released\":false,\"parent\":\"V" + parent.getId() + "\"}"));
		// UI is created with -1 in the parent position, and its returned id is then passed as
		// Forms' parent. A component's parent is printed as a bare number, not prefixed by V.
		String ui = resource.createComponent("p-pj", "WEB", "-1", "UI", "1", "", "false", "bob");
		String forms = resource.createComponent("p-pj", "WEB", ui, "Forms", "1", "", "false", "bob");
		assertTrue(resource.getComponents(web, "LOCAL").contains("{\"name\":\"Forms\",\"id\":\"" + forms + "\",\"parent\":" + ui + "}"));
	}

	/** A WEB version whose parent is an OPS version keeps that parent. */
	@Test
	public void aParentVersionOfAnotherProjectIsKept() {
		GanttResource resource = new GanttResource();
		// The OPS version's id, with the semicolon stripped, becomes the parent of a WEB version,
		// so a parent may belong to another project.
		String ops = resource.createVersion("{moduleId:'p-pj',showEmptyGroupByEnable:'false',versions:[{projectKey:'OPS',"
				+ "versionName:'2.0',parentVersion:'-1',startDate:'',endDate:'',releaseDate:'',description:''}]}").replace(";", "");
		resource.createVersion("{moduleId:'p-pj',showEmptyGroupByEnable:'false',versions:[{projectKey:'WEB',"
				+ "versionName:'1.2',parentVersion:'" + ops + "',startDate:'',endDate:'',releaseDate:'',description:''}]}");
		String versions = resource.getVersions(RestSeed.project("WEB"), "true", "LOCAL");
		assertTrue(versions, versions.contains("\"parent\":\"V" + ops + "\""));
	}

	@Test
	public void procRankChangeRanksThroughTheAgileAddOn() {
		// Ranks WEB-3 before WEB-1. Afterwards WEB-3 holds 000001 and WEB-1 holds 000002, and the
		// answer carries WEB-3's new rank.
		String answer = new GanttResource().procRankChange("{moduleId:'p-sp',location:'before',ranks:[{issueId:'"
				+ RestSeed.id("WEB-3") + "',targetId:'" + RestSeed.id("WEB-1") + "'}]}");
		CustomField rank = ComponentAccessor.getCustomFieldManager().getCustomFieldObjectByName("Rank");
		assertEquals("000001", RestSeed.issue("WEB-3").getCustomFieldValue(rank));
		assertEquals("000002", RestSeed.issue("WEB-1").getCustomFieldValue(rank));
		assertTrue(answer, answer.contains("\"Rank\":\"000001\""));
	}
}
