/*
 * Shared constants: the i18n key prefix, the delegated license check path, the JSON time format
 * and a fixed connector version.
 */
package com.galdalin.confluence.rest;

public class Constants {
    public static final boolean EXEMPT_DEVELOPER_LICENSE = true;
    public static final String i18nKey = "org.swift.confluence.cli";
    public static final String DELEGATED_LICENSE_URL = "/rest/org.swift.confluence.acli/latest/validatelicense";
    public static final String JSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    public static final String CONNECTOR_VERSION = "5.7.0";
}
