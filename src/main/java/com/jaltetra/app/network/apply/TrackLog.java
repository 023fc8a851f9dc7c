/*
 * One log entry on a TrackPoint: text, time and user name.
 */
package com.jaltetra.app.network.apply;

import java.io.Serializable;

public class TrackLog implements Serializable {

        public String content;
        public Long time;
        public String user_name;
}
