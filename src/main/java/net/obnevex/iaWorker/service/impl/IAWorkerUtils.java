/*
 * Static helpers for a chat request: one builds the body from the model, the messages and the
 * answer schema, one parses that schema, and one checks that params hold every required key.
 */
package net.obnevex.iaWorker.service.impl;

import org.json.JSONArray;
import org.json.JSONObject;

public class IAWorkerUtils {

    /**
     * Answer schema: category must be one of three fixed strings, category and message are
     * required, and info is an optional list of objects.
     */
    private static final String JSON_FORMAT = """
            {
              "type": "object",
              "properties": {
                "category": {"type": "string", "enum": ["message", "error", "operations"]},
                "message": {"type": "string"},
                "info": {
                  "type": "array",
                  "items": {
                    "type": "object",
                    "properties": {
                      "method": {"type": "string"},
                      "params": {"type": "object"},
                      "mode": {"type": "string"},
                      "description": {"type": "string"}
                    }
                  }
                }
              },
              "required": ["category", "message"]
            }
            """;

    public static JSONObject getJsonBody(JSONArray messages, JSONObject format, String model) {
        JSONObject body = new JSONObject();
        body.put("model", model);
        body.put("messages", messages);
        body.put("format", format);
        // false asks the server for one whole answer instead of a stream of parts.
        body.put("stream", false);
        return body;
    }

    public static JSONObject getJsonFormat() {
        return new JSONObject(JSON_FORMAT);
    }

    /**
     * Checks presence only, so a key holding JSON null or a blank string counts as present, and an
     * empty array gives true. A params object holding only name, checked against [name, email],
     * returns false at email.
     */
    public static boolean haveSameKeys(JSONObject params, String[] requiredFields) {
        for (String field : requiredFields) {
            if (!params.has(field)) {
                return false;
            }
        }
        return true;
    }
}
