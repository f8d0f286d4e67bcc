/*
 * Adds first, prev, next and last paging links, built from a Spring Data Page, to the self link.
 * setLinks formats the base URL once, then appends the paged suffix and fills each link from the
 * matching Pageable.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.rest.model.hal;

import io.openapitools.jackson.dataformat.hal.HALLink;
import io.openapitools.jackson.dataformat.hal.annotation.Link;

import java.text.MessageFormat;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public abstract class IterableHalResponse extends HalResponse {
    /**
     * The "#" format keeps the page and limit free of grouping separators, e.g. 1000 rather than 1,000.
     */
    public static final String PAGED_ENDPOINT_SUFFIX_TEMPLATE = "/paged?page={0,number,#}&limit={1,number,#}";
    @Link
    protected HALLink first;
    @Link
    protected HALLink prev;
    @Link
    protected HALLink next;
    @Link
    protected HALLink last;

    public void setLinks(Page page, String urlTemplate, Object... urlParams) {
        String baseUrl = MessageFormat.format(urlTemplate, urlParams);
        // The self link points to the current page, because super.setLinks formats the suffix
        // again with the current page number and size.
        super.setLinks(baseUrl + PAGED_ENDPOINT_SUFFIX_TEMPLATE, getPageParams(page.getPageable()));
        first = new HALLink.Builder(baseUrl + MessageFormat.format(PAGED_ENDPOINT_SUFFIX_TEMPLATE, getPageParams(page.getPageable().first()))).build();
        prev = new HALLink.Builder(baseUrl + MessageFormat.format(PAGED_ENDPOINT_SUFFIX_TEMPLATE, getPageParams(page.previousOrFirstPageable()))).build();
        // nextOrLastPageable keeps the current page when already on the last page, so there next
        // equals self.
        next = new HALLink.Builder(baseUrl + MessageFormat.format(PAGED_ENDPOINT_SUFFIX_TEMPLATE, getPageParams(page.nextOrLastPageable()))).build();
        // With 45 items and a page size of 20 there are 3 pages, so last is page 2. An empty
        // result has 0 pages, and the clamp turns -1 into page 0.
        int lastPage = page.getTotalPages() - 1;
        last = new HALLink.Builder(baseUrl + MessageFormat.format(PAGED_ENDPOINT_SUFFIX_TEMPLATE, lastPage < 0 ? 0 : lastPage, page.getSize())).build();
    }

    private Object[] getPageParams(Pageable page) {
        return new Object[]{page.getPageNumber(), page.getPageSize()};
    }

    public HALLink getFirst() {
        return first;
    }

    public HALLink getPrev() {
        return prev;
    }

    public HALLink getNext() {
        return next;
    }

    public HALLink getLast() {
        return last;
    }
}
