/*
 * Gson type adapter for LocalDateTime, meant to be registered on a GsonBuilder for that type. It
 * uses the ISO-8601 local date-time form, which carries no offset or zone. Values therefore
 * round-trip unchanged but carry no time zone. Text that does not parse becomes a
 * JsonSyntaxException.
 */
package com.solritra.murglar.common.utils.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeParseException;

/**
 * Stores LocalDateTime as a plain JSON string in both directions.
 */
public class LocalDateTimeSerializerDeserializer implements JsonSerializer<LocalDateTime>, JsonDeserializer<LocalDateTime>
{

    @Override
    public LocalDateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        try
        {
            return LocalDateTime.parse(json.getAsString());
        }
        catch (DateTimeParseException e)
        {
            // Rethrowing as JsonSyntaxException keeps the parse failure within Gson's exception
            // hierarchy for callers.
            throw new JsonSyntaxException(e);
        }
    }

    @Override
    public JsonElement serialize(LocalDateTime src, Type typeOfSrc, JsonSerializationContext context)
    {
        // toString omits seconds when they are zero, and LocalDateTime.parse accepts that shorter
        // form, so the round trip still yields an equal value.
        return new JsonPrimitive(src.toString());
    }
}
