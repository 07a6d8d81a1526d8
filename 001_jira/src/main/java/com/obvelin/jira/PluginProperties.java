package com.obvelin.jira;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Build properties of the plugin (plugin.properties beside this class, filled at build time).
 */
public class PluginProperties {
	private static Properties properties;

	/**
	 * Returns null for an unknown key or when the resource cannot be read.
	 */
	public static synchronized String getProperty(String key) {
		if (properties == null) {
			properties = new Properties();
			InputStream in = PluginProperties.class.getResourceAsStream("plugin.properties");
			if (in != null) {
				try {
					properties.load(in);
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return properties.getProperty(key);
	}
}
