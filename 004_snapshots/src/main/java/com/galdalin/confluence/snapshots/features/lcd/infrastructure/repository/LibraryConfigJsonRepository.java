/*
 * Stores and loads one library configuration per space as a JSON space property under a fixed key,
 * through Confluence's SpacePropertyService. Writing serialises the config through
 * LibraryConfigJsonEntity, then replaces any existing property by deleting it and creating a new
 * one. Reading fetches the property, parses its JSON back into the entity and rebuilds a
 * LibraryConfig for the requested space. JSON failures in either direction are rethrown as
 * SnapshotsException.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.repository;

import com.galdalin.confluence.snapshots.features.lcd.domain.contract.LibraryConfigRepository;
import com.galdalin.confluence.snapshots.features.lcd.domain.model.LibraryConfig;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.LibraryConfigJsonEntity;
import com.galdalin.confluence.snapshots.shared.domain.contract.JsonDeserializable;
import com.galdalin.confluence.snapshots.shared.domain.model.Library;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.SnapshotsException;
import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.JsonString;
import com.atlassian.confluence.api.model.content.JsonSpaceProperty;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.service.content.SpacePropertyService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Optional;

import org.springframework.stereotype.Repository;

@Repository
public class LibraryConfigJsonRepository implements LibraryConfigRepository {

  /**
   * Fixed property key. Together with the space key, it identifies the single config property that
   * both methods look up.
   */
  private static final String LIBRARY_CONFIG_KEY = "com.galdalin.confluence.snapshots.library.config";

  private final SpacePropertyService spacePropertyService;

  public LibraryConfigJsonRepository(@ComponentImport SpacePropertyService spacePropertyService) {
    this.spacePropertyService = spacePropertyService;
  }

  @Override
  public void upsert(LibraryConfig libraryConfig) {

    JsonSpaceProperty configSpaceProperty = null;

    // Serialising first means a JSON failure aborts the upsert before the stored property is
    // looked up or removed.
    try {
      configSpaceProperty = JsonSpaceProperty.builder()
          .space(libraryConfig.getSpace())
          .key(LIBRARY_CONFIG_KEY)
          .value(new JsonString(new LibraryConfigJsonEntity(libraryConfig).toJson()))
          .build();

    } catch (JsonProcessingException e) {
      throw new SnapshotsException("Error while processing the configuration as a space property.", e);
    }

    Optional<JsonSpaceProperty> optionalConfig = spacePropertyService.find(new Expansion("space"), new Expansion("version"))
        .withSpaceKey(libraryConfig.getSpace().getKey())
        .withPropertyKey(LIBRARY_CONFIG_KEY)
        .fetch();

    // Replaces rather than updates: the existing property, if found, is deleted, and a new one is
    // created from the freshly built value.
    optionalConfig.ifPresent(spacePropertyService::delete);
    spacePropertyService.create(configSpaceProperty);
  }

  @Override
  public Optional<LibraryConfig> getLibraryConfigBy(Space space) {
    Optional<JsonSpaceProperty> optionalConfig = spacePropertyService.find(new Expansion("space"), new Expansion("version"))
        .withSpaceKey(space.getKey())
        .withPropertyKey(LIBRARY_CONFIG_KEY)
        .fetch();

    // A space with no stored property has no config, which is reported as empty rather than as an
    // error.
    if (optionalConfig.isEmpty()) {
      return Optional.empty();
    }

    LibraryConfigJsonEntity libraryConfigJsonEntity = null;

    try {
      libraryConfigJsonEntity = JsonDeserializable.fromJson(optionalConfig.get().getValue().getValue(),
          LibraryConfigJsonEntity.class);
    } catch (JsonProcessingException e) {
      throw new SnapshotsException("Error while deserializing the configuration from json property.", e);
    }

    // The library is rebuilt from the stored id and the requested space's key. The caller's Space
    // object is used rather than the one expanded on the fetched property.
    return Optional.of(LibraryConfig.builder()
        .library(new Library(libraryConfigJsonEntity.getLibraryId(), space.getKey()))
        .space(space)
        .enabled(libraryConfigJsonEntity.isEnabled())
        .initialisedTimestamp(libraryConfigJsonEntity.getInitialisedTimestamp())
        .build());
  }
}
