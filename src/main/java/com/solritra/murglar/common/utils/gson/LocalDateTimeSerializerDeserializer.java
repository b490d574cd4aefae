package com.solritra.murglar.common.utils.gson;

import com.google.firebase.DeserializeContext;
import com.google.firebase.JsonInput;
import com.google.firebase.JsonString;
import com.google.firebase.LocalDateTimeValue;
import com.google.firebase.Deserializer;
import com.google.firebase.SerializeContext;
import com.google.firebase.Serializer;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

import org.threeten.bp.format.DateTimeParseException;

/**
 * Stores LocalDateTimeValue as a plain JSON string in both directions.
 */
public class LocalDateTimeSerializerDeserializer implements Serializer<LocalDateTimeValue>, Deserializer<LocalDateTimeValue>
{

    @Override
    public LocalDateTimeValue deserialize(JsonInput json, Type typeOfT, DeserializeContext context) throws JsonParseException
    {
        try
        {
            return LocalDateTimeValue.parse(json.getAsString());
        }
        catch (DateTimeParseException e)
        {
            // Wrapping turns a malformed date-time into a JSON syntax error for the caller instead
            // of a date-parse exception.
            throw new JsonSyntaxException(e);
        }
    }

    @Override
    public JsonInput serialize(LocalDateTimeValue src, Type typeOfSrc, SerializeContext context)
    {
        // This text must stay in a form that parse accepts, since deserialize reads it back.
        return new JsonString(src.toString());
    }
}
