/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED, TYPE_MISMATCH, USER_MISMATCH, EDITION_MISMATCH, ROLE_EXCEEDED, ROLE_UNDEFINED, VERSION_MISMATCH
}
