// Stand-in for the Atlassian plugin framework's PluginFrameworkStartingEvent.
package com.atlassian.plugin.event.events;

public class PluginFrameworkStartingEvent {
}
