/*
 * Checks, without a licence, which chart module each project page entry renders and with what
 * data. A shared descriptor stores the parameters of each getHtml call in rendered, and systemData
 * reads one key from the JSON held there. Every render replaces rendered, so each check has to
 * follow its own render. Tab panels, context providers and search views are driven in turn, and
 * their module ids are collected into one string that is compared at the end.
 */
package com.obvelin.jira.plugins.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.plugin.JiraResourcedModuleDescriptor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.obvelin.jira.issueviews.SearchRequestGanttView;
import com.obvelin.jira.issueviews.SearchRequestGanttViewPlan;
import com.obvelin.jira.issueviews.SearchRequestGanttViewTracking;
import com.obvelin.jira.plugins.ProjectSprintPlanItemCondition;
import com.obvelin.jira.plugins.service.contextprovider.ProjectContextProvider;
import com.obvelin.jira.plugins.service.contextprovider.ReporterTrackingContextProvider;
import com.obvelin.jira.plugins.service.contextprovider.SprintPlanContextProvider;
import com.obvelin.jira.plugins.service.contextprovider.TimePlanContextProvider;
import com.obvelin.jira.plugins.service.contextprovider.TimeTrackingContextProvider;

import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.Test;

import stubs.jira.Jql;
import stubs.jira.Seed;
import stubs.jira.Store;

/**
 * The project tab panels, the sprint plan item, the project page context providers and the search
 * request views, unlicensed.
 */
public class ProjectChartsTest {
	/**
	 * The parameters of the most recent render, set either by the descriptor or by a context
	 * provider's map.
	 */
	private Map<String, ?> rendered;
	/**
	 * Renders nothing; returning the view name shows which view was chosen.
	 */
	private final JiraResourcedModuleDescriptor descriptor = new JiraResourcedModuleDescriptor() {
		public String getHtml(String view, Map<String, ?> params) {
			rendered = params;
			return view;
		}
	};
	private Project web;

	@Before
	public void seed() {
		Charts.seed("bob");
		// Kept for its id, which each module must report as moduleContextData.
		web = ComponentAccessor.getProjectManager().getProjectObjByKey("WEB");
	}

	private String systemData(String key) {
		// JSONObject.getString throws when the key is missing, so an absent key fails the test
		// here.
		return JSONObject.fromObject(rendered.get("systemData")).getString(key);
	}

	@Test
	public void eachProjectTabChartsItsModuleForTheProject() {
		Store.get().enableFeature("com.atlassian.jira.projects.ProjectCentricNavigation.Disabled");
		AbstractProjectTabPanel[] panels = { new GanttProjectTabPanel(), new GanttProjectTabTrackingPanel(),
				new GanttProjectTabReportingPanel() };
		// Module ids are collected in panel order and compared once, so a missing or reordered
		// panel shows up in the failure message.
		String modules = "";
		for (AbstractProjectTabPanel panel : panels) {
			panel.init(descriptor);
			assertTrue(panel.showPanel(Charts.browse("WEB")));
			assertEquals("view", panel.getHtml(Charts.browse("WEB")));
			modules += systemData("moduleId") + " ";
			assertEquals("" + web.getId(), systemData("moduleContextData"));
			// The three parameters are joined so that one failing assertion shows all of them;
			// valid is false without a licence.
			String warning = rendered.get("valid") + " " + rendered.get("i18nWarning") + " " + rendered.get("i18nLicenseNone");
			assertTrue(warning, warning.startsWith("false Warning: There is no valid licence for the Gantt chart."));
		}
		assertEquals("p-pj t-pj r-pj ", modules);
		// Without a licence the sprint tab stays hidden, while the licensed tests see it shown.
		assertFalse(new GanttSprintTabPanel().showPanel(Charts.browse("WEB")));
	}

	@Test
	public void sprintPlanItemShowsOnlyWithTheAgileAddOn() {
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("project", web);
		assertTrue(new ProjectSprintPlanItemCondition().shouldDisplay(context));
		// A reduced seed with only bob and WEB, lacking what Charts.seed adds, hides the item; bob
		// is logged in again on the new data.
		Store.reset();
		Seed.load("{users:[{name:'bob',displayName:'Bob',email:'bob@example.com'}],projects:[{key:'WEB',name:'Web Shop',lead:'bob'}]}");
		Charts.logIn("bob");
		context.put("project", ComponentAccessor.getProjectManager().getProjectObjByKey("WEB"));
		assertFalse(new ProjectSprintPlanItemCondition().shouldDisplay(context));
	}

	@Test
	public void projectPagesChartTheirModuleForTheProjectKey() {
		JiraAuthenticationContext auth = ComponentAccessor.getJiraAuthenticationContext();
		// Each provider gets only the projectKey WEB and must resolve it to the project's id.
		ProjectContextProvider[] providers = { new TimePlanContextProvider(auth), new TimeTrackingContextProvider(auth),
				new ReporterTrackingContextProvider(auth), new SprintPlanContextProvider(auth) };
		String modules = "";
		for (ProjectContextProvider provider : providers) {
			// The map is copied into a HashMap so the provider receives a mutable map;
			// Collections.singletonMap is immutable.
			rendered = provider.getContextMap(new HashMap<String, Object>(Collections.singletonMap("projectKey", "WEB")));
			modules += systemData("moduleId") + " ";
			assertEquals("" + web.getId(), systemData("moduleContextData"));
		}
		// The sprint plan provider comes last, so its page title is still in rendered after the
		// loop.
		assertEquals("p-pj t-pj r-pj p-sp ", modules);
		assertEquals("Gantt sprint plan", rendered.get("pageTitle"));
	}

	@Test
	public void searchViewsChartAQueryOrASavedFilter() {
		SearchRequestGanttView plan = new SearchRequestGanttViewPlan();
		plan.init(descriptor);
		StringWriter out = new StringWriter();
		// A query with no saved filter charts p-pf, and its link opens the issue search with the
		// JQL URL-encoded.
		plan.writeSearchResults(new SearchRequest(Jql.parse("project = WEB"), "bob", null, null, null), null, out);
		assertEquals("gantt-view", out.toString());
		assertEquals(false, rendered.get("ifNamedfilter"));
		assertEquals("p-pf", systemData("moduleId"));
		assertTrue("" + rendered.get("link"), ("" + rendered.get("link")).endsWith("/issues/?jql=project+%3D+WEB"));

		// Takes the first filter that anna owns; its id and owner appear in the rendered
		// parameters.
		SearchRequest filter = Store.get().component(com.atlassian.jira.bc.filter.SearchRequestService.class)
				.getOwnedFilters(Store.get().user("anna")).iterator().next();
		SearchRequestGanttView tracking = new SearchRequestGanttViewTracking();
		tracking.init(descriptor);
		// The same writer is reused, because only the rendered parameters are checked for the
		// tracking view.
		tracking.writeSearchResults(filter, null, out);
		assertEquals("t-pf", systemData("moduleId"));
		assertEquals("" + filter.getId(), rendered.get("nameFilterId"));
		assertEquals("anna", rendered.get("owner"));
		assertEquals("Portfolio tracking", rendered.get("pageTitle"));
	}
}
