/*
 * Base class for JSON-mapped models. Each instance builds a Gson set up for snake_case keys, with
 * custom Currency and Date adapters. The static fromJSON methods, toJSON and toString all do their
 * conversion through that Gson. Subclasses change the mapping by overriding getDefaultGsonBuilder.
 */
package br.com.ralvefen.common.models;

import br.com.ralvefen.appricot.models.Currency;
import br.com.ralvefen.appricot.models.mappingadapters.CurrencyMappingAdapter;
import br.com.ralvefen.common.models.mappingadapter.MultipleDateSerializer;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Model {
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    protected Gson getGsonInstance() {
        GsonBuilder builder = getDefaultGsonBuilder();
        return builder.create();
    }

    /**
     * Field names map to lower-case underscored keys, so corporateName reads and writes
     * corporate_name.
     */
    protected GsonBuilder getDefaultGsonBuilder() {
        GsonBuilder builder = new GsonBuilder();
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);

        // Register custom adapters
        builder.registerTypeAdapter(Currency.class, new CurrencyMappingAdapter());

        // Date adapter
        builder.registerTypeAdapter(Date.class, new MultipleDateSerializer());
        return builder;
    }

    public static <T> T fromJSON(JSONObject json, Class<? extends T> klass) {
        return fromJSON(json.toString(), klass);
    }

    /**
     * A throwaway instance of klass is created only to get its Gson, so klass needs an accessible
     * no-argument constructor and must extend Model; any failure, including malformed JSON,
     * returns null.
     */
    public static <T> T fromJSON(String json, Class<? extends T> klass) {
        Object result = null;
        try {
            result = ((Model) klass.newInstance()).getGsonInstance().fromJson(json, klass);
        } catch (Exception ignored) {

        }
        return (T) result;
    }

    public JSONObject toJSON() {
        JSONObject json = null;
        try {
            json = new JSONObject(getGsonInstance().toJson(this));
        } catch (JSONException ignored) {

        }
        return json;
    }

    /**
     * Falls back to Object's string form when toJSON throws or returns null.
     */
    @Override
    public String toString() {
        String string;
        try {
            string = this.toJSON().toString();
        } catch (final Exception e) {
            string = super.toString();
        }
        return string;
    }

}
