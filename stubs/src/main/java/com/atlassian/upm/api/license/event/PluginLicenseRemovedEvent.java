// Stand-in for UPM's PluginLicenseRemovedEvent.
package com.atlassian.upm.api.license.event;

public class PluginLicenseRemovedEvent {
}
