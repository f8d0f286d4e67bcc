/*
 * Defines the operations that report an app's licence, name, key and development-mode status, and
 * that render a licence message as HTML.
 */
package com.galdalin.confluence.licensing;

import com.atlassian.upm.api.license.entity.PluginLicense;

import java.util.Optional;

public interface LicenseManager {
  boolean isLicensed();

  Optional<PluginLicense> getLicense();

  String getAppName();

  String getAppKey();

  String getLicenseMessageHtml();

  boolean isDevelopmentMode();
}
