// Stand-in for the Atlassian plugin framework's PluginController.
package com.atlassian.plugin;

public interface PluginController {
}
