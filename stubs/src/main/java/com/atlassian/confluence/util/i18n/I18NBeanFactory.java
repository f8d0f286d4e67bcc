/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.util.i18n;

public interface I18NBeanFactory {
    I18NBean getI18NBean();
}
