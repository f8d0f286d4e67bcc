/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.spring.transaction.interceptor;

import com.atlassian.sal.spi.HostContextAccessor;

public interface TransactionalHostContextAccessor extends HostContextAccessor {
    <T> T doInTransaction(Propagation propagation, HostTransactionCallback<T> callback);

    enum Propagation {
        REQUIRES_NEW
    }
}
