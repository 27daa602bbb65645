package com.dorletec.gojuge;

import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the board service: recognises the stones in a board photo, then analyses the
 * recognised position. Both answers come back as JSON through the given Callback, on OkHttp's
 * thread.
 */
public class CrazySenseiApiClient {
    private static final String BASE_URL = "http://sensei.example/gojuge/";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Answers position, size and index, plus ERROR when no board is found.
     */
    public void uploadGoBoardImage(String imageBase64, Callback callback) {
        post("recognize", callback, "image_base64", imageBase64);
    }

    /**
     * Answers the scores, territory, policy and ownership of the position.
     */
    public void uploadGoBoardPostion(String position, String index, int size, Callback callback) {
        post("analyze", callback, "position", position, "index", index, "size", size);
    }

    private void post(String path, Callback callback, Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        Request request = new Request.Builder()
                .url(BASE_URL + path)
                .post(RequestBody.create(JSON, json.toString()))
                .build();
        client.newCall(request).enqueue(callback);
    }
}
