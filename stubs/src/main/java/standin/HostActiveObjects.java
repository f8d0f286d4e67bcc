/* Part of the stand-in Confluence host: an app's ActiveObjects, handing each call on to an ActiveObjects EntityManager over H2 in memory. */
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;
import net.java.ao.ActiveObjectsException;
import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.Transaction;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.builder.EntityManagerBuilder;
import org.w3c.dom.Element;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class HostActiveObjects implements ActiveObjects {
    static final String URL = "jdbc:h2:mem:ao;DB_CLOSE_DELAY=-1";
    /** The prefix of the apps' tables (the one 004's querydsl classes name). */
    static final String TABLE_PREFIX = "AO_E6A5D3_";
    private final Part part;
    /** Set while a transaction of this part runs on the thread: nested ones join it. */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
    private EntityManager entityManager;

    public HostActiveObjects(Part part) {
        this.part = part;
    }

    /** The part's EntityManager, made on first use with the entities of the part's ao modules migrated. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    synchronized EntityManager entityManager() {
        if (entityManager == null) {
            EntityManager manager = EntityManagerBuilder.url(URL).username("sa").password("")
                    .schema("PUBLIC")
                    .none()
                    .tableNameConverter(new AtlassianTableNameConverter(name -> TABLE_PREFIX + name))
                    .fieldNameConverter(new AtlassianFieldNameConverter())
                    .sequenceNameConverter(new AtlassianSequenceNameConverter()).triggerNameConverter(new AtlassianTriggerNameConverter())
                    .indexNameConverter(new AtlassianIndexNameConverter()).uniqueNameConverter(new AtlassianUniqueNameConverter())
                    .build();
            List<Class> entities = new ArrayList<>();
            for (Element ao : part.elements("ao")) {
                for (Element entity : Part.children(ao, "entity")) {
                    entities.add(part.loadClass(entity.getTextContent().trim()));
                }
            }
            sql(() -> {
                manager.migrate(entities.toArray(new Class[0]));
                return null;
            });
            entityManager = manager;
        }
        return entityManager;
    }

    /** The connection of the running transaction, else a new one. */
    Connection connection() {
        return sql(() -> entityManager().getProvider().getConnection());
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        return sql(() -> entityManager().create(type, params));
    }

    /** The entity of that key, null when there is none. */
    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        return sql(() -> entityManager().get(type, key));
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        return sql(() -> entityManager().find(type, query));
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type) {
        return sql(() -> entityManager().count(type));
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        return sql(() -> entityManager().count(type, query));
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        sql(() -> {
            entityManager().delete(entities);
            return null;
        });
    }

    @Override
    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        return sql(() -> entityManager().deleteWithSQL(type, criteria, parameters));
    }

    /** Runs the callback in a transaction (joining one already running); a RuntimeException rolls back and comes out as itself. */
    @Override
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        if (inTransaction.get() != null) {
            return callback.doInTransaction();
        }
        return sql(() -> new Transaction<T>(entityManager()) {
            @Override
            protected T run() {
                inTransaction.set(Boolean.TRUE);
                try {
                    return callback.doInTransaction();
                } finally {
                    inTransaction.remove();
                }
            }
        }.execute());
    }

    private interface SqlCall<T> {
        T call() throws SQLException;
    }

    private static <T> T sql(SqlCall<T> call) {
        try {
            return call.call();
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }
}
