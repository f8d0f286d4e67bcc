package com.galdalin.confluence.snapshots.shared.infrastructure.rest;

import com.galdalin.confluence.snapshots.shared.domain.model.DocumentFormat;
import com.galdalin.confluence.snapshots.shared.domain.model.SupportedDocumentFormat;

import java.net.URLConnection;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class MimeUtils {
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    /**
     * The extension, without its dot, of the first supported format whose MIME type the Accept
     * header names, e.g. "text/html,application/xhtml+xml" gives "html". Anything else, null
     * included, gives "html", since only the HTML delivery link has no extension.
     */
    public static String detectTypeFromContentType(String acceptHeader) {
        DocumentFormat format = Arrays.stream(SupportedDocumentFormat.values())
                .map(SupportedDocumentFormat::getValue)
                .filter(value -> StringUtils.contains(acceptHeader, value.getMimeType()))
                .findFirst()
                .orElse(SupportedDocumentFormat.HTML.getValue());
        return StringUtils.removeStart(format.getExtension(), ".");
    }

    /**
     * MIME type from the extension of the last path segment, e.g. "abc/3/abc.pdf" gives
     * "application/pdf". A name without extension is the HTML document, e.g. "abc/3/abc".
     */
    public static String detectMimeFromFileName(String path) {
        String fileName = StringUtils.substringAfterLast("/" + path, "/");
        if (!fileName.contains(".")) {
            return SupportedDocumentFormat.HTML.getValue().getMimeType();
        }
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        return mimeType != null ? mimeType : DEFAULT_MIME_TYPE;
    }
}
