/*
 * Answers licence questions about this app by wrapping the UPM plugin licence manager, the plugin
 * accessor and Confluence's system information and host licence services, all given to the
 * constructor. Each licence check asks the plugin licence manager again, and the class keeps no
 * state beyond these services. The licence message is built by filling a Velocity context with the
 * app's name, key and licence and with this manager itself, then rendering one fixed template.
 */
package com.galdalin.confluence.licensing;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.extras.api.LicenseType;
import com.atlassian.extras.api.confluence.ConfluenceLicense;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.util.Map;
import java.util.Optional;

public class ConfluenceLicenseManager implements LicenseManager {
  protected final I18nResolver i18nResolver;
  protected final PluginLicenseManager licenseManager;
  protected final PluginAccessor pluginAccessor;
  protected final SystemInformationService systemInformationService;
  protected final LicenseService licenseService;

  /**
   * Classpath location of the Velocity template that getLicenseMessageHtml renders.
   */
  private static final String LICENSE_MSG_TEMPLATE = "com/galdalin/confluence/licensing/templates/licenseMessage.vm";

  public ConfluenceLicenseManager(I18nResolver i18nResolver,
                                  PluginLicenseManager licenseManager,
                                  PluginAccessor pluginAccessor,
                                  SystemInformationService systemInformationService,
                                  LicenseService licenseService) {
    this.i18nResolver = i18nResolver;
    this.licenseManager = licenseManager;
    this.pluginAccessor = pluginAccessor;
    this.systemInformationService = systemInformationService;
    this.licenseService = licenseService;
  }

  @Override
  public String getAppName() {
    // Looks up the installed plugin under the key from getAppKey and returns its display name.
    return pluginAccessor.getPlugin(getAppKey()).getName();
  }

  @Override
  public String getAppKey() {
    return licenseManager.getPluginKey();
  }

  @Override
  public boolean isLicensed() {
    Option<PluginLicense> pluginLicenseOption = licenseManager.getLicense();
    // The app counts as licensed only if a licence is present and carries no error; no licence, or
    // a licence with any error, gives false.
    if (pluginLicenseOption.isDefined()) {
      PluginLicense pluginLicense = pluginLicenseOption.get();
      if (!pluginLicense.getError().isDefined()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Optional<PluginLicense> getLicense() {
    // Unlike isLicensed, this returns a licence even when it carries an error, converted from
    // UPM's Option to java.util.Optional.
    Option<PluginLicense> pluginLicenseOption = licenseManager.getLicense();
    if (pluginLicenseOption.isDefined()) {
      return Optional.of(pluginLicenseOption.get());
    } else {
      return Optional.empty();
    }
  }

  @Override
  public String getLicenseMessageHtml() {
    // Begins with Confluence's default Velocity context and adds the app's values to it. Putting
    // this manager in the context lets the template call its methods, such as isLicensed.
    Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
    contextMap.put("appName", getAppName());
    contextMap.put("appKey", getAppKey());
    contextMap.put("licenseManager", this);
    contextMap.put("i18nResolver", i18nResolver);
    // The template receives the Optional itself, which is empty when there is no licence.
    contextMap.put("license", getLicense());
    return VelocityUtils.getRenderedTemplate(LICENSE_MSG_TEMPLATE, contextMap);
  }

  // Requires Confluence dev mode, the "brineren.dev" system property and a developer or testing licence
  @Override
  public boolean isDevelopmentMode() {
    boolean isConfluenceOnDevMode = systemInformationService.getConfluenceInfo().isDevMode();
    // A missing property falls back to "false", and any value other than "true" (in any letter
    // case) parses as false.
    boolean isBrinerenDevMode = Boolean.parseBoolean(System.getProperty("brineren.dev", "false"));
    // Because && short-circuits, the host licence is retrieved only when both flags are true.
    return isConfluenceOnDevMode && isBrinerenDevMode && isConfluenceDevLicence();
  }

  private boolean isConfluenceDevLicence() {
    ConfluenceLicense confluenceLicense = licenseService.retrieve();
    // A null licence or a null licence type both lead to false.
    if (confluenceLicense != null) {
      LicenseType licenseType = confluenceLicense.getLicenseType();
      if (licenseType != null) {
        return LicenseType.DEVELOPER.equals(licenseType) || LicenseType.TESTING.equals(licenseType);
      }
    }
    return false;
  }
}
