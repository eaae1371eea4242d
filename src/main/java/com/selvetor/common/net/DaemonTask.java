package com.selvetor.common.net;

import com.selvetor.common.json.d_2;

import java.io.Serializable;

/**
 * Serializable, so every field of an implementing class must be serializable or transient.
 */
public interface DaemonTask extends Serializable {
    DaemonTask parseTaskObject(d_2 taskObject);
    d_2 toTaskObject();
    String getTaskId();
}
