/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate {
    <T> T execute(TransactionCallback<T> callback);
}
