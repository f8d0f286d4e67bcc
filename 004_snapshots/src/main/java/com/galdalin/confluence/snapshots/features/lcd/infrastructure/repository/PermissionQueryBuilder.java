/*
 * Limits an ActiveObjects query to rows whose collection the current user can reach: through a
 * permission granted to the user, through a permission granted to one of the user's groups, or as
 * the collection's owner. The joins depend on the queried entity class, linking documents and
 * collection-document rows to the collection and its permission rows. A parenthesized three-way OR
 * condition is then ANDed onto any existing where clause. Each condition builder appends its bind
 * values to the query's where params when it is created, so the order of creation must match the
 * order of its placeholders in the final string. The caller's query object is changed in place and
 * returned.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.repository;

import com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.CollectionDocumentEntity;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.CollectionEntity;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.CollectionPermissionEntity;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.DocumentEntity;
import com.galdalin.confluence.snapshots.shared.domain.model.permission.PermissionEntity;
import com.galdalin.confluence.snapshots.shared.domain.model.permission.PermissionType;
import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.BaseEntity;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.contract.UserUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Getter;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class PermissionQueryBuilder {
    public static final String ALIAS_COLLECTION_PERMISSION = "CPE";
    public static final String ALIAS_COLLECTION_DOCUMENTS = "CDE";
    public static final String ALIAS_WITH_DOCUMENT = "DOC";
    public static final String ALIAS_COLLECTION_TABLE = "COL";
    public static final String ALIAS_COLLECTION_LIBRARY = "CLE";
    /**
     * Asked for the current user's id and groups each time a query is built, so each result
     * reflects the user at build time.
     */
    private final UserUtils userUtils;

    public PermissionQueryBuilder(UserUtils userUtils) {
        this.userUtils = userUtils;
    }

    @Builder
    @Getter
    public static class PermissionQueryContext {
        /**
         * Lombok evaluates this default on each build, so each context built without a base query
         * gets its own fresh select query.
         */
        @Builder.Default
        private final Query baseQuery = Query.select();

        /**
         * VIEW adds no permission-type condition; only EDIT narrows the match.
         */
        @Builder.Default
        private PermissionType permissionToApply = PermissionType.VIEW;
    }

    public <E extends BaseEntity> Query buildQueryFor(Class<E> entityClass) {
        return buildQueryFor(entityClass, PermissionQueryContext.builder().build());
    }

    /**
     * Composes the previous clause, then " ( ", the user clause, " OR ", the group clause, " OR ",
     * the owner clause and ")". Example: EDIT with groups g1 and g2 and no earlier params gives
     * the params USER, user id, EDIT, GROUP, g1, g2, EDIT, user id. That is eight values for eight
     * placeholders.
     */
    public <E extends BaseEntity> Query buildQueryFor(Class<E> entityClass, PermissionQueryContext context) {
        Query query = context.getBaseQuery();
        query.alias(CollectionEntity.class, ALIAS_COLLECTION_TABLE);
        // Distinct is set because a row can join several matching permission rows, for example one
        // for the user and one for a group, which would otherwise repeat it.
        addRequiredJoinsToQuery(entityClass, query.distinct());

        // Java evaluates these arguments left to right, so the user, group and owner builders
        // append their params in the same order as their text appears; reordering the chain
        // without reordering those calls would misalign the bind values.
        Function<String, String> queryCondition = OPEN_PARENTHESIS.andThen(hasUserPermission(query, context.getPermissionToApply()))
                .andThen(OR)
                .andThen(hasGroupPermission(query, context.getPermissionToApply()))
                .andThen(OR)
                .andThen(isOwner(query))
                .andThen(CLOSE_PARENTHESIS);

        // An existing clause is kept and joined with AND, and its params already sit at the front
        // of the array, matching its placeholders coming first; a blank clause gives an empty
        // prefix.
        String previousClause = StringUtils.isNotBlank(query.getWhereClause()) ? AND.apply(query.getWhereClause()) : "";
        String whereClause = queryCondition.apply(previousClause);

        query.setWhereClause(whereClause);
        return query;
    }

    /**
     * Uses the caller's query as the base with the default VIEW permission, so that same query
     * object is modified and returned.
     */
    public <E extends BaseEntity> Query buildQueryFor(Class<E> entityClass, Query query) {
        return buildQueryFor(entityClass, PermissionQueryContext.builder()
                .baseQuery(query)
                .build());
    }

    @SuppressWarnings("java:S3776")
    private <E extends BaseEntity> void addRequiredJoinsToQuery(Class<E> baseEntityClass, Query query) {
        if (CollectionEntity.class.equals(baseEntityClass)) {
            query.alias(CollectionPermissionEntity.class, ALIAS_COLLECTION_PERMISSION);
            query.join(CollectionPermissionEntity.class, ALIAS_COLLECTION_TABLE + "." + CollectionEntity.Fields.ID.getField() + " = " +
                            ALIAS_COLLECTION_PERMISSION + "." + CollectionPermissionEntity.Fields.COLLECTION_ID
            );
        }

        if (CollectionDocumentEntity.class.equals(baseEntityClass)) {
            query.alias(CollectionDocumentEntity.class, ALIAS_COLLECTION_DOCUMENTS);
            query.alias(CollectionPermissionEntity.class, ALIAS_COLLECTION_PERMISSION);

            query.join(CollectionPermissionEntity.class, ALIAS_COLLECTION_DOCUMENTS + "." + CollectionDocumentEntity.Fields.COLLECTION_ID + " = " +
                    ALIAS_COLLECTION_PERMISSION + "." + CollectionPermissionEntity.Fields.COLLECTION_ID
            );
            query.join(CollectionEntity.class, ALIAS_COLLECTION_DOCUMENTS + "." + CollectionDocumentEntity.Fields.COLLECTION_ID + " = " +
                    ALIAS_COLLECTION_TABLE + "." + CollectionEntity.Fields.ID
            );
        }

        // The first join refers to the DOC alias, which this class never sets, so a document query
        // must already alias DocumentEntity as DOC.
        if (DocumentEntity.class.equals(baseEntityClass)) {
            query.alias(CollectionDocumentEntity.class, ALIAS_COLLECTION_DOCUMENTS);
            query.alias(CollectionPermissionEntity.class, ALIAS_COLLECTION_PERMISSION);

            query.join(CollectionDocumentEntity.class, ALIAS_WITH_DOCUMENT + "." + DocumentEntity.Fields.DOCUMENT_ID.getField() + " = " +
                    ALIAS_COLLECTION_DOCUMENTS + "." + CollectionDocumentEntity.Fields.DOCUMENT_ID
            );
            query.join(CollectionPermissionEntity.class, ALIAS_COLLECTION_DOCUMENTS + "." + CollectionDocumentEntity.Fields.COLLECTION_ID + " = " +
                    ALIAS_COLLECTION_PERMISSION + "." + CollectionPermissionEntity.Fields.COLLECTION_ID
            );
            query.join(CollectionEntity.class, ALIAS_COLLECTION_DOCUMENTS + "." + CollectionDocumentEntity.Fields.COLLECTION_ID + " = " +
                     ALIAS_COLLECTION_TABLE + "." + CollectionEntity.Fields.ID
            );
        }
    }

    /**
     * Matches collections owned by the current user through COL and adds a single param, the user
     * id, after whatever params the query already holds.
     */
    private UnaryOperator<String> isOwner(Query query) {
        Object[] updatedParams = buildPermissionClauseParams(query, Collections.singleton(userUtils.getCurrentUserId()));

        query.setWhereParams(updatedParams);

        return previousWhereClause -> previousWhereClause
                + ALIAS_COLLECTION_TABLE + "."
                + CollectionEntity.Fields.OWNER_ID + " = ? ";
    }

    /**
     * Matches permission rows granted to the current user by id; USER, the user id and, for EDIT,
     * the permission name line up with the two or three placeholders of the returned text.
     */
    private UnaryOperator<String> hasUserPermission(Query query, PermissionType permissionToApply) {
        List<String> userQueryParams = new ArrayList<>();
        userQueryParams.addAll(List.of(PermissionEntity.USER.name(), userUtils.getCurrentUserId()));
        userQueryParams.addAll(buildPermissionTypeSubclauseParams(permissionToApply));

        Object[] updatedParams = buildPermissionClauseParams(query, userQueryParams);

        query.setWhereParams(updatedParams);

        return previousWhereClause -> previousWhereClause
                + ALIAS_COLLECTION_PERMISSION + "."
                + CollectionPermissionEntity.Fields.PERMISSION_ENTITY_TYPE + " = ? AND "
                + ALIAS_COLLECTION_PERMISSION + "."
                + CollectionPermissionEntity.Fields.PERMISSION_ENTITY_ID + " = ?"
                + buildPermissionTypeSubclause(permissionToApply);
    }

    /**
     * The groups are read once and drive both the param values and the placeholder count, keeping
     * them equal; GROUP and, for EDIT, the permission name surround them.
     */
    private UnaryOperator<String> hasGroupPermission(Query query, PermissionType permissionToApply) {
        final Collection<String> currentUserGroups = userUtils.getCurrentUserGroups();
        List<String> totalParams = new ArrayList<>();
        totalParams.add(PermissionEntity.GROUP.name());
        totalParams.addAll(currentUserGroups);
        totalParams.addAll(buildPermissionTypeSubclauseParams(permissionToApply));

        Object[] updatedParams = buildPermissionClauseParams(query, totalParams);

        query.setWhereParams(updatedParams);

        // One placeholder per group, matching the group values added to the params above; no
        // groups give NULL, which matches no row.
        String permissionClauseParams = currentUserGroups.isEmpty() ? "NULL" : currentUserGroups.stream().map(p -> "?").collect(Collectors.joining(","));
        return previousWhereClause -> previousWhereClause
                + ALIAS_COLLECTION_PERMISSION + "."
                + CollectionPermissionEntity.Fields.PERMISSION_ENTITY_TYPE + " =  ? AND "
                + ALIAS_COLLECTION_PERMISSION + "."
                + CollectionPermissionEntity.Fields.PERMISSION_ENTITY_ID + " IN (" + permissionClauseParams + ")"
                + buildPermissionTypeSubclause(permissionToApply);
    }

    /**
     * Returns a new array with the query's current params followed by additionalParams; a query
     * with no params yet (null) starts from an empty list.
     */
    private Object[] buildPermissionClauseParams(Query query, Collection<String> additionalParams) {
        List<Object> extendedClauseParams = new ArrayList<>();
        if (query.getWhereParams() != null) {
            extendedClauseParams.addAll(Arrays.asList(query.getWhereParams()));
        }
        extendedClauseParams.addAll(additionalParams);

        return extendedClauseParams.toArray();
    }

    /**
     * Must agree with buildPermissionTypeSubclause: EDIT gives one param for its one placeholder,
     * and any other type gives none.
     */
    private List<String> buildPermissionTypeSubclauseParams(PermissionType permissionType) {
        if (PermissionType.EDIT == permissionType) {
            return Collections.singletonList(permissionType.name());
        }
        return Collections.emptyList();
    }

    /**
     * For types other than EDIT no PERMISSION_TYPE check is added, so any permission row for the
     * user or group qualifies.
     */
    private String buildPermissionTypeSubclause(PermissionType permissionType) {
        if (PermissionType.EDIT == permissionType) {
            return " AND "
                    + ALIAS_COLLECTION_PERMISSION + "."
                    + CollectionPermissionEntity.Fields.PERMISSION_TYPE + " = ? ";
        }
        // A single space keeps the following " OR " or ")" apart from the preceding text.
        return " ";
    }

    /**
     * Composed in buildQueryFor; as instance fields they are initialized at construction, so they
     * are ready before any method runs even though they are declared last.
     */
    private final UnaryOperator<String> OR = s -> s + " OR ";
    private final UnaryOperator<String> AND = s -> s + " AND ";

    private final UnaryOperator<String> OPEN_PARENTHESIS = s -> s + " ( ";
    private final UnaryOperator<String> CLOSE_PARENTHESIS = s -> s + ")";

}
