// The stand-in's host services: application properties, build, features, cluster, Jira's licence and the plugin system.
package stubs.jira;

import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.config.FeatureManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.PluginState;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The instance is not clustered. Jira's licence is what the store holds (Store.setJiraLicense):
 * each LicenseDetails getter answers the detail of its name, e.g. getOrganisation() the detail
 * "organisation", isEvaluation() the detail "evaluation"; an unset detail is empty, 0 or false.
 */
public class Host implements ApplicationProperties, com.atlassian.sal.api.ApplicationProperties, ClusterManager,
		BuildUtilsInfo, FeatureManager, JiraLicenseService, JiraLicenseManager, PluginAccessor, PluginEventManager,
		PluginController {
	private final Store store;

	Host(Store store) {
		this.store = store;
	}

	public String getDefaultBackedString(String name) {
		return store.properties.get(name);
	}

	public boolean getOption(String key) {
		return "true".equals(store.properties.get(key));
	}

	public Locale getDefaultLocale() {
		return Users.toLocale(store.properties.get("jira.i18n.default.locale"));
	}

	public String getVersion() {
		return store.properties.get("jira.version");
	}

	public boolean isClustered() {
		return false;
	}

	public int getApplicationBuildNumber() {
		return Integer.parseInt(store.properties.get("jira.build.number"));
	}

	public boolean isEnabledForUser(ApplicationUser user, String featureKey) {
		// The user is ignored in this stub, so a feature is on for everyone or for no one; Jira
		// also counts the features that a user has enabled for themselves.
		return store.features.contains(featureKey);
	}

	public String getServerId() {
		return store.serverId;
	}

	public LicenseDetails getLicense() {
		return (LicenseDetails) Proxy.newProxyInstance(LicenseDetails.class.getClassLoader(),
				new Class<?>[] { LicenseDetails.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						String name = method.getName().replaceFirst("^(get|is)", "");
						Object value = store.jiraLicense.get(Character.toLowerCase(name.charAt(0)) + name.substring(1));
						Class<?> type = method.getReturnType();
						return value != null ? value : type == String.class ? "" : type == int.class ? (Object) 0 : false;
					}
				});
	}

	public Plugin getPlugin(String key) {
		return store.plugins.get(key);
	}

	public Plugin getEnabledPlugin(String key) {
		return getPlugin(key);
	}

	public boolean isPluginEnabled(String key) {
		return getPlugin(key) != null;
	}

	public void register(Object listener) {
		store.pluginListeners.add(listener);
	}

	public void unregister(Object listener) {
		store.pluginListeners.remove(listener);
	}

	public void broadcast(Object event) {
		publish(store.pluginListeners, PluginEventListener.class, event);
	}

	/** Calls, on each listener, every method with the annotation that takes the event. */
	public static void publish(List<Object> listeners, Class<? extends Annotation> annotation, Object event) {
		for (Object listener : new ArrayList<Object>(listeners)) {
			for (Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(annotation) && method.getParameterTypes().length == 1
						&& method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.invoke(listener, event);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					} catch (InvocationTargetException e) {
						throw new IllegalStateException(e.getCause());
					}
				}
			}
		}
	}

	/**
	 * A plugin installed in the stand-in; every installed plugin is enabled. UPM manages the licence
	 * of a plugin with licensing enabled; i18n holds the locations of the plugin's i18n bundles.
	 */
	static class PluginImpl implements Plugin {
		private final String key;
		private final PluginInformation information;
		private final ClassLoader classLoader;
		final boolean licensing;
		final List<String> i18n;

		PluginImpl(String key, String version, ClassLoader classLoader, boolean licensing, List<String> i18n) {
			this.key = key;
			this.information = new PluginInformation(version);
			this.classLoader = classLoader;
			this.licensing = licensing;
			this.i18n = i18n;
		}

		public String getKey() {
			return key;
		}

		public ClassLoader getClassLoader() {
			return classLoader;
		}

		public PluginInformation getPluginInformation() {
			return information;
		}

		public PluginState getPluginState() {
			return PluginState.ENABLED;
		}
	}
}
