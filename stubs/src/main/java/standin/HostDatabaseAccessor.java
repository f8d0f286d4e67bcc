/* Part of the stand-in Confluence host: runs an app's querydsl queries on its ActiveObjects database, in the same transaction. */
package standin;

import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnection;
import com.atlassian.pocketknife.api.querydsl.util.OnRollback;
import com.querydsl.sql.Configuration;
import com.querydsl.sql.H2Templates;
import com.querydsl.sql.SQLQueryFactory;

import java.sql.Connection;
import java.util.function.Function;

public class HostDatabaseAccessor implements DatabaseAccessor {
    private static final Configuration CONFIGURATION = new Configuration(new H2Templates());
    private final HostActiveObjects activeObjects;

    public HostDatabaseAccessor(HostActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    /** Runs the callback in the part's ActiveObjects transaction (joining one already running); onRollback runs when it throws. */
    @Override
    public <T> T run(Function<DatabaseConnection, T> callback, OnRollback onRollback) {
        try {
            return activeObjects.executeInTransaction(() -> {
                Connection connection = activeObjects.connection();
                SQLQueryFactory factory = new SQLQueryFactory(CONFIGURATION, () -> connection);
                return callback.apply(() -> factory);
            });
        } catch (RuntimeException e) {
            onRollback.execute();
            throw e;
        }
    }
}
