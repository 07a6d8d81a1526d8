package com.obvelin.jira.plugins.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.MutableIssue;
import com.obvelin.jira.model.JiraTask;
import com.obvelin.jira.model.TaskCloneCache;
import com.obvelin.jira.plugins.ServiceRegistry;

import org.junit.Test;

import stubs.jira.Store;

public class GanttIssueEventListenerTest {

	/** DEMO-1 blocks DEMO-2; DEMO-3 stands alone. Each has a cached task. */
	@Test
	public void anIssueUpdateClearsTheCachedTasksOfTheIssueAndItsLinkedIssues() {
		ServletCall.logInAda("{users:[" + ServletCall.ADA + "],"
				+ "linkTypes:[{name:'Blocks',outward:'blocks',inward:'is blocked by'}],"
				+ "projects:[{key:'DEMO',name:'Demo',lead:'ada',issues:[" + issue("DEMO-1") + "," + issue("DEMO-2") + ","
				+ issue("DEMO-3") + "]}],links:[{from:'DEMO-1',to:'DEMO-2',type:'Blocks'}]}");
		Store.get().addListener(new GanttIssueEventListener());
		TaskCloneCache cache = ServiceRegistry.getInstance().getTaskModel();
		for (int i = 1; i <= 3; i++) {
			cache.cacheTree(task(i));
		}
		MutableIssue issue = ComponentAccessor.getIssueManager().getIssueObject("DEMO-1");
		issue.setSummary("Plan again");
		ComponentAccessor.getIssueManager().updateIssue(Store.get().user("ada"), issue, EventDispatchOption.ISSUE_UPDATED, false);
		assertNull(cache.restoreTime(id(1), new JiraTask(null)));
		assertNull(cache.restoreTime(id(2), new JiraTask(null)));
		assertNotNull(cache.restoreTime(id(3), new JiraTask(null)));
	}

	private static String issue(String key) {
		return "{key:'" + key + "',type:'3',summary:'" + key + "',assignee:'ada',reporter:'ada'}";
	}

	private static String id(int number) {
		return String.valueOf(ComponentAccessor.getIssueManager().getIssueObject("DEMO-" + number).getId());
	}

	private static JiraTask task(int number) {
		JiraTask task = new JiraTask(null);
		task.setId(id(number));
		return task;
	}
}
