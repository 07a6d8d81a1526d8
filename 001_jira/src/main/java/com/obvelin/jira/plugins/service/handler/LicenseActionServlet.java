/*
 * Serves one admin request by doing one of three things: recording an activation flag, replacing
 * the installed license from an uploaded string, or returning the licensed users as JSON and
 * optionally replacing them first. An 'activated' parameter takes priority over everything else
 * and ends the request without writing a response. A license update always finishes with a
 * redirect to the management page carrying a URL-encoded result message. The user branches print
 * the settings JSON to the response writer.
 */
package com.obvelin.jira.plugins.service.handler;

import com.obvelin.jira.util.AppUtil;
import com.obvelin.jira.util.TimeUtil;
import com.obvelin.jira.license.CacheStore;
import com.obvelin.jira.license.License;
import com.obvelin.jira.license.LicenseException;
import com.obvelin.jira.plugins.DebugLog;
import com.obvelin.jira.plugins.PluginContext;
import com.obvelin.jira.plugins.PluginSettings;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles the plugin license update and the users operations.
 * 
 * Key request parameters: operation: 'LICENSE_UPDATE' to update the license,
 * 'INIT' to read the users, any other value to update them; newLicense: the
 * new uploaded license for plugin
 */
public class LicenseActionServlet {

	public static final String INIT_OPERATION = "INIT";
	public static final String ADD_OPERATION = "ADD";
	public static final String DELETE_OPERATION = "DEL";
	public static final String LICENSE_UPDATE_OPERATION = "LICENSE_UPDATE";

	public static void handleRequest(HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		PluginSettings settings = PluginContext.getInstance().getSettings();

		String activate = req.getParameter("activated");
		String operation = req.getParameter("operation");
		String users = req.getParameter("users");
		String newLicense = req.getParameter("newLicense");

		if (activate != null) {
			settings.setActivated(activate);
			return;
		} else if (newLicense != null) {
			// Turns each '@' into '+' and strips spaces, tabs and line breaks before the license
			// text is loaded.
			newLicense = newLicense.replaceAll("@", "+").replaceAll("[ \t\n\r\f]",
					"");
		}
		if (operation.equals(LICENSE_UPDATE_OPERATION)) {
			CacheStore store = PluginContext.getInstance().getLicenseStore();
			String message = "";
			try {
				boolean oldNamed = false;
				// The previous raw license and its named flag are captured before loadLicense
				// replaces the current license, so the old license can be loaded back when the
				// commercial branch below rejects the new one.
				String lastLicense = store.getRawLicense();
				if (store.getCurrentLicense() != null) {
					oldNamed = store.getCurrentLicense().isNamed();
				}
				License license = store.loadLicense(newLicense);
				if (license.isCommercial() && oldNamed && DebugLog.isEnabled()) {
					store.loadLicense(lastLicense);
					message = AppUtil.getText("licenseManagement.licenseCommercielError");
				}else {
					TimeUtil.applyLicense(license);
	                if (!license.isEvaluation() && !license.isTrial()
	                        && license.isNamed()) {
	                    message = AppUtil.getText("licenseManagement.named.license");
	                }
				}
			} catch (LicenseException e) {
				message = e.getMessage();
			} catch (Exception e) {
				message = AppUtil.getText("licenseManagement.data.invalid");
			} finally {
				// Runs whatever happened above, so every path redirects; an empty message yields
				// an empty result parameter.
				message = URLEncoder.encode(message, "UTF-8");
				resp.sendRedirect(req.getContextPath() + "/secure/admin/JGCPShowManagement.jspa?result=" + message);
			}
			return;
		} else {
			PrintWriter writer = resp.getWriter();
			// INIT only reads, while any other operation applies and saves the submitted users
			// before the settings are printed.
			if (!operation.equals(INIT_OPERATION)) {
				TimeUtil.applyUsers(users);
				settings.updateUsers(users);
			}
			writer.print(settings.toJson());
		}
	}
}
