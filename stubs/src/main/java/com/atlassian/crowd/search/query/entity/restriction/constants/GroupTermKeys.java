/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;

public final class GroupTermKeys {
    public static final Property<String> NAME = new Property<>("name", String.class);
    public static final Property<String> DESCRIPTION = new Property<>("description", String.class);

    private GroupTermKeys() {
    }
}
