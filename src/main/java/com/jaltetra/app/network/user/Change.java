/*
 * Holds two strings, a uid and a key, and nothing else.
 */
package com.jaltetra.app.network.user;

import java.io.Serializable;

public class Change implements Serializable {
    public String uid;
    public String key;
}
