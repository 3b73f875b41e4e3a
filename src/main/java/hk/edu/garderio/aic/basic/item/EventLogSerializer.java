/*
 * Gson serializer that writes an EventLog as a JSON object with username, token, type, fid and
 * logDatetime, leaving logId out of the output.
 */
package hk.edu.garderio.aic.basic.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class EventLogSerializer implements JsonSerializer<EventLog> {
    @Override
    public JsonElement serialize(EventLog src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        object.addProperty("username", src.username);
        object.addProperty("token", src.token);
        object.addProperty("type", src.type);
        object.addProperty("fid", src.fid);
        object.addProperty("logDatetime", src.logDatetime);
        return object;
    }
}
