/*
 * Checks that starting the plugin framework makes the listener load the plugin, which creates the
 * four dependency link types. The listener is only constructed with the event manager, so the
 * broadcast must reach it through that manager. The names are sorted in a TreeSet so the
 * comparison has a fixed order.
 */
package com.obvelin.jira.plugins.service;

import static org.junit.Assert.assertEquals;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.event.events.PluginFrameworkStartingEvent;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import stubs.jira.Store;

public class GanttPluginListenerTest {

	@Test
	public void theStartEventLoadsThePluginWithItsDependencyLinkTypes() {
		// A fresh store ensures the link types come from the start event and not from an earlier
		// seed.
		Store.reset();
		PluginEventManager events = Store.get().component(PluginEventManager.class);
		new GanttPluginListener(events);
		events.broadcast(new PluginFrameworkStartingEvent());
		Set<String> names = new TreeSet<String>();
		for (IssueLinkType type : ComponentAccessor.getComponent(IssueLinkTypeManager.class).getIssueLinkTypes()) {
			names.add(type.getName());
		}
		assertEquals("[Finish-to-Finish Dependency, Finish-to-Start Dependency, Start-to-Finish Dependency, "
				+ "Start-to-Start Dependency]", names.toString());
	}
}
