/*
 * Plain serializable record of an upload's type, source and path strings.
 */
package com.jaltetra.app.network;

import java.io.Serializable;

public class Upload implements Serializable {
    public String type;
    public String source;
    public String path;
}
