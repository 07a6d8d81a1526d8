/*
 * Tracks the Gantt plugin's lifecycle through plugin framework events. The constructor registers
 * the instance with the event manager. When a plugin whose key starts with the Gantt prefix is
 * enabled, its key is recorded in PluginConstants.projectPluginKey, and disabling that same key or
 * a framework shutdown unregisters the listener. Framework start loads the service registry if it
 * is not yet loaded.
 */
package com.obvelin.jira.plugins.service;

import com.atlassian.jira.extension.Startable;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginFrameworkShutdownEvent;
import com.atlassian.plugin.event.events.PluginFrameworkStartingEvent;
import com.obvelin.jira.plugins.PluginConstants;
import com.obvelin.jira.plugins.GanttLog;
import com.obvelin.jira.plugins.ServiceRegistry;

public class GanttPluginListener implements Startable {
	private PluginEventManager pluginEventManager;

	public GanttPluginListener(PluginEventManager pluginEventManager) {
		this.pluginEventManager = pluginEventManager;
		// Registering in the constructor makes events arrive as soon as the component is built;
		// start itself does nothing.
		pluginEventManager.register(this);
	}

	@PluginEventListener
	public void onPluginEnabled(final PluginEnabledEvent pe) {
		String pKey = pe.getPlugin().getKey();
		if (pKey.startsWith("com.obvelin.jira.plugins.jira-ganttchart")) {
			PluginConstants.projectPluginKey = pKey;
			write("onPluginEnabled " + pKey);
		}
	}

	private void initPlugin() {
		ServiceRegistry.getInstance().loadIfNeeded();
	}

	@PluginEventListener
	public void onStart(PluginFrameworkStartingEvent event) {
		write("onStart");
		initPlugin();
	}

	@PluginEventListener
	public void onShutdown(PluginFrameworkShutdownEvent event) {
		write("onShutdown");
		pluginEventManager.unregister(this);
	}

	@PluginEventListener
	public void onPluginDisabled(PluginDisabledEvent event) {
		String pluginKey = event.getPlugin().getKey();
		// Compared against the key recorded in onPluginEnabled, so other plugins being disabled
		// are ignored.
		if (pluginKey.equals(PluginConstants.projectPluginKey)) {
			write("onPluginDisabled " + pluginKey);
			pluginEventManager.unregister(this);
		}
	}

	public void start() throws Exception {
	}

	public static void write(String s) {
		GanttLog.debug(s);
	}
}
