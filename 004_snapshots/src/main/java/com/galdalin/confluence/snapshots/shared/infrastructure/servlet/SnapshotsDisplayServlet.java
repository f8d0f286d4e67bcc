/*
 * Serves the HTML page by rendering a Velocity template with a context built for each GET request.
 * init reads two servlet init parameters into fields, and getResources later combines them with
 * the request URI, so init must have run before doGet. doGet fills the context with the language,
 * mode flags, the URL mode enum and resource keys. It also adds a map of front-end parameters that
 * depends on the space named by the optional spaceKey, the current user and the global settings,
 * then writes the rendered template to the response writer.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.servlet;

import com.galdalin.confluence.snapshots.features.lcd.domain.model.LibraryConfig;
import com.galdalin.confluence.snapshots.features.lcd.service.contract.LibraryService;
import com.galdalin.confluence.snapshots.shared.infrastructure.licensing.SnapshotsLicenseManager;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.contract.UserUtils;
import com.galdalin.confluence.snapshots.shared.service.contract.GlobalSettingsService;
import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Confluence servlet that delivers the Snapshots HTML page.
 *
 */
public class SnapshotsDisplayServlet extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(SnapshotsDisplayServlet.class);

    /**
     * Confluence web resource keys that go into the context as baseConfluenceResources, separately
     * from the plugin's own resources.
     */
    private static final Collection<String> CONFLUENCE_BASE_RESOURCES = Arrays.asList("confluence.web.resources:aui-forms");
    private static final String COMMON_RESOURCE_PARAM = "common-resource";
    private static final String BUNDLE_ROOT_RESOURCE_PARAM = "bundle-root-resource";
    private static final String TEMPLATE = "templates/vm/iframe/main.vm";

    private final TemplateRenderer renderer;
    private final LibraryService libraryService;
    private final SpaceService spaceService;
    private final SnapshotsLicenseManager licenseManager;
    private final AccessModeService accessModeService;
    private final GlobalSettingsService globalSettingsService;

    /**
     * Both are set in init from servlet init parameters and only read afterwards; either stays
     * null when the servlet config lacks that parameter.
     */
    private String commonResource;
    private String bundleRootResource;

    @Autowired
    public SnapshotsDisplayServlet(@ComponentImport TemplateRenderer renderer, @ComponentImport SpaceService spaceService,
                                   LibraryService libraryService, SnapshotsLicenseManager licenseManager,
                                   @ComponentImport AccessModeService accessModeService, GlobalSettingsService globalSettingsService) {
        this.renderer = renderer;
        this.libraryService = libraryService;
        this.spaceService = spaceService;
        this.licenseManager = licenseManager;
        this.accessModeService = accessModeService;
        this.globalSettingsService = globalSettingsService;
    }

    @Override
    public void init() {
        commonResource = getServletConfig().getInitParameter(COMMON_RESOURCE_PARAM);
        bundleRootResource = getServletConfig().getInitParameter(BUNDLE_ROOT_RESOURCE_PARAM);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Start from Confluence's default velocity context.
        Map<String, Object> context = MacroUtils.defaultVelocityContext();
        context.put("resp", response);
        // The language is the first two characters of loc: "de_DE" gives "de", a shorter value
        // stays as it is, and a missing loc yields null.
        context.put("lang", StringUtils.substring(request.getParameter("loc"), 0, 2));
        context.put("isDevelopment", licenseManager.isDevelopmentMode());
        context.put("urlMode", getAutoUrlModeConf9Compat());
        context.put("resources", getResources(request));
        context.put("baseConfluenceResources", CONFLUENCE_BASE_RESOURCES);
        context.put("licenseManager", licenseManager);

        String spaceKey = request.getParameter("spaceKey");
        Space currentSpace = null;

        if (spaceKey != null) {
            // fetchOrNull gives null for a key that matches no space, so currentSpace is null both
            // without spaceKey and for an unknown key.
            currentSpace = spaceService.find(new Expansion[0])
                    .withKeys(spaceKey)
                    .fetchOrNull();
        }
        //Add params for FE
        Map<String, Object> snapshotsParams = getSnapshotsParams(request, currentSpace);
        // The template reads the front-end parameters under the key CML.
        context.put("CML", snapshotsParams);

        renderer.render(TEMPLATE, context, response.getWriter());
    }

    /**
     * Loads the UrlMode enum class by name because its package differs between Confluence
     * versions. A version string beginning with 9 uses com.atlassian.webresource.api, any other
     * version uses com.atlassian.plugin.webresource, and AUTO is resolved reflectively. A missing
     * class is logged and rethrown as a RuntimeException, which fails the request.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object getAutoUrlModeConf9Compat() {
        Object autoEnum;

        try {
            if (GeneralUtil.getVersionNumber().startsWith("9")) {
                autoEnum = Enum.valueOf((Class) Class.forName("com.atlassian.webresource.api.UrlMode"), "AUTO");
            } else {
                autoEnum = Enum.valueOf((Class) Class.forName("com.atlassian.plugin.webresource.UrlMode"), "AUTO");
            }
        } catch (ClassNotFoundException e) {
            log.error("Confluence UrlMode couldn't be initialized.", e);
            throw new RuntimeException(e);
        }

        return autoEnum;
    }

    /**
     * Returns the list of resources that will be rendered by web resource manager.
     * The common resource is always included. If the request URI has a non-empty last path segment,
     * the bundle root resource suffixed with that segment is rendered as well.
     */
    private Collection<String> getResources(HttpServletRequest request) {
        // Only the part after the last slash counts. For example,
        // "/plugins/servlet/snapshots/settings" gives "settings" and the resources
        // [commonResource, bundleRootResource + "settings"]. A URI ending in "/" or containing no
        // slash gives an empty suffix and only commonResource.
        String suffix = StringUtils.substringAfterLast(request.getRequestURI(), "/");
        // If a suffix is a module suffix then add a resource, else return only common one.
        if (!suffix.isEmpty() && !suffix.contains("/")) {
            return Arrays.asList(commonResource, bundleRootResource + suffix);
        } else {
            return Arrays.asList(commonResource);
        }
    }

    /**
     * Common request parameters for Snapshots FE
     *
     * @param request {@link HttpServletRequest} object
     * @param currentSpace current space
     * @return parameters {@link Map} with objects
     */
    private Map<String, Object> getSnapshotsParams(HttpServletRequest request, Space currentSpace) {
        Map<String, Object> snapshotsParams = new HashMap<>();
        final ConfluenceUser user = UserUtils.getCurrentUser();
        Optional<LibraryConfig> libraryConfig = libraryService.getConfig(currentSpace);

        // libraryId is added only when a config exists and is enabled; otherwise the key is absent
        // from the map rather than mapped to null.
        if (libraryConfig.isPresent() && libraryConfig.get().isEnabled()) {
            snapshotsParams.put("libraryId", libraryConfig.get().getLibrary().getLibraryId());
        }
        snapshotsParams.put("contextPath", request.getContextPath());
        snapshotsParams.put("namespace", "snapshots");
        snapshotsParams.put("pluginContextPath", "/plugins/servlet/snapshots");
        // With no current user, both username and userkey are empty strings, so the front end
        // always receives strings.
        snapshotsParams.put("username", user != null ? user.getName() : "");
        snapshotsParams.put("userkey", user != null ? user.getKey().toString() : "");
        // These flags are read anew on each request, so a change shows up on the next page load.
        snapshotsParams.put("readOnlyActive", accessModeService.isReadOnlyAccessModeEnabled());
        snapshotsParams.put("isPatRequired", globalSettingsService.isPatRequired());
        snapshotsParams.put("isConfluence9", globalSettingsService.isConfluence9());

        return snapshotsParams;
    }
}
