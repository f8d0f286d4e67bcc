/*
 * Decides whether this app is licensed and what HTML to show when it is not, delegating to the
 * licensing service behind PublishingLicenseWrapper. isLicensed lets a qualifying development
 * setup skip that service and turns every reflection failure into an unlicensed answer.
 * getLicenseMessageHtml returns the service's own HTML and renders a local Velocity template only
 * when reflection throws. The injected Confluence services are used only for the development check
 * and for that fallback rendering.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.licensing;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.extras.api.LicenseType;
import com.atlassian.extras.api.confluence.ConfluenceLicense;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SnapshotsLicenseManager {
    private static final Logger log = LoggerFactory.getLogger(SnapshotsLicenseManager.class);

    private final SystemInformationService systemInformationService;
    private final LicenseService licenseService;
    private final PluginLicenseManager licenseManager;
    private final PluginAccessor pluginAccessor;
    private final I18nResolver i18nResolver;
    private final VelocityHelperService velocityHelperService;

    private static final String PUBLISHING_APP_KEY = "com.brineren.publishing";

    public SnapshotsLicenseManager(@ComponentImport SystemInformationService systemInformationService,
            @ComponentImport LicenseService licenseService,
            @ComponentImport PluginLicenseManager licenseManager,
            @ComponentImport PluginAccessor pluginAccessor,
            @ComponentImport I18nResolver i18nResolver,
            @ComponentImport VelocityHelperService velocityHelperService) {
        this.systemInformationService = systemInformationService;
        this.licenseService = licenseService;
        this.licenseManager = licenseManager;
        this.pluginAccessor = pluginAccessor;
        this.i18nResolver = i18nResolver;
        this.velocityHelperService = velocityHelperService;
    }

    public boolean isLicensed() {
        try {
            // The short-circuit order matters: when development mode holds, the licensing service
            // is never consulted, so a missing service cannot make a development instance
            // unlicensed.
            return isDevelopmentMode() || PublishingLicenseWrapper.isLicensed();
        } catch (ClassNotFoundException | NoSuchElementException | InvocationTargetException | NoSuchMethodException | IllegalAccessException | NullPointerException e) {
            log.warn("Publishing License Manager implementation not found. Assuming not license for Publishing. {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * All three must hold: Confluence in dev mode, system property brineren.dev equal to "true"
     * (absent means false), and a developer or testing Confluence license.
     */
    public boolean isDevelopmentMode() {
        boolean isConfluenceOnDevMode = systemInformationService.getConfluenceInfo().isDevMode();
        // parseBoolean accepts "true" in any letter case, and every other value reads as false.
        boolean isBrinerenDevMode = Boolean.parseBoolean(System.getProperty("brineren.dev", "false"));
        // The license lookup runs last and only after both flag checks pass.
        return isConfluenceOnDevMode && isBrinerenDevMode && isConfluenceDevLicence();
    }

    private boolean isConfluenceDevLicence() {
        ConfluenceLicense confluenceLicense = licenseService.retrieve();
        LicenseType licenseType = confluenceLicense.getLicenseType();
        // Only these two types count, so any other type, such as COMMERCIAL, keeps development
        // mode off.
        return LicenseType.DEVELOPER.equals(licenseType) || LicenseType.TESTING.equals(licenseType);
    }

    public String getLicenseMessageHtml() {
        try {
            // When the class loads but no service instance is found, the wrapper returns null
            // without throwing, so null comes back here and no template is rendered.
            return PublishingLicenseWrapper.getLicenseMessageHtml();
        } catch (ClassNotFoundException | NoSuchElementException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            log.warn("Publishing License Manager implementation not found. Assuming not license for Publishing. " + e);
            // The fallback context starts from the default Velocity context and adds this app's
            // display name, looked up through its own plugin key, plus the key constant and the
            // i18n resolver.
            String snapshotsAppKey = licenseManager.getPluginKey();
            Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
            contextMap.put("appName", pluginAccessor.getPlugin(snapshotsAppKey).getName());
            contextMap.put("publishingAppKey", PUBLISHING_APP_KEY);
            contextMap.put("i18nResolver", i18nResolver);

            return velocityHelperService.getRenderedTemplate("/templates/vm/unlicenseMessage.vm", contextMap);
        }
    }

    public boolean isPublishingAvailable() {
        return PublishingLicenseWrapper.isPublishingAvailable();
    }

    public String getAppKey() {
        return licenseManager.getPluginKey();
    }
}
