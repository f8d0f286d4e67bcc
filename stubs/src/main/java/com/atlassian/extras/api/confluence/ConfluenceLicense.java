/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.extras.api.confluence;

import com.atlassian.extras.api.LicenseType;

import java.util.Date;

public interface ConfluenceLicense {
    LicenseType getLicenseType();

    String getDescription();

    int getMaximumNumberOfUsers();

    boolean isUnlimitedNumberOfUsers();

    Date getMaintenanceExpiryDate();

    boolean isSubscription();

    boolean isEvaluation();

    String getSupportEntitlementNumber();

    String getServerId();

    boolean isClusteringEnabled();

    int getMaximumNumberOfClusterNodes();
}
