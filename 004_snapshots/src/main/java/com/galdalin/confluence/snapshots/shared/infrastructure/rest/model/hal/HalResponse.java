/*
 * Holds the HAL self link, which subclasses fill by formatting a URL template.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.rest.model.hal;

import io.openapitools.jackson.dataformat.hal.HALLink;
import io.openapitools.jackson.dataformat.hal.annotation.Link;

import java.text.MessageFormat;

public abstract class HalResponse {
    @Link
    protected HALLink self;

    public void setLinks(String urlTemplate, Object ...urlParams) {
        // MessageFormat groups plain numbers, so an unformatted {0} given 1234 yields 1,234 in
        // English locales.
        self = new HALLink.Builder(MessageFormat.format(urlTemplate, urlParams)).build();
    }

    public HALLink getSelf() {
        return self;
    }
}
