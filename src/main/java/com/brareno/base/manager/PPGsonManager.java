/*
 * Builds one shared Gson configured for the SDK's JSON: null fields are written, field names
 * become lower case with underscores, HTML characters are left unescaped, inner classes are
 * skipped, and fields marked JsonExclude are left out. Dates travel as epoch milliseconds, and
 * JsonObjectWrapper is read from a raw JSON object. getInstance creates the instance lazily
 * through the constructor, which stores its result in the static field.
 */
package com.brareno.base.manager;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.brareno.auth.request.api.model.JsonObjectWrapper;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Type;
import java.util.Date;

/**
 * Gson안에서 변환될수 없는것들과 exclude 할 필드들을 가지고 있는 전용 매니저.
 */
public final class PPGsonManager {

    /**
     * Kept at runtime and limited to fields so the exclusion strategy can read it through
     * FieldAttributes.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface JsonExclude {
    }

    /**
     * Exclude가 지정되여있는지 판별하는 클라스
     */
    public class JsonExclusionStrategy implements ExclusionStrategy {
        private final Class<?> typeToSkip;

        public JsonExclusionStrategy(Class<?> clazz) {
            this.typeToSkip = clazz;
        }

        @Override
        public boolean shouldSkipClass(Class<?> aClass) {
            // With the null passed in the constructor, no real class matches, so only annotated
            // fields are excluded.
            return aClass == typeToSkip;
        }

        @Override
        public boolean shouldSkipField(FieldAttributes fieldAttributes) {
            return fieldAttributes.getAnnotation(JsonExclude.class) != null;
        }
    }

    private static volatile Gson gson;
    protected static PPLogger logger = PPLoggerFactory.getLogger(PPGsonManager.class);

    public PPGsonManager() {
        // For example, a field named userName is written and read as user_name.
        final GsonBuilder gsonBuilder = new GsonBuilder()
                            .serializeNulls()
                            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                            .disableHtmlEscaping()
                            .disableInnerClassSerialization()
                            .setExclusionStrategies(new JsonExclusionStrategy(null));

        // java.util.Date
        JsonDeserializer<Date> dateDeserializer = new JsonDeserializer<Date>() {
            @Override
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                                                            throws JsonParseException {
                // Reads the element as milliseconds since the epoch; an element that is not a
                // number makes getAsJsonPrimitive or getAsLong throw.
                return new Date(json.getAsJsonPrimitive().getAsLong());
            }
        };
        gsonBuilder.registerTypeAdapter(Date.class, dateDeserializer);

        JsonSerializer<Date> dateSerializer = new JsonSerializer<Date>() {
            @Override
            public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
                return new JsonPrimitive(src.getTime());
            }
        };
        gsonBuilder.registerTypeAdapter(Date.class, dateSerializer);

        // JsonObjectWrapper 역직렬화
        JsonDeserializer<JsonObjectWrapper> jsonObjectDeserializer = new JsonDeserializer<JsonObjectWrapper>() {
            @Override
            public JsonObjectWrapper deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                JsonObjectWrapper wrapper = new JsonObjectWrapper();
                try {
                    wrapper.setJsonObject(json.getAsJsonObject());
                } catch (Throwable th) {
                    // An element that is not a JSON object still yields a wrapper, holding null.
                    wrapper.setJsonObject(null);
                }
                return wrapper;
            }
        };
        gsonBuilder.registerTypeAdapter(JsonObjectWrapper.class, jsonObjectDeserializer);

        // Every construction replaces the shared instance, including calls from outside
        // getInstance.
        gson = gsonBuilder.create();
    }

    public static Gson getInstance() {
        // The unsynchronized check skips locking once gson is set; the second check inside the
        // lock keeps two threads from both building it, and volatile publishes the finished
        // instance.
        if (gson == null) {
            logger.d("Gson will be created.");
            synchronized (PPGsonManager.class) {
                if (gson == null) {
                    new PPGsonManager();
                }
            }
        }

        return gson;
    }
}
