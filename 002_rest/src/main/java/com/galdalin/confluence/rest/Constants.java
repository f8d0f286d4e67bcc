/*
 * Holds shared settings, including the developer-license exemption flag, the prefix for message
 * keys and the timestamp pattern used in JSON responses.
 */
package com.galdalin.confluence.rest;

public class Constants
{
    public static final boolean EXEMPT_DEVELOPER_LICENSE = true;
    public static final String pluginKey = "org.swift.confluence.cli";
    public static final String i18nKey = "org.swift.confluence.cli";
    public static final String JSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    public static final String CONNECTOR_VERSION = "12.1.0";
}
