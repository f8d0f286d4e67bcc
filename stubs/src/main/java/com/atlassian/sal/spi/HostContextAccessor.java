/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.sal.spi;

public interface HostContextAccessor {
    <T> T doInTransaction(HostTransactionCallback<T> callback);

    interface HostTransactionCallback<T> {
        T doInTransaction();
    }
}
