/*
 * Handles license management requests in three modes chosen by request parameters. It either saves
 * the activated user list, installs a new license and redirects with a message, or saves and
 * echoes the user list kept in settings. The license path reads the stored license before
 * installing so that it can be reinstated.
 */
package com.obvelin.jira.plugins.service.gantt;

import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.core.LicenseUtil;
import com.obvelin.jira.license.License;
import com.obvelin.jira.license.LicenseException;
import com.obvelin.jira.license.LicenseManager2;
import com.obvelin.jira.plugins.GanttLog;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TimeTrackingSettings;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LicenseManagementHelper {
	public static final String INIT_OPERATION = "INIT";
	
	public static final String ADD_OPERATION = "ADD";
	
	public static final String DEL_OPERATION = "DEL";
	
	public static final String LICENSE_UPDATE_OPERATION = "LICENSE_UPDATE";
	
	public static void handleRequest (HttpServletRequest request, HttpServletResponse response) throws IOException {
		TimeTrackingSettings config = ServiceRegistry.getInstance().getConfig();
		
		String activated = request.getParameter("activated");
		String operation = request.getParameter("operation");
		String users = request.getParameter("users");
	
		String newLicense = request.getParameter("newLicense");
		
		// An activated parameter takes priority, and operation and the other parameters are then
		// ignored.
		if (activated != null) {
			config.setUserList(activated);
		} else {
			if (newLicense != null) {
				// Normalizes pasted license text: every '@' becomes '+' and all whitespace,
				// including line breaks, is removed.
				newLicense = newLicense.replaceAll("@", "+").replaceAll("[ \t\n\r\f]", "");
			}
		
			if (operation.equals(LICENSE_UPDATE_OPERATION)) {
				LicenseManager2 helper = ServiceRegistry.getInstance().getHelper();
				String txt = "";
				try {
					boolean oldNonEvaluation = false;
					
					// The previous stored data is captured here so that it can be installed again
					// below.
					String oldLicense = helper.getStoredData();
					
					if (helper.getLicense() != null) {
						oldNonEvaluation = helper.getLicense().isNotEvaluation();
					}
					
					License result = helper.installLicense(newLicense);
					
					// When debug logging is on, an evaluation license does not stay in place over
					// a non-evaluation one: the old data is reinstalled and an error message is
					// returned.
					if (result.isEvaluation() && oldNonEvaluation && GanttLog.isDebugEnabled()) {
						helper.installLicense(oldLicense);
						txt = JiraHelper2.getText2("licenseManagement.licenseCommercielError");
					} else {
						LicenseUtil.refreshIssueUsage(result);
						// Only non-floating, user-limited, non-evaluation licenses produce an
						// informational message. Other successful installs leave txt empty.
						if (!result.isFloatingLicense() && !result.isUnlimitedUsers() && result.isNotEvaluation()) {
							txt = JiraHelper2.getText2("licenseManagement.named.license");
						}
					}
				} catch (LicenseException lae) {
					txt = lae.getMessage();
				} catch (Exception e) {
					txt = JiraHelper2.getText2("licenseManagement.data.invalid");
				} finally {
					// Runs on every outcome, so the browser is redirected to the management page
					// with the message URL-encoded as UTF-8, even when it is empty.
					String result = URLEncoder.encode(txt, "UTF-8");
					
					response.sendRedirect(request.getContextPath() + "/secure/admin/JGCPShowManagement.jspa?result=" + result);
				}
			} else {
				PrintWriter pw = response.getWriter();
				
				// INIT only reads. Any other operation first consumes and saves the users value,
				// then echoes the saved value.
				if (!operation.equals(INIT_OPERATION)) {
					LicenseUtil.consumeIssueKeys(users);
					config.setSavedDays(users);
				}
		
				pw.print(config.getSavedDays());
			}
		}
	}
}
