/*
 * Extra message parameters: a single nullable task id.
 */
package com.jaltetra.app.network.message;

import java.io.Serializable;

public class Params implements Serializable {
    public Long task_id;
}
