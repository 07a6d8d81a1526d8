// The stand-in's plugin licensing (UPM): it knows the plugin's key and holds no licence for it.
package stubs.jira;

import com.atlassian.event.api.EventListener;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.license.event.PluginLicenseChangeEvent;
import com.atlassian.upm.api.license.event.PluginLicenseRemovedEvent;

public class Upm implements PluginLicenseManager, PluginLicenseEventRegistry {
	private static final String PLUGIN_KEY = "com.obvelin.jira.plugins.jira-ganttchart-project";

	private final Store store;

	Upm(Store store) {
		this.store = store;
	}

	public String getPluginKey() {
		return PLUGIN_KEY;
	}

	public void register(Object listener) {
		store.licenseListeners.add(listener);
	}

	/**
	 * For tests only: hands the licence to the registered licence listeners as a change event, or
	 * tells them the licence was removed (null). Nothing outside the tests calls this.
	 */
	public void setLicenseForTests(PluginLicense license) {
		Host.publish(store.licenseListeners, EventListener.class,
				license == null ? new PluginLicenseRemovedEvent() : new PluginLicenseChangeEvent(license));
	}
}
