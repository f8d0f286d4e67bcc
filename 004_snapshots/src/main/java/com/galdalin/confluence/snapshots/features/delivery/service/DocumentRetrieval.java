/*
 * Resolves a delivery path to a document stream in three steps. It rejects parent-directory
 * segments, then requires that the document named by the first path segment has collections.
 * Finally a handler chosen by PathHandlerFactory for the path and type produces the stream.
 */
package com.galdalin.confluence.snapshots.features.delivery.service;

import com.galdalin.confluence.snapshots.features.delivery.domain.PathHandlerFactory;
import com.galdalin.confluence.snapshots.features.delivery.domain.contract.DocumentPathHandler;
import com.galdalin.confluence.snapshots.features.lcd.service.contract.DocumentService;
import com.galdalin.confluence.snapshots.shared.domain.model.Document;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.ResourceNotFoundException;

import java.io.InputStream;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DocumentRetrieval {

  private static final Logger log = LoggerFactory.getLogger(DocumentRetrieval.class);

  private final PathHandlerFactory pathHandlerFactory;

  private final DocumentService documentService;

  public DocumentRetrieval(@Autowired PathHandlerFactory pathHandlerFactory,
                           @Autowired DocumentService documentService) {
    this.pathHandlerFactory = pathHandlerFactory;
    this.documentService = documentService;
  }

  public InputStream retrieveDocument(String path, String type) {
    // Splitting on both / and \ means abc\..\x is rejected just like abc/../x. Only a segment
    // exactly equal to .. is refused, so names such as a..b pass, and the failure is reported as
    // not found.
    for (String segment : path.split("[/\\\\]")) {
      if ("..".equals(segment)) {
        throw new ResourceNotFoundException("No document found for path = " + path);
      }
    }

    // A path made only of slashes splits to an empty array and skips the check. Otherwise
    // abc/index.html gives documentId abc, and an empty path still yields one empty segment.
    String[] split = path.split("/");

    if (split.length > 0) { //there is a document id
      String documentId = split[0];
      Optional<Document> document = documentService.get(documentId);
      if (document.orElse(Document.builder().build())
                  .getCollections().isEmpty()) {
        throw new ResourceNotFoundException("No document published for documentId = " + documentId);
      }
    }

    DocumentPathHandler documentPathHandler = pathHandlerFactory.getDocumentPathHandler(path, type);
    return documentPathHandler.handleDocumentPath(path, type);
  }

}
