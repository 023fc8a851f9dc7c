/*
 * Article summary: heading, brief, cover, category, lists of user ids for favourites and likes,
 * comment total and update time.
 */
package com.jaltetra.app.network.find;

import java.io.Serializable;
import java.util.List;

public class Article  implements Serializable {
   public Long id;
   public String heading;
   public String brief;
   public String font_cover;
   public Integer category;
   public List<Long> fav_user;
   public List<Long> likes_user;
    public Integer comment_total;
   public Long update_time;
}
