/*
 * Lazily created singleton that wraps the Retrofit REST calls. The constructor builds one service
 * against the yoga.api_url system property, or the default if unset, and getCenters and getPrice
 * use that service. gcmRegister builds a new adapter on each call against yoga.push_url. Every
 * call is asynchronous and hands its result or error to the given Callback.
 */
package ru.evvavo.yogapractika;

import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

public class YogaClient {
    private static final String API_URL = "https://www.studio.example";
    private static final String PUSH_API_URL = "http://push.studio.example:8081";
    private static final int LITE_APP_ID = 2;
    private static final int NORMAL_APP_ID = 1;

    private static YogaClient instance;
    private YogaruService yogaru;

    private YogaClient() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("yoga.api_url", API_URL))
                .build();
        yogaru = restAdapter.create(YogaruService.class);
    }

    public static YogaClient getInstance() {
        if (instance == null) {
            instance = new YogaClient();
        }
        return instance;
    }

    void getCenters(Callback<List<YogaCenter>> cb) {
        yogaru.centers(cb);
    }

    void getPrice(Callback<PractikaPrice> cb) {
        yogaru.price(cb);
    }

    void gcmRegister(String regId, String hashSum, Callback<RegisterResponse> cb) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("yoga.push_url", PUSH_API_URL))
                .build();
        // The id sent is always LITE_APP_ID, so a regId of "abc" posts to /reg_app_2/abc with
        // hashSum as form field s.
        int appId = LITE_APP_ID;
        YogaruService service = restAdapter.create(YogaruService.class);
        service.gcmRegister(appId, regId, hashSum, cb);
    }

    interface YogaruService {
        @GET("/upload/schedule/schedule.json")
        void centers(Callback<List<YogaCenter>> cb);

        @GET("/webview/price.json")
        void price(Callback<PractikaPrice> cb);

        @FormUrlEncoded
        @POST("/reg_app_{app_id}/{reg_id}")
        void gcmRegister(@Path("app_id") int appId, @Path("reg_id") String regId,
                         @Field("s") String hash, Callback<RegisterResponse> cb);
    }

    /**
     * Gson binds the server's reply into this single result field.
     */
    public static class RegisterResponse {
        String result;
    }
}
