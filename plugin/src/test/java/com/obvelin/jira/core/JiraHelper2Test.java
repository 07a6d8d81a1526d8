package com.obvelin.jira.core;

import static org.junit.Assert.assertEquals;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.AbstractIssueEventListener;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.ofbiz.core.entity.GenericValue;

import stubs.jira.IssueImpl;
import stubs.jira.Store;

public class JiraHelper2Test {
	private final List<String> events = new ArrayList<String>();

	@Before
	public void seed() {
		Store.reset();
		Store store = Store.get();
		User ada = store.addUser("ada", "Ada", "ada@example.com");
		store.addProject("DEMO", "DEMO project", "ada", null, null);
		store.addProject("OPS", "OPS project", "ada", null, null);
		ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(ada);
		store.addListener(new AbstractIssueEventListener() {
			public void issueWorkLogged(IssueEvent event) {
				events.add("worklogged " + event.getIssue().getKey());
			}

			public void issueMoved(IssueEvent event) {
				try {
					for (GenericValue item : event.getChangeLog().getRelated("ChildChangeItem")) {
						events.add(event.getIssue().getKey() + " " + item.get("field") + ": " + item.get("oldstring") + " > "
								+ item.get("newstring"));
					}
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	private static Issue issue(String projectKey) {
		IssueImpl issue = new IssueImpl();
		issue.setProjectId(ComponentAccessor.getProjectManager().getProjectObjByKey(projectKey).getId());
		issue.setIssueTypeId("3");
		issue.setSummary("work");
		issue.setOriginalEstimate(28800L);
		issue.setEstimate(14400L);
		issue.setTimeSpent(0L);
		return Store.get().addIssue(issue);
	}

	@Test
	public void loggedWorkAddsToTimeSpentAndTakesItOffTheEstimate() {
		Issue issue = issue("DEMO");
		JiraHelper2.logWork(issue.getId().toString(), "done", "-1", "", "0", "0", "1h", "auto");
		Issue stored = ComponentAccessor.getIssueManager().getIssueObject(issue.getId());
		assertEquals(Long.valueOf(3600), stored.getTimeSpent());
		assertEquals(Long.valueOf(10800), stored.getEstimate());
		assertEquals(1, ComponentAccessor.getWorklogManager().getByIssue(stored).size());
		assertEquals("[worklogged DEMO-1]", events.toString());
	}

	@Test
	public void movingAnIssueToAnotherProjectSendsItsChanges() {
		Issue from = issue("DEMO");
		Issue to = issue("OPS");
		JiraHelper2.moveIssue(JiraHelper2.getIssueById(from.getId()), JiraHelper2.getIssueById(to.getId()));
		assertEquals("[OPS-1 Project: DEMO project > OPS project, OPS-1 Key: DEMO-1 > OPS-1]", events.toString());
	}
}
