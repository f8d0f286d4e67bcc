/* Part of the stand-in Confluence host: exports a page's stored HTML body as an HTML export folder, or renders it to a PDF file with flying-saucer-pdf. */
package standin;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.extra.flyingpdf.PdfExporterService;
import com.atlassian.confluence.importexport.DefaultExportContext;
import com.atlassian.confluence.importexport.ImportExportManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.util.FileUtils;
import com.atlassian.core.util.ProgressMeter;
import lombok.SneakyThrows;
import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.jsoup.nodes.Entities;
import org.xhtmlrenderer.pdf.ITextRenderer;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class HostExport implements ImportExportManager, PdfExporterService {
    private final Host host;
    private final HostContent content;

    public HostExport(Host host, HostContent content) {
        this.host = host;
        this.content = content;
    }

    /**
     * Writes each working page as HTML (with styles/site.css) under a new export folder's space-key folder, zips
     * that folder and answers the zip's path in the export folder.
     */
    @Override
    @SneakyThrows
    public String exportAs(DefaultExportContext context, ProgressMeter progress) {
        Path folder = Files.createTempDirectory(Files.createDirectories(temp()), "htmlexport-");
        Path spaceFolder = null;
        for (ConfluenceEntityObject entity : context.getWorkingEntities()) {
            AbstractPage page = (AbstractPage) entity;
            spaceFolder = Files.createDirectories(folder.resolve(page.getLatestVersion().getSpaceKey()).resolve("styles")).getParent();
            Files.writeString(spaceFolder.resolve("styles/site.css"), "body { font-family: sans-serif; }\n");
            Files.writeString(spaceFolder.resolve(page.getTitle().replace(' ', '-') + "_" + page.getLatestVersionId() + ".html"),
                    html(page, true), StandardCharsets.UTF_8);
        }
        File zip = folder.resolve("export.zip").toFile();
        FileUtils.createZipFile(spaceFolder.toFile(), zip);
        return zip.getPath();
    }

    /** Renders the page's HTML to a PDF file in a new folder of the host's temp folder. */
    @Override
    @SneakyThrows
    public File createPdfForPage(ConfluenceUser user, AbstractPage page, String contextPath) {
        org.jsoup.nodes.Document html = Jsoup.parse(html(page, false));
        html.outputSettings().syntax(org.jsoup.nodes.Document.OutputSettings.Syntax.xml).escapeMode(Entities.EscapeMode.xhtml);
        Path pdf = Files.createTempDirectory(Files.createDirectories(temp()), "pdfexport-").resolve(page.getIdAsString() + ".pdf");
        try (OutputStream out = Files.newOutputStream(pdf)) {
            ITextRenderer renderer = new ITextRenderer();
            renderer.setDocument(W3CDom.convert(html), host.getBaseUrl() + contextPath);
            renderer.layout();
            renderer.createPDF(out);
        }
        return pdf.toFile();
    }

    private Path temp() {
        return host.getSharedHome().toPath().resolve("temp");
    }

    /** The page as an exported HTML page: title, breadcrumbs, metadata, body, attachments section and footer. */
    private String html(AbstractPage page, boolean frame) {
        String title = Entities.escape(page.getTitle());
        String body = content.body(page);
        if (!frame) {
            return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
        }
        String space = Entities.escape(page.getLatestVersion().getSpace().getName());
        return "<!DOCTYPE html>\n<html><head><title>" + space + " : " + title + "</title>"
                + "<link rel=\"stylesheet\" href=\"styles/site.css\" type=\"text/css\"><meta charset=\"UTF-8\"></head>"
                + "<body><div id=\"page\"><div id=\"main\"><div id=\"main-header\"><div id=\"breadcrumb-section\">" + space + "</div>"
                + "<h1 id=\"title-heading\"><span id=\"title-text\">" + space + " : " + title + "</span></h1></div>"
                + "<div id=\"content\"><div class=\"page-metadata\">Version " + page.getVersion() + "</div>"
                + "<div id=\"main-content\">" + body + "</div><div class=\"pageSection group\">Attachments</div></div></div>"
                + "<div id=\"footer\">Exported from " + host.getBaseUrl() + "</div></div></body></html>\n";
    }
}
