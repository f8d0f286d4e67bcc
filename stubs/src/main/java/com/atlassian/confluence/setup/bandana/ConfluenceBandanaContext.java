/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;

public class ConfluenceBandanaContext implements KeyedBandanaContext {
    public static final ConfluenceBandanaContext GLOBAL_CONTEXT = new ConfluenceBandanaContext("_GLOBAL");
    private final String contextKey;

    private ConfluenceBandanaContext(String contextKey) {
        this.contextKey = contextKey;
    }

    @Override
    public String getContextKey() {
        return contextKey;
    }

    @Override
    public BandanaContext getParentContext() {
        return null;
    }

    @Override
    public boolean hasParentContext() {
        return false;
    }
}
