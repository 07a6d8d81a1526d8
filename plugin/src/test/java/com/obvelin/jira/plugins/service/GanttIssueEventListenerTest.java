/*
 * Checks that the issue event listener drops cached tasks when issues change. Each test seeds
 * issues, registers the listener with the store, caches a task per issue and then updates,
 * creates, reparents or deletes issues. A null from restoreTime means the cached entry for that id
 * was cleared; a non-null result means it survived. The helpers build the seed JSON, find an
 * issue's id by key and make a bare task that carries only that id.
 */
package com.obvelin.jira.plugins.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.IssueManager;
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
		// The listener is registered before any change so that each issue event reaches it.
		Store.get().addListener(new GanttIssueEventListener());
		TaskCloneCache cache = ServiceRegistry.getInstance().getTaskModel();
		for (int i = 1; i <= 3; i++) {
			cache.cacheTree(task(i));
		}
		MutableIssue issue = ComponentAccessor.getIssueManager().getIssueObject("DEMO-1");
		issue.setSummary("Plan again");
		ComponentAccessor.getIssueManager().updateIssue(Store.get().user("ada"), issue, EventDispatchOption.ISSUE_UPDATED, false);
		// DEMO-2 is cleared too because it is linked to the updated DEMO-1, while the unlinked
		// DEMO-3 keeps its entry.
		assertNull(cache.restoreTime(id(1), new JiraTask(null)));
		assertNull(cache.restoreTime(id(2), new JiraTask(null)));
		assertNotNull(cache.restoreTime(id(3), new JiraTask(null)));
	}

	/** DEMO-2 is a sub-task of DEMO-1; DEMO-3 stands alone. Each has a cached task. */
	@Test
	public void aNewSubTaskAMovedOrRemovedParentAndADeletionClearTheCachedTasksTheyTouch() throws Exception {
		ServletCall.logInAda("{users:[" + ServletCall.ADA + "],projects:[{key:'DEMO',name:'Demo',lead:'ada',issues:["
				+ issue("DEMO-1") + "," + issue("DEMO-2").replace("}", ",parent:'DEMO-1'}") + "," + issue("DEMO-3") + "]}]}");
		Store.get().addListener(new GanttIssueEventListener());
		TaskCloneCache cache = ServiceRegistry.getInstance().getTaskModel();
		for (int i = 1; i <= 3; i++) {
			cache.cacheTree(task(i));
		}
		IssueManager issues = ComponentAccessor.getIssueManager();
		MutableIssue subTask = ComponentAccessor.getIssueFactory().getIssue();
		subTask.setProjectId(issues.getIssueObject("DEMO-3").getProjectObject().getId());
		subTask.setIssueTypeId("5");
		subTask.setSummary("Part");
		subTask.setParentId(Long.valueOf(id(3)));
		// A new sub-task clears its parent, DEMO-3, and leaves DEMO-1 alone.
		issues.createIssue(Store.get().user("ada"), subTask);
		assertNull(cache.restoreTime(id(3), new JiraTask(null)));
		assertNotNull(cache.restoreTime(id(1), new JiraTask(null)));

		MutableIssue child = issues.getIssueObject("DEMO-2");
		child.setParentId(Long.valueOf(id(3)));
		// Moving DEMO-2 under DEMO-3 clears the moved issue and its former parent, DEMO-1.
		issues.updateIssue(Store.get().user("ada"), child, EventDispatchOption.ISSUE_UPDATED, false);
		assertNull(cache.restoreTime(id(2), new JiraTask(null)));
		assertNull(cache.restoreTime(id(1), new JiraTask(null)));
		// DEMO-3 is cached again so that the next update can be seen clearing it.
		cache.cacheTree(task(3));
		child.setParentId(null);
		// Removing the parent clears DEMO-3, the parent the child had before this update.
		issues.updateIssue(Store.get().user("ada"), child, EventDispatchOption.ISSUE_UPDATED, false);
		assertNull(cache.restoreTime(id(3), new JiraTask(null)));

		// The id is read before the deletion, because id() looks the issue up by key.
		String deleted = id(3);
		cache.cacheTree(task(3));
		issues.deleteIssue(Store.get().user("ada"), issues.getIssueObject("DEMO-3"), EventDispatchOption.ISSUE_DELETED, false);
		assertNull(cache.restoreTime(deleted, new JiraTask(null)));
	}

	static String issue(String key) {
		return "{key:'" + key + "',type:'3',summary:'" + key + "',assignee:'ada',reporter:'ada'}";
	}

	static String id(int number) {
		// Looks the issue up by key each time, so the issue must still exist.
		return String.valueOf(ComponentAccessor.getIssueManager().getIssueObject("DEMO-" + number).getId());
	}

	static JiraTask task(int number) {
		// The cache is keyed by id, so the task carries no other data.
		JiraTask task = new JiraTask(null);
		task.setId(id(number));
		return task;
	}
}
