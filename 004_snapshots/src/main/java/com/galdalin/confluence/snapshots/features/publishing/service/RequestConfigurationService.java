/*
 * Holds a RequestConfiguration for the span of one web request. Because the bean is
 * request-scoped, a value set while handling one request is not seen by another. getConfiguration
 * returns null until setConfiguration has been called in the current request.
 */
package com.galdalin.confluence.snapshots.features.publishing.service;

import com.galdalin.confluence.snapshots.features.publishing.infrastructure.model.RequestConfiguration;
import com.galdalin.confluence.snapshots.features.publishing.service.contract.ConfigurationService;

import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.RequestScope;

@Component("requestConfigurationService")
@RequestScope
public class RequestConfigurationService implements ConfigurationService<RequestConfiguration> {
    private RequestConfiguration configuration;

    @Override
    public RequestConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public void setConfiguration(RequestConfiguration configuration) {
        this.configuration = configuration;
    }
}
