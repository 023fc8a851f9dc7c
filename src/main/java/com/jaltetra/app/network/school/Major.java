/*
 * Wraps a Major_Detail, with undergraduate and postgraduate strings, under a zh_CN field.
 */
package com.jaltetra.app.network.school;

import java.io.Serializable;

public class Major implements Serializable {
    public Major_Detail zh_CN;
}
