package com.obvelin.jira.plugins.service.contextprovider;

import static org.junit.Assert.assertEquals;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;

import org.junit.Test;

import stubs.jira.Store;

public class GanttChartHelpContextProviderTest {

	@Test
	public void helpPanelTextsComeFromThePluginBundle() {
		Store.reset();
		Store.get().addPlugin("com.obvelin.jira.plugins.jira-ganttchart-project", "1.0.0", getClass().getClassLoader(), true,
				"i18n/jira-ganttchart");
		User ada = Store.get().addUser("ada", "Ada", "ada@example.com");
		JiraAuthenticationContext auth = ComponentAccessor.getJiraAuthenticationContext();
		auth.setLoggedInUser(ada);
		I18nHelper i18n = (I18nHelper) new GanttChartHelpContextProvider(auth).getContextMap(ada, null).get("i18n");
		assertEquals("Warning:", i18n.getText("gantt.warning"));
	}
}
