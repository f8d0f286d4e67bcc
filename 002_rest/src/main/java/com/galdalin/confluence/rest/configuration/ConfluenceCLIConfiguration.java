/*
 * Exposes ten host services to the add-on's Spring context, each bean method importing one service
 * from OSGi by its interface type. Code that asks Spring for one of these types is then satisfied
 * by type from here, as the seven-argument LicenseResource constructor expects. Adding a new host
 * dependency elsewhere therefore needs a matching bean method in this class. The class holds no
 * state of its own.
 */
package com.galdalin.confluence.rest.configuration;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * {@link Configuration @Configuration} class that imports the OSGI services used by the Confluence add-on
 * as {@link Bean &#064;Bean} definitions.
 */
@Configuration
public class ConfluenceCLIConfiguration
{
  /**
   * Spring names each bean after its method by default, so renaming one of these methods changes
   * the bean name that other configuration may refer to.
   */
  @Bean
  public AccessModeService accessModeService()
  {
    return OsgiServices.importOsgiService( AccessModeService.class );
  }

  @Bean
  public BootstrapManager bootstrapManager()
  {
    return OsgiServices.importOsgiService( BootstrapManager.class );
  }

  @Bean
  public EventPublisher eventPublisher()
  {
    return OsgiServices.importOsgiService( EventPublisher.class );
  }

  @Bean
  public I18nResolver i18nResolver()
  {
    return OsgiServices.importOsgiService( I18nResolver.class );
  }

  @Bean
  public LicenseService licenseService()
  {
    return OsgiServices.importOsgiService( LicenseService.class );
  }

  @Bean
  public PermissionManager permissionManager()
  {
    return OsgiServices.importOsgiService( PermissionManager.class );
  }

  @Bean
  public PluginLicenseEventRegistry pluginLicenseEventRegistry()
  {
    return OsgiServices.importOsgiService( PluginLicenseEventRegistry.class );
  }

  @Bean
  public PluginLicenseManager pluginLicenseManager()
  {
    return OsgiServices.importOsgiService( PluginLicenseManager.class );
  }

  @Bean
  public SystemInformationService systemInformationService()
  {
    return OsgiServices.importOsgiService( SystemInformationService.class );
  }

  @Bean
  public TimeZoneManager timeZoneManager()
  {
    return OsgiServices.importOsgiService( TimeZoneManager.class );
  }
}
