package com.solritra.murglar.common.utils.updater;

import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import murglar.DateTimeValue;
import murglar.DecodingContext;
import murglar.TreeElement;
import murglar.TypedDeserializer;

/**
 * Reads a date-time from a string element in the tree.
 */
public class LocalDateTimeDeserializer implements TypedDeserializer<DateTimeValue> {

    @Override
    public DateTimeValue deserialize(TreeElement json, Type typeOfT, DecodingContext context) throws JsonParseException {
        String s = json.asString();
        // A null string gives a null result instead of reaching the parser.
        return s == null ? null : DateTimeValue.parse(s);
    }
}
