/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.bandana;

public interface BandanaManager {
    void setValue(BandanaContext context, String key, Object value);

    Object getValue(BandanaContext context, String key);
}
