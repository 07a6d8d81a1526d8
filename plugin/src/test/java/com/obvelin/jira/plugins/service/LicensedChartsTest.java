package com.obvelin.jira.plugins.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.JiraResourcedModuleDescriptor;
import com.atlassian.jira.project.browse.BrowseContext;
import com.obvelin.jira.plugins.TestLicence;

import java.util.Map;

import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.Test;

/** The charts with a valid licence handed over by UPM (test code only). */
public class LicensedChartsTest {

	@Before
	public void seedAndLicense() {
		Charts.seed("bob");
		TestLicence.grant();
	}

	@Test
	public void sprintTabShowsWithTheAgileAddOn() {
		final Object[] rendered = new Object[1];
		GanttSprintTabPanel panel = new GanttSprintTabPanel();
		panel.init(new JiraResourcedModuleDescriptor() {
			public String getHtml(String view, Map<String, ?> params) {
				rendered[0] = params.get("systemData");
				return view;
			}
		});
		BrowseContext context = Charts.browse("WEB");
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
		assertEquals("Sprint 1 ACTIVE", sprint.getString("name") + " " + sprint.getString("state"));
		assertEquals("Default", system.getJSONObject("context").getString("currentName"));

		String team = "" + Charts.load("p-ts", "", "", true).getJSONObject("systemData").getJSONObject("user").get("scheduleUser");
		assertTrue(team, team.contains("\"id\":\"ada\"") && team.contains("\"id\":\"anna\"") && team.contains("\"id\":\"bob\""));
	}

	@Test
	public void procRankChangeRanksThroughTheAgileAddOn() {
		String answer = new GanttResource().procRankChange("{moduleId:'p-sp',location:'before',ranks:[{issueId:'"
				+ RestSeed.id("WEB-3") + "',targetId:'" + RestSeed.id("WEB-1") + "'}]}");
		CustomField rank = ComponentAccessor.getCustomFieldManager().getCustomFieldObjectByName("Rank");
		assertEquals("000001", RestSeed.issue("WEB-3").getCustomFieldValue(rank));
		assertEquals("000002", RestSeed.issue("WEB-1").getCustomFieldValue(rank));
		assertTrue(answer, answer.contains("\"Rank\":\"000001\""));
	}
}
