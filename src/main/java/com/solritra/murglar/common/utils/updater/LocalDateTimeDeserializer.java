/*
 * Gson deserializer that reads a JSON string value and parses it into a ThreeTenBP LocalDateTime.
 */
package com.solritra.murglar.common.utils.updater;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.threeten.bp.LocalDateTime;

public class LocalDateTimeDeserializer implements JsonDeserializer<LocalDateTime> {

    @Override
    public LocalDateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String s = json.getAsString();
        // Parsing uses the ISO local date-time format with no zone or offset, and text that does
        // not match throws DateTimeParseException.
        return s == null ? null : LocalDateTime.parse(s);
    }
}
