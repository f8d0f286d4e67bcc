/* Part of the stand-in Confluence host: creates the host services the apps import. */
package standin;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.status.service.systeminfo.ConfluenceInfo;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.extras.api.LicenseType;
import com.atlassian.extras.api.confluence.ConfluenceLicense;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;

import java.util.Date;
import java.util.TimeZone;

final class HostServices {
    static final String VERSION = "8.5.4";
    static final String BUILD_NUMBER = "9012";

    private HostServices() {
    }

    static void register(Host host) {
        Settings settings = new Settings() {
            @Override
            public String getSiteTitle() {
                return "Stand-in Confluence";
            }

            @Override
            public com.atlassian.confluence.core.TimeZone getTimeZone() {
                return new com.atlassian.confluence.core.TimeZone(TimeZone.getDefault());
            }
        };
        ConfluenceInfo info = new ConfluenceInfo() {
            @Override
            public String getVersion() {
                return VERSION;
            }

            @Override
            public String getBuildNumber() {
                return BUILD_NUMBER;
            }

            @Override
            public String getBaseUrl() {
                return host.getBaseUrl();
            }

            @Override
            public Settings getGlobalSettings() {
                return settings;
            }

            @Override
            public boolean isDevMode() {
                return false;
            }

            @Override
            public String getServerId() {
                return new CommercialLicense(host.getBaseUrl()).getServerId();
            }
        };
        host.addService(SystemInformationService.class, () -> info);
        host.addService(LicenseService.class, () -> new CommercialLicense(host.getBaseUrl()));
        host.addService(TimeZoneManager.class, TimeZone::getDefault);
        host.addService(AccessModeService.class, new HostAccessModeService());
        host.addService(PermissionManager.class, new HostPermissionManager(host.getSeed()));
        host.addService(BootstrapManager.class, new BootstrapManager() {
            @Override
            public String getWebAppContextPath() {
                return "";
            }

            @Override
            public java.io.File getSharedHome() {
                return host.getSharedHome();
            }

            @Override
            public String getFilePathProperty(String name) {
                return "struts.multipart.saveDir".equals(name) ? new java.io.File(host.getSharedHome(), "temp").getPath() : null;
            }
        });
        host.addService(EventPublisher.class, new SyncEventPublisher());
        host.addService(PluginAccessor.class, host::part);
        host.addService(PluginLicenseEventRegistry.class, new PluginLicenseEventRegistry() { });
    }

    /** The host's own licence: a commercial one, never a developer or testing licence. */
    static final class CommercialLicense implements ConfluenceLicense {
        private final String serverId;

        CommercialLicense(String baseUrl) {
            this.serverId = "SID-" + Integer.toHexString(baseUrl.hashCode()).toUpperCase();
        }

        @Override
        public LicenseType getLicenseType() {
            return LicenseType.COMMERCIAL;
        }

        @Override
        public String getDescription() {
            return "Confluence (Server) Commercial";
        }

        @Override
        public int getMaximumNumberOfUsers() {
            return 50;
        }

        @Override
        public boolean isUnlimitedNumberOfUsers() {
            return false;
        }

        @Override
        public Date getMaintenanceExpiryDate() {
            return new Date(4102444800000L);
        }

        @Override
        public boolean isSubscription() {
            return false;
        }

        @Override
        public boolean isEvaluation() {
            return false;
        }

        @Override
        public String getSupportEntitlementNumber() {
            return "SEN-STANDIN";
        }

        @Override
        public String getServerId() {
            return serverId;
        }

        @Override
        public boolean isClusteringEnabled() {
            return false;
        }

        @Override
        public int getMaximumNumberOfClusterNodes() {
            return 0;
        }
    }
}
