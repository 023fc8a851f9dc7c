/*
 * Holds one lazily created Gson instance behind a singleton and uses it to turn a JSON string into
 * an object, or each object of a JSONArray into a list element.
 */
package com.jaltetra.app.utils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GsonHandler {
    private Gson mGson;
    private static GsonHandler INSTANCE = null;

    public static GsonHandler getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new GsonHandler();
        }
        return INSTANCE;
    }

    private GsonHandler() {
        mGson = new Gson();
    }

    /**
     * The unchecked cast means a mismatch between T and claxx only shows up where the caller uses
     * the result.
     */
    public <T>T parseJson2Obj(String jsonString, Class claxx) throws Exception{
        return (T)mGson.fromJson(jsonString, claxx);
    }

    /**
     * Each array element is serialised back to a string and parsed on its own. An element that is
     * not a JSONObject makes getJSONObject throw, and the list keeps the array's order.
     */
    public <T>List<T> parseJson2List(JSONArray jsonArray, Class claxx) throws  Exception{
        List<T> list = new ArrayList<>();

        int len = jsonArray.length();
        for (int i = 0; i < len; ++i) {
            JSONObject obj = jsonArray.getJSONObject(i);
            T t = (T)mGson.fromJson(obj.toString(), claxx);
            list.add(t);
        }

        return list;
    }
}
