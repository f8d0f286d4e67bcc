/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.pocketknife.spi.querydsl;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

public class EnhancedRelationalPathBase<T> extends RelationalPathBase<T> {
    public EnhancedRelationalPathBase(Class<? extends T> type, String tableName) {
        this(type, tableName, tableName);
    }

    public EnhancedRelationalPathBase(Class<? extends T> type, String tableName, String alias) {
        super(type, alias, "", tableName);
    }

    protected ColumnWithMetadataBuilder<StringPath> createStringCol(String name) {
        return new ColumnWithMetadataBuilder<>(createString(name), ColumnMetadata.named(name).ofType(Types.VARCHAR));
    }

    /** Declares a column of this table: its metadata (so all() lists it) and whether it is the primary key. */
    protected class ColumnWithMetadataBuilder<P extends Path<?>> {
        private final P path;
        private ColumnMetadata metadata;
        private boolean primaryKey;

        ColumnWithMetadataBuilder(P path, ColumnMetadata metadata) {
            this.path = path;
            this.metadata = metadata;
        }

        public ColumnWithMetadataBuilder<P> asPrimaryKey() {
            primaryKey = true;
            return notNull();
        }

        public ColumnWithMetadataBuilder<P> notNull() {
            metadata = metadata.notNull();
            return this;
        }

        public P build() {
            addMetadata(path, metadata);
            if (primaryKey) {
                createPrimaryKey(path);
            }
            return path;
        }
    }
}
