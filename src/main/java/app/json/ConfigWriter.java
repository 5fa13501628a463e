package app.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes ApiResponse as JSON text.
 */
public class ConfigWriter {

    /**
     * Any text that is not one JSON object, the empty string included, throws IOException.
     */
    public ApiResponse parse(String text) throws IOException {
        try {
            JsonElement element = JsonParser.parseString(text);
            // Gson parses empty text to JsonNull and accepts a top-level array or number, so all
            // of these end here.
            if (!element.isJsonObject()) {
                throw new IOException("Not a JSON object");
            }
            return new ApiResponse(element.getAsJsonObject());
        } catch (JsonParseException e) {
            // JsonParseException is unchecked; wrapping it lets callers handle every bad input as
            // one IOException.
            throw new IOException(e);
        }
    }

    /**
     * Writes the JSON as UTF-8 and closes the stream.
     */
    public void write(OutputStream out, ApiResponse response) throws IOException {
        // Closing the writer flushes its buffered chars and also closes out, so the caller must
        // not reuse the stream.
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        try {
            writer.write(response.json.toString());
        } finally {
            writer.close();
        }
    }
}
