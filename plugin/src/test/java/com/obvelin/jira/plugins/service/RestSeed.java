package com.obvelin.jira.plugins.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.event.events.PluginFrameworkStartingEvent;
import com.obvelin.jira.plugins.ServiceRegistry;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.GregorianCalendar;

import stubs.jira.Store;

/**
 * The Jira the REST jobs run against, seeded afresh, with ada logged in. DEMO: versions 1.0
 * (released) and 2.0, components UI and API; DEMO-1 resolved, due Saturday 2024-03-09; DEMO-2 due
 * 2024-03-22 with its sub-task DEMO-3; DEMO-4 without dates. OPS has no version.
 */
class RestSeed {
	static final String JSON = "{users:[{name:'ada',displayName:'Ada',email:'ada@example.com',admin:true},"
			+ "{name:'bob',displayName:'Bob',email:'bob@example.com'}],"
			+ "customFields:[{name:'Start Date',type:'com.atlassian.jira.plugin.system.customfieldtypes:datepicker'}],"
			+ "projects:[{key:'DEMO',name:'Demo',lead:'ada',versions:[{name:'1.0',releaseDate:'2024-03-08',released:true},"
			+ "{name:'2.0',description:'Next',startDate:'2024-03-11',releaseDate:'2024-03-29'}],"
			+ "components:[{name:'UI',lead:'ada'},{name:'API',lead:'bob'}],issues:["
			+ "{key:'DEMO-1',type:'3',summary:'Design',resolution:'1',status:'5',assignee:'ada',reporter:'ada',dueDate:'2024-03-09',"
			+ "originalEstimate:57600,estimate:28800,timeSpent:28800,fixVersions:['1.0'],components:['UI'],labels:['ui']},"
			+ "{key:'DEMO-2',type:'3',summary:'Build',priority:'2',assignee:'bob',reporter:'ada',dueDate:'2024-03-22',"
			+ "originalEstimate:28800,estimate:28800,fixVersions:['2.0'],components:['API']},"
			+ "{key:'DEMO-3',type:'5',summary:'Client',assignee:'bob',reporter:'ada',parent:'DEMO-2',estimate:14400},"
			+ "{key:'DEMO-4',type:'3',summary:'Ship',assignee:'ada',reporter:'ada',estimate:14400}]},"
			+ "{key:'OPS',name:'Operations',lead:'bob',issues:[{key:'OPS-1',type:'3',summary:'Run',reporter:'bob'}]}]}";

	/**
	 * A fresh Jira starts a fresh plugin: the plugin's one registry is made anew (as a new plugin
	 * class loader would), then the host's plugin framework start event reaches GanttPluginListener.
	 * The plugin's own fields are made by its first use.
	 */
	static void seed() {
		ServletCall.seed(JSON);
		ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(Store.get().user("ada"));
		try {
			Constructor<ServiceRegistry> fresh = ServiceRegistry.class.getDeclaredConstructor();
			fresh.setAccessible(true);
			Field instance = ServiceRegistry.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, fresh.newInstance());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		PluginEventManager events = Store.get().component(PluginEventManager.class);
		new GanttPluginListener(events);
		events.broadcast(new PluginFrameworkStartingEvent());
	}

	static MutableIssue issue(String key) {
		return ComponentAccessor.getIssueManager().getIssueObject(key);
	}

	static String id(String key) {
		return String.valueOf(issue(key).getId());
	}

	static String project(String key) {
		return String.valueOf(ComponentAccessor.getProjectManager().getProjectObjByKey(key).getId());
	}

	/** Epoch milliseconds of the local time on a day of March 2024. */
	static long march(int day, int hour) {
		return new GregorianCalendar(2024, 2, day, hour, 0).getTimeInMillis();
	}
}
