/*
 * Defines a serializable task type that converts to and from JSON and exposes an identifier.
 */
package com.selvetor.common.net;

import org.json.JSONObject;

import java.io.Serializable;

public interface DaemonTask extends Serializable {
    DaemonTask parseTaskObject(JSONObject taskObject);
    JSONObject toTaskObject();
    String getTaskId();
}
