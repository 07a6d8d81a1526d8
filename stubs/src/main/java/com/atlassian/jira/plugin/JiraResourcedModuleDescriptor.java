// Stand-in for Jira's JiraResourcedModuleDescriptor: renders a module's Velocity views.
package com.atlassian.jira.plugin;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class JiraResourcedModuleDescriptor {
	private static VelocityEngine engine;

	private final Map<String, String> views = new HashMap<String, String>();

	public void addView(String name, String location) {
		views.put(name, location);
	}

	public String getHtml(String resourceName, Map<String, ?> params) {
		String location = views.get(resourceName);
		if (location == null) {
			throw new IllegalArgumentException("No view '" + resourceName + "' in this module");
		}
		Template template = engine().getTemplate(location, "UTF-8");
		StringWriter out = new StringWriter();
		template.merge(new VelocityContext(new HashMap<String, Object>(params)), out);
		return out.toString();
	}

	private static synchronized VelocityEngine engine() {
		if (engine == null) {
			Properties p = new Properties();
			p.setProperty("resource.loader", "class");
			p.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
			p.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
			engine = new VelocityEngine(p);
		}
		return engine;
	}
}
