// The stand-in's plugin licensing (UPM): it serves the installed plugin with licensing enabled and holds no licence for it.
package stubs.jira;

import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;

public class Upm implements PluginLicenseManager, PluginLicenseEventRegistry {
	private final Store store;

	Upm(Store store) {
		this.store = store;
	}

	/** The key of the installed plugin whose licensing is enabled; null before the host installs it. */
	public String getPluginKey() {
		for (Host.PluginImpl plugin : store.plugins.values()) {
			if (plugin.licensing) {
				return plugin.getKey();
			}
		}
		return null;
	}

	public void register(Object listener) {
		store.licenseListeners.add(listener);
	}
}
