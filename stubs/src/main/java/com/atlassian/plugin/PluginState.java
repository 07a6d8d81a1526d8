// Stand-in for the Atlassian plugin framework's PluginState.
package com.atlassian.plugin;

public enum PluginState {
	ENABLED
}
