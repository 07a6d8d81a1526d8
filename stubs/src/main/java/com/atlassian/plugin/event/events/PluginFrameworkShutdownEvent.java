// Stand-in for the Atlassian plugin framework's PluginFrameworkShutdownEvent.
package com.atlassian.plugin.event.events;

public class PluginFrameworkShutdownEvent {
}
