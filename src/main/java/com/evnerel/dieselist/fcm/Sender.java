/*
 * Serializes a Message's toJson() with one shared Jackson mapper, then builds a Retrofit service
 * for the FCM endpoint on every call and enqueues a single POST. The base URL is read from a
 * system property at each send, so a change to the property takes effect on the next send.
 * Serialization errors reach the caller synchronously as IllegalArgumentException. Answers and
 * network failures reach the caller's Retrofit callback, which is run through the main looper.
 */
package com.evnerel.dieselist.fcm;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Sends {@link Message}s through the FCM legacy HTTP API: a POST of the message as JSON to
 * {@code <base URL>fcm/send}, authorised by "key=<server key>". The answer's body is FCM's JSON result
 * ({"success":n,"failure":m,"results":[...]}). The callback runs on the main thread.
 */
public final class Sender {

    public static final String FCM_BASE_URL = "https://fcm.googleapis.com/";

    /**
     * The system property that gives the base URL (ending with '/'); {@link #FCM_BASE_URL} when it is not set.
     */
    public static final String BASE_URL_PROPERTY = "dieselist.fcm.url";

    /**
     * Content type of the request body; the bytes are already UTF-8 JSON from the mapper.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * One mapper is shared by every send; a Jackson ObjectMapper can be used from several threads
     * once it is configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Retrofit resolves the relative path against the base URL, so the request goes to
     * <base>fcm/send. The body is passed as a ready RequestBody, so no converter factory is
     * needed.
     */
    interface FcmService {

        @POST("fcm/send")
        Call<ResponseBody> send(@Header("Authorization") String authorization, @Body RequestBody message);
    }

    private final String serverKey;

    public Sender(String serverKey) {
        this.serverKey = serverKey;
    }

    /**
     * Sends the message asynchronously; the callback gets the HTTP answer, or the failure when the API
     * can't be reached.
     */
    public void send(Message message, Callback<ResponseBody> callback) {
        final byte[] json;
        try {
            // When this throws, nothing is sent and the callback is never called.
            json = MAPPER.writeValueAsBytes(message.toJson());
        } catch (JsonProcessingException exception) {
            throw new IllegalArgumentException("The message can't be written as JSON", exception);
        }
        final String url = System.getProperty(BASE_URL_PROPERTY, FCM_BASE_URL);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Each callback is posted to a main-looper Handler, which is what puts the answer on the
        // main thread.
        final FcmService service = new Retrofit.Builder().baseUrl(url).callbackExecutor(mainHandler::post).build().create(FcmService.class);
        // The key is sent as "key=<serverKey>". enqueue returns at once; the callback then gets
        // onResponse for any HTTP status, including errors, or onFailure when no answer arrives.
        service.send("key=" + serverKey, RequestBody.create(JSON, json)).enqueue(callback);
    }
}
