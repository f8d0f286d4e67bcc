/*
 * Stores and reads Library domain objects through ActiveObjects by calling the generic
 * AoEntityRepository overloads with LibraryEntity as the entity class. LibraryEntityMapper
 * converts between the entity and the domain object and is built lazily from the same
 * ActiveObjects instance. Paging and query arguments arrive as domain interfaces and are cast to
 * their ActiveObjects types, so callers must pass AoPagingAndSorting and AoQueryWrapper instances
 * or a ClassCastException follows. resolveLibrary is an insert-if-absent keyed by library id.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.repository;

import com.galdalin.confluence.snapshots.features.lcd.domain.contract.LibraryRepository;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.LibraryEntity;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.mapper.LibraryEntityMapper;
import com.galdalin.confluence.snapshots.shared.domain.contract.repository.QueryWrapper;
import com.galdalin.confluence.snapshots.shared.domain.model.Library;
import com.galdalin.confluence.snapshots.shared.domain.model.repository.PagingAndSorting;
import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.contracts.AoEntityRepository;
import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.AoPagingAndSorting;
import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.AoQueryWrapper;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class LibraryAoRepository extends AoEntityRepository<LibraryEntity, Library> implements LibraryRepository {
    /**
     * Stays null until getEntityMapper first runs.
     */
    private LibraryEntityMapper entityMapper;

    @Autowired
    public LibraryAoRepository(@ComponentImport ActiveObjects activeObjects) {
        super(activeObjects);
    }

    @Override
    public LibraryEntityMapper getEntityMapper() {
        // Created on first use and reused for later calls.
        if (entityMapper == null) {
            this.entityMapper = new LibraryEntityMapper(activeObjects);
        }
        return this.entityMapper;
    }

    /**
     * Stores the library only when no library with its id exists yet.
     */
    @Override
    public void resolveLibrary(Library library) {
        // A primary-key lookup decides. An existing library is left untouched, so a second call
        // with the same id but different fields changes nothing.
        if (getActiveObjects().get(LibraryEntity.class, library.getLibraryId()) == null) {
            save(library);
        }
    }

    @Override
    public Optional<Library> get(String libraryId) {
        return get(LibraryEntity.class, libraryId);
    }

    @Override
    public void delete(String libraryId) {
        delete(LibraryEntity.class, libraryId);
    }

    @Override
    public int count() {
        return count(LibraryEntity.class);
    }

    @Override
    public List<Library> getAll() {
        return getAll(LibraryEntity.class);
    }

    @Override
    public List<Library> getAll(PagingAndSorting pagingAndSorting) {
        // The cast fails for any PagingAndSorting that is not an AoPagingAndSorting.
        return getAll(LibraryEntity.class, (AoPagingAndSorting) pagingAndSorting);
    }

    @Override
    public List<Library> getByQuery(QueryWrapper queryWrapper) {
        // Throws a ClassCastException for any QueryWrapper that is not an AoQueryWrapper; the
        // paged overload below casts both arguments the same way.
        return getByQuery(LibraryEntity.class, (AoQueryWrapper) queryWrapper);
    }

    @Override
    public List<Library> getByQuery(QueryWrapper queryWrapper, PagingAndSorting pagingAndSorting) {
        return getByQuery(LibraryEntity.class, (AoQueryWrapper) queryWrapper, (AoPagingAndSorting) pagingAndSorting);
    }
}
