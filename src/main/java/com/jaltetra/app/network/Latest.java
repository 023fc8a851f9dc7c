/*
 * Five nullable public values: three Longs and two Integers.
 */
package com.jaltetra.app.network;

import java.io.Serializable;

public class Latest implements Serializable {
    public Long timeline;
    public Long apply_status;
    public Long inbox_status;
    public Integer article_fav;
    public Integer school_fav;
}
