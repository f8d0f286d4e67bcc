/*
 * Request base for operations tied to a Confluence space; it checks that spaceKey is not blank and
 * that spaceId is present and numeric.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model;

import com.galdalin.confluence.snapshots.shared.domain.model.exception.ValidationException;

import io.swagger.annotations.ApiModelProperty;

import java.util.HashSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class SpaceBoundedRequest {
    @ApiModelProperty(required = true)
    protected String spaceKey;

    @ApiModelProperty(required = true)
    protected String spaceId;

    /**
     * Collects every error first, so one exception reports all problems; with no errors it returns
     * normally.
     */
    public void validate() {
        Set<String> messages = getValidationErrors();
        if (!messages.isEmpty()) {
            throw new ValidationException(String.join("; ", messages));
        }
    }

    /**
     * Returns a new mutable set so subclasses can add their own messages; HashSet order, and so
     * message order, is not fixed.
     */
    public Set<String> getValidationErrors() {
        Set<String> messages = new HashSet<>();
        if (StringUtils.isBlank(spaceKey)) {
            messages.add("spaceKey is empty");
        }
        // isNumeric takes digits only, so "42" passes while "-1", "4.2" or " 42" fail.
        if (StringUtils.isBlank(spaceId) || !StringUtils.isNumeric(spaceId)) {
            messages.add("spaceId is empty or not a valid numeric value");
        }
        return messages;
    }
}
