// Stand-in for the Atlassian plugin framework's PluginAccessor.
package com.atlassian.plugin;

public interface PluginAccessor {
	Plugin getPlugin(String key);

	Plugin getEnabledPlugin(String key);

	boolean isPluginEnabled(String key);
}
