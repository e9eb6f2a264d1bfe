// Stand-in for the Facebook SDK's GraphResponse (not the real SDK): a Graph answer.
package com.facebook;

import org.json.JSONArray;

public class GraphResponse {
    private final JSONArray array;

    GraphResponse(JSONArray array) {
        this.array = array;
    }

    public JSONArray getJSONArray() {
        return array;
    }
}
