/*
 * Substring checks that sort a request path into HTML page, custom CSS, custom JavaScript, or a
 * common document.
 */
package com.galdalin.confluence.snapshots.features.delivery.infrastructure.handler;

public class DocumentPathUtils {
  public static boolean pathRefersToHtmlDocument(String path, String type) {

    // Appending the type only changes the local copy of path, not the caller's string.
    if (!path.contains(".") && !path.contains("thumbnails")) {
      path += "." + type;
    }

    if (path.contains(".html")) {
      String[] split = path.split("/");
      // For example, "abc/3/abc" with type "html" becomes "abc/3/abc.html", has three segments,
      // and "abc.html" contains "abc", so it is true. "abc/3/img/x.html" has four segments and is
      // false.
      return split.length == 3 && split[2].contains(split[0]);
    }

    return false;
  }

  public static boolean pathRefersToCustomCssDocument(String path) {
    return path.contains("custom-css/custom-styles.css");
  }

  public static boolean pathRefersToCustomJSFile(String path) {
    return path.contains("custom-js/delivery-content-enrichment.js");
  }

  public static boolean pathRefersToCommonDocument(String path, String type) {
    return !pathRefersToCustomCssDocument(path) && !pathRefersToHtmlDocument(path, type) && !pathRefersToCustomJSFile(path);
  }
}
