package com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.common.utils;

import com.galdalin.confluence.snapshots.shared.domain.model.exception.ValidationException;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestrictionImpl;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Static helpers only; the private constructor stops instantiation.
 */
public class CrowdUtil {

    private CrowdUtil() {

    }

    /**
     * Validates the term and the characters to start the search
     *
     * @param queryTerm       the query term to search
     * @param charsToStartSearch the minimum number of characters to start the search
     * @throws ValidationException if {@code queryTerm.length() < charsToStartSearch}
     */
    public static void validateCharsToStartSearch(String queryTerm, int charsToStartSearch) {

        // The term is measured as given, so callers trim it first: with a minimum of 3, " ab "
        // trimmed to "ab" fails. A null term throws NullPointerException here.
        if (queryTerm.length() < charsToStartSearch) {
            throw new ValidationException("The search cannot be performed with less than " + charsToStartSearch + " characters");
        }

    }

    /**
     * Returns a generic boolean restriction
     *
     * @param searchRestrictions Collection of search restrictions
     * @return BooleanRestrictionImpl combining all the given restrictions with AND
     */
    public static BooleanRestrictionImpl getQueryRestriction(Collection<SearchRestriction> searchRestrictions) {
        // AND means every restriction in the collection must match, e.g. the active flag and the
        // OR group of field matches.
        return new BooleanRestrictionImpl(BooleanRestriction.BooleanLogic.AND, searchRestrictions);
    }

    /**
     * Generates a set of restrictions with the query term to search and a list of the fields to search
     *
     * @param query the query term to search
     * @param fieldList list of the fields to search
     * @return a set of restrictions with the query term in all fieldList
     */
    public static Collection<SearchRestriction> buildContainsFieldsTermSearch(String query, List<Property> fieldList) {

        // One CONTAINS restriction per field, all with the same term. Callers wrap the result in
        // an OR restriction so that a match in any one field is enough.
        return fieldList.stream().map(term -> new TermRestriction<>(term, MatchMode.CONTAINS, query ))
                .collect(Collectors.toSet());
    }
}
