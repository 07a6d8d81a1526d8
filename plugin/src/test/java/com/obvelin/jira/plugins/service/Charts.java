package com.obvelin.jira.plugins.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.browse.BrowseContext;
import com.obvelin.jira.plugins.StartupTask;

import java.util.GregorianCalendar;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import stubs.jira.Store;

/**
 * Two projects for the charts to load. WEB (agile, with one sprint): version 1.0 holds WEB-1
 * (anna's, reported by ada, half done) with its sub-task WEB-2 (bob's, reported by anna); 1.1
 * holds WEB-3 (bob's, reported by anna, in Sprint 1), which depends on WEB-1 (Finish-to-Start).
 * OPS: OPS-1 (anna's, resolved). A saved filter selects WEB's unresolved issues.
 */
final class Charts {
	private static final String SEED = "{users:[{name:'ada',displayName:'Ada',email:'ada@example.com',admin:true},"
			+ "{name:'anna',displayName:'Anna',email:'anna@example.com'},{name:'bob',displayName:'Bob',email:'bob@example.com'}],"
			+ "customFields:[{name:'Sprint',type:'com.pyxis.greenhopper.jira:gh-sprint'}],"
			+ "linkTypes:[{name:'Finish-to-Start Dependency',outward:'FS-depends on',inward:'is FS-depended by'}],"
			+ "agile:{projects:['WEB'],sprints:[{name:'Sprint 1',state:'ACTIVE',startDate:'2024-02-19',endDate:'2024-03-01'}]},"
			+ "projects:[{key:'WEB',name:'Web Shop',lead:'anna',versions:[{name:'1.0',startDate:'2024-01-08',releaseDate:'2024-02-16'},"
			+ "{name:'1.1',startDate:'2024-02-19',releaseDate:'2024-03-29'}],issues:["
			+ "{key:'WEB-1',type:'3',summary:'Catalogue',assignee:'anna',reporter:'ada',created:'2024-01-08',dueDate:'2024-02-09',"
			+ "originalEstimate:57600,estimate:28800,timeSpent:28800,fixVersions:['1.0']},"
			+ "{key:'WEB-2',type:'5',summary:'Search',assignee:'bob',reporter:'anna',created:'2024-01-08',dueDate:'2024-02-02',"
			+ "originalEstimate:28800,estimate:28800,parent:'WEB-1'},"
			+ "{key:'WEB-3',type:'3',summary:'Checkout',assignee:'bob',reporter:'anna',created:'2024-02-12',dueDate:'2024-03-22',"
			+ "originalEstimate:86400,estimate:86400,fixVersions:['1.1'],values:{Sprint:['Sprint 1']}}]},"
			+ "{key:'OPS',name:'Operations',lead:'bob',issues:[{key:'OPS-1',type:'3',summary:'Servers',assignee:'anna',reporter:'bob',"
			+ "status:'5',resolution:'1',created:'2024-01-03',dueDate:'2024-02-29',originalEstimate:28800,timeSpent:28800}]}],"
			+ "links:[{from:'WEB-3',to:'WEB-1',type:'Finish-to-Start Dependency'}],"
			+ "filters:[{name:'Open web work',owner:'anna',jql:'project = WEB AND resolution is EMPTY'}]}";

	private Charts() {
	}

	/** A fresh stand-in with the projects, the plugin started and the user logged in. */
	static void seed(String user) {
		ServletCall.seed(SEED);
		new StartupTask().run();
		logIn(user);
	}

	/** The browse context of the project with the key, as the host hands it to a project tab. */
	static BrowseContext browse(String projectKey) {
		final Project project = ComponentAccessor.getProjectManager().getProjectObjByKey(projectKey);
		return new BrowseContext() {
			public Project getProject() {
				return project;
			}
		};
	}

	static void logIn(String user) {
		ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(Store.get().user(user));
	}

	/** The chart of the module as the page loads it (loadChart), for January to April 2024. */
	static JSONObject load(String moduleId, String projectKey, String context, boolean init) {
		return load(moduleId, projectKey, context, init, time(2024, 1, 1));
	}

	/** The chart of the module from the given time (epoch milliseconds) to the end of April 2024. */
	static JSONObject load(String moduleId, String projectKey, String context, boolean init, long start) {
		JSONObject request = new JSONObject();
		request.put("moduleId", moduleId);
		request.put("moduleData", projectKey);
		request.put("init", "" + init);
		request.put("context", context);
		request.put("startDate", "" + start);
		request.put("endDate", "" + time(2024, 4, 30));
		return JSONObject.fromObject(new GanttResource().loadChart(request.toString()));
	}

	static long time(int year, int month, int day) {
		return new GregorianCalendar(year, month - 1, day).getTimeInMillis();
	}

	/** The chart's tasks by issue key (versions by name), children in brackets: "1.0[WEB-1[WEB-2]] 1.1". */
	static String tree(JSONObject chart) {
		return tree(chart.getJSONObject("ganttData").getJSONArray("tasks"));
	}

	private static String tree(JSONArray tasks) {
		StringBuilder s = new StringBuilder();
		for (Object o : tasks) {
			JSONObject task = (JSONObject) o;
			s.append(s.length() > 0 ? " " : "").append(task.optString("IssueKey", task.getString("Name")));
			if (task.has("children")) {
				s.append("[").append(tree(task.getJSONArray("children"))).append("]");
			}
		}
		return s.toString();
	}

	/** The task of the issue key (or version name) anywhere in the chart. */
	static JSONObject task(JSONObject chart, String key) {
		return task(chart.getJSONObject("ganttData").getJSONArray("tasks"), key);
	}

	private static JSONObject task(JSONArray tasks, String key) {
		for (Object o : tasks) {
			JSONObject task = (JSONObject) o;
			if (key.equals(task.optString("IssueKey", task.getString("Name")))) {
				return task;
			}
			JSONObject found = task.has("children") ? task(task.getJSONArray("children"), key) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
