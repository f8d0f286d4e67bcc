/*
 * Wraps Confluence components to build this plugin's URLs, find the local Tomcat address, and
 * answer version and plugin-presence questions. The autowired constructor supplies the three
 * components and stores them in final fields. The no-argument constructor leaves them null, so
 * methods that use them fail on such an instance unless they are mocked. The version checks read
 * the static GeneralUtil and use no fields.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.util;

import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.tomcat.TomcatConfigHelper;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.spring.container.ComponentNotFoundException;
import com.atlassian.spring.container.ContainerManager;

import java.text.MessageFormat;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfluenceUtils {
    private static final Logger log = LoggerFactory.getLogger(ConfluenceUtils.class);
    public static final String CDM_APP_KEY = "com.brineren.workflow";
    public static final String BASE_LOCAL_URL = "http://localhost:{0}/{1}";
    private final SystemInformationService systemInformationService;
    private final PluginAccessor pluginAccessor;
    private final BootstrapManager bootstrapManager;

    /**
     * This constructor is only used for unit tests purposes by mocking confluence components.
     */
    public ConfluenceUtils() {
        systemInformationService = null;
        pluginAccessor = null;
        bootstrapManager = null;
        log.warn("This constructor is only used for unit testing to create Mocks");
    }

    @Autowired
    public ConfluenceUtils(
            @ComponentImport SystemInformationService systemInformationService,
            @ComponentImport PluginAccessor pluginAccessor,
            @ComponentImport BootstrapManager bootstrapManager
    ) {
        this.systemInformationService = systemInformationService;
        this.pluginAccessor = pluginAccessor;
        this.bootstrapManager = bootstrapManager;
    }

    /**
     * The path is appended to the base URL as is, with no handling of slashes.
     */
    public String getDeliveryUrl() {
        return systemInformationService.getConfluenceInfo().getBaseUrl() + "/rest/snapshots-api/latest/delivery";
    }

    public String getCollectionViewerUrl() {
        return systemInformationService.getConfluenceInfo().getBaseUrl() + "/snapshots/collections/viewer/global.action";
    }

    public String getBaseUrl() {
        return systemInformationService.getConfluenceInfo().getBaseUrl();
    }

    /**
     * Returns empty when the Confluence container has no component named tomcatConfigHelper,
     * whether the lookup throws ComponentNotFoundException or returns null.
     */
    public Optional<String> getLocalhostBaseUrl() {
        try {
            Object tomcatConfigHelper = ContainerManager.getComponent("tomcatConfigHelper");
            if (tomcatConfigHelper != null) {
                log.debug("TomcatConfigManager found, retrieving connector port from server.xml file");
                // When server.xml yields no connector port, "8090" is used instead.
                String port = ((TomcatConfigHelper) tomcatConfigHelper).getConnectorPort().orElse("8090");
                String contextPath = bootstrapManager.getWebAppContextPath();
                return Optional.of(MessageFormat.format(BASE_LOCAL_URL, port, StringUtils.removeStart(contextPath, "/")));
            }
        } catch (ComponentNotFoundException ex) {
            log.debug("TomcatConfigManager not found!", ex);
        }
        return Optional.empty();
    }

    /**
     * Parses the build number as an int and compares it with 8901. A build number that is not
     * numeric throws NumberFormatException.
     */
    public boolean isConfluenceLessThan7_20() {
        return Integer.parseInt(GeneralUtil.getBuildNumber()) < 8901;
    }

    public boolean isConfluence9OrHigher() {
        // This is a plain string-prefix test, so "9.2.0" gives true and "8.5.4" gives false.
        return GeneralUtil.getVersionNumber().startsWith("9");
    }

    /**
     * True when the plugin accessor returns a plugin for CDM_APP_KEY, and false when it returns
     * null.
     */
    public boolean isCdmInstalled() {
        return pluginAccessor.getPlugin(CDM_APP_KEY) != null;
    }
}
