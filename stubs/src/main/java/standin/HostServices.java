/* Part of the stand-in Confluence host: creates the host services the apps import. */
package standin;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.api.model.settings.GlobalSettings;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.content.SpacePropertyService;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.api.service.settings.SettingsService;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.status.service.systeminfo.ConfluenceInfo;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.confluence.content.service.PageService;
import com.atlassian.confluence.core.ConfluencePropertySetManager;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.extra.flyingpdf.PdfExporterService;
import com.atlassian.confluence.importexport.ImportExportManager;
import com.atlassian.confluence.spring.transaction.interceptor.TransactionalHostContextAccessor;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.extras.api.LicenseType;
import com.atlassian.extras.api.confluence.ConfluenceLicense;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.user.GroupManager;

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
                // Always false here, whereas Confluence reports whether it runs in development
                // mode.
                return false;
            }

            @Override
            public String getServerId() {
                // Derived from the base URL, so every host with the same base URL gets the same
                // id; Confluence generates a server id once per installation and stores it.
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
                // Always the root context here, whereas Confluence answers the web app's real
                // context path.
                return "";
            }

            @Override
            public java.io.File getSharedHome() {
                return host.getSharedHome();
            }

            @Override
            public String getFilePathProperty(String name) {
                // Only this one property is answered, and every other name gives null, unlike
                // Confluence, which reads its file path properties from its bootstrap
                // configuration.
                return "struts.multipart.saveDir".equals(name) ? new java.io.File(host.getSharedHome(), "temp").getPath() : null;
            }
        });
        host.addService(EventPublisher.class, new SyncEventPublisher());
        host.addService(PluginAccessor.class, host::part);
        host.addService(PluginLicenseEventRegistry.class, new PluginLicenseEventRegistry() { });
        HostUsers users = new HostUsers(host.getSeed());
        host.addService(UserAccessor.class, users);
        host.addService(GroupManager.class, users);
        host.addService(CrowdService.class, users);
        HostSpaces spaces = new HostSpaces(host.getSeed());
        host.addService(SpaceManager.class, spaces);
        host.addService(SpaceService.class, spaces);
        host.addService(SpacePermissionManager.class, spaces);
        host.addService(SpacePropertyService.class, spaces.properties());
        host.addService(BandanaManager.class, new HostBandanaManager());
        host.addService(SettingsService.class, () -> new GlobalSettings(host.getBaseUrl()));
        // Runs the callback in the calling app's ActiveObjects transaction, so its AO and querydsl work commits or rolls back together.
        host.addService(TransactionTemplate.class, new TransactionTemplate() {
            @Override
            public <T> T execute(TransactionCallback<T> callback) {
                Part part = Host.callerPart();
                // With no calling app the callback runs with no transaction at all, unlike
                // Confluence's template, which always wraps it in one.
                return part == null ? callback.doInTransaction() : host.activeObjects(part).executeInTransaction(callback);
            }
        });
        // Templates come from the class path of the app that asks (as each app has its own renderer).
        host.addService(VelocityHelperService.class, (name, context) -> host.getVelocity().render(Host.callerPart().getClassLoader(), name, context));
        host.addService(TemplateRenderer.class, (name, context, writer) -> writer.write(host.getVelocity().render(Host.callerPart().getClassLoader(), name, context)));
        host.addService(I18NBeanFactory.class, () -> new HostI18NBean(host));
        HostContent content = new HostContent(host.getSeed());
        host.addService(ContentEntityManager.class, content);
        host.addService(PageService.class, content);
        host.addService(ConfluencePropertySetManager.class, content);
        HostExport export = new HostExport(host, content);
        host.addService(ImportExportManager.class, export);
        host.addService(PdfExporterService.class, export);
        host.addService(LongRunningTaskManager.class, new HostLongRunningTasks());
        // Both forms run the callback in the calling app's ActiveObjects transaction (joining one already running on the thread).
        host.addService(TransactionalHostContextAccessor.class, new TransactionalHostContextAccessor() {
            @Override
            public <T> T doInTransaction(HostTransactionCallback<T> callback) {
                Part part = Host.callerPart();
                return part == null ? callback.doInTransaction() : host.activeObjects(part).executeInTransaction(callback::doInTransaction);
            }

            @Override
            public <T> T doInTransaction(Propagation propagation, HostTransactionCallback<T> callback) {
                // The propagation is ignored, so REQUIRES_NEW joins a transaction already running
                // on the thread instead of starting its own as Confluence would.
                return doInTransaction(callback);
            }
        });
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
