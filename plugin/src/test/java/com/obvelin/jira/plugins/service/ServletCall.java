package com.obvelin.jira.plugins.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.obvelin.jira.actions.BaseAction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import stubs.jira.Seed;
import stubs.jira.Store;

/**
 * A GET request with the given parameters (or a POST of a body), served by a servlet as the host
 * serves it, and what the servlet answered.
 */
class ServletCall implements InvocationHandler {
	static final String ADA = "{name:'ada',displayName:'Ada Lovelace',email:'ada@example.com',admin:true}";

	private final Map<String, String> parameters = new HashMap<String, String>();
	private final StringWriter body = new StringWriter();
	private final PrintWriter writer = new PrintWriter(body);
	final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	String contentType;
	String redirect;
	String uri;
	private String bodyType;
	private byte[] posted;

	ServletCall(String... namesAndValues) {
		for (int i = 0; i < namesAndValues.length; i += 2) {
			parameters.put(namesAndValues[i], namesAndValues[i + 1]);
		}
	}

	/** A POST of the body, of the given content type. */
	static ServletCall post(String bodyType, byte[] body) {
		ServletCall call = new ServletCall();
		call.bodyType = bodyType;
		call.posted = body;
		return call;
	}

	/** A fresh stand-in seeded from the JSON, with the plugin installed as the host installs it from its descriptor. */
	static void seed(String json) {
		Store.reset();
		Seed.load(json);
		Store.get().addPlugin("com.obvelin.jira.plugins.jira-ganttchart-project", "1.0.0", ServletCall.class.getClassLoader(), true,
				"i18n/jira-ganttchart");
	}

	/** A fresh stand-in seeded from the JSON, with ada logged in. */
	static void logInAda(String seed) {
		seed(seed);
		ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(Store.get().user("ada"));
	}

	/** Serves the request and returns the body of the response. */
	String get(HttpServlet servlet) throws Exception {
		servlet.service(proxy(HttpServletRequest.class), proxy(HttpServletResponse.class));
		writer.flush();
		return body.toString();
	}

	/** Runs the action's command for the request, as the host runs it, and returns its result. */
	String run(BaseAction action) {
		action.setServletObjects(proxy(HttpServletRequest.class), proxy(HttpServletResponse.class));
		return action.doSuccess();
	}

	<T> T proxy(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, this));
	}

	public Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();
		if (name.equals("getMethod")) {
			return posted == null ? "GET" : "POST";
		} else if (name.equals("getParameter")) {
			return parameters.get(args[0]);
		} else if (name.equals("getParameterValues")) {
			return parameters.containsKey(args[0]) ? new String[] { parameters.get(args[0]) } : null;
		} else if (name.equals("getRequestURI")) {
			return uri;
		} else if (name.equals("getContentType")) {
			return bodyType;
		} else if (name.equals("getContentLength")) {
			return posted.length;
		} else if (name.equals("getInputStream")) {
			final ByteArrayInputStream in = new ByteArrayInputStream(posted);
			return new ServletInputStream() {
				public int read() {
					return in.read();
				}
			};
		} else if (name.equals("getOutputStream")) {
			return new ServletOutputStream() {
				public void write(int b) {
					bytes.write(b);
				}
			};
		} else if (name.equals("getContextPath")) {
			return "";
		} else if (name.equals("getWriter")) {
			return writer;
		} else if (name.equals("setContentType")) {
			contentType = (String) args[0];
		} else if (name.equals("sendRedirect")) {
			redirect = (String) args[0];
		}
		return null;
	}
}
