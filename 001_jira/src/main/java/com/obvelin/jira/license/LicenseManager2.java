/*
 * Loads, validates and caches the active license, choosing between a UPM plugin license and a
 * signed license key held by LicenseStore. getLicense builds the cached License on first use, and
 * again on every call while ServiceRegistry is not ready: a PluginLicenseAdapter when the settings
 * are forced and a plugin license was found, otherwise a PropertiesLicense parsed from the stored
 * key. refreshPluginLicense sets the forced flag from the UPM licenses and clears the cache, so
 * the next getLicense rebuilds it. installLicense persists a key only after validateLicenseData
 * has decrypted it, checked its signature and compared it with the current license, server id and
 * JIRA license type.
 */
package com.obvelin.jira.license;

import com.atlassian.plugin.PluginController;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.obvelin.jira.core.Base64;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.core.LicenseUtil;
import com.obvelin.jira.gantt.LicenseStore;
import com.obvelin.jira.plugins.GanttLog;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TimeTrackingSettings;

import java.security.PublicKey;
import java.security.Signature;
import java.text.MessageFormat;

public class LicenseManager2 {
	private LicenseStore	licenseStore	= new LicenseStore();
	private License		currentLicense;

	public static final byte[]	PUBLIC_KEY	= {
			// X.509-encoded RSA public key
	};
	private PluginLicense	pluginLicense;

	public License getLicense() {
		ServiceRegistry registry = ServiceRegistry.getInstance();
		// A null result from createLicense leaves currentLicense null, so the next call tries the
		// stored key again.
		if (currentLicense == null || !registry.isReady()) {
			// use the plugin license when forced
			TimeTrackingSettings config = registry.getConfig();
			if (config.isForced() && pluginLicense != null) {
				currentLicense = new PluginLicenseAdapter(pluginLicense);
			} else {
				String data = licenseStore.getLicenseKey();
				currentLicense = createLicense(data);
			}
		}
		return currentLicense;
	}

	/**
	 * Returns null for null data and for any exception while decoding or parsing, so callers get
	 * null rather than an exception for a corrupt stored key.
	 */
	public License createLicense(String data) {
		if (data != null) {
			try {
				return new PropertiesLicense(data, PUBLIC_KEY);
			} catch (Exception e) {
			}
		}
		return null;
	}

	public License installLicense(String data) throws Exception {
		// Validation throws on every failure, so an invalid key is never written to the store and
		// the cached license is kept.
		if (validateLicenseData(data)) {
			// only changes when validated.
			licenseStore.setLicenseKey(data);
			currentLicense = new PropertiesLicense(data, PUBLIC_KEY);
			return currentLicense;
		}
		return null;
	}

	public String getStoredData() {
		return licenseStore.getLicenseKey();
	}

	/**
	 * Validate license data.
	 * 
	 * @param data license string
	 * @return true if the left part of the data -- all the properties -- can be successfully
	 *         verified to match with the right part of the data -- the MD5withRSA signature.
	 * @throws Exception if the license data is invalid, equals the current license, the license
	 *                   type is not compatible with jira, or the server Id does not match.
	 */
	public boolean validateLicenseData(String data) throws Exception {
		byte[] licenseData = Base64.decode(data);
		if (licenseData != null) {
			String value = LicenseUtil.decryptLicense(licenseData, PUBLIC_KEY);
			// The decrypted text holds the properties, then a CR LF, then the Base64 signature;
			// the last CR LF splits them, and +2 skips both characters. Text without any CR LF
			// makes substring throw StringIndexOutOfBoundsException.
			String props = value.substring(0, value.lastIndexOf("\r\n"));
			String signature = value.substring(value.lastIndexOf("\r\n") + 2);
			boolean verifyOK2 = verifySignature(props, PUBLIC_KEY, signature);
			if (!verifyOK2) {
				throw new LicenseException(JiraHelper2.getText2("licenseManagement.data.invalid"));
			}
			// check for same licenses
			License newLicense = new PropertiesLicense(data, PUBLIC_KEY);
			// PropertiesLicense.equals is false for null and for a PluginLicenseAdapter, so only a
			// properties license with the same entries is rejected as a duplicate.
			if (newLicense.equals(currentLicense)) {
				throw new LicenseException(JiraHelper2.getText2("licenseManagement.same.license"));
			}
			if (!newLicense.isServerIdMatching()) {
				throw new LicenseException(JiraHelper2.getText2("licenseManagement.serverid.invalid"));
			}
			if (!newLicense.isCompatibleWithJira()) {
				String message = MessageFormat.format(JiraHelper2.getText2("License: JIRA license {0} is not compatible with JGCP {1}"), LicenseUtil.getLicenseTypeName(), newLicense.getLicenseType());
				throw new LicenseException(message);
			}
		} else {
			throw new LicenseException(JiraHelper2.getText2("licenseManagement.data.invalid"));
		}
		return true;
	}

	/**
	 * Verify the signature information.
	 * 
	 * @return true if the verification succeeded.
	 */
	public boolean verifySignature(String str, byte[] publicKey, String signature) throws Exception {
		// The signature is checked over the UTF-8 bytes of the properties text with MD5withRSA; a
		// malformed key or signature throws instead of returning false.
		PublicKey pubKey = LicenseUtil.toPublicKey(publicKey);
		String algorithm = "MD5withRSA";
		Signature s = Signature.getInstance(algorithm);
		boolean verifyOK = false;
		s.initVerify(pubKey);
		byte[] array = str.getBytes("UTF-8");
		s.update(array);
		byte[] sigBytes = Base64.decode(signature);
		verifyOK = s.verify(sigBytes);
		boolean verifyOK2 = verifyOK;
		return verifyOK2;
	}

	public final void refreshPluginLicense(Option<PluginLicense> pluginLicenses, PluginController controller, String pluginKey) {
		TimeTrackingSettings settings = ServiceRegistry.getInstance().getConfig();
		// Clearing currentLicense after the flag changes makes getLicense rebuild from the new
		// source.
		boolean forced = findPluginLicense(pluginLicenses, pluginKey);
		settings.setForced(forced);
		currentLicense = null;

		if (!settings.isForced()) {
			// check license validity
			License license = getLicense();
			if (license != null) {
				boolean isFullyValid = license.isFullyValid();
				if (isFullyValid) {
					if (!license.isExpired() && !LicenseUtil.isExpiredFor(license)) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Returns true only for the first entry whose key equals the fixed plugin key and which UPM
	 * reports valid; pluginKey is used only in log messages. An invalid match returns false
	 * without replacing the pluginLicense field.
	 */
	private final boolean findPluginLicense(Option<PluginLicense> pluginLicenses, String pluginKey) {
		for (PluginLicense pluginLicense : pluginLicenses) {
			if (!pluginLicense.getPluginKey().equals("com.obvelin.jira.plugins.jira-ganttchart-project")) {
				continue;
			}
			if (!pluginLicense.isValid()) {
				LicenseError error = pluginLicense.getError().getOrElse((LicenseError) null);
				GanttLog.debugFormat("Invalid license for plugin \"{0}\" ({1})", pluginKey, "" + error);
				return false;
			}

			GanttLog.debugFormat("Validated license for plugin \"{0}\"", pluginKey);
			this.pluginLicense = pluginLicense;
			return true;
		}
		GanttLog.debugFormat("No license available for plugin \"{0}\"", pluginKey);
		return false;
	}

}
