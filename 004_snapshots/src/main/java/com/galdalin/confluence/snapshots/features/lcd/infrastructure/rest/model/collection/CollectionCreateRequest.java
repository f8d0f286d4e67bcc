/*
 * Create request for a collection: on top of the inherited space fields it carries a name, a
 * description and permission entries, and validation adds a name check to the space checks. All
 * errors go into one ValidationException.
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
public class CollectionCreateRequest extends SpaceBoundedRequest implements JsonDeserializable {
    private String name;
    private String description;
    /**
     * Each entry is a list of strings; validate does not look at the permissions at all.
     */
    private Set<List<String>> permissions;

    /**
     * The Lombok all-args constructor only takes the three fields declared here and leaves the
     * space fields null; this one sets them through the parent.
     */
    public CollectionCreateRequest(String name, String description, String spaceKey, String spaceId, Set<List<String>> permissions) {
        super(spaceKey, spaceId);
        this.name = name;
        this.description = description;
        this.permissions = permissions;
    }

    @Override
    public void validate() {
        // Uses the parent's error set instead of super.validate() so that space and name errors
        // are thrown together, e.g. a blank name with spaceId "abc" gives two messages joined by
        // "; ".
        Set<String> messages = super.getValidationErrors();
        if (StringUtils.isBlank(name)) {
            messages.add("collection name is not valid, it has to be a non empty char sequence.");
        }
        if (!messages.isEmpty()) {
            throw new ValidationException(String.join("; ", messages));
        }
    }
}
