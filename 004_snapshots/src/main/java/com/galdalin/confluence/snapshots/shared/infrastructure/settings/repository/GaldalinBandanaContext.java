/*
 * Bandana context under the fixed key _GALDALIN whose parent is Confluence's global context, so
 * the plugin's stored values sit in their own keyed namespace below global.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.settings.repository;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.bandana.KeyedBandanaContext;

/**
 * Bandana context of plugin
 *
 */
public class GaldalinBandanaContext implements KeyedBandanaContext {

    private static final String GALDALIN_CONTEXT_KEY = "_GALDALIN";

    @Override
    public BandanaContext getParentContext() {
        return ConfluenceBandanaContext.GLOBAL_CONTEXT;
    }

    @Override
    public boolean hasParentContext() {
        // Always true, consistent with getParentContext returning a non-null context.
        return true;
    }

    @Override
    public String getContextKey() {
        return GALDALIN_CONTEXT_KEY;
    }
}
