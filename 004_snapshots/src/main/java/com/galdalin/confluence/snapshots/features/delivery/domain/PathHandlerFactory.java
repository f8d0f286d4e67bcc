/*
 * Picks the handler for a requested document path from the list of every DocumentPathHandler bean
 * that Spring injects. Each handler's canHandlePath is asked with the path and type, and findAny
 * returns one that accepts, so if several accept, which one is used is not fixed. When none
 * accepts, a SnapshotsException naming the path is thrown.
 */
package com.galdalin.confluence.snapshots.features.delivery.domain;

import com.galdalin.confluence.snapshots.features.delivery.domain.contract.DocumentPathHandler;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.SnapshotsException;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class PathHandlerFactory {

  private final List<DocumentPathHandler> documentPathHandlerList;

  public PathHandlerFactory(List<DocumentPathHandler> documentPathHandlerList) {
    this.documentPathHandlerList = documentPathHandlerList;
  }

  public DocumentPathHandler getDocumentPathHandler(String path, String type) {
    return documentPathHandlerList
        .stream()
        .filter(handler -> handler.canHandlePath(path, type))
        .findAny()
        .orElseThrow(() -> new SnapshotsException("Unable to process document path = " + path));
  }
}
