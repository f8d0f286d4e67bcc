/*
 * Update request for a collection, with the same fields and checks as the create request: the
 * space checks from the parent plus a non-blank name, all reported in one ValidationException.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.collection;

import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.SpaceBoundedRequest;
import com.galdalin.confluence.snapshots.shared.domain.contract.JsonDeserializable;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.ValidationException;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@NoArgsConstructor
@Getter
@AllArgsConstructor
public class CollectionUpdateRequest extends SpaceBoundedRequest implements JsonDeserializable {
    private String name;
    private String description;
    /**
     * Not checked by validate; each entry is a list of strings.
     */
    private Set<List<String>> permissions;

    /**
     * Sets spaceKey and spaceId through the parent, which the generated all-args constructor,
     * limited to this class's fields, does not do.
     */
    public CollectionUpdateRequest(String name, String description, String spaceKey, String spaceId, Set<List<String>> permissions) {
        super(spaceKey, spaceId);
        this.name = name;
        this.description = description;
        this.permissions = permissions;
    }

    @Override
    public void validate() {
        // Starts from the parent's messages so that an update with a blank name and a blank
        // spaceKey fails once, with both reasons.
        Set<String> messages = super.getValidationErrors();
        if (StringUtils.isBlank(name)) {
            messages.add("collection name is not valid, it has to be a non empty char sequence.");
        }
        if (!messages.isEmpty()) {
            throw new ValidationException(String.join("; ", messages));
        }
    }
}
