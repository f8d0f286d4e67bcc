/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.pocketknife.api.querydsl;

import com.querydsl.sql.SQLQueryFactory;

public interface DatabaseConnection {
    SQLQueryFactory query();
}
