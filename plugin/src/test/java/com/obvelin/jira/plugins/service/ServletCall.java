package com.obvelin.jira.plugins.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.obvelin.jira.actions.BaseAction;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import stubs.jira.Seed;
import stubs.jira.Store;

/**
 * A GET request with the given parameters, served by a servlet as the host serves it, and what the
 * servlet answered.
 */
class ServletCall implements InvocationHandler {
	static final String ADA = "{name:'ada',displayName:'Ada Lovelace',email:'ada@example.com',admin:true}";

	private final Map<String, String> parameters = new HashMap<String, String>();
	private final StringWriter body = new StringWriter();
	private final PrintWriter writer = new PrintWriter(body);
	String contentType;
	String redirect;

	ServletCall(String... namesAndValues) {
		for (int i = 0; i < namesAndValues.length; i += 2) {
			parameters.put(namesAndValues[i], namesAndValues[i + 1]);
		}
	}

	/** A fresh stand-in seeded from the JSON, with ada logged in. */
	static void logInAda(String seed) {
		Store.reset();
		Seed.load(seed);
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

	private <T> T proxy(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, this));
	}

	public Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();
		if (name.equals("getMethod")) {
			return "GET";
		} else if (name.equals("getParameter")) {
			return parameters.get(args[0]);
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
