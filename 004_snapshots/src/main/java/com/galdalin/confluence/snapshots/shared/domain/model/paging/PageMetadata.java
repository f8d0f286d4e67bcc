/*
 * Copies the size, total count, page count and page number of a Spring Data page into a plain
 * bean.
 */
package com.galdalin.confluence.snapshots.shared.domain.model.paging;

import lombok.Data;
import org.springframework.data.domain.Page;

@Data
public class PageMetadata {
    private int size;
    private int totalElements;
    private int totalPages;
    private int number;

    public static PageMetadata from(Page<?> page){
        PageMetadata pageMetadata = new PageMetadata();
        // A null page skips every setter, so all four fields stay zero.
        if(page != null){
            pageMetadata.setSize(page.getSize());
            // getTotalElements returns a long, so it is cast down to fit the int field.
            pageMetadata.setTotalElements((int) page.getTotalElements());
            pageMetadata.setTotalPages(page.getTotalPages());
            pageMetadata.setNumber(page.getNumber());
        }
        return pageMetadata;
    }

}
