package com.jaltetra.app.network.timeline;

import java.io.Serializable;

/**
 * Wraps one Boolean result, which is null when the field is absent.
 */
public class Result implements Serializable {
    public Boolean result;
}
