// Stand-in for the Atlassian plugin framework's PluginEventManager.
package com.atlassian.plugin.event;

public interface PluginEventManager {
	void register(Object listener);

	void unregister(Object listener);

	void broadcast(Object event);
}
