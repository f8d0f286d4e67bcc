/*
 * Converts ActiveObjects library rows into domain Library objects and creates library rows from a
 * library id and space key. When the instance was built to fetch relations, the library's
 * collections are mapped through a CollectionEntityMapper with fetching off, so those collections
 * carry no documents.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.mapper;

import com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.LibraryEntity;
import com.galdalin.confluence.snapshots.shared.domain.model.Collection;
import com.galdalin.confluence.snapshots.shared.domain.model.Library;
import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.mapper.AoEntityMapper;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.java.ao.DBParam;

/**
 * Maps LibraryEntity <-> Library
 *
 */
public class LibraryEntityMapper extends AoEntityMapper<LibraryEntity, Library> {

  /**
   * Created lazily on the first to call, before the null check, with fetchRelations false.
   */
  private CollectionEntityMapper collectionEntityMapper;

  public LibraryEntityMapper(ActiveObjects activeObjects) {
    super(activeObjects);
  }

  public LibraryEntityMapper(ActiveObjects activeObjects, boolean fetchRelations) {
    super(activeObjects, fetchRelations);
  }

  @Nullable
  @Override
  public Library to(LibraryEntity libraryEntity) {
    if (collectionEntityMapper == null) {
      collectionEntityMapper = new CollectionEntityMapper(this.activeObjects, false);
    }

    if (libraryEntity == null) {
      return null;
    }
    Library library = new Library(libraryEntity.getId(), libraryEntity.getSpaceKey());
    library.setCollections(fetchCollections(libraryEntity));

    return library;
  }

  /**
   * Uses the instance's fetchRelations, since this mapper's to has no per-call override. Returns a
   * new empty set when it is false.
   */
  private Set<Collection> fetchCollections(LibraryEntity libraryEntity) {
    if (this.fetchRelations) {
      return Arrays.stream(libraryEntity.getCollections())
          .map(entity -> this.collectionEntityMapper.to(entity))
          .collect(Collectors.toSet());
    } else {
      return new HashSet<>();
    }
  }

  @Nullable
  @Override
  public LibraryEntity from(Library library) {
    // Writes only the id and space key; collections are not stored here.
    return activeObjects.create(LibraryEntity.class,
      new DBParam(LibraryEntity.Fields.LIBRARY_ID.getField(), library.getLibraryId()),
      new DBParam(LibraryEntity.Fields.SPACE_KEY.getField(), library.getSpaceKey())
    );
  }
}
