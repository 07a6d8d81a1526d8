// The stand-in's plugin licensing (UPM): it knows the plugin's key and holds no licence for it.
package stubs.jira;

import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;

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
}
