/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;

public final class UserTermKeys {
    public static final Property<String> USERNAME = new Property<>("name", String.class);
    public static final Property<String> DISPLAY_NAME = new Property<>("displayName", String.class);
    public static final Property<Boolean> ACTIVE = new Property<>("active", Boolean.class);

    private UserTermKeys() {
    }
}
