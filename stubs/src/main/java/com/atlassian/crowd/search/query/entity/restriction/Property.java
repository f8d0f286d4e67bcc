/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.crowd.search.query.entity.restriction;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Property<V> {
    private final String propertyName;
    private final Class<V> propertyType;
}
