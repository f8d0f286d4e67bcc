/*
 * Carries the inputs of one page export: an output root folder, a document folder path, the
 * snapshot document whose id names the output file, the user to act for, and the page to export.
 * The nested builder collects the values in any order and passes them to the package-private
 * constructor on build. After that, only the two paths can change, through their setters.
 * Equality, hashing and the text form all cover all five fields.
 */
package com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.model;

import com.galdalin.confluence.snapshots.shared.domain.model.Document;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;

import java.nio.file.Path;

public class ExportContext {
  /**
   * Unlike the other fields, this one can change: setRootPath may replace it after build, and the
   * generators resolve the PDF filename against whatever value it holds when generate runs.
   */
  private Path rootPath;
  private Path documentPath;
  private final Document document;
  /**
   * May be null. JavaPdfGenerator then falls back to the page's last modifier, while
   * SessionPdfGenerator passes the null on unchanged.
   */
  private final ConfluenceUser user;
  private final AbstractPage page;

  /**
   * Package-private, so code outside this package gets instances only through builder(). No
   * argument is checked for null.
   */
  ExportContext(
      Path rootPath,
      Path documentPath,
      Document document,
      ConfluenceUser user,
      AbstractPage page) {
    this.rootPath = rootPath;
    this.documentPath = documentPath;
    this.document = document;
    this.user = user;
    this.page = page;
  }

  public static ExportContextBuilder builder() {
    return new ExportContextBuilder();
  }

  public Path getRootPath() {
    return this.rootPath;
  }

  public Path getDocumentPath() {
    return this.documentPath;
  }

  public Document getDocument() {
    return this.document;
  }

  public ConfluenceUser getUser() {
    return this.user;
  }

  public AbstractPage getPage() {
    return this.page;
  }

  /**
   * Changing either path changes equals and hashCode, so a context already held in a hash-based
   * collection must not be changed while it is there.
   */
  public void setRootPath(Path rootPath) {
    this.rootPath = rootPath;
  }

  public void setDocumentPath(Path documentPath) {
    this.documentPath = documentPath;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof ExportContext)) return false;
    final ExportContext other = (ExportContext) o;
    // The other object is asked as well, so a subclass that overrides canEqual to reject a plain
    // ExportContext keeps equality symmetric.
    if (!other.canEqual(this)) return false;
    final Object thisRootPath = this.getRootPath();
    final Object otherRootPath = other.getRootPath();
    // Null-safe comparison: two nulls count as equal, and a null and a non-null count as
    // different. The same pattern repeats for each field below.
    if (thisRootPath == null ? otherRootPath != null : !thisRootPath.equals(otherRootPath))
      return false;
    final Object thisDocumentPath = this.getDocumentPath();
    final Object otherDocumentPath = other.getDocumentPath();
    if (thisDocumentPath == null
        ? otherDocumentPath != null
        : !thisDocumentPath.equals(otherDocumentPath)) return false;
    final Object thisDocument = this.getDocument();
    final Object otherDocument = other.getDocument();
    if (thisDocument == null
        ? otherDocument != null
        : !thisDocument.equals(otherDocument)) return false;
    final Object thisUser = this.getUser();
    final Object otherUser = other.getUser();
    if (thisUser == null ? otherUser != null : !thisUser.equals(otherUser)) return false;
    final Object thisPage = this.getPage();
    final Object otherPage = other.getPage();
    if (thisPage == null ? otherPage != null : !thisPage.equals(otherPage)) return false;
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof ExportContext;
  }

  @Override
  public int hashCode() {
    // Each field is folded into result as result*59 plus the field's hash, with 43 standing in for
    // null. With all five fields null, result goes from 1 to 102, 6061, 357642, 21100921 and
    // finally 1244954382.
    final int PRIME = 59;
    int result = 1;
    final Object rootPath = this.getRootPath();
    result = result * PRIME + (rootPath == null ? 43 : rootPath.hashCode());
    final Object documentPath = this.getDocumentPath();
    result = result * PRIME + (documentPath == null ? 43 : documentPath.hashCode());
    final Object document = this.getDocument();
    result = result * PRIME + (document == null ? 43 : document.hashCode());
    final Object user = this.getUser();
    result = result * PRIME + (user == null ? 43 : user.hashCode());
    final Object page = this.getPage();
    result = result * PRIME + (page == null ? 43 : page.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "ExportContext(rootPath="
        + this.getRootPath()
        + ", documentPath="
        + this.getDocumentPath()
        + ", document="
        + this.getDocument()
        + ", user="
        + this.getUser()
        + ", page="
        + this.getPage()
        + ")";
  }

  public static class ExportContextBuilder {
    private Path rootPath;
    private Path documentPath;
    private Document document;
    private ConfluenceUser user;
    private AbstractPage page;

    /**
     * Package-private like the outer constructor, so callers start from ExportContext.builder().
     */
    ExportContextBuilder() {}

    public ExportContextBuilder withRootPath(Path rootPath) {
      this.rootPath = rootPath;
      return this;
    }

    public ExportContextBuilder withDocumentPath(Path documentPath) {
      this.documentPath = documentPath;
      return this;
    }

    public ExportContextBuilder withDocument(Document document) {
      this.document = document;
      return this;
    }

    public ExportContextBuilder withUser(ConfluenceUser user) {
      this.user = user;
      return this;
    }

    public ExportContextBuilder withPage(AbstractPage page) {
      this.page = page;
      return this;
    }

    /**
     * Fields that were never set stay null. The builder keeps its values, so calling build again
     * gives a new context equal to the first.
     */
    public ExportContext build() {
      return new ExportContext(rootPath, documentPath, document, user, page);
    }

    @Override
    public String toString() {
      return "ExportContext.ExportContextBuilder(rootPath="
          + this.rootPath
          + ", documentPath="
          + this.documentPath
          + ", document="
          + this.document
          + ", user="
          + this.user
          + ", page="
          + this.page
          + ")";
    }
  }
}
