/*
 * Turns an incoming publish request into PublishParameters, always stamping the current user from
 * UserUtils. It resolves the numeric content id to a page through ContentEntityManager and copies
 * the requested collection names. Fields missing from the request are left unset on the builder
 * rather than rejected.
 */
package com.galdalin.confluence.snapshots.features.publishing.infrastructure.rest.mapper;

import com.galdalin.confluence.snapshots.features.publishing.domain.model.PublishParameters;
import com.galdalin.confluence.snapshots.features.publishing.infrastructure.rest.mapper.contract.PublishParameterMapper;
import com.galdalin.confluence.snapshots.features.publishing.infrastructure.rest.model.PublishRequest;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.contract.UserUtils;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.stereotype.Component;

@Component
public class PublishRequestParameterMapper implements PublishParameterMapper {

    private final ContentEntityManager contentEntityManager;

    public PublishRequestParameterMapper(@ComponentImport ContentEntityManager contentEntityManager) {
        this.contentEntityManager = contentEntityManager;
    }

    @Override
    public PublishParameters from(PublishRequest publishRequest) {
        PublishParameters.PublishParametersBuilder builder = PublishParameters.builder()
                .user(UserUtils.getCurrentUser());

        if (publishRequest != null && publishRequest.getContentId() != null) {
            // Long.parseLong throws NumberFormatException for a non-numeric id.
            // PublishRequest.validate is what rejects ids that are not all digits.
            ContentEntityObject content = contentEntityManager.getById(Long.parseLong(publishRequest.getContentId()));

            // Content that is not an AbstractPage, or that is not found (null fails instanceof),
            // leaves the page unset without an error.
            if (content instanceof AbstractPage) {
                builder.page((AbstractPage) content);
            }
        }

        if (publishRequest != null && publishRequest.getCollectionsToLink() != null) {
            builder.collectionNames(publishRequest.getCollectionsToLink());
        }

        return builder.build();
    }
}
