package com.galdalin.confluence.snapshots.shared.infrastructure.util;

import com.atlassian.config.bootstrap.AtlassianBootstrapManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to get absolute file path
 */
public class BasePathUtil {
    private static final Logger log = LoggerFactory.getLogger(BasePathUtil.class);

    /**
     * Get the folder where the files will be stored.
     * The property struts.multipart.saveDir has to be defined in
     * confluence.cfg.xml
     *
     * @return the base path for the storage
     */
    public static String getBasePath() {
        // The value is returned even when missing, so callers can get null or the literal text
        // "null".
        String path = getBootstrapManager().getFilePathProperty("struts.multipart.saveDir");
        if (path == null || "null".equals(path)) {
            log.error("Missing property struts.multipart.saveDir in your Confluence's config (conflunce.cfg.xml)");
        }
        return path;
    }

    /**
     * Needs PluginContainerManager to have been constructed before the first call.
     */
    private static AtlassianBootstrapManager getBootstrapManager() {
        return PluginContainerManager.getComponent(AtlassianBootstrapManager.class);
    }
}
