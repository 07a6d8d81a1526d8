// Stand-in for Atlassian extras' LicenseEdition.
package com.atlassian.extras.api;

public enum LicenseEdition {
}
