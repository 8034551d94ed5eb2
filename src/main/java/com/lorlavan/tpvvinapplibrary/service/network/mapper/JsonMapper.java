package com.lorlavan.tpvvinapplibrary.service.network.mapper;

import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * Maps a JSON answer to its model class.
 */
public class JsonMapper<T> {
    private final Class<T> type;

    public JsonMapper(Class<T> type) {
        this.type = type;
    }

    public T map(JSONObject json) {
        return new Gson().fromJson(json.toString(), type);
    }
}
