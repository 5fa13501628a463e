package app.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A JSON object answered by a server or read from a config file.
 */
public class ApiResponse {
    /**
     * Package-private so ConfigWriter can serialize it; other callers read members only through
     * get.
     */
    final JsonObject json;

    ApiResponse(JsonObject json) {
        this.json = json;
    }

    /**
     * Returns null when the member is absent.
     */
    public JsonElement get(String name) {
        return json.get(name);
    }
}
