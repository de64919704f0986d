/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.utils.json;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps Gsonable classes to and from JSON field by field (Gson underneath). Field and enum
 * constant names follow @SerializedName; org.json.JSONObject fields hold a nested object as is.
 */
public final class JsonParser {
    private static final Gson gson = new GsonBuilder()
            .setFieldNamingStrategy(field -> {
                final SerializedName name = field.getAnnotation(SerializedName.class);
                return name != null ? name.value() : field.getName();
            })
            .registerTypeAdapter(JSONObject.class, new JsonObjectAdapter())
            .registerTypeAdapterFactory(new EnumAdapterFactory())
            .create();

    private JsonParser() {
    }

    @NonNull
    public static <T> T fromJson(String json, @NonNull Class<T> type) {
        final T result;
        try {
            result = gson.fromJson(json, type);
        } catch (RuntimeException e) {
            throw new JsonParseException("Failed to parse " + type.getSimpleName(), e);
        }
        if (result == null) {
            throw new JsonParseException("No " + type.getSimpleName() + " in an empty text", null);
        }
        return result;
    }

    @NonNull
    public static String toJson(Object value) {
        return gson.toJson(value);
    }

    private static final class JsonObjectAdapter extends TypeAdapter<JSONObject> {
        @Override
        public void write(JsonWriter out, JSONObject value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.jsonValue(value.toString());
            }
        }

        @Override
        public JSONObject read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            final JsonElement element = new com.google.gson.JsonParser().parse(in);
            try {
                return new JSONObject(element.toString());
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Enum constants by their @SerializedName, else by name(); an unknown name reads as null.
     */
    private static final class EnumAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            final Class<? super T> type = typeToken.getRawType();
            if (!Enum.class.isAssignableFrom(type) || type == Enum.class) {
                return null;
            }
            final Class<? extends Enum> enumType = type.isEnum() ? (Class<? extends Enum>) type
                    : (Class<? extends Enum>) type.getSuperclass();
            final Map<String, Enum> byName = new HashMap<>();
            final Map<Enum, String> names = new HashMap<>();
            for (Enum constant : enumType.getEnumConstants()) {
                String name = constant.name();
                try {
                    final Field field = enumType.getField(name);
                    final SerializedName annotation = field.getAnnotation(SerializedName.class);
                    if (annotation != null) {
                        name = annotation.value();
                    }
                } catch (NoSuchFieldException e) {
                    throw new IllegalStateException(e);
                }
                byName.put(name, constant);
                names.put(constant, name);
            }
            return (TypeAdapter<T>) new TypeAdapter<Enum>() {
                @Override
                public void write(JsonWriter out, Enum value) throws IOException {
                    out.value(value == null ? null : names.get(value));
                }

                @Override
                public Enum read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    return byName.get(in.nextString());
                }
            };
        }
    }
}
