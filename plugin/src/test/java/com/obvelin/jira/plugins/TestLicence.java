package com.obvelin.jira.plugins;

import com.atlassian.plugin.PluginController;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import stubs.jira.Store;
import stubs.jira.Upm;

/**
 * A valid UPM licence for the plugin (valid, unlimited users, no expiry), which only a test may
 * hand over: UPM hands it to the plugin's licence listener as a change event.
 */
public final class TestLicence {
	private TestLicence() {
	}

	/** Registers the plugin's licence listener with UPM, as the host does, and returns UPM. */
	public static Upm listen() {
		Upm upm = (Upm) Store.get().component(PluginLicenseManager.class);
		new LicenseChecker(Store.get().component(PluginController.class), upm, upm);
		return upm;
	}

	public static void grant() {
		listen().setLicenseForTests(valid());
	}

	static PluginLicense valid() {
		return (PluginLicense) Proxy.newProxyInstance(PluginLicense.class.getClassLoader(),
				new Class<?>[] { PluginLicense.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						String name = method.getName();
						if (name.equals("getPluginKey")) {
							return "com.obvelin.jira.plugins.jira-ganttchart-project";
						}
						if (name.equals("isValid") || name.equals("isUnlimitedNumberOfUsers")) {
							return Boolean.TRUE;
						}
						return name.equals("isEvaluation") ? Boolean.FALSE : null;
					}
				});
	}
}
