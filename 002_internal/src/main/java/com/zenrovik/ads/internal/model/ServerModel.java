/*
 * Reads the ad server's JSON reply into typed objects, guided by the full generic type handed to
 * deserialize. The type's first argument says what data holds; read walks that type one level at a
 * time, building a List for a JSON array and otherwise calling a JsonDeserializable's own
 * deserialize, so nested types such as Data<List<Campaign>> are filled from the top down.
 */
package com.zenrovik.ads.internal.model;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ad server's answer: {"code":0,"time":ms,"country":"US","data":{...}}.
 */
public class ServerModel<T> implements JsonDeserializable {

    private int code;
    private long time;
    private String country;
    private T data;

    public int getCode() {
        return code;
    }

    /**
     * The server's clock, in ms.
     */
    public long getTime() {
        return time;
    }

    public String getCountry() {
        return country;
    }

    public T getData() {
        return data;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void deserialize(String rawJson, Type tClass) throws Exception {
        JSONObject jsonObject = new JSONObject(rawJson);
        code = jsonObject.optInt("code");
        time = jsonObject.optLong("time");
        // With null as the fallback, a reply without a country leaves the field null rather than
        // empty.
        country = jsonObject.optString("country", null);
        data = (T) read(jsonObject.opt("data"), typeArgument(tClass));
    }

    private static Type typeArgument(Type type) {
        // The type must be parameterized, such as ServerModel<Data<List<Campaign>>>; a plain Class
        // fails this cast.
        return ((ParameterizedType) type).getActualTypeArguments()[0];
    }

    /**
     * Reads a JSON value as the given type: a List of JsonDeserializable, or one JsonDeserializable.
     */
    private static Object read(Object value, Type type) throws Exception {
        // A missing key and JSON null both give null, so data or videos may be null.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        Class<?> rawType = (Class<?>) (type instanceof ParameterizedType
                ? ((ParameterizedType) type).getRawType() : type);
        // Trace for List<Campaign>: the raw type is List, so each array element is read with
        // Campaign, which gives new Campaign() followed by deserialize(element, Campaign.class).
        if (List.class.isAssignableFrom(rawType)) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(read(array.get(i), typeArgument(type)));
            }
            return list;
        }
        JsonDeserializable object = (JsonDeserializable) rawType.newInstance();
        // Each nested object's JSON is turned back into text and parsed again by its own
        // deserialize.
        object.deserialize(value.toString(), type);
        return object;
    }

    /**
     * {"group":1,"videos":[...]}
     */
    public static class Data<T> implements JsonDeserializable {

        private int group;
        private T videos;

        public int getGroup() {
            return group;
        }

        public T getVideos() {
            return videos;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void deserialize(String rawJson, Type tClass) throws Exception {
            JSONObject jsonObject = new JSONObject(rawJson);
            // A missing group reads as 0.
            group = jsonObject.optInt("group");
            videos = (T) read(jsonObject.opt("videos"), typeArgument(tClass));
        }
    }
}
