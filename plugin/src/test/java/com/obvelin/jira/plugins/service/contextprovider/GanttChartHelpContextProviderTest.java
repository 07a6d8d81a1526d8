/*
 * Checks that GanttChartHelpContextProvider puts only an i18n helper in its context map, and that
 * this helper resolves the plugin's gantt.help.title text for the logged-in ada.
 */
package com.obvelin.jira.plugins.service.contextprovider;

import static org.junit.Assert.assertEquals;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;

import java.util.Map;

import org.junit.Test;

import stubs.jira.Store;

public class GanttChartHelpContextProviderTest {

	@Test
	public void helpPanelGetsOnlyTheUsersTexts() {
		Store.reset();
		// Registers the plugin with the i18n/jira-ganttchart resource on the test class loader,
		// where gantt.help.title must be found.
		Store.get().addPlugin("com.obvelin.jira.plugins.jira-ganttchart-project", "1.0.0", getClass().getClassLoader(), true,
				"i18n/jira-ganttchart");
		User ada = Store.get().addUser("ada", "Ada", "ada@example.com");
		JiraAuthenticationContext auth = ComponentAccessor.getJiraAuthenticationContext();
		auth.setLoggedInUser(ada);
		Map<String, Object> map = new GanttChartHelpContextProvider(auth).getContextMap(ada, null);
		// The key set's toString lists every key, so any extra entry fails here.
		assertEquals("[i18n]", map.keySet().toString());
		assertEquals("Gantt chart help", ((I18nHelper) map.get("i18n")).getText("gantt.help.title"));
	}
}
