/*
 * Lets Gson write Currency values as JSON string primitives holding their code, and read them back
 * through Currency.fromCode.
 */
package br.com.ralvefen.appricot.models.mappingadapters;

import br.com.ralvefen.appricot.models.Currency;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class CurrencyMappingAdapter
        implements JsonSerializer<Currency>, JsonDeserializer<Currency> {

    @Override
    public Currency deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // An unknown or empty code becomes UNDEFINED instead of failing, but an element that is
        // not a primitive makes getAsJsonPrimitive throw.
        return Currency.fromCode(json.getAsJsonPrimitive().getAsString());
    }

    @Override
    public JsonElement serialize(Currency currency, Type typeOfSrc, JsonSerializationContext context) {
        // UNDEFINED is written as an empty string, which fromCode reads back as UNDEFINED.
        return new JsonPrimitive(currency.getCode());
    }
}
