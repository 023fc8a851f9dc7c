/*
 * Paging info: total items, page count, current page and items per page.
 */
package com.jaltetra.app.network.page;

import java.io.Serializable;

public class Meta implements Serializable {
    public Integer totalCount;
    public Integer pageCount;
    public Integer currentPage;
    public Integer perPage;
}
