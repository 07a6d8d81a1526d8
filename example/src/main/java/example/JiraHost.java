// Stand-in for Jira as the plugin's host: seeds the stand-in (stubs/) from a JSON data file, reads the plugin descriptor, creates each module as Jira does, fires the start event and serves the modules on 127.0.0.1.
package example;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.AbstractIssueEventListener;
import com.atlassian.jira.extension.Startable;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.plugin.JiraResourcedModuleDescriptor;
import com.atlassian.jira.plugin.projectpanel.impl.GenericProjectTabPanel;
import com.atlassian.jira.plugin.searchrequestview.AbstractSearchRequestView;
import com.atlassian.jira.plugin.searchrequestview.SearchRequestParams;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.sharing.SharedEntity;
import com.atlassian.jira.web.action.issue.AbstractIssueSelectAction;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginFrameworkStartingEvent;
import com.atlassian.plugin.web.Condition;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import stubs.jira.Seed;
import stubs.jira.Store;
import stubs.jira.Users;

/**
 * Usage: java -jar example/target/jira-ganttchart-example.jar [data.json]; the port is the system
 * property example.port or the environment variable EXAMPLE_PORT (default 2990). The user of a
 * request is the one named by os_username or by basic authentication (no password is checked);
 * anonymous otherwise.
 */
public class JiraHost extends HttpServlet implements Filter {
	/**
	 * The issue listener is not declared in the descriptor, so load() creates it from this class
	 * name and hands it to the store.
	 */
	private static final String LISTENER = "com.obvelin.jira.plugins.service.GanttIssueEventListener";
	/**
	 * Matches action URLs with or without the admin segment; group 2 is the alias, so
	 * "/secure/admin/EditGantt.jspa" gives "EditGantt".
	 */
	private static final Pattern ACTION = Pattern.compile("/secure/(admin/)?(\\w+)\\.jspa");

	private final Store store = Store.get();
	/**
	 * The authentication context component is this Users object, which also lets doFilter set and
	 * clear the logged-in user.
	 */
	private final Users users = (Users) store.component(JiraAuthenticationContext.class);
	private final String baseUrl;
	private final VelocityEngine velocity = new VelocityEngine();
	/**
	 * Webwork action elements by alias; enable() puts an action here only if its class loads.
	 */
	private final Map<String, Element> actions = new HashMap<String, Element>();
	/** Tab panels and search views, and the context providers of web panels, by module. */
	private final Map<Element, Object> instances = new LinkedHashMap<Element, Object>();
	/** Web items, sections and panels, with their conditions. */
	private final Map<Element, List<Condition>> fragments = new LinkedHashMap<Element, List<Condition>>();

	/**
	 * Velocity loads templates from the classpath and discards its log; html() later merges every
	 * view through this one engine.
	 */
	JiraHost(String baseUrl) {
		this.baseUrl = baseUrl;
		velocity.setProperty("resource.loader", "class");
		velocity.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
		velocity.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
		velocity.init();
	}

	public static void main(String[] args) throws Exception {
		// A system property wins over the environment variable, which wins over the default of
		// 2990.
		String port = System.getProperty("example.port", System.getenv().getOrDefault("EXAMPLE_PORT", "2990"));
		String data = new String(Files.readAllBytes(Paths.get(args.length > 0 ? args[0] : "example/data.json")), StandardCharsets.UTF_8);
		// The data must be loaded before any module is created, because constructors and start()
		// read components that the seed fills.
		Seed.load(data);
		String baseUrl = "http://127.0.0.1:" + port;
		// Stored before load() so that components and views created there already find the base
		// URL.
		Store.get().setProperty("jira.baseurl", baseUrl);
		// The server listens on the loopback interface only.
		Server server = new Server(new InetSocketAddress("127.0.0.1", Integer.parseInt(port)));
		server.setHandler(new JiraHost(baseUrl).load());
		server.start();
		// Printed after start(), so the ids shown are the ones the seeded components report.
		System.out.println(ids(JSONObject.fromObject(data)) + "\nServing on " + baseUrl + "/ (add ?os_username=<user name> or use basic auth)");
		server.join();
	}

	/** The users, and the ids of the link types, issues, sprints and saved filters, which Jira's pages take. */
	private static String ids(JSONObject data) {
		StringBuilder ids = new StringBuilder("Link types:");
		// Link type ids come from the link type manager, not from the data file, since the file
		// gives no ids.
		for (IssueLinkType type : ComponentAccessor.getComponent(IssueLinkTypeManager.class).getIssueLinkTypes()) {
			ids.append(' ').append(type.getName()).append('=').append(type.getId());
		}
		ids.append("\nIssues:");
		for (Object project : list(data, "projects")) {
			for (Object issue : list((JSONObject) project, "issues")) {
				// Issues are looked up by the key in the data; an issue that was not stored adds
				// nothing.
				Issue stored = ComponentAccessor.getIssueManager().getIssueObject(((JSONObject) issue).optString("key"));
				ids.append(stored == null ? "" : " " + stored.getKey() + "=" + stored.getId());
			}
		}
		if (data.has("agile")) {
			ids.append("\nSprints:");
			for (Object sprint : list(data.getJSONObject("agile"), "sprints")) {
				String name = ((JSONObject) sprint).getString("name");
				ids.append(' ').append(name).append('=').append(Store.get().sprint(name).getId());
			}
		}
		List<String> users = new ArrayList<String>();
		ids.append("\nSaved filters:");
		for (Object user : list(data, "users")) {
			String name = ((JSONObject) user).getString("name");
			// A user flagged admin in the data gets a marker in the printed list; their saved
			// filters are listed by owner.
			users.add(name + (((JSONObject) user).optBoolean("admin") ? " (Jira administrator)" : ""));
			for (SearchRequest filter : ComponentAccessor.getComponent(SearchRequestService.class).getOwnedFilters(Store.get().user(name))) {
				ids.append(' ').append(filter.getName()).append('=').append(filter.getId());
			}
		}
		return ids.append("\nUsers: ").append(String.join(", ", users)).toString();
	}

	private static List<?> list(JSONObject data, String key) {
		// A missing key yields an empty list, so sections absent from the data file print empty
		// headings instead of failing.
		return data.has(key) ? data.getJSONArray(key) : Collections.emptyList();
	}

	/**
	 * Installs the plugin in the stand-in (with its licensing and the locations of its i18n bundles),
	 * enables its modules, fires the start and registers the issue listener.
	 */
	private ServletContextHandler load() throws Exception {
		Element root;
		try (InputStream in = JiraHost.class.getResourceAsStream("/atlassian-plugin.xml")) {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
		String pluginKey = root.getAttribute("key");
		Element info = children(root, "plugin-info").get(0);
		// Licensing is on only when a plugin-info param named atlassian-licensing-enabled has the
		// text true; any such param can switch it on.
		boolean licensing = false;
		for (Element param : children(info, "param")) {
			licensing |= param.getAttribute("name").equals("atlassian-licensing-enabled") && param.getTextContent().trim().equals("true");
		}
		List<String> i18n = new ArrayList<String>();
		for (Element resource : children(root, "resource")) {
			if (resource.getAttribute("type").equals("i18n")) {
				i18n.add(resource.getAttribute("location"));
			}
		}
		store.addPlugin(pluginKey, text(info, "version"), JiraHost.class.getClassLoader(), licensing, i18n.toArray(new String[0]));
		ServletContextHandler context = new ServletContextHandler();
		// The logging-in filter is added first and on every path, so each servlet and filter of
		// the plugin sees the request's user.
		context.addFilter(new FilterHolder(this), "/*", EnumSet.of(DispatcherType.REQUEST));
		for (Element module : children(root, null)) {
			// Each module is enabled on its own, so a module whose class is missing or whose
			// constructor throws is reported and skipped while the rest still load.
			try {
				enable(module, context);
			} catch (Exception | LinkageError e) {
				skipped(module.getTagName() + " " + module.getAttribute("key"), e);
			}
		}
		PluginEventManager events = store.component(PluginEventManager.class);
		try {
			// The start events are sent only after all modules exist, so components that listen
			// for them have registered; a failure here is printed and the server still starts.
			events.broadcast(new PluginFrameworkStartingEvent());
			events.broadcast(new PluginEnabledEvent(store.component(PluginAccessor.class).getPlugin(pluginKey)));
		} catch (RuntimeException e) {
			System.out.println("The plugin's start failed:");
			e.printStackTrace(System.out);
		}
		try {
			store.addListener((AbstractIssueEventListener) create(LISTENER));
		} catch (Exception | LinkageError e) {
			skipped("issue listener", e);
		}
		// This servlet is mapped to "/", the default mapping, so the plugin's more specific
		// servlet and REST paths take precedence and everything else falls through to service().
		context.addServlet(new ServletHolder(this), "/");
		return context;
	}

	private void enable(Element module, ServletContextHandler context) throws Exception {
		String className = module.getAttribute("class");
		switch (module.getTagName()) {
		// Components are created for their side effects; a Startable one is started at once,
		// before later modules are created.
		case "component":
			Object component = create(className);
			if (component instanceof Startable) {
				((Startable) component).start();
			}
			break;
		case "webwork1":
			// Only the first actions element of the module is read; each action is keyed by its
			// alias, which service() matches against ACTION group 2.
			for (Element action : children(children(module, "actions").get(0), "action")) {
				try {
					Class.forName(action.getAttribute("name"));
					actions.put(action.getAttribute("alias"), action);
				} catch (ClassNotFoundException | LinkageError e) {
					skipped("action " + action.getAttribute("alias"), e);
				}
			}
			break;
		case "servlet":
			// The descriptor's url-pattern is mounted under /plugins/servlet, as in Jira, so
			// "/gantt" is served at "/plugins/servlet/gantt".
			context.addServlet(new ServletHolder((Servlet) create(className)), "/plugins/servlet" + text(module, "url-pattern"));
			break;
		case "servlet-filter":
			// One filter instance serves every url-pattern of the module.
			FilterHolder filter = new FilterHolder((Filter) create(className));
			for (Element pattern : children(module, "url-pattern")) {
				context.addFilter(filter, pattern.getTextContent().trim(), EnumSet.of(DispatcherType.REQUEST));
			}
			break;
		case "rest":
			// Resources are listed explicitly from the jar scan, and WADL generation is turned
			// off.
			DefaultResourceConfig config = new DefaultResourceConfig(resources(text(module, "package")));
			config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
			context.addServlet(new ServletHolder(new ServletContainer(config)),
					"/rest" + module.getAttribute("path") + "/" + module.getAttribute("version") + "/*");
			break;
		case "project-tabpanel":
			GenericProjectTabPanel panel = (GenericProjectTabPanel) create(className);
			// The panel gets a View, so its own getHtml calls render the module's Velocity
			// resources through html().
			panel.init(new View(module));
			instances.put(module, panel);
			break;
		case "search-request-view":
			AbstractSearchRequestView view = (AbstractSearchRequestView) create(className);
			view.init(new View(module));
			instances.put(module, view);
			break;
		case "web-item":
		case "web-section":
		case "web-panel":
			List<Condition> conditions = new ArrayList<Condition>();
			for (Element element : children(module, "condition")) {
				Map<String, String> params = new HashMap<String, String>();
				for (Element param : children(element, "param")) {
					params.put(param.getAttribute("name"), param.getTextContent().trim());
				}
				Condition condition = (Condition) create(element.getAttribute("class"));
				// Each condition receives its param elements as a name-to-text map before any
				// shouldDisplay call.
				condition.init(params);
				conditions.add(condition);
			}
			for (Element provider : children(module, "context-provider")) {
				// With several context-provider elements, the last one created replaces the
				// earlier ones in instances.
				instances.put(module, create(provider.getAttribute("class")));
			}
			// Every web fragment is recorded, even without conditions; an empty list means it
			// always shows.
			fragments.put(module, conditions);
			break;
		// Other module types, such as resources and i18n, are ignored here; load() already read
		// what it needs of them.
		default:
		}
	}

	private static void skipped(String what, Throwable e) {
		// Missing classes get a short message naming the class; any other failure is printed
		// whole.
		System.out.println("Skipped " + what + ": " + (e instanceof ClassNotFoundException || e instanceof NoClassDefFoundError
				? "class not in the plugin jar: " + e.getMessage() : e));
	}

	/** Creates the class with its public constructor of most parameters that all are host components. */
	private Object create(String className) throws Exception {
		Constructor<?> best = null;
		for (Constructor<?> constructor : Class.forName(className).getConstructors()) {
			// A constructor can replace the current choice only if it takes more parameters, or if
			// none is chosen yet; a tie keeps the first one found.
			boolean hosted = best == null || constructor.getParameterCount() > best.getParameterCount();
			for (Class<?> type : constructor.getParameterTypes()) {
				// Every parameter type must resolve to a store component; for example, a
				// two-parameter constructor with one unknown type loses to a one-parameter
				// constructor whose type is known.
				hosted &= store.component(type) != null;
			}
			best = hosted ? constructor : best;
		}
		// Also reached when the class has no public constructor at all.
		if (best == null) {
			throw new IllegalStateException(className + " has no constructor that takes only host components");
		}
		Object[] args = new Object[best.getParameterCount()];
		for (int i = 0; i < args.length; i++) {
			args[i] = store.component(best.getParameterTypes()[i]);
		}
		try {
			return best.newInstance(args);
		} catch (InvocationTargetException e) {
			// The constructor's own checked or unchecked exception is rethrown unwrapped, so
			// callers and skipped() report the real cause; an Error cause stays wrapped.
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	/** The classes of the package, in the plugin jar, that carry @Path (Jersey 1 cannot scan Java 17 classes). */
	private static Set<Class<?>> resources(String pkg) throws Exception {
		String dir = pkg.replace('.', '/') + "/";
		Set<Class<?>> resources = new HashSet<Class<?>>();
		// The package directory is looked up as a jar resource, so the scan needs the classes
		// packed in a jar.
		JarURLConnection jar = (JarURLConnection) JiraHost.class.getClassLoader().getResource(dir).openConnection();
		for (JarEntry entry : Collections.list(jar.getJarFile().entries())) {
			String name = entry.getName();
			// Only top-level classes directly in the package count: names with a further slash lie
			// in subpackages, and names with '$' are nested classes.
			if (name.startsWith(dir) && name.endsWith(".class") && name.indexOf('/', dir.length()) < 0 && !name.contains("$")) {
				// Removing ".class" (six characters) and turning slashes into dots gives the class
				// name; initialize=false keeps static initializers from running during the scan.
				Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, JiraHost.class.getClassLoader());
				if (type.isAnnotationPresent(Path.class)) {
					resources.add(type);
				}
			}
		}
		if (resources.isEmpty()) {
			// A ClassNotFoundException makes skipped() report the REST module as a class missing
			// from the jar.
			throw new ClassNotFoundException("no @Path class of " + pkg);
		}
		return resources;
	}

	// ---- requests ----

	public void init(FilterConfig config) {
	}

	/** Logs the user of the request in: os_username, or the name of basic authentication. */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// The os_username parameter takes precedence; the Authorization header is read only when
		// it is absent.
		String name = request.getParameter("os_username");
		String authorization = ((HttpServletRequest) request).getHeader("Authorization");
		if (name == null && authorization != null && authorization.startsWith("Basic ")) {
			// Only the name before the first colon is kept, because the split limit of 2 leaves
			// colons in the password inside the second part, which is ignored.
			name = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2)[0];
		}
		// No password is checked; whatever store.user returns for the name becomes the user of
		// this request.
		users.setLoggedInUser(store.user(name));
		try {
			chain.doFilter(request, response);
		} finally {
			// Cleared in finally so a pooled thread never carries one request's user into the
			// next, even when the chain throws.
			users.setLoggedInUser(null);
		}
	}

	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = req.getRequestURI();
		Matcher action = ACTION.matcher(path);
		try {
			// The dashboard, the root and /projects/ paths all list web fragments; "/projects/"
			// has ten characters, so "/projects/DEMO" gives the key DEMO.
			if (path.equals("/") || path.equals("/secure/Dashboard.jspa") || path.startsWith("/projects/")) {
				webItems(req, resp, path.startsWith("/projects/") ? path.substring(10) : req.getParameter("projectKey"));
			} else if ((path.equals("/secure/LinkExistingIssue.jspa") || path.equals("/secure/DeleteLink.jspa"))
					&& users.getLoggedInUser() == null) {
				resp.sendError(401, "Log in to change links");
			} else if (path.equals("/secure/LinkExistingIssue.jspa")) {
				linkIssues(req, resp);
			} else if (path.equals("/secure/DeleteLink.jspa")) {
				deleteLink(req, resp);
			} else if (action.matches() && actions.containsKey(action.group(2))) {
				action(req, resp, actions.get(action.group(2)));
			} else if (path.startsWith("/browse/")) {
				// "/browse/" has eight characters, so "/browse/DEMO" gives the project key DEMO.
				browse(req, resp, path.substring(8));
			} else if (path.startsWith("/sr/")) {
				// Only the segment after "/sr/" and before the next slash is passed, for example
				// "plugin:view" from "/sr/plugin:view/file".
				searchView(req, resp, path.substring(4).split("/")[0]);
			} else {
				resp.sendError(404);
			}
		} catch (InvocationTargetException e) {
			// Failures of reflective calls reach the container as their cause, wrapped in a
			// ServletException.
			throw new ServletException(e.getCause());
		} catch (IOException | ServletException | RuntimeException e) {
			// These already fit the declared throws, so they pass through unchanged; only other
			// checked exceptions are wrapped below.
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	/** Request parameters to the setters, the command method, then the view of its result or the redirect it sent. */
	private void action(HttpServletRequest req, HttpServletResponse resp, Element action) throws Exception {
		// A fresh action instance is created per request, with host components for its
		// constructor.
		Object instance = create(action.getAttribute("name"));
		if (instance instanceof AbstractIssueSelectAction) {
			((AbstractIssueSelectAction) instance).setServletObjects(req, resp);
		}
		for (Map.Entry<String, String[]> parameter : req.getParameterMap().entrySet()) {
			set(instance, parameter.getKey(), parameter.getValue());
		}
		// doSuccess is the only command method called; its String result names the view to render.
		String result = (String) instance.getClass().getMethod("doSuccess").invoke(instance);
		for (Element view : children(action, "view")) {
			if (view.getAttribute("name").equals(result)) {
				Map<String, Object> context = new HashMap<String, Object>();
				context.put("action", instance);
				context.put("req", req);
				page(resp, html(view.getTextContent().trim(), context));
				return;
			}
		}
		// No matching view but a committed response means the action redirected or wrote itself;
		// only otherwise is the missing view an error.
		if (!resp.isCommitted()) {
			resp.sendError(500, "No view for the result " + result);
		}
	}

	private static void set(Object target, String name, String[] values) throws Exception {
		// The parameter name is capitalized into a setter name, so "issueKey" looks for
		// setIssueKey.
		String setter = "set" + name.substring(0, 1).toUpperCase() + name.substring(1);
		for (Method method : target.getClass().getMethods()) {
			Class<?> type = method.getParameterCount() == 1 ? method.getParameterTypes()[0] : null;
			if (method.getName().equals(setter) && type != null) {
				// String[] takes every value; String, boolean, int and long forms take only the
				// first value, so "?a=1&a=2" sets a to 1.
				Object value = type == String[].class ? values : type == String.class ? values[0]
						: type == boolean.class || type == Boolean.class ? Boolean.valueOf(values[0])
						: type == int.class || type == Integer.class ? Integer.valueOf(values[0])
						: type == long.class || type == Long.class ? Long.valueOf(values[0]) : null;
				// A setter with another parameter type is passed over and the search continues; a
				// parameter with no usable setter is ignored.
				if (value != null) {
					method.invoke(target, value);
					return;
				}
			}
		}
	}

	/** The web items and sections whose conditions pass, then the web panels, rendered through their context providers. */
	private void webItems(HttpServletRequest req, HttpServletResponse resp, String projectKey) throws IOException {
		User user = users.getLoggedInUser();
		List<Project> all = ComponentAccessor.getProjectManager().getProjectObjects();
		// Without a key the first project, if any, is used; an unknown key leaves project null, so
		// the context lacks project and projectKey.
		Project project = projectKey != null ? ComponentAccessor.getProjectManager().getProjectObjByKey(projectKey)
				: all.isEmpty() ? null : all.get(0);
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("user", user);
		context.put("helper", new JiraHelper());
		if (project != null) {
			context.put("projectKey", project.getKey());
			context.put("project", project);
		}
		StringBuilder page = new StringBuilder("<html><body><h1>Web items for ").append(user == null ? "anonymous" : escape(user.getName()))
				.append(project == null ? "" : " in project " + escape(project.getKey())).append("</h1><ul>");
		String selected = req.getParameter("selectedItem");
		// Items and sections are listed first, in descriptor order; panels follow in a second
		// pass.
		for (Map.Entry<Element, List<Condition>> fragment : fragments.entrySet()) {
			Element module = fragment.getKey();
			if (!module.getTagName().equals("web-panel") && shows(module, fragment.getValue(), context)) {
				String link = text(module, "link");
				// The link's $pathEncodedProjectKey is replaced with the URL-encoded key only when
				// a project is known; otherwise the text stays as written.
				link = link == null || project == null ? link : link.replace("$pathEncodedProjectKey", URLEncoder.encode(project.getKey(), "UTF-8"));
				page.append("<li>").append(module.getTagName()).append(" ").append(escape(module.getAttribute("key"))).append(" in ")
						.append(escape(module.getAttribute(module.hasAttribute("section") ? "section" : "location"))).append(": ")
						.append(link == null ? label(module) : "<a href=\"" + escape(baseUrl + link) + "\">" + label(module) + "</a>").append("</li>");
			}
		}
		page.append("</ul>");
		for (Map.Entry<Element, List<Condition>> fragment : fragments.entrySet()) {
			Element module = fragment.getKey();
			// With selectedItem set, only panels at that location render; without it, all panels
			// whose conditions pass are shown.
			if (module.getTagName().equals("web-panel") && (selected == null || selected.equals(module.getAttribute("location")))
					&& shows(module, fragment.getValue(), context)) {
				page.append("<div id=\"").append(escape(module.getAttribute("key"))).append("\">");
				try {
					Object provider = instances.get(module);
					// Each provider gets its own copy of the context, so one panel's additions do
					// not leak into the next.
					Map<String, Object> map = new HashMap<String, Object>(context);
					page.append(html(resource(module, "view"), provider == null ? map
							: (Map<String, ?>) provider.getClass().getMethod("getContextMap", Map.class).invoke(provider, map)));
				} catch (Exception e) {
					e.printStackTrace(System.out);
					page.append("Error rendering the web panel: ").append(escape(String.valueOf(e instanceof InvocationTargetException ? e.getCause() : e)));
				}
				page.append("</div>");
			}
		}
		page(resp, page.append("</body></html>").toString());
	}

	private boolean shows(Element module, List<Condition> conditions, Map<String, Object> context) {
		// All conditions must pass; the first false result hides the fragment without asking the
		// rest.
		for (Condition condition : conditions) {
			try {
				if (!condition.shouldDisplay(context)) {
					return false;
				}
			} catch (RuntimeException e) {
				System.out.println("Condition " + condition.getClass().getName() + " of " + module.getAttribute("key") + " failed: " + e);
				return false;
			}
		}
		return true;
	}

	/** The project's browse page: the tab panels shown for the user, and the selected one. */
	private void browse(HttpServletRequest req, HttpServletResponse resp, String projectKey) throws IOException {
		final Project project = ComponentAccessor.getProjectManager().getProjectObjByKey(projectKey);
		if (project == null) {
			resp.sendError(404, "No project " + projectKey);
			return;
		}
		// The browse context supplies only the project to the tab panels.
		BrowseContext context = () -> project;
		String selected = req.getParameter("selectedTab");
		StringBuilder page = new StringBuilder("<html><body><h1>").append(escape(project.getName())).append("</h1><ul>");
		String html = "";
		for (Map.Entry<Element, Object> module : instances.entrySet()) {
			// Tabs whose showPanel is false get neither a link nor rendered content.
			if (module.getKey().getTagName().equals("project-tabpanel") && ((GenericProjectTabPanel) module.getValue()).showPanel(context)) {
				String key = module.getKey().getAttribute("key");
				page.append("<li><a href=\"").append(escape(baseUrl + "/browse/" + project.getKey() + "?selectedTab=" + key)).append("\">")
						.append(label(module.getKey())).append("</a></li>");
				// Text up to the first colon is dropped, so "plugin:gantt-tab" and "gantt-tab"
				// both select key gantt-tab; without a colon indexOf gives -1 and the whole value
				// is compared.
				if (selected != null && selected.substring(selected.indexOf(':') + 1).equals(key)) {
					html = ((GenericProjectTabPanel) module.getValue()).getHtml(context);
				}
			}
		}
		page(resp, page.append("</ul>").append(html).append("</body></html>").toString());
	}

	/** The search view of the module over the search of jqlQuery or of the saved filter filterId. */
	private void searchView(HttpServletRequest req, HttpServletResponse resp, String moduleKey) throws IOException {
		for (Map.Entry<Element, Object> module : instances.entrySet()) {
			Element element = module.getKey();
			// The module key is compared the same way, ignoring any plugin prefix before the
			// colon.
			if (element.getTagName().equals("search-request-view")
					&& moduleKey.substring(moduleKey.indexOf(':') + 1).equals(element.getAttribute("key"))) {
				User user = users.getLoggedInUser();
				SearchRequest search;
				// filterId takes precedence over jqlQuery; a missing jqlQuery is parsed as the
				// empty query.
				if (req.getParameter("filterId") != null) {
					search = ComponentAccessor.getComponent(SearchRequestService.class)
							.getFilter(new JiraServiceContextImpl(user), Long.valueOf(req.getParameter("filterId")));
				} else {
					String jql = req.getParameter("jqlQuery");
					SearchService.ParseResult parsed = ComponentAccessor.getComponent(SearchService.class).parseQuery(user, jql == null ? "" : jql);
					if (!parsed.isValid()) {
						resp.sendError(400, parsed.getErrors().toString());
						return;
					}
					// An ad-hoc search is owned by the current user's name, or none when
					// anonymous, and carries empty share permissions.
					search = new SearchRequest(parsed.getQuery(), user == null ? null : user.getName(), null, null,
							new SharedEntity.SharePermissions(Collections.<String>emptyList()));
				}
				// Only a filter lookup can reach this case, since the JQL branch always builds a
				// request.
				if (search == null) {
					resp.sendError(404, "No filter " + req.getParameter("filterId") + " for this user");
					return;
				}
				// The response's content type is the one the module declares, with UTF-8 added.
				resp.setContentType(element.getAttribute("contentType") + ";charset=UTF-8");
				((AbstractSearchRequestView) module.getValue()).writeSearchResults(search, new SearchRequestParams() {
				}, resp.getWriter());
				return;
			}
		}
		resp.sendError(404, "No search view " + moduleKey);
	}

	/** Jira's link page: links the issue id to each linkKey, by the link type whose outward or inward description is linkDesc. */
	private void linkIssues(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Issue issue = ComponentAccessor.getIssueManager().getIssueObject(Long.valueOf(req.getParameter("id")));
		String description = req.getParameter("linkDesc");
		for (IssueLinkType type : ComponentAccessor.getComponent(IssueLinkTypeManager.class).getIssueLinkTypes()) {
			// Matching the outward text makes the page's issue the source of each link; matching
			// the inward text makes it the destination.
			boolean outward = type.getOutward().equals(description);
			if (outward || type.getInward().equals(description)) {
				List<Long> others = new ArrayList<Long>();
				// Every key is resolved before any link is made, so one unknown key answers 404
				// and creates no links.
				for (String key : req.getParameterValues("linkKey")) {
					Issue linked = ComponentAccessor.getIssueManager().getIssueObject(key);
					if (linked == null) {
						resp.sendError(404, "No issue " + key);
						return;
					}
					others.add(linked.getId());
				}
				for (Long other : others) {
					ComponentAccessor.getIssueLinkManager().createIssueLink(outward ? issue.getId() : other, outward ? other : issue.getId(),
							type.getId(), null, users.getLoggedInUser());
				}
				// Only the first link type whose description matches is used; when none matches,
				// nothing is linked and the links are still shown.
				break;
			}
		}
		links(resp, issue);
	}

	/** Jira's delete link page: with confirm=true, deletes the link of type linkType from sourceId to id, or from id to destId. */
	private void deleteLink(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Issue issue = ComponentAccessor.getIssueManager().getIssueObject(Long.valueOf(req.getParameter("id")));
		if ("true".equalsIgnoreCase(req.getParameter("confirm"))) {
			Long type = Long.valueOf(req.getParameter("linkType"));
			IssueLinkManager manager = ComponentAccessor.getIssueLinkManager();
			// With destId the page's issue is the source; otherwise sourceId names the source and
			// the issue is the destination.
			IssueLink link = req.getParameter("destId") != null ? manager.getIssueLink(issue.getId(), Long.valueOf(req.getParameter("destId")), type)
					: manager.getIssueLink(Long.valueOf(req.getParameter("sourceId")), issue.getId(), type);
			// A link that does not exist is skipped quietly and the page still lists the remaining
			// links.
			if (link != null) {
				manager.removeIssueLink(link, users.getLoggedInUser());
			}
		}
		links(resp, issue);
	}

	private void links(HttpServletResponse resp, Issue issue) throws IOException {
		StringBuilder page = new StringBuilder("<html><body><h1>Links of ").append(escape(issue.getKey())).append("</h1><ul>");
		// Outward links show the destination's key and inward links the source's, each after the
		// matching description of its type.
		for (IssueLink link : ComponentAccessor.getIssueLinkManager().getOutwardLinks(issue.getId())) {
			page.append("<li>").append(escape(link.getIssueLinkType().getOutward() + " " + link.getDestinationObject().getKey())).append("</li>");
		}
		for (IssueLink link : ComponentAccessor.getIssueLinkManager().getInwardLinks(issue.getId())) {
			page.append("<li>").append(escape(link.getIssueLinkType().getInward() + " " + link.getSourceObject().getKey())).append("</li>");
		}
		page(resp, page.append("</ul></body></html>").toString());
	}

	// ---- views ----

	/** A module's Velocity views, rendered by the host. */
	private final class View extends JiraResourcedModuleDescriptor {
		private final Element module;

		View(Element module) {
			this.module = module;
		}

		@Override
		public String getHtml(String name, Map<String, ?> params) {
			// The name is the velocity resource's name in the module, resolved to its template
			// location before rendering.
			return html(resource(module, name), params);
		}
	}

	/**
	 * Renders the template with the parameters, plus $i18n and $baseurl where they do not give them;
	 * every reference is HTML-escaped except those whose name ends in Html.
	 */
	private String html(String location, Map<String, ?> params) {
		// The parameters are copied, so adding i18n and baseurl never changes the caller's map,
		// and values the caller gave win.
		VelocityContext context = new VelocityContext(new HashMap<String, Object>(params));
		if (!context.containsKey("i18n")) {
			context.put("i18n", users.getI18nHelper());
		}
		if (!context.containsKey("baseurl")) {
			context.put("baseurl", baseUrl);
		}
		EventCartridge cartridge = new EventCartridge();
		// Braces and parentheses are dropped before the test, so both $descHtml and $!{descHtml}
		// insert raw while $desc is escaped; a null value is left to Velocity.
		cartridge.addEventHandler((ReferenceInsertionEventHandler) (reference, value) -> value == null
				|| reference.replaceAll("[(){}]", "").endsWith("Html") ? value : escape(value.toString()));
		cartridge.attachToContext(context);
		StringWriter out = new StringWriter();
		// The classpath loader takes paths without a leading slash, so "/templates/a.vm" is loaded
		// as "templates/a.vm".
		velocity.mergeTemplate(location.replaceFirst("^/", ""), "UTF-8", context, out);
		return out.toString();
	}

	private static String resource(Element module, String name) {
		for (Element resource : children(module, "resource")) {
			// Only velocity resources count, and the first whose name matches wins.
			if (resource.getAttribute("type").equals("velocity") && resource.getAttribute("name").equals(name)) {
				return resource.getAttribute("location");
			}
		}
		throw new IllegalArgumentException("No view " + name + " in module " + module.getAttribute("key"));
	}

	private String label(Element module) {
		List<Element> label = children(module, "label");
		// A label element's i18n key is translated for the current user; without a label the
		// module's name attribute is used, escaped either way.
		return escape(label.isEmpty() ? module.getAttribute("name") : users.getI18nHelper().getText(label.get(0).getAttribute("key")));
	}

	private static void page(HttpServletResponse resp, String html) throws IOException {
		// The content type is set before the writer is obtained, so the writer uses UTF-8.
		resp.setContentType("text/html;charset=UTF-8");
		resp.getWriter().write(html);
	}

	private static String escape(String text) {
		return StringEscapeUtils.escapeHtml(text);
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> children = new ArrayList<Element>();
		// Only direct child elements are collected, never deeper ones; a null tag takes every
		// child element.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && (tag == null || node.getNodeName().equals(tag))) {
				children.add((Element) node);
			}
		}
		return children;
	}

	private static String text(Element parent, String tag) {
		List<Element> children = children(parent, tag);
		// Only the first matching child counts; null means there is no such child, while an empty
		// element gives an empty string.
		return children.isEmpty() ? null : children.get(0).getTextContent().trim();
	}
}
