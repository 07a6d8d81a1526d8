/*
 * Checks that the menu condition shows only while the host's Jira version is below the major and
 * minor version passed to init.
 */
package com.obvelin.jira.plugins;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.sal.api.ApplicationProperties;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import stubs.jira.Store;

public class IsPriorToJiraVersionTest {

	@Test
	public void showsOnlyBeforeTheRequiredJiraVersion() {
		Store.reset();
		Store.get().setProperty("jira.version", "6.4.14");
		IsPriorToJiraVersion condition = new IsPriorToJiraVersion(ComponentAccessor.getComponent(ApplicationProperties.class));
		// The host reports 6.4.14, which is below 7.0, so the item shows.
		condition.init(version("7", "0"));
		assertTrue(condition.shouldDisplay(new HashMap<String, Object>()));
		// A host at exactly the required major and minor version does not count as prior, so the
		// item is hidden.
		condition.init(version("6", "4"));
		assertFalse(condition.shouldDisplay(new HashMap<String, Object>()));
	}

	private static Map<String, String> version(String major, String minor) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("majorVersion", major);
		params.put("minorVersion", minor);
		return params;
	}
}
