/*
 * Presents a UPM PluginLicense through the License interface so callers can use a marketplace
 * license like a signed key. Expiry, purchase and maintenance dates are read from the wrapped
 * license and formatted as long dates in the current user's locale, and UPM license types are
 * mapped to the type names this code compares elsewhere. Server id, JIRA compatibility, user
 * permission, floating and upgrade checks return fixed values, and expiry follows UPM's validity
 * flag.
 */
package com.obvelin.jira.license;

import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.core.LicenseUtil;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.joda.time.DateTime;

public class PluginLicenseAdapter implements License {
  protected PluginLicense pluginLicense;

  public PluginLicenseAdapter(PluginLicense license) {
    this.pluginLicense = license;
  }

  public boolean isValidNow() {
    return false;
  }

  public boolean isValidFor(String user) {
    return false;
  }

  /**
   * Rounds up to whole days: an expiry 1.5 days away is 129600000 ms, giving 1 + 1 = 2; an expiry
   * already past gives 0.
   */
  public int getDaysRemaining() {
    DateTime expiryDateTime = getExpiryDateTime();
    if (expiryDateTime != null) {
      Calendar calendar = GregorianCalendar.getInstance();
      long delta2 = expiryDateTime.toDate().getTime() - calendar.getTime().getTime();
      if (delta2 > 0L) {
        return (int)(delta2 / 86400000L + 1L);
      }
    }
    return 0;
  }

  public boolean isFullyValid() {
    return true;
  }

  public boolean isCompatibleWithJira() {
    return true;
  }

  public boolean isServerIdMatching() {
    return true;
  }

  public boolean isExpired() {
    // UPM validity decides expiry, so any UPM license error counts as expired.
    return this.pluginLicense.isValid() == false;
  }

  public String getPurchaseDate() {
    DateTime purchaseDate = this.pluginLicense.getPurchaseDate();
    if (purchaseDate != null) {
      return DateFormat.getDateInstance(1, JiraHelper2.getUserLocale()).format(purchaseDate.toDate());
    }
    return "";
  }

  public boolean isEvaluation() {
    return this.pluginLicense.isEvaluation();
  }

  public boolean isNotEvaluation() {
    // Only COMMERCIAL counts, so a non-evaluation STARTER license returns false from both this and
    // isEvaluation.
    return this.pluginLicense.getLicenseType() == LicenseType.COMMERCIAL;
  }

  public String getUserList() {
    return null;
  }

  public boolean isUserAllowed(String user) {
    return true;
  }

  public String getMaintenanceExpiry() {
    Date maintenanceExpiryDate = getMaintenanceExpiryDate();
    if (maintenanceExpiryDate != null) {
      return DateFormat.getDateInstance(1, JiraHelper2.getUserLocale()).format(maintenanceExpiryDate);
    }
    return "";
  }

  public Date getMaintenanceExpiryDate() {
    DateTime dateTime = (DateTime)this.pluginLicense.getMaintenanceExpiryDate().get();
    return dateTime.toCalendar(JiraHelper2.getUserLocale()).getTime();
  }

  public String getOrganization() {
    return this.pluginLicense.getOrganization().getName();
  }

  public boolean isUnlimitedUsers() {
    return this.pluginLicense.isUnlimitedNumberOfUsers();
  }

  public int getMaxUsers() {
    try {
      // Any failure reading the maximum is printed and gives -1, the same value as UNLIMITED.
      return ((Integer)this.pluginLicense.getMaximumNumberOfUsers().get()).intValue();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return -1;
  }

  public String getServerId() {
    String serverId = this.pluginLicense.getServerId();
    // Falls back to the system server id, so isServerIdMatching's fixed true agrees with this
    // value.
    if (serverId == null) {
      serverId = LicenseUtil.getServerId2();
    }
    return serverId;
  }

  protected DateTime getExpiryDateTime() {
    Option expiryDate = this.pluginLicense.getExpiryDate();
    if (expiryDate != null) {
      return (DateTime)expiryDate.get();
    }
    return null;
  }

  public String getExpiryDateText() {
    DateTime expiryDateTime = getExpiryDateTime();
    if (expiryDateTime != null) {
      return DateFormat.getDateInstance(1, JiraHelper2.getUserLocale()).format(expiryDateTime.toDate());
    }
    return "";
  }

  /**
   * Evaluation is checked first, so an evaluation license of any UPM type is reported as
   * "Evaluation"; COMMERCIAL maps to "Enterprise", which PropertiesLicense treats as compatible
   * with every JIRA license, and COMMUNITY and ACADEMIC share "Academic".
   */
  public String getLicenseType() {
    if (this.pluginLicense.isEvaluation()) {
      return "Evaluation";
    }
    if (this.pluginLicense.getLicenseType() == LicenseType.STARTER) {
      return "Starter";
    }
    if (this.pluginLicense.getLicenseType() == LicenseType.COMMERCIAL) {
      return "Enterprise";
    }
    if (this.pluginLicense.getLicenseType() == LicenseType.OPEN_SOURCE) {
      return "OpenSource";
    }
    if ((this.pluginLicense.getLicenseType() == LicenseType.COMMUNITY) || (this.pluginLicense.getLicenseType() == LicenseType.ACADEMIC)) {
      return "Academic";
    }
    return "Unknown";
  }

  public int getTotalUserCount() {
    return 0;
  }

  public boolean hasAvailableSeats() {
    return false;
  }

  public boolean isFloatingLicense() {
    return true;
  }

  public String toJson() {
    return "";
  }

  public String[] getUserNames() {
    return null;
  }

  public boolean isUpgradeAllowed() {
    return true;
  }
}
