/*
 * Reads a license key into Properties and answers License queries from its entries. The
 * constructor Base64-decodes the key, LicenseUtil decrypts it with the public key, the text after
 * the last CR LF (the signature) is dropped and the rest is loaded as properties; the signature
 * itself is not checked here. Each query reads fixed keys such as "LT", "LED", "PD", "UL", "NOU",
 * "SID" and "FL", and most checks branch first on whether the type is evaluation. Expiry combines
 * the "LED" date with a purchase-date cutoff for non-evaluation licenses, and equality compares
 * all entries, with the type ignoring case.
 */
package com.obvelin.jira.license;

import com.obvelin.jira.core.Base64;
import com.obvelin.jira.core.DateUtils;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.core.LicenseUtil;
import com.obvelin.jira.plugins.GanttLog;
import com.obvelin.jira.plugins.ServiceRegistry;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.sf.json.JSONObject;

public class PropertiesLicense implements License {
	public static final long DAY_MILLIS = 86400000L;
	private final byte[] publicKey;
	private Properties properties;

	PropertiesLicense(String licenseData, byte[] publicKey) throws Exception {
		this.publicKey = publicKey;
		Properties props = loadProperties(Base64.decode(licenseData));
		properties = props;
	}

	private Properties loadProperties(byte[] license) throws Exception {
		// properties is still null when the constructor calls this, so a new key is always parsed.
		if (properties != null && properties.size() > 0) {
			return properties;
		}
		properties = new Properties();
		// An empty or undecodable key yields empty properties; every getter then returns null and
		// methods that read the type, such as isEvaluation, throw NullPointerException.
		if (license == null || license.length == 0) {
			return properties;
		}

		try {
			String value = LicenseUtil.decryptLicense(license, publicKey);
			// strip the signature after the last line break

			String license2 = value.substring(0, value.lastIndexOf("\r\n"));
			byte[] licenseData = license2.getBytes("UTF-8");

			// loading properties

			ByteArrayInputStream bais = new ByteArrayInputStream(licenseData);
			properties.load(bais);
			bais.close();
		} catch (Exception e) {
			throw e;
		}
		return properties;
	}

	@Override
	public boolean isValidNow() {
		// Returns true when the license is expired for the user, as isValidFor does, rather than
		// when it is usable.
		return isValidFor(JiraHelper2.getCurrentUserKey());
	}

	@Override
	public boolean isValidFor(String user) {

		boolean allowed = LicenseUtil.isIssueAllowed(user, this);
		boolean expired = false;
		// LicenseUtil's expiry check wins over everything; otherwise an evaluation is expired at 0
		// remaining days, and any other license only when the user is not allowed and the license
		// is not floating.
		if (LicenseUtil.isExpiredFor(this)) {
			return true;
		}
		if (isEvaluation()) {
			int daysRemaining = getDaysRemaining();
			expired = (daysRemaining == 0);
		} else {
			expired = !allowed && !isFloatingLicense();
		}
		return expired;
	}

	@Override
	public boolean isUpgradeAllowed() {
		return false;
	}

	@Override
	public int getDaysRemaining() {
		if (isEvaluation()) {
			String expiryDateText = getExpiryDateText();
			if (expiryDateText != null && expiryDateText.trim().length() > 0) {
				Date expiryDate = DateUtils.parseDate(expiryDateText, DATE_PATTERN);
				long delta = expiryDate.getTime() - new Date().getTime();
				// Truncates toward zero: 1.5 days left (129600000 ms) gives 1, and a past date
				// gives a negative count clamped to 0; non-evaluation licenses or a missing "LED"
				// return -1.
				int days = (int) (delta / DAY_MILLIS);
				if (days < 0) {
					days = 0;
				}
				return days;
			}
		}
		return -1;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PropertiesLicense))
			return false;
		PropertiesLicense anotherLicense = (PropertiesLicense) obj;
		if ((properties == null && anotherLicense.properties != null) || (properties != null && anotherLicense.properties == null)) {
			return false;
		}
		if (properties.size() != anotherLicense.properties.size()) {
			return false;
		}
		Set<Map.Entry<Object, Object>> entrySet = properties.entrySet();
		for (Map.Entry<Object, Object> entry : entrySet) {
			Object key = entry.getKey();
			Object value = entry.getValue();
			Object anotherPropValue = anotherLicense.properties.get(key);
			if (value == null && anotherPropValue != null) {
				return false;
			}
			if (anotherPropValue == null && value != null) {
				return false;
			}
			if (anotherPropValue == null && value == null) {
				continue;
			}
			// the license type is compared ignoring case
			if ("LT".equals(key)) {
				boolean equalsIgnoreCase = value.toString().equalsIgnoreCase(anotherPropValue.toString());
				if (!equalsIgnoreCase) {
					return false;
				}
				continue;
			}
			boolean equals = value.equals(anotherPropValue);
			if (!equals) {
				return false;
			}
			continue;
		}
		return true;
	}

	@Override
	public boolean isFullyValid() {
		// The server id is checked first, so a key for another server is reported as a mismatch
		// even when its type is also incompatible.
		if (!isServerIdMatching()) {
			GanttLog.debug("License: 'Server id' mismatches");
			return false;
		}
		if (!isCompatibleWithJira()) {
			GanttLog.debugFormat("License: JIRA license {0} is not compatible with JGCP {1}", LicenseUtil.getLicenseTypeName(), getLicenseType());
			return false;
		}
		return true;
	}

	@Override
	public boolean isCompatibleWithJira() {
		// check the compatibility if not evaluation
		if (isEvaluation()) {
			return true;
		}
		String jgcpLicenseType = getLicenseType();
		String evaluationTypeName = LicenseUtil.getLicenseTypeName();
		if (evaluationTypeName == null) {
			GanttLog.debug("License: JIRA has no license.");
			return false;
		}
		// "Enterprise" fits every licensed JIRA; other types must match the JIRA type name
		// ignoring case, so "Starter" fits "starter".
		if ("Enterprise".equalsIgnoreCase(jgcpLicenseType)) {
			return true;
		}
		return evaluationTypeName.equalsIgnoreCase(jgcpLicenseType);
	}

	@Override
	public boolean isServerIdMatching() {
		String serverId = getServerId();
		// check whether the server ID matches
		if (serverId == null || !serverId.equals(LicenseUtil.getServerId2())) {
			return false;
		}
		return true;
	}

	public boolean isStarterAllowed(boolean verifyByBaseUrl) {
		if (!getLicenseType().equalsIgnoreCase("Starter")) {
			return false;
		}
		if (verifyByBaseUrl) {
			return LicenseUtil.isStarterLicense();
		}
		return true;
	}

	public boolean isPurchasedBeforeCutoff() {
		String pd = getPurchaseDate();
		// Without "PD" the license is not treated as purchased before the cutoff.
		if (pd != null) {
			Date purchaseDate = DateUtils.parseDate(pd, DATE_PATTERN);
			// Only year, month and day are set, so the cutoff keeps the current time of day.
			Calendar cutoffDate = GregorianCalendar.getInstance();
			cutoffDate.set(Calendar.YEAR, 2013);
			cutoffDate.set(Calendar.MONTH, Calendar.APRIL);
			cutoffDate.set(Calendar.DAY_OF_MONTH, 20);
			// commercial licenses purchased before the cutoff date do not expire
			return cutoffDate.after(purchaseDate);
		}
		return false;
	}

	@Override
	public boolean isExpired() {
		// if purchased before cutoff and not evaluation then don't expire
		// licenses
		if (isPurchasedBeforeCutoff() && isNotEvaluation())
			return false;

		String expiryDateText = getExpiryDateText();
		// A license without an expiry text never expires.
		if (expiryDateText == null || expiryDateText.trim().length() == 0) {
			return false;
		}
		Date expiryDate = DateUtils.parseDate(expiryDateText, DATE_PATTERN);
		boolean expired = new Date().after(expiryDate);
		if (expired) {
			GanttLog.debugFormat("License: the license is expired at {0}", expiryDate.toString());
		}
		return expired;
	}

	@Override
	public String getPurchaseDate() {
		return properties.getProperty("PD");
	}

	public String getCreationDate() {
		return properties.getProperty("CD");
	}

	public String getCustomerName() {
		return properties.getProperty("CN");
	}

	public String getCustomerEmail() {
		return properties.getProperty("CEM");
	}

	@Override
	public boolean isEvaluation() {
		String licenseType = getLicenseType();
		// Both "Evaluation" and "Free" count as evaluation, ignoring case.
		return licenseType.equalsIgnoreCase("Evaluation") || licenseType.equalsIgnoreCase("Free");
	}

	@Override
	public boolean isNotEvaluation() {
		return !isEvaluation();
	}

	@Override
	public String getUserList() {
		return properties.getProperty("UL");
	}

	@Override
	public String[] getUserNames() {
		String userList = getUserList();
		if (userList != null && userList.length() > 0) {
			// split takes a regex, but ";" matches only itself; names keep surrounding spaces, so
			// "alice; bob" gives "alice" and " bob", and trailing empty entries are dropped.
			return userList.split(SEPARATOR);
		}
		return null;
	}

	@Override
	public boolean isUserAllowed(String userName) {
		if (isEvaluation()) {
			// getDaysRemaining is clamped at 0 when "LED" is present and -1 when it is absent, so
			// an evaluation allows users only if it carries an expiry text.
			return getDaysRemaining() >= 0;
		}
		if (userName != null) {
			String[] userNames = getUserNames();
			if (userNames != null && userNames.length > 0) {
				for (String name : userNames) {
					// Names are trimmed and compared ignoring case, so "BOB" matches the entry "
					// bob".
					if (userName.equalsIgnoreCase(name.trim())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public String getMaintenanceExpiry() {
		String prop = properties.getProperty("MED");
		if (prop == null || prop.trim().length() == 0) {
			// evaluation licenses without a maintenance date get 30 days after the purchase date
			if (isEvaluation()) {
				String purchaseDate = getPurchaseDate();
				Date date = DateUtils.parseDate(purchaseDate, DATE_PATTERN);
				Calendar cal = GregorianCalendar.getInstance();
				cal.setTime(date);
				cal.add(Calendar.DAY_OF_YEAR, 30);
				prop = DateUtils.formatDate(cal.getTime(), DATE_PATTERN);
			}
		}
		return prop;
	}

	@Override
	public Date getMaintenanceExpiryDate() {
		Date date = null;
		String maintenanceExpiryDate = properties.getProperty("MED");
		if (maintenanceExpiryDate != null && maintenanceExpiryDate.length() > 0) {
			// The short "dd/MM/yy" form is tried before DATE_PATTERN; a null from the first parse
			// triggers the second.
			date = DateUtils.parseDate(maintenanceExpiryDate, "dd/MM/yy");
			if (date == null) {
				date = DateUtils.parseDate(maintenanceExpiryDate, DATE_PATTERN);
			}
		}
		return date;
	}

	@Override
	public String getOrganization() {
		return properties.getProperty("ORG");
	}

	@Override
	public boolean isUnlimitedUsers() {
		return getMaxUsers() == UNLIMITED;
	}

	@Override
	public int getMaxUsers() {
		String property = properties.getProperty("NOU");
		if (property != null && property.length() > 0) {
			// Missing or empty "NOU" means 1 user; "-1" equals UNLIMITED; non-numeric text throws
			// NumberFormatException.
			return Integer.parseInt(property);
		}
		return 1;
	}

	@Override
	public String getServerId() {
		return properties.getProperty("SID");
	}

	public String getLicenseId() {
		return properties.getProperty("LID");
	}

	@Override
	public String getExpiryDateText() {
		return properties.getProperty("LED");
	}

	@Override
	public String getLicenseType() {
		return properties.getProperty("LT");
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	@Override
	public int getTotalUserCount() {
		int userCount = 0;
		String userList = getUserList();
		if (userList != null && userList.length() > 0) {
			String[] userNames = userList.split(SEPARATOR);
			userCount = userNames.length;
		}
		// Adds the configured countDays() to the number of listed names, so "a;b;c" gives 3 plus
		// that value.
		return userCount + ServiceRegistry.getInstance().getConfig().countDays();
	}

	public boolean hasAvailableSeats() {
		// Evaluations and unlimited (-1) licenses report no seats, floating licenses always report
		// seats, and other licenses need a positive maximum.
		if (isNotEvaluation()) {
			if (getMaxUsers() == -1) {
				return false;
			}
			if (isFloatingLicense()) {
				return true;
			}
			return getMaxUsers() > 0;
		}
		return false;
	}

	@Override
	public boolean isFloatingLicense() {
		String property = properties.getProperty("FL");
		if (property != null && property.length() > 0) {
			// Boolean.valueOf accepts "true" in any case; every other text is false.
			return Boolean.valueOf(property);
		}
		return false;
	}

	public String toJson() {
		JSONObject obj = new JSONObject();
		obj.put("valid", false);
		// "valid" is true exactly when isExpired is false.
		if (!isExpired()) {
			obj.put("valid", true);
		}
		return obj.toString();
	}
}
