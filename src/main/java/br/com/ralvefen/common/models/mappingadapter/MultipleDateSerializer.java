package br.com.ralvefen.common.models.mappingadapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the service's timestamps ("2026-12-18T10:00:00-0300") and plain dates ("2026-12-18"),
 * trying each format in turn; writes dates with the first one.
 */
public class MultipleDateSerializer implements JsonSerializer<Date>, JsonDeserializer<Date> {

    private static final String[] FORMATS = {"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd"};

    @Override
    public JsonElement serialize(Date date, Type typeOfSrc, JsonSerializationContext context) {
        // SimpleDateFormat is not thread safe, so each call makes its own
        return new JsonPrimitive(new SimpleDateFormat(FORMATS[0], Locale.US).format(date));
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        String value = json.getAsString();
        for (String format : FORMATS) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(value);
            } catch (ParseException ignored) {
                // try the next format
            }
        }
        throw new JsonParseException("Data inválida: " + value);
    }
}
