package com.obvelin.jira.adapter;

import static org.junit.Assert.assertEquals;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.version.Version;

import java.util.Collections;

import org.junit.Test;

import stubs.jira.IssueImpl;
import stubs.jira.Store;

public class VersionWrapperTest {

	@Test
	public void progressCountsExactlyTheVersionsIssues() {
		Store.reset();
		Store store = Store.get();
		User ada = store.addUser("ada", "Ada", "ada@example.com");
		Long demo = store.addProject("DEMO", "Demo", "ada", null, null).getId();
		Long ops = store.addProject("OPS", "Operations", "ada", null, null).getId();
		Version one = store.addVersion(demo, "1.0", "", null, null, false, false);
		Version two = store.addVersion(demo, "2.0", "", null, null, false, false);
		Version other = store.addVersion(ops, "1.0", "", null, null, false, false);
		issue(demo, one, "1");
		issue(demo, one, null);
		issue(demo, one, null);
		issue(demo, one, null);
		issue(demo, two, "1");
		issue(ops, other, "1");

		WrapperFactory factory = WrapperFactory.getInstance();
		assertEquals(25, ((VersionWrapper) factory.wrapVersion(one)).compareWith(factory.wrapUser(ada)));
	}

	private static void issue(Long projectId, Version version, String resolution) {
		IssueImpl issue = new IssueImpl();
		issue.setProjectId(projectId);
		issue.setIssueTypeId("3");
		issue.setSummary("work");
		issue.setFixVersions(Collections.singletonList(version));
		issue.setResolutionId(resolution);
		Store.get().addIssue(issue);
	}
}
