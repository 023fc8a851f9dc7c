/*
 * One timeline point of an application: name, description, order, state flags, operation ids and a
 * list of TrackLog entries.
 */
package com.jaltetra.app.network.apply;

import java.io.Serializable;
import java.util.List;

public class TrackPoint implements Serializable {

        public String name;
        public String desc;
        /**
         * Boxed, so a point may have no order value.
         */
        public Integer order;
        public Integer current;//[0,1]//当前时间点
        public List<Long> operate;


        public Long create;
        public List<TrackLog> tracking;
        public Integer warning;//0表示已经警告过，1表示这个时间点时间后，警告仍在继续
        public Integer warned;//1有警告 0 没警告
        public Integer reference;
        public Integer spending;
        public Integer passed;//[0,1]表示时间点走过

}
