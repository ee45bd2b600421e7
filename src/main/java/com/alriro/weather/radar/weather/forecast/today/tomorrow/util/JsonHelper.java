/*
 * Parses JSON into an instance of a given class with Gson, returning null for null input or
 * malformed JSON.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.util;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class JsonHelper {

    /**
     * Returns null when json is null or when JsonSyntaxException is thrown while parsing.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        T result = null;
        if(json != null)
        {
            try {
                // A new Gson instance is built on each call.
                Gson gson = new Gson();
                // The class is wrapped as a parameterized type whose raw type and only type
                // argument are both that class, e.g. Foo becomes Foo<Foo>.
                result = gson.fromJson(json, new ParameterizedTypeImpl(type));
            } catch (JsonSyntaxException ex) {
                // Only syntax errors are caught; any other Gson exception reaches the caller.
                ex.printStackTrace();
            }

        }
        return result;
    }

    public static class ParameterizedTypeImpl<T> implements ParameterizedType {
        private Class<T> rawClass;

        public ParameterizedTypeImpl(Class<T> rawClass) {
            this.rawClass = rawClass;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[]{rawClass};
        }

        @Override
        public Type getRawType() {
            return rawClass;
        }

        @Override
        public Type getOwnerType() {
            // A null owner treats the class as top level.
            return null;
        }
    }
}
