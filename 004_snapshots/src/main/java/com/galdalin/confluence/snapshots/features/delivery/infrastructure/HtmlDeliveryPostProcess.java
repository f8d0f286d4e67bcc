/*
 * Rewrites a delivered HTML page before it is served. The stream is parsed with Jsoup as UTF-8.
 * The stylesheet link is pointed at an external prototyping stylesheet, or one is added if the
 * page has none. A custom stylesheet link and a script tag are then appended to the head. The
 * result is serialized into an in-memory UTF-8 stream, and any IOException becomes a
 * SnapshotsException.
 */
package com.galdalin.confluence.snapshots.features.delivery.infrastructure;

import com.galdalin.confluence.snapshots.features.delivery.domain.contract.DeliveryPostProcess;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.SnapshotsException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.springframework.stereotype.Component;

@Component
public class HtmlDeliveryPostProcess implements DeliveryPostProcess {

  /**
   * These relative paths are the same strings DocumentPathUtils looks for, so the browser's
   * follow-up requests for them are routed to the custom CSS and JavaScript handlers.
   */
  public static final String CUSTOM_CSS_PATH = "custom-css/custom-styles.css";
  public static final String CUSTOM_JS_PATH = "custom-js/delivery-content-enrichment.js";

  @Override
  public InputStream process(InputStream inputStream) {
    try {
      Document htmlDocument = Jsoup.parse(inputStream, "UTF-8", "");

      // Only an exact href match counts, and only the first match is rewritten; any further
      // matches keep their original href.
      Elements elements = htmlDocument.getElementsByAttributeValue("href", "styles/site.css");

      if (!elements.isEmpty()) {
        elements.get(0)
                .attr("href", "https://cdnjs.cloudflare.com/ajax/libs/aui/9.2.2/aui/aui-prototyping.css");

        elements.get(0)
                .attr("rel", "stylesheet");
      } else {
        htmlDocument.head()
                .append("<link rel=\"stylesheet\" href=\"https://cdnjs.cloudflare.com/ajax/libs/aui/9.2.2/aui/aui-prototyping.css\"></link>");
      }

      htmlDocument.head().append(String.format("<link rel=\"stylesheet\" href=\"%s\"></link>", CUSTOM_CSS_PATH));
      htmlDocument.head().append(String.format("<script  src=\"%s\"></script>", CUSTOM_JS_PATH));

      return new ByteArrayInputStream(htmlDocument.html().getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new SnapshotsException("There was an error processing the input stream", e);
    }
  }
}
