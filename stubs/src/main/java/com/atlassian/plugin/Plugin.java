// Stand-in for the Atlassian plugin framework's Plugin.
package com.atlassian.plugin;

public interface Plugin {
	String getKey();

	ClassLoader getClassLoader();

	PluginInformation getPluginInformation();

	PluginState getPluginState();
}
