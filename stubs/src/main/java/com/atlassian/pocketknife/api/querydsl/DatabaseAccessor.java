/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.pocketknife.api.querydsl;

import com.atlassian.pocketknife.api.querydsl.util.OnRollback;

import java.util.function.Function;

public interface DatabaseAccessor {
    <T> T run(Function<DatabaseConnection, T> callback, OnRollback onRollback);
}
