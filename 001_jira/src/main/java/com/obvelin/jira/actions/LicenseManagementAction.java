/*
 * Backs the license management page. doSuccess loads the stored License into licenseDetails, and
 * the getters read it afterwards; while it is null they fall back to an empty string, false or 1.
 * getRequestData gathers server, contact, locale and license facts into a key=value&... string and
 * Base64-encodes it. Other getters list licensed users with an existence check, list the resource
 * model's current registrations, load the bundled EULA text and test whether the vendor site
 * answers.
 */
package com.obvelin.jira.actions;

import com.obvelin.jira.core.Base64;
import com.obvelin.jira.core.GanttJson;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.core.LicenseUtil;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.license.License;
import com.obvelin.jira.model.TimedSlots;
import com.obvelin.jira.plugins.ServiceRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.Locale;

public class LicenseManagementAction extends BaseAction {

	public boolean isActivated() {
		return getConfig().isAccessAllowed();
	}

	private String getServerId() {
		return LicenseUtil.getServerId2();
	}

	private String getContactName() {
		// The name is HTML-escaped first and JS-escaped second; getContactEmail and
		// getOrganizationName use the same order.
		return GanttJson.escapeJs(GanttJson.escapeHtml(JiraHelper2.getCurrentUserName()));
	}

	private String getContactEmail() {
		return GanttJson.escapeJs(GanttJson.escapeHtml(JiraHelper2
				.getCurrentUserHolder().getFieldText("")));
	}

	private String getOrganizationName() {
		// Single quotes are turned into double quotes before the two escaping passes.
		return GanttJson.escapeJs(GanttJson.escapeHtml(LicenseUtil.getOrganisation2()
				.replace('\'', '"')));
	}

	public String jiraLicenseType() {
		return LicenseUtil.getLicenseTypeName();
	}
	
	private String getCountryName() {
		return GanttJson.escapeJs(JiraHelper2.getUserLocale().getDisplayCountry(Locale.US));
	}

	public boolean isAtlassianLicense() {
		// Only a loaded license that allows upgrade counts, so this is false before doSuccess has
		// run.
		return licenseDetails != null && licenseDetails.isUpgradeAllowed();
	}

	@Override
	public String doSuccess() {
		// Sets the field every other license getter reads. Calling those getters before this step
		// gives their null fallbacks.
		this.licenseDetails = getSettings().getLicense();
		return super.doSuccess();
	}

	public String getOrganisation() {
		return trimNull(licenseDetails != null ? licenseDetails
				.getOrganization() : null);
	}

	public String getPurchaseDate() {
		return trimNull(licenseDetails != null ? licenseDetails
				.getPurchaseDate() : null);
	}

	public String getProvider() {
		// Picks one of two fixed provider labels from isUpgradeAllowed, or returns "" when no
		// license is loaded.
		if (licenseDetails != null) {
			if (licenseDetails.isUpgradeAllowed()) {
				return "Atlassian";
			} else {
				return "Acme Software";
			}
		} else {
			return "";
		}
	}

	public String getLicenseExpiryDate() {
		return trimNull(licenseDetails != null ? licenseDetails
				.getExpiryDateText() : null);
	}

	public String getMaintenanceExpiryDate() {
		if (licenseDetails == null) {
			return "";
		}
		return licenseDetails.getMaintenanceExpiry();
	}

	public String getServerID() {
		return trimNull(licenseDetails != null ? licenseDetails.getServerId()
				: null);
	}

	public int getNumberOfUsers() {
		// Falls back to one user when no license is loaded.
		return licenseDetails != null ? licenseDetails.getMaxUsers() : 1;
	}

	public String getUserList() {
		String current = "";
		if (licenseDetails != null) {
			String[] names = licenseDetails.getUserNames();
			// Writes "name,;" for each existing user and "name,Not Exist;" for each unknown one,
			// skipping empty names. For example, ["alpha","","beta"] with beta unknown gives
			// "alpha,;beta,Not Exist;".
			if (names != null && names.length > 0) {
				for (String name : names) {
					if (name.length() > 0) {
						if (JiraHelper2.userExists2(name)) {
							current += (name + ",");
						} else {
							current += (name + ",Not Exist");
						}
						current += ";";
					}
				}
			}
		}
		return current;
	}

	public String getCurrentUserList() {
		StringBuilder result = new StringBuilder();
		TimedSlots model = ServiceRegistry
				.getInstance().getResourceModel();
		// Expired registrations are released first, so they do not appear in the list. Entries
		// come out as "summary (key)" joined by commas.
		model.releaseExpired();
		Collection<Issue2> users = model
				.getRegisteredItems();
		for (Issue2 user : users) {
			if (result.length() > 0) {
				result.append(",");
			}
			result.append(user.getSummary() + " (" + user.getKey() + ")");
		}
		return result.toString();
	}

	public boolean isEnableUserList() {
		if (licenseDetails != null) {
			return licenseDetails.hasAvailableSeats();
		} else {
			return false;
		}
	}

	public String getResult() {
		// The raw parameter is URL-decoded as UTF-8. If the text is malformed
		// (IllegalArgumentException), the undecoded value is returned instead.
		String result = trimNull(request.getParameter("result"));
		try {
			result = URLDecoder.decode(result, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		} catch (IllegalArgumentException e) {
		}
		return result;
	}

	private String escapeField(String value) {
		// Keeps a value from breaking the key=value&... framing of getRequestData: "a=b&c" becomes
		// "a[EQ]b[ET]c".
		return value.replace("&", "[ET]").replace("=", "[EQ]");
	}

	public String getRequestData() {
		StringBuilder builder = new StringBuilder();
		builder.append("serverID=");
		builder.append(escapeField(getServerId()));
		builder.append("&");
		builder.append("contactName=");
		builder.append(escapeField(getContactName()));
		builder.append("&");
		builder.append("contactEmail=");
		builder.append(escapeField(getContactEmail()));
		builder.append("&");
		builder.append("jiraLicenseType=");
		builder.append(escapeField(jiraLicenseType()));
		builder.append("&");
		builder.append("country=");
		builder.append(escapeField(getCountryName()));
		builder.append("&");
		builder.append("organization=");
		builder.append(escapeField(getOrganizationName()));
		// userCount and userListType are only appended when a license is loaded; userListType is
		// "Floating" or "Static".
		if (licenseDetails != null) {
			builder.append("&");
			builder.append("userCount=");
			builder.append(escapeField("" + licenseDetails.getMaxUsers()));
			builder.append("&");
			builder.append("userListType=");
			if (licenseDetails.isFloatingLicense()) {
				builder.append(escapeField("Floating"));
			} else {
				builder.append(escapeField("Static"));
			}
		}
		try {
			// The UTF-8 bytes are Base64-encoded. Any failure is printed and rethrown unchecked,
			// so the page gets an exception rather than partial data.
			return Base64.encode(builder.toString().getBytes("UTF-8"));
		} catch (Exception exception) {
			exception.printStackTrace();
			throw new RuntimeException(exception);
		}
	}

	public String getLicenseType() {
		if (licenseDetails != null) {
			return licenseDetails.getLicenseType();
		} else {
			return "";
		}
	}

	public boolean isFloatingLicense() {
		if (licenseDetails != null) {
			return licenseDetails.isFloatingLicense();
		} else {
			return false;
		}
	}

	public String getEULA() {
		// Reads the bundled EULA.html resource into a buffer sized by available(), using a single
		// read. It decodes the bytes with the default charset and JS-escapes the result. An
		// IOException is printed and yields "".
		URL url = LicenseManagementAction.class.getResource("/EULA.html");
		try {
			InputStream stream = url.openStream();
			byte[] data = new byte[stream.available()];
			stream.read(data);
			return GanttJson.escapeJs(new String(data));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	public boolean isCommercialLicense() {
		if (licenseDetails != null) {
			// A license counts as commercial only when it is loaded, does not allow upgrade and is
			// not an evaluation; every other case gives false.
			if (!licenseDetails.isUpgradeAllowed()) {
				return licenseDetails.isNotEvaluation();
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public boolean isServerReachable() {
		try {
			// Opening a connection to the fixed vendor address counts as reachable. Any exception,
			// such as an unknown host or a timeout, gives false.
			URL url = new URL("http://www.vendor.example/");
			URLConnection connection = url.openConnection();
			connection.connect();
			return true;
		} catch (Exception e) {
			return false;
		}

	}
	
	private static final long serialVersionUID = 1L;
	private License licenseDetails;

}
