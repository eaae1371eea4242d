package com.selvetor.common.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON object exchanged with the daemon.
 */
public class d_2 extends JSONObject {
    public d_2() {
    }

    public d_2(String json) throws JSONException {
        super(json);
    }
}
